package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tk.garsara.Mention;

/**
 * A CRF over the tokens of one sentence: one node per token, indexed by token position.
 */
public abstract class CRFGraph {

	protected List<CRFNode> nodes;
	protected SentenceContext sc;
	/**
	 * Token position to the mentions that cover the token.
	 */
	protected TIntObjectHashMap<Set<Mention>> position2PossibleMentions;
	protected ContextExtraction ce;
	protected boolean isTraining = false;
	protected TObjectDoubleHashMap<String> relatedDomains;
	/**
	 * The gold domain of each node, in node order.
	 */
	protected List<String> targetDomains;

	public CRFGraph(List<CRFNode> nodes, SentenceContext sc, TIntObjectHashMap<Set<Mention>> position2PossibleMentions,
			ContextExtraction ce) {
		this.nodes = nodes;
		this.sc = sc;
		this.position2PossibleMentions = position2PossibleMentions;
		this.ce = ce;
		this.relatedDomains = ce.getRelatedDomains();
	}

	public List<CRFNode> getNodes() {
		return nodes;
	}

	/**
	 * Takes the gold domains by document character offset; a node whose offset has none gets
	 * "O::--NM--".
	 */
	public void setTargetDomains(TIntObjectHashMap<String> offset2targetDomains) {
		targetDomains = new ArrayList<String>();
		for (CRFNode node : nodes) {
			String target = offset2targetDomains.get(node.getSentenceOffset() + node.getToken().getBeginIndex());
			targetDomains.add(target != null ? target : "O::--NM--");
		}
	}

	public void setTrainingStatus(boolean isTraining) {
		this.isTraining = isTraining;
	}

	public abstract void buildAlphaBeta();

	public abstract List<TObjectDoubleHashMap<String>> marginalInference();

	public abstract double objectiveFunction();

	public abstract double computeGradient(String feature);

	public abstract double computeZ();
}
