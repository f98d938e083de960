/*
 * Tests CRFTrainer: training on a small corpus writes finite weights, some non-zero, to the
 * feature file; feature selection keeps or drops ranked features by their label counts; and an
 * unreadable corpus makes the constructor throw. The feature-file path in Settings and the two
 * static maps of GraphUtils are shared by all code in the JVM, so before each test they are
 * swapped for a temporary file and empty maps, and the originals are put back after it.
 */
package jallelix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import tk.Settings;
import tk.calnovan.Utils;

public class CRFTrainerTest {

	private static final String CORPUS = "./src/test/resources/jallelix/corpus.tsv";

	private String featureFile;
	private TObjectDoubleHashMap<String> parameters;
	private Map<String, TObjectIntHashMap<String>> counters;

	@Before
	public void saveSharedState() throws Exception {
		featureFile = Settings.FEATURE_FILE;
		// The trainer writes here instead of the real feature file.
		Settings.FEATURE_FILE = File.createTempFile("feature-file", "").getPath();
		parameters = GraphUtils.feature2parameter;
		counters = GraphUtils.feature2NEcounter;
		GraphUtils.feature2parameter = new TObjectDoubleHashMap<String>();
		GraphUtils.feature2NEcounter = new HashMap<String, TObjectIntHashMap<String>>();
	}

	@After
	public void restoreSharedState() {
		// Deleted before the path is restored, so the real feature file is never removed.
		new File(Settings.FEATURE_FILE).delete();
		Settings.FEATURE_FILE = featureFile;
		GraphUtils.feature2parameter = parameters;
		GraphUtils.feature2NEcounter = counters;
	}

	/**
	 * Reads the feature<TAB>weight lines back; a feature written twice keeps its last weight.
	 */
	private Map<String, Double> writtenFeatures() throws Exception {
		Map<String, Double> res = new HashMap<String, Double>();
		for (String line : Utils.getContent(Settings.FEATURE_FILE)) {
			String[] fields = line.split("\t");
			res.put(fields[0], Double.parseDouble(fields[1]));
		}
		return res;
	}

	@Test
	public void mainTrainsOnTheMatchingDocumentsAndWritesTheWeights() throws Exception {
		CRFTrainer.main(new String[] { CORPUS, "testa", "1" });
		Map<String, Double> features = writtenFeatures();
		assertTrue(features.containsKey("NEDFeature$2"));
		assertTrue(features.get("NEDFeature$2") > 0);
		boolean nonZero = false;
		for (double weight : features.values()) {
			assertFalse(Double.isNaN(weight) || Double.isInfinite(weight));
			nonZero |= weight != 0;
		}
		assertTrue(nonZero);
	}

	/**
	 * Fakes the label counts of one feature and registers its PERSON parameter, so the trainer
	 * ranks it without reading any corpus; a zero count is left out of the map rather than stored
	 * as 0.
	 */
	private static void count(String feature, int person, int o) {
		TObjectIntHashMap<String> counts = new TObjectIntHashMap<String>();
		if (person > 0)
			counts.put("PERSON", person);
		if (o > 0)
			counts.put("O", o);
		GraphUtils.feature2NEcounter.put(feature, counts);
		GraphUtils.feature2parameter.put(feature + "$PERSON", 0);
	}

	/**
	 * The 200 features of lowest label entropy are kept, and later ones only when their entropy is
	 * 0; a feature seen with one label fewer than 3 times is noise; features outside the ranked
	 * family are always kept.
	 */
	@Test
	public void featureSelectionDropsNoiseAndKeepsTheLowestEntropy() throws Exception {
		// Noise has 2 PERSON and no O, under the threshold of 3; Pure has 3 PERSON and entropy 0;
		// Mix k has 1 PERSON against k O, so its entropy falls as k grows. Pure and Mix7 to Mix205
		// fill the 200 lowest-entropy slots, leaving Mix1 to Mix6 out.
		count("NERFeature$Noise", 2, 0);
		count("NERFeature$Pure", 3, 0);
		for (int k = 1; k <= 205; k++)
			count("NERFeature$Mix" + k, 1, k);
		GraphUtils.feature2parameter.put("NEDFeature$2", 0);
		GraphUtils.feature2parameter.put("NERFeature$LingFeature", 0);
		// The title matches no document, so only the faked counts are trained on.
		new CRFTrainer(CORPUS, "no such title", 1).train();

		Set<String> features = new HashSet<String>(writtenFeatures().keySet());
		assertTrue(features.contains("NERFeature$Pure$PERSON"));
		assertFalse(features.contains("NERFeature$Noise$PERSON"));
		for (int k = 1; k <= 205; k++)
			assertTrue("Mix" + k, features.contains("NERFeature$Mix" + k + "$PERSON") == k > 6);
		assertTrue(features.contains("NEDFeature$2"));
		assertTrue(features.contains("NERFeature$LingFeature"));
	}

	/**
	 * A corpus that can't be read stops the trainer instead of training on what was counted
	 * before.
	 */
	@Test
	public void aMissingCorpusStopsTheTrainer() {
		// Counts are present first, so a trainer that ignored the read failure and went on would
		// have something to train on instead of throwing.
		count("NERFeature$Pure", 3, 0);
		try {
			new CRFTrainer("./no/such/corpus.tsv", "testa", 1);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
	}
}
