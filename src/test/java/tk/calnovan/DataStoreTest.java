/*
 * Exercises DataStore's statically cached tables: type statistics per predicate, predicate
 * statistics per type pair, the predicate index built from token and predicate counts, and the
 * packing of linguistic features. The interactive main loop is driven by feeding System.in and
 * capturing System.out. Tests that point a Settings path at a temporary file also clear the
 * matching static cache by reflection, both before and after the test. Without the first clear the
 * cache could still hold the real file's data. Without the second, the temporary data would leak
 * into later tests.
 */
package tk.calnovan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javatools.datatypes.Pair;

import org.junit.Test;

import tk.Settings;

public class DataStoreTest {

	@Test
	public void mainPrintsTypeStatisticsThenLikelyPredicates() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The input drives two prompt loops: predicate names until "exit", then type pairs written
		// "a::b" until "exit".
		System.setIn(new ByteArrayInputStream("visit\nfound\nexit\nperson::planet\ncity::country\nexit\n".getBytes("UTF-8")));
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			DataStore.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		String text = buffer.toString("UTF-8");
		// The loading message is removed first because it can print between the two result lines.
		// "visit" is not in the index, so it prints as id 0.
		assertTrue(text, text.replace("Loading type statistic...Done!\n", "").contains("type statistic for 0\ntype statistic for 1\n"));
		Set<String> lines = new HashSet<String>();
		// Only lines holding a tab are compared, which leaves prompts and progress messages out of
		// the set.
		for (String line : text.split("\n"))
			if (line.indexOf('\t') != -1)
				lines.add(line);
		// found: 120, 60, 19 and 1 of 200; person::planet is skipped; be_city_of (not in the index) adds nothing
		assertEquals(new HashSet<String>(Arrays.asList("1\t3\t0.6", "1\t5\t0.3", "10\t5\t0.095", "be_capital_of\t1.0")), lines);
	}

	/**
	 * Sets a private static field of DataStore to null, so the next access reloads it from
	 * whatever path Settings now holds.
	 */
	private static void reset(String field) throws Exception {
		Field f = DataStore.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	private static File write(String... lines) throws Exception {
		File file = File.createTempFile("datastore", ".tsv");
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	/**
	 * Formats the pattern once for each i from 1 to times; repeat("\t1\t%d\t1", 101) gives the 101
	 * triples (1, i, 1).
	 */
	private static String repeat(String fields, int times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= times; i++)
			sb.append(String.format(fields, i));
		return sb.toString();
	}

	@Test
	public void typeStatisticsKeepSharesFromOnePercentOrElseTheBestPair() throws Exception {
		String path = Settings.PREDICATE_TYPE_STATISTICS;
		// Each row is a predicate id followed by type1, type2, count triples. Predicate 1 totals
		// 989 + 10 + 1 = 1000, giving 0.989, 0.01 and 0.001; the last is under 1% and dropped,
		// while exactly 0.01 is kept. Predicate 2 has 101 pairs of about 0.0099 each, all under
		// 1%, so only one best pair survives, and with all counts tied it is the first, (1, 1).
		File file = write("1\t1\t3\t989\t1\t5\t10\t1\t16\t1", "2" + repeat("\t1\t%d\t1", 101));
		Settings.PREDICATE_TYPE_STATISTICS = file.getPath();
		reset("predId2typestatistic");
		try {
			TObjectDoubleHashMap<Pair<Integer, Integer>> map = DataStore.getTypeStatistics(1);
			assertEquals(2, map.size());
			assertEquals(0.989, map.get(new Pair<Integer, Integer>(1, 3)), 1e-12);
			assertEquals(0.01, map.get(new Pair<Integer, Integer>(1, 5)), 1e-12);
			map = DataStore.getTypeStatistics(2);
			assertEquals(1, map.size());
			assertEquals(1.0 / 101, map.get(new Pair<Integer, Integer>(1, 1)), 1e-12);
		} finally {
			Settings.PREDICATE_TYPE_STATISTICS = path;
			reset("predId2typestatistic");
			file.delete();
		}
	}

	@Test
	public void predicateStatisticsCountOnlyIndexedPredicatesAndKeepSharesFromOnePercentOrElseTheBest() throws Exception {
		String path = Settings.PREDICATE_ENTITY_STATISTICS;
		// 7 live_in, 6 live, 10 live_near are in the index, 3 found_in is black-listed
		File file = write("1\t2\t7\t989\t6\t10\t10\t1\t3\t5000", "1\t3" + repeat("\t7\t1", 101));
		Settings.PREDICATE_ENTITY_STATISTICS = file.getPath();
		reset("typePair2predstatistic");
		try {
			TIntDoubleHashMap map = DataStore.getPredicateStatistics(1, 2);
			assertEquals(2, map.size());
			assertEquals(0.989, map.get(7), 1e-12);
			assertEquals(0.01, map.get(6), 1e-12);
			map = DataStore.getPredicateStatistics(1, 3);
			assertEquals(1, map.size());
			assertEquals(1.0 / 101, map.get(7), 1e-12);
		} finally {
			Settings.PREDICATE_ENTITY_STATISTICS = path;
			reset("typePair2predstatistic");
			file.delete();
		}
	}

	@Test
	public void predicateIndexDropsTheRarerOfLemmaAndSurfaceForm() {
		// found::founded_in 1800 > found_in 30
		assertEquals(2, DataStore.getIdForPredicate("founded_in"));
		// The dropped form gets id 0, the same id an unknown predicate gets.
		assertEquals(0, DataStore.getIdForPredicate("found_in"));
		// sign::signed_with 60 < sign_with 300
		assertEquals(24, DataStore.getIdForPredicate("sign_with"));
		assertEquals(0, DataStore.getIdForPredicate("signed_with"));
		// The participle maps back to the verb lemma it was merged under.
		assertEquals("found", DataStore.getLemmaForVBNVerb("founded"));
	}

	@Test
	public void predicateIndexKeepsTopThreePerVerbAndPredicatesAboveTheThresholds() {
		// live_in, live_with, live_at are the top three of live; live_near 1500 > 1000, live_on 700 is not
		TIntHashSet live = DataStore.getPredicatesforTokenId(DataStore.getIdForToken("live"));
		// The check is by set, so the order of ids in the index does not matter.
		assertEquals(new TIntHashSet(new int[] { 6, 7, 8, 9, 10 }), live);
		assertEquals(0, DataStore.getIdForPredicate("live_on"));
		// no preposition: play_guitar 150 > 100, play_album 60 is not
		assertEquals(16, DataStore.getIdForPredicate("play_guitar"));
		assertEquals(0, DataStore.getIdForPredicate("play_album"));
		// three tokens: be_singer_from 40 > 10 (not in the top three of be), be_city_of 9 is not
		assertEquals(21, DataStore.getIdForPredicate("be_singer_from"));
		assertEquals(0, DataStore.getIdForPredicate("be_city_of"));
		// top three of compete below every threshold
		assertEquals(26, DataStore.getIdForPredicate("compete_with"));
		// a single verb only where it heads a longer predicate counted more than 10 times
		assertEquals(6, DataStore.getIdForPredicate("live"));
		assertEquals(0, DataStore.getIdForPredicate("visit"));
		// Id 10 carries a preposition and id 16, the noun predicate, does not.
		assertTrue(DataStore.isPredicateWithPreposition(10));
		assertFalse(DataStore.isPredicateWithPreposition(16));
	}

	@Test
	public void lingFeatureDecodesToTokenRelationAndPosition() {
		assertArrayEquals(new int[] { 0, 0, 0 }, DataStore.decodeLingFeature(DataStore.encodeLingFeature(0, 0, 0)));
		// Encoding takes its first two arguments in the opposite order to what decoding returns,
		// while the third stays last: encode(5, 141, 1) decodes to {141, 5, 1}. The round trip of
		// 2000000 and 9999 shows the widths each field must keep.
		assertArrayEquals(new int[] { 141, 5, 1 }, DataStore.decodeLingFeature(DataStore.encodeLingFeature(5, 141, 1)));
		assertArrayEquals(new int[] { 2000000, 9999, 1 }, DataStore.decodeLingFeature(DataStore.encodeLingFeature(9999, 2000000, 1)));
	}

	/**
	 * An empty side, such as a text with no known token, overlaps nothing.
	 */
	@Test
	public void similarityWithAnEmptySideIsZero() {
		assertEquals(0, Utils.computeSimilarity(new int[] { 3 }, new int[0]), 0);
	}
}
