/*
 * Compares dotted version strings for choosing between patch variants, and turns a throwable's
 * stack trace into text.
 */
package com.browserstack.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UtilityMethods {
    /** Whether version a is lower than version b, comparing their dot-separated numbers. */
    public static boolean isComparableVersionSmall(String a, String b) {
        String[] first = a.split("\\."), second = b.split("\\.");
        // Missing parts count as 0, so "4.10" and "4.10.0" are equal and the result is false;
        // parts compare as numbers, so "4.9" is lower than "4.10" even though it sorts higher as
        // text.
        for (int i = 0; i < Math.max(first.length, second.length); i++) {
            int compared = Long.compare(versionPart(first, i), versionPart(second, i));
            if (compared != 0) {
                return compared < 0;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int i) {
        // Drops everything from the first non-digit onward, so "2-rc1" reads as 2 and a part with
        // no leading digit reads as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
