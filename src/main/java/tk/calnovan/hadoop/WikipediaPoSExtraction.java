/*
 * Runs a map-only Hadoop job over a Wikipedia XML dump and emits, for each article whose title has
 * a known gender, one line per sentence: word::POS::lemma tokens plus labeled token spans. The
 * command-line run() sets up the job, and MyMapper.setup loads the static lookup tables from HDFS
 * before any map call reads them. Each map call hands the page to a MyRun on its own thread,
 * bounded by timeout. MyRun strips wiki markup and turns links into named spans. It then splits
 * sentences and marks links, the subject's name tokens and the gender pronoun, and map writes the
 * collected patterns keyed by pattern with the page title as value.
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
import java.util.List;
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

import tk.garsara.Mention;
import tk.garsara.Name;

/**
 * extract relation between entity
 */

public class WikipediaPoSExtraction extends Configured implements Tool {

  /**
   * Per-page mapper; setup must finish before map runs, because map reads the static title2entity
   * and entity2gender tables that setup fills.
   */
  private static class MyMapper extends
      Mapper<LongWritable, WikipediaPage, Text, Text> {

    public void setup(Context context) {
      // Reads one title per line and stores it with underscores turned into spaces.
      Path path = new Path("/user/pipeline/articles");
      articles = new HashSet<String>();
      try {
        // The file system comes from a fresh default Configuration rather than from the task
        // context's configuration.
        FileSystem filesystem = FileSystem.get(new Configuration());
        BufferedReader buffReader = new BufferedReader(
            new InputStreamReader(filesystem.open(path)));
        String line;
        while ((line = buffReader.readLine()) != null) {
          articles.add(line.replaceAll("_", " "));
        }
        buffReader.close();

        // Read gender
        entity2gender = new TObjectIntHashMap<String>();
        title2entity = new HashMap<String, String>();
        filesystem = FileSystem.get(new Configuration());
        buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/pipeline/genderFacts"))));
        line = null;
        String[] fields;
        while ((line = buffReader.readLine()) != null) {
          fields = line.split("\t");
          // Each line is tab-separated; only a second field equal to "<male>" (any case) gives 1,
          // every other value gives 0. For example "<X_Y>\t<male>" yields entity "X_Y", gender 1
          // and title key "X Y".
          int gender = fields[1].equalsIgnoreCase("<male>")? 1 : 0; // 1 = male, 0 = female
          String entity = fields[0].substring(1, fields[0].length() - 1);
          entity2gender.put(entity, gender);
          // Maps the spaced title form to the underscore entity so page titles can be looked up; a
          // repeated entity overwrites its earlier gender and title entry.
          title2entity.put(entity.replaceAll("_", " "), entity);
        }
        buffReader.close();
       

        // read malt-parser model and put to local filesystem
        InputStream inputStream = filesystem.open(
            new Path("/user/pipeline/malt-parser/engmalt.linear-1.7.mco"))
            .getWrappedStream();
        // Copies the parser model into the task's working directory in 1024-byte chunks until read
        // returns -1.
        OutputStream outputStream = new FileOutputStream(new File(
            "./engmalt.linear-1.7.mco"));
        int read = 0;
        byte[] bytes = new byte[1024];
        while ((read = inputStream.read(bytes)) != -1) {
          outputStream.write(bytes, 0, read);
        }
        inputStream.close();
        outputStream.close();
        
      } catch (Exception e) {
        // Any I/O or parse failure aborts the task instead of leaving the tables half-filled.
        throw new RuntimeException(e);
      }
    }

    @Override
    public void map(LongWritable key, WikipediaPage wikiPage, Context context)
        throws IOException, InterruptedException {
      // Non-article pages produce no output.
      if (wikiPage.isArticle()) {
        // Line breaks inside the title are collapsed to one space so it can match the keys built
        // in setup.
        String title = wikiPage.getTitle().replaceAll("[\\r\\n]+", " ");
        String page;
        try {
          page = wikiPage.getRawXML();
        } catch (Exception e) {
          // A page whose raw XML cannot be read is skipped without output.
          return;
        }

        // only process entities with a known gender
        MyRun run = null;
        if (title2entity.containsKey(title)) {
          // Gender is looked up by the underscore entity form, which title2entity supplies for the
          // spaced title.
          run = new MyRun(page, title, entity2gender.get(title2entity.get(title)));
          Thread thread = new Thread(run);
          thread.start();
          try {
            // Waits at most timeout ms. A still-running thread is interrupted and then joined
            // without a limit. createFactorGraph checks the interrupt flag between sentences, so
            // it stops after the current sentence, and the patterns found so far are still written
            // below.
            thread.join(timeout);
          } catch (Exception e) {
            e.printStackTrace();
          }
          
          if (thread.isAlive()) {
            thread.interrupt();
            thread.join();
          }

          // One output record per pattern: the key is the tagged sentence with its spans, and the
          // value is the page title with spaces.
          for (String pattern : run.getPatterns()) {
            context.write(new Text(pattern), new Text(run.getName()));
          }
          return;
        }
      }
    }
  }

