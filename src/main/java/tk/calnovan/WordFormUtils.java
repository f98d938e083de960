package tk.calnovan;

/**
 * Word-form tests on plain strings.
 */
public class WordFormUtils {

	/**
	 * True when the first character is A-Z.
	 */
	public static boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		return ch >= 'A' && ch <= 'Z';
	}
}
