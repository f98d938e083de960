/*
 * Turns the articles of a Wikipedia XML dump into cleaned plain text, one output record per
 * article. MyMapper.setup loads several HDFS files into static collections and prepares a
 * dependency parser. Each map call then hands one page's raw XML to a MyRun worker thread and
 * waits up to the timeout. The worker cuts off trailing sections, strips references, noise lines,
 * link markup, templates and tags, and stores one "[PAGE-START]" string. The mapper writes that
 * string as the key. The bottom helpers test token spans and slice token lists.
 */
package tk.calnovan.hadoop;

import edu.umd.cloud9.collection.wikipedia.WikipediaPage;
import edu.umd.cloud9.collection.wikipedia.WikipediaPageInputFormat;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.datatypes.Pair;
import javatools.filehandlers.FileLines;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokens;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.maltparser.MaltParserService;

/**
 * Extracts the cleaned full text of articles from a Wikipedia XML dump.
 */

public class WikipediaFullTextExtraction extends Configured implements Tool {

	/**
	 * setup must finish before any map call; map relies on the parser field that setup creates.
	 */
	private static class MyMapper extends Mapper<LongWritable, WikipediaPage, Text, Text> {
		private MaltParserService parser;

		public void setup(Context context) {
			// load article names
			Path path = new Path("/user/appuser/articles");
			// These collections are static, so each setup call replaces the ones shared by every
			// mapper in the same JVM.
			articles = new HashSet<String>();
			// All loading steps share this one try block. An exception is printed and skips every
			// later step, so a failure before the parser is built leaves parser null.
			try {
				BufferedReader buffReader;
				FileSystem filesystem;
				String line;
				filesystem = FileSystem.get(new Configuration());

				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(path)));
				while ((line = buffReader.readLine()) != null) {
					// Titles are stored with spaces, e.g. "Some_Title" becomes "Some Title".
					articles.add(line.replaceAll("_", " "));
				}
				buffReader.close();

