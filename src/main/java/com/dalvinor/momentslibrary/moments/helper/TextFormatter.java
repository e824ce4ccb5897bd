/*
 * Tidies text for display: each newline, whitespace-only stretch and newline becomes one blank
 * line, and then triple newlines fold to two. Null gives an empty string, and "a\n \n\nb" becomes
 * "a\n\nb".
 */
package com.dalvinor.momentslibrary.moments.helper;

import java.util.regex.Pattern;

public final class TextFormatter {
    public static String collapseBlankLines(String str) {
        String old = "";

        if (str != null) {
            old = normalizeNewlines(str);
        }

        if (old != null && old.trim().length() > 0) {

            while (old.contains("\n\n\n")) {
                old = old.replace("\n\n\n", "\n\n");
            }
        }
        return old;
    }

    private static String normalizeNewlines(String str) {
        String old = "";

        if (str != null) {
            old = Pattern.compile("\n\\s*\n").matcher(str).replaceAll("\n\n");
        }

        return old;
    }
}
