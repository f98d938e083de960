/*
 * Runs a map-only Hadoop job over a Wikipedia XML dump and turns each article whose title is in a
 * gender fact list into tab-separated relation patterns, written as output keys with empty values.
 * The mapper's setup loads word lists, a title-to-entity table and a gender table into static
 * fields, and prepares a MaltParser model. The map method calls getAllPatterns, which strips wiki
 * markup, picks frequent tokens as concepts and rebuilds each paragraph with [[UNKNOWN|name]]
 * links. It then hands each paragraph to createFactorGraph, which parses the sentences and asks
 * getRelation for the shortest dependency path between mention pairs.
 */
package tk.calnovan.hadoop;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.Word;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.process.PTBTokenizer;
import edu.umd.cloud9.collection.wikipedia.WikipediaPage;
import edu.umd.cloud9.collection.wikipedia.WikipediaPageInputFormat;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javatools.datatypes.Pair;
import javatools.filehandlers.FileLines;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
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

import tk.garsara.Mention;
import tk.garsara.Name;
import tk.garsara.Node;
import tk.garsara.SimpleDocument;
import tk.calnovan.DataStore;
import tk.calnovan.wrapper.MaltParserWrapper;

/**
 * Hadoop Tool entry point. The static fields are filled once per task JVM by the mapper's setup,
 * so static helpers such as isStopword can read them.
 */
public class WikipediaFullAnnotationExtration extends Configured implements Tool {
	public static long timeout = 300 * 1000l;
	/**
	 * Sentences with more than this many tokens are skipped in createFactorGraph before any
	 * relation is extracted.
	 */
	public static int lengthThreshold = 100;
	private static Set<String> articles;
	private static Set<String> englishWords;
	private static Set<String> stopWords;
	/**
	 * Maps an entity id, with its enclosing characters stripped, to 1 when the fact file says
	 * "<male>" and to 0 for any other value.
	 */
	private static TObjectIntHashMap<String> entity2gender;
	/**
	 * Maps a title with spaces to its entity id with underscores. For example, a fact line
	 * starting "<Foo_Bar>" yields the key "Foo Bar" and the value "Foo_Bar".
	 */
	private static HashMap<String, String> title2entity;
	private static final String INPUT_OPTION = "input";
	private static final String OUTPUT_OPTION = "output";

