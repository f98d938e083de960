/*
 * Tests MaltParserWrapper against a real MaltParser model that is loaded once for the whole class.
 * The static parser is set up in loadParser and ended in closeParser, and every test shares it.
 * The first test runs main with redirected standard input and output. The other tests tokenize
 * text with POS tags and compare getParsedInfo's map, which is keyed by (head, dependent) token
 * indices and gives a dependency label for each pair.
 */
package tk.calnovan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.maltparser.MaltParserService;

public class MaltParserWrapperTest {

	/**
	 * All tests share this instance, and getParsedInfo receives it as an argument; no test may
	 * terminate it.
	 */
	private static MaltParserService parser;

	@BeforeClass
	public static void loadParser() throws Exception {
		parser = new MaltParserService();
		// The model named by -c is looked up under the relative working directory given by -w, so
		// tests must run from the project root.
		parser.initializeParserModel("-c engmalt.linear-1.7 -m parse -w ./data/malt-parser/ -lfi parser.log");
	}

	@AfterClass
	public static void closeParser() throws Exception {
		parser.terminateParserModel();
	}

	@Test
	public void mainPrintsTokenPosAndLemmaAndEndsOnExit() throws Exception {
		// The real streams are saved so the finally block can restore them even if main throws;
		// otherwise later output would go into the buffer.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The second line, "exit", is what the test relies on to make main return.
		System.setIn(new ByteArrayInputStream("Larry Page founded Google in 1998.\nexit\n".getBytes("UTF-8")));
		// Autoflush makes sure everything main printed is in the buffer before it is read.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			MaltParserWrapper.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = buffer.toString("UTF-8");
		// Each token line reads "token POS lemma", for example "founded VBD found". The check uses
		// contains because any other output is ignored.
		assertTrue(text, text.contains("Larry NNP Larry\nPage NNP Page\nfounded VBD found\nGoogle NNP Google\n"));
	}

	/**
	 * Tokenizes with POS tags and lemmas (type pos) and passes the tokens to getParsedInfo; the
	 * stub tokenizer ignores the "test" name and the flag.
	 */
	private static Map<Pair<Integer, Integer>, String> parse(String sentence) throws Exception {
		List<Token> toks = new ArrayList<Token>();
		for (Token token : TokenizerManager.parse("test", sentence, Tokenizer.type.pos, true))
			toks.add(token);
		return MaltParserWrapper.getParsedInfo(toks, parser);
	}

	/**
	 * Builds keys in (head, dependent) order, and map lookups rely on Pair's equals and hashCode.
	 */
	private static Pair<Integer, Integer> p(int head, int dependent) {
		return new Pair<Integer, Integer>(head, dependent);
	}

	@Test
	public void parsedInfoPairsAreZeroBasedHeadDependentWithTheCopulaAsRoot() throws Exception {
		Map<Pair<Integer, Integer>, String> expected = new HashMap<Pair<Integer, Integer>, String>();
		// Indices are zero-based in token order (Larry 0, Page 1, founded 2, Google 3, in 4, 1998
		// 5, "." 6). Head -1 marks the root, so "founded" is the root here.
		expected.put(p(-1, 2), "root");
		expected.put(p(1, 0), "nn");
		expected.put(p(2, 1), "nsubj");
		expected.put(p(2, 3), "dobj");
		expected.put(p(2, 4), "prep");
		expected.put(p(4, 5), "pobj");
		expected.put(p(2, 6), "punct");
		assertEquals(expected, parse("Larry Page founded Google in 1998."));

		// capital <-nsubj- Paris, capital <-cop- is  turns into  is -nsubj-> Paris, is -dobj-> capital
		expected.clear();
		// After the rewrite the root points at "is" (1), and its label is the literal string
		// "null", not a Java null.
		expected.put(p(-1, 1), "null");
		expected.put(p(1, 0), "nsubj");
		expected.put(p(1, 3), "dobj");
		expected.put(p(3, 2), "det");
		expected.put(p(3, 4), "prep");
		expected.put(p(4, 5), "pobj");
		expected.put(p(1, 6), "punct");
		assertEquals(expected, parse("Paris is the capital of France."));

		// a token that the parser leaves on the root has no label
		assertEquals("null", parse("Hello world").get(p(-1, 0)));
	}

	@Test
	public void parsedInfoIsEmptyAboveTheLengthThreshold() throws Exception {
		StringBuilder text = new StringBuilder();
		// Fifteen copies of a 7-token sentence give 105 tokens, which is enough for both slices
		// below.
		for (int i = 0; i < 15; i++)
			text.append("Larry Page founded Google in 1998. ");
		List<Token> toks = new ArrayList<Token>();
		for (Token token : TokenizerManager.parse("test", text.toString(), Tokenizer.type.pos, true))
			toks.add(token);
		// Both slices cut a sentence in the middle. 100 tokens still give a parse, while 101
		// tokens give an empty map, so the cutoff lies between them.
		assertFalse(MaltParserWrapper.getParsedInfo(toks.subList(0, 100), parser).isEmpty());
		assertTrue(MaltParserWrapper.getParsedInfo(toks.subList(0, 101), parser).isEmpty());
	}
}
