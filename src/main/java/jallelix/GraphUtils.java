package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokens;

import tk.Settings;
import tk.calnovan.Utils;
import tk.garsara.Entity;

/**
 * Builds the per-sentence CRF graphs of a text and holds the shared feature parameters.
 */
public class GraphUtils {

	/**
	 * Feature name to weight: filled while training, read from Settings.FEATURE_FILE for
	 * disambiguation.
	 */
	public static TObjectDoubleHashMap<String> feature2parameter = new TObjectDoubleHashMap<String>();
	/**
	 * Feature prefix to the counts of the NER labels it fired with on gold domains.
	 */
	public static Map<String, TObjectIntHashMap<String>> feature2NEcounter = new HashMap<String, TObjectIntHashMap<String>>();
	public static String[] NERDomains = { "PERSON", "LOCATION", "ORGANIZATION", "MISC", "O" };

	private static boolean parametersLoaded = false;

	/**
	 * The graphs for disambiguation, with the parameters of the trained feature file.
	 */
	public static List<CRFGraph> buildDependencyGraph(String text) {
		if (!parametersLoaded) {
			try {
				for (String line : Utils.getContent(Settings.FEATURE_FILE)) {
					String[] fields = line.split("\t");
					feature2parameter.put(fields[0], Double.parseDouble(fields[1]));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			parametersLoaded = true;
		}
		return buildDependencyGraph(text, false, null);
	}

	/**
	 * One DependencyCRFGraph per sentence, with one node per token. In training, the gold domain
	 * of each token (by document character offset) is added to its domains when missing.
	 */
	public static List<CRFGraph> buildDependencyGraph(String text, boolean isTraining,
			TIntObjectHashMap<String> offset2targetDomains) {
		ContextExtraction ce = new ContextExtraction(text);
		List<CRFGraph> graphs = new ArrayList<CRFGraph>();
		for (SentenceContext sc : ce.getSentenceContexts()) {
			Tokens tokens = sc.getTokens();
			List<CRFNode> nodes = new ArrayList<CRFNode>();
			for (int i = 0; i < tokens.size(); i++) {
				Token token = tokens.getToken(i);
				List<String> domains = new ArrayList<String>();
				for (Entity entity : sc.getEntityCandidates(i)) {
					if (entity.getName().equalsIgnoreCase("--NM--")) {
						domains.add("O::--NM--");
						continue;
					}
					for (String ner : NERDomains)
						if (!ner.equals("O"))
							domains.add(ner + "::" + entity.getName());
				}
				if (isTraining) {
					String target = offset2targetDomains.get(sc.getSentenceOffset() + token.getBeginIndex());
					if (target == null)
						target = "O::--NM--";
					boolean found = false;
					for (String domain : domains)
						found |= domain.equalsIgnoreCase(target);
					if (!found)
						domains.add(target);
				}
				nodes.add(new CRFNode(token, domains.toArray(new String[domains.size()]), sc.getSentenceOffset()));
			}
			DependencyCRFGraph graph = new DependencyCRFGraph(nodes, sc, sc.getTokenMentions(), ce);
			if (sc.getParsedTree() != null)
				graph.setParsedTree(sc.getParsedTree(), sc.getParsedGraph());
			else
				graph.setParsedTree(sc);
			graph.setTrainingStatus(isTraining);
			graphs.add(graph);
		}
		return graphs;
	}
}
