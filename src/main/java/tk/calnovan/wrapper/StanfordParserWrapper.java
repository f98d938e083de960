package tk.calnovan.wrapper;

import edu.stanford.nlp.trees.EnglishGrammaticalStructure;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.TypedDependency;
import edu.stanford.nlp.util.Filters;

import java.util.HashMap;
import java.util.Map;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Tokens;

public class StanfordParserWrapper {

	/**
	 * Maps (governor, dependent) 0-based token positions to the short name of the relation, from
	 * the basic Stanford typed dependencies of the tree, punctuation included, so that every token
	 * but the root has a governor; the root relation is left out.
	 */
	public static Map<Pair<Integer, Integer>, String> getParsedGraph(Tree tree, Tokens tokens) {
		Map<Pair<Integer, Integer>, String> res = new HashMap<Pair<Integer, Integer>, String>();
		for (TypedDependency td : new EnglishGrammaticalStructure(tree, Filters.acceptFilter()).typedDependencies()) {
			int governor = td.gov().index() - 1;
			int dependent = td.dep().index() - 1;
			if (governor < 0 || governor >= tokens.size() || dependent >= tokens.size())
				continue;
			res.put(new Pair<Integer, Integer>(governor, dependent), td.reln().getShortName());
		}
		return res;
	}
}