  /**
   * In milliseconds: 300000 ms = 5 minutes per page.
   */
  public static long timeout = 300000; // 5m

  // max length sentence (number of words)
  public static int lengthThreshold = 100;

  /**
   * Static state shared by every map call in the task JVM; filled once in setup.
   */
  private static Set<String> articles;
  private static TObjectIntHashMap<String> entity2gender;
  private static HashMap<String, String> title2entity;

  private static final String INPUT_OPTION = "input";
  private static final String OUTPUT_OPTION = "output";

  /**
   * Parses -input and -output; if either is missing it prints usage plus the generic Hadoop
   * options and returns -1.
   */
  @SuppressWarnings("static-access")
  public int run(String[] args) throws Exception {

    Options options = new Options();

    options
        .addOption(OptionBuilder.withArgName("path").hasArg()
            .withDescription("XML dump file").create(INPUT_OPTION));
    options
        .addOption(OptionBuilder.withArgName("path").hasArg()
            .withDescription("output path").create(OUTPUT_OPTION));

    CommandLine cmdline = null;
    CommandLineParser parser = new GnuParser();
    try {
      cmdline = parser.parse(options, args);
    } catch (ParseException exp) {
      System.err.println("Error parsing command line: " + exp.getMessage());
      return -1;
    }

    if (!cmdline.hasOption(INPUT_OPTION) || !cmdline.hasOption(OUTPUT_OPTION)) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp(this.getClass().getName(), options);
      ToolRunner.printGenericCommandUsage(System.out);
      return -1;
    }

    String inputPath = cmdline.getOptionValue(INPUT_OPTION);
    String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

    // Only a mapper is configured; the input format delivers one WikipediaPage per record.
    Job job = Job.getInstance(super.getConf(), "extract relations");
    job.setJarByClass(WikipediaPoSExtraction.class);
    job.setMapperClass(MyMapper.class);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setInputFormatClass(WikipediaPageInputFormat.class);

    FileInputFormat.addInputPath(job, new Path(inputPath));
    FileOutputFormat.setOutputPath(job, new Path(outputPath));

