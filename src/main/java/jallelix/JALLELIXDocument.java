/*
 * Builds an annotated view of one text and extracts a graph of mentions from it. The constructor
 * tokenizes the text with part-of-speech tags, splits it into sentences, runs named-entity
 * recognition and labels every token. getKnowledgeGraph then finds noun-phrase mentions in each
 * sentence, merges them with the recognized names and keeps the prominent ones. It then links
 * mentions that refer to one another and groups each linked set into a Node holding every (offset,
 * length) span. All of this reads the shared token list, the parallel per-sentence lists and the
 * name list, which only the constructor fills.
 */
package jallelix;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.process.DocumentPreprocessor;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.garsara.Name;
import tk.garsara.Node;
import tk.calnovan.hadoop.WikipediaFullAnnotationExtration;
import tk.calnovan.wrapper.StanfordNERWapper;

public class JALLELIXDocument implements Serializable {

	private static final long serialVersionUID = 2174026113902506051L;
	
	private String text;
	/**
	 * Sentence texts; sentences, offsets and numTokens are parallel lists indexed by sentence, and
	 * getKnowledgeGraph reads all three by the same index.
	 */
	private List<String> sentences;
	private List<Integer> offsets;
	private List<Integer> numTokens;
	/**
	 * Maps a token's begin character offset to its index in allTokens, so a sentence or name start
	 * offset can be turned into a token index.
	 */
	private TIntIntHashMap offset2tokenId;
	private Tokens allTokens;

	private List<Name> names;
	
	/**
	 * One label per token of allTokens, in token order: the type of the recognized name covering
	 * it, or "O".
	 */
	private List<String> NERTypes;
	
	/**
	 * setText must run before init, because init tokenizes and slices this text.
	 */
	public JALLELIXDocument(String text) {
		this.setText(text);
		init();
	}
	
