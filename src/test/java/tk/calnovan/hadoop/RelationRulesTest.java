/*
 * Builds tokens and dependency arcs by hand from compact strings and passes them to the static
 * getRelation of the two extraction tools. Then runs each tool's per-page runner, and the
 * annotation mapper, with a MaltParser that throws on chosen sentences. The predicate tool keeps
 * its word lists in static fields, so they are swapped in from local files once for the class and
 * restored after all tests. Arcs use 0-based token indices written "head>dependent:label", and
 * spans are half-open pairs, so (3, 5) covers tokens 3 and 4.
 */
package tk.calnovan.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokens;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.maltparser.MaltParserService;
import org.maltparser.core.exception.MaltChainedException;
import org.maltparser.core.syntaxgraph.DependencyStructure;

/**
 * The relation rules of WikipediaPredicateExtraction (verb phrase between two spans) and
 * WikipediaParsedRelationExtractionV2 (dependency path between two spans) on hand-made parses, and what the
 * parser tools lose when the parser fails on a sentence.
 */
public class RelationRulesTest {

	/**
	 * The values found before the swap, kept so restoreWordLists can put them back.
	 */
	private static Object prepositions;
	private static Object englishWords;

	/** The word lists the predicate tool's setup() reads from /user/jdoe/. */
	@BeforeClass
	public static void loadWordLists() throws Exception {
		// Each line of the file becomes one entry of a HashSet.
		prepositions = swap("prepositions", "src/test/resources/hadoop/prepositions");
		englishWords = swap("englishWords", "data/yago/english_words");
	}

	@AfterClass
	public static void restoreWordLists() throws Exception {
		field("prepositions").set(null, prepositions);
		field("englishWords").set(null, englishWords);
	}

	private static Field field(String name) throws Exception {
		Field field = WikipediaPredicateExtraction.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Returns the field's old value and installs a set of every line in the file.
	 */
	private static Object swap(String name, String file) throws Exception {
		Object old = field(name).get(null);
		field(name).set(null, new HashSet<String>(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)));
		return old;
	}

	/** Tokens from "word/POS/lemma ..." */
	private static Tokens tokens(String tagged) {
		Tokens tokens = new Tokens();
		// Character offsets assume single spaces between tokens: each token starts one past the
		// end of the previous one, so "She was" gives She [0, 3) and was [4, 7).
		int offset = 0;
		for (String t : tagged.split(" ")) {
			String[] f = t.split("/");
			Token token = new Token(f[0], offset, offset + f[0].length());
			token.setPOS(f[1]);
			token.setLemma(f[2]);
			tokens.addToken(token);
			offset += f[0].length() + 1;
		}
		return tokens;
	}

	/** A parse from "head>dependent:label ..." (0-based, as MaltParserWrapper.getParsedInfo gives it). */
	private static Map<Pair<Integer, Integer>, String> graph(String arcs) {
		Map<Pair<Integer, Integer>, String> graph = new HashMap<Pair<Integer, Integer>, String>();
		for (String arc : arcs.split(" ")) {
			// Splitting on '>' or ':' yields head, dependent and label, so labels here must
			// contain neither character.
			String[] f = arc.split("[>:]");
			// Keyed by the (head, dependent) pair; a repeated pair keeps its last label.
			graph.put(span(Integer.parseInt(f[0]), Integer.parseInt(f[1])), f[2]);
		}
		return graph;
	}

	private static Pair<Integer, Integer> span(int first, int second) {
		return new Pair<Integer, Integer>(first, second);
	}

	private static final String SIGNED = "Winehouse/NNP/Winehouse signed/VBD/sign with/IN/with Island/NNP/Island Records/NNP/Records"
	        + " in/IN/in 2002/CD/2002 ./././";
	/**
	 * The verb at index 1 heads the subject, both prepositions and the final punctuation; token 4
	 * heads token 3 as a compound noun, and each preposition heads its object.
	 */
	private static final String SIGNED_ARCS = "1>0:nsubj 1>2:prep 4>3:nn 2>4:pobj 1>5:prep 5>6:pobj 1>7:punct";

	private static String[] predicate(String tagged, String arcs, int i1, int i2, int j1, int j2) {
		Tokens tokens = tokens(tagged);
		// The trailing arguments are the token count, an offset of 0 and the distance limit of 6
		// used by the distant-span case.
		return WikipediaPredicateExtraction.getRelation(span(i1, i2), span(j1, j2), graph(arcs), tokens.size(), 0, tokens, 6);
	}

