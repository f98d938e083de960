/*
 * Picks one label per token node across several dependency CRF graphs. Each node starts with its
 * best local weight, then is re-scored in turn using its local weight plus weighted entity
 * relatedness and category coherence to the current labels of its cross-edge neighbours. Nodes of
 * all graphs are concatenated in list order, and crossEdges and tokenId2entity use these global
 * positions. Labels are "type::entity" strings. The result maps a new Mention per token to
 * "label::confidence".
 */
package jallelix;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mpi.tokenizer.data.Token;

import tk.Settings;
import tk.garsara.Entity;
import tk.garsara.Mention;
import tk.calnovan.DataStore;

public class Graph {
	private List<CRFGraph> graphs;
	private TIntObjectHashMap<TIntHashSet> crossEdges;

	private List<CRFNode> nodes;
	private ContextExtraction ce;
	private TIntIntHashMap tokenId2entity;

	private double[][] nodeWeights;

	public Graph(List<CRFGraph> graphs, ContextExtraction ce) {
		this.graphs = graphs;
		this.ce = ce;
		this.crossEdges = this.ce.getCrossEdges();
	}

	/**
	 * Must run before the passes; each graph's initFeature is called before its weights are read.
	 * Node positions line up with weight rows only if every graph has one weight row per node.
	 */
	private void init() {
		nodes = new ArrayList<CRFNode>();
		tokenId2entity = new TIntIntHashMap();
		int currentNodeId = 0;
		for (CRFGraph graph : graphs) {
			((DependencyCRFGraph) graph).initFeature();
			nodes.addAll(graph.getNodes());
			double[][] nodeWeight = ((DependencyCRFGraph) graph)
					.getNodeWeights();
			for (int t = 0; t < nodeWeight.length; t++) {
				int bestPos = -1;
				double bestWeight = Double.NEGATIVE_INFINITY;
				for (int j = 0; j < nodeWeight[t].length; j++)
					if (nodeWeight[t][j] > bestWeight) {
						bestWeight = nodeWeight[t][j];
						bestPos = j;
					}
				// A node with an empty weight row keeps -1.
				tokenId2entity.put(currentNodeId, bestPos);
				currentNodeId++;
			}

		}

		// The rows are the graphs' own arrays, placed at the nodes' global positions.
		nodeWeights = new double[nodes.size()][];
		currentNodeId = 0;
		for (CRFGraph graph : graphs) {
			double[][] nodeWeight = ((DependencyCRFGraph) graph)
					.getNodeWeights();
			for (int t = 0; t < nodeWeight.length; t++)
				nodeWeights[currentNodeId++] = nodeWeight[t];
		}
	}

	public Map<Mention, String> gibbsSampling() {
		Map<Mention, String> res = new HashMap<Mention, String>();
		init();

		boolean found = false;
		int counter = 0;
		int LIMIT = 100;
		double[] confidence = new double[nodes.size()];
		while (true) {
			// At most 100 passes over all nodes.
			if (--LIMIT < 0)
				break;
			for (int i = 0; i < nodes.size(); i++) {
				// A node with a single label is fixed at index 0 with confidence 1.
				if (nodes.get(i).getDomains().length != 1) {
					String[] domains = nodes.get(i).getDomains();
					int bestPos = -1;
					double bestWeight = Double.NEGATIVE_INFINITY;
					double sum = 0;
					double[] weights = new double[domains.length];
					for (int j = 0; j < domains.length; j++) {
						double localWeight = nodeWeights[i][j];

						String[] s = domains[j].split("::");
						String ned = s[1];
						Entity entity = new Entity(ned,
								DataStore.getIdforEntity(ned));
						double w = 0;

						// Neighbours are scored at their current labels, so a change earlier in a
						// pass affects the nodes scored after it.
						TIntHashSet crossNodes = crossEdges.get(i);
						if (crossNodes != null) {
							for (int c : crossNodes.toArray()) {
								String[] crossInfo = nodes.get(c).getDomains()[tokenId2entity
										.get(c)].split("::");
								String crossNed = crossInfo[1];
								Entity target = new Entity(crossNed,
										DataStore.getIdforEntity(crossNed));
								double d = FeatureFunction
										.getEntityEntityContextRelatedness(
												target, entity);
								// Feature parameters 5 and 6 weight relatedness and coherence to
								// each neighbour.
								String feature = "NEDFeature$5";
								w += GraphUtils.feature2parameter.get(feature)
										* d;
								d = FeatureFunction
										.getEntityEntityCategoryCoherence(
												target, entity);
								feature = "NEDFeature$6";
								w += GraphUtils.feature2parameter.get(feature)
										* d;
							}
						}
						weights[j] = w + localWeight;
						sum += (w + localWeight);
					}

					for (int j = 0; j < domains.length; j++) {
						// Confidence is a weight over the absolute sum: weights 2, 1, 1 give sum
						// 4, so the best label gets 0.5.
						double conf = weights[j] / Math.abs(sum);
						if (bestWeight < weights[j]) {
							bestWeight = weights[j];
							bestPos = j;
							confidence[i] = conf;
						}
					}

					// counter counts consecutive nodes left unchanged. Once it exceeds the node
					// count, a full pass made no change and the loop stops.
					if (bestPos != tokenId2entity.get(i)) {
						counter = 0;
						System.out.println("Gibbs modifies "
								+ nodes.get(i).getToken().getOriginal() + " at "
								+ i + ": "
								+ domains[tokenId2entity.get(i)] + " --> "
								+ domains[bestPos]);
						tokenId2entity.put(i, bestPos);
					} else {
						counter++;
						if (counter > nodes.size()) {
							found = true;
							break;
						}
					}
				} else {
					tokenId2entity.put(i, 0);
					confidence[i] = 1;
					counter++;
					if (counter > nodes.size()) {
						found = true;
						break;
					}
				}
			}
			if (found)
				break;
		}

		for (int i = 0; i < nodes.size(); i++) {
			Token token = nodes.get(i).getToken();
			Mention m = new Mention();
			int senIndex = nodes.get(i).getSentenceOffset();
			// gibbs sampling update results
			String nerd = nodes.get(i).getDomains()[tokenId2entity.get(i)];
			// Character offsets are the token's begin index plus its sentence offset.
			m.setCharOffset(senIndex + token.getBeginIndex());
			m.setEndOffset(senIndex + token.getBeginIndex()
					+ token.getOriginal().length());
			m.setCharLength(token.getOriginal().length());
			m.setType(nerd.split("::")[0]);
			m.setMention(token.getOriginal());
			// Confidence is clamped to the range Settings.EPS to 1.
			if (confidence[i] < Settings.EPS)
				confidence[i] = Settings.EPS;
			if (confidence[i] > 1)
				confidence[i] = 1;
			res.put(m, nerd + "::" + confidence[i]);
		}
		return res;
	}
}
