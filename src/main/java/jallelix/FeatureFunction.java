/*
 * Scores how well a mention fits a candidate entity and how well two entities fit together: string
 * overlap, prior, context-token overlap, linguistic-feature overlap, and category coherence.
 * Lookup tables are static fields that the matching getter fills from a data file on its first
 * call and then reuses. A load failure is printed, and the table stays partly filled or empty
 * without being reloaded. Overlap scores go through computeSimilarity, which needs both id arrays
 * in ascending order. Most returned scores add EPSILON, so a total miss still gives a small
 * positive value.
 */
package jallelix;

import basics.Normalize;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.maltparser.core.helper.HashSet;

import tk.Settings;
import tk.bravezo.WordnetDomainHierarchy;
import tk.garsara.Entity;
import tk.garsara.Mention;
import tk.zalletix.Common;
import tk.zalletix.LSHTable;
import tk.calnovan.DataStore;
import tk.calnovan.Standardize;
import tk.calnovan.Utils;

public class FeatureFunction {
	/**
	 * Small offset added to most scores, so a score with no match is EPSILON rather than zero.
	 */
	public static double EPSILON = 1e-8;
	/**
	 * Maps an entity id to at most 200 linguistic feature ids, the ones with the highest counts
	 * for that entity.
	 */
	private static TIntObjectHashMap<long[]> entityLinguisticFeatureIds;
	/**
	 * Maps a category name to its IDF, read from Settings.CATEGORY_IDF.
	 */
	private static TObjectDoubleHashMap<String> category2Idf;
	/**
	 * Largest IDF seen while loading, the divisor getIDF uses to scale each value into a 0 to 1
	 * range.
	 */
	private static double maxCategoryIDF = 0;

	/**
	 * Maps a normalized mention to the entity names it is labelled with in the two annotated
	 * corpora; null until getEntities first runs.
	 */
	private static Map<String, Set<String>> mention2entities;

	/**
	 * entity2id maps an entity name to its integer id, and m2e maps a mention to its candidate
	 * entity ids; isYagoAidaMapping fills both on its first call.
	 */
	private static TObjectIntHashMap<String> entity2id;
	private static Map<String, TIntHashSet> m2e;

	/**
	 * NE types for Linguistic_feature.
	 */
	private static TLongObjectHashMap<TObjectIntHashMap<String>> lingNETypeMap;

