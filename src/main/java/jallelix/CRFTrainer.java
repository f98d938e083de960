/*
 * Trains CRF feature weights for named-entity typing from a tab-separated corpus whose documents
 * are separated by -DOCSTART- lines. The constructor reads up to LIMIT documents whose title
 * contains the filter and builds dependency CRF graphs for them through GraphUtils. It then keeps
 * a subset of features ranked by label entropy. During L-BFGS minimisation, objectiveFunction and
 * evaluateGradient both write the current weights into the shared static
 * GraphUtils.feature2parameter map before the graphs are scored. train must run after
 * construction, and it writes one feature and weight pair per line.
 */
package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.util.FileUtils;

import lbfgs.LBFGSWrapper;

import tk.Settings;
import tk.calnovan.DataStore;
import tk.calnovan.Standardize;
import tk.calnovan.wrapper.StanfordNERWapper;

public class CRFTrainer extends LBFGSWrapper {

	/**
	 * Keyed by document title; the text is rebuilt from the tokens, with each token followed by a
	 * space and each blank line turned into a newline.
	 */
	private Map<String, String> file2text;
	/**
	 * Maps a character offset in the rebuilt text to "type::entity" for annotated tokens, or to
	 * "O::--NM--" for plain tokens.
	 */
	private Map<String, TIntObjectHashMap<String>> file2targetDomains;
	private Map<String, TIntObjectHashMap<String>> file2targetEntities;

	private String corpus;
	private String filter;
	/**
	 * Maximum number of matching documents kept from the corpus.
	 */
	private int LIMIT;

	/**
	 * Position i here is parameter i of the optimiser, so it fixes the order of the weight arrays
	 * and of the output file.
	 */
	private List<String> features;

	private List<CRFGraph> graphs;

	public CRFTrainer(String corpus, String filter, int LIMIT) {
		this.corpus = corpus;
		this.filter = filter;
		this.LIMIT = LIMIT;
		init();
	}

	private void readTrainingCorpus() throws Exception {
		// read the content
		file2text = new HashMap<String, String>();
		file2targetDomains = new HashMap<String, TIntObjectHashMap<String>>();
		file2targetEntities = new HashMap<String, TIntObjectHashMap<String>>();
		FileInputStream fis = new FileInputStream(corpus);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		String line = null;
		String text = "";
		String title = null;
		TIntObjectHashMap<String> targetDomains = new TIntObjectHashMap<String>();
		TIntObjectHashMap<String> offset2targetEntity = new TIntObjectHashMap<String>();
		int offset = 0;
		int counter = 0;
		while ((line = bufReader.readLine()) != null) {
			if (line.startsWith("-DOCSTART-")) {
				// A document is stored only when the next header or the end of the file is
				// reached, so reading stops right after the LIMIT-th match is stored.
				if (title != null && title.indexOf(filter) != -1) {
					file2text.put(title, text);
					file2targetDomains.put(title, targetDomains);
					file2targetEntities.put(title, offset2targetEntity);
					counter++;

					if (counter == LIMIT)
						break;
				}
				// Drops the first 12 characters and the final one of the header line, so the line
				// must be at least 13 characters long.
				title = line.substring(12, line.length() - 1);
				text = "";
				targetDomains = new TIntObjectHashMap<String>();
				offset2targetEntity = new TIntObjectHashMap<String>();
				offset = 0;
				continue;
			}
			if (line.equalsIgnoreCase("")) {
				text += "\n";
				// Offsets advance by token length plus one, so the tokens "EU" and "rejects" get
				// offsets 0 and 3, matching their positions in the rebuilt text.
				offset += line.length() + 1;
				continue;
			}
			String[] fields = line.split("\t");
			// Annotated lines carry the entity in field 3 and a fallback type in field 4; the
			// fallback is used when the store has no type or returns UNKNOWN.
			if (fields.length > 2) {
				String targetEntity = Standardize.unicodeConverter(URLDecoder
						.decode(fields[3], "UTF-8"));
				offset2targetEntity.put(offset, targetEntity);
				String type = DataStore.getNETypeForEntity(DataStore
						.getIdforEntity(targetEntity));
				if (type == null || type.equalsIgnoreCase("UNKNOWN"))
					type = fields[4];
				targetDomains.put(offset, type + "::" + targetEntity);
				text += fields[0] + " ";
				offset += fields[0].length() + 1;
				continue;
			}
			targetDomains.put(offset, "O::--NM--");
			text += line + " ";
			offset += line.length() + 1;
		}
		// Stores the last document, which has no following header; the counter check keeps the
		// total at LIMIT or below.
		if (title != null && title.indexOf(filter) != -1 && counter < LIMIT) {
			file2text.put(title, text);
			file2targetDomains.put(title, targetDomains);
			file2targetEntities.put(title, offset2targetEntity);
		}

		isr.close();
		fis.close();
	}

