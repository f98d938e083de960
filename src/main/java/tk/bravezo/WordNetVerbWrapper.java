/*
 * Builds word-similarity tables from a tab-separated word file and writes them as text. One path
 * groups the second column by the first and writes each pair of grouped words whose DataStore
 * similarity passes the WordNet threshold. The path run by main queues the first-column words for
 * sixteen workers. Each worker fetches neighbour scores through an LSH task, keeps those above the
 * word-vector threshold and adds them to a shared map, which is written out once every worker has
 * joined.
 */
package tk.bravezo;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tk.Settings;
import tk.zalletix.rmi.LSHServerImpl;
import tk.calnovan.DataStore;
import tk.calnovan.Utils;

/**
 * Functions to extract lexical similarity data.
 */
public class WordNetVerbWrapper
{
	/**
	 * Each unordered pair is compared once per word because j starts after i, so a word with 4
	 * verbs costs 6 similarity calls.
	 */
	private static void extractSimilarVerbs() throws Exception
	{
		String folder = "./data/simVerb";
		HashMap<String, Set<String>> word2relverbs = new HashMap<String, Set<String>>();
		for(String line : Utils.getContent("./data/google/most-frequent-verb-noun"))
		{
			String[] parts = line.split("\t");
			// A word spread over several lines gathers all its verbs in one set, and repeated
			// verbs collapse.
			Set<String> verbs = word2relverbs.get(parts[0]);
			if(verbs == null)
			{
				verbs = new HashSet<String>();
				word2relverbs.put(parts[0], verbs);
			}
			verbs.add(parts[1]);
		}
		System.out.println("Done: " + word2relverbs.size());
		double thresh = Settings.WORD_NET_THESHOLD;
		int counter = 0;
		PrintWriter writer = new PrintWriter(folder, "UTF-8");
		for(String word : word2relverbs.keySet())
		{
			counter++;
			if(counter % 100 == 0)
			{
				System.out.println(counter);
			}
			List<String> verbs = new ArrayList<String>(word2relverbs.get(word));
			for(int i=0; i<verbs.size(); i++)
			{
				for(int j=i+1; j<verbs.size(); j++)
				{
					double d = DataStore.computeSimilarity(verbs.get(i), verbs.get(j));
					if(d>thresh)
					{
						writer.write(word+"\t"+verbs.get(i)+"\t"+verbs.get(j)+"\n");
					}
				}
			}
		}
		writer.close();
	}
	
	private static class PThread extends Thread
	{
		/**
		 * All workers poll this one queue, and a null poll means it is empty and ends the worker.
		 */
		private BlockingQueue<String> predicates;
		/**
		 * The map is a plain HashMap, so every write locks on the map itself.
		 */
		private Map<String, TObjectDoubleHashMap<String>> result;
		
		public PThread(BlockingQueue<String> predicates, 
				Map<String, TObjectDoubleHashMap<String>> result)
		{
			this.predicates = predicates;
			this.result = result;
		}
		
		@Override
		public void run() 
		{
			String predicate = null;
			while(true)
			{
				double threshold = Settings.WORD_VEC_THRESHOLD;	
				// Other threads poll at the same time, so this progress print may skip or repeat a
				// count.
				if(predicates.size() % 5000 == 0)
				{
					System.out.println(predicates.size());
				}
				predicate = predicates.poll();
				if(predicate == null)
				{
					break;
				}
				TObjectDoubleHashMap<String> res = new TObjectDoubleHashMap<String>();

				LSHServerImpl.ExecutorTask executorTask = new LSHServerImpl.ExecutorTask(predicate);

				Thread thread = new Thread(executorTask);
				thread.start();
				// Wait on the thread for the time-out interval, e.g. 30 seconds
				try
				{
					// The join waits at most 30 seconds; a task still running is interrupted, and
					// its output is read either way.
					thread.join(30000);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if (thread.isAlive())
				{
					thread.interrupt();
				}

				String output = executorTask.getOutput();
				String[] lines = output.split("\n");
				for(int i=0; i<lines.length; i++)
				{
					// Kept lines must hold a word and a score split by two tabs, so "run\t\t0.82"
					// stores run=0.82 if 0.82 passes the threshold. Lines that fail to split or
					// parse are dropped by the empty catch.
					if(lines[i] != null && !lines[i].equalsIgnoreCase("null") && !lines[i].equalsIgnoreCase("")
							&& !lines[i].startsWith("Word:"))
					{
						try
						{
							String[] fields = lines[i].trim().split("\t\t");
							double d = Double.parseDouble(fields[1]);
							if(d>threshold)
							{
								res.put(fields[0], d);
							}
						}
						catch(Exception e){}
					}
				}
				synchronized(result)
				{
					result.put(predicate, res);
				}
			}
		}
	}

	private static void extractWordVecSimilarWords() throws Exception
	{
		String folder = "./data/wordvec_simwords";
		PrintWriter writer = new PrintWriter(folder, "UTF-8");
		BlockingQueue<String> predicates = new LinkedBlockingQueue<String>();
		Map<String, TObjectDoubleHashMap<String>> result = new HashMap<String, TObjectDoubleHashMap<String>>();

		for(String line : Utils.getContent("./data/google/most-frequent-verb-noun"))
		{
			String[] parts = line.split("\t");
			String pred = parts[0];
			// A word on several lines is queued more than once, and the later put replaces the
			// earlier scores.
			predicates.add(pred);
		}

		List<Thread> threads = new ArrayList<Thread>();
		for(int i=0; i<16; i++)
		{
			threads.add(new PThread(predicates, result));
		}
		for(Thread thread : threads)
		{
			thread.start();
		}
		try
		{
			// The map is read without a lock only after all workers have finished.
			for(Thread thread : threads)
			{
				thread.join();
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		for(String pred : result.keySet())
		{
			// Each output line is the word followed by a tab, neighbour, tab and score for every
			// kept entry.
			writer.write(pred);
			TObjectDoubleHashMap<String> scores = result.get(pred);
			for(String key : scores.keySet())
			{
				writer.write("\t"+key+"\t"+scores.get(key));
			}
			writer.write("\n");
		}
		writer.close();
	}

	public static void main(String[] args) throws Exception
	{		
		extractWordVecSimilarWords();
	}
}
