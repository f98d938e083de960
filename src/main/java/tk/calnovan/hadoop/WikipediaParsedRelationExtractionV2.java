/*
 * Runs a Hadoop MapReduce job over a Wikipedia XML dump that turns dependency paths between entity
 * mentions into tab-separated relation patterns. Setup fills static lookup tables and a MaltParser
 * instance, and this must happen before any page is mapped. Map sends each article whose title has
 * a gender fact to a MyRun on its own thread, bounded by a timeout. MyRun cleans the wikitext,
 * turns links into offset annotations, tokenizes and splits the text into sentences, and parses
 * the sentences on eight PThreads that share one parser. getRelation then walks the shortest
 * dependency path between each mention pair (found by getBoundedShortestPath) and writes the
 * pattern lines that map emits with the page title as the value.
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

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
import tk.calnovan.DataStore;
import tk.calnovan.wrapper.MaltParserWrapper;

/**
 * Tool entry point; ToolRunner applies generic Hadoop options to the configuration before run is
 * called.
 */
public class WikipediaParsedRelationExtractionV2 extends Configured implements Tool {
	
	/**
	 * define the mapper class
	 * 
	 */
	private static class MyMapper extends Mapper<LongWritable,WikipediaPage,Text,Text> {
		
		/**
		 * One parser per mapper instance, set up in setup and handed to every MyRun and, through
		 * it, to all eight PThreads that parse one page's sentences.
		 */
		private MaltParserService parser;
		
		/**
		 * the setup function of the map function which will be executed before the mapper invoked. 
		 */
		public void setup(Context context) {
			
			// load important information
			
			// load the article list
			Path path = new Path("/user/exampleuser/articles");
			// Titles are stored with underscores turned into spaces, so "Foo_Bar" is kept as "Foo
			// Bar".
			articles = new HashSet<String>();
			try {
				FileSystem fs = FileSystem.get(new Configuration());
				BufferedReader buffReader = new BufferedReader(new InputStreamReader(fs.open(path)));
				String line=null;
				while((line=buffReader.readLine()) != null) {
					articles.add(line.replaceAll("_", " "));
				}
				buffReader.close();
				
				// load the English word list
				englishWords = new HashSet<String>();
				fs = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(fs.open(new Path("/user/exampleuser/english_words"))));
				line = null;
				while((line=buffReader.readLine()) != null) {
					englishWords.add(line);
				}
				buffReader.close();
				
				// load genders
				entity2gender = new TObjectIntHashMap<String>();
				title2entity = new HashMap<String, String>();
				fs = FileSystem.get(new Configuration());
				// Each line is tab-separated: a bracketed entity, then a gender. For
				// "<Foo_Bar>\t<male>" the entity is "Foo_Bar" with gender 1, and the title key is
				// "Foo Bar". Any gender other than "<male>" (case-insensitive) maps to 0.
				buffReader = new BufferedReader(new InputStreamReader(fs.open(new Path("/user/exampleuser/genderFacts")),"UTF-8"));
				line = null;
				while((line=buffReader.readLine()) != null) {
					String[] str = line.split("\t");
					int gender = str[1].equalsIgnoreCase("<male>") ? 1 : 0;
					// Strips the first and last character, which are the angle brackets around the
					// entity.
					String entity = str[0].substring(1, str[0].length() - 1);
					entity2gender.put(entity, gender);
					title2entity.put(entity.replaceAll("_", " "), entity);
				}
				buffReader.close();
				
				// load the maltparser model
				InputStream inputStream  = fs.open(new Path("/user/exampleuser/malt-parser/engmalt.linear-1.7.mco")).getWrappedStream(); 
				OutputStream outputStream = new FileOutputStream(new File("./engmalt.linear-1.7.mco"));
				
				int read = 0;
				byte[] bytes = new byte[1024];
			 
				while ((read = inputStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
				}
				
				inputStream.close();
				outputStream.close();
				
				parser = new MaltParserService();
				// Any failure while loading tables or the model is rethrown unchecked, which fails
				// the task rather than mapping pages with incomplete state.
				parser.initializeParserModel("-c engmalt.linear-1.7 -m parse -w ./ -lfi parser.log");
				
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		/**
		 * Handles one page. Redirect and empty pages pass isArticle but are dropped later in
		 * MyRun.run. A page whose raw XML cannot be read is skipped silently. Only titles found in
		 * the gender facts are processed, and each pattern line is written as the key with the
		 * page title as the value.
		 */
		@Override
		public void map(LongWritable key, WikipediaPage p, Context context) throws IOException, InterruptedException {
			// we skip all the pages which are not articles
			if (p.isArticle()==false) return;
			
			// Line breaks inside a title are collapsed to a space so the title can match the
			// title2entity keys, which hold single-line titles.
			String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
			String raw = null;
			try {
				raw = p.getRawXML();
			} catch (Exception e) {
				return;
			}
			
			MyRun run = null;
			
			if (title2entity.containsKey(title)) {
				run = new MyRun(raw, title, parser, entity2gender.get(title2entity.get(title)));
				Thread t = new Thread(run);
				t.start();
				try {
					// Waits at most timeout ms (300000, five minutes). An interrupt from the
					// framework is only printed, so the liveness check below still runs.
					t.join(timeout);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// On timeout the worker is interrupted and joined. This lets createFactorGraph
				// stop its parse threads or leave its sentence loop before the patterns list is
				// read.
				if (t.isAlive()) {
					t.interrupt();
					t.join();
				}
				// Patterns gathered before an interrupt are still emitted. Reading them after join
				// gives this thread a consistent view of the list the worker filled.
				for (String pattern : run.getPatterns()) {
					context.write(new Text(pattern), new Text(run.getName()));
				}
			}
		}
	}
	
	/**
	 * Per-page time limit in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	public static long timeout = 5*60*1000;
	/**
	 * Sentences with more than this many tokens are parsed but skipped when relations are
	 * extracted.
	 */
	public static int lengthThreshold = 100;
	/**
	 * These static tables are written once in setup and shared by every mapper instance in the
	 * same task JVM.
	 */
	private static Set<String> articles;
	private static Set<String> englishWords; 
	private static TObjectIntHashMap<String> entity2gender;
	private static HashMap<String, String> title2entity;
	
	// names for options
	private static final String INPUT_OPTION = "input";
	private static final String OUTPUT_OPTION = "output";
	
	/**
	 * Both -input and -output are required. On a missing option or a parse error, usage is printed
	 * and -1 returned without starting a job.
	 */
	@Override
	public int run(String[] args) throws Exception {
		
		// option for program configuration
		Options options = new Options();
		
		// declare an option for input file path
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("XML dump file");
		// OptionBuilder is a static builder: each create call uses, then resets, the settings
		// given since the previous create. That is why arg name, hasArg and description are
		// repeated before each option.
		options.addOption(OptionBuilder.create(INPUT_OPTION));
		
		// declare an option for output path
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("output path");
		options.addOption(OptionBuilder.create(OUTPUT_OPTION));
		
		// parse the command line
		CommandLine cmdline;
	    CommandLineParser parser = new GnuParser();
	    try {
	      cmdline = parser.parse(options, args);
	    } catch (ParseException exp) {
	      System.err.println("Error parsing command line: " + exp.getMessage());
	      return -1;
	    }

	    // if the input and output are not defined, exit
	    if (cmdline.hasOption(INPUT_OPTION) == false || cmdline.hasOption(OUTPUT_OPTION) == false) {
	    	// Prints the tool's own options, then the generic Hadoop options that ToolRunner
	    	// accepts.
	    	HelpFormatter formatter = new HelpFormatter();
	    	formatter.printHelp(this.getClass().getName(), options);
	    	ToolRunner.printGenericCommandUsage(System.out);
	    	return -1;
	    }
	    
	    String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);
		
		// create a new job
		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaParsedRelationExtractionV2.class);
		
		// set the mapper class
		job.setMapperClass(MyMapper.class);
		
		// set the output for job
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		// set input and output 
		job.setInputFormatClass(WikipediaPageInputFormat.class);
		// WikipediaPageInputFormat yields LongWritable/WikipediaPage records, which matches
		// MyMapper's input type parameters.
		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		
		// execute the job
		System.exit(job.waitForCompletion(true) ? 0 : 1);
		
		return 0;
	}
	
