package tk.zalletix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds Counters of strings, for LSHTable.
 */
public class Common {

	/** Shared dictionaries gram -> id; an id is stable for the life of the JVM. */
	private static final Map<String, Integer> trigramIds = new ConcurrentHashMap<String, Integer>();
	private static final Map<String, Integer> tokenIds = new ConcurrentHashMap<String, Integer>();
	private static final AtomicInteger nextTrigramId = new AtomicInteger(0);
	private static final AtomicInteger nextTokenId = new AtomicInteger(0);

	/**
	 * The Counter of the character trigrams of the lower-cased s (runs of
	 * white space count as one space; a string shorter than three characters
	 * is its own single gram). The id of the Counter is s.
	 */
	public static Counter getCounter(String s) {
		if (s == null) {
			return new Counter("", new int[0], new int[0], 0);
		}
		String text = s.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		if (text.length() > 0 && text.length() < 3) {
			add(counts, getId(trigramIds, nextTrigramId, text));
		}
		for (int i = 0; i + 3 <= text.length(); i++) {
			add(counts, getId(trigramIds, nextTrigramId, text.substring(i, i + 3)));
		}
		return toCounter(s, counts);
	}

	/**
	 * The Counter of the white-space separated tokens of the lower-cased s.
	 * The id of the Counter is s.
	 */
	public static Counter getCounterAtTokenLevel(String s) {
		if (s == null) {
			return new Counter("", new int[0], new int[0], 0);
		}
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (String token : s.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
			if (token.length() > 0) {
				add(counts, getId(tokenIds, nextTokenId, token));
			}
		}
		return toCounter(s, counts);
	}

	private static int getId(Map<String, Integer> ids, AtomicInteger next, String gram) {
		return ids.computeIfAbsent(gram, g -> next.getAndIncrement());
	}

	private static void add(Map<Integer, Integer> counts, int key) {
		Integer count = counts.get(key);
		counts.put(key, count == null ? 1 : count + 1);
	}

	private static Counter toCounter(String id, Map<Integer, Integer> counts) {
		int[] keys = new int[counts.size()];
		int index = 0;
		for (int key : counts.keySet()) {
			keys[index++] = key;
		}
		Arrays.sort(keys);
		int[] vals = new int[keys.length];
		int totalCount = 0;
		for (int i = 0; i < keys.length; i++) {
			vals[i] = counts.get(keys[i]);
			totalCount += vals[i];
		}
		return new Counter(id, keys, vals, totalCount);
	}
}