	@Override
	public int run(String[] args) throws Exception {
		Options options = new Options();

		options.addOption(OptionBuilder.withArgName("path").hasArg()
				.withDescription("XML dump file").create(INPUT_OPTION));
		options.addOption(OptionBuilder.withArgName("path").hasArg()
				.withDescription("output path").create(OUTPUT_OPTION));

		CommandLine cmdline;
		CommandLineParser parser = new GnuParser();
		try {
			cmdline = parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println("Error parsing command line: "
					+ exp.getMessage());
			return -1;
		}

		if (!cmdline.hasOption(INPUT_OPTION)
				|| !cmdline.hasOption(OUTPUT_OPTION)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaFullAnnotationExtration.class);
		// With zero reducers the mapper output is written directly to the output path, with no
		// sort or merge step.
		job.setNumReduceTasks(0);

		job.setMapperClass(MyMapper.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// Each map input value is one parsed WikipediaPage from the dump.
		job.setInputFormatClass(WikipediaPageInputFormat.class);

		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		// The exit status is 0 when the job succeeds and 1 otherwise.
		System.exit(job.waitForCompletion(true) ? 0 : 1);
		return 0;
	}

	/**
	 * Emits one output record per extracted pattern, with the pattern text as the key and an empty
	 * Text as the value.
	 */
	private static class MyMapper extends
			Mapper<LongWritable, WikipediaPage, Text, Text> {
		/**
		 * Created and loaded in setup. It is used by updateParsedInfo for every sentence, so setup
		 * must finish before any map call.
		 */
		private MaltParserService parser;

		@Override
		public void setup(Context context) {
			Path path = new Path("/user/jdoe/articles");
			articles = new HashSet<String>();
			try {
				FileSystem filesystem = FileSystem.get(new Configuration());
				BufferedReader buffReader = new BufferedReader(
						new InputStreamReader(filesystem.open(path)));
				String line;
				while ((line = buffReader.readLine()) != null)
					articles.add(line.replaceAll("_", " "));
				buffReader.close();

				englishWords = new HashSet<String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(
						new InputStreamReader(filesystem.open(new Path(
								"/user/jdoe/english_words"))));
				line = null;
				while ((line = buffReader.readLine()) != null)
					englishWords.add(line);
				buffReader.close();

				stopWords = new HashSet<String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(
						filesystem.open(new Path("/user/jdoe/stopwords"))));
				line = null;
				while ((line = buffReader.readLine()) != null)
					stopWords.add(line);
				buffReader.close();

				entity2gender = new TObjectIntHashMap<String>();
				title2entity = new HashMap<String, String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(
						filesystem.open(new Path("/user/jdoe/genderFacts")),
						"UTF-8"));
				line = null;
				// Each line is tab-separated. The first field loses its first and last character,
				// and the second field decides the gender. A line with fewer than two fields
				// throws, and setup then fails.
				while ((line = buffReader.readLine()) != null) {
					String[] fields = line.split("\t");
					int gender = (fields[1].equalsIgnoreCase("<male>")) ? 1 : 0;
					String entity = fields[0].substring(1,
							fields[0].length() - 1);
					entity2gender.put(entity, gender);
					title2entity.put(entity.replaceAll("_", " "), entity);
				}
				buffReader.close();

				// Copies the parser model from the distributed file system into the task's working
				// directory in 1 KB chunks. The copy must come first, because the parser options
				// below read models from "./" (-w) and parse mode is selected with -m.
				InputStream inputStream = filesystem.open(
						new Path("/user/jdoe/malt-parser/engmalt.linear-1.7.mco"))
						.getWrappedStream();
				OutputStream outputStream = new FileOutputStream(new File(
						"./engmalt.linear-1.7.mco"));
				int read = 0;
				byte[] bytes = new byte[1024];
				while ((read = inputStream.read(bytes)) != -1)
					outputStream.write(bytes, 0, read);
				inputStream.close();
				outputStream.close();

				parser = new MaltParserService();
				parser.initializeParserModel("-c engmalt.linear-1.7 -m parse "
						+ "-w ./ -lfi parser.log");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void map(LongWritable key, WikipediaPage p, Context context)
				throws IOException, InterruptedException {
			// Only article pages are processed. Newlines in the title become single spaces so that
			// the title can match title2entity keys.
			if (p.isArticle()) {
				String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
				String raw;
				try {
					// A page whose raw XML cannot be read is skipped silently.
					raw = p.getRawXML();
				} catch (Exception e) {
					return;
				}
				// Pages with no gender fact produce nothing. The gender passed on picks the
				// pronoun searched for later.
				if (title2entity.containsKey(title)) {
					System.out.println("title: " + title);
					List<String> patterns = getAllPatterns(
							raw,
							title,
							parser,
							entity2gender.get(title2entity.get(title)));
					for (String pattern : patterns)
						context.write(new Text(pattern), new Text());
				}
			}
		}

		/**
		 * Cleans the article body, splits it into paragraphs, replaces knowledge-graph node spans
		 * with [[UNKNOWN|name]] links, and collects both the direct node-name patterns and the
		 * patterns from createFactorGraph. A null or empty body, or a redirect body, yields an
		 * empty list.
		 */
		private List<String> getAllPatterns(String text, String name,
				MaltParserService parser, int gender) {
			List<String> patterns = new ArrayList<String>();
			text = FileLines.readBetween(text, "<text xml:space=\"preserve\">",
					"</text>");
			if (text != null && !text.isEmpty()
					&& !text.startsWith("#REDIRECT [[")) {
				// Cuts the body at the first "==See also==" and then at the first
				// "==Publications==", so only the text before those sections is kept.
				int index = text.indexOf("==See also==");
				if (index != -1)
					text = text.substring(0, index);
				index = text.indexOf("==Publications==");
				if (index != -1)
					text = text.substring(0, index);
				// HTML is unescaped first so that escaped "<ref" markup becomes literal and is
				// removed by removeRefTags. Noise lines are then dropped before each line is
				// cleaned.
				text = StringEscapeUtils.unescapeHtml(text);
				text = removeRefTags(text);
				text = removeNoiseLines(text);
				String cleantext = "";
				for (String line : text.split("\n"))
					cleantext += removeLinks(cleanText(line)) + "\n";
				// Replaces the first '''bold''' span with the page title. For example, "'''F.
				// Bar''' was" becomes "<title> was". Any remaining pairs of apostrophes are
				// deleted next.
				int firstOff = cleantext.indexOf("'''");
				if (firstOff != -1) {
					int end = cleantext.indexOf("'''", firstOff + 1);
					if (end != -1)
						cleantext = cleantext.substring(0, firstOff) + name
								+ cleantext.substring(end + 3);
				}
				cleantext = cleantext.replaceAll("''", "");

				// Starts a new paragraph at every heading line, or once the current one holds 21
				// lines. The first paragraph is an empty string when the text opens with a
				// heading.
				List<String> paragraphs = new ArrayList<String>();
				String paragraph = "";
				int count = 0;
				for (String line : cleantext.split("\n")) {
					if (line.startsWith("==") || count > 20) {
						paragraphs.add(paragraph);
						paragraph = line + "\n";
						count = 1;
					} else {
						paragraph += line + "\n";
						count++;
					}
				}
				paragraphs.add(paragraph);

				// Counts candidate tokens over the whole text: non-stopwords of more than one
				// character that are either longer than 3 or capitalized. For example, "the" and
				// "cat" are dropped, while "USA" is kept.
				Tokens allTokens = TokenizerManager.parse("tmpFile", cleantext,
						Tokenizer.type.pos, true);
				Set<String> conceptsOfInterest = new HashSet<String>();
				TObjectIntHashMap<String> statistics = new TObjectIntHashMap<String>();
				for (Token token : allTokens) {
					String tok = token.getOriginal();
					if (!isStopword(tok.toLowerCase()) && tok.length() != 1
							&& (tok.length() > 3 || isUpperCase(tok))) {
						if (statistics.containsKey(tok))
							statistics.put(tok, statistics.get(tok) + 1);
						else
							statistics.put(tok, 1);
					}
				}
				double rate = 0.03;
				// Sorts tokens by descending count with pairwise swaps. Tied tokens keep the map's
				// iteration order.
				String[] toks = new String[statistics.size()];
				int pos = 0;
				for (String key : statistics.keySet()) {
					toks[pos++] = key;
				}
				for (int i = 0; i < toks.length; i++) {
					for (int j = i + 1; j < toks.length; j++) {
						if (statistics.get(toks[i]) < statistics.get(toks[j])) {
							String tmp = toks[i];
							toks[i] = toks[j];
							toks[j] = tmp;
						}
					}
				}
				// Keeps the top 3 percent, rounded up. For example, 200 tokens give 6 concepts,
				// while 10 tokens give 1. Because 1 is fewer than 2, all 10 tokens are then used.
				for (int i = 0; i < toks.length * rate; i++)
					conceptsOfInterest.add(toks[i]);
				if (conceptsOfInterest.size() < 2) {
					for (int i = 0; i < toks.length; i++)
						conceptsOfInterest.add(toks[i]);
				}
				// Title words, used to replace a mention that equals exactly one of them with the
				// full title.
				Set<String> titleTokens = new HashSet<String>();
				for (String part : name.split(" "))
					titleTokens.add(part);

				for (String para : paragraphs) {
					String fullAnno = "";
					SimpleDocument document = new SimpleDocument(para);
					// Each node carries a name and a list of index arrays. Each array holds a
					// character offset into the paragraph and a span length, as used when the
					// links are rebuilt below.
					List<Node> nodes = document.getKnowledgeGraph(
							conceptsOfInterest, Integer.MAX_VALUE);
					for (Node node : nodes) {
						String nodeName = node.getNameNode();
						Tokens tokens = TokenizerManager.parse("tmpFile",
								nodeName, Tokenizer.type.pos, true);
						// Possessive case. In "Foo's wife Mary Bar", 's is token 1, so the left
						// mention is "Foo". "wife" is lowercase and "Mary" is capitalized, so the
						// right mention is "Mary Bar". This emits "Foo UNKNOWN wife::POS::lemma::l
						// Mary Bar UNKNOWN title:::node" and renames the node to "Mary Bar".
						if (nodeName.indexOf("'s ") != -1) {
							int possessiveIndex = 0;
							for (int i = 0; i < tokens.size(); i++)
								if (tokens.getToken(i).getOriginal()
										.equalsIgnoreCase("'s")) {
									possessiveIndex = i;
									break;
								}
							// An index of 0 means either no 's was found or it is the first token.
							// In both cases there is no left mention and nothing is emitted.
							if (possessiveIndex > 0) {
								String leftMention = nodeName.substring(0,
										tokens.getToken(possessiveIndex - 1)
												.getEndIndex());
								if (titleTokens.contains(leftMention))
									leftMention = name;

								if (possessiveIndex + 2 < tokens.size()
										&& !isUpperCase(tokens.getToken(
												possessiveIndex + 1)
												.getOriginal())
										&& isUpperCase(tokens.getToken(
												possessiveIndex + 2)
												.getOriginal())) {
									Token token = tokens
											.getToken(possessiveIndex + 1);
									String rightMention = nodeName
											.substring(tokens.getToken(
													possessiveIndex + 2)
													.getBeginIndex());
									if (titleTokens.contains(rightMention))
										rightMention = name;
									patterns.add(leftMention
											+ "\t"
											+ "UNKNOWN"
											+ "\t"
											+ token.getOriginal()
											+ "::"
											+ token.getPOS()
											+ "::"
											+ token.getLemma()
											+ "::l"
											+ "\t"
											+ rightMention
											+ "\t"
											+ "UNKNOWN"
											+ "\t"
											+ name
											+ ":::"
											+ nodeName);
									node.setNameNode(rightMention);
								}
							}
						} else {
							// Looks for the first lowercase non-stopword that is followed by a
							// capitalized token and whose lemma, optionally with a "co-" prefix
							// removed, is in the English word list. For "Acme Corp president Foo
							// Bar", it emits "Foo Bar UNKNOWN president::POS::lemma of::IN::of::l
							// Acme Corp ...", read as "Foo Bar president of Acme Corp".
							int ofIndex = 0;
							// find " ... of ..."
							for (int i = 0; i < tokens.size(); i++) {
								if (!isUpperCase(tokens.getToken(i)
										.getOriginal())
										&& !isStopword(tokens.getToken(i)
												.getOriginal())) {
									if (i + 1 < tokens.size()
											&& isUpperCase(tokens.getToken(
													i + 1).getOriginal())) {
										String lemma = tokens.getToken(i)
												.getLemma().toLowerCase();
										if (englishWords.contains(lemma)) {
											ofIndex = i;
											break;
										} else if (lemma.startsWith("co-")
												&& englishWords.contains(lemma
														.substring(3))) {
											ofIndex = i;
											break;
										}
									}
								}
							}
							// The index must be above 0 so that a token exists for the left
							// mention. The loop's i+1 check guarantees a token for the right
							// mention.
							if (ofIndex > 0) {
								Token token = tokens.getToken(ofIndex);
								String leftMention = nodeName.substring(0,
										tokens.getToken(ofIndex - 1)
												.getEndIndex());
								if (titleTokens.contains(leftMention))
									leftMention = name;
								String rightMention = nodeName
										.substring(tokens
												.getToken(ofIndex + 1)
												.getBeginIndex());
								if (titleTokens.contains(rightMention))
									rightMention = name;
								patterns.add(rightMention
										+ "\t"
										+ "UNKNOWN"
										+ "\t"
										+ token.getOriginal()
										+ "::"
										+ token.getPOS()
										+ "::"
										+ token.getLemma()
										+ " of::IN::of::l"
										+ "\t"
										+ leftMention
										+ "\t"
										+ "UNKNOWN"
										+ "\t"
										+ name + ":::" + nodeName);
								node.setNameNode(rightMention);
							}
						}
						// A node that was not renamed and equals a single title word takes the
						// full title. For example, with the title "Foo Bar", the node "Bar"
						// becomes "Foo Bar".
						if (nodeName.equalsIgnoreCase(node.getNameNode()) && titleTokens.contains(nodeName))
							node.setNameNode(name);
					}
					// Arrays use identity for equals and hashCode, so each index array maps to its
					// own node's name even when two arrays have the same contents.
					Map<int[], String> info = new HashMap<int[], String>();
					List<int[]> allIndexes = new ArrayList<int[]>();
					for (Node node : nodes) {
						for (int[] anno : node.getIndexes()) {
							info.put(anno, node.getNameNode());
							allIndexes.add(anno);
						}
					}
					// Orders spans by start offset, with the longer span first on equal starts. A
					// span that starts before the end of an already inserted one is then skipped.
					// For example, [10,8] and [10,3] keep only [10,8].
					for (int i = 0; i < allIndexes.size(); i++)
						for (int j = i + 1; j < allIndexes.size(); j++)
							if (allIndexes.get(i)[0] > allIndexes.get(j)[0]) {
								int[] tmp = allIndexes.get(i);
								allIndexes.set(i, allIndexes.get(j));
								allIndexes.set(j, tmp);
							} else if (allIndexes.get(i)[0] == allIndexes.get(j)[0]) {
								if (allIndexes.get(i)[1] < allIndexes.get(j)[1]) {
									int[] tmp = allIndexes.get(i);
									allIndexes.set(i, allIndexes.get(j));
									allIndexes.set(j, tmp);
								}
							}
					int begin = 0;
					for (int[] anno : allIndexes) {
						int offset = anno[0];
						if (offset < begin)
							continue;
						// Each kept span is replaced by [[UNKNOWN|nodeName]]. getAnnotations then
						// reads nodeName as the surface text and UNKNOWN as the ground truth.
						fullAnno += para.substring(begin, offset)
								+ "[[UNKNOWN|" + info.get(anno) + "]]";
						begin = offset + anno[1];
					}
					fullAnno += para.substring(begin);
					patterns.addAll(createFactorGraph(fullAnno, name,
							gender));
				}
			}
			return patterns;
		}

		/**
		 * Drops lines that start with list bullets, template braces, link brackets, HTML comments
		 * or table pipes. Every kept line ends with a newline.
		 */
		private String removeNoiseLines(String text) {
			String res = "";
			for (String line : text.split("\n")) {
				if (line.startsWith("*") || line.startsWith("{{")
						|| line.startsWith("}}") || line.startsWith("[[")
						|| line.startsWith("<!--") || line.startsWith("|")
						|| line.startsWith(" |"))
					continue;
				res += line + "\n";
			}
			return res;
		}

		/**
		 * Removes each <ref ...> element. If a "/>" follows with no "</ref>" before it, the tag is
		 * treated as self-closing. For example, "a<ref n=x/>b<ref>c</ref>d" becomes "abd". A
		 * "<ref" with neither ending keeps the rest of the text from that point.
		 */
		private String removeRefTags(String text) {
			String res = "";
			int start = 0;
			for (int begin = text.indexOf("<ref", start); begin != -1; begin = text
					.indexOf("<ref", start)) {
				res += text.substring(start, begin);
				int end = text.indexOf("/>", begin);
				if (end != -1) {
					String attText = text.substring(begin + 1, end);
					if (attText.indexOf("</ref>") == -1) {
						start = end + 2;
						continue;
					}
					end = text.indexOf("</ref>", begin + 1);
					start = end + 6;
				} else {
					end = text.indexOf("</ref>", begin + 1);
					if (end == -1) {
						start = begin;
						break;
					}
					start = end + 6;
				}
			}
			if (start < text.length())
				res += text.substring(start, text.length());
			return res;
		}

		/**
		 * Converts one annotated paragraph into relation lines of the form: mention, ground truth,
		 * relation, mention, ground truth, title:::sentence. The earlier mention in the text is
		 * written first.
		 */
		public List<String> createFactorGraph(String text, String name,
				int gender) {
			String entity = name.replaceAll(" ", "_");
			List<String> patterns = new ArrayList<String>();
			int limitPath = Integer.MAX_VALUE;
			List<String> sentences = new ArrayList<String>();
			TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree = new TIntObjectHashMap<Map<Pair<Integer, Integer>, String>>();
			TIntIntHashMap sentenceId2offset = new TIntIntHashMap();
			TIntIntHashMap sentenceId2beginToken = new TIntIntHashMap();
			TIntIntHashMap sentenceId2numTokens = new TIntIntHashMap();

			// Yields the link-free text and the link mentions, whose offsets point into that text
			// and increase in order.
			Pair<String, List<Name>> annotated = getAnnotations(text);
			String cleanText = annotated.first;
			List<Name> annotations = annotated.second;

			// The subject's surface form is the title with any parenthetical part cut. For
			// example, "Foo Bar (singer)" becomes "Foo Bar". Only its capitalized tokens are used
			// below, as nameToks.
			Mention centerMention = new Mention();
			centerMention.setCharOffset(-1);
			String mentionStr = entity.replace("_", " ");
			int index = mentionStr.indexOf("(");
			if (index != -1)
				mentionStr = mentionStr.substring(0, index);
			mentionStr = mentionStr.trim();
			centerMention.setMention(mentionStr);
			centerMention.setGroundTruth(entity);

			Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText,
					Tokenizer.type.pos, true);

			// Retags VBN as VBD unless the previous token's lemma is "be". "was elected" stays
			// VBN, while "Foo founded" becomes VBD. The tokens are changed in place, so the
			// relation strings see the new tag.
			for (int i = 1; i < allTokens.size(); i++) {
				Token token = allTokens.getToken(i);
				if (token.getPOS().equalsIgnoreCase("VBN")) {
					String lemma = allTokens.getToken(i - 1).getLemma();
					if (!lemma.equalsIgnoreCase("be"))
						token.setPOS("VBD");
				}
			}

			// split into sentences
			Reader reader = new StringReader(cleanText);
			// Sentence boundaries come from the Stanford preprocessor. The token indexes come from
			// allTokens, which is advanced by each sentence's size, so the two tokenizations must
			// produce the same token counts.
			DocumentPreprocessor dp = new DocumentPreprocessor(reader);
			Iterator<List<HasWord>> it = dp.iterator();
			int tokenId = 0;
			int senId = 0;
			while (it.hasNext()) {
				List<HasWord> senList = it.next();
				int beginToken = tokenId;
				// Also splits a sentence where a newline separates two tokens and the next token
				// starts with A-Z. For example, a 10-token sentence with a newline before
				// capitalized token 5 becomes tokens 0-4 and 5-9. Each part records its text,
				// character offset, first token, token count and parse.
				for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
					String textInBetween = cleanText
							.substring(allTokens.getToken(i).getEndIndex(),
									allTokens.getToken(i + 1).getBeginIndex());
					if (textInBetween.indexOf("\n") != -1) {
						char firstChar = allTokens.getToken(i + 1)
								.getOriginal().charAt(0);
						if ('A' <= firstChar && firstChar <= 'Z') {
							// split
							String senText = cleanText.substring(allTokens
									.getToken(beginToken).getBeginIndex(),
									allTokens.getToken(i).getEndIndex());
							sentences.add(senText);
							sentenceId2offset.put(senId, allTokens
									.getToken(beginToken).getBeginIndex());
							sentenceId2beginToken.put(senId, beginToken);
							sentenceId2numTokens.put(senId, i + 1 - beginToken);
							List<Token> labels = getTokens(beginToken, i + 1
									- beginToken, allTokens);
							updateParsedInfo(sentenceId2parsedTree, new Pair<Integer, List<Token>>(
									senId, labels));

							beginToken = i + 1;
							senId++;
						}
					}
				}
				String senText = cleanText.substring(allTokens.getToken(
						beginToken).getBeginIndex(),
						allTokens.getToken(tokenId + senList.size() - 1)
								.getEndIndex());
				sentences.add(senText);
				sentenceId2offset.put(senId, allTokens.getToken(beginToken)
						.getBeginIndex());
				sentenceId2beginToken.put(senId, beginToken);
				sentenceId2numTokens.put(senId, tokenId + senList.size()
						- beginToken);
				List<Token> labels = getTokens(beginToken, tokenId
						+ senList.size() - beginToken, allTokens);
				updateParsedInfo(sentenceId2parsedTree, new Pair<Integer, List<Token>>(senId,
						labels));
				senId++;
				tokenId += senList.size();
			}

			int nameId = 0;
			TIntHashSet alreadyChecked = new TIntHashSet();
			// nameId only moves forward, which works because the annotation offsets increase. It
			// selects the mentions whose offsets fall inside this sentence's character range.
			for (senId = 0; senId < sentences.size(); senId++) {
				int beginToken = sentenceId2beginToken.get(senId);
				int numTokens = sentenceId2numTokens.get(senId);
				if (numTokens > lengthThreshold)
					continue;

				String sentence = sentences.get(senId).replaceAll("\n", " ");
				Map<Pair<Integer, Integer>, String> parsedGraph = sentenceId2parsedTree
						.get(senId);
				// Sentences whose parse failed have no graph and are skipped.
				if (parsedGraph == null)
					continue;
				int sentenceOffset = sentenceId2offset.get(senId);
				for (; nameId < annotations.size()
						&& annotations.get(nameId).getOffset() < sentenceOffset; nameId++)
					;
				int endNameId = nameId;
				for (; endNameId < annotations.size()
						&& annotations.get(endNameId).getOffset() < sentenceOffset
								+ sentence.length(); endNameId++)
					;

				TIntObjectHashMap<Pair<Integer, Integer>> mention2tokenBoundary = new TIntObjectHashMap<Pair<Integer, Integer>>();
				List<Mention> mentionList = new ArrayList<Mention>();
				// Maps each mention to a half-open token span. The span starts at the first token
				// beginning at or after the mention offset and runs while tokens begin before the
				// mention end. For example, with offset 20, length 7 and tokens at 15, 20, 24 and
				// 28, the span covers the tokens at 20 and 24.
				for (int i = nameId; i < endNameId; i++) {
					Mention mention = new Mention();
					mention.setMention(annotations.get(i).getName());
					mention.setCharOffset(annotations.get(i).getOffset());
					mention.setGroundTruth(annotations.get(i).getGroundTruth());
					mentionList.add(mention);
					int firstToken = beginToken;
					while (firstToken < allTokens.size()
							&& allTokens.getToken(firstToken).getBeginIndex() < mention
									.getCharOffset())
						firstToken++;
					if (firstToken < allTokens.size()) {
						int endToken = firstToken;
						while (endToken < allTokens.size()
								&& allTokens.getToken(endToken)
										.getBeginIndex() < (mention
										.getCharOffset() + mention.getMention()
										.length()))
							endToken++;
						mention2tokenBoundary.put(i, new Pair<Integer, Integer>(
								firstToken, endToken));
						// Marks the linked tokens so that the name and pronoun scan below never
						// treats them as subject mentions. The set persists across sentences.
						for (int j = firstToken; j < endToken; j++)
							alreadyChecked.add(j);
					}
				}

				boolean noiseSentence = false;
				// If any mention in the sentence has no token span, the whole sentence is skipped.
				for (int u = nameId; u < endNameId; u++) {
					if (mention2tokenBoundary.get(u) == null) {
						noiseSentence = true;
						break;
					}
				}
				if (noiseSentence)
					continue;

				// Tries every pair of linked mentions, passing the span that starts earlier first.
				for (int i = nameId; i < endNameId; i++) {
					Pair<Integer, Integer> pi = mention2tokenBoundary.get(i);
					for (int j = i + 1; j < endNameId; j++) {
						Pair<Integer, Integer> pj = mention2tokenBoundary
								.get(j);
						if (pi.first < pj.first) {
							String[] relations = getRelation(pi, pj,
									parsedGraph, numTokens, beginToken,
									allTokens, limitPath);
							if (relations != null)
								for (String relation : relations)
									patterns.add(mentionList.get(i - nameId)
											.getMention()
											+ "\t"
											+ mentionList.get(i - nameId)
													.getGroundTruth()
											+ "\t"
											+ relation
											+ "\t"
											+ mentionList.get(j - nameId)
													.getMention()
											+ "\t"
											+ mentionList.get(j - nameId)
													.getGroundTruth()
											+ "\t" + name + ":::" + sentence);
						} else {
							String[] relations = getRelation(pj, pi,
									parsedGraph, numTokens, beginToken,
									allTokens, limitPath);
							if (relations != null)
								for (String relation : relations)
									patterns.add(mentionList.get(j - nameId)
											.getMention()
											+ "\t"
											+ mentionList.get(j - nameId)
													.getGroundTruth()
											+ "\t"
											+ relation
											+ "\t"
											+ mentionList.get(i - nameId)
													.getMention()
											+ "\t"
											+ mentionList.get(i - nameId)
													.getGroundTruth()
											+ "\t" + name + ":::" + sentence);
						}
					}
				}
				Set<String> nameToks = new HashSet<String>();
				for (Word word : PTBTokenizer.factory()
						.getTokenizer(new StringReader(centerMention.getMention()))
						.tokenize()) {
					if (isUpperCase(word.word()))
						nameToks.add(word.word());
				}
				String pronounLower = gender == 1 ? "he" : "she";
				String pronounUpper = gender == 1 ? "He" : "She";
				// Scans the sentence's unlinked tokens for mentions of the article subject. One
				// case is a run of capitalized title tokens whose neighbours at i-1 and i+1 are
				// not capitalized; the other is the gender pronoun. Each is paired with every
				// linked mention.
				for (int i = beginToken; i < beginToken + numTokens; i++) {
					if (alreadyChecked.contains(i))
						continue;
					Token word = allTokens.getToken(i);
					if (nameToks.contains(word.getOriginal())) {
						// skip the merged set
						int j = i + 1;
						while (j < beginToken + numTokens
								&& nameToks.contains(allTokens.getToken(j)
										.getOriginal()))
							j++;
						if (!(i > 0 && isUpperCase(allTokens.getToken(i - 1)
								.getOriginal()))
								&& !(i < beginToken + numTokens - 1 && isUpperCase(allTokens
										.getToken(i + 1).getOriginal()))) {
							Pair<Integer, Integer> pair = new Pair<Integer, Integer>(
									i, j);

							for (int u = nameId; u < endNameId; u++) {
								Pair<Integer, Integer> pj = mention2tokenBoundary
										.get(u);
								if (pair.first < pj.first) {
									String[] relations = getRelation(pair, pj,
											parsedGraph, numTokens,
											beginToken, allTokens, limitPath);
									if (relations != null)
										for (String relation : relations)
											patterns.add(entity.replaceAll(
													"_", " ")
													+ "\t"
													+ entity
													+ "\t"
													+ relation
													+ "\t"
													+ mentionList.get(
															u - nameId)
															.getMention()
													+ "\t"
													+ mentionList.get(
															u - nameId)
															.getGroundTruth()
													+ "\t"
													+ name + ":::" + sentence);
								} else {
									String[] relations = getRelation(pj, pair,
											parsedGraph, numTokens,
											beginToken, allTokens, limitPath);
									if (relations != null)
										for (String relation : relations)
											patterns.add(mentionList.get(
													u - nameId).getMention()
													+ "\t"
													+ mentionList.get(
															u - nameId)
															.getGroundTruth()
													+ "\t"
													+ relation
													+ "\t"
													+ entity.replaceAll("_",
															" ")
													+ "\t"
													+ entity
													+ "\t"
													+ name + ":::" + sentence);
								}
							}
						}
						// continue at token j, the loop increment is compensated
						i = j - 1;
					} else if (word.getOriginal().equalsIgnoreCase(pronounLower)
							|| word.getOriginal().equalsIgnoreCase(pronounUpper)) {
						Pair<Integer, Integer> pair = new Pair<Integer, Integer>(
								i, i + 1);
						for (int u = nameId; u < endNameId; u++) {
							Pair<Integer, Integer> pj = mention2tokenBoundary
									.get(u);

							if (pair.first < pj.first) {
								String[] relations = getRelation(pair, pj,
										parsedGraph, numTokens, beginToken,
										allTokens, limitPath);
								if (relations != null)
									for (String relation : relations)
										patterns.add(entity.replaceAll("_", " ")
												+ "\t"
												+ entity
												+ "\t"
												+ relation
												+ "\t"
												+ mentionList
														.get(u - nameId)
														.getMention()
												+ "\t"
												+ mentionList
														.get(u - nameId)
														.getGroundTruth()
												+ "\t"
												+ name
												+ ":::"
												+ sentence);
							} else {
								String[] relations = getRelation(pj, pair,
										parsedGraph, numTokens, beginToken,
										allTokens, limitPath);
								if (relations != null)
									for (String relation : relations)
										patterns.add(mentionList
												.get(u - nameId).getMention()
												+ "\t"
												+ mentionList
														.get(u - nameId)
														.getGroundTruth()
												+ "\t"
												+ relation
												+ "\t"
												+ entity.replaceAll("_", " ")
												+ "\t"
												+ entity
												+ "\t"
												+ name
												+ ":::"
												+ sentence);
							}
						}
					}
				}
			}
			return patterns;
		}

