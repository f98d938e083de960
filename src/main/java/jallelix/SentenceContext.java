/*
 * Builds, once and inside the constructor, a per-token picture of one sentence: its tokens, casing
 * styles, candidate mentions, candidate entities, dependency-based linguistic features and entity
 * context tokens. init tokenizes the sentence, classifies each token's casing against the
 * sentence's overall style, and seeds every token's candidates. Sentences longer than
 * limitNumTokens look up every span of up to five tokens in DataStore. Shorter ones are parsed
 * with the Stanford lexicalized parser and take their mentions from the supplied nodes whose spans
 * fall inside the sentence. extractLocalContext then turns the parse into per-token features, and
 * a last pass replaces the candidates of mention-bearing tokens with looked-up entities that the
 * getters expose.
 */
package jallelix;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.Sentence;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.Tree;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.garsara.Entity;
import tk.garsara.Mention;
import tk.garsara.Node;
import tk.zalletix.LSHTable;
import tk.calnovan.DataStore;
import tk.calnovan.wrapper.StanfordParserWrapper;

/**
 * This is to model the local sentence context, which contains extracted mentions, tokens, tokens' entities
 * 
 */
public class SentenceContext
{
    private String sentence;
    private LexicalizedParser lp;
    /**
     * Sentences with more tokens than this are not parsed; they fall back to the five-token span
     * lookup in init.
     */
    private int limitNumTokens = 60;
    private Tokens tokens;
    private List<Integer> tokenIds;
    private List<MentionLocalContext> localContexts;
    private TIntObjectHashMap<Set<Entity>> token2entities;
    private TIntObjectHashMap<Set<Mention>> token2mentions;
    /**
     * A mention joins unambiguousMentions when its entity lookup yields fewer than L names, so at
     * most four, and its first character is an ASCII uppercase letter.
     */
    private int L = 5; // the threshold to consider entity is unambiguous
    /**
     * Filled only for tokens that carry mentions, from the candidate set the token held before the
     * final pass in init replaced it.
     */
    private TIntObjectHashMap<TIntHashSet> token2contextTokens = new TIntObjectHashMap<TIntHashSet>();
    /**
     * Only changed through setSentenceOffset; init reads beginOffset instead.
     */
    private int startSentenceOffset;
    private String mostPriorDomain;
    private Set<Mention> unambiguousMentions = new HashSet<Mention>();
    private Set<Mention> allUnambiguousMentions;

    /**
     * Stays null for sentences that were not parsed.
     */
    private boolean[][] parsedGraph = null;
    /**
     * Maps (first, second) token-index pairs to a dependency relation name; pair.first is treated
     * as the governor and pair.second as the dependent. Null when the sentence was not parsed.
     */
    private Map<Pair<Integer, Integer>, String> parsedTree;

    /**
     * Starts at 2 and is only lowered by init: any token whose first character is a lowercase
     * ASCII letter sets it to 0, and a token that starts with a capital but is not all upper
     * lowers 2 to 1.
     */
    private int style = 2;// 0 - lowercase, 1- first capitalize, 2 - all capitalize
    /**
     * Per-token class: 0 to 2 as for style, 4 when the first character is not an ASCII letter.
     */
    private int[] styles;
    /**
     * True where a token is more capitalized than the sentence style, for example "Paris" in a
     * sentence whose style is 0.
     */
    private boolean[] specialStyle;
    /**
     * Set by extractLocalContext for dependents of an nsubj-type relation whose governor has a
     * VB-prefixed POS; all false when no parse exists.
     */
    private boolean[] subjOfVerb;
    private TokenFeature[] tokenFeatures;

    /**
     * Incremented once per country mention per token it is attached to, so a multi-token mention
     * in the long-sentence path counts several times.
     */
    private int numCountries = 0;
    public static boolean noisyCorpus = false;
    
    /**
     * Multiplier used by extractLocalContext to chain two encoded features into a single long.
     */
    public static long HASH_CONSTANT;

    static {
        // Holds whatever LSHTable.getPrime returns for 999999999, fixed once per class load.
        HASH_CONSTANT = LSHTable.getPrime(999999999);
    }

    
    /**
     * Each node has a name and int[] occurrences of {start, length} in document character offsets.
     */
    private List<Node> nodes;
    
