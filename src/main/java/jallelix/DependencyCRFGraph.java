/*
 * Builds a tree-shaped conditional random field over the tokens of one sentence and runs exact
 * sum-product inference on it. Each token node picks one joint "NER::NED" domain. A parse, or a
 * left-right chain, is turned into father links, a root and undirected neighbour lists.
 * initFeature then scores every node domain and every (child domain, father domain) pair as
 * feature value times parameter, caching each value so later calls only re-weight. buildAlphaBeta
 * fills the shared message array that computeZ, marginalInference, objectiveFunction and
 * computeGradient all read, so calls must run in the order setParsedTree, initFeature,
 * buildAlphaBeta, then the readers.
 */
package jallelix;

import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongDoubleHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.bravezo.WikiWordnetMapper;
import tk.garsara.Entity;
import tk.garsara.Mention;
import tk.calnovan.DataStore;

public class DependencyCRFGraph extends CRFGraph{
	
	/**
	 * Rows stay null for the root and for alone nodes, which have no father; the last index ranges
	 * over the father's domains.
	 */
	private double[][][] transitionWeights;   //transitionWeights[i][a][b], i denotes node i, a denotes domain a of node i, b denotes domain b of the father node of i
	/**
	 * Set to 0 for every node with a single domain.
	 */
	private double[][] nodeWeights;   //nodeWeights[i][a], i denotes node i, a denotes domain a of node i
	
	/**
	 * Undirected adjacency: j is listed under i whenever an edge runs either way between them. A
	 * node with no edge has no entry, so get returns null for it.
	 */
	private TIntObjectHashMap<TIntLinkedList> node2neighbours = new TIntObjectHashMap<TIntLinkedList>();
	
	/**
	 * A message is stored before it is summed over the sender's domain; the receiver multiplies
	 * each entry by exp of the matching transition weight and sums.
	 */
	double[][][] message;    //message[i][j][k], i denotes node i, j denotes neighbour j of node i, k denotes domain k of node i
	
	/**
	 * Inner keys come from encode(node, domain, father domain or -1), so reInit and
	 * computeGradient read the same cached values.
	 */
	private Map<String, TLongDoubleHashMap> mp = new HashMap<String, TLongDoubleHashMap>();   //mp is used to identify the corresponding value x given a certain feature
	/**
	 * Maps a (father, child) index pair to the relation label that goes into the "NERFeature$Rel$"
	 * feature names.
	 */
	private Map<Pair<Integer, Integer>, String> parsedTree;
	/**
	 * parsedGraph[a][b] true means an edge from a to b, which makes a the father of b; it must
	 * cover every node index.
	 */
	private boolean[][] parsedGraph;
	/**
	 * Set by initTreeStructure; it stays -1 only until a parse has been set.
	 */
	private int root = -1;
	/**
	 * Nodes with no outgoing edge; buildAlphaBeta starts its messages from them.
	 */
	private TIntHashSet leaves;
	/**
	 * Child index to father index; root candidates have no entry.
	 */
	private TIntIntHashMap bw = new TIntIntHashMap();
	private TIntObjectHashMap<List<Integer>> fw = new TIntObjectHashMap<List<Integer>>();  //fw[i] nodes to which i has an edge
	/**
	 * Nodes with no incoming edge other than the chosen root; they get no transition weights and
	 * are skipped in the objective and the gradient.
	 */
	private TIntHashSet aloneNodes = new TIntHashSet();   
	/**
	 * Stays null until the first initFeature, which takes null as the sign that features have not
	 * been extracted yet.
	 */
	private TLongObjectHashMap<Set<String>> featureIndex = null;   //featureIndex is used to identify the corresponding features given an encoded combination of node, domain and father domain. This field is used to avoid the enumerating of all features.
	
	
	public DependencyCRFGraph(List<CRFNode> nodes, SentenceContext sc, TIntObjectHashMap<Set<Mention>> position2PossibleMentions, ContextExtraction ce) {
		super(nodes, sc, position2PossibleMentions, ce);
	}
	
	/**
	 * Takes an external parse and derives the tree fields from it; must be called before
	 * initFeature.
	 */
	public void setParsedTree(Map<Pair<Integer, Integer>, String> parsedTree, boolean[][] parsedGraph){
		this.parsedTree = parsedTree;
		this.parsedGraph = parsedGraph;
		initTreeStructure();
	}
	
	/**
	 * Builds a chain over the sentence tokens: each token is the father of the next, over an edge
	 * labelled "left" toward i+1, so token 0 is the root and the last token the only leaf. The
	 * labels "right" toward i-1 are recorded too, but no edge is made for them, since edges both
	 * ways would leave the chain without a leaf to start the messages from.
	 */
	public void setParsedTree(SentenceContext sc){
		Tokens tokens = sc.getTokens();
		parsedTree = new HashMap<Pair<Integer, Integer>, String>();
		parsedGraph = new boolean[tokens.size()][tokens.size()];
		for(int i=0; i<tokens.size(); i++){
			if(i+1<tokens.size()){
				parsedTree.put(new Pair<Integer, Integer>(i, i+1), "left");
				parsedGraph[i][i+1] = true;
			}
			if(i>0){
				parsedTree.put(new Pair<Integer, Integer>(i, i-1), "right");
			}
		}
		initTreeStructure();
	}

