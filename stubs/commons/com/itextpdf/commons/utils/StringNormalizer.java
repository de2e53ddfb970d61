/*
 * Stand-in for the StringNormalizer class of com.itextpdf.commons, the maker's own package, which
 * this project does not use. It holds only the toLowerCase method that this library calls.
 */
package com.itextpdf.commons.utils;

import java.util.Locale;

/**
 * Normalizes strings independently of the default locale.
 */
public final class StringNormalizer {
    private StringNormalizer() {
    }

    /**
     * Converts a string to lower case with the root locale, so the result does not depend on the
     * default locale.
     *
     * @param str the string to convert
     * @return the lower-case string
     */
    public static String toLowerCase(String str) {
        return str.toLowerCase(Locale.ROOT);
    }
}