	public void init() {
		try {
			readTrainingCorpus();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		graphs = new ArrayList<CRFGraph>();
		for (String file : file2text.keySet()) {
			String text = file2text.get(file);
			TIntObjectHashMap<String> offset2targetDomains = file2targetDomains
					.get(file);
			// Graphs are built from the per-offset target domains, and every graph of every
			// document goes into one flat training list.
			List<CRFGraph> docGraphs = GraphUtils.buildDependencyGraph(text, true,
					offset2targetDomains);
			for (CRFGraph graph : docGraphs) {
				graph.setTargetDomains(file2targetDomains.get(file));
				((DependencyCRFGraph) graph).initFeature();
				graph.setTrainingStatus(false);
				graphs.add(graph);
			}
		}

		// GraphUtils.feature2NEcounter is read only after all graphs are built, and only
		// NERFeature keys are ranked; LingFeature and TypePrior keys are left out of the ranking.
		String[] tmpFeatures = new String[GraphUtils.feature2NEcounter
				.keySet().size()];
		int counter = 0;
		for (String feature : GraphUtils.feature2NEcounter.keySet()) {
			if (feature.startsWith("NERFeature")
					&& !feature.equalsIgnoreCase("NERFeature$LingFeature")
					&& feature.indexOf("NERFeature$TypePrior") == -1)
				tmpFeatures[counter++] = feature;
		}

		TObjectDoubleHashMap<String> featureEntropy = new TObjectDoubleHashMap<String>();
		for (int i = 0; i < counter; i++) {
			String feature = tmpFeatures[i];
			TObjectIntHashMap<String> counts = GraphUtils.feature2NEcounter
					.get(feature);
			// remove potential noise
			if (counts.size() == 1 && counts.values()[0] < 3) {
				System.out.println("Removed " + feature + " due to noise...");
				featureEntropy.put(feature, Double.POSITIVE_INFINITY);
				continue;
			}
			int sum = 0;
			for (String key : counts.keySet())
				sum += counts.get(key);
			double entropy = 0;
			// Uses base-2 entropy over label counts; for example, counts {3, 1} give -(0.75·log2
			// 0.75 + 0.25·log2 0.25) ≈ 0.811.
			for (String key : counts.keySet()) {
				double probability = counts.get(key) * 1.0 / sum;
				entropy = entropy - probability * Math.log(probability)
						/ Math.log(2);
			}
			featureEntropy.put(feature, entropy);
		}
		// sort the features by ascending order of entropy
		for (int u = 0; u < counter; u++) {
			for (int v = u + 1; v < counter; v++) {
				if (featureEntropy.get(tmpFeatures[u]) > featureEntropy
						.get(tmpFeatures[v])) {
					String tmp = tmpFeatures[u];
					tmpFeatures[u] = tmpFeatures[v];
					tmpFeatures[v] = tmp;
				}
			}
		}

		System.out.println("Best feature: " + tmpFeatures[0] + " "
				+ featureEntropy.get(tmpFeatures[0]));
		System.out.println("Worst feature: " + tmpFeatures[counter - 1] + " "
				+ featureEntropy.get(tmpFeatures[counter - 1]));

		System.out.println(counter);

		features = new ArrayList<String>();
		Set<String> check = new HashSet<String>();

		// Keeps the 200 lowest-entropy finite features, plus any later feature whose entropy is
		// exactly 0, meaning it always co-occurred with one label.
		int NUM_FEATURES = 200;
		for (int u = 0; u < Math.min(NUM_FEATURES, counter); u++) {
			if (!Double.isInfinite(featureEntropy.get(tmpFeatures[u])))
				check.add(tmpFeatures[u]);
		}
		for (int u = Math.min(NUM_FEATURES, counter); u < counter; u++) {
			if (featureEntropy.get(tmpFeatures[u]) == 0)
				check.add(tmpFeatures[u]);
		}

		// Each ranked-family parameter key is kept only if its prefix before the last '$' is
		// selected ("A$B$C" is checked as "A$B"); all other parameter keys are always kept.
		for (String feature : GraphUtils.feature2parameter.keySet()) {
			if (feature.startsWith("NERFeature")
					&& !feature.equalsIgnoreCase("NERFeature$LingFeature")
					&& feature.indexOf("NERFeature$TypePrior") == -1) {
				String f = null;
				for (int index = feature.length() - 1; index >= 0; index--) {
					if (feature.charAt(index) == '$') {
						f = feature.substring(0, index);
						break;
					}
				}
				if (check.contains(f))
					features.add(feature);
			} else
				features.add(feature);
		}

		double[] weights = new double[features.size()];
		for (int i = 0; i < weights.length; i++)
			weights[i] = GraphUtils.feature2parameter.get(features.get(i));

		// Fixes the optimiser dimension to the selected feature count.
		setNumParameters(features.size());
	}

	@Override
	public double objectiveFunction(double[] weights) {
		for (int i = 0; i < weights.length; i++)
			GraphUtils.feature2parameter.put(features.get(i), weights[i]);

		double sum = 0;
		for (CRFGraph graph : graphs) {
			((DependencyCRFGraph) graph).initFeature();
			graph.buildAlphaBeta();
			sum -= graph.objectiveFunction();
			if (Double.isNaN(sum))
				return Double.NaN;
		}
		return sum;
	}

	@Override
	public double[] evaluateGradient(double[] weights) {
		for (int i = 0; i < weights.length; i++)
			GraphUtils.feature2parameter.put(features.get(i), weights[i]);

		double[] grad = new double[features.size()];
		for (int i = 0; i < grad.length; i++) {
			for (CRFGraph graph : graphs) {
				grad[i] -= graph.computeGradient(features.get(i));
			}
		}

		System.out.println("Done!");

		return grad;
	}

	public void train() throws Exception {
		// The returned minimiser is indexed like features, so line i of the output pairs
		// features[i] with weights[i].
		double[] weights = findArgmin();

		// write the result of the features
		BufferedWriter writer = FileUtils
				.getBufferedUTF8Writer(Settings.FEATURE_FILE);
		System.out.println("Writing " + features.size() + " features to "
				+ Settings.FEATURE_FILE + "...");
		for (int i = 0; i < weights.length; i++) {
			writer.write(features.get(i) + "\t" + Double.toString(weights[i])
					+ "\n");
		}
		writer.flush();
		writer.close();
		System.out.println("Done!");
	}

	public static void main(String[] args) throws Exception {
		// Arguments are the corpus path, the title filter and the document limit; the constructor
		// reads and builds graphs before the optional fourth argument sets the NER model.
		CRFTrainer trainer = new CRFTrainer(args[0], args[1],
				Integer.parseInt(args[2]));
		if (args.length > 3)
			StanfordNERWapper.model = args[3];
		trainer.train();
	}

}