	public boolean[][] getParsedTree(){
		return parsedGraph;
	}
	
	public double[][][] getTransitionWeights(){
		return transitionWeights;
	}
	
	public double[][] getNodeWeights(){
		return nodeWeights;
	}

	
	/**
	 * Packs node i, its domain j and the father's domain t (-1 for a node feature) into one key.
	 * For example, encode(2, 5, -1) = 20,000,000 + 15,000 - 1 = 20,014,999 and encode(2, 5, 0) =
	 * 20,015,000. Keys stay distinct only while t is below 2999, since encode(i, j, -1) equals
	 * encode(i, j-1, 2999), and while j*3000 + t stays under 10,000,000.
	 */
	private long encode(int i, int j, int t){
		return i*10000000L + j*3000 + t;
	}
	
	//transitionWeights[i][a][b], i denotes node i, a denotes domain a of node i, b denotes domain b of the father node of i
	//nodeWeights[i][a], i denotes node i, a denotes domain a of node i
	private double processFeature(String feature, double d, int i, int j, int t){
		// Records one firing of a feature with value d under key encode(i, j, t) and returns d
		// times the feature's current parameter. During training an unseen feature first gets
		// parameter 0, so its first firing contributes 0.
		if(isTraining){
			//initialize the hashMap for the situation of training 
			if(GraphUtils.feature2parameter == null)
				GraphUtils.feature2parameter = new TObjectDoubleHashMap<String>();
			if(!GraphUtils.feature2parameter.containsKey(feature)){
				GraphUtils.feature2parameter.put(feature, 0);
			}
			
			// Counts, per feature prefix, how often each NER label fires on a gold domain; the
			// linguistic feature is left out because its name carries no label.
			if(feature.startsWith("NERFeature") && !feature.equalsIgnoreCase("NERFeature$LingFeature")){
				String targetNER = this.targetDomains.get(i).split("::")[0];
				// These feature names end in the father's NER label rather than the child's, so
				// they are checked against the father's gold domain.
				if(feature.indexOf("BGazetteer")!=-1 || feature.indexOf("BPosTag")!=-1 || feature.indexOf("INBPosTag")!=-1)
					targetNER = this.targetDomains.get(bw.get(i)).split("::")[0];
				String f = null, ner = null;
				// Splits at the last '$'. For example, "NERFeature$PosTag$NN$O" gives prefix
				// "NERFeature$PosTag$NN" and label "O".
				for(int pos=feature.length()-1; pos>=0; pos--){
					if(feature.charAt(pos) == '$'){
						ner = feature.substring(pos+1);
						f = feature.substring(0, pos);
						break;
					}
				}
				if(ner.equalsIgnoreCase(targetNER)){
					// This local mp shadows the field of the same name.
					TObjectIntHashMap<String> mp = GraphUtils.feature2NEcounter.get(f);
					if(mp == null){
						mp = new TObjectIntHashMap<String>();
						GraphUtils.feature2NEcounter.put(f, mp);
					}
					if(mp.containsKey(ner)){
						mp.put(ner, mp.get(ner) + 1);
					}
					else mp.put(ner, 1);
				}
			}
		}
		
		// A later firing of the same feature at the same key overwrites the stored value instead
		// of adding to it.
		long key = this.encode(i, j, t);
		TLongDoubleHashMap set = this.mp.get(feature);
		if(set == null){
			set = new TLongDoubleHashMap();
			this.mp.put(feature, set);
		}
		set.put(key, d);
		
		//add the correspoding feature for the encoded domains
		Set<String> features = this.featureIndex.get(key);
		if(features == null){
			features = new HashSet<String>();
			this.featureIndex.put(key, features);
		}
		features.add(feature);
		
		// Outside training, a feature missing from feature2parameter gets the map's no-entry value
		// as its parameter.
		return d*GraphUtils.feature2parameter.get(feature);
	}
	
	/**
	 * Derives father links, leaves, the root and the neighbour lists from parsedGraph. A node with
	 * no incoming edge is a root candidate, and a node with no outgoing edge is a leaf. fw and bw
	 * are filled in the same scan; when a node has several incoming edges, bw keeps the one with
	 * the largest index.
	 */
	private void initTreeStructure(){
		this.leaves = new TIntHashSet();
		TIntHashSet tmpRoot = new TIntHashSet();
		for(int i=0; i<nodes.size(); i++){
			this.fw.put(i, new ArrayList<Integer>());
			boolean isRoot = true;
			boolean isLeave = true;
			for(int j=0; j<nodes.size(); j++){
				if(j==i)
					continue;
				if(parsedGraph[j][i]){
					isRoot = false;
					this.bw.put(i, j);
				}
				if(parsedGraph[i][j]){
					isLeave = false;
					List<Integer> tmp = this.fw.get(i);
					tmp.add(j);
				}
			}
			if(isRoot)
				tmpRoot.add(i);
			if(isLeave)
				this.leaves.add(i);
		}

		//the root is the first root candidate which is not a leave
		for(int cand : tmpRoot.toArray()){
			if(!this.leaves.contains(cand)){
				this.root = cand;
				break;
			}
		}
		// With no usable candidate, as for a single token or for a graph where every node has an
		// incoming edge, node 0 becomes the root.
		if(this.root == -1)
			this.root = 0;
		
        // Every other root candidate has no father and is set apart so that no transition weights
        // are built for it.
        for(int cand : tmpRoot.toArray()){
        	if(cand != this.root){
        		this.aloneNodes.add(cand);
        	}
        }
        
        if(parsedGraph == null)
        	parsedGraph = new boolean[1][1];
		// Only pairs with i < j are scanned, and both directions are added at once, so each edge
		// appears once in each endpoint's list.
		for(int i=0; i<parsedGraph.length; i++){
			for(int j=i+1; j<parsedGraph.length; j++){
				
				if(parsedGraph[i][j] || parsedGraph[j][i]){
					TIntLinkedList list = this.node2neighbours.get(i);
					if(list == null){
						list = new TIntLinkedList();
						this.node2neighbours.put(i, list);
					}
					list.add(j);
					list = this.node2neighbours.get(j);
					if(list == null){
						list = new TIntLinkedList();
						this.node2neighbours.put(j, list);
					}
					list.add(i);
				}
			}
		}		
	}
	
