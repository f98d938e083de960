/*
 * Maps Wikipedia categories to domains: a category leads up the taxonomy to WordNet classes, and
 * Settings.WORDNET_DOMAIN (lines <wordnet_class><TAB><domain>...) gives the domains of a class.
 */
package tk.bravezo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tk.Settings;
import tk.calnovan.Utils;

public class WikiWordnetMapper {

	private static Map<String, List<String>> class2domains;

	/**
	 * True when a class above the category has a domain that is the given one or lies under it in
	 * the domain hierarchy; a domain is named <super>_<specific> and its specific part is looked
	 * for.
	 */
	public static boolean wikiCategoryIsSubOfDomain(String category, String domain) {
		if (class2domains == null) {
			class2domains = new HashMap<String, List<String>>();
			try {
				for (String line : Utils.getContent(Settings.WORDNET_DOMAIN)) {
					String[] fields = line.replaceAll("[<>]", "").split("\t");
					List<String> domains = new ArrayList<String>();
					for (int i = 1; i < fields.length; i++)
						domains.add(fields[i]);
					class2domains.put(fields[0], domains);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		String specific = domain.substring(domain.indexOf('_') + 1);
		for (List<String> path : WordnetDomainHierarchy.traceRoot("wikicategory_" + category.replace(' ', '_')))
			for (String cls : path)
				if (class2domains.containsKey(cls))
					for (String classDomain : class2domains.get(cls))
						for (List<String> domainPath : WordnetDomainHierarchy.traceRoot(classDomain))
							if (domainPath.contains(specific))
								return true;
		return false;
	}
}