		/**
		 * Replaces [[target|text]] with text and [[target]] with target, line by line. Each
		 * occurrence is recorded as a Name at its offset in the rebuilt text, with its ground
		 * truth set to the target with underscores. For example, "in [[Paris|the capital]]" gives
		 * "in the capital" with Name("the capital", 3) and ground truth "Paris". An unclosed "[["
		 * is kept literally.
		 */
		private Pair<String, List<Name>> getAnnotations(String cleantext) {
			int offset = 0;
			String text = "";
			List<Name> names = new ArrayList<Name>();
			for (String line : cleantext.split("\n")) {
				int begin, end;
				int start = 0;
				begin = line.indexOf("[[", start);
				while (begin != -1) {
					end = line.indexOf("]]", begin + 1);
					if (end == -1)
						break;
					text += line.substring(start, begin);
					offset = text.length();

					String tmp = line.substring(begin + 2, end);
					int pipeIndex = tmp.indexOf("|");
					if (pipeIndex == -1) {
						text += tmp;
						Name name = new Name(tmp, offset);
						name.setGroundTruth(tmp.replaceAll(" ", "_"));
						names.add(name);
					} else {
						text += tmp.substring(pipeIndex + 1);
						Name name = new Name(tmp.substring(pipeIndex + 1),
								offset);
						name.setGroundTruth(tmp.substring(0, pipeIndex)
								.replaceAll(" ", "_"));
						names.add(name);
					}

					start = end + 2;
					begin = line.indexOf("[[", start);
				}
				text += line.substring(start) + "\n";
				offset = text.length();
			}
			return new Pair<String, List<Name>>(text, names);
		}

