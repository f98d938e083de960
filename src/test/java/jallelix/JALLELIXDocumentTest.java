package jallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import tk.garsara.Node;

public class JALLELIXDocumentTest {

	private static String spans(Node node) {
		String res = node.getNameNode();
		for (int[] index : node.getIndexes())
			res += " " + index[0] + "/" + index[1];
		return res;
	}

	/**
	 * A shorter mention whose head is bound to a capitalized longer one joins its node; mentions
	 * typed LOCATION are never linked, not even to an equal one.
	 */
	@Test
	public void knowledgeGraphLinksBoundMentionsButNoLocation() {
		String text = "Larry Page founded Google . Page studied at Stanford . Paris Hilton visited Paris . Paris is in France .";
		List<String> nodes = new ArrayList<String>();
		for (Node node : new JALLELIXDocument(text).getKnowledgeGraph(new HashSet<String>(), Integer.MAX_VALUE))
			nodes.add(spans(node));
		assertEquals("[Larry Page 0/10 0/10 28/4, Google 19/6 19/6, Stanford 44/8 44/8, Paris Hilton 55/12 55/12, "
				+ "Paris 76/5 76/5, Paris 84/5 84/5, France 96/6 96/6]", nodes.toString());
	}

	/**
	 * A token right after a recognized name, such as a possessive "'s", is not part of it.
	 */
	@Test
	public void theTokenRightAfterARecognizedNameIsNotPartOfIt() {
		assertEquals(Arrays.asList("ORGANIZATION", "O", "O", "O", "O"),
				new JALLELIXDocument("Google's founders met .").getNERTypes());
	}

	/**
	 * Each sentence's unambiguous mentions count once, so the order of the sentences does not
	 * change the shares of the related domains. These sentences are too long to be parsed.
	 */
	@Test
	public void relatedDomainsDoNotDependOnTheOrderOfTheSentences() {
		String filler = " and then".repeat(27) + " .";
		String a = "Steve Jobs founded Apple with Bill Gates" + filler;
		String b = "Larry Page founded Google with Sergey Brin" + filler;
		TObjectDoubleHashMap<String> domains = new ContextExtraction(a + " " + b).getRelatedDomains();
		assertTrue(domains.containsKey("economy_commerce"));
		assertEquals(domains, new ContextExtraction(b + " " + a).getRelatedDomains());
	}

	/**
	 * A newline between two tokens starts a new sentence when the next token is capitalized.
	 */
	@Test
	public void contextExtractionSplitsSentencesAtANewlineBeforeACapital() {
		List<SentenceContext> split = new ContextExtraction("Google grew in California\nThe company is big .")
				.getSentenceContexts();
		assertEquals(2, split.size());
		assertEquals("The company is big .", split.get(1).getSentence());
		assertEquals(26, split.get(1).getSentenceOffset());
		assertEquals(4, split.get(1).getStartToken());
		assertEquals(1, new ContextExtraction("Google grew in California\nthe company is big .").getSentenceContexts()
				.size());
	}
}
