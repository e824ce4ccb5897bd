/*
 * Treats null and the zero-length string as empty; a string of spaces is not empty.
 */
package com.beltatra.helper;

public final class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
