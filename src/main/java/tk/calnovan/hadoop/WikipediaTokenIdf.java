/*
 * Runs a Hadoop MapReduce job that counts, for each lowercased token, how many Wikipedia article
 * pages in an XML dump contain it, and counts the articles under the key -DOCUMENT-. For each page
 * the mapper hands the raw XML and title to a MyRun worker on its own thread, waits up to the
 * shared static timeout, and then emits every token in the worker's set with the value 1. MyRun
 * cuts off trailing sections and strips ref tags, noise lines, templates and HTML tags from the
 * wiki text. It replaces link markup with the link's visible text and then tokenizes.
 * IntSumReducer adds up the ones, and run parses the input and output options and wires the job
 * together.
 */
package tk.calnovan.hadoop;

import edu.umd.cloud9.collection.wikipedia.WikipediaPage;
import edu.umd.cloud9.collection.wikipedia.WikipediaPageInputFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

import tk.garsara.Mention;
import tk.garsara.Name;

/**
 *
 * counts in how many wikipedia articles each lowercased token occurs;
 * the key -DOCUMENT- counts the articles themselves.
 *
 */
public class WikipediaTokenIdf extends Configured implements Tool{
  /**
   * Adds up every value for one key; since the mapper only ever emits 1, the sum is the number of
   * articles that produced the key. The single IntWritable field is reused for every key.
   */
  public static class IntSumReducer extends Reducer<Text,IntWritable,Text,IntWritable> {
    private IntWritable result = new IntWritable();
    @Override
    public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
      int sum = 0;
      for (IntWritable val : values) {
        sum += val.get();
      }
      result.set(sum);
      context.write(key, result);
    }
  }

  private static class MyMapper extends Mapper<LongWritable,WikipediaPage,Text,IntWritable> {
    public void setup(Context context) {
    }

    @Override
    public void map(LongWritable key,WikipediaPage p, Context context) throws IOException, InterruptedException {
      // Pages that are not articles emit nothing at all, so they are missing from the -DOCUMENT-
      // total as well.
      if (p.isArticle()) {
        String title=p.getTitle().replaceAll("[\\r\\n]+", " ");
        String page=null;
        try {
        	// If the raw XML cannot be read, the page is dropped without a document count.
        	page = p.getRawXML();
        }catch(Exception e) {
        	return;
        }
        
        MyRun run=null;
        
        run=new MyRun(page,title);
		// Running the cleaning and tokenizing on a separate thread lets a slow page be cut off
		// after timeout milliseconds instead of holding up the map task.
		Thread t = new Thread(run);
		t.start();		
		try {
			t.join(timeout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A worker still alive after the timed join is interrupted and then joined without limit.
		// The worker only checks the interrupt flag inside its token loop, so this join still
		// waits for any cleaning and tokenizer parsing in progress.
		if(t.isAlive()){
			t.interrupt();
			t.join();
		}
		// The set is read only after the worker has been joined, so every token it added is
		// visible. A page that timed out yields only the tokens gathered before the interrupt,
		// possibly none.
		Set<String> patterns=run.getPatterns();
		for(String pattern:patterns){
		    context.write(new Text(pattern), new IntWritable(1));
		}
		// Emitted for every article that got this far, even when MyRun found no text and its set
		// is empty.
		context.write(new Text("-DOCUMENT-"), new IntWritable(1));
      }
    }
  }

  /**
   * 5*60*1000 = 300000 ms, that is five minutes. The field is static, so every mapper in the JVM
   * uses the same value.
   */
  public static long timeout=5*60*1000;
  public static int lengthThreshold=100;

  private static final String INPUT_OPTION = "input";
  private static final String OUTPUT_OPTION = "output";

  @Override
  public int run(String[] args) throws Exception {
    // Both options take a path argument; if either is missing, usage is printed and -1 is returned
    // before any job is built.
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

    if (!cmdline.hasOption(INPUT_OPTION) || !cmdline.hasOption(OUTPUT_OPTION)) {
      HelpFormatter formatter = new HelpFormatter();
      formatter.printHelp(this.getClass().getName(), options);
      ToolRunner.printGenericCommandUsage(System.out);
      return -1;
    }

    String inputPath = cmdline.getOptionValue(INPUT_OPTION);
    String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);
    
    // No separate map output classes are set, so the Text/IntWritable output classes also serve as
    // the map output types. WikipediaPageInputFormat supplies the mapper's LongWritable key and
    // WikipediaPage value.
    Job job = Job.getInstance(super.getConf(), "extract relations");
    job.setJarByClass(WikipediaTokenIdf.class);

    job.setMapperClass(MyMapper.class);
    job.setReducerClass(IntSumReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(IntWritable.class);
    job.setInputFormatClass(WikipediaPageInputFormat.class);

    FileInputFormat.addInputPath(job, new Path(inputPath));
    FileOutputFormat.setOutputPath(job, new Path(outputPath));

    // Waits for the job with progress reporting, then ends the JVM with status 0 on success or 1
    // on failure.
    System.exit(job.waitForCompletion(true) ? 0 : 1);      
    return 0;
  }

  /**
   * Holds one page's raw XML and title. run fills patterns, and the mapper reads them through
   * getPatterns once the thread has finished. entity is the title with spaces turned into
   * underscores.
   */
  public static final class MyRun implements Runnable{
	private String html;
    private String entity;
    private Set<String> patterns;
	private String name;
	
	public MyRun(String html, String name){
		this.patterns=new HashSet<String>();
		this.html=html;
		this.name=name;
		this.entity=name.replaceAll(" ", "_");
	}
	
	public void run() {
		// Only the body between the preserve-space text tag and its closing tag is used. A null or
		// empty body, or one starting with a redirect link, leaves patterns empty.
		String text=FileLines.readBetween(html,"<text xml:space=\"preserve\">","</text>");
		if(text==null || text.isEmpty() || text.startsWith("#REDIRECT [["))
			return;
		// Text is cut at the first "==See also==" and then at the first "==Publications==", so
		// those sections and everything after them are dropped; "A\n==See also==\nB" becomes
		// "A\n".
		int index=text.indexOf("==See also==");
		if(index!=-1)
			text=text.substring(0,index);
		index=text.indexOf("==Publications==");
		if(index!=-1)
			text=text.substring(0,index);
		// Entities are decoded before ref removal, so encoded ref tags become literal "<ref" text
		// that removeRefTags can find. Whole noise lines go next, and each remaining line is
		// cleaned on its own.
		text=StringEscapeUtils.unescapeHtml(text);
		text=removeRefTags(text);
		text=removeNoiseLines(text);
		String cleantext="";
		for(String line:text.split("\n"))
			cleantext+=cleanText(line)+"\n";
		
		createFactorGraph(cleantext);
	}
	
	
	/**
	 * Resolves link markup with getAnnotations, tokenizes the result with POS tagging, and adds
	 * each token's original form, lowercased, to patterns. Repeated words collapse into a single
	 * set entry.
	 */
	private void createFactorGraph(String text) {
		Pair<String, List<Name>> annotated = getAnnotations(text);
		String cleanText = annotated.first;
		Mention centerMention = new Mention();
		centerMention.setCharOffset(-1);
		String mentionStr = entity.replace("_", " ");
		int index = mentionStr.indexOf("(");
		if (index != -1)
			mentionStr = mentionStr.substring(0, index);
		mentionStr = mentionStr.trim();
		centerMention.setMention(mentionStr);
		centerMention.setGroundTruth(entity);
		
		Tokens allTokens=TokenizerManager.parse("tmpFile", cleanText, Tokenizer.type.pos, true);
		for(Token token:allTokens){
			// This check is where the mapper's timeout interrupt takes effect; words added before
			// it remain in patterns.
			if(Thread.currentThread().isInterrupted())
				return;
			String word=token.getOriginal().toLowerCase();
			patterns.add(word);
		}

	}

	/**
	 * Replaces [[target|label]] with label and [[target]] with target. Each link is recorded as a
	 * Name at the offset where its visible text starts in the accumulated output, with the target,
	 * spaces made underscores, as ground truth. For example, a first line "See [[New York|NYC]]
	 * now" becomes "See NYC now", with Name("NYC", 4) and ground truth New_York.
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
				// An unclosed "[[" ends link handling for the line, and the rest is copied with
				// its brackets intact by the append after the loop.
				if (end == -1) {
					break;
				}
				text += line.substring(start, begin);
				offset = text.length();
				String tmp = line.substring(begin + 2, end);
				int vt = tmp.indexOf("|");
				if (vt == -1) {
					text += tmp;
					Name name=new Name(tmp, offset);
					name.setGroundTruth(tmp.replaceAll(" ", "_"));
					names.add(name);
				} else {
					text += tmp.substring(vt + 1);
					Name name=new Name(tmp.substring(vt + 1), offset);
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
	 * Drops lines that start with a bullet, template braces, link brackets, an HTML comment opener
	 * or a table pipe (with or without one leading space); "* item" and "[[Category:X]]" lines
	 * vanish. Each kept line gets a trailing newline.
	 */
	private String removeNoiseLines(String text){
		String res="";
		for(String line:text.split("\n")){
			if(line.startsWith("*") || line.startsWith("{{") || line.startsWith("}}") ||
					line.startsWith("[[") || line.startsWith("<!--") || line.startsWith("|") || 
					line.startsWith(" |"))
				continue;
			res+=line+"\n";
		}
		return res;
	}
	
	/**
	 * Cuts out ref tags. From each "<ref" it finds the next "/>". If no "</ref>" lies between
	 * them, the tag is self-closing and copying resumes after "/>"; otherwise it resumes after
	 * "</ref>". For example, "a<ref>x</ref>b<ref name=y/>c" gives "abc".
	 */
	private String removeRefTags(String text){
		int start=0;
		String res="";
		int begin=text.indexOf("<ref", start);
		while(begin!=-1){
			res+=text.substring(start,begin);
			int end=text.indexOf("/>", begin);
			if(end!=-1){
				String attText=text.substring(begin+1,end);
				if(attText.indexOf("</ref>")==-1){
					start=end+2;
				}else{
				end=text.indexOf("</ref>",begin+1);
				start=end+6;
				}
			}else{
				// With neither "/>" nor "</ref>" ahead, the loop stops with start at the "<ref",
				// so that tag and everything after it are appended unchanged below.
				end=text.indexOf("</ref>",begin+1);
				if(end==-1){
					start=begin;
					break;
				}
				start=end+6;
			}
			begin=text.indexOf("<ref", start);
		}
		if(start<text.length())
			res+=text.substring(start,text.length());
		return res;
	}
	
    /**
     * Returns the worker's own set, not a copy.
     */
    public Set<String> getPatterns(){
    	return this.patterns;
    }
    
    public String getName(){
    	return this.name;
    }
  }
  
  /**
   * Blanks lines that start with two spaces, "{" or "!". Otherwise it cuts each "{{" up to the
   * first following "}}", then removes tags and decodes entities. Nested templates leave their
   * tail: "a{{b{{c}}d}}e" becomes "ad}}e".
   */
  private static String cleanText(String line) {
	if (line.startsWith("  ") || line.startsWith("{") || line.startsWith("!")) {
		return "";
	} else {
		// look for {{}}
		String cleanText = "";
		int start = 0;
		int begin = line.indexOf("{{", start);
		while (begin != -1) {
			int end = line.indexOf("}}", begin + 1);
			// An unclosed "{{" stops cutting, and the rest of the line is kept as is.
			if (end == -1) {
				break;
			}
			cleanText += line.substring(start, begin);
			start = end + 2;
			begin = line.indexOf("{{", start);
		}
		cleanText += line.substring(start);
		cleanText=removeTags(cleanText);
		return StringEscapeUtils.unescapeHtml(cleanText);
	}
  }
  
  // drops everything between '<' and '>', the brackets included
  private static String removeTags(String s) {
	  // An unclosed '<' drops the rest of the string. A '>' met outside a tag is kept, because
	  // only '<' clears append.
	  String o="";
	  boolean append=true;
	  for(int i=0;i<s.length();i++){
		  if(s.charAt(i)=='<')
			  append=false;
		  if(append)
			  o+=s.charAt(i);
		  if(s.charAt(i)=='>')
			  append=true;
	  }
	  return o;
}

/**
 * ToolRunner parses the generic Hadoop options into conf before run receives the remaining
 * arguments.
 */
public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    System.exit(ToolRunner.run(conf, new WikipediaTokenIdf(), args));
  }
  
  /**
   * Collects numToken consecutive tokens starting at beginToken; (3, 2) gives tokens 3 and 4.
   */
  public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens){
	  List<Token> labels=new ArrayList<Token>();
	  for(int i=0;i<numToken;i++){
		  labels.add(allTokens.getToken(beginToken+i));
	  }
	  return labels;
  }
  
}