				// load english words
				englishWords = new HashSet<String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem
				        .open(new Path("/user/appuser/english_words"))));
				line = null;
				while ((line = buffReader.readLine()) != null) {
					englishWords.add(line);
				}
				buffReader.close();

				// load gender fact
				entity2gender = new TObjectIntHashMap<String>();
				title2entity = new HashMap<String, String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/appuser/genderFacts")),
				        "UTF-8"));
				line = null;
				while ((line = buffReader.readLine()) != null) {
					String[] fields = line.split("\t");
					// For a line "<A_B>\t<male>", the gender is 1 and the entity is "A_B" with its
					// first and last characters stripped; title2entity maps "A B" to "A_B". Any
					// other second field gives 0.
					int gender = (fields[1].equalsIgnoreCase("<male>") ? 1 : 0);
					String entity = fields[0].substring(1, fields[0].length() - 1);
					entity2gender.put(entity, gender);
					title2entity.put(entity.replaceAll("_", " "), entity);
				}
				buffReader.close();

				// parser
				InputStream inputStream = filesystem.open(new Path("/user/appuser/malt-parser/engmalt.linear-1.7.mco"))
				        .getWrappedStream();
				// The model is copied in 1024-byte chunks into the task's working directory,
				// because the parser options below point at "./".
				OutputStream outputStream = new FileOutputStream(new File("./engmalt.linear-1.7.mco"));
				int read = 0;
				byte[] bytes = new byte[1024];

				while ((read = inputStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
				}
				inputStream.close();
				outputStream.close();

				this.parser = new MaltParserService();
				// -c names the copied model without its extension, -m parse selects parsing mode,
				// -w sets the working directory and -lfi sets the log file.
				this.parser.initializeParserModel("-c engmalt.linear-1.7 -m parse -w ./ -lfi parser.log");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// extract the cleaned text of each article, giving up after the timeout
		public void map(LongWritable key, WikipediaPage p, Context context) throws IOException, InterruptedException {
			// Non-article pages, and pages whose raw XML cannot be read, produce no output.
			if (!p.isArticle()) return;
			String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
			String page;
			try {
				page = p.getRawXML();
			} catch (Exception e) {
				return;
			}
			MyRun run = null;
			run = new MyRun(page, title, parser, 0);
			Thread thread = new Thread(run);
			thread.start();

			try {
				// timeout is in milliseconds: 300000 is five minutes.
				thread.join(timeout);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// If the worker is still running, it is interrupted and joined with no limit. run
			// checks the flag only between lines of its final loop, so this join waits until that
			// loop sees the flag or run ends.
			if (thread.isAlive()) {
				thread.interrupt();
				// The join makes the worker's list safe to read here. An interrupted run returns
				// before adding its string, so the page writes nothing. Otherwise one record is
				// written: the text as key and a newline as value.
				thread.join();
			}

			// write all sentences

			for (String pattern : run.getPatterns())
				context.write(new Text(pattern), new Text("\n"));
		}

	}

	/**
	 * This value is shared by all map calls and caps how long each page may take.
	 */
	public static long timeout = 300000;
	public static int lengthThreshold = 100;

	/**
	 * Filled only by MyMapper.setup from fixed HDFS paths.
	 */
	private static Set<String> articles;
	private static Set<String> englishWords;
	private static TObjectIntHashMap<String> entity2gender;
	private static HashMap<String, String> title2entity;

	/**
	 * Creates an instance of this tool.
	 */
	public WikipediaFullTextExtraction() {
	}

	private static final String INPUT_OPTION = "input";
	private static final String OUTPUT_OPTION = "output";

	/**
	 * Runs this tool.
	 */
	public int run(String[] args) throws Exception {
		Options options = new Options();

		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("XML dump file");
		options.addOption(OptionBuilder.create(INPUT_OPTION));

		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("output path");
		options.addOption(OptionBuilder.create(OUTPUT_OPTION));

		CommandLine cmdline;
		CommandLineParser parser = new GnuParser();
		try {
			cmdline = parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println("Error parsing command line: " + exp.getMessage());
			return -1;
		}

		// Both paths are required. If either is missing, usage is printed and -1 returned.
		if (!cmdline.hasOption(INPUT_OPTION) || !cmdline.hasOption(OUTPUT_OPTION)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaFullTextExtraction.class);

		job.setMapperClass(MyMapper.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// With this input format, each map call receives one parsed page instead of a text line.
		job.setInputFormatClass(WikipediaPageInputFormat.class);

		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		System.exit(job.waitForCompletion(true) ? 0 : 1);
		return 0;
	}

	/**
	 * Does the cleaning on its own thread, so the mapper can abandon slow pages. Its result is
	 * read through getPatterns after the thread ends.
	 */
	public static final class MyRun implements Runnable {
		private String html;
		private String entity;
		private int gender;
		private List<String> patterns;
		private String name;
		private MaltParserService parser;

		public MyRun(String html, String name, MaltParserService parser, int gender) {
			this.gender = gender;
			this.patterns = new ArrayList<String>();
			this.html = html;
			this.name = name;
			// The entity is the title with spaces turned to underscores, e.g. "New York" becomes
			// "New_York".
			this.entity = name.replaceAll(" ", "_");
			this.parser = parser;
		}

		public void run() {
			// <text xml:space="preserve">
			String text = FileLines.readBetween(html, "<text xml:space=\"preserve\">", "</text>");

			// Missing, empty or redirect text returns early and leaves patterns empty.
			if (text == null || text.isEmpty() || text.startsWith("#REDIRECT [[")) return;

			// The second cut searches only what is left after the first, so the text ends at
			// whichever heading comes first.
			int index = text.indexOf("==See also==");
			if (index != -1) {
				text = text.substring(0, index);
			}
			index = text.indexOf("==Publications==");
			if (index != -1) {
				text = text.substring(0, index);
			}

			// XML stores markup inside the text element escaped, so unescaping first turns
			// "&lt;ref" into "<ref" for removeRefTags to find.
			text = StringEscapeUtils.unescapeHtml(text);
			text = removeRefTags(text);
			text = removeNoiseLines(text);

			String cleanText = "";
			int begin;
			int end;
			String tmp;
			int vt;
			int start = 0;

			// Links are replaced by their shown text: "[[CCTV News|CCTV]]" becomes " CCTV " and
			// "[[Paris]]" becomes " Paris ". Only the part after the first "|" is kept. An
			// unmatched "[[" stops the loop, and the rest is kept as is.
			for (begin = text.indexOf("[[", start); begin != -1; begin = text.indexOf("[[", start)) {
				end = text.indexOf("]]", begin + 1);
				if (end == -1) break;

				cleanText += text.substring(start, begin);
				tmp = text.substring(begin + 2, end);
				vt = tmp.indexOf("|");

				if (vt == -1) {
					cleanText += " " + tmp + " ";
				} else {// [[CCTV News|CCTV]]
					cleanText += " " + tmp.substring(vt + 1) + " ";
				}
				start = end + 2;
			}
			cleanText += text.substring(start);
			text = cleanText;

			String cleantext = "";
			for (String line : cleanText.split("\n")) {
				// This is the only point where run reacts to interruption.
				if (Thread.currentThread().isInterrupted()) return;
				cleantext += cleanText(line) + "\n";
			}

			// Only one string is added: a header line with the entity, then the cleaned lines,
			// each ending in a newline.
			patterns.add("[PAGE-START]\t" + entity + "\n" + cleantext);
		}

		/**
		 * Drops lines that begin with bullets, template braces, link brackets, HTML comments or
		 * table pipes. Every kept line gets a trailing newline.
		 */
		private String removeNoiseLines(String text) {
			String res = "";
			for (String line : text.split("\n")) {
				if (line.startsWith("*")) continue;
				if (line.startsWith("{{")) continue;
				if (line.startsWith("}}")) continue;
				if (line.startsWith("[[")) continue;
				if (line.startsWith("<!--")) continue;
				if (line.startsWith("|") || line.startsWith(" |")) continue;
				res += line + "\n";
			}
			return res;
		}

		/**
		 * Removes every tag beginning with "<ref", together with its content. For example,
		 * "a<ref>x</ref>b<ref name=\"n\"/>c" becomes "abc".
		 */
		private String removeRefTags(String text) {
			String res = "";
			int begin;
			int end;
			String attText;
			int start = 0;

			while (true) {
				begin = text.indexOf("<ref", start);
				if (begin == -1) break;
				res += text.substring(start, begin);

				end = text.indexOf("/>", begin);

				if (end != -1) {// <ref name="...." />
					attText = text.substring(begin + 1, end);
					// A "</ref>" before the next "/>" means this reference is a paired one, so
					// skipping to "/>" would swallow text. It resumes 6 characters past "</ref>"
					// instead.
					if (attText.indexOf("</ref>") != -1) {
						end = text.indexOf("</ref>", begin + 1);
						start = end + 6;
						continue;
					} else {
						start = end + 2;
						continue;
					}
				}

				end = text.indexOf("</ref>", begin + 1);
				if (end != -1) start = end + 6;
				else {
					// With no closing form found, the text from this "<ref" to the end is kept.
					start = begin;
					break;
				}
			}
			if (start < text.length()) res += text.substring(start, text.length());

			return res;
		}

		public List<String> getPatterns() {
			return patterns;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Lines starting with two spaces, "{" or "!" become empty strings, though their newline is
	 * still kept by the caller.
	 */
	private static String cleanText(String line) {
		if (line.startsWith("  ") || line.startsWith("{") || line.startsWith("!")) return "";
		int begin;
		int end;
		int start = 0;
		String cleanText = "";
		// Each "{{" is paired with the first "}}" after it. For example, "Born {{x|1}} in
		// <b>Y</b>" becomes "Born  in Y" after the tags are also removed.
		for (begin = line.indexOf("{{", start); begin != -1; begin = line.indexOf("{{", start)) {
			end = line.indexOf("}}", begin + 1);
			if (end == -1) break;
			cleanText += line.substring(start, begin);
			start = end + 2;
		}
		cleanText += line.substring(start);
		cleanText = removeTags(cleanText);
		return StringEscapeUtils.unescapeHtml(cleanText);
	}

	/**
	 * Drops every character from '<' through the next '>'. An unclosed '<' drops the rest of the
	 * string, e.g. "a<b>c" becomes "ac".
	 */
	private static String removeTags(String s) {
		String o = "";
		boolean append = true;

		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '<') append = false;
			if (append) o += s.charAt(i);
			if (s.charAt(i) == '>') append = true;
		}
		return o;
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaFullTextExtraction(), args));
	}

	/**
	 * Returns false when the token at index v starts with an ASCII capital or digit, or is "'s" or
	 * "of". It also returns false when the token at u-1 starts with a capital. For example, with
	 * tokens [the, New, York, Times], u=1 and v=3 gives false because of "Times".
	 */
	public static boolean isFulfilNounPhrase(Map<Pair<Integer, Integer>, String> parsedGraph, int u, int v,
	        Tokens tokens) {
		int i = v;
		if (i < tokens.size()) {
			String token = tokens.getToken(i).getOriginal();
			if (isUpperOrNumber(token) || token.equalsIgnoreCase("'s") || token.equalsIgnoreCase("of")) return false;
		}
		i = u - 1;
		if (i >= 0) {
			String token = tokens.getToken(i).getOriginal();
			if (isUpperCase(token)) return false;
		}
		return true;
	}

	/**
	 * Expects a non-empty string and counts only ASCII A to Z as capitals.
	 */
	private static boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		if (ch >= 'A' && ch <= 'Z') return true;
		return false;
	}

	private static boolean isUpperOrNumber(String s) {
		char ch = s.charAt(0);
		if (ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9') return true;
		return false;
	}

	/**
	 * Returns tokens beginToken through beginToken+numToken-1 in order. A numToken of 0 gives an
	 * empty list.
	 */
	public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens) {
		List<Token> labels = new ArrayList<Token>();
		for (int i = 0; i < numToken; i++)
			labels.add(allTokens.getToken(beginToken + i));
		return labels;
	}
}
