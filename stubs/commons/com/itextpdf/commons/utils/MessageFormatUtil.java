/*
 * Stand-in for the MessageFormatUtil class of com.itextpdf.commons, the maker's own package, which
 * this project does not use. It holds only the format method that this library calls.
 */
package com.itextpdf.commons.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats messages with {0}-style placeholders.
 */
public final class MessageFormatUtil {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

    private MessageFormatUtil() {
    }

    /**
     * Replaces each {N} placeholder of the pattern with the N-th argument. A placeholder with no
     * matching argument is left as it is.
     *
     * @param pattern   a message pattern with {0}-style placeholders
     * @param arguments the arguments referenced by the placeholders
     * @return the formatted message
     */
    public static String format(String pattern, Object... arguments) {
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            String value = index < arguments.length ? String.valueOf(arguments[index]) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
