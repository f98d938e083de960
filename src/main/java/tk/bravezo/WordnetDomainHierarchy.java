/*
 * The class graph of the subclass links in Settings.YAGO_TAXONOMY (lines
 * <sub><TAB>rdfs:subClassOf<TAB><super>) and Settings.WORDNET_DOMAIN_HIERARCHY (lines
 * <sub> rdfs:subClassOf <super> .), read on the first call. Names are kept without their angle
 * brackets; Wikipedia categories are named "wikicategory_" + the category with '_' for ' '.
 */
package tk.bravezo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tk.Settings;
import tk.calnovan.Utils;

public class WordnetDomainHierarchy {

	private static Map<String, List<String>> class2supers;

	/**
	 * Every path from cls up to a root, each starting with cls; a class without super classes
	 * gives the single path [cls].
	 */
	public static List<List<String>> traceRoot(String cls) {
		if (class2supers == null) {
			class2supers = new HashMap<String, List<String>>();
			load(Settings.YAGO_TAXONOMY);
			load(Settings.WORDNET_DOMAIN_HIERARCHY);
		}
		List<List<String>> paths = new ArrayList<List<String>>();
		List<String> path = new ArrayList<String>();
		path.add(cls);
		trace(path, paths);
		return paths;
	}

	private static void trace(List<String> path, List<List<String>> paths) {
		boolean extended = false;
		List<String> supers = class2supers.get(path.get(path.size() - 1));
		if (supers != null)
			for (String sup : supers)
				if (!path.contains(sup)) {
					path.add(sup);
					trace(path, paths);
					path.remove(path.size() - 1);
					extended = true;
				}
		if (!extended)
			paths.add(new ArrayList<String>(path));
	}

	private static void load(String file) {
		try {
			for (String line : Utils.getContent(file)) {
				String[] fields = line.replaceAll("[<>]", "").split("\\s+");
				if (!class2supers.containsKey(fields[0]))
					class2supers.put(fields[0], new ArrayList<String>());
				class2supers.get(fields[0]).add(fields[2]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