	@Test
	public void predicateIsTheFirstVerbBetweenTheSpansWithItsPrepositionOrNoun() throws Exception {
		String[] signWith = { "sign_with" };
		assertArrayEquals(signWith, predicate(SIGNED, SIGNED_ARCS, 0, 1, 3, 5));
		// Swapping the two spans gives the same predicate, so this relation carries no direction.
		assertArrayEquals(signWith, predicate(SIGNED, SIGNED_ARCS, 3, 5, 0, 1));
		// be + participle keeps the participle; be + gerund only its lemma
		assertArrayEquals(new String[] { "bear::born_in" }, predicate("She/PRP/she was/VBD/be born/VBN/bear in/IN/in London/NNP/London",
		        "2>0:nsubjpass 2>1:auxpass 2>3:prep 3>4:pobj", 0, 1, 4, 5));
		assertArrayEquals(new String[] { "live_in" }, predicate("She/PRP/she was/VBD/be living/VBG/live in/IN/in London/NNP/London",
		        "2>0:nsubj 2>1:aux 2>3:prep 3>4:pobj", 0, 1, 4, 5));
		// copula: be + the English noun before a preposition
		assertArrayEquals(new String[] { "be_singer_from" }, predicate(
		        "Winehouse/NNP/Winehouse was/VBD/be a/DT/a singer/NN/singer from/IN/from London/NNP/London",
		        "1>0:nsubj 1>3:dobj 3>2:det 3>4:prep 4>5:pobj", 0, 1, 5, 6));
		// particle, and two prepositions in a row
		assertArrayEquals(new String[] { "grow$up_in" }, predicate("He/PRP/he grew/VBD/grow up/RP/up in/IN/in London/NNP/London",
		        "1>0:nsubj 1>2:prt 1>3:prep 3>4:pobj", 0, 1, 4, 5));
		// "out" is tagged IN and attached as advmod here, yet it is still joined with '$' like the
		// RP particle above, and "of" follows it with '_'.
		assertArrayEquals(new String[] { "move$out_of" }, predicate("She/PRP/she moved/VBD/move out/IN/out of/IN/of London/NNP/London",
		        "1>0:nsubj 1>2:advmod 2>3:prep 3>4:pobj", 0, 1, 4, 5));
		// no noun between the spans: the last English noun of the second span
		assertArrayEquals(new String[] { "become_singer" }, predicate("She/PRP/she became/VBD/become a/DT/a singer/NN/singer",
		        "1>0:nsubj 1>3:attr 3>2:det", 0, 1, 2, 4));
	}

	@Test
	public void predicateGivesNoRelationForOverlapsDistantOrOpenSpansAndMissingParts() throws Exception {
		// The spans (0, 2) and (1, 3) share token 1.
		assertNull(predicate(SIGNED, SIGNED_ARCS, 0, 2, 1, 3));
		// "Island" is followed by a capitalized word; "Amy" is 7 tokens before "Camden" (limit 6)
		assertNull(predicate(SIGNED, SIGNED_ARCS, 0, 1, 3, 4));
		assertNull(predicate("Amy/NNP/Amy and/CC/and the/DT/the band/NN/band then/RB/then played/VBD/play in/IN/in Camden/NNP/Camden",
		        "5>0:nsubj 0>1:cc 3>2:det 0>3:conj 5>4:advmod 5>6:prep 6>7:pobj", 0, 1, 7, 8));
		// no verb between the spans
		assertNull(predicate("Island/NNP/Island Records/NNP/Records and/CC/and Ronson/NNP/Ronson",
		        "1>0:nn 1>2:cc 1>3:conj", 0, 2, 3, 4));
		// no English noun for a verb without preposition
		assertNull(predicate("She/PRP/she visited/VBD/visit London/NNP/London", "1>0:nsubj 1>2:dobj", 0, 1, 2, 3));
	}

	/**
	 * Unlike predicate, the caller sets the limit on path length; Integer.MAX_VALUE leaves it
	 * unbounded.
	 */
	private static String[] path(String tagged, String arcs, int i1, int i2, int j1, int j2, int limit) {
		Tokens tokens = tokens(tagged);
		return WikipediaParsedRelationExtractionV2.getRelation(span(i1, i2), span(j1, j2), graph(arcs), tokens.size(), 0, tokens,
		        limit);
	}

	@Test
	public void pathRelationIsTheWordsOnTheShortestDependencyPath() throws Exception {
		// inner path words, direction by argument order
		assertArrayEquals(new String[] { "signed::VBD::sign with::IN::with::l" },
		        path(SIGNED, SIGNED_ARCS, 0, 1, 3, 5, Integer.MAX_VALUE));
		assertArrayEquals(new String[] { "signed::VBD::sign with::IN::with::r" },
		        path(SIGNED, SIGNED_ARCS, 3, 5, 0, 1, Integer.MAX_VALUE));
		// the path's last word when it is an English word (copula made the root)
		assertArrayEquals(new String[] { "was::VBD::be singer::NN::singer::l" },
		        path("Amy/NNP/Amy Winehouse/NNP/Winehouse was/VBD/be an/DT/a English/JJ/english singer/NN/singer ./././",
		                "1>0:nn 2>1:nsubj 2>5:dobj 5>3:det 5>4:amod 2>6:punct", 0, 2, 4, 6, Integer.MAX_VALUE));
		// a preposition right after a path word, between the spans
		assertArrayEquals(new String[] { "worked::VBD::work with::IN::with in::IN::in::l" },
		        path("Mark/NNP/Mark Ronson/NNP/Ronson worked/VBD/work with/IN/with her/PRP$/she in/IN/in London/NNP/London ./././",
		                "1>0:nn 2>1:nsubj 2>3:prep 3>4:pobj 2>5:prep 5>6:pobj 2>7:punct", 0, 2, 6, 7, Integer.MAX_VALUE));
		// the verb's object off the path with its preposition; the repeated last word is dropped
		assertArrayEquals(new String[] { "signed::VBD::sign contract::NN::contract with::IN::with::l" },
		        path("She/PRP/she signed/VBD/sign a/DT/a contract/NN/contract with/IN/with Island/NNP/Island Records/NNP/Records",
		                "1>0:nsubj 1>3:dobj 3>2:det 1>4:prep 6>5:nn 4>6:pobj", 0, 1, 5, 7, Integer.MAX_VALUE));
	}

