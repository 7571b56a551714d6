/*
 * True for null or zero-length strings; a string of spaces does not count as empty.
 */
package prisato;

public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