	/**
	 * an instanent of MyRun which will be executed using a thread
	 *
	 */
	public static final class MyRun implements Runnable {
		
		/** the raw (rawXML) of the document */
		private String html;
		
		/** the entity/page title of the document */
		private String entity;
		
		/**
		 * 1 selects the pronoun "he"/"He", any other value selects "she"/"She".
		 */
		private int gender;
		
		/** the patterns (facts) extracted from the document */
		private List<String> patterns = new ArrayList<String>();
		
		/** the entity name */
		private String name;
		
		/** the instance of MaltParser */
		private MaltParserService parser;
		
		/**
		 * The entity id is the title with spaces turned into underscores: "Foo Bar" becomes
		 * "Foo_Bar". It is used as the ground truth whenever the page subject appears in a
		 * pattern.
		 */
		public MyRun(String html, String name, MaltParserService parser, int gender) {
			this.html = html;
			this.name = name;
			this.entity = name.replaceAll(" ", "_");
			this.parser = parser;
			this.gender = gender;
		}
		
		/**
		 * Cleans the page in a fixed order: cut trailing sections, unescape, drop ref tags, drop
		 * noise lines, clean each line, replace the first bold span, strip italics, then extract
		 * facts. Removing ref tags depends on the unescape step, since the raw XML stores markup
		 * as entities.
		 */
		public void run() {
			// Takes the wikitext between the opening text element and its closing tag.
			String text = FileLines.readBetween(html, "<text xml:space=\"preserve\">", "</text>");
			// do not process the empty or redirect page
			if (text == null || text.isEmpty()) return;
			if (text.startsWith("#REDIRECT [[")) return;
			
			// remove "See also" section
			int index = text.indexOf("==See also==");
			// Everything from the first "See also" header onward is dropped, and the same is done
			// for "Publications" below.
			if (index != -1) {
				text = text.substring(0, index);
			}
			// remove "Publication" section
			index = text.indexOf("==Publications==");
			if (index != -1) {
				text = text.substring(0, index);
			}
			
			// clean the text
			text = StringEscapeUtils.unescapeHtml(text);
			// Runs after unescaping, so "&lt;ref&gt;" in the raw XML has already become "<ref>".
			text = removeRefTags(text);
			
			// remove noisy line
			text = removeNoiseLines(text);
			
			// Lines are processed one by one and each ends with "\n", even when cleanText empties
			// it. Line breaks therefore survive for the sentence splitter's newline check.
			String cleantext = "";
			
			// remove tags but keeping links
			for (String line : text.split("\n")) {
				cleantext += cleanText(line)+"\n";
			}
			// replace the first bold text with the entity name
			int firstOff = cleantext.indexOf("'''");
			// The first '''...''' span, usually the subject's full name, is replaced by the title.
			// For example, "'''Foo Q. Bar''' was" becomes "Foo Bar was". If no closing ''' is
			// found, the text is left as it is.
			if (firstOff != -1) {
				int end = cleantext.indexOf("'''", firstOff + 1);
				if (end != -1) {
					cleantext = cleantext.substring(0, firstOff) + name + cleantext.substring(end + 3);
				}
			}
			// remove italic markup
			cleantext = cleantext.replaceAll("''", "");
			
			// process clean text
			createFactorGraph(cleantext);
		}
		
