/*
 * Text helpers over plain UTF-8 word lists named in a properties file (java.util.Properties
 * format, see ./kb.properties); a key that is missing falls back to the path shown here. Each
 * list is read on first use; empty lines are skipped and words are compared in lower case.
 *
 *   english.words         ./data/yago/english_words        one lower-case word a line (isEnglishWord)
 *   stopwords             ./kb-data/stopwords              one word a line (isStopWords)
 *   people.related.nouns  ./kb-data/people-related-nouns   noun  or  noun<TAB>relatedVerb, e.g.
 *                         "founder<TAB>found", "wife<TAB>marry", "nephew": the first column
 *                         answers isPersonRelatedWord, the pairs getRelatedVerbFromNoun and
 *                         getRelatedNounFromVerb (the first noun listed for a verb wins). Nouns
 *                         are stored without a "co-" prefix, which DataStore strips before asking.
 *   inverse.nouns         ./kb-data/inverse-nouns          noun<TAB>inverseNoun[<TAB>inverseNoun...],
 *                         e.g. "husband<TAB>wife", "parent<TAB>child<TAB>son<TAB>daughter"; read
 *                         in both directions (getInverseNouns)
 *
 * isNumber, isWord, isFirstCharacterUppercase, isUppercase, getStyles and
 * containNegativeInformation are plain string rules and read no file.
 */
package tklib.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import tk.Settings;
import tk.calnovan.Utils;

import tklib.TextUtils;

public class TKTextUtils implements TextUtils {

	public static final String ENGLISH_WORDS = "english.words";
	public static final String STOPWORDS = "stopwords";
	public static final String PEOPLE_RELATED_NOUNS = "people.related.nouns";
	public static final String INVERSE_NOUNS = "inverse.nouns";

	private static final Set<String> NEGATION_WORDS = new HashSet<String>(Arrays.asList(
			"not", "n't", "no", "never", "neither", "nor", "none", "nobody", "nothing",
			"nowhere", "cannot", "without"));

	private String englishWordsPath;
	private String stopwordsPath;
	private String peopleRelatedNounsPath;
	private String inverseNounsPath;

	private volatile Set<String> englishWords;
	private volatile Set<String> stopwords;

	private volatile Map<String,String> noun2verb;
	private volatile Map<String,String> verb2noun;
	private volatile Set<String> personNouns;

	private volatile Map<String,Set<String>> noun2inverses;

