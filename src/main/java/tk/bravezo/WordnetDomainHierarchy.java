/*
 * Paths from a class up to the roots of the class graph made of the subclass links of two files,
 * both read once, on the first call:
 *
 *   Settings.YAGO_TAXONOMY (./kb-data/yagoTaxonomy.tsv), YAGO TSV style, one link a line:
 *       <sub><TAB>rdfs:subClassOf<TAB><super>
 *     e.g. <wikicategory_American_physicists>  rdfs:subClassOf  <wordnet_physicist_110428004>
 *          <wordnet_physicist_110428004>        rdfs:subClassOf  <wordnet_scientist_110560637>
 *   Settings.WORDNET_DOMAIN_HIERARCHY (./kb-data/wordnetDomainHierarchy.ttl), Turtle style:
 *       <sub> rdfs:subClassOf <super> .
 *     e.g. <physics> rdfs:subClassOf <science> .
 *
 * A line is split on tabs when it has one, otherwise on white space; the two fields around the
 * rdfs:subClassOf field are the link, and anything before or after them (a fact id, a closing
 * '.') is ignored, as are empty lines and lines starting with '#' or '@'. Angle brackets are
 * optional and are stripped, so names are kept and asked for without them. Wikipedia categories
 * are named "wikicategory_" + the category with '_' for ' ' (as jallelix.FeatureFunction asks for
 * them); domains are plain lower-case names with '_' for ' ' (see WikiWordnetMapper).
 */
package tk.bravezo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.Settings;
import tk.calnovan.Utils;

public class WordnetDomainHierarchy {

	// guard against a graph so tangled that listing its paths would not end
	private static final int MAX_PATHS = 10000;
	private static final int CACHE_SIZE = 10000;

	private static volatile Map<String,Set<String>> class2parents;

	private static final Map<String,List<List<String>>> cache = Collections.synchronizedMap(
			new LinkedHashMap<String,List<List<String>>>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				protected boolean removeEldestEntry(Map.Entry<String,List<List<String>>> eldest) {
					return size() > CACHE_SIZE;
				}
			});

	/**
	 * Every path from cls up to a root (a class without a super class), each a list that starts
	 * with cls and ends with the root. A class without super classes, known or not, gives the
	 * single path [cls]. A link back to a class already on the path is not followed. The lists
	 * are shared and must not be changed.
	 */
	public static List<List<String>> traceRoot(String cls) {
		if(cls == null)
			return Collections.emptyList();
		String name = normalize(cls);
		List<List<String>> paths = cache.get(name);
		if(paths != null)
			return paths;
		if(class2parents == null)
			load();
		List<List<String>> result = new ArrayList<List<String>>();
		trace(name, new ArrayList<String>(), new HashSet<String>(), result);
		paths = Collections.unmodifiableList(result);
		cache.put(name, paths);
		return paths;
	}

	private static void trace(String node, List<String> path, Set<String> onPath, List<List<String>> paths) {
		if(paths.size() >= MAX_PATHS)
			return;
		path.add(node);
		onPath.add(node);
		boolean extended = false;
		Set<String> parents = class2parents.get(node);
		if(parents != null) {
			for(String parent : parents) {
				if(onPath.contains(parent))
					continue;
				extended = true;
				trace(parent, path, onPath, paths);
			}
		}
		if(!extended && paths.size() < MAX_PATHS)
			paths.add(Collections.unmodifiableList(new ArrayList<String>(path)));
		path.remove(path.size() - 1);
		onPath.remove(node);
	}

	private static synchronized void load() {
		if(class2parents != null)
			return;
		Map<String,Set<String>> c2p = new HashMap<String,Set<String>>();
		System.out.print("Loading yago-taxonomy...");
		System.out.println(readLinks(Settings.YAGO_TAXONOMY, c2p) + " links loaded!");
		System.out.print("Loading wordnet-domain-hierarchy...");
		System.out.println(readLinks(Settings.WORDNET_DOMAIN_HIERARCHY, c2p) + " links loaded!");
		class2parents = c2p;
	}

	private static int readLinks(String file, Map<String,Set<String>> c2p) {
		int counter = 0;
		try {
			for(String line : Utils.getContent(file)) {
				String l = line.trim();
				if(l.length() == 0 || l.startsWith("#") || l.startsWith("@"))
					continue;
				String [] fields = l.indexOf('\t') >= 0 ? l.split("\t") : l.split("\\s+");
				for(int i = 1; i + 1 < fields.length; i++) {
					if(!isSubClassOf(fields[i]))
						continue;
					String sub = normalize(fields[i - 1]);
					String sup = normalize(fields[i + 1]);
					if(sub.length() > 0 && sup.length() > 0 && !sub.equals(sup)) {
						Set<String> parents = c2p.get(sub);
						if(parents == null) {
							parents = new LinkedHashSet<String>();
							c2p.put(sub, parents);
						}
						if(parents.add(sup))
							counter++;
					}
					break;
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return counter;
	}

	private static boolean isSubClassOf(String field) {
		String f = normalize(field);
		return f.equals("rdfs:subClassOf") || f.endsWith("#subClassOf");
	}

	/** Trims a name and strips its angle brackets (and a '.' glued after them). */
	static String normalize(String name) {
		String s = name.trim();
		if(s.endsWith(">."))
			s = s.substring(0, s.length() - 1);
		if(s.startsWith("<") && s.endsWith(">") && s.length() >= 2)
			s = s.substring(1, s.length() - 1).trim();
		return s;
	}
}
