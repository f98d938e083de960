package jallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DependencyCRFGraphTest {

	private static DependencyCRFGraph graph;
	private static TObjectDoubleHashMap<String> parameters;

	/**
	 * "Larry Page founded Google ." as the trainer builds it, with every feature of the graph given
	 * a weight of its own so that the weights are neither zero nor alike.
	 */
	@BeforeClass
	public static void buildGraph() {
		parameters = new TObjectDoubleHashMap<String>(GraphUtils.feature2parameter);
		String text = "Larry Page founded Google . ";
		TIntObjectHashMap<String> targets = new TIntObjectHashMap<String>();
		targets.put(0, "PERSON::Larry_Page");
		targets.put(6, "PERSON::Larry_Page");
		targets.put(11, "O::--NM--");
		targets.put(19, "ORGANIZATION::Google");
		targets.put(26, "O::--NM--");
		List<CRFGraph> graphs = GraphUtils.buildDependencyGraph(text, true, targets);
		assertEquals(1, graphs.size());
		graph = (DependencyCRFGraph) graphs.get(0);
		graph.setTargetDomains(targets);
		graph.initFeature();
		graph.setTrainingStatus(false);
		int i = 0;
		for (String feature : GraphUtils.feature2parameter.keys(new String[0]))
			GraphUtils.feature2parameter.put(feature, ((i++ * 37) % 11 - 5) / 10.0);
		graph.initFeature();
		graph.buildAlphaBeta();
	}

	@AfterClass
	public static void restoreParameters() {
		GraphUtils.feature2parameter = parameters;
	}

	private static int father(int i) {
		boolean[][] parsed = graph.getParsedTree();
		int father = -1;
		for (int j = 0; j < parsed.length; j++)
			if (j != i && parsed[j][i])
				father = j;
		return father;
	}

	/**
	 * Z summed over every joint assignment of the nodes' domains.
	 */
	private static double bruteForceZ() {
		int n = graph.getNodes().size();
		int[] assignment = new int[n];
		double z = 0;
		while (true) {
			double score = 0;
			for (int i = 0; i < n; i++) {
				score += graph.getNodeWeights()[i][assignment[i]];
				double[][] transition = graph.getTransitionWeights()[i];
				if (transition[assignment[i]] != null)
					score += transition[assignment[i]][assignment[father(i)]];
			}
			z += Math.exp(score);
			int i = 0;
			while (i < n && ++assignment[i] == graph.getNodes().get(i).getDomains().length)
				assignment[i++] = 0;
			if (i == n)
				return z;
		}
	}

	@Test
	public void sumProductMatchesBruteForce() {
		double z = graph.computeZ();
		assertEquals(bruteForceZ(), z, 1e-9 * z);
		assertTrue(graph.getNodes().get(1).getDomains().length > 1);
		for (TObjectDoubleHashMap<String> marginals : graph.marginalInference()) {
			double sum = 0;
			for (double p : marginals.values())
				sum += p;
			assertEquals(1.0, sum, 1e-9);
		}
	}

	@Test
	public void gradientMatchesFiniteDifferenceOfTheObjective() {
		double h = 1e-5;
		int checked = 0;
		for (String feature : GraphUtils.feature2parameter.keys(new String[0])) {
			double weight = GraphUtils.feature2parameter.get(feature);
			double gradient = graph.computeGradient(feature);
			GraphUtils.feature2parameter.put(feature, weight + h);
			graph.initFeature();
			graph.buildAlphaBeta();
			double up = graph.objectiveFunction();
			GraphUtils.feature2parameter.put(feature, weight - h);
			graph.initFeature();
			graph.buildAlphaBeta();
			double down = graph.objectiveFunction();
			GraphUtils.feature2parameter.put(feature, weight);
			graph.initFeature();
			graph.buildAlphaBeta();
			assertEquals(feature, (up - down) / (2 * h), gradient, 1e-5);
			if (gradient != 0)
				checked++;
		}
		assertTrue(checked > 5);
	}
}
