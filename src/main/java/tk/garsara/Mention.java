/*
 * Holds one mention's surface text, token and character span, NE type and gold answer; the full
 * constructor derives endOffset, while the setters each change one field only.
 */
package tk.garsara;

import java.io.Serializable;

/**
 * A mention in a text: its surface string, token span, character span and NE type. Mentions cross
 * RMI in the store server's answers and sort by character offset.
 */
public class Mention implements Serializable, Comparable<Mention> {

	/**
	 * Streams written with another value of this number fail to deserialize.
	 */
	private static final long serialVersionUID = 3217530145830729216L;

	private String mention;
	private int startToken;
	private int endToken;
	private int charOffset;
	private int charLength;
	/**
	 * Exclusive end: offset 10 with length 5 gives 15, printed as "[10,15)".
	 */
	private int endOffset;
	private int id;
	private String type;
	private String groundTruth;

	/**
	 * Leaves every number at 0 and every string null.
	 */
	public Mention() {
	}

	public Mention(String mention, int startToken, int endToken, int charOffset, int charLength, int id, String type) {
		this.mention = mention;
		this.startToken = startToken;
		this.endToken = endToken;
		this.charOffset = charOffset;
		this.charLength = charLength;
		this.endOffset = charOffset + charLength;
		this.id = id;
		this.type = type;
	}

	public String getMention() {
		return mention;
	}

	public void setMention(String mention) {
		this.mention = mention;
	}

	public int getCharOffset() {
		return charOffset;
	}

	/**
	 * endOffset keeps its old value; set it too when moving a mention.
	 */
	public void setCharOffset(int charOffset) {
		this.charOffset = charOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public int getCharLength() {
		return charLength;
	}

	public void setCharLength(int charLength) {
		this.charLength = charLength;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroundTruth() {
		return groundTruth;
	}

	public void setGroundTruth(String groundTruth) {
		this.groundTruth = groundTruth;
	}

	@Override
	public int compareTo(Mention o) {
		// Mentions starting at one offset compare as 0 whatever their length, so a sorted set
		// keeps only one of them.
		return Integer.compare(charOffset, o.charOffset);
	}

	public String toString() {
		return mention + "[" + charOffset + "," + endOffset + ")";
	}
}