	@Test
	public void pathRelationIsNullForOverlapsAndMissingOrTooLongPaths() throws Exception {
		assertNull(path(SIGNED, SIGNED_ARCS, 0, 2, 1, 3, Integer.MAX_VALUE));
		// With only two arcs, nothing connects token 0 to the span (3, 5).
		assertNull(path(SIGNED, "1>0:nsubj 1>7:punct", 0, 1, 3, 5, Integer.MAX_VALUE));
		// A limit of 3 is too short for the path that succeeds above when unbounded.
		assertNull(path(SIGNED, SIGNED_ARCS, 0, 1, 3, 5, 3));
	}

	/** The shipped parser, failing on the sentences that hold the given word. */
	private static MaltParserService parserFailingOn(final String word) throws Exception {
		// Tokens arrive as tab-separated rows and the second column is compared, so the failure
		// hits only sentences holding that exact word.
		MaltParserService parser = new MaltParserService() {
			@Override
			public DependencyStructure parse(String[] tokens) throws MaltChainedException {
				for (String token : tokens)
					if (token.split("\t")[1].equals(word))
						throw new MaltChainedException("no parse");
				return super.parse(tokens);
			}
		};
		// Loads the model from ./data/malt-parser and writes its log to parser.log in the working
		// directory.
		parser.initializeParserModel("-c engmalt.linear-1.7 -m parse -w ./data/malt-parser/ -lfi parser.log");
		return parser;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aSentenceThatTheParserFailsOnLosesOnlyItsOwnRelations() throws Exception {
		String page = new String(Files.readAllBytes(Paths.get("src/test/resources/hadoop/wiki-dump.xml")), StandardCharsets.UTF_8);
		MaltParserService parser = parserFailingOn("signed");
		WikipediaPredicateExtraction.MyRun predicates = new WikipediaPredicateExtraction.MyRun(page, "Amy Winehouse", parser, 0);
		predicates.run();
		// Only the sentence holding "signed" loses its relation; the relations of the other
		// sentences remain, in page order.
		assertEquals(Arrays.asList("bear::born_in", "work_with"), predicates.getPatterns());
		WikipediaParsedRelationExtractionV2.MyRun paths = new WikipediaParsedRelationExtractionV2.MyRun(page, "Amy Winehouse", parser, 0);
		paths.run();
		assertEquals(Arrays.asList("Amy Winehouse\tAmy_Winehouse\tborn::VBN::bear in::IN::in::l\tLondon\tLondon",
		        "Mark Ronson\tMark_Ronson\tworked::VBD::work with::IN::with in::IN::in::l\tLondon\tLondon"), paths.getPatterns());
		// The mapper is a nested class reached by reflection through its no-argument constructor.
		// Its parser field is set directly, so setup, which would load a parser itself, is not
		// run.
		Constructor<?> mapper = Class.forName("tk.calnovan.hadoop.WikipediaFullAnnotationExtration$MyMapper").getDeclaredConstructor();
		mapper.setAccessible(true);
		Object annotation = mapper.newInstance();
		Field field = mapper.getDeclaringClass().getDeclaredField("parser");
		field.setAccessible(true);
		field.set(annotation, parser);
		// createFactorGraph takes paragraph text with [[target|anchor]] links, the page title and
		// an int, and returns relation lines.
		List<String> relations = (List<String>) mapper.getDeclaringClass().getMethod("createFactorGraph", String.class, String.class, int.class)
		        .invoke(annotation, "Winehouse signed with [[UNKNOWN|Island Records]] in 2002.\nShe was born in [[UNKNOWN|London]].\n", "Amy Winehouse", 0);
		// Only the sentence that parses yields a line; its last field joins the title and the
		// link-free sentence with ":::".
		assertEquals(Arrays.asList("Amy Winehouse\tAmy_Winehouse\tborn::VBN::bear in::IN::in::l\tLondon\tUNKNOWN\tAmy Winehouse:::She was born in London."),
		        relations);
	}
}