	private void init() {
		offsets = new ArrayList<Integer>();
		numTokens = new ArrayList<Integer>();
		offset2tokenId = new TIntIntHashMap();
		sentences = new ArrayList<String>();
		NERTypes = new ArrayList<String>();
		
		// Token indexes into allTokens are used throughout; the sentence loop below assumes the
		// sentence splitter yields the same tokens in the same order, since it advances through
		// allTokens by each sentence's word count.
		allTokens = TokenizerManager.parse("tmpFile", text, Tokenizer.type.pos, true);
		for (int tokId = 0; tokId < allTokens.size(); tokId++) {
			offset2tokenId.put(allTokens.getToken(tokId).getBeginIndex(), tokId);
		}

		Reader reader = new StringReader(text);
		DocumentPreprocessor dp = new DocumentPreprocessor(reader);
		Iterator<List<HasWord>> it = dp.iterator();
		int tokenId = 0;
		while (it.hasNext()) {
			List<HasWord> senList = it.next();
			
			// re-segment sentences
			int beginToken = tokenId;
			// Splits a sentence again wherever the gap between two adjacent tokens holds a newline
			// and the next token starts with A–Z. For example, a five-token sentence with a
			// newline after token 1 and token 2 capitalized becomes tokens 0–1 and tokens 2–4.
			for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
				String textInBetween = text.substring(allTokens.getToken(i).getEndIndex(), 
								allTokens.getToken(i + 1).getBeginIndex());
				if (textInBetween.indexOf("\n") != -1) {
					char firstChar = allTokens.getToken(i + 1).getOriginal().charAt(0);
					if ('A' <= firstChar && firstChar <= 'Z') {
						String senText = text.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(i).getEndIndex());
						sentences.add(senText);
						numTokens.add(i + 1 - beginToken);
						offsets.add(allTokens.getToken(beginToken).getBeginIndex());
						beginToken = i + 1;
					}
				}
			}
			// The remainder from beginToken to the sentence's last token is always added, so every
			// splitter sentence yields at least one entry.
			String senText = text.substring(allTokens.getToken(beginToken).getBeginIndex(), 
					allTokens.getToken(tokenId + senList.size() - 1).getEndIndex());
			sentences.add(senText);
			numTokens.add(tokenId + senList.size() - beginToken);
			offsets.add(allTokens.getToken(beginToken).getBeginIndex());
			tokenId += senList.size();
		}
		names = StanfordNERWapper.getNames(text);
		
		// Merge walk over tokens and names, which assumes names are ordered by offset: vt skips
		// names ending at or before the token's start, then the token takes that name's type if
		// the name starts at or before it.
		int vt = 0;
		for (int i = 0; i < allTokens.size(); i++) {
			while (vt < names.size() && names.get(vt).getOffset() + names.get(vt).getName().length() <= allTokens.getToken(i).getBeginIndex())
				vt++;
			if (vt < names.size() && 
					names.get(vt).getOffset() <= allTokens.getToken(i).getBeginIndex()) {
				NERTypes.add(names.get(vt).getType());
			} else {
				NERTypes.add("O");
			}
		}
	}
	
	/**
	 * Picks the most frequent counted tokens as concepts of interest. The loop takes indexes while
	 * i < count × 0.05, so 30 distinct tokens give 2 concepts and 10 give 1. With fewer than 2
	 * chosen, every counted token is used instead, so 10 distinct tokens end up with all 10.
	 */
	public List<Node> getKnowledgeGraph(int limitPathLength) {
		Set<String> conceptsOfInterest =  new HashSet<String>();
		TObjectIntHashMap<String> statistics = getStatistics(allTokens);
		double rate = 0.05;
		
		String [] toks = new String[statistics.size()];
		int vt = 0;
		for (String str : statistics.keySet()) {
			toks[vt++] = str;
		}
		
		// Pairwise swap sort, leaving toks in descending count order; ties keep no defined order
		// because the key set is unordered.
		for (int i = 0; i < toks.length; i++)
			for (int j = i + 1; j < toks.length; j++) {
				if (statistics.get(toks[i]) < statistics.get(toks[j])) {
					String tmp = toks[i];
					toks[i] = toks[j];
					toks[j] = tmp;
				}
			}
		for (int i = 0; i < toks.length * rate; i++)
			conceptsOfInterest.add(toks[i]);
		
		if (conceptsOfInterest.size() < 2) {
			for (int i = 0; i < toks.length; i++)
				conceptsOfInterest.add(toks[i]);
		}
		
		return getKnowledgeGraph(conceptsOfInterest, limitPathLength);
	}
	
	/**
	 * Counts tokens by their exact original text, so case variants are counted separately.
	 * Stopwords and one-character tokens are skipped. A token counts only if it is longer than 3
	 * characters or starts with A–Z, so "EU" counts and "cat" does not.
	 */
	private TObjectIntHashMap<String> getStatistics(Tokens tokens) {
		TObjectIntHashMap<String> counter = new TObjectIntHashMap<String>();
		for (Token token : tokens) {
			String tok = token.getOriginal();
			if (WikipediaFullAnnotationExtration.isStopword(tok.toLowerCase()) || tok.length() == 1)
				continue;
			if (tok.length() > 3 || isUpperCase(tok)) {
				if (counter.containsKey(tok))
					counter.put(tok, counter.get(tok) + 1);
				else
					counter.put(tok, 1);
			}
		}
		return counter;
	}
	
	public List<Node> getKnowledgeGraph(Set<String> conceptsOfInterest, int limitPathLength) {
		List<Name> nameNodes = new ArrayList<Name>();
		for (int sentenceId = 0; sentenceId < sentences.size(); sentenceId++) {
			String sentence = sentences.get(sentenceId);
			// Sentence start offset to its first token index, via the map built in init.
			int tokenId = offset2tokenId.get(offsets.get(sentenceId));
			int size = numTokens.get(sentenceId);
			
			// for mention detection
			// rule-based
			List<Pair<Integer, Integer>> nps = getNounPhrase(sentence, allTokens, tokenId, numTokens.get(sentenceId));
			List<Name> mentions = new ArrayList<Name>();
			Map<Name, int []> name2position = new HashMap<Name, int []>();
			TIntIntHashMap foundOffset = new TIntIntHashMap();
			// Scans each noun-phrase span [first, second) from left to right. At each position it
			// takes the longest candidate ending at a token inside the span, then advances past
			// the chosen mention or by one token.
			for (Pair<Integer, Integer> np : nps) {
				int startToken = np.first;
				int startOffset = allTokens.getToken(startToken).getBeginIndex();
				int numToken = np.second - np.first;
				int endOffset = allTokens.getToken(startToken + numToken - 1).getEndIndex(); 
				int limit = startToken + numToken;
				while (startOffset < endOffset) {
					int longestLength = -1;
					String longestMention = null;
					String mainToken = null;
					for (int i = 0; i < numToken; i++) {
						if (startToken + i >= limit)
							break;
						String possibleMention = text.substring(startOffset, allTokens.getToken(startToken + i).getEndIndex());
						// A one-token candidate counts only when that token is a noun (tag
						// starting with "N") or PRP.
						if (i == 0 && 
								(allTokens.getToken(startToken).getPOS().startsWith("N") || allTokens.getToken(startToken).getPOS().equalsIgnoreCase("PRP"))
								&& longestLength < possibleMention.length()) {
							longestLength = possibleMention.length();
							longestMention = possibleMention;
							mainToken = allTokens.getToken(startToken).getOriginal();
						} else if (i > 0 && longestLength < possibleMention.length()) {
							longestLength = possibleMention.length();
							longestMention = possibleMention;
							boolean multiPhrase = false;
							// For longer candidates the head is the token before the first "'s" or
							// "of" among the tokens before the candidate's last one; with neither,
							// the head is the candidate's last token.
							for (int j = startToken; j < startToken + i; j++) {
								String tokenStr = allTokens.getToken(j).getOriginal();
								if (tokenStr.equalsIgnoreCase("'s") || 
										tokenStr.equalsIgnoreCase("of")) {
									mainToken = allTokens.getToken(j - 1).getOriginal();
									multiPhrase = true;
									break;
								}
							}
							if (!multiPhrase)
								mainToken = allTokens.getToken(startToken + i).getOriginal();
						}
					}
					
					boolean isNE = false;
					String NEtype = null;
					// A recognized name starting at the same offset marks the candidate as named
					// and, with its type, replaces it when the name is at least as long. The
					// early break assumes names sorted by offset.
					for (Name name : names) {
						// mention starts at a recognized name
						if (startOffset == name.getOffset()) {
							isNE = true;
							if (longestLength <=  name.getName().length()) {
								NEtype = name.getType();
								longestLength = name.getName().length();
								longestMention = name.getName();
								mainToken = name.getMainToken();
							}
						} else if (name.getOffset() > endOffset)
							break;
					}
					
					// No candidate, or an equal-or-longer mention already recorded at this offset,
					// moves on by one token; past the last token the offset becomes the text
					// length, which ends the loop.
					if (longestMention == null || (foundOffset.containsKey(startOffset) && foundOffset.get(startOffset) >= longestLength)) {
						startToken++;
						startOffset = startToken < allTokens.size() ? allTokens.getToken(startToken).getBeginIndex() : text.length();
					} else {
						Name name = new Name(longestMention, startOffset, mainToken);
						name.setNE(isNE);
						if (isNE)
							name.setType(NEtype);
						mentions.add(name);
						
						foundOffset.put(startOffset, longestLength);
						// Skips every token that begins inside the chosen mention, so the next
						// scan starts after it; name2position stores (first token, token count).
						int i = startToken + 1;
						while (i < allTokens.size() && allTokens.getToken(i).getBeginIndex() < startOffset + longestLength)
							i++;
						name2position.put(name, new int [] {startToken, i - startToken});
						startToken = i;
						startOffset = startToken < allTokens.size() ? allTokens.getToken(startToken).getBeginIndex() : text.length();
					}
				}
				
			}
			
			//sort mentions by beginning offsets
			foundOffset = new TIntIntHashMap();
			Object [] tmpArr = mentions.toArray();
			// Relies on Name being Comparable; the comment above says the order is by beginning
			// offset.
			Arrays.sort(tmpArr);
			mentions = new ArrayList<Name>();
			List<Object> objs = new ArrayList<Object>();
			// Of several mentions sharing an offset, only the last one in sorted order is kept.
			for (int i = 0; i < tmpArr.length;) {
				Name name = (Name)tmpArr[i];
				int j = i + 1;
				for ( ; j < tmpArr.length; j++) {
					Name na = (Name)tmpArr[j];
					if (name.getOffset() != na.getOffset())
						break;
				}
				objs.add(tmpArr[j - 1]);
				i = j;
			}
			tmpArr = objs.toArray();
			// A mention is dropped when it starts before the end of the last mention kept.
			for (int i = 0; i < tmpArr.length; i++) {
				if (tmpArr[i] == null)
					continue;
				Name name = (Name)tmpArr[i];
				if (i == 0) {
					mentions.add(name);
					foundOffset.put(name.getOffset(), name.getName().length());
				} else {
					Name prevName = mentions.get(mentions.size() - 1);
					if (name.getOffset() >= prevName.getOffset() + prevName.getName().length()) {
						mentions.add(name);
						foundOffset.put(name.getOffset(), name.getName().length());
					}
				}
			}
			
			//merge mentions with names
			int index = 0;
			// Adds recognized names whose start lies between the sentence's first and last token
			// starts. Names already present at the same offset are skipped. A name overlapping the
			// preceding mention marks that mention as named instead of being inserted, so mentions
			// stay ordered and non-overlapping.
			for (Name name : names) {
				if (name.getOffset() >= allTokens.getToken(tokenId).getBeginIndex() &&
						name.getOffset() <= allTokens.getToken(tokenId + size - 1).getBeginIndex()) {
					if (foundOffset.containsKey(name.getOffset()))
						continue;
					name.setNE(true);
					while (index < mentions.size() && mentions.get(index).getOffset() < name.getOffset())
						index++;
					if (index > 0 && mentions.get(index - 1).getOffset() + mentions.get(index - 1).getName().length() > name.getOffset()) {
						mentions.get(index - 1).setNE(true);
						continue;
					}
					mentions.add(index, name);
					foundOffset.put(name.getOffset(), name.getName().length());
					
					int startToken = offset2tokenId.get(name.getOffset());
					int i = startToken + 1;
					while (i < allTokens.size() && allTokens.getToken(i).getBeginIndex() < name.getOffset() + name.getName().length())
						i++;
					name2position.put(name, new int [] {startToken, i - startToken});
				}
			}
			
			//filter non-interest-nouns
			List<Name> prominentNames = new ArrayList<Name>();
			// Keeps mentions that are named, start with A–Z, or contain a token from
			// conceptsOfInterest. startOffset skips any mention beginning inside one already kept.
			int startOffset = 0;
			for (Name mention : mentions) {
				if (mention.getOffset() < startOffset)
					continue;
				if (mention.isNE() || isUpperCase(mention.getName())) {
					prominentNames.add(mention);
					startOffset = mention.getOffset() + mention.getName().length(); 
				} else {
					Tokens tokens = TokenizerManager.parse("tmpFile", mention.getName(), Tokenizer.type.tokens, true);
					for (Token token : tokens) {
						if (isConceptOfInterest(token.getOriginal(), conceptsOfInterest)) {
							prominentNames.add(mention);
							startOffset = mention.getOffset() + mention.getName().length(); 
							break;
						}
					}
				}
			}
			
			for (Name name: prominentNames) 
				nameNodes.add(name);
		}
		
			TIntIntHashMap map = new TIntIntHashMap();
			for (int i = 0; i < nameNodes.size(); i++)
				map.put(i, i);
			// Each mention i may point to one other mention j through map. Mentions typed LOCATION
			// are never linked. An earlier mention matches if its text is equal ignoring case, or
			// if it is a capitalized longer form whose heads also pass bound. The map.get(j) == i
			// check avoids linking a pair both ways.
			for (int i = nameNodes.size() - 1; i >= 0; i--) {//link each mention to a matching other mention, earlier ones first
				String name = nameNodes.get(i).getName();
				if (nameNodes.get(i).getType() != null && nameNodes.get(i).getType().equalsIgnoreCase("LOCATION"))
					continue;
				boolean found = false;
				for (int j = i - 1; j >= 0; j--) {
					if (nameNodes.get(j).getType() != null && nameNodes.get(j).getType().equalsIgnoreCase("LOCATION"))
						continue;
					String str = nameNodes.get(j).getName();
					if (str.indexOf("Crofts") != -1)
						System.out.println(str + " " + name + " " + bound(str, name) + " " + isAllUpperCase(str) + " " + bound(nameNodes.get(j).getMainToken(), nameNodes.get(i).getMainToken()) + 
								" " + nameNodes.get(j).getMainToken() + " " + nameNodes.get(i).getMainToken());
					if (str.equalsIgnoreCase(name) ||
							(bound(str, name) && isAllUpperCase(str)
							&& bound(nameNodes.get(j).getMainToken(), nameNodes.get(i).getMainToken()))) {
						if (map.get(j) == i)
							continue;
						map.put(i, j);
						found = true;
						break;
					}
				}
				
				if (found)
					continue;
				// Without an earlier match, the first later mention that is a capitalized longer
				// form (not equal text) with bound heads is used.
				for (int k = i + 1; k < nameNodes.size(); k++) {
					if (nameNodes.get(k).getType() != null && nameNodes.get(k).getType().equalsIgnoreCase("LOCATION"))
						continue;
					String str = nameNodes.get(k).getName();
					if (str != null && name != null && bound(str, name) && isAllUpperCase(str) && !str.equalsIgnoreCase(name)
							&& bound(nameNodes.get(k).getMainToken(), nameNodes.get(i).getMainToken())) {
						if (map.get(k) == i)
							continue;
						map.put(i, k);
						break;
					}
				}
			}
			// Follows links from each mention until reaching one that maps to itself, then stores
			// that root directly.
			for (int i = 0; i < nameNodes.size(); i++) {
				int root = i;
				while (map.get(root) != root) {
					root = map.get(root);
				}
				map.put(i, root);
			}

			List<Node> nodes = new ArrayList<Node>();
			TIntIntHashMap nameNodeId2nodeId = new TIntIntHashMap();
			TIntObjectHashMap<Node> id2node = new TIntObjectHashMap<Node>();
			// Nodes are created in order of the first member met, named after the root's text.
			// Each node gets the root's span and then each member's (offset, length) span.
			for (int i = 0; i < nameNodes.size(); i++) {
				int root = map.get(i);
				if (id2node.containsKey(root)) {
					Node node = id2node.get(root);
					int [] index = {nameNodes.get(i).getOffset(), nameNodes.get(i).getName().length()};
					node.addIndex(index);
				} else {
					Node node = new Node(nameNodes.get(root).getName(), new ArrayList<List<Integer>>());
					int [] index = {nameNodes.get(root).getOffset(), nameNodes.get(root).getName().length()};
					node.addIndex(index);
					int [] indexI = {nameNodes.get(i).getOffset(), nameNodes.get(i).getName().length()};
					node.addIndex(indexI);
					nodes.add(node);
					nameNodeId2nodeId.put(root, nodes.size() - 1);
					id2node.put(root, node);
				}
			}
			
		return nodes;
	}

	/**
	 * True unless some token starts with a–z; tokens starting with digits or punctuation pass, and
	 * a string with no tokens gives true.
	 */
	private boolean isAllUpperCase(String s) {
		Tokens tokens = TokenizerManager.parse("tmpFile", s, Tokenizer.type.tokens, true);
		
		boolean res = true;
		for (Token token : tokens) {
			char firstCharacter = token.getOriginal().charAt(0);
			if ('a' <= firstCharacter && firstCharacter <= 'z') {
				res = false;
				break;
			}
		}
		return res;
	}
	
	/**
	 * True when src is a longer form containing every token of dst, compared case-sensitively,
	 * e.g. "Supreme Court" bounds "Court". It is false when src is not strictly longer or either
	 * is a nationality. It is also false when both have the same token count or either contains
	 * "'s" or "of". A null argument gives true.
	 */
	private boolean bound(String src, String dst) {
		if (src == null || dst == null)
			return true;
		if (src.length() <= dst.length())
			return false;
		if (BNEDStore.isNationality(src) || BNEDStore.isNationality(dst))
			return false;
		
		Tokens tokens = TokenizerManager.parse("tmpFile", dst, Tokenizer.type.tokens, true);
		Tokens toks = TokenizerManager.parse("tmpFile", src, Tokenizer.type.tokens, true);
		if (tokens.size() == toks.size())
			return false;
		Set<String> set = new HashSet<String>();
		for (Token token : toks) {
			if (token.getOriginal().equalsIgnoreCase("'s") ||
					token.getOriginal().equalsIgnoreCase("of"))
				return false;
			set.add(token.getOriginal());
		}
		
		for (Token token : tokens) {
			if (token.getOriginal().equalsIgnoreCase("'s") ||
					token.getOriginal().equalsIgnoreCase("of"))
				return false;
			if (!set.contains(token.getOriginal())) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * A null set accepts every concept.
	 */
	private boolean isConceptOfInterest(String concept, Set<String> conceptsOfInterest) {
		if (conceptsOfInterest == null || conceptsOfInterest.contains(concept))
			return true;
		return false;
	}
	
	public List<String> getSentences() {
		return sentences;
	}

	/**
	 * Replaces only the sentence texts; offsets and numTokens keep the values computed in init.
	 */
	public void setSentences(List<String> sentences) {
		this.sentences = sentences;
	}

	public String getText() {
		return text;
	}

	/**
	 * Only replaces the string; tokens, sentences and names stay those computed in the
	 * constructor, while later mention text is cut from the new string.
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Returns token ranges [start, end) within one sentence. A range starts at a noun or a
	 * capitalized adjective and grows while tokens share the first token's capitalization. Further
	 * noun-phrase tokens extend it, as does "of" between two capitalized tokens. "'s" extends it
	 * when it follows a capitalized token and precedes a noun.
	 */
	public List<Pair<Integer, Integer>> getNounPhrase(String text, Tokens allTokens, int beginToken, int numTokens) {
		List<Pair<Integer, Integer>> names = new ArrayList<Pair<Integer,Integer>>();
		int i = beginToken;
		while (i < beginToken + numTokens) {
			if (isInNounPhrase(allTokens.getToken(i))) {
				int j = i + 1;
				while (j < beginToken + numTokens && ((!isUpperCase(allTokens.getToken(i).getOriginal()) || 
						isUpperCase(allTokens.getToken(j).getOriginal())) &&
						(isUpperCase(allTokens.getToken(i).getOriginal()) ||
						!isUpperCase(allTokens.getToken(j).getOriginal())))) {
					if (isInNounPhrase(allTokens.getToken(j))) {
						j++;
						continue;
					}
					if (allTokens.getToken(j).getOriginal().equalsIgnoreCase("of") && 
							j + 1 < beginToken + numTokens &&
							isUpperCase(allTokens.getToken(j + 1).getOriginal()) &&
							isUpperCase(allTokens.getToken(j - 1).getOriginal())) {
						j++;
						continue;
					}
					if (allTokens.getToken(j).getOriginal().equalsIgnoreCase("'s") &&
							j + 1 < beginToken + numTokens &&
							allTokens.getToken(j + 1).getPOS().startsWith("N") &&
							isUpperCase(allTokens.getToken(j - 1).getOriginal())) {
						j++;
						continue;
					}
					break;
				}
				
				// The start moves forward once for each token in the range that begins inside a
				// recognized name. For example, a three-token range whose first two tokens lie in
				// a name starts two tokens later.
				for (int t = i; t < j; t++) {
					boolean inNE = false;
					int startOffset = allTokens.getToken(t).getBeginIndex();
					for (Name name : this.names) {
						if (name.getOffset() <= startOffset && name.getOffset() + name.getName().length() > startOffset) {
							inNE = true;
							break;
						} else if (name.getOffset() > startOffset)
							break;
					}
					if (inNE)
						i++;
				}
				if (i >= beginToken + numTokens)
					return names;
				
				// A range starting with a capital is always kept. A lowercase-starting range is
				// kept only if no token in it is capitalized; otherwise the scan moves one token
				// and retries.
				if (isUpperCase(allTokens.getToken(i).getOriginal())) {
					names.add(new Pair<Integer, Integer>(i, j));
					i = j;
				} else {
					boolean foundUpper = false;
					for (int t = i; t < j; t++) {
						if (isUpperCase(allTokens.getToken(t).getOriginal())) {
							foundUpper = true;
							break;
						}
					}
					if (!foundUpper) {
						names.add(new Pair<Integer, Integer>(i, j));
						i = j;
					} else
						i++;
				}
			}
			else 
				i++;
		}
		return names;
	}
	
	/**
	 * Noun tags start with "N"; adjectives count only when capitalized.
	 */
	private boolean isInNounPhrase(Token token) {
		if (token.getPOS().startsWith("N"))
			return true;
		if (token.getPOS().equalsIgnoreCase("JJ") && isUpperCase(token.getOriginal()))
			return true;
		return false;
	}
	
	/**
	 * Checks only the first character for A–Z, so accented capitals and digits give false; an
	 * empty string makes charAt throw.
	 */
	private boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		if (ch >= 'A' && ch <= 'Z')
			return true;
		return false;
	}

	public List<String> getNERTypes() {
		return NERTypes;
	}

	public void setNERTypes(List<String> nERTypes) {
		NERTypes = nERTypes;
	}
	
}
