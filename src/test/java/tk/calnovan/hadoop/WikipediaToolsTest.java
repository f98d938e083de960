/*
 * Runs each Hadoop tool end to end through ToolRunner in local mode on a small wiki dump, and
 * compares the part files it writes. Class setup copies the side files each tool's setup opens
 * into directories under /user and creates one temporary output root. Each tool writes to a
 * subdirectory named after its class. The tools end with System.exit, so every run installs a
 * security manager that turns the exit into an Exit exception carrying the status. The previous
 * manager is put back afterwards.
 */
package tk.calnovan.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each tool the README way (ToolRunner, Hadoop's local mode) on src/test/resources/hadoop/wiki-dump.xml with
 * its side files laid out at the absolute paths its setup() opens.
 */
public class WikipediaToolsTest {

	private static final String RES = "src/test/resources/hadoop/";
	private static final String DUMP = RES + "wiki-dump.xml";
	private static Path out;

	/** Thrown instead of exiting: the tools end run() with System.exit. */
	private static final class Exit extends SecurityException {
		private static final long serialVersionUID = 1L;
		final int status;

		Exit(int status) {
			this.status = status;
		}
	}

	@BeforeClass
	public static void layOutSideFiles() throws Exception {
		// The same files are copied to several user directories because the tools open them from
		// different ones.
		for (String user : new String[] { "jdoe", "appuser", "exampleuser", "hadoopuser", "pipeline" }) {
			Path dir = Paths.get("/user", user);
			Files.createDirectories(dir.resolve("malt-parser"));
			copy(RES + "articles", dir.resolve("articles"));
			copy(RES + "genderFacts", dir.resolve("genderFacts"));
			copy("data/yago/english_words", dir.resolve("english_words"));
			copy("data/malt-parser/engmalt.linear-1.7.mco", dir.resolve("malt-parser/engmalt.linear-1.7.mco"));
		}
		// Only one directory gets the prepositions and stopwords lists.
		copy(RES + "prepositions", Paths.get("/user/jdoe/prepositions"));
		copy("kb-data/stopwords", Paths.get("/user/jdoe/stopwords"));
		out = Files.createTempDirectory("hadoop-tools");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		try (Stream<Path> files = Files.walk(out)) {
			// Reverse order visits children before their directory, so each directory is empty
			// when it is deleted.
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// the parser tools copy the model to and log into the working directory
		new File("engmalt.linear-1.7.mco").delete();
		new File("parser.log").delete();
	}

	private static void copy(String from, Path to) throws Exception {
		Files.copy(Paths.get(from), to, StandardCopyOption.REPLACE_EXISTING);
	}

	/** Runs the tool through ToolRunner and returns the lines of its part file. */
	private static List<String> run(Tool tool, String inOption, String input, String part) throws Exception {
		// Output goes to a directory named after the tool class; the part name is part-r-00000 for
		// jobs with reducers and part-m-00000 for map-only ones.
		String output = out.resolve(tool.getClass().getSimpleName()).toString();
		assertEquals(0, exitStatus(tool, inOption, input, output));
		return Files.readAllLines(Paths.get(output, part), StandardCharsets.UTF_8);
	}

	/** Runs the tool through ToolRunner and returns the status it exits with. */
	private static int exitStatus(Tool tool, String inOption, String input, String output) throws Exception {
		SecurityManager previous = System.getSecurityManager();
		// Both checkPermission overrides allow everything, so installing this manager changes only
		// what exit does.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new Exit(status);
			}
		});
		// Stays -1 if the tool returns without calling System.exit.
		int status = -1;
		try {
			// Arguments follow the layout inOption input -output output, where inOption is -input,
			// or -path for the page tool.
			ToolRunner.run(new Configuration(), tool, new String[] { inOption, input, "-output", output });
		} catch (Exit e) {
			status = e.status;
		} finally {
			System.setSecurityManager(previous);
		}
		return status;
	}

	private static List<String> run(Tool tool, String part) throws Exception {
		return run(tool, "-input", DUMP, part);
	}

	@Test
	public void clueWebPageExtractionKeepsBiographyPages() throws Exception {
		// the last line of clueweb.txt has no tab, so no URL field: it is skipped
		assertEquals(Arrays.asList("clueweb12-0000tw-00-00001\thttp://www.biography.com/people/amy-winehouse\tAmy Winehouse biography\t"),
		        run(new ClueWebPageExtraction(), "-path", RES + "clueweb.txt", "part-m-00000"));
	}

	@Test
	public void pageExtractionWritesTheRawXmlOfAmyWinehouse() throws Exception {
		String page = String.join("\n", run(new WikipediaPageExtraction(), "part-r-00000"));
		assertTrue(page, page.startsWith("<page>\n    <title>Amy Winehouse</title>\n    <ns>0</ns>"));
		assertTrue(page, page.contains("'''Amy Jade Winehouse''' was an English singer.&lt;ref&gt;"));
		assertTrue(page, page.endsWith("</page>\tAmy Winehouse"));
		assertFalse(page, page.contains("Mark Ronson</title>"));
	}

	@Test
	public void tokenIdfCountsArticlesPerToken() throws Exception {
		List<String> lines = run(new WikipediaTokenIdf(), "part-r-00000");
		// three articles (ns 0, the redirect among them); the talk page is none
		assertTrue(lines.contains("-DOCUMENT-\t3"));
		// Tokens are counted in lower case, once per article.
		assertTrue(lines.contains("london\t2"));
		assertTrue(lines.contains("winehouse\t1"));
		assertTrue(lines.contains("producer\t1"));
		assertFalse(lines.toString(), lines.contains("talk\t1"));
		assertFalse(lines.toString(), lines.contains("foundation\t1"));
	}

	@Test
	public void fullTextExtractionWritesTheCleanTextOfEveryArticle() throws Exception {
		// Each article that is not a redirect yields a page-start line with its underscored title,
		// its cleaned lines, then a line holding a tab and an empty line as separator.
		assertEquals(Arrays.asList("[PAGE-START]\tAmy_Winehouse",
		        "'''Amy Jade Winehouse''' was an English singer. She was born in  London .",
		        "Winehouse signed with  Island Records  in 2002.",
		        "Her second album was released by  Island Records  and  Mark Ronson  worked with her in  London .",
		        "\t", "", "[PAGE-START]\tMark_Ronson",
		        "'''Mark Ronson''' is a  producer  from  London .", "\t", ""),
		        run(new WikipediaFullTextExtraction(), "part-r-00000"));
	}

	@Test
	public void peopleExtractionWritesOnlyArticlesWithAGenderFact() throws Exception {
		List<String> lines = run(new WikipediaPeopleExtraction(), "part-r-00000");
		assertEquals("[PAGE-START]\tAmy_Winehouse", lines.get(0));
		assertEquals("Winehouse signed with  Island Records  in 2002.", lines.get(2));
		// The second article has no gender fact, so it is left out entirely.
		assertFalse(lines.toString(), lines.contains("[PAGE-START]\tMark_Ronson"));
	}

	@Test
	public void posExtractionWritesTaggedSentencesWithLinkAndSubjectSpans() throws Exception {
		List<String> lines = run(new WikipediaPoSExtraction(), "part-r-00000");
		assertEquals(3, lines.size());
		assertTrue(lines.toString(), lines.contains("She::PRP::she was::VBD::be born::VBN::bear in::IN::in London::NNP::London .::.::."
		        + "\t4::5::London 0::1::Amy_Winehouse\tAmy Winehouse"));
		assertTrue(lines.toString(), lines.contains("Winehouse::NNP::Winehouse signed::VBD::sign with::IN::with Island::NNP::Island"
		        + " Records::NNP::Records in::IN::in 2002::CD::2002 .::.::.\t3::5::Island_Records 0::1::Amy_Winehouse\tAmy Winehouse"));
		// Spans count tokens within their own sentence, here the long sentence with three links.
		assertTrue(lines.toString(), lines.get(0).endsWith("\t6::8::Island_Records 9::11::Mark_Ronson 15::16::London\tAmy Winehouse"));
	}

	@Test
	public void predicateExtractionCountsEachRelationOnce() throws Exception {
		// Each relation occurs once in the dump, so every count is 1 and the output is sorted by
		// key.
		assertEquals(Arrays.asList("bear::born_in\t1", "sign_with\t1", "work_with\t1"),
		        run(new WikipediaPredicateExtraction(), "part-r-00000"));
	}

	@Test
	public void parsedRelationExtractionV2WritesDependencyPathRelations() throws Exception {
		assertEquals(Arrays.asList(
		        "Amy Winehouse\tAmy_Winehouse\tborn::VBN::bear in::IN::in::l\tLondon\tLondon\tAmy Winehouse",
		        "Amy Winehouse\tAmy_Winehouse\tsigned::VBD::sign with::IN::with::l\tIsland Records\tIsland_Records\tAmy Winehouse",
		        "Mark Ronson\tMark_Ronson\tworked::VBD::work with::IN::with in::IN::in::l\tLondon\tLondon\tAmy Winehouse"),
		        run(new WikipediaParsedRelationExtractionV2(), "part-r-00000"));
	}

	@Test
	public void fullAnnotationExtractionRelatesKnowledgeGraphNodes() throws Exception {
		// This tool is map-only, hence the part-m file.
		List<String> lines = run(new WikipediaFullAnnotationExtration(), "part-m-00000");
		// the paragraph's first node (the subject) takes part too
		assertEquals("Amy Winehouse\tUNKNOWN\twas::VBD::be singer::NN::singer::l\tEnglish singer\tUNKNOWN"
		        + "\tAmy Winehouse:::Amy Winehouse was an English singer.\t", lines.get(0));
		assertTrue(lines.toString(), lines.contains("Amy Winehouse\tAmy_Winehouse\tborn::VBN::bear in::IN::in::l\tLondon\tUNKNOWN"
		        + "\tAmy Winehouse:::She was born in London.\t"));
		assertTrue(lines.toString(), lines.contains("Mark Ronson\tUNKNOWN\tworked::VBD::work with::IN::with in::IN::in::l\tLondon"
		        + "\tUNKNOWN\tAmy Winehouse:::Her second album was released by Island Records and Mark Ronson worked with her in London.\t"));
		// Six relation lines in all for the dump.
		assertEquals(6, lines.size());
	}

	/**
	 * A side file that setup cannot read, here the parser model, fails the job instead of letting
	 * it run without.
	 */
	@Test
	public void aParserModelThatSetupCannotReadFailsTheJob() throws Exception {
		// Tools and user directories are paired by index, since each tool reads its model from its
		// own directory.
		Tool[] tools = { new WikipediaFullAnnotationExtration(), new WikipediaParsedRelationExtractionV2(),
		        new WikipediaPredicateExtraction(), new WikipediaPoSExtraction() };
		String[] users = { "jdoe", "exampleuser", "jdoe", "pipeline" };
		for (int i = 0; i < tools.length; i++) {
			Path model = Paths.get("/user", users[i], "malt-parser/engmalt.linear-1.7.mco");
			Path aside = model.resolveSibling("aside");
			Files.move(model, aside);
			// The model copied into the working directory by an earlier run is deleted too, so
			// setup cannot find it there either.
			new File("engmalt.linear-1.7.mco").delete();
			try {
				String output = out.resolve(tools[i].getClass().getSimpleName() + "-without-model").toString();
				// An unreadable model must end the job with status 1.
				assertEquals(tools[i].getClass().getSimpleName(), 1, exitStatus(tools[i], "-input", DUMP, output));
			} finally {
				// The model is moved back even when the assertion fails, so later tests still find
				// it.
				Files.move(aside, model);
			}
		}
	}
}