    // The process exits here with 0 on job success and 1 on failure, so the return below is not
    // reached.
    System.exit(job.waitForCompletion(true) ? 0 : 1);
    return 0;
  }

  /**
   * Holds one page and its subject; run() fills patterns, which map reads only after the thread
   * has ended.
   */
  public static final class MyRun implements Runnable {
    private String html;
    private String entity;
    private int gender;
    private List<String> patterns = new ArrayList<String>();
    private String name;

    public MyRun(String html, String name, int gender) {
      this.html = html;
      this.name = name;
      // The underscore form of the title is the label written into each subject span.
      this.entity = name.replaceAll(" ", "_");
      this.gender = gender;
    }

    public void run() {
      // A null, empty or redirect text ends the run with no patterns.
      String text = FileLines
          .readBetween(html, "<text xml:space=\"preserve\">", "</text>");
      if (text == null || text.isEmpty() || text.startsWith("#REDIRECT [[")) {
        // either the page is an article, but it contains no text or
        // it is a redirect.
        return;
      }

      // cut off trailing sections
      int index = text.indexOf("==See also==");
      // Everything from the first "==See also==" onward is dropped, and the same is then done for
      // "==Publications==".
      if (index != -1) {
        text = text.substring(0, index);
      }

      index = text.indexOf("==Publications==");
      if (index != -1) {
        text = text.substring(0, index);
      }

      // Unescaping first turns escaped ref markup in the raw XML into real "<ref" tags, which
      // removeRefTags then finds.
      text = StringEscapeUtils.unescapeHtml(text);
      text = removeRefTags(text);
      text = removeNoiseLines(text);

      // Each line is cleaned on its own; lines that cleanText empties still keep their newline, so
      // the line structure is kept.
      String cleantext = "";
      for (String line : text.split("\n")) {
        cleantext += cleanText(line) + "\n";
      }

      createFactorGraph(cleantext);
    }
    
    /**
     * Links are turned into names with character offsets in the final text. The whole text is
     * tokenized and tagged once, and the Stanford splitter supplies only sentence lengths. Those
     * lengths are used as counts into the MPI token list, so both tokenizers must yield the same
     * tokens in the same order.
     */
    private void createFactorGraph(String text) {
      List<String> sentences = new ArrayList<String>();
      BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue = new LinkedBlockingQueue<Pair<Integer, List<Token>>>();      
      TIntIntHashMap sentenceId2offset = new TIntIntHashMap();
      TIntIntHashMap sentenceId2beginToken = new TIntIntHashMap();
      TIntIntHashMap sentenceId2numTokens = new TIntIntHashMap();
      
      Pair<String, List<Name>> annotated = getAnnotations(text);
      String cleanText = annotated.first;
      List<Name> annotations = annotated.second; 
      
      // create Mention in subject
      Mention centerMention = new Mention();
      // The subject mention is the entity with underscores as spaces, cut at the first "(" and
      // trimmed: "X_Y_(Z)" becomes "X Y".
      centerMention.setCharOffset(-1);
      String mentionStr = entity.replace("_", " ");
      int index = mentionStr.indexOf("(");
      if (index != -1) {
      	mentionStr = mentionStr.substring(0, index);
      }
      mentionStr = mentionStr.trim();
      centerMention.setMention(mentionStr);      
      centerMention.setGroundTruth(entity);
      
      // use tokenizer and pos from MPI
      Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText, Tokenizer.type.pos, true);
      Reader reader = new StringReader(cleanText);
      DocumentPreprocessor dp = new DocumentPreprocessor(reader);
      Iterator<List<HasWord>> it = dp.iterator();      
      int tokenId = 0;      
      int senId = 0;
      while (it.hasNext()) {
        List<HasWord> senList = it.next();
        int beginToken = tokenId;
        
        // split sentence more accurate if necessary        
        for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
          String textInBetween = cleanText.substring(allTokens.getToken(i).getEndIndex(), allTokens.getToken(i+1).getBeginIndex());

          if (textInBetween.indexOf("\n") != -1) {
            // check if token i+1 starts with an upper letter
            char firstChar = allTokens.getToken(i+1).getOriginal().charAt(0);
            if ('A' <= firstChar && firstChar <= 'Z') {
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
        
        // last sentence
        String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(),
        		allTokens.getToken(tokenId + senList.size() - 1).getEndIndex());
        sentences.add(senText);
        sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
        sentenceId2beginToken.put(senId, beginToken);
        sentenceId2numTokens.put(senId, tokenId + senList.size() - beginToken);
        List<Token> labels = getTokens(beginToken, tokenId + senList.size() - beginToken, allTokens);
        rawWordQueue.add(new Pair<Integer, List<Token>>(senId, labels));
        
        senId++;
        tokenId += senList.size();
      }
      
      // process each sentence
      int nameId = 0;          
      TIntHashSet alreadyChecked = new TIntHashSet();
      // Stops early once the thread is interrupted by the timeout in map.
      for (senId = 0; senId < sentences.size() && !Thread.currentThread().isInterrupted(); senId++) {
        int beginToken = sentenceId2beginToken.get(senId);
        int numTokens = sentenceId2numTokens.get(senId);

        // Sentences longer than lengthThreshold tokens are skipped; nameId is still advanced
        // correctly by the skip loop of the next sentence.
        if (numTokens > lengthThreshold) {
        	continue;
        }

        // get pos sentence
        String info = "";
        String posSentence = "";
        // Builds "word::POS::lemma" items joined by single spaces; the trailing space is removed
        // below.
        for (int i = beginToken; i < beginToken + numTokens; i++) {
          Token token = allTokens.getToken(i);
          posSentence += token.getOriginal() + "::" + token.getPOS() + "::"
              + token.getLemma() + " ";
        }
        if (posSentence.length() > 1) {
          posSentence = posSentence.substring(0, posSentence.length() - 1);
        }
        
        String sentence = sentences.get(senId);
        int sentenceOffset = sentenceId2offset.get(senId);
        
        // skip all annotations that occur before the sentence
        while (nameId < annotations.size() && annotations.get(nameId).getOffset() < sentenceOffset) {
          nameId++;
        }

        // Get all annotations that occur in the sentence
        int endNameId = nameId;
        // Takes names whose offset lies in [sentenceOffset, sentenceOffset + sentence length).
        while (endNameId < annotations.size() && annotations.get(endNameId).getOffset() < sentenceOffset + sentence.length()) {
          endNameId++;
        }

        // map start token for each annotation
        TIntObjectHashMap<Pair<Integer, Integer>> mention2tokenBoundary = new TIntObjectHashMap<Pair<Integer, Integer>>();
        List<Mention> mentionList = new ArrayList<Mention>();
        for (int i = nameId; i < endNameId; i++) {
          Mention mention = new Mention();
          mention.setMention(annotations.get(i).getName());
          mention.setCharOffset(annotations.get(i).getOffset());
          mention.setGroundTruth(annotations.get(i).getGroundTruth());
          mentionList.add(mention);

          // map token 
          int firstToken = beginToken;
          // firstToken is the first token, from beginToken on, that begins at or after the mention
          // offset. endToken is the first token beginning at or after offset + length, giving the
          // span [firstToken, endToken). For example, a mention at 40 of length 12 over tokens
          // beginning at 40, 46 and 53 spans the first two tokens.
          while (firstToken < allTokens.size() && allTokens.getToken(firstToken).getBeginIndex() < mention.getCharOffset()) {
          	firstToken++;
          }
          
          int endToken = firstToken;
          while (endToken < allTokens.size() && allTokens.getToken(endToken).getBeginIndex() < mention.getCharOffset() + mention.getMention().length()) {
          	endToken++;
          }
          
          mention2tokenBoundary.put(i, new Pair<Integer, Integer>(firstToken, endToken));
          
          // Tokens covered by links are excluded from the subject-name and pronoun matching below;
          // indices are global, so the set is never confused across sentences.
          for (int j = firstToken; j < endToken; j++) {
            alreadyChecked.add(j);
          }
          
          // Each span is written as "start::end::target", with start and end relative to the
          // sentence and end exclusive.
          info += Integer.toString(firstToken - beginToken) + "::" + Integer.toString(endToken - beginToken) + 
          		"::" + mention.getGroundTruth() + " ";
        }        
        // check names, genders with the name of subject
        Set<String> nameToks = new HashSet<String>();
        // nameToks holds the PTB tokens of the subject mention that begin with A–Z, for example
        // "X" and "Y" from "X Y".
        for (Word word : PTBTokenizer.factory()
            .getTokenizer(new StringReader(centerMention.getMention()))
            .tokenize()) {
          if (isUpperCase(word.word())) {
            nameToks.add(word.word());
          }
        }

        // The match is case-insensitive, so "he", "He" and "HE" all match for gender 1.
        String pronounLower = gender == 1 ? "he" : "she";
        String pronounUpper = gender == 1 ? "He" : "She";
        
        int i = beginToken;
        while (i < beginToken + numTokens) {
          if (alreadyChecked.contains(i)) {
            i++;
            continue;
          }

          Token word = allTokens.getToken(i);
          // Collects the run [i, j) of consecutive name tokens. The run is labeled with the entity
          // only when neither neighbour token checked is capitalized, and i then jumps past the
          // run in both cases.
          if (nameToks.contains(word.getOriginal())) {
            int j = i + 1;
            while (j < beginToken + numTokens && nameToks.contains(allTokens.getToken(j).getOriginal())) {
              j++;
            }

            // skip name tokens next to other capitalized tokens
            if ((i > 0 && isUpperCase(allTokens.getToken(i-1).getOriginal()))
            		|| (i < beginToken + numTokens - 1 && isUpperCase(allTokens.getToken(i+1).getOriginal()))) {
            	
            } else {
            	info += Integer.toString(i - beginToken) + "::" + Integer.toString(j - beginToken) + "::" + entity + " ";
            }
            i = j;
            continue;
          } else if (word.getOriginal().equalsIgnoreCase(pronounLower)
              || word.getOriginal().equalsIgnoreCase(pronounUpper)) {
            // A pronoun gives a one-token span labeled with the subject entity.
            info += Integer.toString(i - beginToken) + "::"
            		+ Integer.toString(i + 1 - beginToken) + "::" + entity + " ";           
          }
          i++;
        }

        // Drops the trailing space; only sentences with at least one span produce a "tagged
        // sentence TAB spans" pattern.
        if (info.length() > 1) {
          info = info.substring(0, info.length() - 1);
        }

        if (info.length() > 1) {
          patterns.add(posSentence + "\t" + info);
        }
      }
    }

    // replace wiki links by their anchor text and record them as names
    private Pair<String, List<Name>> getAnnotations(String cleantext) {
      int offset = 0;
      String text = "";
      List<Name> names = new ArrayList<Name>();

      for (String line : cleantext.split("\n")) {
        // extract mentions
        int start = 0;
        int begin = line.indexOf("[[", start);

        while (begin != -1) {
          int end = line.indexOf("]]", begin + 1);

          if (end == -1) {
            break;
          }

          text += line.substring(start, begin);
          offset = text.length();
          String inner = line.substring(begin + 2, end);
          int pipeIndex = inner.indexOf("|");

          if (pipeIndex == -1) {
            text += inner;
            Name name = new Name(inner, offset);
            name.setGroundTruth(inner.replaceAll(" ", "_"));
            names.add(name);
          } else {
            text += inner.substring(pipeIndex + 1);
            Name name = new Name(inner.substring(pipeIndex + 1), offset);
            name.setGroundTruth(inner.substring(0, pipeIndex).replaceAll(" ", "_"));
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

    // drop list, template, link, comment and table lines
    private String removeNoiseLines(String text) {
      String res = "";
      for (String line : text.split("\n")) {
        if (line.startsWith("*") || line.startsWith("{{")
            || line.startsWith("}}") || line.startsWith("[[")
            || line.startsWith("<!--") || line.startsWith("|")
            || line.startsWith(" |")) {
          continue;
        }
        res += line + "\n";
      }
      return res;
    }

    // remove all ref tags and their inner text
    private String removeRefTags(String text) {
      String res = "";
      int start = 0;
      int begin = text.indexOf("<ref", start);
      while (begin != -1) {
        int end;

        res += text.substring(start, begin);
        // look for the simple case first
        end = text.indexOf("/>", begin);
        if (end != -1) {
          String attText = text.substring(begin + 1, end);
          // check whether a closing tag comes before the "/>"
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
          // look for the end tag
          end = text.indexOf("</ref>", begin + 1);
          if (end == -1) {
            start = begin;
            break;
          }
          start = end + 6;
          begin = text.indexOf("<ref", start);
        }
      }

      if (start < text.length())
        res += text.substring(start, text.length());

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
   * Lines starting with two spaces, "{" or "!" become empty. Otherwise each "{{" up to the first
   * following "}}" is removed, and an unclosed "{{" keeps the rest of the line. Tags are then
   * stripped and entities unescaped.
   */
  private static String cleanText(String line) {
    if (line.startsWith("  ") || line.startsWith("{") || line.startsWith("!")) {
      return "";
    }

    // remove templates (double curly braces)
    String cleanText = "";

    int start = 0;
    int begin = line.indexOf("{{", start);
    while (begin != -1) {
      int end;

      end = line.indexOf("}}", begin + 1);
      if (end == -1)
        break;

      cleanText += line.substring(start, begin);
      start = end + 2;
      begin = line.indexOf("{{", start);
    }
    cleanText += line.substring(start);

    cleanText = removeTags(cleanText);
    cleanText = StringEscapeUtils.unescapeHtml(cleanText);

    return cleanText;
  }

  /**
   * Drops each '<' through the next '>' inclusive; an unclosed '<' drops the rest. For example,
   * "a<b>c" becomes "ac".
   */
  private static String removeTags(String s) {
    String out = "";
    boolean append = true;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '<') {
        append = false;
      }

      if (append) {
        out += s.charAt(i);
      }

      if (s.charAt(i) == '>') {
        append = true;
      }
    }
    return out;
  }

  /**
   * ToolRunner applies generic Hadoop options to conf before calling run.
   */
  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    System.exit(ToolRunner.run(conf, new WikipediaPoSExtraction(), args));
  }
  
  /**
   * True only when the first character is ASCII A–Z, so accented capitals count as lowercase; an
   * empty string throws.
   */
  private static boolean isUpperCase(String s) {
  	char ch = s.charAt(0);
  	if (ch >= 'A' && ch <= 'Z') {
  		return true;
  	}
  	return false;
  	
  }
  
  /**
   * Returns numToken consecutive tokens starting at index beginToken, in order.
   */
  public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens) {
    List<Token> labels = new ArrayList<Token>();
    for (int i = 0; i < numToken; i++) {
      labels.add(allTokens.getToken(beginToken + i));
    }
    return labels;
  }
}
