/*
 * Analyses a raw text in the constructor, and the getters then expose the results. Frequent tokens
 * become concepts and tokens of interest, and a knowledge graph from JALLELIXDocument links every
 * token occurrence of one node to the others in crossEdges. The text is split into sentences by
 * the Stanford preprocessor, with extra splits at newlines, and each sentence becomes a
 * SentenceContext built with one shared lexicalized parser. Candidate entities of unambiguous
 * mentions are mapped through their Wikipedia categories to domains, and the domains with enough
 * distinct supporting entities become a normalised distribution.
 */
package jallelix;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.DocumentPreprocessor;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.bravezo.WikiWordnetMapper;
import tk.garsara.Mention;
import tk.garsara.Node;
import tk.calnovan.DataStore;

public class ContextExtraction {
	/**
	 * Values are each domain's share of all domain hits, kept only for domains backed by more than
	 * two distinct entities.
	 */
	private TObjectDoubleHashMap<String> relatedDomains; // the domains that
															// might be
	// involved in the text

	private String text;

	private List<SentenceContext> scs;

	// the mention dependency graph
	private TIntObjectHashMap<TIntHashSet> crossEdges;

	/**
	 * Loaded on first request and then shared by all instances.
	 */
	private static LexicalizedParser lp = null;

	private Set<String> conceptsOfInterest;

	private Set<String> tokensOfInterest;

	private List<String> NERTypes;

	public static LexicalizedParser getLexicalizedParser() {
		if (lp == null) {
			String grammar = "edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz";
			String[] options = new String[] {};
			lp = LexicalizedParser.loadModel(grammar, options);
		}
		return lp;
	}

	/**
	 * Sum of the country counts reported by each sentence context.
	 */
	private int numCountries = 0;

	private int locs = 0;

	public ContextExtraction(String text) {
		this.text = text;
		init();
	}