		/**
		 * extract the facts from the text of the Wikipedia page
		 * @param text the extracted text
		 */
		private void createFactorGraph(String text) {
			// initialise the limit of the path (set to INFINITE)
			int limitPath = Integer.MAX_VALUE;
			
			// store the sentences
			List<String> sentences = new ArrayList<String>();
			
			// key: sentence id; value: a map from a pair of token in the sentence to the corresponding label
			TIntObjectHashMap<Map<Pair<Integer, Integer>,String>> sentenceId2parsedTree = new TIntObjectHashMap<Map<Pair<Integer, Integer>,String>>();
			
			// a list of sentences which is represented by a list of tokens
			BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue = new LinkedBlockingQueue<Pair<Integer, List<Token>>>();
			
			// the character offset of the first token of a sentence
			TIntIntHashMap sentenceId2offset = new TIntIntHashMap();
			
			// the first token order number of a sentence
			TIntIntHashMap sentenceId2beginToken = new TIntIntHashMap();
			
			// the number of tokens of each sentence
			TIntIntHashMap sentenceId2numTokens = new TIntIntHashMap();
			
			// Link markup is resolved here, so tokenizing, sentence offsets and annotation offsets
			// all refer to the same link-free text.
			Pair<String,List<Name>> gA = getAnnotations(text);
			String cleanText = gA.first();
			List<Name> annotations = gA.second();
			
			// Offset -1 marks the page subject, which has no position of its own in the text. Only
			// its mention string is used later, to build the name-token set.
			Mention centerMention = new Mention();
			centerMention.setCharOffset(-1);
			String mentionStr = entity.replace("_", " ");
			// A trailing qualifier in parentheses is cut: "Foo Bar (writer)" becomes "Foo Bar".
			int index = mentionStr.indexOf("(");
			if (index != -1) {
				mentionStr = mentionStr.substring(0, index);
			}
			mentionStr = mentionStr.trim();
			centerMention.setMention(mentionStr);
			centerMention.setGroundTruth(entity);
			
			// Tokenizes the whole text once with POS tags and lemmas. Sentence token ranges below
			// index into this single sequence.
			Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText, Tokenizer.type.pos, true);
			// Starts at 1 because each token looks at the one before it. A VBN not preceded by a
			// "be" lemma is retagged VBD, so "he founded" becomes VBD while "was founded" stays
			// VBN.
			for (int i = 1; i < allTokens.size(); i++) {
				Token token = allTokens.getToken(i);
				if (token.getPOS().equalsIgnoreCase("VBN")) {
					String lemma = allTokens.getToken(i - 1).getLemma();
					if (lemma.equalsIgnoreCase("be") == false) {
						token.setPOS("VBD");
					}
				}
			}
			
			// split text into sentences
			Reader reader = new StringReader(cleanText);
			// Only the sentence lengths from this splitter are used. tokenId walks allTokens in
			// step with them, so both tokenizers must give the same token count for each sentence
			// for offsets to line up.
			DocumentPreprocessor dp = new DocumentPreprocessor(reader);
			Iterator<List<HasWord>> it = dp.iterator();
			int tokenId = 0, senId = 0;
			while (it.hasNext()) {
				List<HasWord> senList = it.next();
				int beginToken = tokenId;
				
				// detect new line
				for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
					// A splitter sentence is cut again where a line break falls between two tokens
					// and the next token starts with A–Z. For example, "...his career" followed by
					// a new line starting "Early life" ends one sentence at "career".
					String textInBetween = cleanText.substring(allTokens.getToken(i).getEndIndex(), allTokens.getToken(i + 1).getBeginIndex());
					if (textInBetween.indexOf("\n") != -1) {
						char firstChar = allTokens.getToken(i + 1).getOriginal().charAt(0);
						if ('A' <= firstChar && firstChar <= 'Z') {
							// For each sentence, records its text, starting character offset,
							// first global token, and token count. The same ids key the parse-tree
							// map.
							String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(i).getEndIndex());
							sentences.add(senText);
							sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
							sentenceId2beginToken.put(senId, beginToken);
							sentenceId2numTokens.put(senId, i + 1 - beginToken);
							List<Token> labels = getTokens(beginToken, i + 1 - beginToken, allTokens);
							rawWordQueue.add(new Pair<Integer, List<Token>>(senId, labels));
							
							beginToken = i + 1;
							senId++;
						}
					}
				}
				
				// The rest of the splitter sentence, from the last break point to its final token,
				// becomes the last sentence.
				String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(tokenId + senList.size() - 1).getEndIndex());
				sentences.add(senText);
				sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
				sentenceId2beginToken.put(senId, beginToken);
				sentenceId2numTokens.put(senId, tokenId + senList.size() - beginToken);
				List<Token> labels = getTokens(beginToken, tokenId + senList.size() - beginToken, allTokens);
				rawWordQueue.add(new Pair<Integer, List<Token>>(senId, labels));
				
				senId++;
				
