/*
 * Serves as a static, lazily filled lookup layer over many tab-separated resource files, a
 * Wikipedia knowledge base and a text-utility object. Most getters check whether their backing map
 * is still null, read the file named in Settings or a fixed ./data path on first use, and then
 * answer from memory. Loaders call each other, so one first call can pull in several files: the
 * predicate index needs the token and preposition dictionaries, and the type-pair statistics and
 * verb synonyms need the predicate index. Mention lookups normalize the text, map it to a mention
 * id and return candidate entities or their prior weights. Other helpers score predicate
 * similarity from stored numbers or WordNet, and pack linguistic features into one long.
 */
package tk.calnovan;

import basics.Normalize;

import edu.cmu.lti.lexical_db.ILexicalDatabase;
import edu.cmu.lti.lexical_db.NictWordNet;
import edu.cmu.lti.lexical_db.data.Concept;
import edu.cmu.lti.ws4j.Relatedness;
import edu.cmu.lti.ws4j.RelatednessCalculator;
import edu.cmu.lti.ws4j.impl.WuPalmer;
import edu.cmu.lti.ws4j.util.WS4JConfiguration;
import edu.mit.jwi.Dictionary;
import edu.mit.jwi.IDictionary;
import edu.mit.jwi.item.IIndexWord;
import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.IWord;
import edu.mit.jwi.item.IWordID;
import edu.mit.jwi.item.POS;

import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javatools.datatypes.Pair;

import tk.Settings;

import tklib.BasicKnowledgeBase;
import tklib.TextUtils;
import tklib.impl.TKTextUtils;
import tklib.impl.WikipediaKnowledgeBase;

public class DataStore {
	
	/**
	 * Lower-cased stop words from ./kb-data/stopwords, filled by isStopWord on its first call.
	 */
	private static Set<String> stopwords;
	
	 private static String mentionEntitiesPath = Settings.MENTION_ENTITY;
	 /**
	  * Mention id to candidate entity ids in file order. It is filled together with priors by
	  * whichever of the four mention lookups runs first.
	  */
	 private static TIntObjectHashMap<int[]> mention2entities;
	 
	 /**
	  * Both objects are built during class initialization from kb.properties, so the knowledge
	  * base is set up as soon as DataStore is first used, before any lazy loader runs.
	  */
	 private static BasicKnowledgeBase kb = new WikipediaKnowledgeBase("kb.properties");
	 private static TextUtils util = new TKTextUtils("kb.properties");
	 
	 private static ILexicalDatabase db;
	 private static RelatednessCalculator wup;
	 
	 private static Map<String,Set<String>> word2predicates;
	 private static Set<String> predicates;
	 /**
	  * Mention id to a map from entity id to the weight read next to it in the mention-entities
	  * file; the top-K lookups rank candidates by these weights.
	  */
	 private static TIntObjectHashMap<TIntDoubleHashMap> priors;

	 private static TObjectIntHashMap<String> mention2id;
	 /**
	  * Entity id to the token ids taken from the odd columns of the entity key-token file; the
	  * even columns are skipped.
	  */
	 private static TIntObjectHashMap<int[]> entityTokens;

	 private static TObjectIntHashMap<String> token2Id;
	 private static TIntObjectHashMap<String> id2token;
	 
	 // entity relationship feature
	 private static Map<String,Map<String,Set<String>>> entity2yagoFacts;
	 private static Set<String> yagoPredicates;
	 
	 // predicate relationship feature 
	 private static Map<String,Map<String,Set<String>>> verb2relVerbs;
	 private static Map<String,Set<String>> verb2antonyms;
	 private static Map<String,Set<String>> word2synonyms;
	 private static Map<String,String> verb2sense;
	 private static Set<String> prepositions;
	 
	 private static Map<String,TObjectDoubleHashMap<String>> pred2wordVecRelTokens;
	 /**
	  * Keyed by (first, second) predicate id in file order; the similarity getters try both
	  * orders.
	  */
	 private static TObjectDoubleHashMap<Pair<Integer,Integer>> predicatePair2sim;
	 private static TObjectDoubleHashMap<Pair<Integer,Integer>> predicatePair2overlapSim;
	 private static Map<String,Set<String>> pred2simPredicates;
	
	 // value of different dictionaries
	 private static TIntObjectHashMap<int[]> entity2categories;
	 private static TIntObjectHashMap<String> id2category;
	 private static Set<String> countries;
	 /**
	  * Entity id to a number that getNETypeForEntity turns into a type name.
	  */
	 private static TIntIntHashMap entity2netype;
	 
	 /**
	  * Indexed by id minus one in getNETypeFromId, so id 1 gives PERSON and id 5 gives UNKNOWN.
	  */
	 private static String [] types = new String[]{"PERSON","LOCATION","ORGANIZATION","MISC","UNKNOWN"};
	 
	 // predicate dictionary 
	 private static TIntObjectHashMap<String> id2predicate;
	 private static TObjectIntHashMap<String> predicate2id;
	 
	 // type statistics
	 private static TIntObjectHashMap<TObjectDoubleHashMap<Pair<Integer,Integer>>> predId2typestatistic;
	 /**
	  * (left type id, right type id) to predicate id and that predicate's share of the pair's
	  * counts; filled by getPredicateStatistics.
	  */
	 private static Map<Pair<Integer,Integer>,TIntDoubleHashMap> typePair2predstatistic;
	 
	 
	 // predicate dictionary with additional info
	 private static TIntObjectHashMap<String[]> predId2wordsense;
	 private static TIntIntHashMap predId2count;
	 private static TIntIntHashMap predId2clusterId;
	 private static TIntObjectHashMap<TIntHashSet> clusterId2predIds;
	 private static TIntHashSet predicateWithPreposition;
	 
	 /**
	  * Token id to the ids of accepted predicates that contain that token; built only by
	  * loadPredicateIndex.
	  */
	 private static TIntObjectHashMap<TIntHashSet> tokenId2predIds;
	 
	 private static String englishWordsFile = "./data/yago/english_words";
	 /**
	  * First token of the right-hand part of a raw predicate key containing "::" to its left-hand
	  * part; lemma2p holds the reverse. Later lines overwrite earlier ones with the same key.
	  */
	 private static Map<String,String> p2lemma;
	 private static Map<String,String> lemma2p;
	 
	 private static TObjectIntHashMap<String> entity2gender;
	 
	 // pattern domains
	 private static List<String> domains;
	 
	 private static TObjectIntHashMap<String> relation2id;
	 private static TIntObjectHashMap<String> id2relation;
	
	 /**
	  * Everything below M in a packed feature holds 2*relId+position, so relId must stay below
	  * 10000 and position must be 0 or 1 for decoding to give back the same numbers.
	  */
	 private static long M = 20000;
	 /**
	  * Packs three ids into one long. Example: relId 5, tokenId 3, position 1 gives 20000*3 + 10 +
	  * 1 = 60011. M is a long, so the product is computed in long arithmetic even for large token
	  * ids.
	  */
	 public static long encodeLingFeature(int relId,int tokenId,int position){
		return M*tokenId + 2*relId + position; 
	 }
	 
	 /**
	  * Reverses encodeLingFeature. Example: 60011/20000 = 3 is the token id, 60011%20000 = 11,
	  * 11/2 = 5 is the relation id and 11%2 = 1 the position.
	  */
	 public static int[] decodeLingFeature(long lingFeature){
		 int res[] = new int[3];
		 res[0] = (int)(lingFeature/M); // token id
		 
		 int tmp = (int)(lingFeature%M);
		 res[1] = tmp / 2; // relation id
		 res[2] = tmp % 2; // position id 
		 
		 return res;
	 }
	 
	
	 
	 /**
	  * On first call reads (name, id) lines of the dependency relation dictionary into both
	  * directions. An unknown name returns Trove's default of 0. A failed read leaves the maps
	  * partly filled, and they are not read again.
	  */
	 public static int getIdForRelation(String relation){
		 if(relation2id == null){
			 try{
				 System.out.println("Loading relation-dictionary...");
				 relation2id = new TObjectIntHashMap<String>();
				 id2relation = new TIntObjectHashMap<String>();
				 for(String line : Utils.getContent(Settings.DEPENDENCY_RELATION_DICTIONARY)){
					 String [] fields = line.split("\t");
					 int id = Integer.parseInt(fields[1]);
					 relation2id.put(fields[0], id);
					 id2relation.put(id, fields[0]);
				 }
				 System.out.println("Relation-dictionary loaded!");
			 } catch(IOException e ){
				 e.printStackTrace();
			 }
		 }
		 return relation2id.get(relation);
	 }
	 
	 /**
	  * Loads the same two maps as getIdForRelation when id2relation is still null; an unknown id
	  * returns null.
	  */
	 public static String getRelationForId(int relId){
		 if(id2relation == null){
			 try{
				 System.out.println("Loading relation-dictionary...");
				 relation2id = new TObjectIntHashMap<String>();
				 id2relation = new TIntObjectHashMap<String>();
				 for(String line : Utils.getContent(Settings.DEPENDENCY_RELATION_DICTIONARY)){
					 String [] fields = line.split("\t");
					 int id = Integer.parseInt(fields[1]);
					 relation2id.put(fields[0], id);
					 id2relation.put(id, fields[0]);
				 }
				 System.out.println("Relation-dictionary loaded!");
			 } catch(IOException e ){
				 e.printStackTrace();
			 }
		 }
		 return id2relation.get(relId);
	 }
	 
	 /**
	  * The lines of the domains file, read once. If reading throws, the field stays null and the
	  * next call tries again.
	  */
	 public static List<String> getDomains(){
		 if(domains == null){
			 try{
				 domains = Utils.getContent(Settings.DOMAINS);
			 } catch(IOException e){
				 e.printStackTrace();
			 }
		 }
		 return domains;
	 }
	 
