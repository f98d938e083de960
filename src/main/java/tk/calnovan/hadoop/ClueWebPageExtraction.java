/*
 * Filters tab-separated text lines, keeping those whose second field starts with a fixed URL
 * prefix. ToolRunner passes the arguments to run, which reads the input and output paths and
 * builds a job with no reduce phase. The nested mapper tests each line on its own and writes
 * matching lines unchanged as output keys, so the output holds only the selected lines.
 */
package tk.calnovan.hadoop;

import java.io.IOException;
import java.util.Arrays;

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
import org.apache.log4j.Logger;

public class ClueWebPageExtraction extends Configured implements Tool {
	private static final Logger LOG = Logger.getLogger(ClueWebPageExtraction.class);

	/**
	 * Input uses the default text input format, so the key is a byte offset and the value is one
	 * line. For example, "x\t<prefix>page\t..." splits into three fields and is kept. A line with
	 * no tab yields one field, which the length check drops before fields[1] is read.
	 */
	private static class MyMapper extends Mapper<LongWritable, Text, Text, Text> {

		// keep records whose URL field points to a biography.com page
		@Override
		public void map(LongWritable key, Text doc, Context context) throws IOException, InterruptedException {
			String text = doc.toString();
			String[] fields = text.split("\t");
			if (fields.length > 1 && fields[1].startsWith("http://www.biography.com/"))
				context.write(doc, new Text());
		}
	}

	/**
	 * Creates an instance of this tool.
	 */
	public ClueWebPageExtraction() {
	}

	public static final String PATH_OPTION = "path";
	public static final String OUTPUT_OPTION = "output";

	/**
	 * Runs this tool.
	 */
	public int run(String[] args) throws Exception {
		Options options = new Options();
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("path: base path for 'original', actual path for 'repacked'");
		options.addOption(OptionBuilder.create(PATH_OPTION));

		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("extract biography pages");
		options.addOption(OptionBuilder.create(OUTPUT_OPTION));

		CommandLine cmdline;
		CommandLineParser parser = new GnuParser();

		// If parsing fails, the usage text and Hadoop's generic options are printed and -1 is
		// returned before any job is built.
		try {
			cmdline = parser.parse(options, args);
		} catch (ParseException exp) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			System.err.println("Error parsing command line: " + exp.getMessage());
			return -1;
		}

		Job job = Job.getInstance(super.getConf(), "extract clueweb pages");
		job.setJarByClass(ClueWebPageExtraction.class);
		
		// this is a map only job
		job.setNumReduceTasks(0);

		job.setMapperClass(MyMapper.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// The input path may name a file or a directory of files to scan.
		String path = cmdline.getOptionValue(PATH_OPTION);
		FileInputFormat.addInputPath(job, new Path(path));

		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		LOG.info("Tool name: " + ClueWebPageExtraction.class.getSimpleName());
		LOG.info(" - path: " + path);

		// waitForCompletion(true) blocks and prints progress. The JVM then exits with 0 on success
		// or 1 on failure, and that is the status callers see.
		System.exit(job.waitForCompletion(true) ? 0 : 1);
		return 0;
	}

	
	public static void main(String[] args) throws Exception {
		LOG.info("Running " + ClueWebPageExtraction.class.getCanonicalName() + " with args "
		        + Arrays.toString(args));
		Configuration conf = new Configuration();
		// ToolRunner folds generic options such as -D into conf, and run receives only the
		// remaining arguments.
		System.exit(ToolRunner.run(conf, new ClueWebPageExtraction(), args));
	}

}