	/**
	 * Counts tokens that are not stop words and are longer than one character, and that are either
	 * longer than 3 characters or start with A-Z; for example "EU" counts, while "cat" does not.
	 */
	private TObjectIntHashMap<String> getStatistics(Tokens tokens) {
		TObjectIntHashMap<String> counter = new TObjectIntHashMap<String>();
		for (Token token : tokens) {
			String tok = token.getOriginal();
			if (DataStore.isStopWords(tok) || tok.length() == 1)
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

	private boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		if (ch >= 'A' && ch <= 'Z')
			return true;
		return false;
	}

	/**
	 * Adds one directed link only, so callers add both directions; a pair with key equal to val is
	 * ignored.
	 */
	public void updateCrorssEdges(int key, int val) {
		if (key == val)
			return;
		TIntHashSet vals = crossEdges.get(key);
		if (vals == null) {
			vals = new TIntHashSet();
			crossEdges.put(key, vals);
		}
		vals.add(val);
	}

	/**
	 * index holds {begin, length}; it returns the positions of tokens whose begin offset lies in
	 * [begin, begin+length), for example 10 to 14 for {10, 5}, and stops at the first token past
	 * the span because tokens are in text order.
	 */
	private List<Integer> findTokens(Tokens allTokens, int[] index) {
		List<Integer> res = new ArrayList<Integer>();
		for (int i = 0; i < allTokens.size(); i++) {
			Token token = allTokens.getToken(i);
			if (token.getBeginIndex() >= index[0]
					&& token.getBeginIndex() < index[0] + index[1]) {
				res.add(i);
				continue;
			}
			if (token.getBeginIndex() >= index[0] + index[1])
				return res;
		}
		return res;
	}

	private void init() {
		crossEdges = new TIntObjectHashMap<TIntHashSet>();
		relatedDomains = new TObjectDoubleHashMap<String>();
		TObjectIntHashMap<String> domains = new TObjectIntHashMap<String>();
		Map<String, Set<String>> domainCounter = new HashMap<String, Set<String>>();
		Tokens allTokens = TokenizerManager.parse("tmpFile", text,
				Tokenizer.type.tokens, true);
		conceptsOfInterest = new HashSet<String>();
		// sort unigrams by their frequencies in text
		TObjectIntHashMap<String> statistics = getStatistics(allTokens);
		// Because the loop bound is length × rate, the count rounds up: 50 distinct tokens give
		// 1.5, so the top 2 are kept.
		double rate = 0.03; // only consider unigram with top w % highest freq
		String[] tokStrs = new String[statistics.size()];
		int vt = 0;
		for (String word : statistics.keySet())
			tokStrs[vt++] = word;
		// Sorts by descending frequency, so the rate cut-offs below take the most frequent tokens.
		for (int i = 0; i < tokStrs.length; i++) {
			for (int j = i + 1; j < tokStrs.length; j++) {
				if (statistics.get(tokStrs[i]) < statistics.get(tokStrs[j])) {
					String tmp = tokStrs[i];
					tokStrs[i] = tokStrs[j];
					tokStrs[j] = tmp;
				}
			}
		}
		for (int i = 0; i < tokStrs.length * rate; i++) {
			conceptsOfInterest.add(tokStrs[i]);
		}
		// When fewer than 2 concepts survive, all counted tokens are used; tokens of interest
		// follow the same rule with a 20% cut and lowercasing.
		if (conceptsOfInterest.size() < 2) {
			for (int i = 0; i < tokStrs.length; i++) {
				conceptsOfInterest.add(tokStrs[i]);
			}
		}
		for (String concept : conceptsOfInterest)
			System.out.println("interesting concept: " + concept);

		// tokens
		tokensOfInterest = new HashSet<String>();
		for (int i = 0; i < tokStrs.length * 0.2; i++) {
			tokensOfInterest.add(tokStrs[i].toLowerCase());
		}
		if (tokensOfInterest.size() < 2) {
			for (int i = 0; i < tokStrs.length; i++) {
				tokensOfInterest.add(tokStrs[i].toLowerCase());
			}
		}
		int[] tokIds = new int[tokensOfInterest.size()];
		int pos = 0;
		for (String token : tokensOfInterest) {
			tokIds[pos++] = DataStore.getIdForToken(token);
		}
		// Token ids are sorted ascending, so slot i of toks follows id order.
		Arrays.sort(tokIds);
		TokenFeature[] toks = new TokenFeature[tokensOfInterest.size()];
		for (int i = 0; i < tokIds.length; i++) {
			int tokId = tokIds[i];
			if (tokensOfInterest.contains(tokStrs[i].toLowerCase())) {
				if (tokId != 0)
					toks[i] = new TokenFeature(tokId, 1);
				else
					toks[i] = new TokenFeature(0, 1);
			}
		}
		JALLELIXDocument document = new JALLELIXDocument(text);
		NERTypes = document.getNERTypes();
		List<Node> nodes = document.getKnowledgeGraph(conceptsOfInterest,
				Integer.MAX_VALUE);

		// Every token of each occurrence span of a node is linked to every token of each of its
		// other spans, but tokens inside one span are not linked to each other.
		for (Node node : nodes) {
			List<int[]> indexes = node.getIndexes();
			for (int i = 0; i < indexes.size(); i++) {
				List<Integer> tokenLs = findTokens(allTokens, indexes.get(i));
				for (int j = i + 1; j < indexes.size(); j++) {
					List<Integer> tokenRs = findTokens(allTokens,
							indexes.get(j));
					for (int u : tokenLs)
						for (int v : tokenRs) {
							updateCrorssEdges(u, v);
							updateCrorssEdges(v, u);
						}
				}
			}
			System.out.print("node: " + node.getNameNode());
			for (int[] index : node.getIndexes()) {
				System.out.print("\t" + index[0] + " " + index[1]);
			}
			System.out.println();
		}

		Set<Mention> unambiguousMentions = new HashSet<Mention>();
		Reader reader = new StringReader(text);
		DocumentPreprocessor dp = new DocumentPreprocessor(reader);
		Iterator<List<HasWord>> it = dp.iterator();
		scs = new ArrayList<SentenceContext>();
		List<Integer> starts = new ArrayList<Integer>();
		List<Integer> startOffsets = new ArrayList<Integer>();
		List<String> sentences = new ArrayList<String>();
		int tokenId = 0;
		starts.add(tokenId);
		// Advances through allTokens by the preprocessor's token count, so the two tokenisations
		// must produce the same number of tokens per sentence.
		while (it.hasNext()) {
			List<HasWord> senList = it.next();
			// fix the missing sentence boundary due to the error of tokenizer
			int beginToken = tokenId;
			for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
				String textInBetween = text.substring(allTokens.getToken(i)
						.getEndIndex(), allTokens.getToken(i + 1)
						.getBeginIndex());
				// An extra sentence break is made when the gap between two tokens contains a
				// newline and the next token starts with A-Z, as in "Paris\nThe".
				if (textInBetween.indexOf("\n") != -1) {
					char firstChar = allTokens.getToken(i + 1).getOriginal()
							.charAt(0);
					if ('A' <= firstChar && firstChar <= 'Z') {
						String senText = text.substring(allTokens.getToken(
								beginToken).getBeginIndex(), allTokens
								.getToken(i).getEndIndex());
						sentences.add(senText);
						startOffsets.add(allTokens.getToken(beginToken)
								.getBeginIndex());
						beginToken = i + 1;
						// starts[i] is the first token index of sentence i and startOffsets[i] is
						// its character offset; starts also ends with one trailing entry after the
						// last sentence.
						starts.add(beginToken);
					}
				}
			}
			String senText = text.substring(allTokens
					.getToken(beginToken).getBeginIndex(), allTokens.getToken(
					tokenId + senList.size() - 1).getEndIndex());
			sentences.add(senText);
			startOffsets.add(allTokens.getToken(beginToken).getBeginIndex());
			tokenId += senList.size();
			starts.add(tokenId);
		}

		for (int i = 0; i < sentences.size(); i++) {
			String sentence = sentences.get(i);
			SentenceContext sc = new SentenceContext(sentence,
					starts.get(i), startOffsets.get(i),
					getLexicalizedParser(), toks, nodes);
			numCountries += sc.getNumCountries();
			sc.setSentenceOffset(allTokens.getToken(starts.get(i))
					.getBeginIndex());
			// The set keeps growing across sentences; the loop below walks only this sentence's
			// mentions, so each sentence's mentions are counted once.
			unambiguousMentions.addAll(sc.getUnambiguousMentions());
			for (Mention mention : sc.getUnambiguousMentions()) {
				Set<String> candidates = DataStore
						.getEntitiesForMention(mention.getMention());
				for (String entity : candidates) {
					int entityId = DataStore.getIdforEntity(entity);
					Set<String> relDomains = new HashSet<String>();
					int[] wikiCategories = DataStore
							.getCategoryIdsForEntity(entityId);
					if (wikiCategories == null)
						continue;
					for (int wikiCategoryId : wikiCategories) {
						String wikiCategory = DataStore
								.getCategoryFromId(wikiCategoryId);
						for (String superDomain : DataStore.getDomains()) {
							// A domain needs a part after '_'; it counts for the entity if the
							// entity name contains that part, ignoring case, or if the category
							// falls under the domain.
							String[] specific_domain = superDomain.split("_");
							if (entity.toLowerCase().indexOf(
									specific_domain[1].toLowerCase()) == -1
									&& !WikiWordnetMapper
											.wikiCategoryIsSubOfDomain(
													wikiCategory, superDomain))
								continue;
							relDomains.add(superDomain);
							Set<String> supportEntities = domainCounter
									.get(superDomain);
							if (supportEntities == null) {
								supportEntities = new HashSet<String>();
								domainCounter
										.put(superDomain, supportEntities);
							}
							supportEntities.add(entity);
						}
					}
					// Each entity adds at most one hit per domain, while domainCounter separately
					// records which distinct entities support each domain.
					for (String domain : relDomains) {
						if (domain == null)
							continue;
						if (domains.containsKey(domain))
							domains.put(domain, domains.get(domain) + 1);
						else
							domains.put(domain, 1);
					}
				}
			}
			scs.add(sc);
		}
		// Shares are divided by the total over all domains, including dropped ones; for example,
		// hits {A:6, B:2} give A 0.75, and B is dropped if only 2 entities support it.
		int sum = 0;
		for (String domain : domains.keySet())
			sum += domains.get(domain);
		for (String domain : domains.keySet()) {
			if (domainCounter.get(domain).size() > 2)
				relatedDomains.put(domain, domains.get(domain) * 1.0 / sum);
		}

	}

	public String getText() {
		return text;
	}

	public TObjectDoubleHashMap<String> getRelatedDomains() {
		return relatedDomains;
	}

	public List<SentenceContext> getSentenceContexts() {
		return scs;
	}

	public TIntObjectHashMap<TIntHashSet> getCrossEdges() {
		return crossEdges;
	}

	/**
	 * Replaces the whole map; the instance keeps the given map rather than a copy.
	 */
	public void setCrossEdges(TIntObjectHashMap<TIntHashSet> crossEdges) {
		this.crossEdges = crossEdges;
	}

	public List<String> getNERTypes() {
		return NERTypes;
	}

	public void setNERTypes(List<String> nERTypes) {
		NERTypes = nERTypes;
	}

	public int getNumCountries() {
		return numCountries;
	}

	public void setNumCountries(int numCountries) {
		this.numCountries = numCountries;
	}

	public int getNumLocs() {
		return locs;
	}

}
