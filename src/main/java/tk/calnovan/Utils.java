/*
 * Static text helpers for a relation-matching pipeline. They read UTF-8 lines from files and turn
 * text into sorted token-id arrays through DataStore. Several scores compare two inputs: sorted id
 * arrays, word lists, or verb sets derived from part-of-speech tags. getSimilarWords starts a
 * lookup task on its own thread and parses its tab-separated output. getNounPhrase and
 * isInNounPhrase group tagged tokens into noun-phrase spans.
 */
package tk.calnovan;

import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javatools.datatypes.Pair;
import javatools.util.FileUtils;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.Settings;
import tk.zalletix.rmi.LSHServerImpl;

public class Utils {
	public static String root = "./data/";

	/**
	 * Reads lines until end of file or the first empty line, whichever comes first, so anything
	 * after a blank line is never returned.
	 */
	public static List<String> getContent(String file) throws IOException {
		List<String> content = new ArrayList<String>();
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);

		while (true) {
			String line = bufReader.readLine();
			if ("".equals(line) || line == null) {
				break;
			}
			content.add(line);
		}
		isr.close();
		fis.close();
		return content;
	}
	
	public static void writeContent(String file, String content) throws IOException{
		BufferedWriter writer = FileUtils.getBufferedUTF8Writer(file);
		writer.write(content);
		writer.flush();
		writer.close();
	}
	
	/**
	 * Tokenizes with POS tagging and maps each original token to its DataStore id. The set drops
	 * repeated tokens, and the sort gives the ascending order that computeSimilarity depends on.
	 */
	public static int[] getTokens(String text) {
		Tokens tokens = TokenizerManager.parse("tmpFile", text,
				Tokenizer.type.pos, true);
		TIntHashSet set = new TIntHashSet();
		for (Token token : tokens) {
			set.add(DataStore.getIdForToken(token.getOriginal()));
		}
		int[] toks = set.toArray();
		Arrays.sort(toks);
		return toks;

	}
	
	
	/**
	 * Overlap coefficient of two ascending id arrays: matches divided by the shorter length.
	 * Returns 0 for null or empty input. Example: toks {1,3,5} and contexts {3,5,7,9} give 2
	 * matches over min(3,4), so about 0.667.
	 */
	public static double computeSimilarity(int[] toks, int[] contexts){
		if(toks == null || contexts == null || toks.length == 0 || contexts.length == 0) return 0 ;
		int j = 0;
		double d = 0;
		for(int i = 0 ; i < toks.length; i++){
			while(j < contexts.length && contexts[j] < toks[i]) j++;
			if(j < contexts.length && contexts[j] == toks[i]) d++;
		}
		
	
		
		return d/ Math.min(toks.length, contexts.length);
	}
	
	public static double computeStringWordNetSimilarity(String relation, String rel){
		return 0;
	}
	
	public static double computeStringSemanticSimilarity(String relation,
			String rel) {
		  Tokens tokens = TokenizerManager.parse("tmpFile", relation,Tokenizer.type.pos, true);		  
		  Tokens toks = TokenizerManager.parse("tmpFile", rel,Tokenizer.type.pos, true);
		  // A relation whose first token is "be" counts as a full match straight away.
		  if(toks.getToken(0).getOriginal().equalsIgnoreCase("be")) return 1.0;
		  String givenNoun = null;
		  // Starting at index 1 skips the leading verb; if several nouns follow, the last one is
		  // kept.
		  for(int i =1; i < toks.size(); i++){
			  Token token = toks.getToken(i);	
			  if (token.getPOS().toLowerCase().startsWith("n"))
				  givenNoun = token.getOriginal();
			  

		  }

		  Set<String> set = new HashSet<>();
		  int count1 = 0;
		  int count2 = 0;
		  for(int i =0; i < tokens.size(); i++){
			  Token token = tokens.getToken(i);

			  if (token.getPOS().toLowerCase().startsWith("v")) {			
				  String verb = token.getOriginal();
					// consider preposition
					for(int j = i+1; j < tokens.size(); j++){
						
						if(DataStore.isPreposition(tokens.getToken(j).getOriginal())){
							verb += " " +tokens.getToken(j).getOriginal();
						}else break;
					}
					
					// Without a noun only the lemma is stored; with one, the noun-dependent
					// related verbs from DataStore are stored instead.
					if(givenNoun == null){
						String lemma = token.getLemma();
						set.add(lemma);
					}
					else{
						Set<String> relVerbs = DataStore.getRelatedVerbs(verb, givenNoun);
						set.addAll(relVerbs);
					}
					count1++; 
			  }
		  }
			double match = 0;
		  for(int i =0; i < toks.size(); i++){
			  Token token = toks.getToken(i);

			  
			  if (token.getPOS().toLowerCase().startsWith("v")) {
					String verb = token.getOriginal();
					for(int j = i+1; j < toks.size(); j++){
						
						if(DataStore.isPreposition(toks.getToken(j).getOriginal())){
							verb += " " +toks.getToken(j).getOriginal();
						}else break;
					}
					
					// A verb of rel adds at most one match, whichever of its related verbs is the
					// first found in the set.
					if(givenNoun != null){
						Set<String> relVerbs = DataStore.getRelatedVerbs(verb, givenNoun);
						for(String relVerb: relVerbs){
							if(set.contains(relVerb)) {
								match++;
								break;
							}
						}
					}
					else{
						String lemma = token.getLemma();
						if(set.contains(lemma)) match++;
						
					}

				
				  count2++; 
			  }
		  }
		  // Jaccard-style ratio over verb counts. Example: 2 verbs in relation, 1 in rel, 1 match
		  // gives 1/(2+1-1) = 0.5. With no verbs it is 0/0, and NaN is reset to 0.
		  double d =  match/(count1 +count2 - match);
		  if(Double.isNaN(d) || Double.isInfinite(d)) d = 0;
		  
		  // A zero score is raised to Settings.EPS, so callers get a small positive value rather
		  // than zero.
		  if(d == 0) d = Settings.EPS;
		  return d; 
	}
	
	public static double computeStringWordVecSimilarity(String relation,
			String rel) {
		return 0;
	}

	/**
	 * Returns words whose score in the lookup output is strictly above threshold.
	 */
	public static TObjectDoubleHashMap<String> getSimilarWords(String word, double threshold) {
		TObjectDoubleHashMap<String> res = new TObjectDoubleHashMap<String>();
		
		LSHServerImpl.ExecutorTask et = new LSHServerImpl.ExecutorTask(word);
		Thread thread = new Thread(et);
		thread.start();
		try {
			// Waits at most 30 seconds; if the task is still running it is interrupted, and
			// whatever output exists by then is parsed.
			thread.join(30000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (thread.isAlive()) {
			thread.interrupt();
		}

		String output = et.getOutput();
		String[] lines = output.split("\n");

		for (int i = 0; i < lines.length; i++) {
			// Skips blank lines, literal "null" lines and "Word:" header lines. Other lines are
			// read as word, double tab, score.
			if (lines[i] != null && !lines[i].equalsIgnoreCase("null")
					&& !lines[i].equalsIgnoreCase("") && !lines[i].startsWith("Word:")) {
				try {

					String[] s = lines[i].trim().split("\t\t");
					double d = Double.parseDouble(s[1]);
					if (d > threshold) {
						res.put(s[0], d);
					}
				} catch (Exception e) {

				}
			}
		}
		return res;
	}


	/**
	 * Treats underscores as spaces and scores matches over the union size. Every equal pair
	 * counts, so repeated words can add several matches. Example: "born_in" vs "born in city"
	 * gives 2/(2+3-2), about 0.667.
	 */
	public static double computeStringSimilarity(String relation, String rel) {
		String[] tokens = relation.toLowerCase().replaceAll("_", " ").split(" ");
		String[] toks = rel.toLowerCase().replaceAll("_", " ").split(" ");
		int match = 0;
		for(String token: tokens){
			for(String tok: toks){
				if(token.equalsIgnoreCase(tok)) match++;
			}
		}
		return (double) match / (tokens.length + toks.length - match);
	}

	
	
	/**
	 * Returns spans as (start inclusive, end exclusive) token indices within [beginToken,
	 * beginToken+numTokens). Each span is a maximal run of noun-phrase tokens, and an apostrophe
	 * may join it only when a noun-phrase token directly follows inside the range.
	 */
	public static List<Pair<Integer, Integer>> getNounPhrase(String text, Tokens allTokens, int beginToken,
			int numTokens) {
		List<Pair<Integer, Integer>> names = new ArrayList<Pair<Integer, Integer>>();
		for (int i = beginToken; i < beginToken + numTokens; i++) {
			if(isInNounPhrase(allTokens.getToken(i))) {
				int j =i+1;
				for (; j < beginToken + numTokens
						&& (isInNounPhrase(allTokens.getToken(j))
						|| (allTokens.getToken(j).getOriginal().equalsIgnoreCase("'") && j+1 < beginToken + numTokens && isInNounPhrase(allTokens.getToken(j+1)))); j++) {
					
				}
				names.add(new Pair<Integer, Integer>(i, j));
				// the loop increment moves i on to j
				i = j - 1;
			}
		}
		
		return names;
	
	}
	

	/**
	 * Nouns, cardinal numbers, adjectives whose form WordFormUtils treats as uppercase, and the
	 * possessive "'s" all count as noun-phrase tokens.
	 */
	private static boolean isInNounPhrase(Token token) {

		if (token.getPOS().startsWith("N")
				|| token.getPOS().equalsIgnoreCase("CD")) {
			return true;
		}
		if (token.getPOS().equalsIgnoreCase("JJ")
				&& WordFormUtils.isUpperCase(token.getOriginal())) {
			return true;
		}
		if(token.getOriginal().equalsIgnoreCase("'s")) return true;
		
		return false;
	}
}
