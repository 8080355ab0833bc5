package com.dortaro.moca.utils;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
