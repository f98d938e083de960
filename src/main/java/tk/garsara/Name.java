package tk.garsara;

/**
 * A name found in a document at a character offset. Names sort by offset, and names at one offset
 * by length, so the longest of them sorts last.
 */
public class Name implements Comparable<Name> {

	private String name;
	private int offset;
	private String mainToken;
	private String type;
	private boolean NE;
	private String groundTruth;

	public Name(String name, int offset) {
		this(name, offset, name);
	}

	public Name(String name, int offset, String mainToken) {
		this(name, offset, mainToken, null);
	}

	public Name(String name, int offset, String mainToken, String type) {
		this.name = name;
		this.offset = offset;
		this.mainToken = mainToken;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getOffset() {
		return offset;
	}

	public String getMainToken() {
		return mainToken;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isNE() {
		return NE;
	}

	public void setNE(boolean NE) {
		this.NE = NE;
	}

	public String getGroundTruth() {
		return groundTruth;
	}

	public void setGroundTruth(String groundTruth) {
		this.groundTruth = groundTruth;
	}

	@Override
	public int compareTo(Name o) {
		if (offset != o.offset)
			return Integer.compare(offset, o.offset);
		return Integer.compare(name.length(), o.name.length());
	}

	public String toString() {
		return name + "@" + offset;
	}
}
