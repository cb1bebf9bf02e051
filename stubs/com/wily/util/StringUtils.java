/*
 * Stand-in for the Introscope agent (com.wily, proprietary, served by no registry): string helpers.
 */
package com.wily.util;

public class StringUtils {
    private StringUtils() {
    }

    /** Replaces every occurrence of {@code target} in {@code text} with {@code replacement}. */
    public static String replace(String text, String target, String replacement) {
        if (text == null || target == null || target.isEmpty() || replacement == null) {
            return text;
        }
        return text.replace(target, replacement);
    }
}
