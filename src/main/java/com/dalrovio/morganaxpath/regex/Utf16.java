/*
 * Converts between code points above 0xFFFF and UTF-16 surrogate pairs, and classifies chars as
 * high or low surrogates by bit masks.
 */
package com.dalrovio.morganaxpath.regex;

/**
 * Provides basic UTF-16 surrogate tasks.
 */
public abstract class Utf16 {
    public static boolean isSurrogate(final char ch) {
        // Masking the top five bits matches the whole 0xD800 to 0xDFFF range, high and low
        // surrogates alike.
        return (ch & 0xF800) == 0xD800;
    }

    public static boolean isSurrogate(final int scalar) {
        return scalar >= 0 && scalar <= 0xFFFF && isSurrogate((char) scalar);
    }

    public static boolean isSurrogate1(final char ch) {
        return (ch & 0xFC00) == 0xD800;
    }

    public static boolean isSurrogate2(final char ch) {
        return (ch & 0xFC00) == 0xDC00;
    }

    public static int scalarValue(final char surrogate1, final char surrogate2) {
        return 0x10000 + ((surrogate1 & 0x3FF) << 10 | (surrogate2 & 0x3FF));
    }

    /**
     * For 0x10000 this gives 0xD800 and surrogate2 gives 0xDC00; scalarValue maps that pair back
     * to 0x10000.
     */
    public static char surrogate1(final int scalar) {
        return (char) (0xD800 | ((scalar - 0x10000) >> 10));
    }
    public static char surrogate2(final int scalar) {
        return (char) (0xDC00 | ((scalar - 0x10000) & 0x3FF));
    }
}