	public TKTextUtils(String propertiesFile) {
		Properties properties = new Properties();
		try {
			InputStreamReader reader = new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8");
			try {
				properties.load(reader);
			} finally {
				reader.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		englishWordsPath = properties.getProperty(ENGLISH_WORDS, "./data/yago/english_words").trim();
		stopwordsPath = properties.getProperty(STOPWORDS, "./kb-data/stopwords").trim();
		peopleRelatedNounsPath = properties.getProperty(PEOPLE_RELATED_NOUNS, Settings.PEOPLE_RELATED_NOUNS).trim();
		inverseNounsPath = properties.getProperty(INVERSE_NOUNS, "./kb-data/inverse-nouns").trim();
	}

	// one word a line, lower-cased
	private static Set<String> loadWords(String path, String name) {
		Set<String> words = new HashSet<String>();
		try {
			System.out.println("Loading " + name + "...");
			for(String line : Utils.getContent(path)) {
				String w = line.trim().toLowerCase();
				if(w.length() > 0)
					words.add(w);
			}
			System.out.println(name + " loaded!");
		} catch(IOException e) {
			e.printStackTrace();
		}
		return words;
	}

	private synchronized void loadEnglishWords() {
		if(englishWords == null)
			englishWords = loadWords(englishWordsPath, "english-words");
	}

	private synchronized void loadStopwords() {
		if(stopwords == null)
			stopwords = loadWords(stopwordsPath, "stopwords");
	}

	private synchronized void loadPeopleRelatedNouns() {
		if(personNouns != null)
			return;
		Set<String> nouns = new HashSet<String>();
		Map<String,String> n2v = new HashMap<String,String>();
		Map<String,String> v2n = new HashMap<String,String>();
		try {
			System.out.println("Loading people-related-nouns...");
			for(String line : Utils.getContent(peopleRelatedNounsPath)) {
				String [] fields = line.split("\t");
				String noun = fields[0].trim().toLowerCase();
				if(noun.length() == 0)
					continue;
				nouns.add(noun);
				if(fields.length < 2)
					continue;
				String verb = fields[1].trim().toLowerCase();
				if(verb.length() == 0)
					continue;
				if(!n2v.containsKey(noun))
					n2v.put(noun, verb);
				if(!v2n.containsKey(verb))
					v2n.put(verb, noun);
			}
			System.out.println("People-related-nouns loaded!");
		} catch(IOException e) {
			e.printStackTrace();
		}
		noun2verb = n2v;
		verb2noun = v2n;
		personNouns = nouns;
	}

	private synchronized void loadInverseNouns() {
		if(noun2inverses != null)
			return;
		Map<String,Set<String>> n2i = new HashMap<String,Set<String>>();
		try {
			System.out.println("Loading inverse-nouns...");
			for(String line : Utils.getContent(inverseNounsPath)) {
				String [] fields = line.split("\t");
				String noun = fields[0].trim().toLowerCase();
				if(noun.length() == 0)
					continue;
				for(int i = 1; i < fields.length; i++) {
					String inverse = fields[i].trim().toLowerCase();
					if(inverse.length() == 0)
						continue;
					addInverse(n2i, noun, inverse);
					addInverse(n2i, inverse, noun);
				}
			}
			System.out.println("Inverse-nouns loaded!");
		} catch(IOException e) {
			e.printStackTrace();
		}
		noun2inverses = n2i;
	}

	private static void addInverse(Map<String,Set<String>> n2i, String noun, String inverse) {
		Set<String> inverses = n2i.get(noun);
		if(inverses == null) {
			inverses = new HashSet<String>();
			n2i.put(noun, inverses);
		}
		inverses.add(inverse);
	}

	/**
	 * A digit first, then digits, '.' or ',': "1990", "1,000.5" and "3." pass, "12a", "-3" and ""
	 * do not.
	 */
	public boolean isNumber(String word) {
		if(word == null || word.length() == 0)
			return false;
		for(int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);
			if('0' <= ch && ch <= '9')
				continue;
			if(i > 0 && (ch == '.' || ch == ','))
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Letters only, where a '-' or an apostrophe may join two letters: "word", "co-founder" and
	 * "n't" pass, "U.S.", "1990s", "-" and "" do not.
	 */
	public boolean isWord(String word) {
		if(word == null || word.length() == 0)
			return false;
		for(int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);
			if(Character.isLetter(ch))
				continue;
			if((ch == '-' || ch == '\'') && i > 0 && i < word.length() - 1
					&& Character.isLetter(word.charAt(i - 1)) && Character.isLetter(word.charAt(i + 1)))
				continue;
			return false;
		}
		return true;
	}

	/** "Paris" and "USA" pass, "paris", "1990" and "" do not. */
	public boolean isFirstCharacterUppercase(String word) {
		if(word == null || word.length() == 0)
			return false;
		return Character.isUpperCase(word.charAt(0));
	}

	/** At least one letter and no lower-case letter: "USA" and "U.S." pass, "Paris" and "1990" do not. */
	public boolean isUppercase(String word) {
		if(word == null)
			return false;
		boolean letter = false;
		for(int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);
			if(Character.isLowerCase(ch))
				return false;
			if(Character.isLetter(ch))
				letter = true;
		}
		return letter;
	}

	public boolean isStopWords(String word) {
		if(word == null)
			return false;
		if(stopwords == null)
			loadStopwords();
		return stopwords.contains(word.toLowerCase());
	}

	public boolean isEnglishWord(String word) {
		if(word == null)
			return false;
		if(englishWords == null)
			loadEnglishWords();
		return englishWords.contains(word.toLowerCase());
	}

	public boolean isPersonRelatedWord(String word) {
		if(word == null)
			return false;
		if(personNouns == null)
			loadPeopleRelatedNouns();
		return personNouns.contains(word.toLowerCase());
	}

	public String getRelatedVerbFromNoun(String noun) {
		if(noun == null)
			return null;
		if(personNouns == null)
			loadPeopleRelatedNouns();
		return noun2verb.get(noun.toLowerCase());
	}

	public String getRelatedNounFromVerb(String verb) {
		if(verb == null)
			return null;
		if(personNouns == null)
			loadPeopleRelatedNouns();
		return verb2noun.get(verb.toLowerCase());
	}

	public Set<String> getInverseNouns(String noun) {
		if(noun == null)
			return Collections.emptySet();
		if(noun2inverses == null)
			loadInverseNouns();
		Set<String> inverses = noun2inverses.get(noun.toLowerCase());
		if(inverses == null)
			return Collections.emptySet();
		return Collections.unmodifiableSet(inverses);
	}

	// 0 lower case, 1 first letter capitalized, 2 all upper case, 4 not starting with a letter
	private int getStyle(String token) {
		if(token == null || token.length() == 0 || !Character.isLetter(token.charAt(0)))
			return 4;
		if(isUppercase(token))
			return 2;
		if(isFirstCharacterUppercase(token))
			return 1;
		return 0;
	}

	/*
	 * The same rule as jallelix.SentenceContext: the sentence style starts at 2 (all upper case),
	 * a capitalized token lowers it to 1 and a lower-case token to 0; tokens that do not start with
	 * a letter do not count. A token is flagged when its own style is above the sentence style.
	 */
	public boolean[] getStyles(List<String> tokens) {
		if(tokens == null)
			return new boolean[0];
		int [] styles = new int[tokens.size()];
		int style = 2;
		for(int i = 0; i < styles.length; i++) {
			styles[i] = getStyle(tokens.get(i));
			if(styles[i] == 1 && style == 2)
				style = 1;
			else if(styles[i] == 0)
				style = 0;
		}
		boolean [] special = new boolean[styles.length];
		for(int i = 0; i < styles.length; i++) {
			if(styles[i] == 4)
				continue;
			special[i] = styles[i] > style;
		}
		return special;
	}

	public boolean containNegativeInformation(List<String> tokens) {
		if(tokens == null)
			return false;
		for(String token : tokens) {
			if(token == null)
				continue;
			String t = token.trim().toLowerCase();
			if(NEGATION_WORDS.contains(t) || t.endsWith("n't"))
				return true;
		}
		return false;
	}
}
