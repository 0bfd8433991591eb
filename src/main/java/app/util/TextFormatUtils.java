package app.util;

import android.text.TextUtils;

/**
 * Formats text for display: config text, and search words highlighted in a list.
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

    /**
     * Escapes text for Html.fromHtml and wraps every occurrence of word, matched case-sensitively
     * in the plain text, in openTag and "</font>". word must not be empty.
     */
    public static String highlight(String text, String word, String openTag) {
        StringBuilder html = new StringBuilder();
        int start = 0;
        for (int end = text.indexOf(word); end >= 0; end = text.indexOf(word, start)) {
            html.append(TextUtils.htmlEncode(text.substring(start, end))).append(openTag)
                    .append(TextUtils.htmlEncode(word)).append("</font>");
            start = end + word.length();
        }
        return html.append(TextUtils.htmlEncode(text.substring(start))).toString();
    }
}
