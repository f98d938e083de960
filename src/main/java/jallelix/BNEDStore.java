package jallelix;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tk.Settings;
import tk.calnovan.Utils;

/**
 * Word lists for named-entity features: gazetteer labels, nationalities and countries, all looked
 * up ignoring case.
 */
public class BNEDStore {

	public static String GAZETTEER = "./data/jallelix/gazetteer"; // word, label, label, ...
	public static String NATIONALITIES = "./data/jallelix/nationalities"; // one a line

	private static Map<String, Set<String>> word2labels;
	private static Set<String> nationalities;
	private static Set<String> countries;

	/**
	 * The gazetteer labels of the word, or null when it has none.
	 */
	public static Set<String> getLabels(String word) {
		if (word2labels == null) {
			word2labels = new HashMap<String, Set<String>>();
			try {
				for (String line : Utils.getContent(GAZETTEER)) {
					String[] fields = line.split("\t");
					Set<String> labels = new HashSet<String>();
					for (int i = 1; i < fields.length; i++)
						labels.add(fields[i]);
					word2labels.put(fields[0].toLowerCase(), labels);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Set<String> labels = word2labels.get(word.toLowerCase());
		return labels == null ? null : new HashSet<String>(labels);
	}

	public static boolean isNationality(String s) {
		if (nationalities == null) {
			nationalities = new HashSet<String>();
			try {
				for (String line : Utils.getContent(NATIONALITIES))
					nationalities.add(line.trim().toLowerCase());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return nationalities.contains(s.toLowerCase());
	}

	/**
	 * Countries of Settings.COUNTRY_DICTIONARY, whose lines hold the name in the second field.
	 */
	public static boolean isCountry(String s) {
		if (countries == null) {
			countries = new HashSet<String>();
			try {
				for (String line : Utils.getContent(Settings.COUNTRY_DICTIONARY))
					countries.add(line.split("\t")[1].toLowerCase());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return countries.contains(s.toLowerCase());
	}
}
