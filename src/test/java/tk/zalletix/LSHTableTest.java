/*
 * Tests LSHTable's weighted Jaccard and prime helpers, and Common's character-level and
 * token-level Counter builders.
 */
package tk.zalletix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LSHTableTest {

	/**
	 * keys and vals are parallel arrays, so vals[i] is the count of keys[i]. The id "c" and the
	 * trailing 0 play no part in these checks.
	 */
	private static Counter counter(int[] keys, int[] vals) {
		return new Counter("c", keys, vals, 0);
	}

	@Test
	public void exactJaccardIsWeighted() {
		Counter c1 = counter(new int[] { 1, 2, 5 }, new int[] { 2, 1, 1 });
		Counter c2 = counter(new int[] { 1, 3, 5 }, new int[] { 1, 4, 1 });
		// min: 1 (key 1) + 1 (key 5) = 2; max: 2 + 1 + 4 + 1 = 8
		assertEquals(0.25, LSHTable.getExactJaccard(c1, c2), 1e-9);
		// A counter compared with itself gives 1, and counters with no shared key give 0.
		assertEquals(1.0, LSHTable.getExactJaccard(c1, c1), 1e-9);
		assertEquals(0.0, LSHTable.getExactJaccard(c1, counter(new int[] { 7 }, new int[] { 3 })), 1e-9);
		// Two empty counters give 0 rather than the NaN that 0/0 would produce.
		assertEquals(0.0, LSHTable.getExactJaccard(counter(new int[0], new int[0]), counter(new int[0], new int[0])), 1e-9);
	}

	@Test
	public void primeIsTheSmallestAtLeastN() {
		// Expects the smallest prime at or above n. For example, 9 gives 11 because 10 is even,
		// and 24 gives 29 because 25 and 27 are composite and 26 and 28 are even.
		assertEquals(2, LSHTable.getPrime(0));
		assertEquals(2, LSHTable.getPrime(2));
		assertEquals(3, LSHTable.getPrime(3));
		assertEquals(11, LSHTable.getPrime(9));
		assertEquals(29, LSHTable.getPrime(24));
		assertEquals(2147483647L, LSHTable.getPrime(2147483647L));
	}

	@Test
	public void countersCountLowerCasedGramsAndTokens() {
		// "AAAA" holds the trigram "aaa" twice (overlapping), so there is one key with count 2.
		// The id keeps the input unchanged.
		Counter trigrams = Common.getCounter("AAAA");
		assertEquals(1, trigrams.keySet().length);
		assertArrayEquals(new int[] { 2 }, trigrams.valueSet());
		assertEquals("AAAA", trigrams.getId());
		// Upper case and extra or leading whitespace do not change the keys.
		assertArrayEquals(Common.getCounter("larry page").keySet(), Common.getCounter(" Larry \t PAGE").keySet());
		assertEquals(1, Common.getCounter("ab").keySet().length);
		assertEquals(0, Common.getCounter("").keySet().length);

		// "The" and "the" merge into one key, so 3 tokens fall on 2 keys. Key order is not
		// checked, so the values are read through their sum and max.
		Counter tokens = Common.getCounterAtTokenLevel("The cat the");
		assertEquals(3, tokens.getTotalCount());
		assertArrayEquals(Common.getCounterAtTokenLevel("cat THE").keySet(), tokens.keySet());
		assertEquals(3, tokens.valueSet()[0] + tokens.valueSet()[1]);
		assertEquals(2, Math.max(tokens.valueSet()[0], tokens.valueSet()[1]));
	}
}
