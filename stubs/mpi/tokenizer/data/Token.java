/* Stand-in for the mpi tokenizer's Token (not on any registry): only the members this project calls. */
package mpi.tokenizer.data;

public class Token {
    private final String original;
    private final int beginIndex;
    private final int endIndex;
    private String pos;
    private String lemma;
    private String ne = "O";

    public Token(String original, int beginIndex, int endIndex) {
        this.original = original;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    /** The token text as it stands in the input. */
    public String getOriginal() {
        return original;
    }

    /** Character offset of the token's first character in the parsed text. */
    public int getBeginIndex() {
        return beginIndex;
    }

    /** Character offset just past the token's last character in the parsed text. */
    public int getEndIndex() {
        return endIndex;
    }

    public String getPOS() {
        return pos;
    }

    public void setPOS(String pos) {
        this.pos = pos;
    }

    /** The lemma; the original text when no lemma was computed. */
    public String getLemma() {
        return lemma != null ? lemma : original;
    }

    public void setLemma(String lemma) {
        this.lemma = lemma;
    }

    /** "O" or one of PERSON, LOCATION, ORGANIZATION, MISC. */
    public String getNE() {
        return ne;
    }

    public void setNE(String ne) {
        this.ne = ne;
    }

    @Override
    public String toString() {
        return original;
    }
}
