/*
 * Scans a Wikipedia XML dump and writes the raw XML of the article whose title matches one fixed
 * string, ignoring case. run reads the input and output paths, requires both, and sets up a job
 * whose input format hands each map call one parsed page. The mapper drops every other page, so
 * the output holds at most the matching article's records.
 */
package tk.calnovan.hadoop;

import edu.umd.cloud9.collection.wikipedia.WikipediaPage;
import edu.umd.cloud9.collection.wikipedia.WikipediaPageInputFormat;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Extracts the raw XML of a single article from a Wikipedia XML dump.
 */

public class WikipediaPageExtraction extends Configured implements Tool {

	/**
	 * The mapper keeps no per-task state, so setup does nothing.
	 */
	private static class MyMapper extends Mapper<LongWritable, WikipediaPage, Text, Text> {
		public void setup(Context context) {
		}

		public void map(LongWritable key, WikipediaPage p, Context context) throws IOException, InterruptedException {
			if (!p.isArticle()) return;
			// Runs of line breaks in the title become single spaces before the comparison, so the
			// title written as the value stays on one line.
			String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
			if (title.equalsIgnoreCase("Amy Winehouse")) {
				String page;
				try {
					// A page whose raw XML cannot be read is skipped without output.
					page = p.getRawXML();
				} catch (Exception e) {
					return;
				}
				// With the default text output, each record is the page's XML, a tab, then the
				// title.
				context.write(new Text(page), new Text(title));
			}
		}
	}

	public static long timeout = 300000;
	public static int lengthThreshold = 100;

	/**
	 * Creates an instance of this tool.
	 */
	public WikipediaPageExtraction() {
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

		// Missing input or output prints the usage and generic options, then returns -1 without
		// building a job.
		if (!cmdline.hasOption(INPUT_OPTION) || !cmdline.hasOption(OUTPUT_OPTION)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

		// The reduce count is not set here, so the configured default applies, and the base
		// Reducer passes each pair through unchanged.
		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaPageExtraction.class);

		job.setMapperClass(MyMapper.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setInputFormatClass(WikipediaPageInputFormat.class);

		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		// The JVM exits with 0 if the job succeeds and 1 otherwise.
		System.exit(job.waitForCompletion(true) ? 0 : 1);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaPageExtraction(), args));
	}
}