	 /**
	  * On first call reads gender facts: the first column, with its first and last character
	  * removed, is the entity, and a second column equal to "<male>" in any case gives 1, anything
	  * else 0. An entity not in the file also returns 0.
	  */
	 public static int getGender(String entity){
		 if(entity2gender == null){
			 try{
				 entity2gender = new TObjectIntHashMap<String>();
				 FileInputStream fis = new FileInputStream(Settings.GENDER_FACTS);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 while((line = bufReader.readLine()) != null){
					 String [] fields = line.split("\t");
					 int gender = fields[1].equalsIgnoreCase("<male>") ? 1:0;
					 // Entity names in the file carry one extra character on each side; removing
					 // them lets the key match the plain names passed in.
					 String s = fields[0].substring(1, fields[0].length() - 1);
					 entity2gender.put(s, gender);
				 }
				 
				 isr.close();
				 fis.close();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return entity2gender.get(entity);
	 }
	
	 public static String getTypeFromId(int id){
		 return kb.getTypeFromId(id);
	 }
	 
	 public static int getIdForType(String type){
		 return kb.getIdForType(type);
	 }
	 
	 
	 public static boolean isNamedEntity(String entity){
		return kb.isNamedEntity(entity); 
	 }
	 
	 /**
	  * Writes to englishWordsFile the sorted, lower-cased, de-duplicated tokens of the token
	  * dictionary that WordNet knows as lower-case lemmas and that are not in the person-name
	  * list.
	  */
	 private static void gatherEnglishWords() throws IOException{
		 Set<String> words = new HashSet<String>();
		 for(String line : Utils.getContent("./data/yago/personNames")){
			 words.add(line.toLowerCase());
		 }
		 // The writer is opened before the scan, so the output file is emptied even if a later
		 // step throws.
		 PrintWriter writer = new PrintWriter(englishWordsFile,"UTF-8");
		 
		 getIdForToken("test"); // forces token2Id to be loaded
		 
		 // The WordNet dictionary must be opened before isWordNetWord queries it.
		 IDictionary dict = new Dictionary(new File("./data/wordnet/WordNet-3.1/WordNet-3.1/dict"));
		 dict.open();
		 
		 int counter = 0;
		 
		 Set<String> wordSet = new HashSet<String>();
		 for(String token : token2Id.keySet()){
			 if(token.equalsIgnoreCase("player")){
				 System.out.println(token);
			 }
			 counter++;
			 if(counter % 500000 == 0){
				 System.out.println(counter);
			 }
			 String l = token.toLowerCase();
			 // Person names are left out even when WordNet also lists them as ordinary words.
			 if(words.contains(l)){
				 continue;
			 }
			 if(!isWordNetWord(l,dict)){
				 continue;
			 }
			 wordSet.add(l);
		 }
		 // Copying into an array and sorting makes the output alphabetical instead of following
		 // HashSet iteration order.
		 String [] sortedWords = new String[wordSet.size()];
		 int index =0;
		 for(String l : wordSet){
			 sortedWords[index++] = l;
		 }
		 Arrays.sort(sortedWords);
		 
		 for(String l : sortedWords){
			 writer.write(l+"\n");
		 }
		 writer.close();
		 
		 System.out.println("Done");
	 }
	 
	 /**
	  * Returns true as soon as one of the four parts of speech has a sense whose synset contains a
	  * lemma equal to the word ignoring case and beginning with a lower-case ASCII letter. Words
	  * that WordNet only holds with a capital first letter are therefore rejected.
	  */
	 private static boolean isWordNetWord(String word ,IDictionary dict){
		 POS [] pos = new POS[]{POS.NOUN,POS.VERB,POS.ADJECTIVE,POS.ADVERB};
		 for(int i=0;i<pos.length;i++){
			 IIndexWord idxWord = dict.getIndexWord(word, pos[i]);
			 if(idxWord == null){
				 continue;
			 }
			 if(idxWord.getWordIDs() != null){
				 for(IWordID wordID : idxWord.getWordIDs()){
					 IWord w = dict.getWord(wordID);
					 // Only words that have a sense entry are looked at; index entries without
					 // sense data are passed over.
					 if(w!=null && w.getSenseKey() != null && dict.getSenseEntry(w.getSenseKey()) != null){
						 ISynset synset = w.getSynset();
						 for(IWord iw : synset.getWords()){
							 String lemma = iw.getLemma();
							 if(lemma.equalsIgnoreCase(word)){
								 char ch = lemma.charAt(0);
								 if('a'<=ch && ch <= 'z')
									 return true;
							 }
						 }
					 }
				 }
			 }
		 }
		 return false;
	 }
	 
	 private static TLongHashSet getEntityPairIds(int tokenId){
		 return null;
	 }
	 
	 private static TLongHashSet getEntityPairsForPhrase(String phrase){
		 String [] tokens = phrase.replaceAll("_", " ").split(" ");
		 TLongHashSet set = getEntityPairIds(getIdForToken(tokens[0]));
		 if(set.size() == 0){
			 return set;
		 }
		 for(int i=1;i<tokens.length;i++){
			 TLongHashSet tmp = new TLongHashSet();
			 TLongHashSet check = getEntityPairIds(getIdForToken(tokens[i]));
			 for(long id : set.toArray()){
				 if(check.contains(id)){
					 tmp.add(id);
				 }
			 }
			 
			 set = tmp;
			 if(set.size() == 0)
				 return set;
		 }
		 return set;
	 }
	 
	 public static double getPhrasePhraseSimilarity(String phraseL,String phraseR){
		 TLongHashSet set1 = getEntityPairsForPhrase(phraseL);
		 TLongHashSet set2 = getEntityPairsForPhrase(phraseR);
		 
		 return getSetSetSimilarity(set1,set2);
	 }
	 
	 /**
	  * Returns 1.0 when the two sets share at least one id and 0.0 otherwise, including when
	  * either set is empty; no graded score is computed.
	  */
	 public static double getSetSetSimilarity(TLongHashSet set1,TLongHashSet set2){
		 for(long id : set1.toArray()){
			 if(set2.contains(id)){
				 return 1.0;
			 }
		 }
		 return 0.0;
	 }
	 
	 /**
	  * Loads the predicate index on first use. A known token id returns the stored set itself, so
	  * a caller that changes it changes the index; an unknown id returns a new empty set.
	  */
	 public static TIntHashSet getPredicatesforTokenId(int tokenId){
		 if(tokenId2predIds == null){
			 try{
				 loadPredicateIndex();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 if(tokenId2predIds.containsKey(tokenId)){
			 return tokenId2predIds.get(tokenId);
		 }
		 return new TIntHashSet();
	 }
	 
	 /**
	  * True when the accepted predicate's last underscore part is in the preposition list, as
	  * recorded by loadPredicateIndex.
	  */
	 public static boolean isPredicateWithPreposition(int predId){
		 if(predicateWithPreposition == null){
			 try{
				 loadPredicateIndex();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		return predicateWithPreposition.contains(predId);
	 }
	 
	 /**
	  * Reads (predicate id, cluster id) lines into a forward map and a cluster-to-members map. A
	  * predicate listed twice keeps its last cluster in the forward map but stays a member of both
	  * clusters.
	  */
	 private static void loadPredIdClusterId() throws Exception {
		 predId2clusterId = new TIntIntHashMap();
		 clusterId2predIds = new TIntObjectHashMap<TIntHashSet>();
		 
		 System.out.print("Loading predicate-cluster...");
		 
		 FileInputStream fis = new FileInputStream(Settings.PREDICATE_CLUSTER);
		 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		 BufferedReader bufReader = new BufferedReader(isr);
		 
		 String line;
		 int counter = 0;
		 
		 while((line = bufReader.readLine()) != null){
			 counter++;
			 if(counter % 50000 == 0){
				 System.out.print(counter+"...");
			 }
			 String [] fields = line.split("\t");
			 
			 int predId = Integer.parseInt(fields[0]);
			 int clusterId = Integer.parseInt(fields[1]);
			 predId2clusterId.put(predId, clusterId);
			 
			 // Creates each cluster's member set on its first predicate.
			 TIntHashSet predIds = clusterId2predIds.get(clusterId);
			 if(predIds == null){
				 predIds = new TIntHashSet();
				 clusterId2predIds.put(clusterId, predIds);
			 }
			 predIds.add(predId);
			 
		 }
		 
		 isr.close();
		 fis.close();
		 System.out.println("Done");
	 }
	 
	 /**
	  * Unknown predicate ids return Trove's default of 0.
	  */
	 public static int getClusterIdForPredicateId(int predId){
		 if(predId2clusterId == null){
			 try{
				 loadPredIdClusterId();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return predId2clusterId.get(predId);
	 }
	 
	 /**
	  * Unknown cluster ids return null, not an empty set.
	  */
	 public static TIntHashSet getPredicateIdsForClusterId(int clusterId){
		 if(clusterId2predIds == null){
			 try{
				 loadPredIdClusterId();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return clusterId2predIds.get(clusterId);
	 }
	 
	 /**
	  * On first call reads (predicate id, count) lines; an unknown predicate id returns 0.
	  */
	 public static int getCount(int predId){
		 if(predId2count == null){
			 predId2count = new TIntIntHashMap();
			 
			 System.out.print("Loading predicate-counter...");
			 
			 try{
				 FileInputStream fis = new FileInputStream(Settings.PREDICATE_COUNTER);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 int counter = 0;
				 while((line = bufReader.readLine()) != null){
					 counter++;
					 if(counter % 50000 == 0){
						 System.out.print(counter+"...");
					 }
					 String [] fields = line.split("\t");
					 predId2count.put(Integer.parseInt(fields[0]),Integer.parseInt(fields[1]));
				 }
				 isr.close();
				 fis.close();
			 } catch(IOException e){
				 e.printStackTrace();
			 }
			 System.out.println("Done!");
		 }
		 return predId2count.get(predId);
	 }
	 
	 /**
	  * On first call maps the first column of each line to the remaining columns. A line holding
	  * only the id gives an empty array, and an unknown id returns null.
	  */
	 public static String [] getWordSenseForPredicateId(int predId){
		 if(predId2wordsense == null){
			 predId2wordsense = new TIntObjectHashMap<String[]>();
			 System.out.print("Loading predId2wordsense...");
			 
			 try{
				 FileInputStream fis = new FileInputStream(Settings.PREDICATE_WORDSENSE);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 int counter = 0;
				 while((line = bufReader.readLine()) != null){
					 counter++;
					 if(counter % 50000 == 0){
						 System.out.print(counter+"...");
					 }
					 String [] fields = line.split("\t");
					 // The array is one shorter than the line so it holds every column after the
					 // predicate id.
					 String [] tokens = new String[fields.length - 1];
					 System.arraycopy(fields, 1, tokens, 0, tokens.length);
					 predId2wordsense.put(Integer.parseInt(fields[0]),tokens);
				 }
				 isr.close();
				 fis.close();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
			 System.out.println("Done ["+predId2wordsense.size()+"]! ");
		 }
		 return predId2wordsense.get(predId);
	 }
	 
	 /**
	  * Fills word2synonyms and verb2sense in three passes over fixed files. Later passes overwrite
	  * earlier entries with the same key, so noun entries win over verb entries of the same key.
	  */
	 private static void loadVerbSysnonyms() throws Exception{
		 word2synonyms = new HashMap<String,Set<String>>();
		 verb2sense = new HashMap<String,String>();
		 for(String line : Utils.getContent("./data/wordnet/verbsynonyms")){
			 String [] fields = line.split("\t");
			 Set<String> set = new HashSet<String>();
			 for(int i=1;i<fields.length;i++){
				 set.add(fields[i]);
			 }
			 word2synonyms.put(fields[0],set);
			 
			 // verb2sense maps the text before the first "#" of the key to the whole key; when
			 // several keys share that text, the last line wins.
			 String [] s = fields[0].split("#");
			 verb2sense.put(s[0],fields[0]);
		 }
		 // Second pass adds each verb entry again under its getVBNVerbforLemma form with "#v#1"
		 // appended, dropping synonyms that have no such form. Calling that method loads the whole
		 // predicate index here.
		 for(String line : Utils.getContent("./data/wordnet/verbsynonyms")){
			 String [] fields = line.split("\t");
			 Set<String> set = new HashSet<String>();
			 for(int i=1;i<fields.length;i++){
				 String verb = getVBNVerbforLemma(fields[i].split("#")[0]);
				 if(verb != null){
					 set.add(verb+"#v#1");
				 }
			 }
			 String [] s = fields[0].split("#");
			 String key = getVBNVerbforLemma(s[0]);
			 if(key != null)
				 word2synonyms.put(key+"#v#1",set);
			 
		 }
		 for(String line : Utils.getContent("./data/wordnet/nounsynonyms")){
			 String [] fields = line.split("\t");
			 Set<String> set = new HashSet<String>();
			 for(int i=1;i<fields.length;i++){
				 set.add(fields[i]);
			 }
			 word2synonyms.put(fields[0],set);
		 }
	 }
	 
	
	 /**
	  * Unknown verbs return null.
	  */
	 public static String getVerbSense(String verb){
		 if(verb2sense == null){
			 try{
				 loadVerbSysnonyms();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return verb2sense.get(verb);
	 }
	 
	 /**
	  * Returns the stored set for a known word, so changes by the caller change the map; unknown
	  * words get a new empty set.
	  */
	 public static Set<String> getSynonyms(String word){
		 if(word2synonyms == null){
			try{
				loadVerbSysnonyms();
			} catch(Exception e){
				e.printStackTrace();
			} 
		 }
		 if(word2synonyms.containsKey(word)){
			 return word2synonyms.get(word);
		 }
		 return new HashSet<String>();
	 }
	 
	 /**
	  * On first call parses lines made of a predicate id followed by (left type, right type,
	  * count) triples. Counts are divided by the line's total; pairs below 0.01 are dropped unless
	  * none reach it, in which case only the single best pair is kept. Example: counts 990, 5, 5
	  * give 0.99, 0.005, 0.005, so only the first pair is stored.
	  */
	 public static TObjectDoubleHashMap<Pair<Integer,Integer>> getTypeStatistics(int predicateId){
		 if(predId2typestatistic == null){
			 predId2typestatistic = new TIntObjectHashMap<TObjectDoubleHashMap<Pair<Integer,Integer>>>();
			 System.out.print("Loading type statistic...");
			 int counter = 0;
			 try{
				 FileInputStream fis = new FileInputStream(Settings.PREDICATE_TYPE_STATISTICS);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 
				 while((line = bufReader.readLine()) != null){
					 counter++;
					 if(counter % 20000 == 0){
						 System.out.print(counter+"...");
					 }
					 String [] fields = line.split("\t");
					 int sum = 0;
					 // Starting at index 3 with step 3 visits exactly the count column of each
					 // triple.
					 for(int i=3;i<fields.length;i+=3){
						 sum += Integer.parseInt(fields[i]);
					 }
					 TObjectDoubleHashMap<Pair<Integer,Integer>> map = new TObjectDoubleHashMap<Pair<Integer,Integer>>();
					 
					 double maxProb = -1;
					 Pair<Integer,Integer> bestpair = null;
					 for(int i=1;i<fields.length;i+=3){
						 Pair<Integer,Integer> pair = new Pair<Integer,Integer>(Integer.parseInt(fields[i]),Integer.parseInt(fields[i+1]));
						 double d = Double.parseDouble(fields[i+2])/sum;
						 // The strict comparison keeps the earliest pair when two shares tie.
						 if(maxProb < d){
							 maxProb = d;
							 bestpair = pair;
						 }
						 if(d >= 0.01){
							 map.put(pair, d);
						 }
					 }
					 // Guarantees a line never yields an empty map: the best pair is stored even
					 // below 0.01.
					 if(maxProb < 0.01){
						 map.put(bestpair,maxProb);
					 }
					 predId2typestatistic.put(Integer.parseInt(fields[0]),map);
				 }
				 bufReader.close();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
			 System.out.println("Done!");
		 }
		 return predId2typestatistic.get(predicateId);
	 }
	 
	 /**
	  * On first call parses lines made of two type ids followed by (predicate id, count) pairs.
	  * Predicates unknown to the predicate index are skipped in both the total and the shares, so
	  * this call loads the predicate index first. Example: counts 300 and 700 for known predicates
	  * plus 500 for an unknown one give shares 0.3 and 0.7.
	  */
	 public static TIntDoubleHashMap getPredicateStatistics(int typeL,int typeR){
		 if(typePair2predstatistic == null){
			 typePair2predstatistic = new HashMap<Pair<Integer,Integer>,TIntDoubleHashMap>();
			 System.out.print("Loading pred statistic...");
			 int counter = 0;
			 try{
				 FileInputStream fis = new FileInputStream(Settings.PREDICATE_ENTITY_STATISTICS);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 
				 while((line = bufReader.readLine()) != null){
					 counter++;
					 if(counter % 20000 == 0){
						 System.out.print(counter+"...");
					 }
					 String [] fields = line.split("\t");
					
					 int sum = 0;
					 // Starting at 3 reads each count while fields[i-1] is the predicate id of the
					 // same pair.
					 for(int i=3;i<fields.length;i+=2){
						 if(getPredicateForId(Integer.parseInt(fields[i-1])) == null)
							 continue;
						 sum += Integer.parseInt(fields[i]);
					 }
					 TIntDoubleHashMap map = new TIntDoubleHashMap();
					 
					 double maxProb = -1;
					 int bestPredId = -1;
					 for(int i=2;i<fields.length;i+=2){
						 int predId = Integer.parseInt(fields[i]);
						 if(getPredicateForId(predId) == null)
							 continue;
						 double d = Double.parseDouble(fields[i+1])/sum;
						 if(maxProb < d){
							 maxProb = d;
							 bestPredId = predId;
						 }
						 if(d >= 0.01){
							 map.put(predId, d);
						 }
					 }
					 // As in getTypeStatistics, the single best predicate is kept when no share
					 // reaches 0.01.
					 if(maxProb < 0.01){
						 map.put(bestPredId,maxProb);
					 }
					 typePair2predstatistic.put(new Pair<Integer,Integer>(Integer.parseInt(fields[0]),Integer.parseInt(fields[1])), map);
				 }
				 bufReader.close();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
			 System.out.println("Done!");
		 }
		 return typePair2predstatistic.get(new Pair<Integer,Integer>(typeL,typeR));
	 }
	 
	 /**
	  * Decides which entries of the predicate dictionary are accepted, using counts from the raw
	  * Wikipedia predicate file read three times, and fills predicate2id, id2predicate,
	  * tokenId2predIds, predicateWithPreposition, p2lemma and lemma2p together. Every getter that
	  * finds any of these null calls this loader, so they are always rebuilt as one set.
	  */
	 private static void loadPredicateIndex() throws Exception{
		 predicate2id = new TObjectIntHashMap<String>();
		 id2predicate = new TIntObjectHashMap<String>();
		 tokenId2predIds = new TIntObjectHashMap<TIntHashSet>();
		 predicateWithPreposition = new TIntHashSet();
		 
		 p2lemma = new HashMap<String,String>();
		 lemma2p = new HashMap<String,String>();
		 
		 System.out.print("Loading predicate index...");
		 
		 Set<String> predCounter = new HashSet<String>();
		 Set<String> blackList = new HashSet<String>();
		 TObjectIntHashMap<String> pred2count = new TObjectIntHashMap<String>();
		 
		 // threshold1 applies to two-token predicates ending in a preposition, threshold2 to other
		 // two-token ones and threshold3 to three-token ones; the K most frequent predicates per
		 // first token are kept regardless.
		 int threshold1 = 1000;
		 int threshold2 = 100;
		 int threshold3 = 10;
		 int K = 3;
		 
		 Map<String,Set<String>> verb2topPredicates = new HashMap<String,Set<String>>();
		 Map<String,TObjectIntHashMap<String>> verb2counter = new HashMap<String,TObjectIntHashMap<String>>();
		 
		 Set<String> prominentVerbs = new HashSet<String>();
		 
		 // First pass: lines with count above 10 are grouped by the first underscore token of the
		 // right-hand part after "::" (or of the whole key). A first token that begins any
		 // multi-token predicate is marked prominent.
		 for(String line : Utils.getContent(Settings.WIKIPEDIA_PREDICATE_RAW)){
			 String [] fields = line.split("\t");
			 int count = Integer.parseInt(fields[1]);
			 if(count <= 10)
				 continue;
			 String predicate = fields[0];
			 if(fields[0].indexOf("::") != -1){
				 predicate = fields[0].split("::")[1];
			 }
			 String [] tokens = predicate.split("_");
			 TObjectIntHashMap<String> counter = verb2counter.get(tokens[0]);
			 if(counter == null){
				 counter = new TObjectIntHashMap<String>();
				 verb2counter.put(tokens[0], counter);
			 }
			 
			 // When the same predicate occurs in several lines, the last count wins.
			 counter.put(predicate, count);
			 if(tokens.length > 1)
				 prominentVerbs.add(tokens[0]);
		 }
		 
		 // For each first token, orders its predicates by count, highest first, with pairwise
		 // swaps, and keeps the top K. Example with K = 3: counts 50, 400, 120, 10 are ordered
		 // 400, 120, 50, 10 and the predicate with 10 is left out.
		 for(String verb : verb2counter.keySet()){
			 Set<String> predicates = new HashSet<String>();
			 
			 TObjectIntHashMap<String> counter = verb2counter.get(verb);
			 String [] preds = new String[counter.size()];
			 int index = 0;
			 for(String pred : counter.keySet()){
				 preds[index++] = pred;
			 }
			 for(int i=0;i<preds.length;i++){
				 for(int j=i+1;j<preds.length;j++){
					 if(counter.get(preds[i]) < counter.get(preds[j])){
						 String tmp = preds[i];
						 preds[i] = preds[j];
						 preds[j] = tmp;
					 }
				 }
			 }
			 int len = Math.min(K, preds.length);
			 for(int i=0;i<len;i++)
				 predicates.add(preds[i]);
			 verb2topPredicates.put(verb,predicates);
		 }
		
		 // Second pass, over all lines including those with count 10 or less, fills predCounter
		 // with the predicates allowed into the index.
		 for(String line : Utils.getContent(Settings.WIKIPEDIA_PREDICATE_RAW)){
			String [] fields = line.split("\t");
			String [] pred = fields[0].split("::");
			 
			String [] tokens = pred[pred.length-1].split("_");
			String  verb = tokens[0];
			
			
			// Example: a two-token predicate ending in a preposition with count 800 is accepted
			// only if it is among its first token's top three; without a preposition, count 800 is
			// enough.
			if(tokens.length == 2){
				if(verb2topPredicates.get(verb) != null && verb2topPredicates.get(verb).contains(pred[pred.length-1])){
					predCounter.add(pred[pred.length-1]);
				} else if(isPreposition(tokens[1])){ 
					if(Integer.parseInt(fields[1]) > threshold1){
						predCounter.add(pred[pred.length-1]);	
					}
				} else {
					if(Integer.parseInt(fields[1]) > threshold2){
						predCounter.add(pred[pred.length-1]);
					}
				}
			}
			// Three-token predicates need a count above 10; predicates of any other length get in
			// only through the top-three set.
			if((tokens.length == 3 && Integer.parseInt(fields[1]) > threshold3) || (verb2topPredicates.get(verb) != null && verb2topPredicates.get(verb).contains(pred[pred.length-1]))){
				predCounter.add(pred[pred.length-1]);
			}
			
			// Keyed by the whole raw key including any "::" part; the third pass looks up rebuilt
			// keys here.
			pred2count.put(fields[0], Integer.parseInt(fields[1]));
		 }
		 
		 // Third pass: for keys containing "::" it records p2lemma and lemma2p and, when the left
		 // part differs from the first token, blacklists one of the two spellings.
		 for(String line : Utils.getContent(Settings.WIKIPEDIA_PREDICATE_RAW)){
			String [] fields = line.split("\t");
			String [] pred = fields[0].split("::");
			if(pred.length == 1)
				continue;
			
			String [] tokens = pred[1].split("_");
			p2lemma.put(tokens[0], pred[0]);
			lemma2p.put(pred[0], tokens[0]);
			
			if(pred[0].equalsIgnoreCase(tokens[0])){ // lemma equals the surface form
				continue;
			}
			// Rebuilds the key with the left part in place of the first token. Example: for
			// "A::B_of" this gives "A_of". If "A::B_of" has count 50 and "A_of" has 20, then
			// "A_of" is blacklisted; if "A_of" has 80, "B_of" is blacklisted instead.
			String predicate = pred[0] + pred[1].substring(tokens[0].length());
			// A rebuilt key that never appears counts as 0, so it is blacklisted whenever this
			// line's count is positive.
			if(Integer.parseInt(fields[1]) > pred2count.get(predicate)){
				blackList.add(predicate);
			} else {
				blackList.add(pred[1]);
			}
		 }
		 
		 FileInputStream fis = new FileInputStream(Settings.PREDICATE_DICTIONARY);
		 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		 BufferedReader bufReader = new BufferedReader(isr);
		 
		 String line;
		 int predicateId = 1;
		 
		 int counter = 0;
		 while((line = bufReader.readLine()) != null){
			 counter++;
			 if(counter % 50000 == 0){
				 System.out.print(counter+"...");
			 }
			 // Lines starting with "|" are skipped.
			 if(line.startsWith("|"))
				 continue;
			 
			 String [] fields = line.split("\t");
			 predicateId = Integer.parseInt(fields[1]);
			 
			 String [] parts = fields[0].split("_");
			 // Skips entries whose first two underscore parts are equal ignoring case, checked on
			 // the raw text before spaces are turned into underscores.
			 if(parts.length > 1 && parts[0].equalsIgnoreCase(parts[1]))
				 continue;
			 
			 String predicate = fields[0].replaceAll(" ", "_").trim();
			 // The first id seen for a predicate is kept; later duplicates are ignored.
			 if(predicate2id.containsKey(predicate))
				 continue;
			 if(blackList.contains(predicate))
				 continue;
			 // A single-token predicate is kept only when that token begins some multi-token
			 // predicate in the raw counts.
			 if(predicate.indexOf("_") == -1 && !prominentVerbs.contains(predicate)){
				 continue;
			 }
			 String [] tmp = predicate.split("_");
			 // Single-token predicates that got this far are accepted outright; multi-token ones
			 // only if the second pass put them in predCounter.
			 if(tmp.length < 2 || predCounter.contains(predicate)){
				 predicate2id.put(predicate, predicateId);
				 id2predicate.put(predicateId, predicate);
				 for(String tok : tmp){
					 // Only the part before "$" is looked up. Tokens with id 0 are not indexed, so
					 // a predicate made only of such tokens is reachable by id but not through
					 // getPredicatesforTokenId.
					 int tokenId = getIdForToken(tok.split("\\$")[0]);
					 if(tokenId == 0) continue;
					 
					 TIntHashSet set = tokenId2predIds.get(tokenId);
					 if(set == null){
						 set = new TIntHashSet();
						 tokenId2predIds.put(tokenId,set);
					 }
					 set.add(predicateId);
				 }
				 if(isPreposition(tmp[tmp.length-1])){
					predicateWithPreposition.add(predicateId);
				 }
			 }
		 }
		 isr.close();
		 fis.close();
		 System.out.println("Done ["+id2predicate.size()+" predicates]!");
	 }
	 
	 /**
	  * Unknown forms return null.
	  */
	 public static String getLemmaForVBNVerb(String verb){
		 if(p2lemma == null){
			 try{
				loadPredicateIndex();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return p2lemma.get(verb);
	 }
	 
	 public static String getVBNVerbforLemma(String lemma){
		 if(lemma2p == null){
			 try{
				loadPredicateIndex();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return lemma2p.get(lemma);
	 }
	 
	 public static int getIdForPredicate(String predicate){		 
		 if(predicate2id == null){
			 try{
				 loadPredicateIndex();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return predicate2id.get(predicate);
	 }
	 
	 public static String getPredicateForId(int predId){
		 if(id2predicate == null){
			 try{
				 loadPredicateIndex();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return id2predicate.get(predId);
	 }
	 
	 public static int[] getAllPredicateIds(){
		 if(id2predicate == null){
			 try{
				 loadPredicateIndex();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 // Returns the ids of all accepted predicates, in no particular order.
		 return id2predicate.keys();
	 }
	 
	 public static int[] getAllclusterIds(){
		 if(clusterId2predIds == null){
			 try{
				 loadPredIdClusterId();
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return clusterId2predIds.keys();
	 }
	 
	 /**
	  * Maps 1 to 5 onto the types array, for example 3 to ORGANIZATION.
	  */
	 private static String getNETypeFromId(int id){
		 return types[id-1];
	 }
	 
	 /**
	  * Fills its own id-to-token map from the same token dictionary used by loadTokensToIds,
	  * skipping lines that do not have exactly two columns; an unknown id returns null.
	  */
	 public static String getTokenFromId(int tokenId){
		 if(id2token == null){
			 try{
				 System.out.print("Loading id2token map...");
				 id2token = new TIntObjectHashMap<String>();
			
				 List<String> lines = Utils.getContent(Settings.TOKEN_DICTIONARY);
			
				 int counter = 0;
				 for(String line : lines){
					counter++;
					if(counter % 500000 == 0){
						System.out.print(counter+"...");
					}
				 	String [] fields  = line.split("\t");
				 	if(fields.length != 2) continue;
				 	id2token.put(Integer.parseInt(fields[1]), fields[0]);
				 }
			 
				 System.out.println("id2token loaded!");
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return id2token.get(tokenId);
	 }
	 
	 /**
	  * On first call reads (entity id, number) lines. Numbers 1 to 4 give a type name; an unknown
	  * entity yields 0 and, like any other number, returns null.
	  */
	 public static String getNETypeForEntity(int entityId){
		 if(entity2netype == null){
			 entity2netype = new TIntIntHashMap();
			 try{
				 FileInputStream fis = new FileInputStream(Settings.ENTITY_NETYPE);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 
				 while((line = bufReader.readLine()) != null){
					 String [] fields = line.split("\t");
					 entity2netype.put(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
				 }
				 isr.close();
				 fis.close();
			 } catch(IOException e){
				 e.printStackTrace();
			 }
		 }
		 int id = entity2netype.get(entityId);
		 if(id == 1){
			 return "PERSON";
		 } else if(id == 2){
			 return "LOCATION";
		 } else if(id == 3){
			 return "ORGANIZATION";
		 } else if(id == 4){
			 return "MISC";
		 }
		 return null;
	 }
	 
	 public static int[] getTypeIds(int entityId){
		 return kb.getTypeIdsFromEntityId(entityId);
	 }
	 
	 /**
	  * Only the second column of each line of the country dictionary is stored; matching is exact
	  * and case-sensitive.
	  */
	 public static boolean isCountry(String country){
		if(countries == null){
			countries = new HashSet<String>();
			try{
				FileInputStream fis = new FileInputStream(Settings.COUNTRY_DICTIONARY);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 
				 while((line = bufReader.readLine()) != null){
					 String [] fields = line.split("\t");
					 countries.add(fields[1]);
				 }
				 isr.close();
				 fis.close();
			} catch(IOException e){
				e.printStackTrace();
			}
		}
		return countries.contains(country);
	 }
	 
	
	 /**
	  * On first call maps the first column of each line to the category ids in the rest; an
	  * unknown entity returns null.
	  */
	 public static int[] getCategoryIdsForEntity(int entityId){
		 if(entity2categories == null){
			 entity2categories = new TIntObjectHashMap<int[]>();
			 try{
				 FileInputStream fis = new FileInputStream(Settings.ENTITY_CATEGORIES);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 
				 while((line = bufReader.readLine()) != null){
					 String [] fields = line.split("\t");
					 
					 int [] ids = new int[fields.length - 1];
					 for(int i=1;i<fields.length;i++){
						 ids[i-1] = Integer.parseInt(fields[i]);
					 }
					 entity2categories.put(Integer.parseInt(fields[0]), ids);
				 }
				 isr.close();
				 fis.close();
			 } catch(IOException e){
				 e.printStackTrace();
			 }
		 }
		 return entity2categories.get(entityId);
	 }
	 
	 /**
	  * The category dictionary has the name first and the id second; an unknown id returns null.
	  */
	 public static String getCategoryFromId(int categoryId){
		 if(id2category == null){
			 id2category = new TIntObjectHashMap<String>();
			 try{
				 FileInputStream fis = new FileInputStream(Settings.CATEGORY_DICTIONARY);
				 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
				 BufferedReader bufReader = new BufferedReader(isr);
				 
				 String line;
				 
				 while((line = bufReader.readLine()) != null){
					 String [] fields = line.split("\t");
					 id2category.put(Integer.parseInt(fields[1]),fields[0]);
				 }
				 isr.close();
				 fis.close();
			 } catch(IOException e){
				 e.printStackTrace();
			 }
		 }
		 return id2category.get(categoryId);
	 }
	 
	 /**
	  * Builds a symmetric map from the pairs in ./data/simVerb with spaces turned into
	  * underscores, so each side lists the other; unknown predicates get a new empty set.
	  */
	 public static Set<String> getSimilarPredicates(String predicate){
		 if(pred2simPredicates == null){
			 pred2simPredicates = new HashMap<String,Set<String>>();
			 try{
				 for(String line : Utils.getContent("./data/simVerb")){
					 String [] fields = line.split("\t");
					 update(fields[0].replaceAll(" ","_"),fields[1].replaceAll(" ","_"),pred2simPredicates);
					 update(fields[1].replaceAll(" ", "_"),fields[0].replaceAll(" ","_"),pred2simPredicates);
				 }
			}  catch(IOException e){
				 e.printStackTrace();
			 } 
		 }
		 Set<String> res = pred2simPredicates.get(predicate);
		 return res == null ? new HashSet<String>() : res;
	 }
	 
	 /**
	  * Tries (predL, predR) and then (predR, predL), returning 0 when neither is stored. Loading
	  * also fills the overlap map.
	  */
	 public static double getJaccardSimilarity(int predL,int predR){
		if(predicatePair2sim == null){
			try{
				loadPredicatePairSimilarity();
			} catch( Exception e){
				e.printStackTrace();
			}
		}
		Pair<Integer,Integer> p = new Pair<Integer,Integer>(predL,predR);
		if(predicatePair2sim.containsKey(p)){
			return predicatePair2sim.get(p);
		}
		p = new Pair<Integer,Integer>(predR,predL);
		if(predicatePair2sim.containsKey(p)){
			return predicatePair2sim.get(p);
		}
		return 0;
	 }
	 
	 /**
	  * Same lookup as getJaccardSimilarity but over the overlap scores.
	  */
	 public static double getOverlapSimilarity(int predL,int predR){
		 if(predicatePair2overlapSim == null){
				try{
					loadPredicatePairSimilarity();
				} catch( Exception e){
					e.printStackTrace();
				}
			}
			Pair<Integer,Integer> p = new Pair<Integer,Integer>(predL,predR);
			if(predicatePair2overlapSim.containsKey(p)){
				return predicatePair2overlapSim.get(p);
			}
			p = new Pair<Integer,Integer>(predR,predL);
			if(predicatePair2overlapSim.containsKey(p)){
				return predicatePair2overlapSim.get(p);
			}
			return 0;
	 }
	 
	 public static Set<Pair<Integer,Integer>> getAllPredicatePairs(){
		 if(predicatePair2sim == null){
				try{
					loadPredicatePairSimilarity();
				} catch( Exception e){
					e.printStackTrace();
				}
		 }
		 return predicatePair2sim.keySet();
	 }
	 
	 /**
	  * Each line holds two predicate ids, the Jaccard score and the overlap score; both maps are
	  * filled in the same pass, and a repeated pair keeps its last values.
	  */
	 private static void loadPredicatePairSimilarity() throws Exception{
		 int counter = 0;
		 predicatePair2sim = new TObjectDoubleHashMap<Pair<Integer,Integer>>();
		 predicatePair2overlapSim = new TObjectDoubleHashMap<Pair<Integer,Integer>>();
		 
		 FileInputStream fis = new FileInputStream(Settings.PREDICATE_PREDICATE_SIM);
		 InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		 BufferedReader bufReader = new BufferedReader(isr);
		 
		 System.out.print("Loading predicate-pair-sim...");
		 String line;
		 while((line = bufReader.readLine()) != null){
			 counter++;
			 if(counter % 500000 == 0){
				 System.out.print(counter+"...");
			 }
			 String [] fields = line.split("\t");
			 Pair<Integer,Integer> pair =new Pair<Integer,Integer>(Integer.parseInt(fields[0]),Integer.parseInt(fields[1]));
			 predicatePair2sim.put(pair, Double.parseDouble(fields[2]));
			 predicatePair2overlapSim.put(pair, Double.parseDouble(fields[3]));
		 }
		 System.out.println("Done!");
		 isr.close();
		 fis.close();
	 }
	 
	 /**
	  * On first call maps the first column of each line to the (token, weight) pairs that follow
	  * it. An unknown word gets a new empty map that is not stored.
	  */
	 public static TObjectDoubleHashMap<String> getWordVecRelTokens(String word){
		 if(pred2wordVecRelTokens == null){
			 pred2wordVecRelTokens = new HashMap<String,TObjectDoubleHashMap<String>>();
			 try{
				 for(String line : Utils.getContent("./data/wordvec_simwords")){
					 String [] fields = line.split("\t");
					 TObjectDoubleHashMap<String> weights = new TObjectDoubleHashMap<String>();
					 for(int i=1;i<fields.length;i+=2){
						 weights.put(fields[i],Double.parseDouble(fields[i+1]));
					 }
					 pred2wordVecRelTokens.put(fields[0],weights);
				 }
			} catch(Exception e){
				e.printStackTrace();
			}
		 }
		 if(pred2wordVecRelTokens.containsKey(word)){
			 return pred2wordVecRelTokens.get(word);
		 }
		 return new TObjectDoubleHashMap<String>();
	 }
	 
	 
	 public static boolean isPreposition(String word){
		 if(prepositions == null){
			 try{
				 // The set holds whole lines of the prepositions file, so matching is exact.
				 prepositions = new HashSet<String>(Utils.getContent("./data/wordnet/prepositions"));
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		 }
		 return prepositions.contains(word);
	 }
	 
	 public static Set<String> getAllPreposition(){
		 isPreposition(""); // loads the prepositions on the first call
		 return prepositions;
	 }
	 
	 /**
	  * Splits off the last space-separated word. Example: "a b c" gives ["a b", "c"].
	  */
	 private static String [] getInfo(String phrase){
		 String [] parts = phrase.split(" ");
		 String result = "";
		 for(int i=0;i<parts.length - 1;i++){
			 result += parts[i]+" ";
		 }
		 return new String[]{result.substring(0,result.length() - 1),parts[parts.length-1]};
	 }
	 
	 /**
	  * Adds val to the set under key, creating the set on first use; a repeated val is stored
	  * once.
	  */
	 private static void update(String key,String val,Map<String,Set<String>> map){
		 Set<String> set = map.get(key);
		 if(set == null){
			 set = new HashSet<String>();
			 map.put(key, set);
		 }
		 set.add(val);
	 }
	 
	/**
	 * Groups the pairs in ./data/simVerb by the last word of the first field, which is matched
	 * against givenNoun, and links the leading words of both fields. A null noun returns an empty
	 * set at once.
	 */
	public static Set<String> getRelatedVerbs(String verb,String givenNoun){
		if(givenNoun == null)
			return new HashSet<String>();
		if(verb2relVerbs == null){
			 verb2relVerbs = new HashMap<String,Map<String,Set<String>>>();
			 try{
				 for(String line : Utils.getContent("./data/simVerb")){
					 String [] fields = line.split("\t");
					 String [] v1 = getInfo(fields[0]);
					 String [] v2 = getInfo(fields[1]);
					 
					 Map<String,Set<String>> v2v = verb2relVerbs.get(v1[1]);
					 if(v2v == null){
						 v2v = new HashMap<String,Set<String>>();
						 verb2relVerbs.put(v1[1], v2v);
					 }
					 update(v1[0],v2[0],v2v);
					 update(v2[0],v1[0],v2v);
					 
					 // Each side also takes over the other's current set, which links only what
					 // was already present. Example: lines (A,B) then (B,C) in one group leave A
					 // with {A,B} and C with {A,B,C}, so A is not linked to C.
					 Set<String> tmp = v2v.get(v1[0]);
					 for(String v : tmp){
						 update(v2[0],v,v2v);
					 }
					 tmp = v2v.get(v2[0]);
					 for(String v : tmp){
						 update(v1[0], v, v2v);
					 }
				 }
			 } catch(Exception e){
				 e.printStackTrace();
			 }
		}
		 
		if(verb2relVerbs.containsKey(givenNoun)){
			Map<String,Set<String>> tmp = verb2relVerbs.get(givenNoun);
			if(tmp.containsKey(verb)){
				return tmp.get(verb);
			}
		}			
		return new HashSet<String>();
	 }
	 
	 public static Set<String> getAntonyms(String verb){
		 if(verb2antonyms == null){
			 verb2antonyms = new HashMap<String,Set<String>>();
			 try{
				 for(String line : Utils.getContent("./data/wordnet/verbantonyms")){
					 String [] fields = line.split("\t");
					 for(int i=1;i<fields.length;i++){
						 // Spaces become "$" on both sides and each word lists the other, so the
						 // map is symmetric.
						 update(fields[0].replaceAll(" ", "\\$"),fields[i].replaceAll(" ", "\\$"),verb2antonyms);
						 update(fields[i].replaceAll(" ", "\\$"),fields[0].replaceAll(" ","\\$"),verb2antonyms);
					 }
				 }
			 } catch(Exception e){
				 e.printStackTrace();
			 }
			 // Adds "have" and "be" as antonyms of each other on top of the file contents.
			 update("have","be",verb2antonyms);
			 update("be","have",verb2antonyms);
		 }
		 
		 if(verb2antonyms.containsKey(verb)){
			 return verb2antonyms.get(verb);
		 }
		 return new HashSet<String>();
	 }
	 
	 /**
	  * Reads every line of the predicate dictionary without any of loadPredicateIndex's filters,
	  * indexing each underscore token to the full predicate.
	  */
	 private static void loadPredicates() throws IOException{
		 word2predicates = new HashMap<String,Set<String>>();
		 predicates = new HashSet<String>();
		 
		 for(String line : Utils.getContent(Settings.PREDICATE_DICTIONARY)){
			String [] fields = line.split("\t");
			predicates.add(fields[0]);
			for(String token : fields[0].split("_")){
				update(token,fields[0],word2predicates);
			}
		 }
	 }
	 
	 /**
	  * Reads rel as space-separated tokens of at least three "::" fields and builds at most one
	  * candidate phrase from the third (word) field, guided by the second field. Tokens with fewer
	  * fields or an unknown word are skipped, and relations longer than Settings.LIMIT_LENGTH give
	  * an empty set.
	  */
	 private static Set<String> extractPossiblePhrase(String rel){
		 Set<String> res =new HashSet<String>();
		 String [] tokens = rel.split(" ");
		 if(tokens.length > Settings.LIMIT_LENGTH)
			 return new HashSet<String>();
		 String lastPreposition = null;
		 int lastPrepostionIndex = tokens.length;
		 int beginIndex = 0;
		 // First scan: finds the last token whose second field is "in" or "to", and moves
		 // beginIndex past any token followed by a token whose second field starts with "v",
		 // except when that follower's word is "include".
		 for(int i=0;i<tokens.length;i++){
			 String tok = tokens[i];
			 if(tok.split("::").length < 3){
				 continue;
			 }
			 String [] parts = tok.toLowerCase().split("::");
			 int tokenId = getIdForToken(parts[2]);
			 if(tokenId == 0)
				 continue;
			 if(parts[1].equalsIgnoreCase("in") || parts[1].equalsIgnoreCase("to")){
				 lastPreposition = parts[2];
				 lastPrepostionIndex = i;
				 
				 if(i < tokens.length - 1){
					 String [] next = tokens[i+1].toLowerCase().split("::");
					 if(next[1].startsWith("v") && !next[2].equalsIgnoreCase("include")){
						 beginIndex = i+1;
					 }
				 }
			 }
			 // Two consecutive tokens whose second fields start with "v" also move the start to
			 // the later one, unless the first word is "include".
			 if(parts[1].startsWith("v") && !parts[2].equalsIgnoreCase("include")){
				 if(i < tokens.length - 1){
					 String [] next = tokens[i+1].toLowerCase().split("::");
					 if(next[1].startsWith("v")){
						 beginIndex = i+1;
					 }
				 }
			 }
		 }
		 // A preposition that lies before the start no longer applies and is discarded.
		 if(lastPrepostionIndex < beginIndex){
			 lastPreposition = null;
			 lastPrepostionIndex = tokens.length;
		 }
		 boolean foundVerb = false;
		 // Second scan: only tokens between the start and the last preposition are searched, and
		 // the first token whose second field starts with "v" produces the candidate.
		 for(int i=beginIndex;i<lastPrepostionIndex;i++){
			 String tok = tokens[i];
			 if(tok.split("::").length < 3){
				 continue;
			 }
			 String [] parts = tok.toLowerCase().split("::");
			 int tokenId = getIdForToken(parts[2]);
			 if(tokenId == 0)
				 continue;
			 if(parts[1].startsWith("v")){
				 foundVerb = true;
				 if(i == tokens.length - 1){ // verb is the last token
					res.add(parts[2]); 
					 break;
				 }
				 String [] next = tokens[i+1].toLowerCase().split("::");
				 // Verb followed by a noun gives "verb noun". If more tokens follow and no
				 // preposition other than "of" was recorded, the word of an "in" or "to" token
				 // right after the noun is appended; otherwise the recorded preposition is
				 // appended.
				 if(next[1].startsWith("n")){
					 String candidate = parts[2] + " " + next[2];
					 if(i+1 == tokens.length - 1){ // noun is the last token
						 res.add(candidate);
					 } else {
						 if(lastPreposition == null || lastPreposition.equalsIgnoreCase("of")){
							 String [] afterNext = tokens[i+2].toLowerCase().split("::");
							 if(afterNext[1].equalsIgnoreCase("in") || afterNext[1].equalsIgnoreCase("to")){
								 candidate = candidate + " " + afterNext[2];
							 }
						 } else {
							 candidate = candidate + " " + lastPreposition;
						 }
							 
						 res.add(candidate);
					 }
				 } else {
					 // Verb not followed by a noun gives the verb alone, or the verb plus the next
					 // "in"/"to" word or the recorded preposition by the same rule.
					 String candidate = parts[2];
					 if(next[1].equalsIgnoreCase("in") || next[1].equalsIgnoreCase("to")){
						 if(lastPreposition == null || lastPreposition.equalsIgnoreCase("of"))
							 candidate = candidate + " " + next[2];
						 else
							 candidate = candidate + " " + lastPreposition;
					 }
					 res.add(candidate);
				 }
				 break;
			 }
		 }
		 // Without any verb, a relation whose first token's second field starts with "n" yields
		 // "be <word> of".
		 if(!foundVerb){
			 String [] parts = tokens[0].toLowerCase().split("::");
			 if(parts[1].startsWith("n")){
				 String candidate = "be "+parts[2] + " of";
				 res.add(candidate);
			 } 
		 }
		 
		 return res;
	 }
	 
	 private static TIntHashSet getPredicatesforCandidate(String candidate){
		 return null;
	 }
	 
	 
	 private static Set<String> getPredicatesForRelation(String rel){
		 TIntHashSet acceptedPredicates = new TIntHashSet();
		 for(String candidate : extractPossiblePhrase(rel)){
			 System.out.println(candidate);
			 for(int id : getPredicatesforCandidate(candidate).toArray()){
				 System.out.print("\t"+getPredicateForId(id));
			 }
			 acceptedPredicates.addAll(getPredicatesforCandidate(candidate));
			 System.out.println();
		 }
		 Set<String> preds = new HashSet<String>();
		 for(int predId : acceptedPredicates.toArray()){
			 String predicate = getPredicateForId(predId);
			 preds.add(predicate);
		 }
		 System.out.println("rel: "+rel+" --- has: "+preds.size()+" candidates.");
		 return preds;
	 }
	 
	 public static boolean isPredicate(String p){
		 // Spaces become underscores to match the dictionary's form.
		 String rel = p.replaceAll(" ", "_");
		 if(predicates == null){
			 try{
				 loadPredicates();
			 } catch(IOException e){
				 e.printStackTrace();
			 }
		 }
		 return predicates.contains(rel);
	 }
	 
	 /**
	  * Lazily sets up WS4J with its most-frequent-sense option and a Wu-Palmer calculator over
	  * WordNet, then scores the most frequent verb concepts of both words. Scores below 0 are
	  * returned as 0.
	  */
	 public static double computeSimilarity(String verb1,String verb2){
		 if(db == null || wup == null){
			 	WS4JConfiguration.getInstance().setMFS(true);
		        db = new NictWordNet();
		        wup = new WuPalmer(db);
		 }
		 double maxScore = 0.0;
		 Concept concept1 = db.getMostFrequentConcept(verb1, "v");
		 Concept concept2 = db.getMostFrequentConcept(verb2, "v");
		 
		 Relatedness relatedness = wup.calcRelatednessOfSynset(concept1, concept2);
		 
		 double score = relatedness.getScore();
		 if(score > maxScore){
			 maxScore = score;
		 }
		 return maxScore;
	 }
	 
	 /**
	  * Same as computeSimilarity but with caller-given parts of speech; any exception during
	  * lookup or scoring returns 0.
	  */
	 public static double computeWordPairSimilarity(String word1,String pos1,String word2,String pos2){
		 if(db == null || wup == null){
			 	WS4JConfiguration.getInstance().setMFS(true);
		        db = new NictWordNet();
		        wup = new WuPalmer(db);
		 }
		 double maxScore = 0.0;
		 
		 try{
			 Concept concept1 = db.getMostFrequentConcept(word1, pos1);
			 Concept concept2 = db.getMostFrequentConcept(word2, pos2);
			 
			 Relatedness relatedness = wup.calcRelatednessOfSynset(concept1, concept2);
			 
			 double score = relatedness.getScore();
			 if(score > maxScore){
				 maxScore = score;
			 }
			 return maxScore;
		} catch(Exception e){
			return 0;
		}
	 }
	
	/**
	 * True when the normalized mention has a stored candidate list, even if that list is empty.
	 */
	public static boolean isMention(String mention){
	 if(getEntitiesForMention(mention) != null){
		return true;
	 }
	  return false;
	} 
	
	/**
	 * Loads the mention-entities file on first call, filling both mention2entities and priors. The
	 * mention is normalized and mapped to its id; null is returned when no list exists, otherwise
	 * the entity names from the knowledge base.
	 */
	public static Set<String> getEntitiesForMention(String mention){
	 if(mention2entities == null){ 
	  mention2entities = new TIntObjectHashMap<int[]>();
	  priors = new TIntObjectHashMap<TIntDoubleHashMap>();
	  
	  int counter = 0;
	  
	  try{
		FileInputStream fis = new FileInputStream(mentionEntitiesPath);
				
		InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		
		String line ;
		System.out.print("loading mention-entities...");
		while((line = bufReader.readLine()) != null){
			counter ++;
			if(counter % 500000 == 0){
				System.out.print(counter+"...");
			}
			String [] fields = line.split("\t");
			// A line with n (entity, weight) pairs after the id has 2n+1 fields, so
			// fields.length/2 is n, and i/2 maps i = 1, 3, 5 to slots 0, 1, 2.
			int [] entityIds = new int[fields.length/2];
			TIntDoubleHashMap map = new TIntDoubleHashMap();
			for(int i=1;i<fields.length;i+=2){
				int id = Integer.parseInt(fields[i]);
				entityIds[i/2] = id;
				map.put(id, Double.parseDouble(fields[i+1]));
			}
			int mentionId = Integer.parseInt(fields[0]);
			mention2entities.put(mentionId, entityIds);
			priors.put(mentionId, map);
		}
		System.out.println("Done!");
		isr.close();
		fis.close();
	    } catch(Exception e){
		e.printStackTrace();
	    } 
        }	
		
	// A normalized mention missing from the mention dictionary gets id 0.
	String normMention = Normalize.string(Standardize.conflateMention(mention));
        int mentionId = getIdForMention(normMention);
        int[] ids = mention2entities.get(mentionId);
        if(ids == null)
	 return null;
	
	Set<String> entities = new HashSet<String>();
	for(int id : ids)
      	entities.add(getEntityForId(id));
   	return entities;
	}
	
	
	/**
	 * Same loading and lookup as getEntitiesForMention, then filters and keeps the Settings.TOP_K
	 * candidates with the highest prior weights.
	 */
	public static Set<String> getTopKEntitiesForMention(String mention){
	 if(mention2entities == null){ 
	  mention2entities = new TIntObjectHashMap<int[]>();
	  priors = new TIntObjectHashMap<TIntDoubleHashMap>();
	  
	  int counter = 0;
	  
	  try{
		FileInputStream fis = new FileInputStream(mentionEntitiesPath);
				
		InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		
		String line ;
		System.out.print("loading mention-entities...");
		while((line = bufReader.readLine()) != null){
			counter ++;
			if(counter % 500000 == 0){
				System.out.print(counter+"...");
			}
			String [] fields = line.split("\t");
			int [] entityIds = new int[fields.length/2];
			TIntDoubleHashMap map = new TIntDoubleHashMap();
			for(int i=1;i<fields.length;i+=2){
				int id = Integer.parseInt(fields[i]);
				entityIds[i/2] = id;
				map.put(id, Double.parseDouble(fields[i+1]));
			}
			int mentionId = Integer.parseInt(fields[0]);
			mention2entities.put(mentionId, entityIds);
			priors.put(mentionId, map);
		}
		System.out.println("Done!");
		isr.close();
		fis.close();
	    } catch(Exception e){
		e.printStackTrace();
	    } 
        }	
		
	String normMention = Normalize.string(Standardize.conflateMention(mention));
        int mentionId = getIdForMention(normMention);
        TIntDoubleHashMap map = priors.get(mentionId);
        int[] ids = mention2entities.get(mentionId);
        if(ids == null){
        	return null;
        } 
        int [] entityIds = null;
        
        // For mentions not starting with a capital, or single words found in the English word
        // list, only candidates that the knowledge base does not mark as named entities are kept.
        if(!isFirstCharacterUppercase(mention) || (mention.split(" ").length == 1 && DataStore.isEnglishWord(mention.toLowerCase()))){
        	TIntLinkedList tmpList = new TIntLinkedList();
        	for(int id : ids){
        		if(!isNamedEntity(getEntityForId(id))){
        			tmpList.add(id);
        		}
        	}
        	ids = tmpList.toArray();
        }

	// Returns null when the filter removes every candidate.
	if(ids == null || ids.length == 0){
        	return null;
        }
	
	// Keeps weights sorted high to low by insertion. Example with K = 3 and weights 0.5, 0.2, 0.7:
	// [0.5], then [0.5, 0.2], then 0.7 goes first giving [0.7, 0.5, 0.2]; the last entry falls off
	// once all slots are full.
	if(ids.length >= Settings.TOP_K){
	 entityIds = new int[Settings.TOP_K];
	 double[] weights = new double[Settings.TOP_K];
	 for(int i=0;i<weights.length;i++){
		weights[i] = -1.0;
	 }
	 for(int id : ids) {
		double weight = map.get(id);
		int pos = 0;
		// find the insert position
		while(pos < weights.length && weights[pos] >= weight){
			pos ++;
		}
		if(pos < weights.length){
			for(int j=weights.length-1;j>pos;j--){
				weights[j] = weights[j-1];
				entityIds[j] = entityIds[j-1]; 
			}
			weights[pos] = weight;
			entityIds[pos] = id;	
		}
	 }
	} else {
	 // With fewer than TOP_K candidates, all are returned unranked.
	 entityIds = ids;
	}
	// The result is a HashSet, so the ranking does not survive in the returned value.
	Set<String> entities = new HashSet<String>();
        for(int id : entityIds){
		entities.add(getEntityForId(id));
      	}
   	return entities;
     }
	
	/**
	 * Same loading and top-K ranking as getTopKEntitiesForMention, but with a fixed limit of 20
	 * and without the named-entity filter.
	 */
	public static Set<String> getTopKNamedEntitiesForMention(String mention){
	 if(mention2entities == null){ 
	  mention2entities = new TIntObjectHashMap<int[]>();
	  priors = new TIntObjectHashMap<TIntDoubleHashMap>();
	  
	  int counter = 0;
	  
	  try{
		FileInputStream fis = new FileInputStream(mentionEntitiesPath);
				
		InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		
		String line ;
		System.out.print("loading mention-entities...");
		while((line = bufReader.readLine()) != null){
			counter ++;
			if(counter % 500000 == 0){
				System.out.print(counter+"...");
			}
			String [] fields = line.split("\t");
			int [] entityIds = new int[fields.length/2];
			TIntDoubleHashMap map = new TIntDoubleHashMap();
			for(int i=1;i<fields.length;i+=2){
				int id = Integer.parseInt(fields[i]);
				entityIds[i/2] = id;
				map.put(id, Double.parseDouble(fields[i+1]));
			}
			int mentionId = Integer.parseInt(fields[0]);
			mention2entities.put(mentionId, entityIds);
			priors.put(mentionId, map);
		}
		System.out.println("Done!");
		isr.close();
		fis.close();
	    } catch(Exception e){
		e.printStackTrace();
	    } 
        }	
		
	String normMention = Normalize.string(Standardize.conflateMention(mention));
        int mentionId = getIdForMention(normMention);
        TIntDoubleHashMap map = priors.get(mentionId);
        int[] ids = mention2entities.get(mentionId);
        if(ids == null){
        	return null;
        }
       
        int [] entityIds = null;
        
	int TOP_K = 20;
	
	if(ids.length >= TOP_K){
	 entityIds = new int[TOP_K];
	 double[] weights = new double[TOP_K];
	 for(int i=0;i<weights.length;i++){
		weights[i] = -1.0;
	 }
	 for(int id : ids) {
		double weight = map.get(id);
		int pos = 0;
		// find the insert position
		while(pos < weights.length && weights[pos] >= weight){
			pos ++;
		}
		if(pos < weights.length){
			for(int j=weights.length-1;j>pos;j--){
				weights[j] = weights[j-1];
				entityIds[j] = entityIds[j-1]; 
			}
			weights[pos] = weight;
			entityIds[pos] = id;	
		}
	 }
	} else {
	 entityIds = ids;
	}
	Set<String> entities = new HashSet<String>();
        for(int id : entityIds){
		entities.add(getEntityForId(id));
      	}
   	return entities;
     }
	
	/**
	 * Returns the stored id array for the normalized mention, or null when there is none; changes
	 * made by the caller change the store.
	 */
	public static int[] getEntityIdsForMention(String mention){
		 if(mention2entities == null){ 
		  mention2entities = new TIntObjectHashMap<int[]>();
		  priors = new TIntObjectHashMap<TIntDoubleHashMap>();
		  
		  int counter = 0;
		  
		  try{
			FileInputStream fis = new FileInputStream(mentionEntitiesPath);
					
			InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
			BufferedReader bufReader = new BufferedReader(isr);
			
			String line ;
			System.out.print("loading mention-entities...");
			while((line = bufReader.readLine()) != null){
				counter ++;
				if(counter % 500000 == 0){
					System.out.print(counter+"...");
				}
				String [] fields = line.split("\t");
				int [] entityIds = new int[fields.length/2];
				TIntDoubleHashMap map = new TIntDoubleHashMap();
				for(int i=1;i<fields.length;i+=2){
					int id = Integer.parseInt(fields[i]);
					entityIds[i/2] = id;
					map.put(id, Double.parseDouble(fields[i+1]));
				}
				int mentionId = Integer.parseInt(fields[0]);
				mention2entities.put(mentionId, entityIds);
				priors.put(mentionId, map);
			}
			System.out.println("Done!");
			isr.close();
			fis.close();
		    } catch(Exception e){
			e.printStackTrace();
		    } 
	        }	
			
		String normMention = Normalize.string(Standardize.conflateMention(mention));
	        int mentionId = getIdForMention(normMention);
	        return mention2entities.get(mentionId);
	
	     }
	
   	    /**
   	     * Applies the same normalization that all mention lookups use before mapping to an id.
   	     */
   	    public static String standardizeMention(String mention){
		return Normalize.string(Standardize.conflateMention(mention));
	    }
	 
	   public static String getEntityForId(int id){
	   		return kb.getEntityFromId(id);
	   }
	
	   public static int getIdforEntity(String entity){
	          return kb.getIdForEntity(entity);
	   }
	
	   /**
	    * Strings shorter than two characters always count as stop words; longer ones are matched
	    * ignoring case.
	    */
	   public static boolean isStopWord(String s){
	   	if(stopwords == null){
	        	try{
	                  	stopwords = new HashSet<String>();
	                  	for(String str : Utils.getContent("./kb-data/stopwords")){
	        	     	    stopwords.add(str.toLowerCase());
			  	}
	                }catch(Exception e){
			    e.printStackTrace();
			}	
		}
		if(s.length() < 2)
			return true;
		return stopwords.contains(s.toLowerCase());
	   }
	   
	   public static int[] getAllEntities(){
	   	return kb.getAllEntities();
	   }
	
	   /**
	    * Uses getEntitiesForMention only to trigger loading of priors. Returns a new empty map
	    * when the mention has no weights.
	    */
	   public static TIntDoubleHashMap getEntityPriors(String mention){
	     if(priors == null){
	  	getEntitiesForMention(mention);
	     }	     
	     mention = Standardize.conflateMention(mention);
	     mention = Normalize.string(mention);
	     TIntDoubleHashMap res = priors.get(getIdForMention(mention));
	     if(res == null){
	       return new TIntDoubleHashMap();
	     }
	     return res;
	   }
	   
	   /**
	    * Reads (mention, id) lines of the mention dictionary; a mention listed twice keeps its
	    * last id.
	    */
	   private static void loadMentionId() throws IOException{		   
		   System.out.print("Loading mentionId...");
		   mention2id = new TObjectIntHashMap<String>();
		   
		   int counter = 0;
		   for(String line : Utils.getContent(Settings.MENTION_DICTIONARY)){
			   counter ++;
			   if(counter % 1000000 == 0){
				   System.out.print(counter+"...");
			   }
			   String [] fields = line.split("\t");
			   mention2id.put(fields[0],Integer.parseInt(fields[1]));
		   } 
		   System.out.println("MentionId loaded!");
	   }
	   
	   public static int getIdForMention(String mention){
		   if(mention2id == null){
			   try{
				   loadMentionId();
			   } catch(IOException e){
				   e.printStackTrace();
			   }
		   }
		   return mention2id.get(mention);
	   }

	   
	   /**
	    * Each line holds an entity id followed by pairs; only the first value of each pair is kept
	    * as a token id.
	    */
	   private static void loadEntityTokens() throws IOException{
		   entityTokens = new TIntObjectHashMap<int []>();
		   System.out.print("Loading entity-tokens...");
		   
		   int counter = 0;
		   FileInputStream fis = new FileInputStream(Settings.ENTITY_KEYTOKENS);
		   InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		   BufferedReader bufReader = new BufferedReader(isr);
		   String line;
		   
		   while(true){
			   counter ++;
			   if(counter % 500000 == 0){
				   System.out.print(counter+"...");
			   }
			   line = bufReader.readLine();
			   if(line == null)
				   break;
			   String [] fields = line.split("\t");
			   int [] toks = new int[fields.length/2];
			   for(int i=1;i<fields.length;i+=2){
				   toks[i/2] = Integer.parseInt(fields[i]);
			   }
			   entityTokens.put(Integer.parseInt(fields[0]),toks);
		   }
		   isr.close();
		   fis.close();
		   System.out.println("entity-tokens loaded!");
	   }
	   
	   /**
	    * Unknown entities get a one-element array holding 0 instead of null.
	    */
	   public static int[] getTokens(int entityId){
		   if(entityTokens == null){
			   try{
				   loadEntityTokens();
			   } catch(IOException e){
				   e.printStackTrace();
			   }
		   }
		   int [] res = entityTokens.get(entityId);
		   return res != null ? res : new int[1];
	   }
	   
	   /**
	    * Only the text before the first "$" is looked up. A string made only of "$" signs splits
	    * into nothing and returns 0, as does any token not in the dictionary.
	    */
	   public static int getIdForToken(String token){
			String [] toks = token.split("\\$");
			if(toks.length < 1) return 0;
			
			token = toks[0];
			try{
		  		if(token2Id == null){
			  		loadTokensToIds();
		  		}
		  	 } catch(Exception e){
			 	e.printStackTrace();
			 }
			return token2Id.get(token);
	   }

	   /**
	    * Lines without exactly two tab-separated columns are skipped; a token listed twice keeps
	    * its last id.
	    */
	   private static void loadTokensToIds() throws Exception{
		 System.out.print("Loading token2Id map...");
		
		 token2Id = new TObjectIntHashMap<String>();
			
		 List<String> lines = Utils.getContent(Settings.TOKEN_DICTIONARY);
			
		 int counter = 0;
		 for(String line : lines){
			counter++;
			if(counter % 500000 == 0){
				System.out.print(counter+"...");
			}
		 	String [] fields  = line.split("\t");
		 	if(fields.length != 2) continue;
		 	token2Id.put(fields[0], Integer.parseInt(fields[1]));
		 }
			 
		 System.out.println("token2Id loaded!");
	   }
	   
	   /**
	    * Maps facts from the YAGO facts file into entity to predicate to entities. Predicate names
	    * are translated through the YAGO predicate file, and the first and last characters of both
	    * entity columns are removed.
	    */
	   private static void loadYagoFacts() throws Exception{
		   entity2yagoFacts = new HashMap<String,Map<String,Set<String>>>();
		   yagoPredicates = new HashSet<String>();
		   Map<String,String> yago2tk = new HashMap<String,String>();
		    
		   for(String line : Utils.getContent(Settings.YAGO_PREDICATES)){
			   String [] fields = line.split("\t");
			   yago2tk.put(fields[0],fields[1]);
			   yagoPredicates.add(fields[1]);
		   }
		   
		   FileInputStream fis = new FileInputStream(Settings.YAGO_FACTS);
		   InputStreamReader isr = new InputStreamReader(fis,"UTF-8");
		   BufferedReader bufReader = new BufferedReader(isr);
		    
		   String line;
			   
		    // discard the first line
		   line = bufReader.readLine();
		   
		   while(true){
			  line = bufReader.readLine();
			  if(line == null)
				  break;
			  
			  String [] fields = line.split("\t");
			  
			  // Predicates missing from the translation table give null and are stored under a
			  // null key; isYagoFact never looks these up since it first requires a translated
			  // name.
			  String predicate = yago2tk.get(fields[2]);
			  
			  String entityLeft = fields[1].substring(1,fields[1].length()-1);
			  String entityRight = fields[3].substring(1,fields[3].length()-1);
			  
			  Map<String,Set<String>> tmp = entity2yagoFacts.get(entityLeft);
			  if(tmp == null){
				  tmp = new HashMap<String,Set<String>>();
				  entity2yagoFacts.put(entityLeft, tmp);
			  }
			  
			  Set<String> relEntities = tmp.get(predicate);
			  if(relEntities == null){
				  relEntities = new HashSet<String>();
				  tmp.put(predicate, relEntities);
			  }
			  relEntities.add(entityRight);
		   }
		   isr.close();
		   fis.close();
	   }
	   
	   /**
	    * True only when the predicate is a translated name and the stored facts for entityLeft
	    * under that predicate contain entityRight.
	    */
	   public static boolean isYagoFact(String entityLeft,String predicate,String entityRight){
		   if(entity2yagoFacts == null){
			   try{
				   loadYagoFacts();
			   } catch(Exception e){
				   e.printStackTrace();
			   }
		   }
		   if(!yagoPredicates.contains(predicate)){
			   return false;
		   }
		   Map<String,Set<String>> predicate2RelEntities = entity2yagoFacts.get(entityLeft);
		   if(predicate2RelEntities == null){
			   return false;
		   }
		   Set<String> relEntities = predicate2RelEntities.get(predicate);
		   if(relEntities == null){
			   return false;
		   }
		   return relEntities.contains(entityRight);
	   }
	   
	   public static boolean isNumber(String word){
		   return util.isNumber(word);
	   }
	   
	   public static boolean isWord(String word){
		   return util.isWord(word);
	   }
	   
	   public static boolean isFirstCharacterUppercase(String word){
		   return util.isFirstCharacterUppercase(word);
	   }
	   
	   public static boolean isUppercase(String word){
		   return util.isUppercase(word);
	   }
	   
	   public static boolean isStopWords(String word){
		   return util.isStopWords(word);
	   }
	   
	   public static boolean isEnglishWord(String word){
		   return util.isEnglishWord(word);
	   }
	   
	   /**
	    * A leading "co-" is removed before the check, so "co-X" is tested as "X".
	    */
	   public static boolean isPersonRelatedWord(String word){
		   if(word.startsWith("co-"))
			   return util.isPersonRelatedWord(word.substring(3));
		   return util.isPersonRelatedWord(word);
	   }
	   
	   public static String getRelatedVerbFromNoun(String noun){
		   return util.getRelatedVerbFromNoun(noun);
	   }
	   
	   public static String getRelatedNounFromVerb(String verb){
		   return util.getRelatedNounFromVerb(verb);
	   }
	   
	   public static Set<String> getInverseNouns(String noun) {
		   return util.getInverseNouns(noun);
	   }

	   public static boolean[] getStyles(List<String> tokens) {
		   return util.getStyles(tokens);
	   }

	   public static boolean containNegativeInformation(List<String> tokens) {
		   return util.containNegativeInformation(tokens);
	   }
	   
	   
	   /**
	    * Interactive check from standard input: the first loop prints type-pair shares of at least
	    * 0.01 for each predicate name typed; after "exit" or end of input, the second loop reads
	    * "left::right" type names and prints predicates with shares above 0.005.
	    */
	   public static void main(String[] args) throws Exception {
		
		Scanner sc = new Scanner(System.in);
		
		String info;
		while(true){
			info = sc.hasNextLine() ? sc.nextLine() : null;
			if(info == null || info.equalsIgnoreCase("exit"))
				break;
			int id = DataStore.getIdForPredicate(info);
			System.out.println("type statistic for "+id);
			TObjectDoubleHashMap<Pair<Integer,Integer>> map = getTypeStatistics(id);
			if(map == null)
				continue;
			for(Pair<Integer,Integer> pair : map.keySet()){
				if(map.get(pair) < 0.01)
					continue;
				System.out.println(pair.first+"\t"+pair.second+"\t"+map.get(pair));
			}
		}
		
		while(true){
			info = sc.hasNextLine() ? sc.nextLine() : null;
			if(info == null || info.equalsIgnoreCase("exit"))
				break;
			String [] parts = info.split("::");
			int typeL = DataStore.getIdForType(parts[0].toUpperCase());
			int typeR = DataStore.getIdForType(parts[1].toUpperCase());
			// Unknown type names give id 0 and are skipped.
			if(typeL == 0 || typeR == 0)
				continue;
			TIntDoubleHashMap map = getPredicateStatistics(typeL,typeR);
			if(map == null)
				continue;
			for(int predId : map.keys()){
				double d = map.get(predId); 
				if(d > 0.005){
					System.out.println(getPredicateForId(predId)+"\t"+d);
				}
			}
		}
		sc.close();
	}
	 
}