		/**
		 * Stores the parse for the sentence id. If parsing throws, the trace is printed and the
		 * sentence has no graph.
		 */
		private void updateParsedInfo(
				TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree,
				Pair<Integer, List<Token>> rawWords) {
			if (rawWords == null)
				return;
			try {
				Map<Pair<Integer, Integer>, String> parsedGraph = MaltParserWrapper
						.getParsedInfo(rawWords.second, parser);
				sentenceId2parsedTree.put(rawWords.first, parsedGraph);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns "" for lines starting with two spaces, "{" or "!". Otherwise it removes each {{...}}
	 * span, ending each span at the first following "}}", then removes tags and unescapes HTML.
	 */
	private static String cleanText(String line) {
		if (line.startsWith("  ") || line.startsWith("{")
				|| line.startsWith("!"))
			return "";
		String cleanText = "";
		int begin, end;
		int start = 0;
		begin = line.indexOf("{{", start);
		while (begin != -1) {
			end = line.indexOf("}}", begin + 1);
			if (end == -1)
				break;
			cleanText += line.substring(start, begin);
			start = end + 2;
			begin = line.indexOf("{{", start);
		}
		cleanText += line.substring(start);
		cleanText = removeTags(cleanText);
		return StringEscapeUtils.unescapeHtml(cleanText);
	}

	/**
	 * Keeps a link's display text, or its target when there is no pipe, and drops any leftover
	 * "]]". Unlike getAnnotations, it records no offsets.
	 */
	public static String removeLinks(String line) {
		String text = "";
		int begin, end;
		int start = 0;
		begin = line.indexOf("[[", start);
		while (begin != -1) {
			end = line.indexOf("]]", begin + 1);
			if (end == -1)
				break;
			text += line.substring(start, begin);
			String tmp = line.substring(begin + 2, end);
			int pipeIndex = tmp.indexOf("|");
			if (pipeIndex == -1) {
				text += tmp;
			} else {
				text += tmp.substring(pipeIndex + 1);
			}

			start = end + 2;
			begin = line.indexOf("[[", start);
		}
		text += line.substring(start);
		text = text.replaceAll("]]", "");
		return text;
	}

	/**
	 * Drops every character from a '<' through the next '>'. For example, "a<b>c" becomes "ac". An
	 * unmatched '<' removes the rest of the string, so "x < y" becomes "x ".
	 */
	private static String removeTags(String s) {
		String o = "";
		boolean append = true;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '<') {
				append = false;
			}
			if (append)
				o = o + s.charAt(i);
			if (s.charAt(i) == '>') {
				append = true;
			}
		}
		return o;
	}

