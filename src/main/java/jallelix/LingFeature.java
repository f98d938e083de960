/*
 * Immutable key and value pair, ordered by key and then by value; equals compares both fields.
 */
package jallelix;

import java.io.Serializable;

public class LingFeature implements Comparable<LingFeature>, Serializable {

	private static final long serialVersionUID = -1710867494684093410L;
	private long key;
	private int val;

	public LingFeature(long key, int val) {
		this.key = key;
		this.val = val;
	}

	public long getKey() {
		return key;
	}

	public int getVal() {
		return val;
	}

	/**
	 * Equal pairs give equal codes, and only the low 32 bits of key are used; key 3 with value 7
	 * gives 3007.
	 */
	public int hashCode() {
		return ((int) key) * 1000 + val;
	}

	public int compareTo(LingFeature lf) {
		if (key < lf.key)
			return -1;
		else if (key > lf.key)
			return 1;
		else if (val < lf.val)
			return -1;
		else if (val > lf.val)
			return 1;
		return 0;
	}

	public boolean equals(Object o) {
		if (o instanceof LingFeature) {
			LingFeature lf = (LingFeature) o;
			if (this.key == lf.key && this.val == lf.val)
				return true;
			else
				return false;
		} else
			return false;
	}
}
