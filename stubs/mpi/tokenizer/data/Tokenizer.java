/* Stand-in for the mpi tokenizer's Tokenizer (not on any registry): only the members this project calls. */
package mpi.tokenizer.data;

public class Tokenizer {

    /** How much to annotate: tokens only, tokens with POS tags and lemmas, or also named-entity labels. */
    public enum type {
        tokens, pos, ner
    }
}