	/**
	 * ToolRunner applies the generic Hadoop options to the configuration before calling run with
	 * the remaining arguments.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaFullAnnotationExtration(), args));
	}

	/**
	 * pi and pj are half-open token spans in allTokens, while parsedGraph is keyed by
	 * sentence-relative index pairs, hence the subtraction of beginToken. Returns one relation
	 * string with a direction suffix, or null when the spans overlap or touch, when no path
	 * exists, or when the path yields no words.
	 */
	public static String[] getRelation(Pair<Integer, Integer> pi,
			Pair<Integer, Integer> pj,
			Map<Pair<Integer, Integer>, String> parsedGraph, int numTokens,
			int beginToken, Tokens allTokens, int limitPathLength) {
		int tokenLengthThreshold = 40;
		// exclude nested case
		if (pi.first <= pj.first && pj.first <= pi.second)
			return null;
		if (pj.first <= pi.first && pi.first <= pj.second)
			return null;
		String direction = "::";
		direction += ((pi.first < pj.first) ? "l" : "r");

		// For every edge whose label ends in "obj", maps the first index of the key to the set of
		// its second indexes.
		TIntObjectHashMap<TIntHashSet> objectInfo = new TIntObjectHashMap<TIntHashSet>();
		for (Pair<Integer, Integer> p : parsedGraph.keySet()) {
			String relation = parsedGraph.get(p);
			if (relation.endsWith("obj")) {
				TIntHashSet set = objectInfo.get(p.first);
				if (set == null) {
					set = new TIntHashSet();
					objectInfo.put(p.first, set);
				}
				set.add(p.second);
			}
		}

		int shortestDistance = Integer.MAX_VALUE;
		int[] shortestPath = null;
		// When pi comes first, all token pairs are tried. Otherwise only pairs at most 40 tokens
		// apart are tried. The path with the fewest nodes wins.
		if (direction.endsWith("l")) {
			for (int u = pi.first; u < pi.second; u++) {
				for (int v = pj.first; v < pj.second; v++) {
					int[] path = getBoundedShortestPath(parsedGraph, numTokens,
							u - beginToken, v - beginToken);
					if (path != null && shortestDistance > path.length) {
						shortestDistance = path.length;
						shortestPath = path;
					}
				}
			}
		} else {
			for (int u = pj.first; u < pj.second; u++) {
				for (int v = pi.first; v < pi.second; v++) {
					if (Math.abs(u - v) <= tokenLengthThreshold) {
						int[] path = getBoundedShortestPath(parsedGraph,
								numTokens, u - beginToken, v - beginToken);
						if (path != null && shortestDistance > path.length) {
							shortestDistance = path.length;
							shortestPath = path;
						}
					}
				}
			}
		}
		String relation = "";
		if (shortestPath == null || shortestPath.length > limitPathLength)
			return null;

		for (int t = 0; t < shortestPath.length - 1; t++) {
			// Looks up the label in the path's direction first and then in reverse. direct marks
			// the reversed case. Any text after ":" in the label becomes the preposition.
			String rel = parsedGraph.get(new Pair<Integer, Integer>(
					shortestPath[t], shortestPath[t + 1]));
			boolean direct = false;
			if (rel == null) {
				rel = parsedGraph.get(new Pair<Integer, Integer>(
						shortestPath[t + 1], shortestPath[t]));
				direct = true;
			}
			String additionalInfo = "";
			String preposition = "";
			int index = rel.indexOf(":");
			if (index != -1)
				preposition = rel.substring(index + 1);
			boolean prev = true;

			// Adds any other object dependents of the current path node as word::POS::lemma,
			// together with a following IN or TO token that lies strictly between the two spans.
			// If an object precedes the next path node, prev becomes false and the objects are
			// placed before the preposition.
			if (objectInfo.containsKey(shortestPath[t])) {
				TIntHashSet set = objectInfo.get(shortestPath[t]);
				int verb = direct ? shortestPath[t + 1] : shortestPath[t];
				for (int z : set.toArray()) {
					if (z != shortestPath[t] && z != shortestPath[t + 1]) {
						String tmpRel = parsedGraph
								.get(new Pair<Integer, Integer>(verb, z));
						if (tmpRel != null && tmpRel.endsWith("obj")) {
							if (z < shortestPath[t + 1])
								prev = false;
							additionalInfo += allTokens
									.getToken(z + beginToken).getOriginal()
									+ "::"
									+ allTokens.getToken(z + beginToken)
											.getPOS()
									+ "::"
									+ allTokens.getToken(z + beginToken)
											.getLemma() + " ";
							if (z + beginToken + 1 < allTokens.size()
									&& ((pi.second <= z + 1 + beginToken && z
											+ 1 + beginToken < pj.first) || (pj.second <= z
											+ 1 + beginToken && z + 1
											+ beginToken < pi.first))) {
								String posTag = allTokens.getToken(
										z + beginToken + 1).getPOS();
								if (posTag.equalsIgnoreCase("IN")
										|| posTag.equalsIgnoreCase("TO")) {
									additionalInfo += allTokens.getToken(
											z + beginToken + 1).getOriginal()
											+ "::"
											+ allTokens.getToken(
													z + beginToken + 1)
													.getPOS()
											+ "::"
											+ allTokens.getToken(
													z + beginToken + 1)
													.getLemma() + " ";
								}
							}
						}
					} else {
						// Reached when the object is itself on the path. With more than two
						// objects and some already collected, it appends "to::TO::to" and stops.
						if (set.size() > 2 && !additionalInfo.equalsIgnoreCase("")) {
							additionalInfo += "to::TO::to ";
							break;
						}
					}
				}
				if (additionalInfo.length() > 0)
					additionalInfo = additionalInfo.substring(0,
							additionalInfo.length() - 1);
			}
			// The next node's word is added only when that node is not the path's final node. The
			// final node is handled after the loop.
			String lema = (t + 1 < shortestPath.length - 1) ? (allTokens
					.getToken(shortestPath[t + 1] + beginToken).getOriginal()
					+ "::"
					+ allTokens.getToken(shortestPath[t + 1] + beginToken)
							.getPOS() + "::" + allTokens.getToken(
					shortestPath[t + 1] + beginToken).getLemma()) : "";

			// Appends a following IN or TO token when it is not the next path node and lies
			// between the spans.
			if (shortestPath[t + 1] + beginToken < allTokens.size() - 1) {
				int z = shortestPath[t + 1];
				String posTag = allTokens.getToken(z + beginToken + 1)
						.getPOS();
				if (posTag.equalsIgnoreCase("IN")
						|| posTag.equalsIgnoreCase("TO")) {
					if (t + 1 < shortestPath.length - 1 && z + 1 != shortestPath[t + 2])
						if ((pi.second <= z + 1 + beginToken && z + 1
								+ beginToken < pj.first)
								|| (pj.second <= z + 1 + beginToken && z + 1
										+ beginToken < pi.first))
							lema += " "
									+ allTokens.getToken(z + beginToken + 1)
											.getOriginal()
									+ "::"
									+ allTokens.getToken(z + beginToken + 1)
											.getPOS()
									+ "::"
									+ allTokens.getToken(z + beginToken + 1)
											.getLemma() + " ";
				}
			}
			if (prev)
				relation += preposition
						+ " "
						+ lema
						+ " "
						+ additionalInfo
						+ " ";
			else
				relation += additionalInfo + " " + preposition
						+ " " + lema + " ";
		}
		// A two-node path with no preposition in its label produces only spaces, which collapse to
		// "", so null is returned.
		relation = removespaces(relation);
		if (relation.equalsIgnoreCase(""))
			return null;

		// The path's end token is appended only when its lemma is an English word. A following IN
		// or TO token between the spans is appended after it.
		if (DataStore.isEnglishWord(allTokens
				.getToken(shortestPath[shortestPath.length - 1] + beginToken)
				.getLemma().toLowerCase())) {
			relation += " "
					+ allTokens.getToken(
							shortestPath[shortestPath.length - 1] + beginToken)
							.getOriginal()
					+ "::"
					+ allTokens.getToken(
							shortestPath[shortestPath.length - 1] + beginToken)
							.getPOS()
					+ "::"
					+ allTokens.getToken(
							shortestPath[shortestPath.length - 1] + beginToken)
							.getLemma();
			int z = shortestPath[shortestPath.length - 1];
			if ((pi.second <= z + 1 + beginToken && z + 1 + beginToken < pj.first)
					|| (pj.second <= z + 1 + beginToken && z + 1 + beginToken < pi.first)) {
				String posTag = allTokens.getToken(z + beginToken + 1)
						.getPOS();
				if (posTag.equalsIgnoreCase("IN")
						|| posTag.equalsIgnoreCase("TO")) {
					relation += " "
							+ allTokens.getToken(z + beginToken + 1)
									.getOriginal()
							+ "::"
							+ allTokens.getToken(z + beginToken + 1)
									.getPOS()
							+ "::"
							+ allTokens.getToken(z + beginToken + 1)
									.getLemma() + " ";
				}
			}
		}
		// Removes a repeated final word. For example, "A B B" becomes "A B".
		String[] tmp = relation.split(" ");
		if (tmp.length > 2) {
			if (tmp[tmp.length - 1].equalsIgnoreCase(tmp[tmp.length - 2])) {
				relation = relation.substring(0, relation.length()
						- tmp[tmp.length - 1].length() - 1);
			}
		}
		return new String[] { relation + direction };
	}

