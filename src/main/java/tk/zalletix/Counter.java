package tk.zalletix;

import java.io.Serializable;

/**
 * Serializable counter named by id, with keys and vals as parallel arrays indexed together.
 */
public class Counter implements Comparable<Counter>, Serializable{

	private static final long serialVersionUID = 229L;

	String id;
	public int totalCount;
	int[] keys = null;
	int[] vals = null;

	/**
	 * Caches the hash of id. -1 marks "not yet computed", so an id whose hash is -1 is rehashed on
	 * every call.
	 */
	int hashcode = -1;

	public Counter(String id, int[] keys, int[] vals, int totalCount) {
		this.id = id;
		this.totalCount = totalCount;
		this.keys = keys;
		this.vals = vals;
	}

	public int[] keySet() {
		return keys;
	}

	public int[] valueSet() {
		return vals;
	}

	public int getCountFromIndex(int index) {
		return vals[index];
	}

	public int hashCode() {
		if (hashcode != -1) {
			return hashcode;
		}

		hashcode = id.hashCode();
		return hashcode;
	}

	@Override
	public int compareTo(Counter o) {
		return Double.compare(o.totalCount, totalCount);
	}

	/**
	 * Equality, like hashCode, depends on id alone, so counters with different counts but the same
	 * id are equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof Counter)
			return id.equals(((Counter) o).id);
		else
			return false;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public String getId() {
		return id;
	}
}
