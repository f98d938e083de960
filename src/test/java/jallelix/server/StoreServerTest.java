/*
 * Starts the store server once for the class, looks it up over RMI and checks its answers
 * directly, through the client's printed output and through the evaluation program. The evaluation
 * writes result files into the working directory, which each test deletes afterwards, and program
 * output is captured by swapping System.out for a buffer. JALLELIXExp keeps host, LIMIT and
 * evaluateStrong in static fields, so the tests set them before use and reset evaluateStrong
 * after.
 */
package jallelix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.Map;

import jallelix.JALLELIXExp;

import org.junit.BeforeClass;
import org.junit.Test;

import tk.Settings;
import tk.calnovan.Utils;
import tk.garsara.Mention;

/**
 * The store server started in this JVM as Store_main starts it, with its client and the
 * evaluation against it.
 */
public class StoreServerTest {

	private static final String MODEL = "./data/models/ner-conll-model.ser.gz";

	private static StoreServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		Store_main.main(new String[] { "localhost" });
		// The port and registry name must match what Store_main registered for the host
		// "localhost".
		server = (StoreServer) LocateRegistry.getRegistry("localhost", 52306).lookup("StoreServer_localhost");
	}

	private static String run(Runnable program) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Auto-flush sends every print into the buffer; the finally block restores System.out even
		// when the program throws.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	@Test
	public void clientPrintsTheEntityOfEachToken() throws Exception {
		String out = run(() -> {
			try {
				JallelixClient.main(new String[0]);
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so they are wrapped.
				throw new RuntimeException(e);
			}
		});
		assertTrue(out, out.contains("Google\tORGANIZATION::Google::"));
		assertTrue(out, out.contains("page\tPERSON::Larry_Page::"));
		assertTrue(out, out.contains("founded\tO::--NM--::1.0"));
	}

	/**
	 * Every token gets one answer, at its own offset, with a confidence clamped into (0, 1]; a
	 * token with a single domain is certain.
	 */
	@Test
	public void answersCoverEveryTokenWithClampedConfidence() throws Exception {
		String text = "Paris Hilton visited Paris in France .";
		Map<Mention, String> answers = server.disambiguate(text, MODEL);
		// One answer per token: "Paris", "Hilton", "visited", "Paris", "in", "France", ".".
		assertEquals(7, answers.size());
		for (Map.Entry<Mention, String> answer : answers.entrySet()) {
			Mention m = answer.getKey();
			// The mention text must equal the slice of the input between its offsets, the end
			// being exclusive.
			assertEquals(m.getMention(), text.substring(m.getCharOffset(), m.getEndOffset()));
			// Each answer reads type::entity::confidence.
			String[] nerd = answer.getValue().split("::");
			double confidence = Double.parseDouble(nerd[2]);
			assertTrue(answer.getValue(), confidence >= Settings.EPS && confidence <= 1);
			if (nerd[1].equals("--NM--"))
				assertEquals(1.0, confidence, 0);
			// Offset 21 is the second "Paris": "Paris Hilton visited " is 5 + 1 + 6 + 1 + 7 + 1 =
			// 21 characters.
			if (m.getCharOffset() == 21)
				assertEquals("LOCATION::Paris", nerd[0] + "::" + nerd[1]);
		}
	}

	@Test
	public void aMissingModelFailsThatCallOnlyAndTheServerKeepsServing() throws Exception {
		try {
			server.disambiguate("Google is big .", "./data/models/no-such-model.ser.gz");
			fail();
		} catch (RuntimeException e) {
			// the caller sees the loading error
		}
		Map<Mention, String> answers = server.disambiguate("Google is big .", MODEL);
		// The same server must still answer the next call: four tokens, four answers.
		assertEquals(4, answers.size());
	}

	/**
	 * The evaluation merges the tokens of one entity into a mention, scores it against the
	 * corpus and writes both result files.
	 */
	@Test
	public void evaluationScoresTheServersAnswers() throws Exception {
		List<String> results;
		List<String> log;
		try {
			run(() -> {
				try {
					JALLELIXExp.main(new String[] { "conll", "Winehouse", "1", "localhost" });
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			results = Utils.getContent("./results-Winehouse");
			log = Utils.getContent("./results-Winehouse-alllog");
		} finally {
			new File("./results-Winehouse").delete();
			new File("./results-Winehouse-alllog").delete();
		}
		// Each log line reads offset, mention, entity and type.
		assertTrue(results.toString(), results.contains("Pre: 1.0\t Rec: 1.0\t F1: 1.0"));
		assertTrue(log.toString(), log.contains("0\tAmy Winehouse\tAmy_Winehouse\tPERSON"));
		assertTrue(log.toString(), log.contains("55\tTom Harwick\t--NME--\tPERSON"));
	}

	@Test
	public void aMissingCorpusStopsTheEvaluation() {
		JALLELIXExp.host = "localhost";
		try {
			new JALLELIXExp("./no/such/corpus.tsv", "testb");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
	}

	private static List<String> evaluate(boolean strong) throws Exception {
		JALLELIXExp.host = "localhost";
		JALLELIXExp.LIMIT = 5;
		JALLELIXExp.evaluateStrong = strong;
		try {
			JALLELIXExp exp = new JALLELIXExp("./src/test/resources/jallelix/corpus.tsv", "Partial");
			run(() -> {
				try {
					exp.runExperiment("corpus.tsv");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			return Utils.getContent("./results-Partial");
		} finally {
			// Only evaluateStrong is reset; host and LIMIT keep the values set here.
			JALLELIXExp.evaluateStrong = false;
			new File("./results-Partial").delete();
			new File("./results-Partial-alllog").delete();
		}
	}

	/**
	 * California is found but not annotated: weak matching leaves such an answer out of the
	 * precision, strong matching counts it.
	 */
	@Test
	public void strongMatchingCountsAnswersThatWeakMatchingLeavesOut() throws Exception {
		assertTrue(evaluate(false).contains("Pre: 1.0\t Rec: 1.0\t F1: 1.0"));
		List<String> strong = evaluate(true);
		// Precision 2/3 with recall 1 gives F1 = 2 × (2/3) × 1 / (2/3 + 1) = (4/3) / (5/3) = 0.8.
		assertTrue(strong.toString(), strong.contains("Pre: 0.6666666666666666\t Rec: 1.0\t F1: 0.8"));
	}
}
