/* Stand-in for javatools' FileLines (not on any registry): only the members this project calls. */
package javatools.filehandlers;

public class FileLines {

    /** The text between the first occurrence of start and the next end after it; null if either is missing. */
    public static String readBetween(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        return text.substring(from, to);
    }
}
