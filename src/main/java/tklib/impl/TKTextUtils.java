/*
 * Text rules and the word lists that a properties file (./kb.properties) names; each list is read
 * on first use and compared in lower case:
 *
 *   english.words         one word a line
 *   stopwords             one word a line
 *   people.related.nouns  noun  or  noun<TAB>relatedVerb, e.g. founder<TAB>found (nouns without
 *                         the "co-" prefix, which DataStore strips before asking)
 *   inverse.nouns         noun<TAB>inverseNoun[<TAB>inverseNoun...], read in both directions
 */
package tklib.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import tklib.TextUtils;

/**
 * Each word list stays null until the first method that needs it loads it, and is then kept for
 * the life of the object, so a list file is read once per instance and only if it is used.
 */
public class TKTextUtils implements TextUtils {

	/**
	 * Tokens are lower-cased before the lookup; containNegativeInformation also accepts any token
	 * ending in "n't", so "didn't" counts although only the split-off "n't" is listed.
	 */
	private static final Set<String> NEGATION_WORDS = new HashSet<String>(Arrays.asList(
			"not", "n't", "no", "never", "neither", "nor", "none", "nobody", "nothing", "nowhere", "cannot", "without"));

	private Properties properties = new Properties();

	private Set<String> englishWords;
	private Set<String> stopwords;
	/**
	 * A noun listed without a verb maps to null here, which is why isPersonRelatedWord asks
	 * containsKey rather than testing the result of get.
	 */
	private Map<String,String> noun2verb;
	/**
	 * Holds the first noun read for each verb; a later noun with the same verb is not recorded, so
	 * getRelatedNounFromVerb gives the earliest one in the file.
	 */
	private Map<String,String> verb2noun;
	private Map<String,Set<String>> noun2inverses;

	public TKTextUtils(String propertiesFile) {
		try {
			// A failed read only prints the stack trace and leaves the properties empty, so the
			// object is still built and each later list load looks up a key that is absent.
			properties.load(new InputStreamReader(new FileInputStream(propertiesFile), "UTF-8"));
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the first tab-separated field of each line, lower-cased, so extra columns are
	 * ignored and entries differing only in case collapse into one.
	 */
	private Set<String> loadWords(String key) {
		Set<String> words = new HashSet<String>();
		for(String [] fields : WikipediaKnowledgeBase.getFields(properties, key))
			words.add(fields[0].toLowerCase());
		return words;
	}

	private void loadPeopleRelatedNouns() {
		noun2verb = new HashMap<String,String>();
		verb2noun = new HashMap<String,String>();
		for(String [] fields : WikipediaKnowledgeBase.getFields(properties, "people.related.nouns")) {
			String noun = fields[0].toLowerCase();
			// A line with a single field gives a null verb: the noun is still person-related but
			// has no related verb.
			String verb = fields.length > 1 ? fields[1].toLowerCase() : null;
			noun2verb.put(noun, verb);
			if(verb != null && !verb2noun.containsKey(verb))
				verb2noun.put(verb, noun);
		}
	}

	/**
	 * A digit first, then digits, '.' or ','.
	 */
	public boolean isNumber(String word) {
		for(int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);
			// Only index 0 must be a digit; later characters may also be '.' or ','. So "1,000.5"
			// passes, ".5" fails at index 0 and "12a" fails at 'a'.
			if(!('0' <= ch && ch <= '9') && (i == 0 || (ch != '.' && ch != ',')))
				return false;
		}
		// The empty string skips the loop and is rejected here.
		return word.length() > 0;
	}

	/**
	 * Letters only, where a '-' or an apostrophe may join two letters.
	 */
	public boolean isWord(String word) {
		// "don't" and "o'neil" match; "-ab", "a--b" and "ab-" do not, since each '-' or apostrophe
		// needs a letter on both sides.
		return word.matches("\\p{L}+([-']\\p{L}+)*");
	}

	public boolean isFirstCharacterUppercase(String word) {
		return word.length() > 0 && Character.isUpperCase(word.charAt(0));
	}

	/**
	 * At least one letter and no lower-case letter.
	 */
	public boolean isUppercase(String word) {
		// Lower-casing must change something (so a letter is present) while upper-casing changes
		// nothing: "ABC1" passes, "123" and "Abc" fail.
		return !word.equals(word.toLowerCase()) && word.equals(word.toUpperCase());
	}

	public boolean isStopWords(String word) {
		if(stopwords == null)
			stopwords = loadWords("stopwords");
		return stopwords.contains(word.toLowerCase());
	}

	public boolean isEnglishWord(String word) {
		if(englishWords == null)
			englishWords = loadWords("english.words");
		return englishWords.contains(word.toLowerCase());
	}

	public boolean isPersonRelatedWord(String word) {
		if(noun2verb == null)
			loadPeopleRelatedNouns();
		return noun2verb.containsKey(word.toLowerCase());
	}

	public String getRelatedVerbFromNoun(String noun) {
		if(noun2verb == null)
			loadPeopleRelatedNouns();
		return noun2verb.get(noun.toLowerCase());
	}

	public String getRelatedNounFromVerb(String verb) {
		if(verb2noun == null)
			loadPeopleRelatedNouns();
		return verb2noun.get(verb.toLowerCase());
	}

	public Set<String> getInverseNouns(String noun) {
		if(noun2inverses == null) {
			noun2inverses = new HashMap<String,Set<String>>();
			// Each line adds pairs both ways, so husband<TAB>wife gives husband→{wife} and
			// wife→{husband}; a line with one field adds nothing.
			for(String [] fields : WikipediaKnowledgeBase.getFields(properties, "inverse.nouns"))
				for(int i = 1; i < fields.length; i++) {
					addInverse(fields[0].toLowerCase(), fields[i].toLowerCase());
					addInverse(fields[i].toLowerCase(), fields[0].toLowerCase());
				}
		}
		Set<String> inverses = noun2inverses.get(noun.toLowerCase());
		// An unknown noun gets a new empty set, while a known one gets the set held in the map
		// itself.
		return inverses != null ? inverses : new HashSet<String>();
	}

	private void addInverse(String noun, String inverse) {
		if(!noun2inverses.containsKey(noun))
			noun2inverses.put(noun, new HashSet<String>());
		noun2inverses.get(noun).add(inverse);
	}

	/**
	 * Flags the tokens that are more capitalized than the sentence, by the casing rule of
	 * jallelix.SentenceContext.
	 */
	public boolean[] getStyles(List<String> tokens) {
		int [] styles = new int[tokens.size()];
		// Starts at 2, the highest style, and drops to the lowest style of any letter-initial
		// token; with no such token it stays 2 and nothing is flagged.
		int style = 2;
		for(int i = 0; i < styles.length; i++) {
			String token = tokens.get(i);
			// Empty tokens and tokens not starting with a letter get -1, take no part in the
			// sentence style, and are never flagged because -1 never exceeds a style of 0 or more.
			if(token.length() == 0 || !Character.isLetter(token.charAt(0)))
				styles[i] = -1;
			else
				styles[i] = isUppercase(token) ? 2 : isFirstCharacterUppercase(token) ? 1 : 0;
			if(styles[i] >= 0)
				style = Math.min(style, styles[i]);
		}
		boolean [] special = new boolean[styles.length];
		for(int i = 0; i < styles.length; i++)
			special[i] = styles[i] > style;
		return special;
	}

	public boolean containNegativeInformation(List<String> tokens) {
		for(String token : tokens)
			if(NEGATION_WORDS.contains(token.toLowerCase()) || token.toLowerCase().endsWith("n't"))
				return true;
		return false;
	}
}