    /**
     * Document character offset of the sentence start; token indexes are sentence-relative, so
     * init adds this to compare them with node offsets.
     */
    private int beginOffset;
    private int startToken;
    /**
     * All analysis runs in init, so lp and nodes must be usable whenever the sentence has at most
     * limitNumTokens tokens; tokenFeatures ends up shared by every local context built here.
     */
    public SentenceContext(String sentence, int startToken, int beginOffset, LexicalizedParser lp,
            TokenFeature[] tokenFeatures, List<Node> nodes)
    {
        this.sentence = sentence;
        this.startToken = startToken;
        this.beginOffset = beginOffset;
        this.lp = lp;
        this.tokenFeatures = tokenFeatures;
        this.nodes = nodes;
        init();
    }

    private void init()
    {
        System.out.println("creating context for: " + sentence);
        token2entities = new TIntObjectHashMap<Set<Entity>>();
        token2mentions = new TIntObjectHashMap<Set<Mention>>();
        tokenIds = new ArrayList<Integer>();
        // Token begin and end indexes from the tokenizer are offsets into this sentence string.
        this.tokens = TokenizerManager.parse("tmpFile", sentence, Tokenizer.type.pos, true);
        styles = new int[this.tokens.size()];
        specialStyle = new boolean[this.tokens.size()];
        // Placeholder candidates with id -1 that init uses when no real entity is chosen; their
        // names are lowercased before use.
        Entity nm = new Entity("--NM--".toLowerCase(), -1);
        Entity nme = new Entity("--NME--".toLowerCase(), -1);
        // Find the style:
        for (int i = 0; i < this.tokens.size(); i++) {
            Token token = this.tokens.getToken(i);
            if (isSpecialCharacter(token.getOriginal())) {
                styles[i] = 4;
            } else {
                if (isNumber(token.getOriginal())) {
                    styles[i] = 3;
                }else if (isAllUpper(token.getOriginal())) {
                    styles[i] = 2;
                } else if (isUpper(token.getOriginal())) {
                    styles[i] = 1;
                    if (style == 2) {
                        style = 1;
                    }
                } else {
                    styles[i] = 0;
                    if (style == 1 || style == 2) {
                        style = 0;
                    }
                }
            }
        }

        // push 1st entity to the entity list
        for (int i = 0; i < this.tokens.size(); i++) {
            Token token = this.tokens.getToken(i);
            boolean sStyle = false;
            if (style == 0) {
                if (styles[i] == 1 || styles[i] == 2) {
                    sStyle = true;
                }
            } else if (style == 1) {
                if (styles[i] == 2) {
                    sStyle = true;
                }
            }
            specialStyle[i] = sStyle;

            Set<Entity> entities = new HashSet<Entity>();
            // The first token always receives nm whatever its casing; any other special-style
            // token starts with an empty candidate set.
            if (i == 0) {
                entities.add(nm);
            } else {
                if (!specialStyle[i]) {
                    entities.add(nm);
                }
            }
            token2entities.put(i, entities);
            
            
            // mark another bypass to fix (
            if (token.getOriginal().equalsIgnoreCase("(")) {
                token.setPOS("-LRB-");
            } else if (token.getOriginal().equalsIgnoreCase(")")) {
                token.setPOS("-RRB-");
            }
        }
        // get entities and mark special style cases
        if (this.tokens.size() > limitNumTokens) {
            // baseline
            for (int i = 0; i < this.tokens.size(); i++) {
                tokenIds.add(i);
                for (int j = 0; j < 5; j++) {
                    if (i + j < this.tokens.size()) {

                        String mention = sentence.substring(this.tokens.getToken(i).getBeginIndex(),
                                this.tokens.getToken(i + j).getEndIndex());
                        Set<String> entities = DataStore.getEntitiesForMention(mention);
                        for (int t = i; t <= i + j; t++) {
                            Set<Entity> candidates = token2entities.get(t);
                            // A null or empty lookup adds neither candidates nor mentions for that
                            // span.
                            if (entities != null && entities.size() != 0) {
                                for (String entityStr : entities) {
                                    Entity entity = new Entity(entityStr, DataStore.getIdforEntity(entityStr));
                                    candidates.add(entity);
                                }
                                
                                Set<Mention> mentions = token2mentions.get(t);
                                if (mentions == null) {
                                    mentions = new HashSet<Mention>();
                                    token2mentions.put(t, mentions);
                                }
                                Token token = this.tokens.getToken(i);
                                Mention m = new Mention(mention, i, i + j, token.getBeginIndex(), mention.length(), -1,
                                        "UNKNOWN");
                                mentions.add(m);
                                
                                if (entities.size() < this.L && isUpper(m.getMention())) {
                                    unambiguousMentions.add(m);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // parse the sentence, find the candidate mentions from the given nodes
            Set<Integer> npTokens = new HashSet<Integer>();
            // Parser input uses the original token strings with parentheses swapped for the
            // bracket labels, keeping one parser word per token so indexes line up.
            String[] tokenArr = new String[this.tokens.size()];
            for (int i = 0; i < this.tokens.size(); i++) {
                tokenArr[i] = this.tokens.getToken(i).getOriginal();
                if (tokenArr[i].equalsIgnoreCase("(")) {
                    tokenArr[i] = "-LRB-";
                } else if (tokenArr[i].equalsIgnoreCase(")")) {
                    tokenArr[i] = "-RRB-";
                }
            }
            List<CoreLabel> rawWords = Sentence.toCoreLabelList(tokenArr);
            Tree parse = lp.apply(rawWords);
            parsedTree = StanfordParserWrapper.getParsedGraph(parse, this.tokens);
            // The adjacency matrix and the relation map come from the same parse; parsedTree must
            // be set before extractLocalContext runs.
            parsedGraph = getGraph(parsedTree, this.tokens);

            // Get candidate nodes
            for (Node node : nodes) {
                String nodeName = node.getNameNode();
                List<int[]> indexes = node.getIndexes();
                for (int[] index : indexes) {
                    // Only occurrences starting inside this sentence's characters count. With
                    // beginOffset 100 and occurrence {105, 10}, tokens whose sentence offsets are
                    // 5 to 14 are covered.
                    if (index[0] >= beginOffset && index[0] < beginOffset + sentence.length()) {
                        for (int i = 0; i < this.tokens.size(); i++) {
                            int tokenOffset = this.tokens.getToken(i).getBeginIndex() + beginOffset;
                            if (tokenOffset >= index[0] && tokenOffset < index[0] + index[1]) {
                                npTokens.add(i);
                                // Each covered token gets a fresh set holding one Mention with
                                // only its name and absolute character offset, replacing any
                                // earlier set, so the last matching occurrence wins.
                                Set<Mention> mentions = new HashSet<Mention>();
                                Mention mention = new Mention();
                                mention.setMention(nodeName);
                                mention.setCharOffset(index[0]);
                                mentions.add(mention);
                                token2mentions.put(i, mentions);
                            }
                        }
                    }
                }
                Set<String> entities = DataStore.getEntitiesForMention(nodeName);
                // Checked for every node, whether or not it occurs in this sentence; unlike the
                // long-sentence path, an empty but non-null lookup also qualifies.
                if (entities != null && entities.size() < this.L && isUpper(nodeName)) {
                    Mention mention = new Mention();
                    mention.setMention(nodeName);
                    unambiguousMentions.add(mention);
                }
            }

            // Only node-covered tokens become targets, in HashSet iteration order rather than
            // sorted order.
            tokenIds = new ArrayList<Integer>(npTokens);

        }
        
        // Without a parse, parsedTree is null, so every token gets a context with no linguistic
        // features.
        localContexts = extractLocalContext(sentence, tokens);
        
        for (int i = 0; i < this.tokens.size(); i++) {
            Set<Mention> mentions = token2mentions.get(i);
            if (mentions != null) {
                TIntHashSet contextTokens = new TIntHashSet();
                
                // Reads the candidates seeded earlier, so this must run before the put below
                // overwrites them.
                for (Entity entity : token2entities.get(i)) {
                    for (int tokenId : DataStore.getTokens(entity.getId())) {
                        contextTokens.add(tokenId);
                    }
                }
                token2contextTokens.put(i, contextTokens);
                Set<Entity> results = new HashSet<Entity>();
                for (Mention m : mentions) {
                    if (BNEDStore.isCountry(m.getMention())) {
                        numCountries++;
                    }
                    // results accumulates across all of the token's mentions. A later mention
                    // whose lookup is non-null but matches nothing skips the fallback once an
                    // earlier mention has filled results, while a null lookup always triggers it.
                    Set<String> entities = DataStore.getTopKNamedEntitiesForMention(m.getMention());
                    if (entities != null) {

                        for (String entity : entities) {
                            if (FeatureFunction.isYagoAidaMapping(m.getMention(), entity)) {
                                results.add(new Entity(entity, DataStore.getIdforEntity(entity)));
                            }
                        }
                    }
                    if (entities == null || results.size() == 0) {
                        Set<String> set = FeatureFunction.getEntities(m.getMention());
                        if (set != null) {
                            for (String entity : set) {
                                int entityId = DataStore.getIdforEntity(entity);
                                results.add(new Entity(entity, entityId));
                            }
                        }
                    }
                }
                // A mention-bearing token never ends with an empty candidate set; nme stands in
                // when nothing was found.
                if (results.size() == 0) {
                    results.add(nme);
                }
                token2entities.put(i, results);
            } else if (this.specialStyle[i]) {
                Set<Entity> results = new HashSet<Entity>();
                results.add(nme);
                results.add(nm);
                token2entities.put(i, results);
            }
        }
        
    }
    
    
    /**
     * Returns one MentionLocalContext per token, indexed by token position, and fills subjOfVerb
     * as a side effect. Each dependency pair yields a forward feature on its governor and a
     * reverse feature on its dependent.
     */
    private List<MentionLocalContext> extractLocalContext(String sentence, Tokens tokens) {
        subjOfVerb = new boolean[tokens.size()];
        TIntIntHashMap tokenId2offset = new TIntIntHashMap();
        TIntObjectHashMap<String> tokenId2Lema = new TIntObjectHashMap<String>();
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.getToken(i);
            tokenId2offset.put(i, token.getBeginIndex());
            tokenId2Lema.put(i, token.getLemma());
        }
        TIntObjectHashMap<TLongHashSet> mentionLingFeatures = new TIntObjectHashMap<TLongHashSet>();

        // Adjacency by governor index, used below to hop past dependents that are neither nouns
        // nor verbs.
        TIntObjectHashMap<TIntHashSet> edges = new TIntObjectHashMap<TIntHashSet>();
        if (parsedTree != null) {
            for (Pair<Integer, Integer> pair : parsedTree.keySet()) {
                TIntHashSet set = edges.get(pair.first);
                if (set == null) {
                    set = new TIntHashSet();
                    edges.put(pair.first, set);
                }
                set.add(pair.second);
            }
            for (Pair<Integer, Integer> pair : parsedTree.keySet()) {
                String relation = parsedTree.get(pair);
                int relationId = DataStore.getIdForRelation(relation);
                // Pairs whose relation or either lemma has id 0 in DataStore are dropped entirely,
                // before the subject check below.
                if (relationId == 0) {
                    continue;
                }
                int tokenLeft = DataStore.getIdForToken(tokenId2Lema.get(pair.first));
                if (tokenLeft == 0) {
                    continue;
                }
                int tokenRight = DataStore.getIdForToken(tokenId2Lema.get(pair.second));
                if (tokenRight == 0) {
                    continue;
                }
                // get subj of verbs
                if (relation.startsWith("nsubj") && tokens.getToken(pair.first).getPOS().startsWith("VB")) {
                    subjOfVerb[pair.second] = true;
                }
                
                int tokenId = pair.first;
                int tokenEnd = pair.second;
                int id = tokenRight;
                int rId = tokenLeft;
                // The forward feature encodes the relation with the dependent's lemma id and flag
                // 0 and goes to the governor; the reverse feature encodes it with the governor's
                // lemma id and flag 1 and goes to the dependent.
                long feature = DataStore.encodeLingFeature(relationId, id, 0);
                long rFeature = DataStore.encodeLingFeature(relationId, rId, 1);

                String pos = tokens.getToken(pair.second).getPOS();
                boolean goodFeature = true;

                // For a pair (v, p) where p is, say, a preposition, the neighbours of p are sorted
                // and v is skipped. Only the first remaining one is examined, because of the
                // break. If it is a noun or verb n with known ids, v's feature becomes enc(r1,
                // p)·H + enc(r2, n), the reverse becomes enc(r1, v)·H + enc(r2, p), and the
                // reverse is stored on n instead of p.
                if (!pos.startsWith("NN") && !pos.startsWith("V")) {
                    goodFeature = false;
                    if (edges.containsKey(pair.second)) {
                        int[] arr = edges.get(pair.second).toArray();
                        Arrays.sort(arr);
                        for (int val : arr) {
                            if (val == tokenId) {
                                continue;
                            }
                            Pair<Integer, Integer> p = new Pair<Integer, Integer>(pair.second, val);
                            pos = tokens.getToken(val).getPOS();
                            if (pos.startsWith("NN") || pos.startsWith("V")) {
                                relationId = DataStore.getIdForRelation(parsedTree.get(p));
                                id = DataStore.getIdForToken(tokenId2Lema.get(val));
                                rId = tokenRight;
                                if (relationId != 0) {
                                    if (id != 0) {
                                        goodFeature = true;
                                        // Long multiplication may wrap around; the chained value
                                        // stays deterministic for the same inputs.
                                        feature = feature * HASH_CONSTANT
                                                + DataStore.encodeLingFeature(relationId, id, 0);
                                        rFeature = rFeature * HASH_CONSTANT
                                                + DataStore.encodeLingFeature(relationId, rId, 1);
                                        tokenEnd = val;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

                // Pairs whose dependent is not a noun or verb and could not be chained contribute
                // nothing.
                if (!goodFeature) {
                    continue;
                }

                TLongHashSet set = mentionLingFeatures.get(tokenId);
                if (set == null) {
                    set = new TLongHashSet();
                    mentionLingFeatures.put(tokenId, set);
                }
                set.add(feature);

                TLongHashSet tmpSet = mentionLingFeatures.get(tokenEnd);
                if (tmpSet == null) {
                    tmpSet = new TLongHashSet();
                    mentionLingFeatures.put(tokenEnd, tmpSet);
                }
                tmpSet.add(rFeature);

            }
        }

        List<MentionLocalContext> res = new ArrayList<MentionLocalContext>();
        
        for (int i = 0; i < tokens.size(); i++) {
            TLongHashSet set = mentionLingFeatures.get(i);
            LingFeature[] lingFeatures = null;
            if (set != null) {
                
                // Features are sorted ascending and all given weight 1; tokens with no features
                // get a null array rather than an empty one.
                lingFeatures = new LingFeature[set.size()];
                int index = 0;
                long[] tmpList = new long[set.size()];
                for (long val : set.toArray()) {
                    tmpList[index++] = val;
                }
                Arrays.sort(tmpList);
                for (int j = 0; j < tmpList.length; j++) {
                    lingFeatures[j] = new LingFeature(tmpList[j], 1);
                }
            } 
            MentionLocalContext mlc = new MentionLocalContextImpl();
            mlc.setLinguisticFeatures(lingFeatures);
            mlc.setFeatureTokenIds(tokenFeatures);
            
            res.add(mlc);
        }

        return res;
    }
    
    /**
     * Returns the live map; after init every token index from 0 to size-1 has an entry.
     */
    public TIntObjectHashMap<Set<Entity>> getAllTokenEntitiesMap() {
        return token2entities;
    }
    
    public Set<Entity> getEntityCandidates(int token) {
        return token2entities.get(token);
    }
    
    public TIntObjectHashMap<Set<Mention>> getTokenMentions() {
        return token2mentions;
    }
    
    /**
     * Null for tokens that received no mention.
     */
    public Set<Mention> getPossibleMentions(int tokenId) {
        return token2mentions.get(tokenId);
    }
    
    public int getSentenceOffset() {
        return this.startSentenceOffset;
    }
    
    public void setSentenceOffset(int startSentenceOffset) {
        this.startSentenceOffset = startSentenceOffset;
    }
    
    /**
     * True whenever no ASCII lowercase letter appears, so digits, punctuation and the empty string
     * all qualify.
     */
    public static boolean isAllUpper(String token) {
        for (int i = 0; i < token.length(); i++) {
            char ch = token.charAt(i);
            if ('a' <= ch && ch <= 'z') {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The first character must be a digit; later ones may be digits, '.' or ','. "1,000.5" and
     * "1." pass, "12a" fails, and the empty string returns true.
     */
    public static boolean isNumber(String token) {
        for (int i = 0; i < token.length(); i++) {
            char ch = token.charAt(i);
            if ('0' <= ch && ch <= '9') {
                
            } else if(i == 0) {
                return false;
            }
            if (i > 0 && !('0' <= ch && ch <= '9') ) {
                if (ch == '.' || ch == ',') {
                    
                } else {
                    return false;
                }
            }            
        }
        return true;
    }
    
    /**
     * Looks only at the first character and only at ASCII, so "Élan" is false; an empty string
     * throws.
     */
    public static boolean isUpper(String token) {
        char ch = token.charAt(0);
        if ('A' <= ch && ch <= 'Z') {
            return true;
        }
        return false;
    }
    
    public static boolean isLower(String token) {
        char ch = token.charAt(0);
        if ('a' <= ch && ch <= 'z') {
            return true;
        }
        return false;
    }
    
    /**
     * True when the first character is not an ASCII letter, so tokens such as "1990" and "(" count
     * as special; an empty string throws.
     */
    public static boolean isSpecialCharacter(String token) {
        char ch = token.charAt(0);
        if ('a' <= ch && ch <= 'z') {
            return false;
        }
        if ('A' <= ch && ch <= 'Z') {
            return false;
        }
            
        return true;
    }
    
    public Tokens getTokens() {
        return tokens;
    }
    
    public Set<Mention> getUnambiguousMentions() {
        return unambiguousMentions;
    }
    
    public void setAllUnambiguousMention(Set<Mention> mentions) {
        setAllUnambiguousMentions(mentions);
    }
    
    public List<Integer> getTokenIds() {
        return tokenIds;
    }
    
    /**
     * Directed: edge[a][b] is set for pair (a, b) only, not for (b, a).
     */
    private boolean[][] getGraph(Map<Pair<Integer, Integer>, String> parsedTree, Tokens tokens) {
        boolean[][] edge = new boolean[tokens.size()][tokens.size()];
        for (Pair<Integer, Integer> p : parsedTree.keySet()) {
            edge[p.first][p.second] = true;
        }
        return edge;
    }    
    
    public Map<Pair<Integer, Integer>, String> getParsedTree() {
        return parsedTree;
    }
    
    public boolean[][] getParsedGraph() {
        return parsedGraph;
    }
    
    public String getMostPriorDomain() {
        return mostPriorDomain;
    }
    
    public void setMostPriorDomain(String mostPriorDomain) {
        this.mostPriorDomain = mostPriorDomain;
    }
    
    /**
     * Indexed by token position, matching the list order built in extractLocalContext.
     */
    public MentionLocalContext getLocalContext(int tokenId) {
        return localContexts.get(tokenId);
    }
    
    /**
     * Null for tokens without mentions.
     */
    public TIntHashSet getAllTokenContext(int tokenId) {
        return token2contextTokens.get(tokenId);
    }
    
    public int getStyle() {
        return this.style;
    }
    
    public boolean isSpecialStyle(int tokenId) {
        return this.specialStyle[tokenId];
    }
    
    public String getSentence() {
        return this.sentence;
    }
    
    /**
     * Prints each token's candidates with scores, using the first mention from the token's set in
     * arbitrary HashSet order; tokens without mentions print only their header.
     */
    public void test() {
        TIntObjectHashMap<Set<Entity>> token2entities = this.getAllTokenEntitiesMap();
        for (int token : token2entities.keys()) {
            System.out.println(token + "(" + this.getTokens().getToken(token).getOriginal() + ")");
            for (Entity entity : this.getEntityCandidates(token)) {
                // compute prior
                if (this.token2mentions.get(token) == null) {
                    continue;
                }
                Mention mention = (Mention) this.token2mentions.get(token).toArray()[0];
                System.out.println("\t"
                        + entity.getName()
                        + "("
                        + DataStore.getNETypeForEntity(entity.getId())
                        + ")"
                        + " prior: "
                        + FeatureFunction.getMentionEntityPrior(mention, entity)
                        + " local sim: "
                        + FeatureFunction.getMentionEntityContextSimilarity(mention, entity,
                                this.localContexts.get(token)) + " ling sim: "
                        + FeatureFunction.getMentionEntityLinguisticFeatureSimilarity(mention, entity, localContexts.get(token)));
            }
            System.out.println("===============================");
        }
    }

    public Set<Mention> getAllUnambiguousMentions() {
        return allUnambiguousMentions;
    }

    public void setAllUnambiguousMentions(Set<Mention> allUnambiguousMentions) {
        this.allUnambiguousMentions = allUnambiguousMentions;
    }

    public TokenFeature[] getTokenFeatures() {
        return tokenFeatures;
    }

    public void setTokenFeatures(TokenFeature[] tokenFeatures) {
        this.tokenFeatures = tokenFeatures;
    }

    public boolean isSubjectOfVerb(int i) {
        return subjOfVerb[i];
    }
    
    public int getStartToken() {
        return startToken;
    }
    
    public void setStartToken(int startToken) {
        this.startToken = startToken;
    }

    /**
     * Reflects the count from init unless overwritten through setNumCountries.
     */
    public int getNumCountries() {
        return numCountries;
    }

    public void setNumCountries(int numCountries) {
        this.numCountries = numCountries;
    }
    
    
    
}
