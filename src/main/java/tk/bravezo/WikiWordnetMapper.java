/*
 * Tells whether a Wikipedia category falls under a domain, going from the category up the YAGO
 * taxonomy to WordNet classes, from those classes to their domains, and up the domain hierarchy
 * (both hierarchies as read by WordnetDomainHierarchy).
 *
 *   Settings.WORDNET_DOMAIN (./kb-data/bnedWordnetDomains), read once, on the first call:
 *       <wordnet_class><TAB><domain>[<TAB><domain>...]
 *     e.g. <wordnet_physicist_110428004>  <physics>
 *   Angle brackets are optional and stripped; empty lines and lines starting with '#' are
 *   skipped. Domain names are the names of wordnetDomainHierarchy.ttl, e.g. physics, science,
 *   computer_science, compared ignoring case.
 *
 * Domains as jallelix asks for them (lines of Settings.DOMAINS, see DataStore.getDomains) are
 * written <super>_<specific>, e.g. science_physics or science_computer_science; the domain
 * looked for is the part after the first '_' (physics, computer_science), and a name without '_'
 * is taken whole.
 */
package tk.bravezo;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.Settings;
import tk.calnovan.Utils;

public class WikiWordnetMapper {

	public static final String CATEGORY_PREFIX = "wikicategory_";

	private static final int CACHE_SIZE = 10000;

	private static volatile Map<String,Set<String>> class2domains;

	// category class -> lower-case names of every domain it falls under
	private static final Map<String,Set<String>> cache = Collections.synchronizedMap(
			new LinkedHashMap<String,Set<String>>(16, 0.75f, true) {
				private static final long serialVersionUID = 1L;

				protected boolean removeEldestEntry(Map.Entry<String,Set<String>> eldest) {
					return size() > CACHE_SIZE;
				}
			});

	/**
	 * True when the category (as DataStore.getCategoryFromId gives it, e.g. "American physicists")
	 * is, through the taxonomy, a subclass of a class whose domain is the given domain or lies
	 * under it in the domain hierarchy.
	 */
	public static boolean wikiCategoryIsSubOfDomain(String category, String domain) {
		if(category == null || domain == null)
			return false;
		String target = WordnetDomainHierarchy.normalize(domain);
		int pos = target.indexOf('_');
		if(pos >= 0)
			target = target.substring(pos + 1);
		if(target.length() == 0)
			return false;
		return getDomains(category).contains(target.toLowerCase());
	}

	/** The taxonomy name of a Wikipedia category: "wikicategory_" + the category with '_' for ' '. */
	static String toClassName(String category) {
		String name = WordnetDomainHierarchy.normalize(category).replace(' ', '_');
		if(name.startsWith(CATEGORY_PREFIX))
			return name;
		return CATEGORY_PREFIX + name;
	}

	private static Set<String> getDomains(String category) {
		String cls = toClassName(category);
		Set<String> domains = cache.get(cls);
		if(domains != null)
			return domains;
		if(class2domains == null)
			load();
		domains = new HashSet<String>();
		Set<String> seen = new HashSet<String>();
		for(List<String> path : WordnetDomainHierarchy.traceRoot(cls)) {
			for(String node : path) {
				if(!seen.add(node))
					continue;
				// the hierarchies may also link a class straight to a domain
				domains.add(node.toLowerCase());
				Set<String> nodeDomains = class2domains.get(node);
				if(nodeDomains == null)
					continue;
				for(String d : nodeDomains) {
					for(List<String> domainPath : WordnetDomainHierarchy.traceRoot(d)) {
						for(String superDomain : domainPath)
							domains.add(superDomain.toLowerCase());
					}
				}
			}
		}
		domains = Collections.unmodifiableSet(domains);
		cache.put(cls, domains);
		return domains;
	}

	private static synchronized void load() {
		if(class2domains != null)
			return;
		Map<String,Set<String>> c2d = new HashMap<String,Set<String>>();
		int counter = 0;
		System.out.print("Loading wordnet-domains...");
		try {
			for(String line : Utils.getContent(Settings.WORDNET_DOMAIN)) {
				String l = line.trim();
				if(l.length() == 0 || l.startsWith("#"))
					continue;
				String [] fields = l.split("\t");
				String cls = WordnetDomainHierarchy.normalize(fields[0]);
				if(cls.length() == 0)
					continue;
				for(int i = 1; i < fields.length; i++) {
					String d = WordnetDomainHierarchy.normalize(fields[i]);
					if(d.length() == 0)
						continue;
					Set<String> domains = c2d.get(cls);
					if(domains == null) {
						domains = new HashSet<String>();
						c2d.put(cls, domains);
					}
					if(domains.add(d))
						counter++;
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		System.out.println(counter + " class-domain pairs loaded!");
		class2domains = c2d;
	}
}
