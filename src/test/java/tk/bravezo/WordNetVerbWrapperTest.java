/*
 * Checks that the verb wrapper's main method writes one tab-separated line per predicate of the
 * most-frequent verb-noun list, holding the predicate and its similar words with their scores. It
 * also checks how Utils.getSimilarWords filters the distance program's output by a threshold. Both
 * tests point the shared static LSHServerImpl.ExecutorTask.PROGRAM at ./stubs/word2vec/distance
 * before each test and put the old value back afterwards, so later tests see the real program even
 * when one fails.
 */
package tk.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tk.calnovan.Utils;
import tk.zalletix.rmi.LSHServerImpl;

public class WordNetVerbWrapperTest {

	/**
	 * main writes to this fixed path, so a file already there is moved to SAVED for the run and
	 * moved back afterwards.
	 */
	private static final File OUTPUT = new File("./data/wordvec_simwords");
	private static final File SAVED = new File("./data/wordvec_simwords.saved-by-test");

	private String program;

	@Before
	public void useStandIn() {
		program = LSHServerImpl.ExecutorTask.PROGRAM;
		LSHServerImpl.ExecutorTask.PROGRAM = "./stubs/word2vec/distance";
	}

	@After
	public void restore() {
		LSHServerImpl.ExecutorTask.PROGRAM = program;
	}

	@Test
	public void mainWritesNeighboursAboveThreshold() throws Exception {
		boolean existed = OUTPUT.exists();
		if (existed) {
			// REPLACE_EXISTING lets this overwrite a SAVED file left behind by a run that stopped
			// before it could restore it.
			Files.move(OUTPUT.toPath(), SAVED.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		List<String> lines;
		try {
			WordNetVerbWrapper.main(new String[0]);
			lines = Utils.getContent(OUTPUT.getPath());
		} finally {
			OUTPUT.delete();
			if (existed) {
				Files.move(SAVED.toPath(), OUTPUT.toPath());
			}
		}
		Map<String, String[]> byPredicate = new HashMap<String, String[]>();
		for (String line : lines) {
			String[] fields = line.split("\t");
			// Lines are keyed by their first field, so two lines for the same predicate would
			// collapse into one and lower the count checked below.
			byPredicate.put(fields[0], fields);
		}
		assertEquals(Utils.getContent("./data/google/most-frequent-verb-noun").size(), byPredicate.size());
		String[] found = byPredicate.get("found");
		// After the predicate the fields alternate word and score, so words sit at odd indices and
		// scores at even ones; four neighbours give 1 + 4 * 2 = 9 fields.
		assertEquals(new HashSet<String>(Arrays.asList("establish", "create", "build", "start")),
				new HashSet<String>(Arrays.asList(found[1], found[3], found[5], found[7])));
		assertEquals(9, found.length);
		assertTrue(Double.parseDouble(found[2]) > 0.5);
		// A predicate with no neighbour above the threshold still gets a line, holding only its
		// own name.
		assertEquals(1, byPredicate.get("inherit").length);
	}

	@Test
	public void similarWordsAboveThresholdParsedFromDistance() {
		TObjectDoubleHashMap<String> words = Utils.getSimilarWords("found", 0.5);
		assertEquals(new HashSet<String>(Arrays.asList("establish", "create", "build", "start")), words.keySet());
		assertEquals(0.99226, words.get("establish"), 1e-6);
		// Raising the threshold to 0.98 leaves only the neighbour scored 0.99226.
		assertEquals(new HashSet<String>(Arrays.asList("establish")), Utils.getSimilarWords("found", 0.98).keySet());
		assertTrue(Utils.getSimilarWords("inherit", 0.0).isEmpty());
	}
}