	/**
	 * Falls back to DataStore when setup has not loaded the stopword list.
	 */
	public static boolean isStopword(String word) {
		if (stopWords == null)
			return DataStore.isStopWord(word);
		return stopWords.contains(word);
	}

	/**
	 * Checks only token v and token u-1, because each loop breaks after its first iteration. It
	 * returns false if v starts with a capital letter or digit or is "'s" or "of", or if u-1 is
	 * capitalized.
	 */
	public static boolean isFulfilNounPhrase(int u, int v, Tokens tokens) {
		for (int i = v; i < tokens.size(); i++) {
			String token = tokens.getToken(i).getOriginal();
			if (isUpperOrNumber(token) || token.equalsIgnoreCase("'s")
					|| token.equalsIgnoreCase("of"))
				return false;
			else
				break;
		}
		for (int i = u - 1; i >= 0; i--) {
			String token = tokens.getToken(i).getOriginal();
			if (isUpperCase(token))
				return false;
			else
				break;
		}
		return true;
	}

	/**
	 * Tests whether the first character is ASCII A-Z. An empty string throws.
	 */
	private static boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		if ('A' <= ch && ch <= 'Z')
			return true;
		return false;
	}

	private static boolean isUpperOrNumber(String s) {
		char ch = s.charAt(0);
		if ('A' <= ch && ch <= 'Z' || '0' <= ch && ch <= '9')
			return true;
		return false;
	}

	/**
	 * Collapses each run of spaces to a single space and trims. For example, "a   b " becomes "a
	 * b".
	 */
	private static String removespaces(String relation) {
		String res = "";
		for (int i = 0; i < relation.length();) {
			char ch = relation.charAt(i);
			int j = 1;
			if (ch == ' ') {
				for (; i + j < relation.length(); j++) {
					char nc = relation.charAt(i + j);
					if (nc != ' ')
						break;
				}
			}
			res += ch;
			i += j;
		}
		return res.trim();
	}

	/**
	 * Breadth-first search over parse edges in both directions, visiting only indexes between the
	 * two endpoints inclusive, where (i-begin)*(i-end) <= 0. For begin 2 and end 6, index 7 gives
	 * 5 and is excluded, while 4 gives -4 and is included. Returns the node sequence from begin to
	 * end, or null when either endpoint is out of range or unreached. Equal endpoints also give
	 * null, because trace stays -1.
	 */
	private static int[] getBoundedShortestPath(
			Map<Pair<Integer, Integer>, String> parsedGraph, int size,
			int beginToken, int endToken) {
		if (beginToken < 0 || beginToken >= size || endToken < 0
				|| endToken >= size)
			return null;
		Queue<Integer> queue = new LinkedList<Integer>();
		queue.add(beginToken);
		TIntHashSet alreadyChecked = new TIntHashSet();
		alreadyChecked.add(beginToken);
		// trace holds each node's predecessor and len its node count, with the start node counted
		// as 1. The path array therefore has len[endToken] entries.
		int[] trace = new int[size];
		int[] len = new int[size];
		for (int i = 0; i < trace.length; i++)
			trace[i] = -1;
		len[beginToken] = 1;
		while (!queue.isEmpty()) {
			int currentToken = queue.poll();
			if (currentToken == endToken)
				break;
			for (int i = 0; i < size; i++) {
				Pair<Integer, Integer> pair = new Pair<Integer, Integer>(
						currentToken, i);
				if (parsedGraph.containsKey(pair)
						&& !alreadyChecked.contains(i) && (i - beginToken) * (i - endToken) <= 0) {
					queue.add(i);
					trace[i] = currentToken;
					len[i] = len[currentToken] + 1;
					alreadyChecked.add(i);
				}
				pair = new Pair<Integer, Integer>(i, currentToken);
				if (parsedGraph.containsKey(pair)
						&& !alreadyChecked.contains(i) && (i - beginToken) * (i - endToken) <= 0) {
					queue.add(i);
					trace[i] = currentToken;
					len[i] = len[currentToken] + 1;
					alreadyChecked.add(i);
				}
			}
		}
		if (trace[endToken] == -1) // end token not reached
			return null;
		int[] res = new int[len[endToken]];
		int n = 0;
		for (int tmp = endToken; tmp != -1; tmp = trace[tmp])
			res[n++] = tmp;
		int[] path = new int[res.length];
		for (int i = res.length - 1; i >= 0; i--)
			path[res.length - i - 1] = res[i];
		return path;
	}

	/**
	 * Returns numToken consecutive tokens starting at beginToken, for parsing one sentence.
	 */
	public static List<Token> getTokens(int beginToken, int numToken,
			Tokens allTokens) {
		List<Token> labels = new ArrayList<Token>();
		for (int i = 0; i < numToken; i++) {
			labels.add(allTokens.getToken(beginToken + i));
		}
		return labels;
	}
}
