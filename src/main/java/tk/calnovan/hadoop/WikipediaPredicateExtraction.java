/*
 * Runs a Hadoop MapReduce job that reads Wikipedia XML pages and counts verb-based relation
 * patterns between linked names in the articles whose title appears in a gender list. The mapper's
 * setup loads word lists, the gender facts and a MaltParser model from HDFS into static fields,
 * which the static helpers at the bottom of the class also read. For each matching article, the
 * mapper runs a MyRun on its own thread with a time limit. MyRun strips the wiki markup, splits
 * the text into sentences and dependency-parses them with eight PThread workers. It then pairs
 * link mentions, the subject's name and a gendered pronoun, and turns each pair into a pattern
 * through getRelation. The mapper writes each pattern with a count of 1, and IntSumReducer adds
 * the counts up per pattern.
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
import java.util.Map;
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
import org.maltparser.MaltParserService;

import tk.garsara.Mention;
import tk.garsara.Name;
import tk.calnovan.wrapper.MaltParserWrapper;

/**
 * A Tool so that ToolRunner can parse the generic Hadoop options before run sees the remaining
 * arguments; the static fields below are shared by every MyRun thread in one task JVM.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class WikipediaPredicateExtraction extends Configured implements Tool {

    // Adds up the counts for one pattern; the mapper writes 1 per occurrence, so values [1, 1, 1]
    // give 3.
    public static class IntSumReducer extends
            Reducer<Text, IntWritable, Text, IntWritable> {
        /**
         * Reused for every key; this works because context.write serializes the value before the
         * next reduce call changes it.
         */
        private IntWritable result = new IntWritable();

        public void reduce(Text key, Iterable<IntWritable> values,
                Context context) throws IOException, InterruptedException {
            int sum = 0;
            for (IntWritable val : values) {
                sum += val.get();
            }
            result.set(sum);
            context.write(key, result);
        }
    }

    // Reads pages from WikipediaPageInputFormat and writes (pattern, 1) pairs; all parsing and
    // matching happen in MyRun.
    private static class MyMapper extends
            Mapper<LongWritable, WikipediaPage, Text, IntWritable> {

        /**
         * Created once per task in setup and shared by every MyRun and, through it, by all eight
         * PThreads.
         */
        private MaltParserService parser;

        /**
         * Loads four line-oriented HDFS files into the static sets and maps, then copies the
         * parser model to local disk and initializes the parser. Any exception is wrapped in a
         * RuntimeException, which fails the task before map is ever called.
         */
        public void setup(Context context) {
            Path path = new Path("/user/jdoe/articles");
            articles = new HashSet();
            try {
                FileSystem filesystem = FileSystem.get(new Configuration());
                BufferedReader buffReader = new BufferedReader(
                        new InputStreamReader(filesystem.open(path)));
                String line;
                while ((line = buffReader.readLine()) != null) {
                    // Underscores become spaces so that entries are in the same form as page
                    // titles.
                    articles.add(line.replaceAll("_", " "));
                }
                buffReader.close();

                // read list of english words
                englishWords = new HashSet();
                filesystem = FileSystem.get(new Configuration());
                buffReader = new BufferedReader(new InputStreamReader(
                        filesystem.open(new Path("/user/jdoe/english_words"))));
                line = null;
                while ((line = buffReader.readLine()) != null) {
                    englishWords.add(line);
                }
                buffReader.close();

                // read list of prepositions
                prepositions = new HashSet();
                filesystem = FileSystem.get(new Configuration());
                buffReader = new BufferedReader(new InputStreamReader(
                        filesystem
                                .open(new Path("/user/jdoe/prepositions"))));
                line = null;
                while ((line = buffReader.readLine()) != null) {
                    prepositions.add(line);
                }
                buffReader.close();

                entity2gender = new TObjectIntHashMap();
                title2entity = new HashMap();
                filesystem = FileSystem.get(new Configuration());
                buffReader = new BufferedReader(new InputStreamReader(
                        filesystem.open(new Path("/user/jdoe/genderFacts"))));
                line = null;
                while ((line = buffReader.readLine()) != null) {
                    // Each line holds a bracketed entity, a tab and a gender value; only "<male>",
                    // in any letter case, gives 1, and every other value gives 0.
                    String[] str = line.split("\t");
                    int gender = 0;
                    if (str[1].equalsIgnoreCase("<male>"))
                        gender = 1;
                    else
                        gender = 0;
                    // Drops the first and last characters, so "<Foo_Bar>" becomes "Foo_Bar"; each
                    // line must therefore have a second column and an entity of at least two
                    // characters.
                    String entity = str[0].substring(1, str[0].length() - 1);
                    entity2gender.put(entity, gender);
                    // The key is in space form, such as "Foo Bar", so map can look it up directly
                    // by page title; the value is the underscore form used as the key of
                    // entity2gender.
                    title2entity.put(entity.replaceAll("_", " "), entity);
                }
                buffReader.close();

                // The model is copied into the task's working directory because the parser is
                // initialized with -w ./, and the -c name matches the copied file without its .mco
                // suffix.
                InputStream inputStream = filesystem.open(
                        new Path("/user/jdoe/malt-parser/engmalt.linear-1.7.mco"))
                        .getWrappedStream();
                OutputStream outputStream = new FileOutputStream(new File(
                        "./engmalt.linear-1.7.mco"));

                int read = 0;
                byte[] bytes = new byte[1024];

                // Copies in chunks of up to 1024 bytes until read returns -1; only the count
                // actually read is written each time.
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
                inputStream.close();
                outputStream.close();
                // This must follow the copy above, since initialization reads the model from the
                // working directory.
                parser = new MaltParserService();
                parser.initializeParserModel(
                    "-c engmalt.linear-1.7 -m parse -w ./ -lfi parser.log");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Handles only articles whose title is a key of title2entity. It runs MyRun on a separate
         * thread, waits up to timeout milliseconds, then interrupts the thread if it is still
         * running and waits for it to end. Every pattern gathered by then is written with a count
         * of 1, so a timed-out article can still add partial results.
         */
        public void map(LongWritable key, WikipediaPage p, Context context)
                throws IOException, InterruptedException {

            if (p.isArticle()) {
                {
                    // Runs of CR/LF become one space so that a title split across lines can still
                    // match a key of title2entity.
                    String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
                    String page = "";
                    try {
                        page = p.getRawXML();
                    } catch (Exception e) {
                        // A page whose raw XML cannot be read is skipped silently.
                        return;
                    }
                    MyRun run = null;
                    if (title2entity.containsKey(title)) {
                        run = new MyRun(page, title, parser,
                                entity2gender.get(title2entity.get(title)));
                        Thread t = new Thread(run);
                        t.start();
                        try {
                            // Returns after at most timeout milliseconds even if the thread is
                            // still running.
                            t.join(timeout);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After the interrupt, the join has no limit, so the patterns list is read
                        // only once run has returned and is no longer adding to it.
                        if (t.isAlive()) {
                            t.interrupt();
                            t.join();
                        }
                        for (String pattern : run.getPatterns()) {
                            context.write(new Text(pattern), new IntWritable(1));
                        }
                    }

                    return;
                }
            }
        }
    }

    // Per-article limit in milliseconds; 300000 ms is five minutes.
    public static long timeout = 300000;
    // Sentences with more than this many tokens are skipped in createFactorGraph.
    public static int lengthThreshold = 100;
    // Static fields filled by MyMapper.setup and read by the static helpers such as
    // getVerbPredicate and getPredicate, so setup must run before any article is processed.
    private static Set<String> articles;
    private static Set<String> englishWords;
    private static Set<String> prepositions;
    // Keyed by the underscore form of the entity; the value is 1 for male and 0 otherwise.
    private static TObjectIntHashMap<String> entity2gender;
    // Maps the space form of an entity to its underscore form.
    private static HashMap<String, String> title2entity;

    private static final String INPUT_OPTION = "input";
    private static final String OUTPUT_OPTION = "output";

    @SuppressWarnings("static-access")
    @Override
    public int run(String[] args) throws Exception {
        Options options = new Options();

        // OptionBuilder keeps its settings in static state, so each group of with/has calls must
        // come right before the create call that consumes it.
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
            System.err
                    .println("Error parsing command line: " + exp.getMessage());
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

        // getConf returns the configuration that ToolRunner filled from the generic command-line
        // options.
        Job job = Job.getInstance(super.getConf(), "extract relations");
        job.setJarByClass(WikipediaPredicateExtraction.class);

        job.setMapperClass(MyMapper.class);
        job.setReducerClass(IntSumReducer.class);

        // These settings also cover the mapper output, since the mapper writes the same
        // Text/IntWritable types.
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(IntWritable.class);
        job.setInputFormatClass(WikipediaPageInputFormat.class);

        FileInputFormat.addInputPath(job, new Path(inputPath));
        FileOutputFormat.setOutputPath(job, new Path(outputPath));

        System.exit(job.waitForCompletion(true) ? 0 : 1);
        return 0;
    }

    // Per-article worker. It holds the raw page XML, the title, its underscore form, the gender
    // and the shared parser. run cleans the text and fills patterns, which the mapper reads
    // through getPatterns after the thread has ended.
    public final static class MyRun implements Runnable {

        private String html;
        private String entity;
        private int gender;
        private List<String> patterns = new ArrayList();
        private String name;
        private MaltParserService parser;

        public MyRun(String html, String name, MaltParserService parser,
                int gender) {
            this.html = html;
            this.name = name;
            // For example, the title "Foo Bar" gives the entity "Foo_Bar".
            this.entity = name.replaceAll(" ", "_");
            this.parser = parser;
            this.gender = gender;
        }

        @Override
        public void run() {
            // Takes the wikitext between the text element's tags; a missing or empty body, or a
            // redirect page, ends the run with no patterns.
            String text = FileLines.readBetween(html,
                    "<text xml:space=\"preserve\">", "</text>");
            if (text == null || text.isEmpty() || text.startsWith("#REDIRECT [["))
                return;

            // Drops everything from the "See also" heading on, and after that everything from the
            // "Publications" heading on.
            int index = text.indexOf("==See also==");
            if (index != -1) {
                text = text.substring(0, index);
            }

            index = text.indexOf("==Publications==");
            if (index != -1) {
                text = text.substring(0, index);
            }

            // The XML keeps the markup escaped, so it is unescaped first; only then are ref and
            // other tags literal text that removeRefTags and removeTags can find.
            text = StringEscapeUtils.unescapeHtml(text);

            text = removeRefTags(text);

            // Lines are dropped before cleanText runs on each one; cleanText removes templates and
            // tags but keeps [[...]] links for getAnnotations.
            text = removeNoiseLines(text);

            String cleantext = "";

            for (String line : text.split("\n")) {

                // Each line is cleaned on its own and keeps its line break, which the sentence
                // splitting later uses.
                cleantext += cleanText(line) + "\n";
            }

            createFactorGraph(cleantext);
        }

        /**
         * Turns link markup into mentions, tokenizes the text with POS tags and lemmas, and splits
         * it into sentences. The sentences are parsed in parallel, and then pattern candidates are
         * gathered per sentence. The sentence splitter's token counts are used as indexes into
         * allTokens, so both tokenizations must match token for token.
         */
        private void createFactorGraph(String text) {
            // The largest allowed distance, in tokens, between the starts of two spans passed to
            // getRelation.
            int limitPath = 6;

            List<String> sentences = new ArrayList();

            // Sentence id to a map of the dependency labels between token pairs; PThreads fill it
            // under a lock on the map.
            TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree = new TIntObjectHashMap<Map<Pair<Integer, Integer>, String>>();

            // Fully filled before any PThread starts, so an empty queue tells a worker that the
            // work is done.
            BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue = new LinkedBlockingQueue<Pair<Integer, List<Token>>>();

            // Per sentence id: the character offset of its first token, the index of that token in
            // allTokens, and the sentence's token count.
            TIntIntHashMap sentenceId2offset = new TIntIntHashMap();
            TIntIntHashMap sentenceId2beginToken = new TIntIntHashMap();
            TIntIntHashMap sentenceId2numTokens = new TIntIntHashMap();

            // The returned text has links replaced by their visible labels, and each Name's offset
            // points into that text; every later offset refers to cleanText.
            Pair<String, List<Name>> gA = getAnnotations(text);
            String cleanText = gA.first;
            List<Name> annotations = gA.second;

            // Stands for the article's subject; the offset -1 places it at no position in the
            // text.
            Mention centerMention = new Mention();
            centerMention.setCharOffset(-1);
            String mentionStr = entity.replace("_", " ");
            // A parenthetical is cut off, so "Foo Bar (painter)" gives the mention "Foo Bar".
            int index = mentionStr.indexOf("(");
            if (index != -1)
                mentionStr = mentionStr.substring(0, index);
            mentionStr = mentionStr.trim();
            centerMention.setMention(mentionStr);
            centerMention.setGroundTruth(entity);

            // Token begin and end indexes are character positions in cleanText, and token indexes
            // run across the whole text, not per sentence.
            Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText,
                    Tokenizer.type.pos, true);

            Reader reader = new StringReader(cleanText);
            DocumentPreprocessor dp = new DocumentPreprocessor(reader);

            Iterator<List<HasWord>> it = dp.iterator();

            List<Token> labels;

            int tokenId = 0;
            int senId = 0;
            int beginToken = 0;
            int numTokens;
            String textInBetween, senText;
            char firstChar;

            while (it.hasNext()) {
                List<HasWord> senList = it.next();

                // Start of the current sub-sentence; it moves forward whenever a split is made
                // below.
                beginToken = tokenId;

                // split a sentence further where a line break is followed by a capitalized token
                for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
                    textInBetween = cleanText.substring(
                            allTokens.getToken(i).getEndIndex(), allTokens
                                    .getToken(i + 1).getBeginIndex());

                    if (textInBetween.indexOf("\n") != -1) {
                        firstChar = allTokens.getToken(i + 1).getOriginal()
                                .charAt(0);
                        if ('A' <= firstChar && firstChar <= 'Z') {

                            senText = cleanText.substring(allTokens.getToken(
                                    beginToken).getBeginIndex(), allTokens
                                    .getToken(i).getEndIndex());
                            sentences.add(senText);
                            sentenceId2offset.put(senId, allTokens.getToken(
                                    beginToken).getBeginIndex());
                            sentenceId2beginToken.put(senId, beginToken);
                            // For example, beginToken 10 and i 14 give 5 tokens, 10 through 14.
                            sentenceId2numTokens.put(senId, i + 1 - beginToken);

                            labels = getTokens(beginToken, i + 1 - beginToken,
                                    allTokens);
                            rawWordQueue.add(new Pair(senId, labels));

                            // The next sub-sentence starts at the capitalized token after the
                            // break.
                            beginToken = i + 1;
                            senId++;
                        }
                    }
                }

                // The rest of the sentence runs from beginToken to its last token, at global index
                // tokenId + senList.size() - 1.
                senText = cleanText.substring(allTokens.getToken(beginToken)
                        .getBeginIndex(), allTokens.getToken(
                        tokenId + senList.size() - 1).getEndIndex());
                sentences.add(senText);
                sentenceId2offset.put(senId, allTokens.getToken(beginToken)
                        .getBeginIndex());
                sentenceId2beginToken.put(senId, beginToken);
                sentenceId2numTokens.put(senId, tokenId + senList.size()
                        - beginToken);

                labels = getTokens(beginToken, tokenId + senList.size()
                        - beginToken, allTokens);
                rawWordQueue.add(new Pair(senId, labels));

                senId++;
                // Advances the global token index past this sentence.
                tokenId += senList.size();
            }

            List<Thread> threads = new ArrayList();
            // Eight workers drain one queue and share one parser instance.
            for (int i = 0; i < 8; i++)
                threads.add(new PThread(sentenceId2parsedTree, rawWordQueue,
                        parser));
            for (Thread thread : threads)
                thread.start();
            // If the mapper's timeout interrupts this thread during a join, the workers are
            // interrupted and the method returns before any pattern is added.
            try {
                for (Thread thread : threads)
                    thread.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                // the article timed out: stop the parsing threads and give up
                for (Thread thread : threads)
                    thread.interrupt();
                return;
            }

            // Annotations are in text order because getAnnotations adds them as it scans, so
            // nameId only moves forward across sentences.
            int nameId = 0, endNameId = 0;

            // Global token indexes covered by link mentions, gathered over all sentences; the name
            // and pronoun scan below skips them.
            TIntHashSet alreadyChecked = new TIntHashSet();

            List<Mention> mentionList;

            String sentence;

            // The loop also stops on interrupt, so a timed-out article keeps the patterns found so
            // far.
            for (senId = 0; senId < sentences.size()
                    && !Thread.currentThread().isInterrupted(); senId++) {
                beginToken = sentenceId2beginToken.get(senId);
                numTokens = sentenceId2numTokens.get(senId);

                // Long sentences are skipped, and so are sentences whose parse failed and left no
                // graph.
                if (numTokens > lengthThreshold)
                    continue;

                sentence = sentences.get(senId);
                Map<Pair<Integer, Integer>, String> parsedGraph = sentenceId2parsedTree
                        .get(senId);
                if (parsedGraph == null)
                    continue;

                int sentenceOffset = sentenceId2offset.get(senId);
                // This sentence's annotations are those in the index range [nameId, endNameId):
                // offsets from the sentence start up to, but not including, its end.
                while (nameId < annotations.size()
                        && annotations.get(nameId).getOffset() < sentenceOffset)
                    nameId++;

                endNameId = nameId;
                while (endNameId < annotations.size()
                        && annotations.get(endNameId).getOffset() < sentenceOffset
                                + sentence.length())
                    endNameId++;

                // Annotation index to its half-open range of global token indexes.
                TIntObjectHashMap<Pair<Integer, Integer>> mention2tokenBoundary = new TIntObjectHashMap<Pair<Integer, Integer>>();

                mentionList = new ArrayList();

                for (int i = nameId; i < endNameId; i++) {
                    Mention mention = new Mention();
                    mention.setMention(annotations.get(i).getName());
                    mention.setCharOffset(annotations.get(i).getOffset());
                    mention.setGroundTruth(annotations.get(i).getGroundTruth());
                    mentionList.add(mention);

                    // firstToken is the first token beginning at or after the mention's offset,
                    // and endToken the first beginning at or after its end. For a mention at
                    // offset 40 of length 7, with tokens beginning at 40, 44 and 48, the span
                    // holds the first two tokens.
                    int firstToken = beginToken;
                    while (firstToken < allTokens.size()
                            && allTokens.getToken(firstToken).getBeginIndex() < mention
                                    .getCharOffset())
                        firstToken++;

                    int endToken = firstToken;
                    while (endToken < allTokens.size()
                            && allTokens.getToken(endToken).getBeginIndex() < mention
                                    .getCharOffset()
                                    + mention.getMention().length())
                        endToken++;

                    mention2tokenBoundary.put(i, new Pair(firstToken, endToken));
                    for (int j = firstToken; j < endToken; j++)
                        alreadyChecked.add(j);
                }

                // Each unordered pair of mentions is tried once, with the earlier-starting span
                // passed first.
                for (int i = nameId; i < endNameId; i++) {
                    Pair<Integer, Integer> pi = mention2tokenBoundary.get(i);
                    for (int j = i + 1; j < endNameId; j++) {
                        Pair<Integer, Integer> pj = mention2tokenBoundary
                                .get(j);
                        String[] relations;
                        if (pi.first < pj.first) {
                            if ((relations = getRelation(pi, pj, parsedGraph,
                                    numTokens, beginToken, allTokens,
                                    limitPath)) != null)
                                for (String relation : relations) {
                                    this.patterns.add(relation);
                                }
                        } else {
                            if ((relations = getRelation(pj, pi, parsedGraph,
                                    numTokens, beginToken, allTokens,
                                    limitPath)) != null) {
                                for (String relation : relations) {
                                    this.patterns.add(relation);
                                }
                            }
                        }
                    }
                }

                // The capitalized PTB tokens of the subject's name, so "Foo Bar" gives {Foo, Bar}.
                Set<String> nameToks = new HashSet();
                for (Word word : PTBTokenizer.factory()
                        .getTokenizer(
                                new StringReader(centerMention.getMention()))
                        .tokenize()) {
                    if (isUpperCase(word.word()))
                        nameToks.add(word.word());
                }
                
                // Gender 1 selects "he" and any other value "she"; the checks below ignore letter
                // case.
                String pronounLower = (gender == 1) ? "he" : "she";
                String pronounUpper = (gender == 1) ? "He" : "She";

                Token word;
                int i = beginToken;
                // Walks the sentence's tokens that no link covers, looking for runs of name tokens
                // or the pronoun.
                while (i < beginToken + numTokens) {
                    if (alreadyChecked.contains(i)) {
                        i++;
                        continue;
                    }

                    word = allTokens.getToken(i);
                    // Extends the run of name tokens; when the loop ends, the run is [i, j).
                    if (nameToks.contains(word.getOriginal())) {

                        int j = i + 1;
                        while (j < beginToken + numTokens
                                && nameToks.contains(allTokens.getToken(j)
                                        .getOriginal()))
                            j++;

                        // j is the first following token that is not part of the name
                        if ((i > 0 && isUpperCase(allTokens.getToken(i - 1)
                                .getOriginal()))
                                || (i < beginToken + numTokens - 1 && isUpperCase(allTokens
                                        .getToken(i + 1).getOriginal()))) {
                            i = j;
                            continue;
                        }

                        // The name run is paired with each link mention of the sentence, the
                        // earlier span first.
                        Pair<Integer, Integer> pair = new Pair(i, j);

                        for (int u = nameId; u < endNameId; u++) {
                            Pair<Integer, Integer> pj = mention2tokenBoundary
                                    .get(u);
                            String[] relations;
                            if (pair.first < pj.first) {
                                if ((relations = getRelation(pair, pj,
                                        parsedGraph, numTokens, beginToken,
                                        allTokens, limitPath)) != null)
                                    for (String relation : relations)
                                        patterns.add(relation);
                            } else {
                                if ((relations = getRelation(pj, pair,
                                        parsedGraph, numTokens, beginToken,
                                        allTokens, limitPath)) != null)
                                    for (String relation : relations)
                                        patterns.add(relation);
                            }
                        }

                        // Goes on after the name run.
                        i = j;
                    } else {
                        if (word.getOriginal()
                                .equalsIgnoreCase(pronounLower)
                                || word.getOriginal()
                                        .equalsIgnoreCase(pronounUpper)) {
                            // A one-token span for the pronoun, paired with each link mention like
                            // the name run above.
                            Pair<Integer, Integer> pair = new Pair(i, i + 1);

                            for (int u = nameId; u < endNameId; u++) {
                                Pair<Integer, Integer> pj = mention2tokenBoundary
                                        .get(u);
                                String[] relations;
                                if (pair.first < pj.first) {
                                    if ((relations = getRelation(pair, pj,
                                            parsedGraph, numTokens, beginToken,
                                            allTokens, limitPath)) != null)
                                        for (String relation : relations)
                                            patterns.add(relation);
                                } else {
                                    if ((relations = getRelation(pj, pair,
                                            parsedGraph, numTokens, beginToken,
                                            allTokens, limitPath)) != null)
                                        for (String relation : relations)
                                            patterns.add(relation);
                                }
                            }
                        }
                        i++;
                    }
                }
            }

        }

        /**
         * Replaces [[target|label]] with label and [[target]] with target, recording a Name at the
         * label's offset in the output, with the target, spaces turned to underscores, as ground
         * truth. For example, the line "born in [[Foo City|the city]]." gives "born in the city."
         * and a Name("the city", 8) with ground truth Foo_City. A "[[" with no "]]" later on the
         * same line is kept as literal text.
         */
        private Pair<String, List<Name>> getAnnotations(String cleantext) {
            int start;
            int begin;
            int end;
            int offset = 0;
            String text = "";
            List<Name> names = new ArrayList();
            Name name;

            for (String line : cleantext.split("\n")) {
                start = 0;
                begin = line.indexOf("[[", start);

                while (begin != -1) {
                    end = line.indexOf("]]", begin + 1);
                    if (end == -1)
                        break;

                    text += line.substring(start, begin);
                    // The offset is the length of the output built so far, so it points at the
                    // label's first character in the returned text.
                    offset = text.length();

                    String tmp = line.substring(begin + 2, end);
                    int vt = tmp.indexOf("|");

                    if (vt == -1) {
                        text += tmp;

                        name = new Name(tmp, offset);
                        name.setGroundTruth(tmp.replaceAll(" ", "_"));
                        names.add(name);

                    } else {
                        text += tmp.substring(vt + 1);

                        name = new Name(tmp.substring(vt + 1), offset);
                        name.setGroundTruth(tmp.substring(0, vt).replaceAll(
                                " ", "_"));
                        names.add(name);
                    }

                    // Skips past the two closing brackets.
                    start = end + 2;

                    begin = line.indexOf("[[", start);
                }

                // Every output line ends with a newline, so offsets stay in step with the text the
                // tokenizer sees.
                text += line.substring(start) + "\n";

                offset = text.length();
            }

            return new Pair(text, names);
        }

        /**
         * Drops lines that start with list, template, table, link or comment markup, as tested
         * below; every kept line gets a newline at its end.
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
         * Removes <ref .../> and <ref ...>...</ref> elements. If the text between a "<ref" and the
         * next "/>" holds "</ref>", that "/>" belongs to a later tag, so the cut ends after
         * "</ref>" (6 characters) instead. For example, "a<ref name=x/>b" gives "ab", and
         * "a<ref>c</ref>b<br/>" gives "ab<br/>". With no closing form left, the loop stops and the
         * rest of the text is kept from the "<ref" on.
         */
        private String removeRefTags(String text) {
            String res = "";
            int end;
            int begin;
            int start = 0;
            String attText;

            while ((begin = text.indexOf("<ref", start)) != -1) {
                res += text.substring(start, begin);
                if ((end = text.indexOf("/>", begin)) != -1) {
                    attText = text.substring(begin + 1, end);
                    if (attText.indexOf("</ref>") == -1)
                        start = end + 2;
                    else {
                        end = text.indexOf("</ref>", begin + 1);
                        start = end + 6;
                    }
                } else {
                    if ((end = text.indexOf("</ref>", begin + 1)) == -1) {
                        start = begin;
                        break;
                    } else
                        start = end + 6;
                }
            }

            // Appends the text after the last removed element.
            if (start < text.length())
                res += text.substring(start, text.length());

            return res;
        }

        /**
         * Returns the live list; the mapper reads it only after the thread has ended.
         */
        public List<String> getPatterns() {
            return patterns;
        }

        public String getName() {
            return name;
        }
    }

    // Returns "" for lines starting with two spaces, "{" or "!". Otherwise it removes each "{{"
    // through the first "}}" after it, strips tags and unescapes HTML entities. For example, "a
    // {{x}} b" gives "a  b"; a "{{" with no "}}" after it is kept with the rest of the line.
    private static String cleanText(String line) {
        if (line.startsWith("  ") || line.startsWith("{") || line.startsWith("!"))
            return "";

        String cleanText = "";
        int start = 0, end;
        int begin = line.indexOf("{{", start);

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

    // Drops every character from each '<' through the next '>', both included, because '<' is
    // tested before appending and '>' after. For example, "a<b>c" gives "ac", and a '<' with no
    // '>' after it drops the rest of the string.
    private static String removeTags(String s) {
        String o = "";
        boolean append = true;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '<')
                append = false;

            if (append) {
                o += s.charAt(i);
            }

            if (s.charAt(i) == '>')
                append = true;
        }

        return o;
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        System.exit(ToolRunner.run(conf, new WikipediaPredicateExtraction(), args));
    }

    // Worker that takes sentences from the shared queue until it is empty or the thread is
    // interrupted, and stores each parse under its sentence id.
    private static class PThread extends Thread {

        private TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree;
        private BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue;
        private MaltParserService parser;

        public PThread(
                TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree,
                BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue,
                MaltParserService parser) {

            this.sentenceId2parsedTree = sentenceId2parsedTree;
            this.rawWordQueue = rawWordQueue;
            this.parser = parser;
        }

        public void run() {

            while (!isInterrupted()) {
                // A non-blocking poll; null means the queue, filled before start, has been used
                // up.
                Pair<Integer, List<Token>> rawWords = rawWordQueue.poll();
                if (rawWords == null)
                    break;
                try {
                    Map<Pair<Integer, Integer>, String> parsedGraph = MaltParserWrapper
                            .getParsedInfo(rawWords.second, parser);

                    // The Trove map is not thread-safe, so every writer locks the map itself.
                    synchronized (sentenceId2parsedTree) {
                        sentenceId2parsedTree.put(rawWords.first, parsedGraph);
                    }
                } catch (Exception e) {
                    // A failed sentence is only logged and gets no graph, so createFactorGraph
                    // skips it later.
                    e.printStackTrace();
                }
            }
        }
    }

    // Returns null when the two spans overlap or touch, when either span fails isFulfilNounPhrase,
    // when their starts are more than limitPathLength tokens apart, or when no usable predicate is
    // found. Otherwise it returns one lowercased pattern built from the first verb between the end
    // of the first span and the start of the second. For example, spans [3,5) and [7,9) are 4
    // apart, so tokens 5 and 6 are scanned for a verb.
    public static String[] getRelation(Pair<Integer, Integer> pi,
            Pair<Integer, Integer> pj,
            Map<Pair<Integer, Integer>, String> parsedGraph, int numTokens,
            int beginToken, Tokens allTokens, int limitPathLength) {
        // overlapping spans yield no relation
        if (pi.first <= pj.first && pj.first <= pi.second)
            return null;
        // Uses the span ends as inclusive bounds, so [3,5) and [5,6) count as overlapping.
        if (pj.first <= pi.first && pi.first <= pj.second)
            return null;

        if (!isFulfilNounPhrase(parsedGraph, pi.first, pi.second, allTokens)
                || !isFulfilNounPhrase(parsedGraph, pj.first, pj.second,
                        allTokens))
            return null;

        String relation = "";

        // If pi starts after pj, the call is made again with the spans swapped.
        if (pi.first <= pj.first) {
            if (pj.first - pi.first > limitPathLength)
                return null;

            for (int i = pi.second; i < pj.first; i++) {
                Token token = allTokens.getToken(i);

                // Only tokens whose POS tag starts with "v" count, and the loop ends at the first
                // one.
                if (!token.getPOS().toLowerCase().startsWith("v"))
                    continue;

                // A form of "be" followed by another verb hands over to that verb. An -ing form
                // keeps only its lemma, so "is playing" gives the lemma of "playing"; any other
                // form gives lemma::form, as in "was elected". A "be" with no verb after it gives
                // "be".
                if (token.getLemma().equalsIgnoreCase("be")) {
                    if (i + 1 < pj.first) {
                        Token nextToken = allTokens.getToken(i + 1);
                        if (nextToken.getPOS().toLowerCase().startsWith("v")) {
                            if (nextToken.getOriginal().endsWith("ing"))
                                relation = getVerbPredicate(
                                        nextToken.getLemma(), i + 1, pj,
                                        beginToken, allTokens, parsedGraph);
                            else
                                relation = getVerbPredicate(nextToken.getLemma()
                                        + "::" + nextToken.getOriginal(),
                                        i + 1, pj, beginToken, allTokens,
                                        parsedGraph);
                        } else {
                            relation = getVerbPredicate("be", i, pj,
                                    beginToken, allTokens, parsedGraph);
                        }
                    } else {
                        relation = getVerbPredicate("be", i, pj, beginToken,
                                allTokens, parsedGraph);
                    }
                } else if (token.getPOS().equalsIgnoreCase("VBN")) {
                    // Past participles keep their surface form after "::", as in the be-plus-verb
                    // case.
                    relation = getVerbPredicate(token.getLemma() + "::"
                            + token.getOriginal(), i, pj, beginToken,
                            allTokens, parsedGraph);
                } else {
                    relation = getVerbPredicate(token.getLemma(), i, pj,
                            beginToken, allTokens, parsedGraph);
                }

                break;
            }

            // No verb leaves relation empty, which is rejected here. So is any pattern holding
            // "null", which getPredicate produces when it finds no noun.
            if (relation.length() < 2 || relation.indexOf("null") != -1) {
                return null;
            }

            // Collapses runs of spaces before lowercasing.
            relation = removespaces(relation);

            return new String[] { relation.toLowerCase() };
        } else
            return getRelation(pj, pi, parsedGraph, numTokens, beginToken,
                    allTokens, limitPathLength);
    }

    // If the dependency from the verb to the next token is labelled "prt", the particle is added
    // as "verb$particle" and getPredicate continues after it; a particle right before the second
    // span gives "", which getRelation rejects. If two prepositions follow the verb before the
    // second span, the result is "verb$p1_p2". Otherwise getPredicate decides.
    private static String getVerbPredicate(String verb, int start,
            Pair<Integer, Integer> pj, int beginToken, Tokens allTokens,
            Map<Pair<Integer, Integer>, String> parsedGraph) {
        // Graph keys are sentence-relative token indexes, so beginToken is subtracted; a verb at
        // global index 25 with beginToken 20 gives the key (5, 6).
        String rel = parsedGraph.get(new Pair(start - beginToken, start + 1
                - beginToken));
        if (rel != null && rel.equalsIgnoreCase("prt")) {
            if (start + 1 < pj.first)
                return getPredicate(
                        verb + "$" + allTokens.getToken(start + 1).getLemma(),
                        start, start + 1, pj, beginToken, allTokens,
                        parsedGraph);
            return "";
        }

        if (start + 2 < pj.first
                && prepositions.contains(allTokens.getToken(start + 1)
                        .getLemma())
                && prepositions.contains(allTokens.getToken(start + 2)
                        .getLemma()))
            return verb + "$" + allTokens.getToken(start + 1).getLemma() + "_"
                    + allTokens.getToken(start + 2).getLemma();

        return getPredicate(verb, start, start, pj, beginToken, allTokens,
                parsedGraph);
    }

    // A "prep" dependency from the verb to token start+1 gives "verb_prep". Otherwise, a
    // dictionary noun followed by a preposition before the second span gives "verb_noun_prep"; for
    // lemmas receive, award and for this is "receive_award_for". If no dictionary noun lies before
    // the span, the result is "verb_" plus the last dictionary noun inside the second span before
    // any preposition.
    private static String getPredicate(String verb, int verbPos, int start,
            Pair<Integer, Integer> pj, int beginToken, Tokens allTokens,
            Map<Pair<Integer, Integer>, String> parsedGraph) {
        String rel = parsedGraph.get(new Pair(verbPos - beginToken, start + 1
                - beginToken));
        if (rel != null && rel.equalsIgnoreCase("prep"))
            return verb + "_" + allTokens.getToken(start + 1).getLemma();

        String relation = "";
        Token token;
        String pos;
        boolean haveNoun = false;
        // Scans only the tokens between the predicate and the start of the second span.
        for (int i = start + 1; i < pj.first; i++) {
            token = allTokens.getToken(i);
            pos = token.getPOS().toLowerCase();

            if (pos.startsWith("n")
                    && englishWords.contains(token.getLemma().toLowerCase())) {
                haveNoun = true;

                if (i + 1 < pj.first
                        && prepositions.contains(allTokens.getToken(i + 1)
                                .getLemma().toLowerCase()))
                    return verb + "_" + token.getLemma() + "_"
                            + allTokens.getToken(i + 1).getLemma();
            }
        }

        // When a noun was seen but no preposition followed it, this branch is skipped and "" is
        // returned.
        if (!haveNoun) {

            String lastNoun = null;

            for (int i = pj.first; i < pj.second; i++) {
                if (prepositions.contains(allTokens.getToken(i).getLemma()
                        .toLowerCase()))
                    break;

                if (allTokens.getToken(i).getPOS().toLowerCase().startsWith("n")
                        && englishWords.contains(allTokens.getToken(i)
                                .getLemma().toLowerCase())) {
                    lastNoun = allTokens.getToken(i).getLemma();
                }
            }

            // With no qualifying noun in the span, lastNoun stays null and the result contains
            // "null", which getRelation then rejects.
            return verb + "_" + lastNoun;
        }

        return relation;

    }

    /**
     * Checks that the token span [u, v) is not directly continued by a
     * capitalized word, a number, "'s" or "of", nor directly preceded by a
     * capitalized word.
     */
    private static boolean isFulfilNounPhrase(
            Map<Pair<Integer, Integer>, String> parsedGraph, int u, int v,
            Tokens tokens) {
        // Spans are half-open, so index v is the first token after the span; u and v are global
        // indexes, so the neighbours may lie in another sentence.
        int i = v;
        if (i < tokens.size()) {
            String token = tokens.getToken(i).getOriginal();
            if (isUpperOrNumber(token)
                    || token.equalsIgnoreCase("'s")
                    || (token.equalsIgnoreCase("of")))
                return false;
        }

        i = u - 1;
        if (i >= 0) {
            String token = tokens.getToken(i).getOriginal();

            if (isUpperCase(token))
                return false;
        }
        return true;
    }

    // Checks only whether the first character is ASCII A-Z; s must not be empty.
    private static boolean isUpperCase(String s) {
        char ch = s.charAt(0);
        if ('A' <= ch && ch <= 'Z')
            return true;
        return false;
    }

    // Like isUpperCase but also accepts an ASCII digit as the first character.
    private static boolean isUpperOrNumber(String s) {
        char ch = s.charAt(0);
        if ('A' <= ch && ch <= 'Z' || '0' <= ch && ch <= '9')
            return true;
        return false;
    }

    // Keeps the first space of each run and skips the rest, then trims. For "a   b ", i stops at
    // the first space, j grows to 3, one space is kept and i jumps to 'b', giving "a b".
    private static String removespaces(String relation) {
        String res = "";
        int i = 0;
        int j;
        while (i < relation.length()) {
            char ch = relation.charAt(i);
            j = 1;

            if (ch == ' ')
                while (i + j < relation.length()) {
                    char nc = relation.charAt(i + j);
                    if (nc != ' ')
                        break;
                    j++;
                }

            res += ch;
            i += j;
        }
        return res.trim();
    }

    // Collects numToken tokens starting at beginToken; the whole range must lie within allTokens.
    public static List<Token> getTokens(int beginToken, int numToken,
            Tokens allTokens) {
        List<Token> labels = new ArrayList();
        for (int i = 0; i < numToken; i++) {
            labels.add(allTokens.getToken(beginToken + i));
        }
        return labels;
    }
}