	/**
	 * Recomputes all weights from the cached feature values in mp and featureIndex with the
	 * current parameters, without rerunning any feature extractor, so changed parameters show up
	 * in the weights. As at the end of initFeature, single-domain nodes keep node weight 0.
	 */
	private void reInit(){
		for(int i=0; i<nodes.size(); i++){
			CRFNode node = nodes.get(i);
			String[] domains = node.getDomains();
			for(int j=0; j<domains.length; j++){
				long key = this.encode(i, j, -1);
				nodeWeights[i][j] = 0;
				if(domains.length > 1 && featureIndex.get(key)!=null){
					for(String feature : featureIndex.get(key)){
						double d = mp.get(feature).get(key);
						nodeWeights[i][j] += d * GraphUtils.feature2parameter.get(feature);
					}
				}
				//if necessary, then compute the transition weight
				if(i != this.root && !this.aloneNodes.contains(i)){
					CRFNode fatherNode = nodes.get(this.bw.get(i));
					String[] nextDomains = fatherNode.getDomains();
					for(int t=0; t<nextDomains.length; t++){
						transitionWeights[i][j][t] = 0;
						key = this.encode(i, j, t);
						if(featureIndex.get(key) != null){
							for(String feature : featureIndex.get(key)){
								double d = mp.get(feature).get(key);
								transitionWeights[i][j][t] += d * GraphUtils.feature2parameter.get(feature);
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * On the first call, extracts every feature for each node domain and each child/father domain
	 * pair, stores the values through processFeature and sums them into nodeWeights and
	 * transitionWeights. Later calls delegate to reInit. Each domain string must contain "::",
	 * which splits it into the NER label and the NED entity.
	 */
	public void initFeature(){
		if(this.featureIndex != null){
			this.reInit();
			return;
		}
		
		this.featureIndex = new TLongObjectHashMap<Set<String>>();
		transitionWeights = new double[nodes.size()][][];
		nodeWeights = new double[nodes.size()][];
		for(int i=0; i<nodes.size(); i++){
			CRFNode node = nodes.get(i);
			Token token = node.getToken();
			String[] domains = node.getDomains();
			transitionWeights[i] = new double[domains.length][];
			nodeWeights[i] = new double[domains.length];
			
			for(int j=0; j<domains.length; j++){
					String[] parts = domains[j].split("::");
					String ner = parts[0], ned = parts[1];
					double stateProb = 0;

	                // Gazetteer labels come from the whole token and, if the tokenizer splits it
	                // into more than one piece, from each piece too. An empty set means no
	                // gazetteer feature fires.
	                Set<String> labels = BNEDStore.getLabels(token.getOriginal());
	                if (labels == null) {
	                    labels = new HashSet<String>();
	                }

	                Tokens subTokens = TokenizerManager.parse("tmpFile", token.getOriginal(), Tokenizer.type.tokens, true);
	                if (subTokens.size() > 1) {
	                    for (Token subToken : subTokens) {
	                        Set<String> subLabels = BNEDStore.getLabels(subToken.getOriginal());
	
	                        if (subLabels != null) {
	                            labels.addAll(subLabels);
	                        }
	
	                    }
	                }

	                String feature;

	                for (String label : labels) {
	                    feature = new StringBuilder("NERFeature$Gazetteer$").append(label).append("$").append(ner).toString();
	            		double d = processFeature(feature, 1, i, j, -1);
	                    stateProb += d;
	                }

	                if (SentenceContext.isUpper(token.getOriginal())) {
	                    if (!ner.equalsIgnoreCase("O")) {
	                        feature = "NERFeature$UPPER$NotO";
	                		double d = processFeature(feature, 1, i, j, -1);
	                        stateProb += d;
	                    } else {
	                        feature = "NERFeature$UPPER$O";
	                		double d = processFeature(feature, 1, i, j, -1);
	                        stateProb += d;
	                    }
	                }

	                if (DataStore.isEnglishWord(token.getOriginal())) {
	                    if (!ner.equalsIgnoreCase("O")) {
	                        feature = "NERFeature$AEW$NotO";
	                		double d = processFeature(feature, 1, i, j, -1);
	                        stateProb += d;
	                    } else {
	                        feature = "NERFeature$AEW$O";
	                		double d = processFeature(feature, 1, i, j, -1);
	                        stateProb += d;
	                    }

	                }

	                feature = new StringBuilder("NERFeature$PosTag$").append(token.getPOS()).append("$").append(ner).toString();

	                String upperInfo = SentenceContext.isUpper(token.getOriginal()) ? "Upper" : "";
	                String nerInfo = ner.equalsIgnoreCase("O") ? "O" : "NotO";

	                // For NNP tokens a feature fires only when the domain's NER is O: one per
	                // gazetteer label, or a single one when there are no labels. Every other POS
	                // fires one feature keyed by whether the NER is O.
	                if (token.getPOS().equalsIgnoreCase("NNP")) {
	                    if (ner.equalsIgnoreCase("O")) {

	                        if (labels != null && labels.size() > 0) {
	                            for (String label : labels) {
	                                feature = new StringBuilder("NERFeature$PosTag$").append(token.getPOS()).append("$").append(upperInfo).append("$").append(label).append("$").append(nerInfo).toString();
	                		        double d = processFeature(feature, 1, i, j, -1);
	                                stateProb += d;
	                            }
	                        } else {
	                            feature = new StringBuilder("NERFeature$PosTag$").append(token.getPOS()).append("$").append(upperInfo).append("$").append(nerInfo).toString();
	                		    double d = processFeature(feature, 1, i, j, -1);
	                            stateProb += d;
	                        }
	                    }

	                } else {
	                    feature = new StringBuilder("NERFeature$PosTag$").append(token.getPOS()).append("$").append(nerInfo).toString();
            		    double d = processFeature(feature, 1, i, j, -1);
	                    stateProb += d;
	                }
	                
	                // For each linguistic feature, adds the share of its weight for this domain's
	                // NER out of its total over all non-O labels. For example, weights of 3 for
	                // PERSON and 1 for LOCATION give 0.75 to a PERSON domain. O domains get 0, but
	                // the feature is still recorded, so it stays indexed.
	                double d = 0;
	                if(sc.getLocalContext(i).getLinguisticFeatures() != null){
		                for(LingFeature lf : sc.getLocalContext(i).getLinguisticFeatures()){
		                	int sum = 0;
		            		for(String nerLabel : GraphUtils.NERDomains){
		            			if(!nerLabel.equalsIgnoreCase("O")){
		            				sum += FeatureFunction.getLingFeatureNETypeWeight(lf.getKey(), nerLabel);
		            			}
		            		}
		            		if(sum > 0 && !ner.equalsIgnoreCase("O")){
		            			d += (double)FeatureFunction.getLingFeatureNETypeWeight(lf.getKey(), ner) / (double)sum;
		            		}
		            	}
		                feature = "NERFeature$LingFeature";
		                stateProb += processFeature(feature, d, i, j, -1);
	                }
	    			
	        		// NED features fire only for a real entity domain at a position that has
	        		// candidate mentions.
	        		if(!ned.equalsIgnoreCase("--NME--") && !ned.equalsIgnoreCase("--NM--") && position2PossibleMentions.get(i)!=null){
	                    Entity target = new Entity(ned, DataStore.getIdforEntity(ned));
	                    Set<Mention> possibleMentions = position2PossibleMentions.get(i);
	                    // The similarity features below use the first element of the mention set,
	                    // which follows the set's iteration order.
	                    Mention pMention = (Mention) position2PossibleMentions.get(i).toArray()[0];
	                    d = 0;
	                    double tmp;
	                    if(possibleMentions!=null){
		                    // The prior feature takes the largest prior over all candidate
		                    // mentions, floored at 0 because d starts there.
		                    for(Mention mention : possibleMentions){
		                    	tmp = FeatureFunction.getMentionEntityPrior(mention, target);
		                    	if(d < tmp)  //take the max prior value
		                    		d = tmp;
		                    }
	                    }
	                    feature = "NEDFeature$2";
	                    d = processFeature(feature, d, i, j, -1);
	                    stateProb += d;   			
	                    d = FeatureFunction.getMentionEntityContextSimilarity(pMention, target, sc.getLocalContext(i));
	                    feature = "NEDFeature$3";
	                    d = processFeature(feature, d, i, j, -1);
	                    stateProb += d;   
	                    d = FeatureFunction.getMentionEntityLinguisticFeatureSimilarity(pMention, target, sc.getLocalContext(i));
	                    feature = "NEDFeature$4";
	                    d = processFeature(feature, d, i, j, -1);
	                    stateProb += d;   
	                    // For a nationality mention this feature is 1 when the entity is a country
	                    // and 0 otherwise.
	                    if (BNEDStore.isNationality(pMention.getMention().toUpperCase())) {
	                        d = 0;
	                        if (BNEDStore.isCountry(target.getName().toUpperCase())) {
	                            d = 1;
	                        }
	                        feature = "NEDFeature$N";
	                        d = processFeature(feature, d, i, j, -1);
	                        stateProb += d;
	                    }
	        			String NEType = DataStore.getNETypeForEntity(target.getId());
	        			// Adds the weight of each related super-domain matched either by the
	        			// entity name containing the part after '_' or by a category mapping into
	        			// it. checkedDomains makes each super-domain count once, however many
	        			// categories match. Unknown entities, untyped entities and LOCATION
	        			// entities skip this feature.
	        			if (target.getId() != -1 && NEType != null && !NEType.equalsIgnoreCase("LOCATION") && relatedDomains.size()>0){
	        				d = 0;
	        				Set<String> checkedDomains = new HashSet<String>();
	        				int[] cats = DataStore.getCategoryIdsForEntity(target.getId());
	        				if (cats != null){
	        					for (int wikiCategoryId:cats) {
	        						String wikiCategory = DataStore.getCategoryFromId(wikiCategoryId);
	        						for(String superDomain : relatedDomains.keySet()){
	        							String[] specific_domain = superDomain.split("_");
	        							if(target.getName().toLowerCase().indexOf(specific_domain[1].toLowerCase()) != -1 || WikiWordnetMapper.wikiCategoryIsSubOfDomain(wikiCategory, superDomain)) {
	        								if(checkedDomains.contains(superDomain))
	        									continue;
	        								d += relatedDomains.get(superDomain);
	        								checkedDomains.add(superDomain);
	        							}
	        						}
	        					}
	        				}
	        				feature = "NEDFeature$D";
	        				d = processFeature(feature, d, i, j, -1);
	        				stateProb += d;
	        			}            	
	        		}

	            // After the token "in", a country token votes +1 for a LOCATION domain and -1 for
	            // any other.
	            if(i>0){
	            	CRFNode previousNode = nodes.get(i-1);
	            	String previousToken = previousNode.getToken().getOriginal();
	            	if(previousToken.equalsIgnoreCase("in") && BNEDStore.isCountry(token.getOriginal().toUpperCase())){
	            		feature = new StringBuilder("NERFeature$PreTok$").append(previousToken).append("$").append(ner).toString();
	            		if(ner.equalsIgnoreCase("LOCATION"))
	            			stateProb += processFeature(feature, 1, i, j, -1);
	            		else
	            			stateProb += processFeature(feature, -1, i, j, -1);
	            	}
	            }
	            nodeWeights[i][j] = stateProb;

				//if necessary, then compute the transition weight
				if(i != this.root && !this.aloneNodes.contains(i)){
					
					int fatherNodeIndex = this.bw.get(i);
					// Passes the child-father pair to ce in both orders, shifted by the sentence's
					// start token.
					this.ce.updateCrorssEdges(i+sc.getStartToken(), fatherNodeIndex+sc.getStartToken());
					this.ce.updateCrorssEdges(fatherNodeIndex+sc.getStartToken(), i+sc.getStartToken());
					
					CRFNode fatherNode = nodes.get(this.bw.get(i));
					Pair<Integer, Integer> p = new Pair<Integer, Integer>(this.bw.get(i), i);
					String[] nextDomains = fatherNode.getDomains();
					transitionWeights[i][j] = new double[nextDomains.length];
					// For every father domain t, transition features pair the relation label with
					// the father's labels or POS and the child's NER. They also pair it with the
					// child's labels, its POS or, for IN tokens, the preposition itself, and the
					// father's NER.
					for(int t=0; t<nextDomains.length; t++){
						String nextDomain = nextDomains[t];
						String[] s = nextDomain.split("::");
						String nextNer = s[0];
						String nextNed = s[1];
						double transitionProb = 0;
		                Set<String> nextLabels = BNEDStore.getLabels(fatherNode.getToken().getOriginal());
		                if (nextLabels == null) {
		                    nextLabels = new HashSet<String>();
		                }

		                Tokens nextSubTokens = TokenizerManager.parse("tmpFile", fatherNode.getToken().getOriginal(), Tokenizer.type.tokens, true);
		                if (nextSubTokens.size() > 1) {
		                    for (Token subToken : nextSubTokens) {
		                        Set<String> subLabels = BNEDStore.getLabels(subToken.getOriginal());
		
		                        if (subLabels != null) {
		                            nextLabels.addAll(subLabels);
		                        }
		
		                    }
		                }
		                if(nextLabels != null){
			                for(String label : nextLabels){
	    	            		feature = new StringBuilder("NERFeature$Rel$").append(parsedTree.get(p)).append("$FGazetteer$").append(label).append("$").append(ner).toString();
	                			transitionProb += processFeature(feature, 1, i, j, t);
			                }
		                }
	    	            feature = new StringBuilder("NERFeature$Rel$").append(parsedTree.get(p)).append("$FPosTag$").append(fatherNode.getToken().getPOS()).append("$").append(ner).toString();
                	        transitionProb += processFeature(feature, 1, i, j, t);
	
		                if(labels != null){
			                for(String label : labels){
	    	            		feature = new StringBuilder("NERFeature$Rel$").append(parsedTree.get(p)).append("$BGazetteer$").append(label).append("$").append(nextNer).toString();
	                			transitionProb += processFeature(feature, 1, i, j, t);
			                }
		                }
	    	            feature = new StringBuilder("NERFeature$Rel$").append(parsedTree.get(p)).append("$BPosTag$").append(token.getPOS()).append("$").append(nextNer).toString();
                	        transitionProb += processFeature(feature, 1, i, j, t);
    	            	
    	            	if(token.getPOS().equalsIgnoreCase("IN")){
    	        		    feature = new StringBuilder("NERFeature$Rel$").append(parsedTree.get(p)).append("$INBPosTag$").append(token.getOriginal()).append("$").append(nextNer).toString();
                    		   transitionProb += processFeature(feature, 1, i, j, t);
    	            	}
    	            	
    	        		// Entity-entity features fire only when both domains name a real entity.
    	        		if(!ned.equalsIgnoreCase("--NME--") && !ned.equalsIgnoreCase("--NM--") && !nextNed.equalsIgnoreCase("--NME--") && !nextNed.equalsIgnoreCase("--NM--")){
    	                    Entity target = new Entity(ned, DataStore.getIdforEntity(ned));
    	                    Entity entity = new Entity(nextNed, DataStore.getIdforEntity(nextNed));
    	                    d = FeatureFunction.getEntityEntityContextRelatedness(target, entity);
    	                    feature = "NEDFeature$5";
    	                    d = processFeature(feature, d, i, j, t);
    	                    transitionProb += d;  
    	                    d = FeatureFunction.getEntityEntityCategoryCoherence(target, entity);
    	                    feature = "NEDFeature$6";
    	                    d = processFeature(feature, d, i, j, t);
    	                    transitionProb += d;  
    	        		}
    	        		
    	        		transitionWeights[i][j][t] = transitionProb;
    	                
					}

				}
			}
			
			// A single-domain node would add the same factor to the gold score and to Z, so
			// zeroing its weight changes neither marginals nor the objective.
			for(int j=0; j<domains.length; j++){
				if(domains.length == 1)
					nodeWeights[i][j] = 0;
			}
		}
	}
	
	/**
	 * Packs a (sender, receiver) pair into one int; for example, (3, 7) gives 3007. Pairs stay
	 * distinct only while the receiver index is below 1000.
	 */
	private int encodePairNodes(int left, int right){
		return left*1000 + right;
	}
	
	/**
	 * True once node has sent a message to every neighbour; node must have a neighbour list.
	 */
	private boolean allSent(int node, TIntHashSet alreadySent){
		for(int neighbour : this.node2neighbours.get(node).toArray()){
			int key = this.encodePairNodes(node, neighbour);
			if(!alreadySent.contains(key))
				return false;
		}
		return true;
	}

	/**
	 * Sum-product message passing over the undirected tree, first from the leaves inward and then
	 * back out. Each leaf with a neighbour sends exp(node weight) to its first neighbour, so
	 * weights [0, ln 3] give [1, 3]. A queued node that has every incoming message sends to each
	 * neighbour it has not yet served. With exactly one incoming message missing, it sends toward
	 * that neighbour; otherwise it is requeued. check stops a node being queued twice through the
	 * neighbour path.
	 */
	@Override
	public void buildAlphaBeta() {
		this.message = new double[this.nodes.size()][this.nodes.size()][];
		TIntHashSet alreadySent = new TIntHashSet();  //encoded (sender, receiver) pairs whose message is already sent
		Queue<Integer> waitingList = new LinkedBlockingDeque<Integer>();
		TIntHashSet check = new TIntHashSet();
		
		for(int leave : this.leaves.toArray()){
			if(this.node2neighbours.get(leave) == null || this.node2neighbours.get(leave).size() == 0){
				continue;
			}
			int neighbour = this.node2neighbours.get(leave).get(0);
			message[leave][neighbour] = new double[nodes.get(leave).getDomains().length];
			for(int j=0; j<nodes.get(leave).getDomains().length; j++){
				message[leave][neighbour][j] = Math.exp(this.nodeWeights[leave][j]);
			}
			int key = this.encodePairNodes(leave, neighbour);
			alreadySent.add(key);
			check.add(leave);
			if(!check.contains(neighbour) && !this.allSent(neighbour, alreadySent)){
				waitingList.add(neighbour);
				check.add(neighbour);
			}
		}
		
		while(!waitingList.isEmpty()){
			int node = waitingList.poll();
			TIntLinkedList wait2recieve = new TIntLinkedList();
			TIntLinkedList neighbours = this.node2neighbours.get(node);
			// The neighbours that have not yet sent to this node decide which of the three cases
			// below applies.
			for(int neighbour : neighbours.toArray()){
				int key = this.encodePairNodes(neighbour, node);
				if(!alreadySent.contains(key)){
					wait2recieve.add(neighbour);
				}
			}

			if(wait2recieve.size() == 0){
				int[] arr = neighbours.toArray();
				for(int i=0; i<arr.length; i++){
					int neighbour = arr[i];
					int key = this.encodePairNodes(node, neighbour);
					if(!alreadySent.contains(key)){
						message[node][neighbour] = new double[nodes.get(node).getDomains().length];
						for(int t=0; t<nodes.get(node).getDomains().length; t++){
							double d = 1;
							for(int j=0; j<arr.length; j++){
								if(i == j)
									continue;
								double w = 0;
								for(int u=0; u<nodes.get(arr[j]).getDomains().length; u++){
									// When node is the father of arr[j], the child's table
									// transitionWeights[arr[j]][u][t] applies; otherwise node is
									// the child and its own table transitionWeights[node][t][u]
									// applies.
									if(this.parsedGraph[node][arr[j]])
										 w += message[arr[j]][node][u] * Math.exp(this.transitionWeights[arr[j]][u][t]);
									else w += message[arr[j]][node][u] * Math.exp(this.transitionWeights[node][t][u]);
								}
								d *= w;
							}
							// Entry t is exp(node weight of t) times, over all other neighbours,
							// the sum over their domains u of message times exp(transition).
							d *= Math.exp(nodeWeights[node][t]);
							message[node][neighbour][t] = d;
						}
						alreadySent.add(key);
						if(!check.contains(neighbour) && !this.allSent(neighbour, alreadySent)){
							waitingList.add(neighbour);
							check.add(neighbour);
						}
					}
				}
			}
			else if(wait2recieve.size() == 1){
				int neighbour = wait2recieve.get(0);
				int[] arr = neighbours.toArray();
				int key = this.encodePairNodes(node, neighbour);
				if(!alreadySent.contains(key)){
					message[node][neighbour] = new double[nodes.get(node).getDomains().length];
					for(int t=0; t<nodes.get(node).getDomains().length; t++){
						double d = 1;
						for(int j=0; j<arr.length; j++){
							if(arr[j] == neighbour)
								continue;
							double w = 0;
							for(int u=0; u<nodes.get(arr[j]).getDomains().length; u++){
								if(this.parsedGraph[node][arr[j]])
									 w += message[arr[j]][node][u] * Math.exp(this.transitionWeights[arr[j]][u][t]);
								else w += message[arr[j]][node][u] * Math.exp(this.transitionWeights[node][t][u]);

							}
							d *= w;
						}
						d *= Math.exp(nodeWeights[node][t]);
						message[node][neighbour][t] = d;
					}
					alreadySent.add(key);
					if(!check.contains(neighbour) && !this.allSent(neighbour, alreadySent)){
						waitingList.add(neighbour);
						check.add(neighbour);
					}
				}
				if(!this.allSent(node, alreadySent))
					waitingList.add(node);
			}
			else{
				if(!this.allSent(node, alreadySent))
					waitingList.add(node);
			}
		}
	}

	/**
	 * For each domain t of node i, multiplies exp of its node weight by, for every neighbour, the
	 * sum over the neighbour's domains of message times exp of the edge's transition weight, then
	 * divides by the sum of these products over the node's domains: Z for the root's tree, the
	 * partition function of its own tree for a node outside it. Returns one domain-to-probability
	 * map per node in node order, or null when Z is NaN. A node without neighbours gets
	 * exp(node weight) normalised over its own domains.
	 */
	@Override
	public List<TObjectDoubleHashMap<String>> marginalInference() {
		List<TObjectDoubleHashMap<String>> res = new ArrayList<TObjectDoubleHashMap<String>>();
		
		double z = this.computeZ();
		if(Double.isNaN(z)){
			return null;
		}
		
		for(int i=0; i<nodes.size(); i++){
			CRFNode node = nodes.get(i);
			int[] arr = null;
			if(this.node2neighbours.get(i) != null)
				arr = this.node2neighbours.get(i).toArray();
			TObjectDoubleHashMap<String> mp = new TObjectDoubleHashMap<String>();
			double treeZ = 0;
			for(int t=0; t<node.getDomains().length; t++){
				double prob = 1;
				if(arr != null){
					for(int j=0; j<arr.length; j++){
						double w = 0;
						for(int u=0; u<nodes.get(arr[j]).getDomains().length; u++){
							if(this.parsedGraph[i][arr[j]])
								 w += message[arr[j]][i][u] * Math.exp(this.transitionWeights[arr[j]][u][t]);
							else w += message[arr[j]][i][u] * Math.exp(this.transitionWeights[i][t][u]);
						}

						prob *= w;
					}
				}
                prob *= Math.exp(nodeWeights[i][t]);
                
                mp.put(node.getDomains()[t], prob);
                treeZ += prob;
			}
			for(String domain : mp.keys(new String[0]))
				mp.put(domain, mp.get(domain) / treeZ);
			res.add(mp);
		}
		
		return res;
	}

	/**
	 * Log-likelihood of the gold labelling: the node weights of the gold domains, plus each
	 * non-root node's transition weight to its father's gold domain, minus log Z. Alone nodes are
	 * skipped. A gold domain missing from a node's list is reported on standard output, and its
	 * index stays -1.
	 */
	@Override
	public double objectiveFunction() {
		double d = 0;
		int[] targetIdx = new int[this.targetDomains.size()];
		for(int i=0; i<targetIdx.length; i++)
			targetIdx[i] = -1;
		for(int i=0; i<nodes.size(); i++){
			CRFNode node = nodes.get(i);
			String[] domains = node.getDomains();
			for(int j=0; j<domains.length; j++){
				if(domains[j].equalsIgnoreCase(this.targetDomains.get(i))){
					targetIdx[i] = j;
					break;
				}
			}
			if(targetIdx[i] == -1)
				System.out.println("can not find "+this.targetDomains.get(i)+" from token : "+node.getToken().getOriginal());
		}
		
		for(int i=0; i<nodes.size(); i++){
			if(this.aloneNodes.contains(i)){
				continue;
			}
			d += this.nodeWeights[i][targetIdx[i]];
			if(i != this.root)
				d += this.transitionWeights[i][targetIdx[i]][targetIdx[this.bw.get(i)]];
		}
		double z = this.computeZ();
		if(Double.isNaN(z)){
			return Double.NaN;
		}
		return d - Math.log(z);
	}

	/**
	 * Derivative of objectiveFunction with respect to one feature's parameter: the feature's value
	 * on the gold labelling minus its expected value under the model. For each non-root node i
	 * with father c, the expectation uses pairwise marginals p(i = j, c = t) built from the
	 * messages. A node feature is subtracted once per father domain t, which summed over t weights
	 * it by the unary marginal p(i = j); the root's node features are weighted by its own.
	 */
	@Override
	public double computeGradient(String feature) {
		double d = 0;
		int[] targetIdx = new int[this.targetDomains.size()];
		for(int i=0; i<nodes.size(); i++){
			CRFNode node = nodes.get(i);
			String[] domains = node.getDomains();
			for(int j=0; j<domains.length; j++){
				if(domains[j].equalsIgnoreCase(this.targetDomains.get(i))){
					targetIdx[i] = j;
					break;
				}
			}
		}
		
		double Z1 = this.computeZ();
		if(Double.isNaN(Z1))
			return Double.NaN;
		
		for(int i=0; i<nodes.size(); i++){
			if(this.aloneNodes.contains(i)){
				continue;
			}
			
			TLongDoubleHashMap set = this.mp.get(feature);
			if(set != null){
				long key = this.encode(i, targetIdx[i], -1);
				// initFeature uses each feature name only as a node feature or only as a
				// transition feature, so at most one of the two keys holds a value.
				if(set.contains(key)){
					d += set.get(key);
				}
				else if(i != this.root){
					key = this.encode(i, targetIdx[i], targetIdx[this.bw.get(i)]);
					if(set.contains(key)){
						d += set.get(key);
					}
				}
			}

			if(i == this.root && set != null){
				TObjectDoubleHashMap<String> marginals = this.marginalInference().get(i);
				for(int j=0; j<nodes.get(i).getDomains().length; j++)
					d -= marginals.get(nodes.get(i).getDomains()[j]) * set.get(this.encode(i, j, -1));
			}

			if(i != this.root){
				int c = this.bw.get(i);
				
				//compute beta for c with domain t

				double[] beta = new double[nodes.get(c).getDomains().length];
				for(int t=0; t<nodes.get(c).getDomains().length; t++){
					int[] neighbours = this.node2neighbours.get(c).toArray();
					beta[t] = 1;
					for(int neighbour : neighbours){
						if(neighbour == i)
							continue;
						double w = 0;
						for(int u=0; u<nodes.get(neighbour).getDomains().length; u++){
							// If the neighbour is c's father, c is the child and its own table
							// transitionWeights[c][t][u] applies; otherwise the neighbour is a
							// child of c.
							if(this.parsedGraph[neighbour][c]){
								 w += message[neighbour][c][u] * Math.exp(transitionWeights[c][t][u]);
							}
							else w += message[neighbour][c][u] * Math.exp(transitionWeights[neighbour][u][t]);
						}

						beta[t] *= w;
					}
				}
				

				for(int j=0; j<nodes.get(i).getDomains().length; j++){
					for(int t=0; t<nodes.get(c).getDomains().length; t++){
						// message[i][c][j] already carries everything on i's side of the edge, so
						// this product divided by Z is the joint marginal of i in domain j and c
						// in domain t.
						double prob = message[i][c][j] * Math.exp(transitionWeights[i][j][t] + nodeWeights[c][t]) * beta[t];
						prob /= Z1;
						
						set = this.mp.get(feature);
						if(set != null){
							long key = encode(i, j, -1);
							if(set.contains(key)){
								d -= prob * set.get(key);
							}
							else{
								key = encode(i, j, t);
								if(set.contains(key)){
									d -= prob * set.get(key);
								}
							}
						}						
					}
				}
			}
		}
		// Reports a non-finite result on standard output and still returns it.
		if(Double.isInfinite(d) || Double.isNaN(d))
			System.out.println(feature+" ......d.... "+d);
		return d;
	}

	/**
	 * Partition function read at the root. For each root domain j, multiplies exp(node weight) by,
	 * for each neighbour n, the sum over t of message[n][root][t] times
	 * exp(transitionWeights[n][t][j]), then sums over j. Every neighbour is indexed as a child of
	 * the root. Any NaN or infinite partial sum returns NaN, which each caller treats as failure.
	 * For example, a root without neighbours and node weights 0 and ln 2 gives Z = 1 + 2 = 3.
	 */
	@Override
	public double computeZ() {
		CRFNode node = nodes.get(root);
		double d = 0;

		for(int j=0; j<node.getDomains().length; j++){
			double w = 1;
			if(this.node2neighbours.get(root) != null){
				for(int n : this.node2neighbours.get(root).toArray()){
					double tmp = 0;
	
					for(int t=0; t<nodes.get(n).getDomains().length; t++){
						tmp += message[n][root][t] * Math.exp(this.transitionWeights[n][t][j]);
						if(Double.isNaN(tmp) || Double.isInfinite(tmp))
							return Double.NaN;
					}
					w *= tmp;
				}
			}
			w *= Math.exp(nodeWeights[root][j]);

			d += w;
		}
		return d;
	}

	public static void main(String[] args) throws Exception{
	}
}
