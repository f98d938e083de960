package tk.calnovan;

/**
 * Brings mentions and knowledge-base keys into one form.
 */
public class Standardize {

	/**
	 * Trims the mention and writes every run of white space as one space.
	 */
	public static String conflateMention(String mention) {
		return mention.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Turns the \\uXXXX escapes of the knowledge-base key form back into the characters.
	 */
	public static String unicodeConverter(String s) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			if (ch == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u' && isHex(s.substring(i + 2, i + 6))) {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 6;
			} else {
				sb.append(ch);
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isHex(String s) {
		for (int i = 0; i < s.length(); i++)
			if (Character.digit(s.charAt(i), 16) == -1)
				return false;
		return true;
	}
}