	/**
	 * Each line holds a feature key followed by type/count pairs, and lines with only a key are
	 * skipped. For a line "42\tPER\t3\tLOC\t1", weight(42, "LOC") is 1 and weight(42, "ORG") is 0,
	 * because Trove returns 0 for a missing key. An unknown feature also gives 0.
	 */
	@SuppressWarnings("unchecked")
	public static int getLingFeatureNETypeWeight(long lingFeature, String NEType) {
		if (lingNETypeMap == null) {
			try {
				System.out.print("Loading lingNEType map...");
				lingNETypeMap = new TLongObjectHashMap<TObjectIntHashMap<String>>();
				List<String> lines = Utils
						.getContent("./data/jallelix/ling_ne_type");
				int counter = 0;
				for (String line : lines) {
					counter++;
					if (counter % 500000 == 0)
						System.out.print(counter + "...");
					String[] str = line.split("\t");
					if (str.length > 1) {
						int i;
						long key = Long.parseLong(str[0]);
						TObjectIntHashMap<String> tmp = new TObjectIntHashMap<String>();
						// The fields after the key alternate type, count, so i steps by two.
						for (i = 1; i < str.length; i += 2) {
							String NETYPE = str[i];
							int count = Integer.parseInt(str[i + 1]);
							tmp.put(NETYPE, count);
						}
						lingNETypeMap.put(key, tmp);
					}
				}
				System.out.println("lingNEType loaded!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		TObjectIntHashMap<String> tmp = lingNETypeMap.get(lingFeature);
		if (tmp == null)
			return 0;
		return tmp.get(NEType);
	}

	/**
	 * Merges both tab-separated corpora into one map. Only rows whose second field is "B" count;
	 * field three is the mention text and field four the URL-encoded entity. Mention keys and the
	 * query both go through conflateMention and then Normalize.string, so lookups match on the
	 * normalized form. Returns null for a mention never seen.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> getEntities(String mention) {
		if (mention2entities == null) {
			mention2entities = new HashMap<String, Set<String>>();
			try {
				String corpus = "./data/jallelix/CoNLL-YAGO2.tsv";
				FileInputStream fis = new FileInputStream(corpus);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				while (true) {
					String line = bufReader.readLine();
					if (line == null) {
						isr.close();
						fis.close();
						break;
					}
					// Document separator rows carry no mention.
					if (line.startsWith("-DOCSTART-"))
						continue;

					line.equalsIgnoreCase("");
					String[] str = line.split("\t");
					if (str.length <= 2
							|| !str[1].equalsIgnoreCase("B"))
						continue;
					// The entity is URL-decoded and then passed through unicodeConverter before it
					// becomes a set element.
					String entity = Standardize.unicodeConverter(URLDecoder
							.decode(str[3], "UTF-8"));
					String normMention = Normalize.string(Standardize
							.conflateMention(str[2]));

					Set<String> o = mention2entities.get(normMention);
					if (o == null) {
						o = new HashSet<String>();
						mention2entities.put(normMention, o);
					}
					o.add(entity);
				}

				// The second corpus adds to the same sets, so a mention's entities are the union
				// over both files.
				corpus = "./data/jallelix/ACE.tsv";
				fis = new FileInputStream(corpus);
				isr = new InputStreamReader(fis, "UTF-8");
				bufReader = new BufferedReader(isr);
				while (true) {
					String line = bufReader.readLine();
					if (line == null) {
						isr.close();
						fis.close();
						break;
					}
					if (line.startsWith("-DOCSTART-"))
						continue;

					line.equalsIgnoreCase("");
					String[] str = line.split("\t");
					if (str.length <= 2
							|| !str[1].equalsIgnoreCase("B"))
						continue;
					String entity = Standardize.unicodeConverter(URLDecoder
							.decode(str[3], "UTF-8"));
					String normMention = Normalize.string(Standardize
							.conflateMention(str[2]));

					Set<String> o = mention2entities.get(normMention);
					if (o == null) {
						o = new HashSet<String>();
						mention2entities.put(normMention, o);
					}
					o.add(entity);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String normMention = Normalize.string(Standardize
				.conflateMention(mention));
		return mention2entities.get(normMention);
	}

	/**
	 * Each line is a mention followed by entity ids. If a mention appears on two lines, the later
	 * line replaces the earlier set.
	 */
	private static void loadMentionEntities() throws IOException {
		System.out.print("Loading Mention-entities...");
		m2e = new HashMap<String, TIntHashSet>();
		String file = "./data/jallelix/mention_entities";
		int counter = 0;
		for (String line : Utils.getContent(file)) {
			counter++;
			if (counter % 1000000 == 0)
				System.out.print(counter + "...");
			String[] str = line.split("\t");
			TIntHashSet entities = new TIntHashSet();
			for (int i = 1; i < str.length; i++)
				entities.add(Integer.parseInt(str[i]));
			m2e.put(str[0], entities);
		}
		System.out.println("Mention-entities loaded!");
	}

	/**
	 * Returns true only when the normalized mention's candidate id set holds the entity's id. Both
	 * tables load together on the first call. An unknown mention or entity name gives false.
	 */
	public static boolean isYagoAidaMapping(String mention, String entity) {
		if (entity2id == null) {
			entity2id = new TObjectIntHashMap<String>();
			try {
				loadMentionEntities();
				String file = "./data/jallelix/entity_id";
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				while (true) {
					String line = bufReader.readLine();
					if (line == null) {
						isr.close();
						fis.close();
						break;
					}
					String[] str = line.split("\t");
					String s = Standardize.unicodeConverter(str[0]);
					entity2id.put(s, Integer.parseInt(str[1]));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String normMention = Normalize.string(Standardize
				.conflateMention(mention));
		TIntHashSet set = m2e.get(normMention);
		if (set == null)
			return false;
		// Trove returns 0 for a name not in entity2id, so id 0 counts as unknown.
		int id = entity2id.get(entity);
		if (id == 0)
			return false;
		return set.contains(id);
	}

	private static Map<String, Set<String>> entity2ner;

	/**
	 * Reads only the first corpus and keeps rows with exactly five fields whose second field is
	 * "B". It collects the fifth field as a type for the decoded entity. Returns null for an
	 * entity never seen.
	 */
	@SuppressWarnings("unchecked")
	public static Set<String> getNERType(String entity) {
		if (entity2ner == null) {
			entity2ner = new HashMap<String, Set<String>>();
			try {
				String corpus = "./data/jallelix/CoNLL-YAGO2.tsv";
				FileInputStream fis = new FileInputStream(corpus);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				while (true) {
					String line = bufReader.readLine();
					if (line == null) {
						isr.close();
						fis.close();
						break;
					}
					if (line.startsWith("-DOCSTART-"))
						continue;

					line.equalsIgnoreCase("");
					String[] str = line.split("\t");
					if (str.length != 5 || !str[1].equalsIgnoreCase("B"))
						continue;
					String s = Standardize.unicodeConverter(URLDecoder.decode(
							str[3], "UTF-8"));

					Set<String> o = entity2ner.get(s);
					if (o == null) {
						o = new HashSet<String>();
						entity2ner.put(s, o);
					}
					o.add(str[4]);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return entity2ner.get(entity);
	}

	/**
	 * Each line holds an entity id followed by feature/count pairs, and reading stops at the first
	 * empty line. An entity with at most M pairs keeps all its features. Otherwise it keeps, in
	 * file order, the features whose count reaches the M-th largest count, stopping once M are
	 * filled, so ties past the cutoff are dropped.
	 */
	private static void loadEntityLinguisticFeaturesIds() throws IOException {
		int M = 200;
		entityLinguisticFeatureIds = new TIntObjectHashMap<long[]>();
		System.out.print("Loading entity-LingFeatures...");
		int counter = 0;
		FileInputStream fis = new FileInputStream(Settings.ENTITY_LINGUISTIC);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		while (true) {
			counter++;
			if (counter % 500000 == 0)
				System.out.print(counter + "...");
			String line = bufReader.readLine();
			if ("".equals(line) || line == null) {
				isr.close();
				fis.close();
				break;
			}
			String[] str = line.split("\t");
			if (str.length / 2 > M) {
				long[] features = new long[M];
				// Counts are stored negated, so an ascending sort puts the largest counts first.
				// The pair at field i lands at index i/2: fields 1, 3, 5 map to 0, 1, 2.
				int[] arr = new int[str.length / 2];
				for (int i = 1; i < str.length; i += 2)
					arr[i / 2] = -Integer.parseInt(str[i + 1]);
				Arrays.sort(arr);
				// The M-th largest count. With M = 200 and 250 pairs, only features whose count is
				// at least this value are kept.
				int threshold = -arr[M - 1];
				int vt = 0;
				for (int i = 1; i < str.length; i += 2) {
					int val = Integer.parseInt(str[i + 1]);
					if (val >= threshold)
						features[vt++] = Long.parseLong(str[i]);
					if (vt == M)
						break;
				}
				entityLinguisticFeatureIds.put(Integer.parseInt(str[0]),
						features);
			} else {
				long[] features = new long[str.length / 2];
				for (int i = 1; i < str.length; i += 2)
					features[i / 2] = Long.parseLong(str[i]);
				entityLinguisticFeatureIds.put(Integer.parseInt(str[0]),
						features);
			}
		}
		System.out.println("entity-LingFeatures loaded!");
	}

	/**
	 * Returns null for an entity with no line in the file.
	 */
	public static long[] getLinguisticFeatures(int entityId) {
		if (entityLinguisticFeatureIds == null) {
			try {
				loadEntityLinguisticFeaturesIds();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return entityLinguisticFeatureIds.get(entityId);
	}

	/**
	 * Each line is "category\tIDF". Loading stops at the first empty line and tracks the maximum
	 * IDF as it goes.
	 */
	private static void loadCategoryIDF() throws IOException {
		System.out.print("Loading category-idf...");
		category2Idf = new TObjectDoubleHashMap<String>();
		int counter = 0;
		FileInputStream fis = new FileInputStream(Settings.CATEGORY_IDF);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		while (true) {
			counter++;
			if (counter % 500000 == 0)
				System.out.print(counter + "...");
			String line = bufReader.readLine();
			if ("".equals(line) || line == null) {
				isr.close();
				fis.close();
				break;
			}
			counter++;
			if (counter % 100000 == 0)
				System.out.print(counter + "...");
			String[] str = line.split("\t");
			double d = Double.parseDouble(str[1]);
			if (maxCategoryIDF < d)
				maxCategoryIDF = d;
			category2Idf.put(str[0], d);
		}
		System.out.println("Category-idf loaded!");
	}

	/**
	 * Scales the IDF by the largest one loaded: an IDF of 3 with a maximum of 6 gives 0.5. An
	 * unknown category gives 0, Trove's default.
	 */
	public static double getIDF(String category) {
		if (category2Idf == null) {
			try {
				loadCategoryIDF();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return category2Idf.get(category) / maxCategoryIDF;
	}

	/**
	 * Compares token-level counters of the mention and the entity name. The "--NME--" placeholder
	 * scores exactly 0, with no EPSILON.
	 */
	public static double getStringMatchingSimilarity(Mention mention,
			Entity entity) {
		if (entity.getName().equalsIgnoreCase("--NME--"))
			return 0;
		return LSHTable.getExactJaccard(
				Common.getCounterAtTokenLevel(mention.getMention()),
				Common.getCounterAtTokenLevel(entity.getName()))
				+ FeatureFunction.EPSILON;
	}

	/**
	 * Unlike the Mention overload, this one builds its counters with Common.getCounter and also
	 * scores "--NM--" as 0.
	 */
	public static double getStringMatchingSimilarity(String mention,
			Entity entity) {
		if (entity.getName().equalsIgnoreCase("--NME--")
				|| entity.getName().equalsIgnoreCase("--NM--"))
			return 0;
		return LSHTable.getExactJaccard(Common.getCounter(mention),
				Common.getCounter(entity.getName()))
				+ FeatureFunction.EPSILON;

	}

	/**
	 * Looks up the entity's id in the DataStore prior table for the mention text.
	 */
	public static double getMentionEntityPrior(Mention mention, Entity entity) {
		return DataStore.getEntityPriors(mention.getMention()).get(
				entity.getId())
				+ FeatureFunction.EPSILON;
	}

	public static double getMentionEntityPrior(String mention, Entity entity) {
		return DataStore.getEntityPriors(mention).get(entity.getId())
				+ FeatureFunction.EPSILON;
	}

	/**
	 * Collects the keys of the mention's context feature tokens and measures their overlap with
	 * the entity's token ids. A mention with no features gets only EPSILON.
	 */
	public static double getMentionEntityContextSimilarity(Mention mention,
			Entity entity, MentionLocalContext localContext) {
		if (localContext.getFeatureTokenIds() == null)
			return FeatureFunction.EPSILON;
		int[] toks = new int[localContext.getFeatureTokenIds().length];
		for (int i = 0; i < toks.length; i++)
			toks[i] = localContext.getFeatureTokenIds()[i].getKey();
		return computeSimilarity(toks, DataStore.getTokens(entity.getId()))
				+ FeatureFunction.EPSILON;
	}

	// overlap of two ascending-sorted id arrays, relative to the shorter one
	public static double computeSimilarity(int[] toks, int[] contexts) {
		// j only moves forward, so one merge pass finds all matches. Example: toks {2,5,9} and
		// contexts {1,2,3,9} match 2 and 9, so d = 2 over min(3,4) = 3, giving about 0.667. An
		// empty or null array gives 0.
		if (toks == null || contexts == null || toks.length == 0 || contexts.length == 0)
			return 0;
		int i, j;
		double d = 0;
		j = 0;
		for (i = 0; i < toks.length; i++) {
			while ((j < contexts.length) && (contexts[j] < toks[i]))
				j++;
			if (j < contexts.length && contexts[j] == toks[i])
				d++;
		}
		return d / Math.min(toks.length, contexts.length);
	}

	/**
	 * Same merge as the int version, used for linguistic feature ids.
	 */
	public static double computeSimilarity(long[] toks, long[] contexts) {
		if (toks == null || contexts == null || toks.length == 0 || contexts.length == 0)
			return 0;
		int i, j;
		double d = 0;
		j = 0;
		for (i = 0; i < toks.length; i++) {
			while ((j < contexts.length) && (contexts[j] < toks[i]))
				j++;
			if (j < contexts.length && contexts[j] == toks[i])
				d++;
		}
		return d / Math.min(toks.length, contexts.length);
	}

	/**
	 * Overlaps the mention's linguistic feature keys with the entity's kept feature ids from
	 * getLinguisticFeatures.
	 */
	public static double getMentionEntityLinguisticFeatureSimilarity(
			Mention mention, Entity entity, MentionLocalContext localContext) {
		if (localContext.getLinguisticFeatures() == null)
			return FeatureFunction.EPSILON;
		long[] toks = new long[localContext.getLinguisticFeatures().length];
		for (int i = 0; i < toks.length; i++)
			toks[i] = localContext.getLinguisticFeatures()[i].getKey();
		return computeSimilarity(toks,
				FeatureFunction.getLinguisticFeatures(entity.getId()))
				+ FeatureFunction.EPSILON;
	}

	/**
	 * Relatedness is the overlap of the two entities' token id arrays.
	 */
	public static double getEntityEntityContextRelatedness(Entity entity1,
			Entity entity2) {
		return computeSimilarity(DataStore.getTokens(entity1.getId()),
				DataStore.getTokens(entity2.getId())) + FeatureFunction.EPSILON;
	}

	public static double DEFAULT_SIM = 0.1;

	/**
	 * Walks each root path of src and of dst, compares their categories case-insensitively, and
	 * keeps the highest scaled IDF among the shared ones. Rare shared categories therefore weigh
	 * more than broad ones. Returns 0, with no EPSILON, when nothing is shared.
	 */
	public static double getCategoryCategoryCoherence(String src, String dst) {
		double res = 0;
		for (List<String> l : WordnetDomainHierarchy.traceRoot(src))
			for (String category : l)
				for (List<String> branches : WordnetDomainHierarchy
						.traceRoot(dst))
					for (String branch : branches)
						if (category.equalsIgnoreCase(branch)) {
							double coh = getIDF(category);
							if (coh > res)
								res = coh;
						}
		return res;
	}

	/**
	 * Two entities with the same valid id (not -1 or 0) score 1. If either has no category list,
	 * the score is EPSILON. Otherwise the score is the best coherence over all category pairs plus
	 * name Jaccard, so it can exceed 1.
	 */
	public static double getEntityEntityCategoryCoherence(Entity entity1,
			Entity entity2) {
		if (entity1.getId() != -1 && entity1.getId() != 0
				&& entity1.getId() == entity2.getId())
			return 1;
		double res = 0;
		if (DataStore.getCategoryIdsForEntity(entity1.getId()) == null
				|| DataStore.getCategoryIdsForEntity(entity2.getId()) == null)
			return FeatureFunction.EPSILON;
		for (int src : DataStore.getCategoryIdsForEntity(entity1.getId()))
			for (int dst : DataStore.getCategoryIdsForEntity(entity2.getId())) {
				String cate1 = DataStore.getCategoryFromId(src);
				// Category names get the "wikicategory_" prefix and underscores for spaces before
				// being looked up in the hierarchy.
				cate1 = "wikicategory_" + cate1.replaceAll(" ", "_");
				String cate2 = DataStore.getCategoryFromId(dst);
				cate2 = "wikicategory_" + cate2.replaceAll(" ", "_");
				double coh = getCategoryCategoryCoherence(cate1, cate2);
				if (coh > res) {
					res = coh;
				}
			}

		// Name overlap is added only when neither entity is the "--NME--" placeholder.
		if (!entity1.getName().equalsIgnoreCase("--NME--")
				&& !entity2.getName().equalsIgnoreCase("--NME--")) {
			res += LSHTable.getExactJaccard(
					Common.getCounterAtTokenLevel(entity1.getName()),
					Common.getCounterAtTokenLevel(entity2.getName()));
		}
		return res + FeatureFunction.EPSILON;
	}
}
