/* Stand-in for the mpi tokenizer's Tokens (not on any registry): only the members this project calls. */
package mpi.tokenizer.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Tokens implements Iterable<Token> {
    private final List<Token> tokens = new ArrayList<Token>();

    public void addToken(Token token) {
        tokens.add(token);
    }

    public int size() {
        return tokens.size();
    }

    public Token getToken(int i) {
        return tokens.get(i);
    }

    @Override
    public Iterator<Token> iterator() {
        return tokens.iterator();
    }

    @Override
    public String toString() {
        return tokens.toString();
    }
}
