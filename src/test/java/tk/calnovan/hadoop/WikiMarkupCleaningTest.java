/*
 * Drives the shared wiki-markup cleaning through the per-page runners of the full-text and PoS
 * tools. Each test wraps the markup in a minimal page element and checks the text and link spans
 * the runner emits. The full-text runner is given a null parser and the tests pass with it, so
 * this cleaning path runs without one.
 */
package tk.calnovan.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The wiki-markup cleaning the tools share, through their public per-page runners.
 */
public class WikiMarkupCleaningTest {

	/** A page as the dump reader hands it over: the markup inside is XML-escaped. */
	private static String page(String markup) {
		// The markup is inserted as given, so callers write the escapes, such as &lt;ref&gt;,
		// themselves.
		return "<page>\n<title>Amy Winehouse</title>\n<text xml:space=\"preserve\">" + markup + "</text>\n</page>";
	}

	private static List<String> fullText(String markup) {
		WikipediaFullTextExtraction.MyRun run = new WikipediaFullTextExtraction.MyRun(page(markup), "Amy Winehouse", null, 0);
		run.run();
		return run.getPatterns();
	}

	@Test
	public void cleaningDropsRefsTemplatesTagsNoiseLinesAndTrailingSections() throws Exception {
		// The input mixes everything that should go: an infobox template, an inline sfn template,
		// paired and self-closing ref tags, list and category lines, a comment, indented,
		// table-header and table-start lines, and everything from the Publications heading on.
		List<String> patterns = fullText("{{Infobox person\n| name = Amy\n | born = 1983\n}}\n"
		        + "'''Amy''' sang{{sfn|Smith|2010}} in [[London|the capital]] and [[Camden]].&lt;ref&gt;BBC&lt;/ref&gt; She won.\n"
		        + "Her album&lt;ref&gt;NME&lt;/ref&gt; sold &lt;ref name=&quot;b&quot; /&gt;well.&lt;ref name=&quot;c&quot;/&gt;\n"
		        + "* [[Back to Black]]\n[[Category:Singers]]\n&lt;!-- hidden --&gt;\n  indented\n! header\n{| class=wikitable\n"
		        + "She used &lt;small&gt;small&lt;/small&gt; tags &amp;amp; entities.\n"
		        + "==Publications==\nBooks.\n==See also==\nMore.\n");
		assertEquals(1, patterns.size());
		// A link becomes its anchor text with a space on each side, hence the double spaces. The
		// noise lines leave empty lines behind, and &amp;amp; is unescaped twice down to '&'.
		assertEquals("[PAGE-START]\tAmy_Winehouse\n"
		        + "'''Amy''' sang in  the capital  and  Camden . She won.\n"
		        + "Her album sold well.\n"
		        + "\n\n\n"
		        + "She used small tags & entities.\n", patterns.get(0));
	}

	@Test
	public void redirectsAndEmptyPagesGiveNothing() throws Exception {
		// Both a redirect and an empty text give no output at all, not even a page-start line.
		assertTrue(fullText("#REDIRECT [[Amy Winehouse]]").isEmpty());
		assertTrue(fullText("").isEmpty());
	}

	@Test
	public void linksBecomeTheirAnchorTextAndTokenSpansOfTheirTarget() throws Exception {
		// the second line is a sentence of its own (line break before a capital) and its spans count from its start
		WikipediaPoSExtraction.MyRun run = new WikipediaPoSExtraction.MyRun(page(
		        "She met [[Mark Ronson|the producer Ronson]] in [[London]]\nLater she sang in [[New York City|New York]]."),
		        "Amy Winehouse", 0);
		run.run();
		List<String> patterns = run.getPatterns();
		assertEquals(2, patterns.size());
		assertTrue(patterns.get(0), patterns.get(0).startsWith("She::PRP::she met::VBD::meet the::DT::the producer::NN::producer"));
		// Spans are token ranges written start::end::Target within the sentence. The page subject
		// is appended last, matched here by the pronoun at 0::1, and by 1::2 in the second
		// sentence.
		assertTrue(patterns.get(0), patterns.get(0).endsWith("\t2::5::Mark_Ronson 6::7::London 0::1::Amy_Winehouse"));
		assertTrue(patterns.get(1), patterns.get(1).startsWith("Later::RB::later she::PRP::she"));
		assertTrue(patterns.get(1), patterns.get(1).endsWith("\t4::6::New_York_City 1::2::Amy_Winehouse"));
	}

	@Test
	public void removeLinksKeepsTheAnchorText() throws Exception {
		// A bare link keeps its target as text, and a stray "]]" with no opener is removed too.
		assertEquals("a c d E f", WikipediaFullAnnotationExtration.removeLinks("a [[B|c]] d [[E]] f]]"));
	}
}
