/*
 * Joins String.valueOf of each argument in order, so a null part shows as null; no arguments give
 * an empty string.
 */
package com.tellario.core.utils;

public class CommonUtils {

    public static String strcat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(String.valueOf(part));
        }
        return builder.toString();
    }
}
