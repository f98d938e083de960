package tk.zalletix.rmi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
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

		FileInputStream fis = new FileInputStream(Settings.MENTION_DICTIONARY);
		BufferedReader bufReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		Set<String> names = new HashSet<String>();
		String line;
		try {
			while ((line = bufReader.readLine()) != null) {
				String[] fields = line.split("\t");
				if (fields[0].length() == 0) {
					continue;
				}
				String name = Standardize.unicodeConverter(fields[0]);
				if (names.add(name)) {
					table.put(Common.getCounter(name));
				}
			}
		} finally {
			bufReader.close();
		}
		System.out.println("LSHServer: indexed " + table.size() + " names.");
	}

	@Override
	public Map<String, List<String>> getSimilarName(String name) throws RemoteException {
		Map<String, List<String>> res = new LinkedHashMap<String, List<String>>();
		if (name == null) {
			return res;
		}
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
	 * Runs word2vec's distance program (PROGRAM, found on the PATH unless it is
	 * a path) on VECTOR_FILE for one word and keeps what it prints. Interrupting the thread that runs it
	 * stops the program; getOutput() returns what was printed until then.
	 */
	public static class ExecutorTask implements Runnable {

		public static String PROGRAM = "distance";
		public static final String VECTOR_FILE = "./data/word2vec/vectors.txt";

		private String word;
		private StringBuffer output = new StringBuffer();

		public ExecutorTask(String word) {
			this.word = word == null ? "" : word;
		}

		@Override
		public void run() {
			Process process;
			try {
				ProcessBuilder pb = new ProcessBuilder(PROGRAM, VECTOR_FILE);
				pb.redirectError(ProcessBuilder.Redirect.INHERIT);
				process = pb.start();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			Thread reader = new Thread(new OutputReader(process.getInputStream(), output));
			reader.setDaemon(true);
			reader.start();

			try {
				Writer writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
				writer.write(word.replaceAll("[\r\n]", " ") + "\n");
				writer.write("EXIT\n");
				writer.close();
			} catch (IOException e) {
				// the program ended before reading its input: keep what it printed
			}

			try {
				process.waitFor();
				reader.join();
			} catch (InterruptedException e) {
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly();
				Thread.currentThread().interrupt();
			}
		}

		/** What the program printed so far, "" when nothing. */
		public String getOutput() {
			return output.toString();
		}
	}

	private static class OutputReader implements Runnable {

		private InputStream in;
		private StringBuffer output;

		OutputReader(InputStream in, StringBuffer output) {
			this.in = in;
			this.output = output;
		}

		@Override
		public void run() {
			try {
				Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
				char[] buffer = new char[8192];
				int n;
				while ((n = reader.read(buffer)) != -1) {
					output.append(buffer, 0, n);
				}
				reader.close();
			} catch (IOException e) {
				// the stream was closed: the program was stopped
			}
		}
	}
}
