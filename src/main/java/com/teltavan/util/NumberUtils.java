/*
 * Stateless helpers: a long parser that falls back instead of throwing, and a percent-encoder for
 * the UTF-8 bytes outside the URI character set.
 */
package com.teltavan.util;

import java.nio.charset.StandardCharsets;

/**
 * Number parsing and URL formatting helpers.
 */
public class NumberUtils {

    /** Characters besides ASCII letters and digits that a URI holds as they are. */
    private static final String URI_CHARS = "-._~:/?#[]@!$&'()*+,;=%";

    /** Parses a long, returning the fallback for null or malformed text. */
    public static long parseLong(String value, long fallback) {
        try {
            // Null text fails at trim with a NullPointerException and yields the fallback; white
            // space around digits is ignored.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    /** Percent-escapes the characters a URI cannot hold (e.g. space becomes %20). */
    public static String formatUrl(String url) {
        StringBuilder result = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || URI_CHARS.indexOf(c) >= 0) {
                result.append(c);
            } else {
                // Bytes are unsigned, so a non-ASCII character is escaped byte by byte (é becomes
                // %C3%A9), while a % is kept as it is.
                result.append(String.format("%%%02X", b & 0xff));
            }
        }
        return result.toString();
    }
}
