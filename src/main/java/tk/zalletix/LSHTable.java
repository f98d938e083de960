package tk.zalletix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A min-hash LSH index over Counters: the keys of a Counter are min-hashed
 * bands x rows times, and each band of rows min-hashes is one bucket key.
 * Two Counters whose key sets have Jaccard similarity J share at least one
 * bucket with probability 1 - (1 - J^rows)^bands.
 */
public class LSHTable {

	/** The modulus of the min-hash functions: the Mersenne prime 2^31 - 1. */
	private static final long MODULUS = 2147483647L;

	private int bands;
	private int rows;

	/** The min-hash functions h_i(x) = (a[i] * x + b[i]) mod MODULUS. */
	private long[] a;
	private long[] b;

	/** One map bucket key -> Counters in the bucket per band. */
	private List<Map<Long, List<Counter>>> buckets;

	private int size = 0;

	public LSHTable(int bands, int rows, long seed) {
		this.bands = bands;
		this.rows = rows;

		Random random = new Random(seed);
		a = new long[bands * rows];
		b = new long[bands * rows];
		for (int i = 0; i < a.length; i++) {
			a[i] = 1 + (long) (random.nextDouble() * (MODULUS - 1));
			b[i] = (long) (random.nextDouble() * MODULUS);
		}

		buckets = new ArrayList<Map<Long, List<Counter>>>(bands);
		for (int i = 0; i < bands; i++) {
			buckets.add(new HashMap<Long, List<Counter>>());
		}
	}

	/**
	 * Indexes the counter. A counter without keys has no min-hash and is not
	 * indexed.
	 */
	public void put(Counter counter) {
		long[] bucketKeys = getBucketKeys(counter);
		if (bucketKeys == null) {
			return;
		}
		for (int i = 0; i < bands; i++) {
			Map<Long, List<Counter>> band = buckets.get(i);
			List<Counter> bucket = band.get(bucketKeys[i]);
			if (bucket == null) {
				bucket = new ArrayList<Counter>(1);
				band.put(bucketKeys[i], bucket);
			}
			bucket.add(counter);
		}
		size++;
	}

	/**
	 * Returns the indexed Counters that share at least one band bucket with
	 * the counter (empty when the counter has no keys).
	 */
	public Set<Counter> getCandidates(Counter counter) {
		Set<Counter> candidates = new LinkedHashSet<Counter>();
		long[] bucketKeys = getBucketKeys(counter);
		if (bucketKeys == null) {
			return candidates;
		}
		for (int i = 0; i < bands; i++) {
			List<Counter> bucket = buckets.get(i).get(bucketKeys[i]);
			if (bucket != null) {
				candidates.addAll(bucket);
			}
		}
		return candidates;
	}

	/** The number of Counters indexed. */
	public int size() {
		return size;
	}

	private long[] getBucketKeys(Counter counter) {
		if (counter == null || counter.keySet() == null || counter.keySet().length == 0) {
			return null;
		}
		int[] keys = counter.keySet();
		long[] minHashes = new long[bands * rows];
		for (int i = 0; i < minHashes.length; i++) {
			long min = Long.MAX_VALUE;
			for (int j = 0; j < keys.length; j++) {
				long x = (keys[j] & 0xffffffffL) % MODULUS;
				long h = (a[i] * x + b[i]) % MODULUS;
				if (h < min) {
					min = h;
				}
			}
			minHashes[i] = min;
		}

		long[] bucketKeys = new long[bands];
		for (int i = 0; i < bands; i++) {
			long key = 17;
			for (int j = 0; j < rows; j++) {
				key = key * 1000003L + minHashes[i * rows + j];
			}
			bucketKeys[i] = key;
		}
		return bucketKeys;
	}

	/** The smallest prime greater than or equal to n (2 when n < 2). */
	public static long getPrime(long n) {
		if (n <= 2) {
			return 2;
		}
		long p = (n % 2 == 0) ? n + 1 : n;
		while (!isPrime(p)) {
			p += 2;
		}
		return p;
	}

	private static boolean isPrime(long n) {
		if (n < 2) {
			return false;
		}
		if (n % 2 == 0) {
			return n == 2;
		}
		for (long d = 3; d * d <= n; d += 2) {
			if (n % d == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The weighted Jaccard similarity of two counters: the sum over the union
	 * of their keys of the smaller count, divided by the sum of the larger
	 * count. 0 when both are empty (or either is null).
	 */
	public static double getExactJaccard(Counter c1, Counter c2) {
		if (c1 == null || c2 == null) {
			return 0;
		}
		int[] keys1 = c1.keySet();
		int[] vals1 = c1.valueSet();
		int[] keys2 = c2.keySet();
		int[] vals2 = c2.valueSet();
		int n1 = keys1 == null ? 0 : keys1.length;
		int n2 = keys2 == null ? 0 : keys2.length;

		long min = 0;
		long max = 0;
		int i = 0;
		int j = 0;
		while (i < n1 && j < n2) {
			if (keys1[i] == keys2[j]) {
				min += Math.min(vals1[i], vals2[j]);
				max += Math.max(vals1[i], vals2[j]);
				i++;
				j++;
			} else if (keys1[i] < keys2[j]) {
				max += vals1[i++];
			} else {
				max += vals2[j++];
			}
		}
		while (i < n1) {
			max += vals1[i++];
		}
		while (j < n2) {
			max += vals2[j++];
		}

		if (max == 0) {
			return 0;
		}
		return (double) min / max;
	}
}
