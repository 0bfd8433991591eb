package app.util;

/**
 * Formats text taken from the config for display.
 */
public class TextFormatUtils {

    /**
     * A missing value gives an empty string; a written-out "\n" in the config text becomes a line
     * break.
     */
    public static String format(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\\n", "\n");
    }
}
