/*
 * Parses whole numbers leniently: surrounding blanks are trimmed, and null, blank, non-numeric or
 * out-of-range text gives the caller's default instead of an exception.
 */
package unnamed;

/**
 * Lenient number parsing: text that is no number gives the default.
 */
public final class ParseUtil {

    private ParseUtil() {
    }

    public static int parseInt(int defaultValue, String text) {
        try {
            // Trimming means " 42 " gives 42; a null text fails on trim() with
            // NullPointerException, which the catch turns into the default, as it does for
            // "3000000000", which overflows an int.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    public static long parseLong(long defaultValue, String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }
}
