package tk.zalletix.rmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.Settings;
import tk.calnovan.DataStore;
import tk.calnovan.Standardize;
import tk.calnovan.Utils;
import tk.zalletix.Common;
import tk.zalletix.Counter;
import tk.zalletix.LSHTable;

/**
 * Finds the names of the mention dictionary that are similar to a given name:
 * a min-hash LSH index over character trigrams proposes candidates, and those
 * whose exact Jaccard similarity reaches THRESHOLD are kept.
 */
public class LSHServerImpl implements LSHServer {

	/** The least exact Jaccard similarity (of trigram counts) of a similar name. */
	public static final double THRESHOLD = 0.5;

	/** LSH parameters: a pair at Jaccard 0.5 is a candidate with probability 0.96. */
	private static final int BANDS = 25;
	private static final int ROWS = 3;
	private static final long SEED = 229L;

	private LSHTable table;

	public LSHServerImpl() throws IOException {
		table = new LSHTable(BANDS, ROWS, SEED);
		Set<String> names = new HashSet<String>();
		for (String line : Utils.getContent(Settings.MENTION_DICTIONARY)) {
			String name = Standardize.unicodeConverter(line.split("\t")[0]);
			if (names.add(name)) {
				table.put(Common.getCounter(name));
			}
		}
		System.out.println("LSHServer: indexed " + table.size() + " names.");
	}

	@Override
	public Map<String, List<String>> getSimilarName(String name) throws RemoteException {
		Map<String, List<String>> res = new LinkedHashMap<String, List<String>>();
		Counter counter = Common.getCounter(name);
		for (Counter candidate : table.getCandidates(counter)) {
			if (LSHTable.getExactJaccard(counter, candidate) >= THRESHOLD) {
				Set<String> entities = DataStore.getEntitiesForMention(candidate.getId());
				List<String> list = new ArrayList<String>();
				if (entities != null) {
					list.addAll(entities);
				}
				res.put(candidate.getId(), list);
			}
		}
		return res;
	}

	@Override
	public Map<String, List<String>> getSimilarName(String oldName, String type) throws RemoteException {
		Map<String, List<String>> res = new LinkedHashMap<String, List<String>>();
		for (Map.Entry<String, List<String>> entry : getSimilarName(oldName).entrySet()) {
			List<String> entities = new ArrayList<String>();
			for (String entity : entry.getValue()) {
				String neType = DataStore.getNETypeForEntity(DataStore.getIdforEntity(entity));
				if (neType != null && neType.equals(type)) {
					entities.add(entity);
				}
			}
			if (!entities.isEmpty()) {
				res.put(entry.getKey(), entities);
			}
		}
		return res;
	}

	/**
	 * Runs word2vec's distance program (PROGRAM, looked up on the PATH unless it is a path) on
	 * VECTOR_FILE for one word and keeps what it prints.
	 */
	public static class ExecutorTask implements Runnable {

		public static String PROGRAM = "distance";
		public static final String VECTOR_FILE = "./data/word2vec/vectors.txt";

		private String word;
		private StringBuffer output = new StringBuffer();

		public ExecutorTask(String word) {
			this.word = word;
		}

		@Override
		public void run() {
			try {
				Process process = new ProcessBuilder(PROGRAM, VECTOR_FILE).redirectError(ProcessBuilder.Redirect.INHERIT)
						.start();
				Writer writer = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
				writer.write(word + "\nEXIT\n");
				writer.close();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					output.append(line).append("\n");
				}
				reader.close();
				process.waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** What the program printed, "" when nothing. */
		public String getOutput() {
			return output.toString();
		}
	}
}
