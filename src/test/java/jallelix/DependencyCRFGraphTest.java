/*
 * Checks DependencyCRFGraph inference against direct computation on one sentence built once for
 * the class: Z against a sum over every joint labeling, marginals summing to one on the parsed
 * tree, on a chain for a sentence too long to parse and on a forest, and each feature's gradient
 * against a central finite difference of the objective. Weights live in the static map
 * GraphUtils.feature2parameter, so a copy is taken first and put back after all tests; after any
 * weight change the graph needs initFeature and then buildAlphaBeta before it is queried again.
 */
package jallelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javatools.datatypes.Pair;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tk.Settings;

public class DependencyCRFGraphTest {

	private static DependencyCRFGraph graph;
	private static TObjectDoubleHashMap<String> parameters;

	/**
	 * "Larry Page founded Google ." as the trainer builds it, with every feature of the graph given
	 * a weight of its own so that the weights are neither zero nor alike.
	 */
	@BeforeClass
	public static void buildGraph() {
		// A copy, since the loop below overwrites the weights in the shared map.
		parameters = new TObjectDoubleHashMap<String>(GraphUtils.feature2parameter);
		String text = "Larry Page founded Google . ";
		TIntObjectHashMap<String> targets = new TIntObjectHashMap<String>();
		// Keys are the character offsets of the tokens in text (Larry 0, Page 6, founded 11,
		// Google 19, "." 26); values are type::entity.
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
		// Run again so the node and transition weights are computed from the new values.
		graph.initFeature();
		graph.buildAlphaBeta();
	}

	@AfterClass
	public static void restoreParameters() {
		GraphUtils.feature2parameter = parameters;
	}

	/**
	 * The governor of node i is the last j with an edge j→i in the parse, or -1 when there is
	 * none.
	 */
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
				// Only nodes with a transition row for their label add an edge term, scored
				// against their governor's label.
				if (transition[assignment[i]] != null)
					score += transition[assignment[i]][assignment[father(i)]];
			}
			z += Math.exp(score);
			int i = 0;
			// Counts through the labelings like an odometer: with domain sizes [2, 3] it visits
			// (0,0), (1,0), (0,1), (1,1), (0,2), (1,2) and then returns, six terms in all.
			while (i < n && ++assignment[i] == graph.getNodes().get(i).getDomains().length)
				assignment[i++] = 0;
			if (i == n)
				return z;
		}
	}

	private static void assertMarginalsSumToOne(DependencyCRFGraph graph) {
		for (TObjectDoubleHashMap<String> marginals : graph.marginalInference()) {
			double sum = 0;
			for (double p : marginals.values())
				sum += p;
			assertEquals(1.0, sum, 1e-9);
		}
	}

	@Test
	public void sumProductMatchesBruteForce() {
		double z = graph.computeZ();
		// The tolerance scales with z, since Z is a sum of exponentials and may be large.
		assertEquals(bruteForceZ(), z, 1e-9 * z);
		// The second node has more than one domain, so the sum really has several terms.
		assertTrue(graph.getNodes().get(1).getDomains().length > 1);
		assertMarginalsSumToOne(graph);
	}

	/**
	 * A sentence too long to be parsed gets a chain over its tokens instead.
	 */
	@Test
	public void aSentenceTooLongToParseIsInferredOverAChain() {
		// The sentence has 65 tokens; no training targets are given.
		List<CRFGraph> graphs = GraphUtils.buildDependencyGraph("Larry Page founded Google" + " and then".repeat(30) + " .",
				false, null);
		assertEquals(1, graphs.size());
		DependencyCRFGraph chain = (DependencyCRFGraph) graphs.get(0);
		chain.initFeature();
		chain.buildAlphaBeta();
		assertTrue(chain.computeZ() > 1);
		assertMarginalsSumToOne(chain);
	}

	/**
	 * A token that the parse leaves without a governor is a tree of its own.
	 */
	@Test
	public void marginalsOfATokenOutsideTheParsedTreeSumToOne() {
		boolean[][] parse = new boolean[graph.getNodes().size()][];
		// Rows are cloned so the shared graph's parse stays unchanged for the other tests.
		for (int i = 0; i < parse.length; i++)
			parse[i] = graph.getParsedTree()[i].clone();
		for (boolean[] edges : parse)
			edges[parse.length - 1] = false;
		DependencyCRFGraph forest = new DependencyCRFGraph(graph.getNodes(), graph.sc, graph.position2PossibleMentions, graph.ce);
		// An empty edge-label map goes with the edited parse.
		forest.setParsedTree(new HashMap<Pair<Integer, Integer>, String>(), parse);
		forest.initFeature();
		forest.buildAlphaBeta();
		assertMarginalsSumToOne(forest);
	}

	/**
	 * An empty side, such as an entity without key tokens, overlaps nothing.
	 */
	@Test
	public void similarityWithAnEmptySideIsZero() {
		assertEquals(0, FeatureFunction.computeSimilarity(new int[0], new int[] { 1, 2 }), 0);
		assertEquals(0, FeatureFunction.computeSimilarity(new long[] { 1 }, new long[0]), 0);
	}

	/**
	 * A blank line, such as a trailing one, ends the entities' linguistic features file.
	 */
	@Test
	public void aBlankLineEndsTheLinguisticFeaturesFile() throws Exception {
		File file = File.createTempFile("entity-ling-features", "");
		// One entity line followed by a blank line, which must end the reading rather than be
		// parsed.
		Files.write(file.toPath(), "7\t101\t3\t102\t1\n\n".getBytes(StandardCharsets.UTF_8));
		Field loaded = FeatureFunction.class.getDeclaredField("entityLinguisticFeatureIds");
		loaded.setAccessible(true);
		Object previous = loaded.get(null);
		String path = Settings.ENTITY_LINGUISTIC;
		Settings.ENTITY_LINGUISTIC = file.getPath();
		// The static cache is cleared so the temporary file is read, and restored in the finally
		// block.
		loaded.set(null, null);
		try {
			assertArrayEquals(new long[] { 101, 102 }, FeatureFunction.getLinguisticFeatures(7));
		} finally {
			Settings.ENTITY_LINGUISTIC = path;
			loaded.set(null, previous);
			file.delete();
		}
	}

	@Test
	public void gradientMatchesFiniteDifferenceOfTheObjective() {
		// Central difference (f(w+h) - f(w-h)) / 2h, whose error shrinks with h squared.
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
			// The weight is restored and the graph rebuilt so the next feature is checked against
			// the original weights.
			GraphUtils.feature2parameter.put(feature, weight);
			graph.initFeature();
			graph.buildAlphaBeta();
			assertEquals(feature, (up - down) / (2 * h), gradient, 1e-5);
			if (gradient != 0)
				checked++;
		}
		// Requires more than five non-zero gradients, so the check is not passed by zeros alone.
		assertTrue(checked > 5);
	}
}
