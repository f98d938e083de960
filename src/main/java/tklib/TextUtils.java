package tklib;

import java.util.List;
import java.util.Set;

/**
 * String rules and small word lists used on tokens of English text.
 */
public interface TextUtils {

	public boolean isNumber(String word);

	public boolean isWord(String word);

	public boolean isFirstCharacterUppercase(String word);

	public boolean isUppercase(String word);

	public boolean isStopWords(String word);

	public boolean isEnglishWord(String word);

	public boolean isPersonRelatedWord(String word);

	/** The verb related to a people-related noun ("founder" gives "found"), or null. */
	public String getRelatedVerbFromNoun(String noun);

	/** A people-related noun whose related verb is the given verb, or null. */
	public String getRelatedNounFromVerb(String verb);

	/** The nouns naming the other side of the relation ("husband" gives "wife"); empty when none. */
	public Set<String> getInverseNouns(String noun);

	/**
	 * One flag per token: true where the token is more capitalized than the sentence as a whole
	 * (a capitalized token in a lower-case sentence, an all upper-case token in a title-case one).
	 */
	public boolean[] getStyles(List<String> tokens);

	/** True when one of the tokens is a negation word such as "not", "n't", "never" or "no". */
	public boolean containNegativeInformation(List<String> tokens);
}
