package com.dalrovio.morganaxpath.regex;

import java.util.regex.Pattern;

/**
 * Tests what regular expression features are available in the current JVM.
 */
class RegexFeatures {
    private static final int EXAMPLE_NON_BMP_CHAR = 0x10000;
    private static final String EXAMPLE_SURROGATE_PAIR =
        new String(new char[] {Utf16.surrogate1(EXAMPLE_NON_BMP_CHAR),
                               Utf16.surrogate2(EXAMPLE_NON_BMP_CHAR)});

    /** If true, the current JVM can process regular expressions against surrogate code points. */
    static final boolean SURROGATES_DIRECT =
        Pattern.compile("[^x]").matcher(EXAMPLE_SURROGATE_PAIR).matches();

    private RegexFeatures() {
        // Utility only.
    }
}
