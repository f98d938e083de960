/*
 * Contract for the context kept around one mention: token and linguistic feature arrays, surface
 * mentions, domains, chosen entity ids, and nearby mentions grouped in lists under int keys.
 */
package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;
import java.util.Set;

import tk.garsara.Mention;

public interface MentionLocalContext {

	public TokenFeature[] getFeatureTokenIds();

	public void setFeatureTokenIds(TokenFeature[] tokenFeature);

	public List<String> getMentions();

	public void setMentions(List<String> mentions);

	public Set<String> getDomains();

	public LingFeature[] getLinguisticFeatures();

	public void setLinguisticFeatures(LingFeature[] features);

	public void addDomain(String domain);

	public void addDomains(Set<String> domains);

	public int[] getChosenEntities();

	public void addAChosenEntity(int entityId);

	public void addChosenEntities(TIntHashSet entityIds);

	public void setSurroundingMentions(TIntObjectHashMap<List<Mention>> allMentions);

	public TIntObjectHashMap<List<Mention>> getSurroundingMentions();
}
