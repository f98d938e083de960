/* Stand-in for the knowledge-base Normalize helper (not on any registry): only the members this project calls. */
package basics;

public class Normalize {

    /** Key form of a string: every character above 127 becomes a backslash-u escape with four hex digits; ASCII stays as is. */
    public static String string(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 127) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