				tokenId += senList.size();
			}
			
			/*
			 * moving the sentences into the parsed tree
			 * 
			 */
			
			// creating THREADs for the parsing
			List<Thread> threads = new ArrayList<Thread>();
			// The queue is filled completely before the threads start, so a thread that finds it
			// empty can stop. Results go into a shared map keyed by sentence id.
			for (int i = 0; i < 8; i++) threads.add(new PThread(sentenceId2parsedTree, rawWordQueue, parser));
			
			// running all the threads
			for (Thread thread : threads) thread.start();
			// An interrupt here comes from the timeout in map. The handler passes it on to the
			// parse threads and returns with no patterns for this page.
			try {
				
				// wait for the completion of all the threads
				for (Thread thread : threads) thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// the page timed out: stop the parsing threads and give up
				for (Thread thread : threads) if (thread.isAlive()) thread.interrupt();
				return;
			}
			
			// Annotations were added in text order and sentences are visited in order, so nameId
			// only moves forward and each sentence's window of annotations is found by a linear
			// scan.
			int nameId = 0;
			// Global token ids of tokens already covered by a link mention. The subject scan below
			// skips them, and since ids are global they never clash across sentences.
			TIntHashSet alreadyChecked = new TIntHashSet();
			// Also stops between sentences once the timeout has interrupted this thread.
			for (senId = 0; senId < sentences.size() && !Thread.currentThread().isInterrupted(); senId++) {
				int beginToken = sentenceId2beginToken.get(senId);
				int numTokens = sentenceId2numTokens.get(senId);
				if (numTokens > lengthThreshold) continue;
				String sentence = sentences.get(senId);
				Map<Pair<Integer, Integer>, String> parsedGraph = sentenceId2parsedTree.get(senId);
				// A sentence has no parse when its PThread hit an exception or was interrupted
				// before reaching it.
				if (parsedGraph == null) continue;
				int sentenceOffset = sentenceId2offset.get(senId);
				while (nameId < annotations.size()) {
					if (annotations.get(nameId).getOffset() < sentenceOffset) nameId++;
					else {
						break;
					}
				}
				// The window is [nameId, endNameId): annotations whose offsets fall in
				// [sentenceOffset, sentenceOffset + length). For offset 120 and length 40, that
				// means offsets 120 to 159.
				int endNameId = nameId;
				while (endNameId < annotations.size()) {
					if (annotations.get(endNameId).getOffset() < sentenceOffset + sentence.length()) endNameId++;
					else {
						break;
					}
				}
				
				TIntObjectHashMap<Pair<Integer, Integer>> mention2tokenBoundary = new TIntObjectHashMap<Pair<Integer, Integer>>();
				List<Mention> mentionList = new ArrayList<Mention>();
				
				for (int i = nameId; i < endNameId; i++) {
					Mention mention = new Mention();
					mention.setMention(annotations.get(i).getName());
					mention.setCharOffset(annotations.get(i).getOffset());
					mention.setGroundTruth(annotations.get(i).getGroundTruth());
					mentionList.add(mention);
					
					// Maps a mention's characters to a half-open global token span. firstToken is
					// the first token starting at or after the offset, and endToken is the first
					// token starting at or after the mention's end. For "New York" at offset 50
					// with tokens New(50), York(54), is(59), the span is [New, is).
					int firstToken = beginToken;
					while (firstToken < allTokens.size() && allTokens.getToken(firstToken).getBeginIndex() < mention.getCharOffset()) firstToken++;
					int endToken = firstToken;
					while (endToken < allTokens.size()) {
						if (allTokens.getToken(endToken).getBeginIndex() < mention.getCharOffset() + mention.getMention().length()) {
							endToken++;
						} else {
							break;
						}
					}
					mention2tokenBoundary.put(i, new Pair<Integer, Integer>(firstToken, endToken));
					
					for (int j = firstToken; j < endToken; j++) {
						alreadyChecked.add(j);
					}
				}
				
				// extract the relations between pairs of mentions 
				for (int i = nameId; i < endNameId; i++) {
					// Each unordered pair is tried once, with the span that starts earlier passed
					// first. Output lines read: left mention, its ground truth, relation, right
					// mention, its ground truth.
					Pair<Integer, Integer> pi = mention2tokenBoundary.get(i);
					for (int j = i + 1; j < endNameId; j++) {
						Pair<Integer, Integer> pj = mention2tokenBoundary.get(j);
						if (pi.first() < pj.first()) {
							String[] relations = getRelation(pi, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
							if (relations != null) {
								for (String relation : relations) {
									patterns.add(mentionList.get(i - nameId).getMention() + "\t" + mentionList.get(i - nameId).getGroundTruth() + "\t" + relation + "\t" + mentionList.get(j - nameId).getMention() + "\t" + mentionList.get(j - nameId).getGroundTruth());
								}
							}
						} else {
							String []relations = getRelation(pj, pi, parsedGraph, numTokens, beginToken, allTokens, limitPath);
							if (relations != null) {
								for (String relation : relations) {
									patterns.add(mentionList.get(j - nameId).getMention() + "\t" + mentionList.get(j - nameId).getGroundTruth() + "\t" + relation + "\t" + mentionList.get(i - nameId).getMention() + "\t" + mentionList.get(i - nameId).getGroundTruth());
								}
							}
						}
					}
				}
				
				// get name tokens
				Set<String> nameToks = new HashSet<String>();
				// Capitalised PTB tokens of the subject's name. "Foo Bar" gives {Foo, Bar}, so
				// either word alone in a sentence can stand for the subject.
				for (Word word : PTBTokenizer.factory().getTokenizer(new StringReader(centerMention.getMention())).tokenize()) {
					if (isUpperCase(word.word())) {
						nameToks.add(word.word());
					}
				}
				
				// the pronoun for the article's title
				String pronounLower = gender == 1 ? "he" : "she";
				String pronounUpper = gender == 1 ? "He" : "She";
				
				// extract the relations between the title and the entity mentions
				for (int i = beginToken; i < beginToken + numTokens; i++) {
					// Tokens inside a link mention are never treated as a subject mention.
					if (alreadyChecked.contains(i)) continue;
					Token word = allTokens.getToken(i);
					
					// Collects the longest run of name tokens starting at i into the half-open
					// span [i, j).
					if (nameToks.contains(word.getOriginal())) {
						int j = i + 1;
						while(j < beginToken + numTokens && nameToks.contains(allTokens.getToken(j).getOriginal()) == true) {
							j++;
						}
						// resume at token j (the loop increment follows the continue)
						if ((i > 0 && isUpperCase(allTokens.getToken(i - 1).getOriginal())) || (i < beginToken + numTokens - 1 && isUpperCase(allTokens.getToken(i + 1).getOriginal()))) { i = j - 1; continue; }
						// A name token is only used when neither the token before it nor the one
						// after it starts with a capital letter. Relations are then built between
						// that span and every link mention in the sentence, with the subject
						// written as title and entity id.
						Pair<Integer, Integer> pair = new Pair<Integer, Integer>(i, j);
						for (int u = nameId; u < endNameId; u++) {
							Pair<Integer, Integer> pj = mention2tokenBoundary.get(u);
							if (pair.first() < pj.first()) {
								String[] relations = getRelation(pair, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
								if (relations != null) {
									for (String relation : relations) {
										patterns.add(entity.replaceAll("_", " ") + "\t" + entity + "\t" + relation + "\t" + mentionList.get(u - nameId).getMention() + "\t" + mentionList.get(u - nameId).getGroundTruth());
									}
								}
							} else {
								String[] relations = getRelation(pj, pair, parsedGraph, numTokens, beginToken, allTokens, limitPath);
								if (relations != null) {
									for (String relation : relations) {
										patterns.add(mentionList.get(u - nameId).getMention() + "\t" + mentionList.get(u - nameId).getGroundTruth() + "\t" + relation + "\t" + entity.replaceAll("_", " ") + "\t" + entity);
									}
								}
							}
						}
						// Skips past the run just handled.
						i = j - 1;
						continue;
					} else if (word.getOriginal().equalsIgnoreCase(pronounLower) || word.getOriginal().equalsIgnoreCase(pronounUpper)) {
						// A pronoun matching the subject's gender is a one-token span for the
						// subject and is paired with each link mention in the same way.
						Pair<Integer, Integer> pair = new Pair<Integer, Integer>(i, i+1);
						for (int u = nameId; u < endNameId; u++) {
							Pair<Integer, Integer> pj = mention2tokenBoundary.get(u);
							if (pair.first() < pj.first()) {
								String[] relations = getRelation(pair, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
								if (relations != null) {
									for (String relation : relations) {
										patterns.add(entity.replaceAll("_", " ") + "\t" + entity + "\t" + relation + "\t" + mentionList.get(u - nameId).getMention() + "\t" + mentionList.get(u - nameId).getGroundTruth());
									}
								}
							} else {
								String[] relations = getRelation(pj, pair, parsedGraph, numTokens, beginToken, allTokens, limitPath);
								if (relations != null) {
									for (String relation : relations) {
										patterns.add(mentionList.get(u - nameId).getMention() + "\t" + mentionList.get(u - nameId).getGroundTruth() + "\t" + relation + "\t" + entity.replaceAll("_", " ") + "\t" + entity);
									}
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Removes [[...]] link markup and records each link as a Name at its offset in the output
		 * text. "born in [[Paris, France|Paris]] in" becomes "born in Paris in", with
		 * Name("Paris", 8) and ground truth "Paris,_France". Without "|", the target is both the
		 * shown text and the ground truth.
		 */
		private Pair<String, List<Name>> getAnnotations(String cleantext) {
			int offset = 0;
			String text = "";
			List<Name> names = new ArrayList<Name>();
			for (String line : cleantext.split("\n")) {
				int start = 0;
				int begin = line.indexOf("[[", start);
				while (begin != -1) {
					int end = line.indexOf("]]", begin + 1);
					// An unclosed "[[" stops link handling for the rest of the line, and that rest
					// is copied unchanged.
					if (end == -1) break;
					text += line.substring(start, begin); 
					offset = text.length();
					// Offsets are taken from the length of the text built so far, so they stay
					// valid across lines because each line adds its "\n".
					String tmp = line.substring(begin + 2, end);
					int vt = tmp.indexOf("|");
					if (vt == -1) {
						text += tmp;
						Name name = new Name(tmp, offset);
						name.setGroundTruth(tmp.replaceAll(" ", "_"));
						names.add(name);
					} else {
						text += tmp.substring(vt + 1);
						Name name = new Name(tmp.substring(vt + 1), offset);
						name.setGroundTruth(tmp.substring(0, vt).replaceAll(" ", "_"));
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
		 * removing reference tags, both <ref .../> and <ref>...</ref>
		 */
		private String removeRefTags(String text) {
			// Removes <ref .../> and <ref>...</ref>. "a<ref>x</ref>b<ref name=y/>c" becomes "abc".
			// Because only the prefix "<ref" is matched, a tag such as "<references/>" is removed
			// as well.
			String res = "";
			int begin = 0;
			int start = 0;
			begin = text.indexOf("<ref", start);
			while (begin != -1) {
				res += text.substring(start, begin);
				
				// If the next "/>" comes after a "</ref>", this ref is a paired one. In that case
				// the text is skipped through "</ref>" rather than through "/>".
				int end = text.indexOf("/>", begin);
				if (end != -1) {
					String attText = text.substring(begin + 1, end);
					if (attText.indexOf("</ref>") == -1) {
						start = end + 2;
						begin = text.indexOf("<ref", start);
						continue;
					} else {
						end = text.indexOf("</ref>", begin + 1);
						start = end + 6;
						begin = text.indexOf("<ref", start);
						continue;
					}
				} else {
					end = text.indexOf("</ref>", begin + 1);
					// An opening "<ref" with neither closer after it is kept, together with
					// everything after it.
					if (end == -1) { start = begin; break; }
					start = end + 6;
					begin = text.indexOf("<ref", start);
				}
			}
			if (start < text.length()) {
				res += text.substring(start, text.length());
			}
			return res;
		}
		
		/**
		 * remove lines starting with garbage: *, {{, }}, [[, <!--, |
		 */
		private String removeNoiseLines(String text) {
			// Drops lines that start with markup markers and keeps the rest, each followed by
			// "\n".
			String res = "";
			for (String line : text.split("\n")) {
				if (line.startsWith("*")) continue;
				if (line.startsWith("{{")) continue;
				if (line.startsWith("}}")) continue;
				if (line.startsWith("[[")) continue;
				if (line.startsWith("<!--")) continue;
				if (line.startsWith("|") || line.startsWith(" |")) continue;
				res+= line + "\n";
			}
			return res;
		}
		
		/**
		 * Read by map once the worker thread has ended.
		 */
		public List<String> getPatterns() {
			return patterns;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * preprocess each line
	 */
	private static String cleanText(String line) {
		// Lines starting with two spaces, "{" or "!" become empty. The caller still adds their
		// "\n".
		if (line.startsWith("  ")) return "";
		if (line.startsWith("{")) return "";
		if (line.startsWith("!")) return "";
		
		String cleanText = "";
		int start = 0;
		// Removes each {{...}} that closes on the same line, pairing each "{{" with the next "}}".
		// "Born {{circa}} 1900" becomes "Born  1900". With no closing "}}", the rest of the line
		// is kept.
		int begin = line.indexOf("{{", start);
		while (begin != -1) {
			int end = line.indexOf("}}", begin + 1);
			if (end == -1) break;
			cleanText += line.substring(start, begin);
			start = end + 2;
			begin = line.indexOf("{{", start);
		}
		cleanText += line.substring(start);
		// Drops remaining HTML-style tags, then decodes entities. Decoding comes last so that
		// escaped angle brackets in the text are not removed as tags.
		cleanText = removeTags(cleanText);
		cleanText = StringEscapeUtils.unescapeHtml(cleanText);
		return cleanText;
	}
	
	/**
	 * replace all the '<content>' with empty string 
	 */
	private static String removeTags(String s) {
		// Drops every character from '<' through the next '>', both included. "a<b>c" becomes
		// "ac". An unclosed '<' drops the rest of the string.
		String o = "";
		boolean append = true;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '<') {
				append = false;
			}
			if (append == true) {
				o += s.charAt(i);
			}
			if (s.charAt(i) == '>') {
				append = true;
			}
		}
		return o;
	}
	
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaParsedRelationExtractionV2(), args));
	}
	
	/**
	 * defininig a THREAD which will be used to generate the parse tree of the sentence using parallel threads
	 *
	 */
	private static class PThread extends Thread {
		/**
		 * Shared with the other PThreads of a page. Writes to it are synchronized on the map
		 * itself.
		 */
		private TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree;
		private BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue;
		private MaltParserService parser;
		
		public PThread(TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree, BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue, MaltParserService parser) {
			this.sentenceId2parsedTree = sentenceId2parsedTree;
			this.rawWordQueue = rawWordQueue;
			this.parser = parser;
		}
		
		/**
		 * Takes sentences from the queue until it is empty or the thread is interrupted. A
		 * sentence that fails to parse is printed and gets no entry, so createFactorGraph skips
		 * it.
		 */
		public void run() {
			while (!isInterrupted()) {
				Pair<Integer, List<Token>> rawWords = rawWordQueue.poll();
				if (rawWords == null) break;
				try {
				// The returned map is keyed by pairs of sentence-relative token indices and holds
				// dependency labels.
				Map<Pair<Integer, Integer>, String> parsedGraph = MaltParserWrapper.getParsedInfo(rawWords.second(), parser);
				synchronized (sentenceId2parsedTree) {
					sentenceId2parsedTree.put(rawWords.first(), parsedGraph);
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * extract relations between two entities (mentions)
	 * @return an array with the pattern linking two entity mentions, or null if there is none
	 */
	public static String[] getRelation(Pair<Integer, Integer> pi, Pair<Integer, Integer> pj, Map<Pair<Integer, Integer>, String> parsedGraph, int numTokens, int beginToken, Tokens allTokens, int limitPathLength) {
		// The token-distance cap is applied in the right-to-left branch only.
		int tokenLengthThreshold = 40;
		
		// Overlap check with half-open ends, compared with <=. For example, (3,5) and (4,6)
		// overlap, and adjacent spans such as (3,5) and (5,6) also return null.
		if (pi.first() <= pj.first() && pj.first() <= pi.second()) return null;
		if (pj.first() <= pi.first() && pi.first() <= pj.second()) return null;
		
		// The suffix "::l" marks that the first span starts before the second, and "::r" the
		// reverse. It is appended to the relation without a space.
		String direction = "::";
		direction += pi.first() < pj.first() ? "l" : "r";
		// Indexes every edge whose label ends in "obj" by its first key element, so object tokens
		// attached to a path node can be added to the pattern.
		TIntObjectHashMap<TIntHashSet> objectInfo = new TIntObjectHashMap<TIntHashSet>();
		for (Pair<Integer, Integer> p : parsedGraph.keySet()) {
			String relation = parsedGraph.get(p);
			if (relation.endsWith("obj")) {
				TIntHashSet set = objectInfo.get(p.first());
				if (set == null) {
					set = new TIntHashSet();
					objectInfo.put(p.first(), set);
				}
				set.add(p.second());
			}
		}
		
		int shortestDistance = Integer.MAX_VALUE;
		int []shortestPath = null;
		// Tries every token pair across the two spans and keeps the shortest path. Spans are
		// global token ids and are shifted by beginToken to sentence-relative indices.
		if (direction.endsWith("l")) {
			for (int u = pi.first(); u < pi.second(); u++) {
				for (int v = pj.first(); v < pj.second(); v++) {
					int []path = getBoundedShortestPath(parsedGraph, numTokens, u - beginToken, v - beginToken);
					if (path != null && shortestDistance > path.length) {
						shortestDistance = path.length;
						shortestPath = path;
					}
				}
			}
		} else {
			for (int u = pj.first(); u < pj.second(); u++) {
				for (int v = pi.first(); v < pi.second(); v++) {
					if (Math.abs(u-v) > tokenLengthThreshold) continue;
					int []path = getBoundedShortestPath(parsedGraph, numTokens, u - beginToken, v - beginToken);
					if (path != null && shortestDistance > path.length) {
						shortestDistance = path.length;
						shortestPath = path;
					}
				}
			}
		}
		// Walks the path one edge at a time. Each step adds the label suffix after ':', the next
		// inner node as original::POS::lemma, and any object tokens. For a path [u, w, v] with w
		// "founded", no objects and no IN/TO after w, the result is "founded::VBD::found", which
		// becomes "founded::VBD::found::l" unless v's lemma passes the English-word check.
		String relation = "";
		if (shortestPath != null && shortestPath.length <= limitPathLength) {
			for (int t = 0; t < shortestPath.length - 1; t++) {
				String rel = parsedGraph.get(new Pair<Integer, Integer>(shortestPath[t], shortestPath[t + 1]));
				int direct = 0;
				// The edge may be stored with its ends reversed. direct = 1 records that, so the
				// verb side below is taken from the other end.
				if (rel == null) {
					rel = parsedGraph.get(new Pair<Integer, Integer>(shortestPath[t + 1], shortestPath[t]));
					direct = 1;
				}
				
				String additionalInfo = "";
				String preposition = "";
				
				// Labels of the form "prep:in" give "in". Labels without ':' add nothing here.
				int index = rel.indexOf(":");
				if (index != -1) {
					preposition = rel.substring(index + 1);
				}
				
				
				boolean prev = true;
				if (objectInfo.containsKey(shortestPath[t])) {
					TIntHashSet set = objectInfo.get(shortestPath[t]);
					int verb = direct == 0 ? shortestPath[t] : shortestPath[t + 1];
					for (int z : set.toArray()) {
						// Path neighbours are not added again as objects. When more than two
						// objects exist and some object text has already been collected,
						// "to::TO::to" is added and the scan stops.
						if (z == shortestPath[t] || z == shortestPath[t + 1]) {
							if (set.size() > 2 && !additionalInfo.equalsIgnoreCase("")) {
								additionalInfo += "to::TO::to ";
								break;
							} else {
								continue;
							}
						}
						String tmpRel = parsedGraph.get(new Pair<Integer, Integer>(verb, z));
						if (tmpRel == null || tmpRel.endsWith("obj") == false) continue;
						
						// When an object token comes before the next path node, prev becomes false
						// and the object text is placed before the preposition and lemma.
						if (z < shortestPath[t + 1]) {
							prev = false;
						}
						
						additionalInfo += allTokens.getToken(z+beginToken).getOriginal()+"::"+allTokens.getToken(z+beginToken).getPOS()+"::"+allTokens.getToken(z+beginToken).getLemma()+" ";
						
						
						// A following IN or TO token is added only when it lies strictly between
						// the two spans.
						if (z + beginToken + 1 < allTokens.size() && (pi.second() <= z + 1 + beginToken && z + 1 + beginToken < pj.first() || pj.second() <= z + 1 + beginToken && z + 1 + beginToken < pi.first())) {
							String posTag = allTokens.getToken(z+beginToken+1).getPOS();
							if (posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO")) {
								additionalInfo += allTokens.getToken(z+beginToken+1).getOriginal()+"::"+allTokens.getToken(z+beginToken+1).getPOS()+"::"+allTokens.getToken(z+beginToken+1).getLemma()+" ";
							}
						}							
					}
					if (additionalInfo.length() > 0) {
						additionalInfo = additionalInfo.substring(0, additionalInfo.length()- 1);
					}
				}
				
				// Only inner path nodes contribute their token. The last node is handled after the
				// loop.
				String lema = t + 1 < shortestPath.length - 1 ? allTokens.getToken(shortestPath[t+1]+beginToken).getOriginal()+"::"+allTokens.getToken(shortestPath[t+1]+beginToken).getPOS()+"::"+allTokens.getToken(shortestPath[t+1]+beginToken).getLemma() : "";
				
				
				if (shortestPath[t+1] + beginToken < allTokens.size() - 1) {
					int z = shortestPath[t+1];
					String posTag = allTokens.getToken(z+beginToken+1).getPOS();
					if (posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO")) {
						if (t + 1 < shortestPath.length - 1) {
							// Adds the preposition after an inner node unless that preposition is
							// itself the next path node, and only when it lies between the two
							// spans.
							if (z + 1 != shortestPath[t + 2] && (pi.second() <= z + 1 + beginToken && z + 1 + beginToken < pj.first() || pj.second() <= z + 1 + beginToken && z + 1 + beginToken < pi.first())) {
								lema += " "+allTokens.getToken(z+beginToken+1).getOriginal()+"::"+allTokens.getToken(z+beginToken+1).getPOS()+"::"+allTokens.getToken(z+beginToken+1).getLemma()+" ";
							}
						}
					}
				}
				if (prev) {
					relation += preposition + " " + lema +" "+additionalInfo+" ";
				} else {
					relation += additionalInfo +" "+preposition+" "+lema+" ";
				}
			}
			// The concatenation leaves runs of blanks. Collapsing them makes a path with no
			// labels, tokens or objects an empty string, which yields null.
			relation = removespaces(relation);
			if (relation.equalsIgnoreCase("")) return null;
			
			// The final path node, usually inside the second mention, is added only when
			// DataStore.isEnglishWord accepts its lowercased lemma, along with a following
			// in-between IN/TO token.
			if (DataStore.isEnglishWord(allTokens.getToken(shortestPath[shortestPath.length - 1]+beginToken).getLemma().toLowerCase())) {
				relation += " " + allTokens.getToken(shortestPath[shortestPath.length - 1]+beginToken).getOriginal()+"::"+allTokens.getToken(shortestPath[shortestPath.length - 1]+beginToken).getPOS()+"::"+allTokens.getToken(shortestPath[shortestPath.length - 1]+beginToken).getLemma();
				
				int z = shortestPath[shortestPath.length - 1];
				if (pi.second() <= z + 1 + beginToken && z + 1 + beginToken < pj.first() || pj.second() <= z + 1 + beginToken && z + 1 + beginToken < pi.first()) {
					String posTag = allTokens.getToken(z+beginToken+1).getPOS();
					if (posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO")) {
						relation += " "+allTokens.getToken(z+beginToken+1).getOriginal()+"::"+allTokens.getToken(z+beginToken+1).getPOS()+"::"+allTokens.getToken(z+beginToken+1).getLemma()+" ";
					}
				}
			}
			
			// If the last two space-separated tokens are equal, the last one is dropped once: "x a
			// a" becomes "x a".
			String []tmp = relation.split(" ");
			if (tmp.length > 2) {
				if (tmp[tmp.length-1].equalsIgnoreCase(tmp[tmp.length-2])) {
					relation = relation.substring(0, relation.length() - tmp[tmp.length-1].length()-1);
				}
			}
			return new String[]{relation+direction};
		}
		// Null when no path connects the spans or the path is longer than limitPathLength.
		return null;
	}
	
	/**
	 * Returns false when the token at v starts with a capital or digit or is "'s" or "of", or when
	 * the token before u starts with a capital. Otherwise it returns true.
	 */
	public static boolean isFulfilNounPhrase(Map<Pair<Integer, Integer>, String> parsedGraph, int u, int v, Tokens tokens) {
		String token = null;
		int i = v;
		
		if (i < tokens.size()) {
			token = tokens.getToken(i).getOriginal();
			if (isUpperOrNumber(token)) {
				return false;
			}
			if (token.equalsIgnoreCase("'s") || token.equalsIgnoreCase("of")) {
				return false;
			}				
		}
		i = u - 1;
		if (i >= 0) {
			token = tokens.getToken(i).getOriginal();
			if (isUpperCase(token)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks only the first character, for ASCII A–Z. An empty string throws
	 * StringIndexOutOfBoundsException from charAt.
	 */
	private static boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		if (ch >= 'A' && ch <= 'Z') {
			return true;
		}
		return false;
	}
	
	/**
	 * Like isUpperCase, but also accepts an ASCII digit as the first character.
	 */
	private static boolean isUpperOrNumber(String s) {
		char ch = s.charAt(0);
		if (ch >= 'A' && ch <= 'Z' || ch >= '0' && ch <= '9') {
			return true;
		}
		return false;
	}
	
	/**
	 * Collapses each run of spaces to one space and trims the ends: "a   b " becomes "a b".
	 */
	private static String removespaces(String relation) {
		String res = "";
		for (int i = 0; i < relation.length(); ) {
			char ch = relation.charAt(i);
			int j = 1;
			if (ch == ' ') {
				while (i + j < relation.length()) {
					char nc = relation.charAt(i + j);
					if (nc != ' ') break;
					j++;
				}
			}
			res+=ch;
			i+=j;
		}
		return res.trim();
	}
	
	/**
	 * Breadth-first search over the parse edges, taken in both directions, across
	 * sentence-relative indices 0 to size-1. The result lists the nodes from beginToken to
	 * endToken. Out-of-range ends return null. Because trace[beginToken] stays -1, beginToken ==
	 * endToken also returns null.
	 */
	private static int[] getBoundedShortestPath(Map<Pair<Integer, Integer>, String> parsedGraph, int size, int beginToken, int endToken) {
		if (beginToken < 0 || beginToken >= size) return null;
		if (endToken < 0 || endToken >= size) return null;
		
		Queue<Integer> queue = new LinkedList<Integer>();
		queue.add(beginToken);
		TIntHashSet alreadyChecked = new TIntHashSet();
		alreadyChecked.add(beginToken);
		// trace holds each node's predecessor (-1 when unvisited), and len holds the node count of
		// the path that reaches it. The start node counts as 1.
		int []trace = new int[size];
		int []len = new int[size];
		for (int i = 0; i < trace.length; i++) trace[i] = -1;
		len[beginToken] = 1;
		
		while (queue.isEmpty() == false) {
			int currentToken = queue.poll();
			if (currentToken == endToken) break;
			for (int i = 0; i < size; i++) {
				
				Pair<Integer, Integer> pair = new Pair<Integer, Integer>(currentToken, i);
				if (parsedGraph.containsKey(pair)) {
					if (alreadyChecked.contains(i)) continue;
					// Only nodes between the two ends, both included, are visited. With ends 2 and
					// 6, node 7 gives 5 * 1 > 0 and is skipped, while node 4 gives 2 * -2 < 0 and
					// is kept.
					if ((i - beginToken)*(i - endToken) > 0) continue;
					queue.add(i);
					trace[i] = currentToken;
					len[i] = len[currentToken] + 1;
					alreadyChecked.add(i);
				}
				
				// Checks the edge stored in the other direction, so edge direction does not matter
				// for reachability.
				pair = new Pair<Integer, Integer>(i, currentToken);
				if (parsedGraph.containsKey(pair)) {
					if (alreadyChecked.contains(i)) continue;
					if ((i - beginToken)*(i - endToken) > 0) continue;
					queue.add(i);
					trace[i] = currentToken;
					len[i] = len[currentToken] + 1;
					alreadyChecked.add(i);
				}
			}
		}
		if (trace[endToken] == -1) return null;
		
		
		// len[endToken] equals the number of nodes on the traced path. The backward walk fills res
		// end-first, and the loop after it reverses res into start-first order.
		int []res = new int[len[endToken]];
		int vt = 0;
		int tmp = endToken;
		while (tmp != -1) {
			res[vt++] = tmp;
			tmp = trace[tmp];
		}
		int []path = new int[res.length];
		for (int i = res.length - 1; i >= 0; i--) {
			path[res.length - i - 1] = res[i];
		}
		return path;
	}
	
	/**
	 * Collects numToken consecutive tokens starting at the global index beginToken, in order.
	 * These are the tokens of one sentence as passed to the parser.
	 */
	public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens) {
		List<Token> labels = new ArrayList<Token>();
		for (int i = 0; i < numToken; i++) {
			labels.add(allTokens.getToken(beginToken + i));
		}
		return labels;
	}
}
