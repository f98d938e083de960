/*
 * Serializable holder that keeps only token features, linguistic features and surrounding
 * mentions. The mention, domain and chosen-entity methods store nothing, and their getters return
 * null.
 */
package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import tk.garsara.Mention;

public class MentionLocalContextImpl implements MentionLocalContext,
		Serializable {

	private static final long serialVersionUID = 3186615236734112919L;
	private TokenFeature[] tokenFeatures;
	private LingFeature[] lingFeatures;
	private TIntObjectHashMap<List<Mention>> allMentions;

	public TokenFeature[] getFeatureTokenIds() {
		return tokenFeatures;
	}

	/**
	 * Keeps the caller's array itself, so later changes to it show through the getter.
	 */
	public void setFeatureTokenIds(TokenFeature[] tokenFeature) {
		this.tokenFeatures = tokenFeature;
	}

	public List<String> getMentions() {
		return null;
	}

	public void setMentions(List<String> mentions) {

	}

	public Set<String> getDomains() {
		return null;
	}

	public LingFeature[] getLinguisticFeatures() {
		return lingFeatures;
	}

	public void setLinguisticFeatures(LingFeature[] features) {
		lingFeatures = features;
	}

	public void addDomain(String domain) {

	}

	public void addDomains(Set<String> domains) {

	}

	public int[] getChosenEntities() {
		return null;
	}

	public void addAChosenEntity(int entityId) {

	}

	public void addChosenEntities(TIntHashSet entityIds) {

	}

	/**
	 * The map passed in is held as is and returned by getSurroundingMentions.
	 */
	public void setSurroundingMentions(
			TIntObjectHashMap<List<Mention>> allMentions) {
		this.allMentions = allMentions;

	}

	public TIntObjectHashMap<List<Mention>> getSurroundingMentions() {
		return allMentions;
	}

}
