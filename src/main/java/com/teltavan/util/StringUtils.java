package com.teltavan.util;

/**
 * String helpers.
 */
public class StringUtils {

    /** Returns true when the text is neither null nor only white space. */
    public static boolean isNotBlank(String value) { return value != null && !value.isBlank(); }
}
