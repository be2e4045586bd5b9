package com.dalrovio.morganaxpath.functions.xpath40;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import java.util.Map;

/**
 * FN_char implements XPathFunction. In the part shown here, its only job is filling a static table
 * that maps entity names to the strings they stand for.
 */
public class FN_char implements XPathFunction {

    /**
     * The field starts as null, and no line here assigns it. It must already hold a map before
     * initPart2 runs, because the first put on line 13 dereferences it with no null check. A null
     * field makes that first put throw NullPointerException before any entry is added. Keys are
     * plain Strings, so lookups are case-sensitive: "Mcy" and "mcy", or "QUOT" and "quot", are
     * separate entries. Each value is one or two code points, which means one or two chars, and
     * more chars than code points when a value lies above 0xFFFF.
     */
    private static Map<String, String> NamedEntityMap = null;

    /**
     * Adds the entries whose names run from "mapstoup" to "zwnj". Because the method is static
     * synchronized, it locks FN_char.class. Two calls therefore cannot interleave their puts, and
     * neither can overlap another static synchronized method of this class. It never clears the
     * map. Keys already present are overwritten and all other keys are kept. Every put uses a
     * fixed key and value, so running the method a second time leaves the contents as they were.
     * The JVM limits each method to 64 KB of bytecode, and every put here adds to that count.
     * Appending many more entries to this body can therefore stop it from compiling.
     */
    private static synchronized void  initPart2() {


        // Character.toChars returns a one-element char array for values up to 0xFFFF and a
        // two-element surrogate pair above that. Wrapping it in new String gives a String of
        // length 1 or 2 to match. Every put also builds a fresh String, so values that are equal
        // are still distinct objects and must be compared with equals, not ==.
        NamedEntityMap.put("mapstoup", new String(Character.toChars(0x21A5)));

        NamedEntityMap.put("marker", new String(Character.toChars(0x25AE)));

        NamedEntityMap.put("mcomma", new String(Character.toChars(0x2A29)));

        // "Mcy" and the next key "mcy" differ only in case and map to different values. A lookup
        // that folds case would merge them and lose one.
        NamedEntityMap.put("Mcy", new String(Character.toChars(0x41C)));

        NamedEntityMap.put("mcy", new String(Character.toChars(0x43C)));

        NamedEntityMap.put("mdash", new String(Character.toChars(0x2014)));

        NamedEntityMap.put("mDDot", new String(Character.toChars(0x223A)));

        NamedEntityMap.put("measuredangle", new String(Character.toChars(0x2221)));

        NamedEntityMap.put("MediumSpace", new String(Character.toChars(0x205F)));

        // "Mellintrf", "Mscr" (line 77) and "phmmat" (line 791) all map to the same value. Several
        // names per value is common in this table, so the mapping cannot be reversed: a
        // value-to-name lookup has more than one answer.
        NamedEntityMap.put("Mellintrf", new String(Character.toChars(0x2133)));

        // 0x1D510 is above 0xFFFF, so the value is a surrogate pair. 0x1D510 − 0x10000 = 0xD510,
        // and 0xD510 >> 10 = 0x35, giving a high unit of 0xD800 + 0x35 = 0xD835. The low ten bits
        // are 0x110, giving 0xDC00 + 0x110 = 0xDD10. The stored String has length() 2 but one code
        // point.
        NamedEntityMap.put("Mfr", new String(Character.toChars(0x1D510)));

        // For the same reason, 0x1D52A becomes 0xD835 followed by 0xDD2A, since 0x1D52A − 0x10000
        // = 0xD52A and its low ten bits are 0x12A. Every value above 0xFFFF in this method lies
        // between 0x1D4A9 and 0x1D56B, so all of them share the high unit 0xD835.
        NamedEntityMap.put("mfr", new String(Character.toChars(0x1D52A)));

        NamedEntityMap.put("mho", new String(Character.toChars(0x2127)));

        NamedEntityMap.put("micro", new String(Character.toChars(0xB5)));

        // This is the second put of "micro" with a value equal to the first. It replaces the first
        // value with an equal string, so the map size and contents are unchanged. If the two lines
        // ever carry different values, this later one wins, because put keeps the last value for a
        // key. The same holds for every repeated key below.
        NamedEntityMap.put("micro", new String(Character.toChars(0xB5)));

        NamedEntityMap.put("mid", new String(Character.toChars(0x2223)));

        // 0x2A is below 0x80, so this value is a single char. Single-char values in this table
        // include punctuation as well as letters and symbols.
        NamedEntityMap.put("midast", new String(Character.toChars(0x2A)));

        NamedEntityMap.put("midcir", new String(Character.toChars(0x2AF0)));

        NamedEntityMap.put("middot", new String(Character.toChars(0xB7)));

        // This is a repeat of "middot" with an equal value, so it leaves the entry unchanged.
        NamedEntityMap.put("middot", new String(Character.toChars(0xB7)));

        NamedEntityMap.put("minus", new String(Character.toChars(0x2212)));

        NamedEntityMap.put("minusb", new String(Character.toChars(0x229F)));

        NamedEntityMap.put("minusd", new String(Character.toChars(0x2238)));

        NamedEntityMap.put("minusdu", new String(Character.toChars(0x2A2A)));

        // "MinusPlus", "mnplus" (line 67) and "mp" (line 75) are three names for one value.
        NamedEntityMap.put("MinusPlus", new String(Character.toChars(0x2213)));

        NamedEntityMap.put("mlcp", new String(Character.toChars(0x2ADB)));

        NamedEntityMap.put("mldr", new String(Character.toChars(0x2026)));

        NamedEntityMap.put("mnplus", new String(Character.toChars(0x2213)));

        NamedEntityMap.put("models", new String(Character.toChars(0x22A7)));

        // 0x1D544 becomes 0xD835 0xDD44, since 0xD544 has low ten bits 0x144. The String length is
        // 2.
        NamedEntityMap.put("Mopf", new String(Character.toChars(0x1D544)));

        NamedEntityMap.put("mopf", new String(Character.toChars(0x1D55E)));

        NamedEntityMap.put("mp", new String(Character.toChars(0x2213)));

        // "Mscr" holds a single char, while "mscr" on line 79 is a surrogate pair. Names that
        // differ only in case can differ in char length too, so length cannot be assumed from the
        // name.
        NamedEntityMap.put("Mscr", new String(Character.toChars(0x2133)));

        NamedEntityMap.put("mscr", new String(Character.toChars(0x1D4C2)));

        NamedEntityMap.put("mstpos", new String(Character.toChars(0x223E)));

        NamedEntityMap.put("Mu", new String(Character.toChars(0x39C)));

        NamedEntityMap.put("mu", new String(Character.toChars(0x3BC)));

        NamedEntityMap.put("multimap", new String(Character.toChars(0x22B8)));

        NamedEntityMap.put("mumap", new String(Character.toChars(0x22B8)));

        NamedEntityMap.put("nabla", new String(Character.toChars(0x2207)));

        NamedEntityMap.put("Nacute", new String(Character.toChars(0x143)));

        NamedEntityMap.put("nacute", new String(Character.toChars(0x144)));

        // This is the first value built from two code points. new String(int[], offset, count)
        // takes count code points starting at offset. With 0 and 2 both array entries are used,
        // the first followed by the second. A count of 1 would silently drop the second code
        // point, and a count of 3 on this two-element array would throw IndexOutOfBoundsException.
        // One name thus yields a two-code-point value, and callers cannot assume one code point
        // per entity.
        NamedEntityMap.put("nang", new String(new int[]{0x2220, 0x20D2}, 0, 2));

        NamedEntityMap.put("nap", new String(Character.toChars(0x2249)));

        // Same two-code-point form as line 97. Both parts are at or below 0xFFFF, so the value has
        // length() 2 and two code points.
        NamedEntityMap.put("napE", new String(new int[]{0x2A70, 0x338}, 0, 2));

        NamedEntityMap.put("napid", new String(new int[]{0x224B, 0x338}, 0, 2));

        NamedEntityMap.put("napos", new String(Character.toChars(0x149)));

        NamedEntityMap.put("napprox", new String(Character.toChars(0x2249)));

        NamedEntityMap.put("natur", new String(Character.toChars(0x266E)));

        NamedEntityMap.put("natural", new String(Character.toChars(0x266E)));

        NamedEntityMap.put("naturals", new String(Character.toChars(0x2115)));

        // "nbsp" is put twice with equal values, so only one entry results. "NonBreakingSpace" on
        // line 273 maps to the same value.
        NamedEntityMap.put("nbsp", new String(Character.toChars(0xA0)));

        NamedEntityMap.put("nbsp", new String(Character.toChars(0xA0)));

        NamedEntityMap.put("nbump", new String(new int[]{0x224E, 0x338}, 0, 2));

        NamedEntityMap.put("nbumpe", new String(new int[]{0x224F, 0x338}, 0, 2));

        NamedEntityMap.put("ncap", new String(Character.toChars(0x2A43)));

        NamedEntityMap.put("Ncaron", new String(Character.toChars(0x147)));

        NamedEntityMap.put("ncaron", new String(Character.toChars(0x148)));

        NamedEntityMap.put("Ncedil", new String(Character.toChars(0x145)));

        NamedEntityMap.put("ncedil", new String(Character.toChars(0x146)));

        NamedEntityMap.put("ncong", new String(Character.toChars(0x2247)));

        NamedEntityMap.put("ncongdot", new String(new int[]{0x2A6D, 0x338}, 0, 2));

        NamedEntityMap.put("ncup", new String(Character.toChars(0x2A42)));

        NamedEntityMap.put("Ncy", new String(Character.toChars(0x41D)));

        NamedEntityMap.put("ncy", new String(Character.toChars(0x43D)));

        NamedEntityMap.put("ndash", new String(Character.toChars(0x2013)));

        NamedEntityMap.put("ne", new String(Character.toChars(0x2260)));

        NamedEntityMap.put("nearhk", new String(Character.toChars(0x2924)));

        NamedEntityMap.put("neArr", new String(Character.toChars(0x21D7)));

        NamedEntityMap.put("nearr", new String(Character.toChars(0x2197)));

        NamedEntityMap.put("nearrow", new String(Character.toChars(0x2197)));

        NamedEntityMap.put("nedot", new String(new int[]{0x2250, 0x338}, 0, 2));

        // "NegativeMediumSpace", "NegativeThickSpace", "NegativeThinSpace",
        // "NegativeVeryThinSpace" and "ZeroWidthSpace" (line 2273) all share a single one-char
        // value.
        NamedEntityMap.put("NegativeMediumSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("NegativeThickSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("NegativeThinSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("NegativeVeryThinSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("nequiv", new String(Character.toChars(0x2262)));

        NamedEntityMap.put("nesear", new String(Character.toChars(0x2928)));

        NamedEntityMap.put("nesim", new String(new int[]{0x2242, 0x338}, 0, 2));

        NamedEntityMap.put("NestedGreaterGreater", new String(Character.toChars(0x226B)));

        NamedEntityMap.put("NestedLessLess", new String(Character.toChars(0x226A)));

        // This value is one char below 0x20, a control character. "Tab" on line 1653 is the other
        // such entry here.
        NamedEntityMap.put("NewLine", new String(Character.toChars(0xA)));

        NamedEntityMap.put("nexist", new String(Character.toChars(0x2204)));

        NamedEntityMap.put("nexists", new String(Character.toChars(0x2204)));

        NamedEntityMap.put("Nfr", new String(Character.toChars(0x1D511)));

        NamedEntityMap.put("nfr", new String(Character.toChars(0x1D52B)));

        // "ngE" and "ngeqq" (line 191) hold equal two-code-point values built as separate objects,
        // so they are equal by equals but not by ==.
        NamedEntityMap.put("ngE", new String(new int[]{0x2267, 0x338}, 0, 2));

        NamedEntityMap.put("nge", new String(Character.toChars(0x2271)));

        NamedEntityMap.put("ngeq", new String(Character.toChars(0x2271)));

        NamedEntityMap.put("ngeqq", new String(new int[]{0x2267, 0x338}, 0, 2));

        // "ngeqslant" and "nges" (line 195) share one two-code-point value, as do
        // "NotGreaterSlantEqual" (line 309).
        NamedEntityMap.put("ngeqslant", new String(new int[]{0x2A7E, 0x338}, 0, 2));

        NamedEntityMap.put("nges", new String(new int[]{0x2A7E, 0x338}, 0, 2));

        NamedEntityMap.put("nGg", new String(new int[]{0x22D9, 0x338}, 0, 2));

        NamedEntityMap.put("ngsim", new String(Character.toChars(0x2275)));

        // "nGt" and "nGtv" (line 207) share the same first code point and differ only in the
        // second. Code that looks only at the first char of a value cannot tell them apart.
        NamedEntityMap.put("nGt", new String(new int[]{0x226B, 0x20D2}, 0, 2));

        // "ngt", "ngtr" (line 205) and "NotGreater" (line 299) map to the same single char.
        NamedEntityMap.put("ngt", new String(Character.toChars(0x226F)));

        NamedEntityMap.put("ngtr", new String(Character.toChars(0x226F)));

        NamedEntityMap.put("nGtv", new String(new int[]{0x226B, 0x338}, 0, 2));

        NamedEntityMap.put("nhArr", new String(Character.toChars(0x21CE)));

        NamedEntityMap.put("nharr", new String(Character.toChars(0x21AE)));

        NamedEntityMap.put("nhpar", new String(Character.toChars(0x2AF2)));

        NamedEntityMap.put("ni", new String(Character.toChars(0x220B)));

        NamedEntityMap.put("nis", new String(Character.toChars(0x22FC)));

        NamedEntityMap.put("nisd", new String(Character.toChars(0x22FA)));

        NamedEntityMap.put("niv", new String(Character.toChars(0x220B)));

        NamedEntityMap.put("NJcy", new String(Character.toChars(0x40A)));

        NamedEntityMap.put("njcy", new String(Character.toChars(0x45A)));

        NamedEntityMap.put("nlArr", new String(Character.toChars(0x21CD)));

        NamedEntityMap.put("nlarr", new String(Character.toChars(0x219A)));

        NamedEntityMap.put("nldr", new String(Character.toChars(0x2025)));

        // "nlE", "nleqq" (line 247) and "NotGreaterFullEqual"-style names follow the same pattern
        // as lines 185–191: several keys with one two-code-point value.
        NamedEntityMap.put("nlE", new String(new int[]{0x2266, 0x338}, 0, 2));

        NamedEntityMap.put("nle", new String(Character.toChars(0x2270)));

        NamedEntityMap.put("nLeftarrow", new String(Character.toChars(0x21CD)));

        NamedEntityMap.put("nleftarrow", new String(Character.toChars(0x219A)));

        NamedEntityMap.put("nLeftrightarrow", new String(Character.toChars(0x21CE)));

        NamedEntityMap.put("nleftrightarrow", new String(Character.toChars(0x21AE)));

        NamedEntityMap.put("nleq", new String(Character.toChars(0x2270)));

        NamedEntityMap.put("nleqq", new String(new int[]{0x2266, 0x338}, 0, 2));

        NamedEntityMap.put("nleqslant", new String(new int[]{0x2A7D, 0x338}, 0, 2));

        NamedEntityMap.put("nles", new String(new int[]{0x2A7D, 0x338}, 0, 2));

        NamedEntityMap.put("nless", new String(Character.toChars(0x226E)));

        NamedEntityMap.put("nLl", new String(new int[]{0x22D8, 0x338}, 0, 2));

        NamedEntityMap.put("nlsim", new String(Character.toChars(0x2274)));

        // "nLt" and "nLtv" (line 267) differ only in their second code point, the same situation
        // as "nGt" and "nGtv" above.
        NamedEntityMap.put("nLt", new String(new int[]{0x226A, 0x20D2}, 0, 2));

        NamedEntityMap.put("nlt", new String(Character.toChars(0x226E)));

        NamedEntityMap.put("nltri", new String(Character.toChars(0x22EA)));

        NamedEntityMap.put("nltrie", new String(Character.toChars(0x22EC)));

        NamedEntityMap.put("nLtv", new String(new int[]{0x226A, 0x338}, 0, 2));

        NamedEntityMap.put("nmid", new String(Character.toChars(0x2224)));

        NamedEntityMap.put("NoBreak", new String(Character.toChars(0x2060)));

        NamedEntityMap.put("NonBreakingSpace", new String(Character.toChars(0xA0)));

        // "Nopf" is one char, while "nopf" on the next put is a surrogate pair of length 2. The
        // two names differ only in case.
        NamedEntityMap.put("Nopf", new String(Character.toChars(0x2115)));

        NamedEntityMap.put("nopf", new String(Character.toChars(0x1D55F)));

        // "Not" is a separate key from "not" on the next two lines. Only "not" is repeated, and
        // the repeat does not change it.
        NamedEntityMap.put("Not", new String(Character.toChars(0x2AEC)));

        // "not" appears twice with equal values, so there is one entry. It is unrelated to "Not"
        // on line 279 apart from the spelling.
        NamedEntityMap.put("not", new String(Character.toChars(0xAC)));

        NamedEntityMap.put("not", new String(Character.toChars(0xAC)));

        NamedEntityMap.put("NotCongruent", new String(Character.toChars(0x2262)));

        NamedEntityMap.put("NotCupCap", new String(Character.toChars(0x226D)));

        NamedEntityMap.put("NotDoubleVerticalBar", new String(Character.toChars(0x2226)));

        NamedEntityMap.put("NotElement", new String(Character.toChars(0x2209)));

        NamedEntityMap.put("NotEqual", new String(Character.toChars(0x2260)));

        // "NotEqualTilde" and "nesim" (line 169) share one two-code-point value.
        NamedEntityMap.put("NotEqualTilde", new String(new int[]{0x2242, 0x338}, 0, 2));

        NamedEntityMap.put("NotExists", new String(Character.toChars(0x2204)));

        NamedEntityMap.put("NotGreater", new String(Character.toChars(0x226F)));

        NamedEntityMap.put("NotGreaterEqual", new String(Character.toChars(0x2271)));

        NamedEntityMap.put("NotGreaterFullEqual", new String(new int[]{0x2267, 0x338}, 0, 2));

        NamedEntityMap.put("NotGreaterGreater", new String(new int[]{0x226B, 0x338}, 0, 2));

        NamedEntityMap.put("NotGreaterLess", new String(Character.toChars(0x2279)));

        NamedEntityMap.put("NotGreaterSlantEqual", new String(new int[]{0x2A7E, 0x338}, 0, 2));

        NamedEntityMap.put("NotGreaterTilde", new String(Character.toChars(0x2275)));

        NamedEntityMap.put("NotHumpDownHump", new String(new int[]{0x224E, 0x338}, 0, 2));

        NamedEntityMap.put("NotHumpEqual", new String(new int[]{0x224F, 0x338}, 0, 2));

        NamedEntityMap.put("notin", new String(Character.toChars(0x2209)));

        NamedEntityMap.put("notindot", new String(new int[]{0x22F5, 0x338}, 0, 2));

        NamedEntityMap.put("notinE", new String(new int[]{0x22F9, 0x338}, 0, 2));

        NamedEntityMap.put("notinva", new String(Character.toChars(0x2209)));

        NamedEntityMap.put("notinvb", new String(Character.toChars(0x22F7)));

        NamedEntityMap.put("notinvc", new String(Character.toChars(0x22F6)));

        NamedEntityMap.put("NotLeftTriangle", new String(Character.toChars(0x22EA)));

        NamedEntityMap.put("NotLeftTriangleBar", new String(new int[]{0x29CF, 0x338}, 0, 2));

        NamedEntityMap.put("NotLeftTriangleEqual", new String(Character.toChars(0x22EC)));

        NamedEntityMap.put("NotLess", new String(Character.toChars(0x226E)));

        NamedEntityMap.put("NotLessEqual", new String(Character.toChars(0x2270)));

        NamedEntityMap.put("NotLessGreater", new String(Character.toChars(0x2278)));

        NamedEntityMap.put("NotLessLess", new String(new int[]{0x226A, 0x338}, 0, 2));

        NamedEntityMap.put("NotLessSlantEqual", new String(new int[]{0x2A7D, 0x338}, 0, 2));

        NamedEntityMap.put("NotLessTilde", new String(Character.toChars(0x2274)));

        NamedEntityMap.put("NotNestedGreaterGreater", new String(new int[]{0x2AA2, 0x338}, 0, 2));

        NamedEntityMap.put("NotNestedLessLess", new String(new int[]{0x2AA1, 0x338}, 0, 2));

        NamedEntityMap.put("notni", new String(Character.toChars(0x220C)));

        NamedEntityMap.put("notniva", new String(Character.toChars(0x220C)));

        NamedEntityMap.put("notnivb", new String(Character.toChars(0x22FE)));

        NamedEntityMap.put("notnivc", new String(Character.toChars(0x22FD)));

        NamedEntityMap.put("NotPrecedes", new String(Character.toChars(0x2280)));

        NamedEntityMap.put("NotPrecedesEqual", new String(new int[]{0x2AAF, 0x338}, 0, 2));

        NamedEntityMap.put("NotPrecedesSlantEqual", new String(Character.toChars(0x22E0)));

        NamedEntityMap.put("NotReverseElement", new String(Character.toChars(0x220C)));

        NamedEntityMap.put("NotRightTriangle", new String(Character.toChars(0x22EB)));

        NamedEntityMap.put("NotRightTriangleBar", new String(new int[]{0x29D0, 0x338}, 0, 2));

        NamedEntityMap.put("NotRightTriangleEqual", new String(Character.toChars(0x22ED)));

        NamedEntityMap.put("NotSquareSubset", new String(new int[]{0x228F, 0x338}, 0, 2));

        NamedEntityMap.put("NotSquareSubsetEqual", new String(Character.toChars(0x22E2)));

        NamedEntityMap.put("NotSquareSuperset", new String(new int[]{0x2290, 0x338}, 0, 2));

        NamedEntityMap.put("NotSquareSupersetEqual", new String(Character.toChars(0x22E3)));

        // "NotSubset", "nsubset" (line 477) and "vnsub" (line 2089) hold equal two-code-point
        // values. Removing any one of those lines leaves the other two names working.
        NamedEntityMap.put("NotSubset", new String(new int[]{0x2282, 0x20D2}, 0, 2));

        NamedEntityMap.put("NotSubsetEqual", new String(Character.toChars(0x2288)));

        NamedEntityMap.put("NotSucceeds", new String(Character.toChars(0x2281)));

        NamedEntityMap.put("NotSucceedsEqual", new String(new int[]{0x2AB0, 0x338}, 0, 2));

        NamedEntityMap.put("NotSucceedsSlantEqual", new String(Character.toChars(0x22E1)));

        NamedEntityMap.put("NotSucceedsTilde", new String(new int[]{0x227F, 0x338}, 0, 2));

        // "NotSuperset", "nsupset" (line 493) and "vnsup" (line 2091) are the matching set for the
        // superset names.
        NamedEntityMap.put("NotSuperset", new String(new int[]{0x2283, 0x20D2}, 0, 2));

        NamedEntityMap.put("NotSupersetEqual", new String(Character.toChars(0x2289)));

        NamedEntityMap.put("NotTilde", new String(Character.toChars(0x2241)));

        NamedEntityMap.put("NotTildeEqual", new String(Character.toChars(0x2244)));

        NamedEntityMap.put("NotTildeFullEqual", new String(Character.toChars(0x2247)));

        NamedEntityMap.put("NotTildeTilde", new String(Character.toChars(0x2249)));

        NamedEntityMap.put("NotVerticalBar", new String(Character.toChars(0x2224)));

        NamedEntityMap.put("npar", new String(Character.toChars(0x2226)));

        NamedEntityMap.put("nparallel", new String(Character.toChars(0x2226)));

        // This two-code-point value uses a different second code point from the other pairs in
        // this table. It is still built with count 2, so both code points are kept.
        NamedEntityMap.put("nparsl", new String(new int[]{0x2AFD, 0x20E5}, 0, 2));

        NamedEntityMap.put("npart", new String(new int[]{0x2202, 0x338}, 0, 2));

        NamedEntityMap.put("npolint", new String(Character.toChars(0x2A14)));

        NamedEntityMap.put("npr", new String(Character.toChars(0x2280)));

        NamedEntityMap.put("nprcue", new String(Character.toChars(0x22E0)));

        NamedEntityMap.put("npre", new String(new int[]{0x2AAF, 0x338}, 0, 2));

        NamedEntityMap.put("nprec", new String(Character.toChars(0x2280)));

        NamedEntityMap.put("npreceq", new String(new int[]{0x2AAF, 0x338}, 0, 2));

        NamedEntityMap.put("nrArr", new String(Character.toChars(0x21CF)));

        NamedEntityMap.put("nrarr", new String(Character.toChars(0x219B)));

        NamedEntityMap.put("nrarrc", new String(new int[]{0x2933, 0x338}, 0, 2));

        NamedEntityMap.put("nrarrw", new String(new int[]{0x219D, 0x338}, 0, 2));

        NamedEntityMap.put("nRightarrow", new String(Character.toChars(0x21CF)));

        NamedEntityMap.put("nrightarrow", new String(Character.toChars(0x219B)));

        NamedEntityMap.put("nrtri", new String(Character.toChars(0x22EB)));

        NamedEntityMap.put("nrtrie", new String(Character.toChars(0x22ED)));

        NamedEntityMap.put("nsc", new String(Character.toChars(0x2281)));

        NamedEntityMap.put("nsccue", new String(Character.toChars(0x22E1)));

        NamedEntityMap.put("nsce", new String(new int[]{0x2AB0, 0x338}, 0, 2));

        // 0x1D4A9 becomes 0xD835 0xDCA9. 0x1D4A9 − 0x10000 = 0xD4A9, its top bits give 0x35 and
        // its low ten bits 0xA9. This is the smallest supplementary value in the method.
        NamedEntityMap.put("Nscr", new String(Character.toChars(0x1D4A9)));

        // The lowercase form is also above 0xFFFF, so both "Nscr" and "nscr" are length 2.
        NamedEntityMap.put("nscr", new String(Character.toChars(0x1D4C3)));

        NamedEntityMap.put("nshortmid", new String(Character.toChars(0x2224)));

        NamedEntityMap.put("nshortparallel", new String(Character.toChars(0x2226)));

        NamedEntityMap.put("nsim", new String(Character.toChars(0x2241)));

        NamedEntityMap.put("nsime", new String(Character.toChars(0x2244)));

        NamedEntityMap.put("nsimeq", new String(Character.toChars(0x2244)));

        NamedEntityMap.put("nsmid", new String(Character.toChars(0x2224)));

        NamedEntityMap.put("nspar", new String(Character.toChars(0x2226)));

        NamedEntityMap.put("nsqsube", new String(Character.toChars(0x22E2)));

        NamedEntityMap.put("nsqsupe", new String(Character.toChars(0x22E3)));

        NamedEntityMap.put("nsub", new String(Character.toChars(0x2284)));

        // "nsubE" and "nsubseteqq" (line 481) share one two-code-point value.
        NamedEntityMap.put("nsubE", new String(new int[]{0x2AC5, 0x338}, 0, 2));

        NamedEntityMap.put("nsube", new String(Character.toChars(0x2288)));

        NamedEntityMap.put("nsubset", new String(new int[]{0x2282, 0x20D2}, 0, 2));

        NamedEntityMap.put("nsubseteq", new String(Character.toChars(0x2288)));

        NamedEntityMap.put("nsubseteqq", new String(new int[]{0x2AC5, 0x338}, 0, 2));

        NamedEntityMap.put("nsucc", new String(Character.toChars(0x2281)));

        NamedEntityMap.put("nsucceq", new String(new int[]{0x2AB0, 0x338}, 0, 2));

        NamedEntityMap.put("nsup", new String(Character.toChars(0x2285)));

        // "nsupE" and "nsupseteqq" (line 497) share one two-code-point value.
        NamedEntityMap.put("nsupE", new String(new int[]{0x2AC6, 0x338}, 0, 2));

        NamedEntityMap.put("nsupe", new String(Character.toChars(0x2289)));

        NamedEntityMap.put("nsupset", new String(new int[]{0x2283, 0x20D2}, 0, 2));

        NamedEntityMap.put("nsupseteq", new String(Character.toChars(0x2289)));

        NamedEntityMap.put("nsupseteqq", new String(new int[]{0x2AC6, 0x338}, 0, 2));

        NamedEntityMap.put("ntgl", new String(Character.toChars(0x2279)));

        // "Ntilde" is put twice with equal values, so one entry results. "ntilde" below behaves
        // the same way, and the two keys stay separate by case.
        NamedEntityMap.put("Ntilde", new String(Character.toChars(0xD1)));

        NamedEntityMap.put("Ntilde", new String(Character.toChars(0xD1)));

        NamedEntityMap.put("ntilde", new String(Character.toChars(0xF1)));

        NamedEntityMap.put("ntilde", new String(Character.toChars(0xF1)));

        NamedEntityMap.put("ntlg", new String(Character.toChars(0x2278)));

        NamedEntityMap.put("ntriangleleft", new String(Character.toChars(0x22EA)));

        NamedEntityMap.put("ntrianglelefteq", new String(Character.toChars(0x22EC)));

        NamedEntityMap.put("ntriangleright", new String(Character.toChars(0x22EB)));

        NamedEntityMap.put("ntrianglerighteq", new String(Character.toChars(0x22ED)));

        NamedEntityMap.put("Nu", new String(Character.toChars(0x39D)));

        NamedEntityMap.put("nu", new String(Character.toChars(0x3BD)));

        NamedEntityMap.put("num", new String(Character.toChars(0x23)));

        NamedEntityMap.put("numero", new String(Character.toChars(0x2116)));

        NamedEntityMap.put("numsp", new String(Character.toChars(0x2007)));

        // Each "nv…" entry built from an int[] pairs a base code point with the same second code
        // point. Each such value is length 2 and two code points, even when the base is a single
        // ASCII char, as in "nvgt" and "nvlt".
        NamedEntityMap.put("nvap", new String(new int[]{0x224D, 0x20D2}, 0, 2));

        NamedEntityMap.put("nVDash", new String(Character.toChars(0x22AF)));

        NamedEntityMap.put("nVdash", new String(Character.toChars(0x22AE)));

        NamedEntityMap.put("nvDash", new String(Character.toChars(0x22AD)));

        NamedEntityMap.put("nvdash", new String(Character.toChars(0x22AC)));

        NamedEntityMap.put("nvge", new String(new int[]{0x2265, 0x20D2}, 0, 2));

        // The base code point here is below 0x80, so the result is an ASCII char followed by a
        // second code point. A check that only reads the first char sees plain ASCII.
        NamedEntityMap.put("nvgt", new String(new int[]{0x3E, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvHarr", new String(Character.toChars(0x2904)));

        NamedEntityMap.put("nvinfin", new String(Character.toChars(0x29DE)));

        NamedEntityMap.put("nvlArr", new String(Character.toChars(0x2902)));

        NamedEntityMap.put("nvle", new String(new int[]{0x2264, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvlt", new String(new int[]{0x3C, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvltrie", new String(new int[]{0x22B4, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvrArr", new String(Character.toChars(0x2903)));

        NamedEntityMap.put("nvrtrie", new String(new int[]{0x22B5, 0x20D2}, 0, 2));

        NamedEntityMap.put("nvsim", new String(new int[]{0x223C, 0x20D2}, 0, 2));

        NamedEntityMap.put("nwarhk", new String(Character.toChars(0x2923)));

        NamedEntityMap.put("nwArr", new String(Character.toChars(0x21D6)));

        NamedEntityMap.put("nwarr", new String(Character.toChars(0x2196)));

        NamedEntityMap.put("nwarrow", new String(Character.toChars(0x2196)));

        NamedEntityMap.put("nwnear", new String(Character.toChars(0x2927)));

        // "Oacute" and "oacute" are each put twice with equal values, giving two entries in all.
        NamedEntityMap.put("Oacute", new String(Character.toChars(0xD3)));

        NamedEntityMap.put("Oacute", new String(Character.toChars(0xD3)));

        NamedEntityMap.put("oacute", new String(Character.toChars(0xF3)));

        NamedEntityMap.put("oacute", new String(Character.toChars(0xF3)));

        NamedEntityMap.put("oast", new String(Character.toChars(0x229B)));

        NamedEntityMap.put("ocir", new String(Character.toChars(0x229A)));

        NamedEntityMap.put("Ocirc", new String(Character.toChars(0xD4)));

        NamedEntityMap.put("Ocirc", new String(Character.toChars(0xD4)));

        NamedEntityMap.put("ocirc", new String(Character.toChars(0xF4)));

        NamedEntityMap.put("ocirc", new String(Character.toChars(0xF4)));

        NamedEntityMap.put("Ocy", new String(Character.toChars(0x41E)));

        NamedEntityMap.put("ocy", new String(Character.toChars(0x43E)));

        NamedEntityMap.put("odash", new String(Character.toChars(0x229D)));

        NamedEntityMap.put("Odblac", new String(Character.toChars(0x150)));

        NamedEntityMap.put("odblac", new String(Character.toChars(0x151)));

        NamedEntityMap.put("odiv", new String(Character.toChars(0x2A38)));

        NamedEntityMap.put("odot", new String(Character.toChars(0x2299)));

        NamedEntityMap.put("odsold", new String(Character.toChars(0x29BC)));

        NamedEntityMap.put("OElig", new String(Character.toChars(0x152)));

        NamedEntityMap.put("oelig", new String(Character.toChars(0x153)));

        NamedEntityMap.put("ofcir", new String(Character.toChars(0x29BF)));

        NamedEntityMap.put("Ofr", new String(Character.toChars(0x1D512)));

        NamedEntityMap.put("ofr", new String(Character.toChars(0x1D52C)));

        NamedEntityMap.put("ogon", new String(Character.toChars(0x2DB)));

        NamedEntityMap.put("Ograve", new String(Character.toChars(0xD2)));

        NamedEntityMap.put("Ograve", new String(Character.toChars(0xD2)));

        NamedEntityMap.put("ograve", new String(Character.toChars(0xF2)));

        NamedEntityMap.put("ograve", new String(Character.toChars(0xF2)));

        NamedEntityMap.put("ogt", new String(Character.toChars(0x29C1)));

        NamedEntityMap.put("ohbar", new String(Character.toChars(0x29B5)));

        // "ohm" and "Omega" (line 649) map to the same value, so the value alone does not say
        // which name was used.
        NamedEntityMap.put("ohm", new String(Character.toChars(0x3A9)));

        NamedEntityMap.put("oint", new String(Character.toChars(0x222E)));

        NamedEntityMap.put("olarr", new String(Character.toChars(0x21BA)));

        NamedEntityMap.put("olcir", new String(Character.toChars(0x29BE)));

        NamedEntityMap.put("olcross", new String(Character.toChars(0x29BB)));

        NamedEntityMap.put("oline", new String(Character.toChars(0x203E)));

        NamedEntityMap.put("olt", new String(Character.toChars(0x29C0)));

        NamedEntityMap.put("Omacr", new String(Character.toChars(0x14C)));

        NamedEntityMap.put("omacr", new String(Character.toChars(0x14D)));

        NamedEntityMap.put("Omega", new String(Character.toChars(0x3A9)));

        NamedEntityMap.put("omega", new String(Character.toChars(0x3C9)));

        NamedEntityMap.put("Omicron", new String(Character.toChars(0x39F)));

        NamedEntityMap.put("omicron", new String(Character.toChars(0x3BF)));

        NamedEntityMap.put("omid", new String(Character.toChars(0x29B6)));

        NamedEntityMap.put("ominus", new String(Character.toChars(0x2296)));

        NamedEntityMap.put("Oopf", new String(Character.toChars(0x1D546)));

        NamedEntityMap.put("oopf", new String(Character.toChars(0x1D560)));

        NamedEntityMap.put("opar", new String(Character.toChars(0x29B7)));

        NamedEntityMap.put("OpenCurlyDoubleQuote", new String(Character.toChars(0x201C)));

        NamedEntityMap.put("OpenCurlyQuote", new String(Character.toChars(0x2018)));

        NamedEntityMap.put("operp", new String(Character.toChars(0x29B9)));

        NamedEntityMap.put("oplus", new String(Character.toChars(0x2295)));

        NamedEntityMap.put("Or", new String(Character.toChars(0x2A54)));

        NamedEntityMap.put("or", new String(Character.toChars(0x2228)));

        NamedEntityMap.put("orarr", new String(Character.toChars(0x21BB)));

        NamedEntityMap.put("ord", new String(Character.toChars(0x2A5D)));

        NamedEntityMap.put("order", new String(Character.toChars(0x2134)));

        NamedEntityMap.put("orderof", new String(Character.toChars(0x2134)));

        NamedEntityMap.put("ordf", new String(Character.toChars(0xAA)));

        NamedEntityMap.put("ordf", new String(Character.toChars(0xAA)));

        NamedEntityMap.put("ordm", new String(Character.toChars(0xBA)));

        NamedEntityMap.put("ordm", new String(Character.toChars(0xBA)));

        NamedEntityMap.put("origof", new String(Character.toChars(0x22B6)));

        NamedEntityMap.put("oror", new String(Character.toChars(0x2A56)));

        NamedEntityMap.put("orslope", new String(Character.toChars(0x2A57)));

        NamedEntityMap.put("orv", new String(Character.toChars(0x2A5B)));

        // "oS" mixes case within the key, and lookups must match that exactly.
        NamedEntityMap.put("oS", new String(Character.toChars(0x24C8)));

        // "Oscr" is a surrogate pair of length 2, while "oscr" on line 707 is a single char equal
        // to the value of "order" and "orderof".
        NamedEntityMap.put("Oscr", new String(Character.toChars(0x1D4AA)));

        NamedEntityMap.put("oscr", new String(Character.toChars(0x2134)));

        NamedEntityMap.put("Oslash", new String(Character.toChars(0xD8)));

        NamedEntityMap.put("Oslash", new String(Character.toChars(0xD8)));

        NamedEntityMap.put("oslash", new String(Character.toChars(0xF8)));

        NamedEntityMap.put("oslash", new String(Character.toChars(0xF8)));

        NamedEntityMap.put("osol", new String(Character.toChars(0x2298)));

        NamedEntityMap.put("Otilde", new String(Character.toChars(0xD5)));

        NamedEntityMap.put("Otilde", new String(Character.toChars(0xD5)));

        NamedEntityMap.put("otilde", new String(Character.toChars(0xF5)));

        NamedEntityMap.put("otilde", new String(Character.toChars(0xF5)));

        NamedEntityMap.put("Otimes", new String(Character.toChars(0x2A37)));

        NamedEntityMap.put("otimes", new String(Character.toChars(0x2297)));

        NamedEntityMap.put("otimesas", new String(Character.toChars(0x2A36)));

        NamedEntityMap.put("Ouml", new String(Character.toChars(0xD6)));

        NamedEntityMap.put("Ouml", new String(Character.toChars(0xD6)));

        NamedEntityMap.put("ouml", new String(Character.toChars(0xF6)));

        NamedEntityMap.put("ouml", new String(Character.toChars(0xF6)));

        NamedEntityMap.put("ovbar", new String(Character.toChars(0x233D)));

        NamedEntityMap.put("OverBar", new String(Character.toChars(0x203E)));

        NamedEntityMap.put("OverBrace", new String(Character.toChars(0x23DE)));

        NamedEntityMap.put("OverBracket", new String(Character.toChars(0x23B4)));

        NamedEntityMap.put("OverParenthesis", new String(Character.toChars(0x23DC)));

        NamedEntityMap.put("par", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("para", new String(Character.toChars(0xB6)));

        NamedEntityMap.put("para", new String(Character.toChars(0xB6)));

        NamedEntityMap.put("parallel", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("parsim", new String(Character.toChars(0x2AF3)));

        NamedEntityMap.put("parsl", new String(Character.toChars(0x2AFD)));

        NamedEntityMap.put("part", new String(Character.toChars(0x2202)));

        NamedEntityMap.put("PartialD", new String(Character.toChars(0x2202)));

        NamedEntityMap.put("Pcy", new String(Character.toChars(0x41F)));

        NamedEntityMap.put("pcy", new String(Character.toChars(0x43F)));

        NamedEntityMap.put("percnt", new String(Character.toChars(0x25)));

        NamedEntityMap.put("period", new String(Character.toChars(0x2E)));

        NamedEntityMap.put("permil", new String(Character.toChars(0x2030)));

        NamedEntityMap.put("perp", new String(Character.toChars(0x22A5)));

        NamedEntityMap.put("pertenk", new String(Character.toChars(0x2031)));

        NamedEntityMap.put("Pfr", new String(Character.toChars(0x1D513)));

        NamedEntityMap.put("pfr", new String(Character.toChars(0x1D52D)));

        NamedEntityMap.put("Phi", new String(Character.toChars(0x3A6)));

        NamedEntityMap.put("phi", new String(Character.toChars(0x3C6)));

        NamedEntityMap.put("phiv", new String(Character.toChars(0x3D5)));

        NamedEntityMap.put("phmmat", new String(Character.toChars(0x2133)));

        NamedEntityMap.put("phone", new String(Character.toChars(0x260E)));

        NamedEntityMap.put("Pi", new String(Character.toChars(0x3A0)));

        NamedEntityMap.put("pi", new String(Character.toChars(0x3C0)));

        NamedEntityMap.put("pitchfork", new String(Character.toChars(0x22D4)));

        NamedEntityMap.put("piv", new String(Character.toChars(0x3D6)));

        NamedEntityMap.put("planck", new String(Character.toChars(0x210F)));

        NamedEntityMap.put("planckh", new String(Character.toChars(0x210E)));

        NamedEntityMap.put("plankv", new String(Character.toChars(0x210F)));

        NamedEntityMap.put("plus", new String(Character.toChars(0x2B)));

        NamedEntityMap.put("plusacir", new String(Character.toChars(0x2A23)));

        NamedEntityMap.put("plusb", new String(Character.toChars(0x229E)));

        NamedEntityMap.put("pluscir", new String(Character.toChars(0x2A22)));

        NamedEntityMap.put("plusdo", new String(Character.toChars(0x2214)));

        NamedEntityMap.put("plusdu", new String(Character.toChars(0x2A25)));

        NamedEntityMap.put("pluse", new String(Character.toChars(0x2A72)));

        // "PlusMinus", "plusmn" (put twice) and "pm" (line 833) all map to one value.
        NamedEntityMap.put("PlusMinus", new String(Character.toChars(0xB1)));

        NamedEntityMap.put("plusmn", new String(Character.toChars(0xB1)));

        NamedEntityMap.put("plusmn", new String(Character.toChars(0xB1)));

        NamedEntityMap.put("plussim", new String(Character.toChars(0x2A26)));

        NamedEntityMap.put("plustwo", new String(Character.toChars(0x2A27)));

        NamedEntityMap.put("pm", new String(Character.toChars(0xB1)));

        NamedEntityMap.put("Poincareplane", new String(Character.toChars(0x210C)));

        NamedEntityMap.put("pointint", new String(Character.toChars(0x2A15)));

        NamedEntityMap.put("Popf", new String(Character.toChars(0x2119)));

        NamedEntityMap.put("popf", new String(Character.toChars(0x1D561)));

        NamedEntityMap.put("pound", new String(Character.toChars(0xA3)));

        NamedEntityMap.put("pound", new String(Character.toChars(0xA3)));

        NamedEntityMap.put("Pr", new String(Character.toChars(0x2ABB)));

        NamedEntityMap.put("pr", new String(Character.toChars(0x227A)));

        NamedEntityMap.put("prap", new String(Character.toChars(0x2AB7)));

        NamedEntityMap.put("prcue", new String(Character.toChars(0x227C)));

        NamedEntityMap.put("prE", new String(Character.toChars(0x2AB3)));

        NamedEntityMap.put("pre", new String(Character.toChars(0x2AAF)));

        NamedEntityMap.put("prec", new String(Character.toChars(0x227A)));

        NamedEntityMap.put("precapprox", new String(Character.toChars(0x2AB7)));

        NamedEntityMap.put("preccurlyeq", new String(Character.toChars(0x227C)));

        NamedEntityMap.put("Precedes", new String(Character.toChars(0x227A)));

        NamedEntityMap.put("PrecedesEqual", new String(Character.toChars(0x2AAF)));

        NamedEntityMap.put("PrecedesSlantEqual", new String(Character.toChars(0x227C)));

        NamedEntityMap.put("PrecedesTilde", new String(Character.toChars(0x227E)));

        NamedEntityMap.put("preceq", new String(Character.toChars(0x2AAF)));

        NamedEntityMap.put("precnapprox", new String(Character.toChars(0x2AB9)));

        NamedEntityMap.put("precneqq", new String(Character.toChars(0x2AB5)));

        NamedEntityMap.put("precnsim", new String(Character.toChars(0x22E8)));

        NamedEntityMap.put("precsim", new String(Character.toChars(0x227E)));

        NamedEntityMap.put("Prime", new String(Character.toChars(0x2033)));

        NamedEntityMap.put("prime", new String(Character.toChars(0x2032)));

        NamedEntityMap.put("primes", new String(Character.toChars(0x2119)));

        NamedEntityMap.put("prnap", new String(Character.toChars(0x2AB9)));

        NamedEntityMap.put("prnE", new String(Character.toChars(0x2AB5)));

        NamedEntityMap.put("prnsim", new String(Character.toChars(0x22E8)));

        NamedEntityMap.put("prod", new String(Character.toChars(0x220F)));

        NamedEntityMap.put("Product", new String(Character.toChars(0x220F)));

        NamedEntityMap.put("profalar", new String(Character.toChars(0x232E)));

        NamedEntityMap.put("profline", new String(Character.toChars(0x2312)));

        NamedEntityMap.put("profsurf", new String(Character.toChars(0x2313)));

        NamedEntityMap.put("prop", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("Proportion", new String(Character.toChars(0x2237)));

        NamedEntityMap.put("Proportional", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("propto", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("prsim", new String(Character.toChars(0x227E)));

        NamedEntityMap.put("prurel", new String(Character.toChars(0x22B0)));

        NamedEntityMap.put("Pscr", new String(Character.toChars(0x1D4AB)));

        NamedEntityMap.put("pscr", new String(Character.toChars(0x1D4C5)));

        NamedEntityMap.put("Psi", new String(Character.toChars(0x3A8)));

        NamedEntityMap.put("psi", new String(Character.toChars(0x3C8)));

        NamedEntityMap.put("puncsp", new String(Character.toChars(0x2008)));

        NamedEntityMap.put("Qfr", new String(Character.toChars(0x1D514)));

        NamedEntityMap.put("qfr", new String(Character.toChars(0x1D52E)));

        NamedEntityMap.put("qint", new String(Character.toChars(0x2A0C)));

        NamedEntityMap.put("Qopf", new String(Character.toChars(0x211A)));

        NamedEntityMap.put("qopf", new String(Character.toChars(0x1D562)));

        NamedEntityMap.put("qprime", new String(Character.toChars(0x2057)));

        NamedEntityMap.put("Qscr", new String(Character.toChars(0x1D4AC)));

        NamedEntityMap.put("qscr", new String(Character.toChars(0x1D4C6)));

        NamedEntityMap.put("quaternions", new String(Character.toChars(0x210D)));

        NamedEntityMap.put("quatint", new String(Character.toChars(0x2A16)));

        NamedEntityMap.put("quest", new String(Character.toChars(0x3F)));

        NamedEntityMap.put("questeq", new String(Character.toChars(0x225F)));

        // "QUOT" and "quot" are each put twice. The four puts leave two entries with equal values
        // under two case-distinct keys.
        NamedEntityMap.put("QUOT", new String(Character.toChars(0x22)));

        NamedEntityMap.put("QUOT", new String(Character.toChars(0x22)));

        NamedEntityMap.put("quot", new String(Character.toChars(0x22)));

        NamedEntityMap.put("quot", new String(Character.toChars(0x22)));

        NamedEntityMap.put("rAarr", new String(Character.toChars(0x21DB)));

        // This two-code-point value uses another second code point, again with count 2 so that
        // both are kept.
        NamedEntityMap.put("race", new String(new int[]{0x223D, 0x331}, 0, 2));

        NamedEntityMap.put("Racute", new String(Character.toChars(0x154)));

        NamedEntityMap.put("racute", new String(Character.toChars(0x155)));

        NamedEntityMap.put("radic", new String(Character.toChars(0x221A)));

        NamedEntityMap.put("raemptyv", new String(Character.toChars(0x29B3)));

        NamedEntityMap.put("Rang", new String(Character.toChars(0x27EB)));

        NamedEntityMap.put("rang", new String(Character.toChars(0x27E9)));

        NamedEntityMap.put("rangd", new String(Character.toChars(0x2992)));

        NamedEntityMap.put("range", new String(Character.toChars(0x29A5)));

        NamedEntityMap.put("rangle", new String(Character.toChars(0x27E9)));

        NamedEntityMap.put("raquo", new String(Character.toChars(0xBB)));

        NamedEntityMap.put("raquo", new String(Character.toChars(0xBB)));

        NamedEntityMap.put("Rarr", new String(Character.toChars(0x21A0)));

        NamedEntityMap.put("rArr", new String(Character.toChars(0x21D2)));

        NamedEntityMap.put("rarr", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("rarrap", new String(Character.toChars(0x2975)));

        NamedEntityMap.put("rarrb", new String(Character.toChars(0x21E5)));

        NamedEntityMap.put("rarrbfs", new String(Character.toChars(0x2920)));

        NamedEntityMap.put("rarrc", new String(Character.toChars(0x2933)));

        NamedEntityMap.put("rarrfs", new String(Character.toChars(0x291E)));

        NamedEntityMap.put("rarrhk", new String(Character.toChars(0x21AA)));

        NamedEntityMap.put("rarrlp", new String(Character.toChars(0x21AC)));

        NamedEntityMap.put("rarrpl", new String(Character.toChars(0x2945)));

        NamedEntityMap.put("rarrsim", new String(Character.toChars(0x2974)));

        NamedEntityMap.put("Rarrtl", new String(Character.toChars(0x2916)));

        NamedEntityMap.put("rarrtl", new String(Character.toChars(0x21A3)));

        NamedEntityMap.put("rarrw", new String(Character.toChars(0x219D)));

        NamedEntityMap.put("rAtail", new String(Character.toChars(0x291C)));

        NamedEntityMap.put("ratail", new String(Character.toChars(0x291A)));

        NamedEntityMap.put("ratio", new String(Character.toChars(0x2236)));

        NamedEntityMap.put("rationals", new String(Character.toChars(0x211A)));

        NamedEntityMap.put("RBarr", new String(Character.toChars(0x2910)));

        NamedEntityMap.put("rBarr", new String(Character.toChars(0x290F)));

        NamedEntityMap.put("rbarr", new String(Character.toChars(0x290D)));

        NamedEntityMap.put("rbbrk", new String(Character.toChars(0x2773)));

        NamedEntityMap.put("rbrace", new String(Character.toChars(0x7D)));

        NamedEntityMap.put("rbrack", new String(Character.toChars(0x5D)));

        NamedEntityMap.put("rbrke", new String(Character.toChars(0x298C)));

        NamedEntityMap.put("rbrksld", new String(Character.toChars(0x298E)));

        NamedEntityMap.put("rbrkslu", new String(Character.toChars(0x2990)));

        NamedEntityMap.put("Rcaron", new String(Character.toChars(0x158)));

        NamedEntityMap.put("rcaron", new String(Character.toChars(0x159)));

        NamedEntityMap.put("Rcedil", new String(Character.toChars(0x156)));

        NamedEntityMap.put("rcedil", new String(Character.toChars(0x157)));

        NamedEntityMap.put("rceil", new String(Character.toChars(0x2309)));

        NamedEntityMap.put("rcub", new String(Character.toChars(0x7D)));

        NamedEntityMap.put("Rcy", new String(Character.toChars(0x420)));

        NamedEntityMap.put("rcy", new String(Character.toChars(0x440)));

        NamedEntityMap.put("rdca", new String(Character.toChars(0x2937)));

        NamedEntityMap.put("rdldhar", new String(Character.toChars(0x2969)));

        NamedEntityMap.put("rdquo", new String(Character.toChars(0x201D)));

        NamedEntityMap.put("rdquor", new String(Character.toChars(0x201D)));

        NamedEntityMap.put("rdsh", new String(Character.toChars(0x21B3)));

        NamedEntityMap.put("Re", new String(Character.toChars(0x211C)));

        NamedEntityMap.put("real", new String(Character.toChars(0x211C)));

        NamedEntityMap.put("realine", new String(Character.toChars(0x211B)));

        NamedEntityMap.put("realpart", new String(Character.toChars(0x211C)));

        NamedEntityMap.put("reals", new String(Character.toChars(0x211D)));

        NamedEntityMap.put("rect", new String(Character.toChars(0x25AD)));

        // "REG" and "reg" are each put twice, which again gives two entries with equal values.
        NamedEntityMap.put("REG", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("REG", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("reg", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("reg", new String(Character.toChars(0xAE)));

        NamedEntityMap.put("ReverseElement", new String(Character.toChars(0x220B)));

        NamedEntityMap.put("ReverseEquilibrium", new String(Character.toChars(0x21CB)));

        NamedEntityMap.put("ReverseUpEquilibrium", new String(Character.toChars(0x296F)));

        NamedEntityMap.put("rfisht", new String(Character.toChars(0x297D)));

        NamedEntityMap.put("rfloor", new String(Character.toChars(0x230B)));

        // "Rfr" is a single char shared with "Re", "real" and "realpart", while "rfr" on line 1099
        // is a surrogate pair.
        NamedEntityMap.put("Rfr", new String(Character.toChars(0x211C)));

        NamedEntityMap.put("rfr", new String(Character.toChars(0x1D52F)));

        NamedEntityMap.put("rHar", new String(Character.toChars(0x2964)));

        NamedEntityMap.put("rhard", new String(Character.toChars(0x21C1)));

        NamedEntityMap.put("rharu", new String(Character.toChars(0x21C0)));

        NamedEntityMap.put("rharul", new String(Character.toChars(0x296C)));

        NamedEntityMap.put("Rho", new String(Character.toChars(0x3A1)));

        NamedEntityMap.put("rho", new String(Character.toChars(0x3C1)));

        NamedEntityMap.put("rhov", new String(Character.toChars(0x3F1)));

        NamedEntityMap.put("RightAngleBracket", new String(Character.toChars(0x27E9)));

        NamedEntityMap.put("RightArrow", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("Rightarrow", new String(Character.toChars(0x21D2)));

        NamedEntityMap.put("rightarrow", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("RightArrowBar", new String(Character.toChars(0x21E5)));

        NamedEntityMap.put("RightArrowLeftArrow", new String(Character.toChars(0x21C4)));

        NamedEntityMap.put("rightarrowtail", new String(Character.toChars(0x21A3)));

        NamedEntityMap.put("RightCeiling", new String(Character.toChars(0x2309)));

        NamedEntityMap.put("RightDoubleBracket", new String(Character.toChars(0x27E7)));

        NamedEntityMap.put("RightDownTeeVector", new String(Character.toChars(0x295D)));

        NamedEntityMap.put("RightDownVector", new String(Character.toChars(0x21C2)));

        NamedEntityMap.put("RightDownVectorBar", new String(Character.toChars(0x2955)));

        NamedEntityMap.put("RightFloor", new String(Character.toChars(0x230B)));

        NamedEntityMap.put("rightharpoondown", new String(Character.toChars(0x21C1)));

        NamedEntityMap.put("rightharpoonup", new String(Character.toChars(0x21C0)));

        NamedEntityMap.put("rightleftarrows", new String(Character.toChars(0x21C4)));

        NamedEntityMap.put("rightleftharpoons", new String(Character.toChars(0x21CC)));

        NamedEntityMap.put("rightrightarrows", new String(Character.toChars(0x21C9)));

        NamedEntityMap.put("rightsquigarrow", new String(Character.toChars(0x219D)));

        NamedEntityMap.put("RightTee", new String(Character.toChars(0x22A2)));

        NamedEntityMap.put("RightTeeArrow", new String(Character.toChars(0x21A6)));

        NamedEntityMap.put("RightTeeVector", new String(Character.toChars(0x295B)));

        NamedEntityMap.put("rightthreetimes", new String(Character.toChars(0x22CC)));

        NamedEntityMap.put("RightTriangle", new String(Character.toChars(0x22B3)));

        NamedEntityMap.put("RightTriangleBar", new String(Character.toChars(0x29D0)));

        NamedEntityMap.put("RightTriangleEqual", new String(Character.toChars(0x22B5)));

        NamedEntityMap.put("RightUpDownVector", new String(Character.toChars(0x294F)));

        NamedEntityMap.put("RightUpTeeVector", new String(Character.toChars(0x295C)));

        NamedEntityMap.put("RightUpVector", new String(Character.toChars(0x21BE)));

        NamedEntityMap.put("RightUpVectorBar", new String(Character.toChars(0x2954)));

        NamedEntityMap.put("RightVector", new String(Character.toChars(0x21C0)));

        NamedEntityMap.put("RightVectorBar", new String(Character.toChars(0x2953)));

        NamedEntityMap.put("ring", new String(Character.toChars(0x2DA)));

        NamedEntityMap.put("risingdotseq", new String(Character.toChars(0x2253)));

        NamedEntityMap.put("rlarr", new String(Character.toChars(0x21C4)));

        NamedEntityMap.put("rlhar", new String(Character.toChars(0x21CC)));

        NamedEntityMap.put("rlm", new String(Character.toChars(0x200F)));

        NamedEntityMap.put("rmoust", new String(Character.toChars(0x23B1)));

        NamedEntityMap.put("rmoustache", new String(Character.toChars(0x23B1)));

        NamedEntityMap.put("rnmid", new String(Character.toChars(0x2AEE)));

        NamedEntityMap.put("roang", new String(Character.toChars(0x27ED)));

        NamedEntityMap.put("roarr", new String(Character.toChars(0x21FE)));

        NamedEntityMap.put("robrk", new String(Character.toChars(0x27E7)));

        NamedEntityMap.put("ropar", new String(Character.toChars(0x2986)));

        NamedEntityMap.put("Ropf", new String(Character.toChars(0x211D)));

        NamedEntityMap.put("ropf", new String(Character.toChars(0x1D563)));

        NamedEntityMap.put("roplus", new String(Character.toChars(0x2A2E)));

        NamedEntityMap.put("rotimes", new String(Character.toChars(0x2A35)));

        NamedEntityMap.put("RoundImplies", new String(Character.toChars(0x2970)));

        NamedEntityMap.put("rpar", new String(Character.toChars(0x29)));

        NamedEntityMap.put("rpargt", new String(Character.toChars(0x2994)));

        NamedEntityMap.put("rppolint", new String(Character.toChars(0x2A12)));

        NamedEntityMap.put("rrarr", new String(Character.toChars(0x21C9)));

        NamedEntityMap.put("Rrightarrow", new String(Character.toChars(0x21DB)));

        NamedEntityMap.put("rsaquo", new String(Character.toChars(0x203A)));

        NamedEntityMap.put("Rscr", new String(Character.toChars(0x211B)));

        NamedEntityMap.put("rscr", new String(Character.toChars(0x1D4C7)));

        NamedEntityMap.put("Rsh", new String(Character.toChars(0x21B1)));

        NamedEntityMap.put("rsh", new String(Character.toChars(0x21B1)));

        NamedEntityMap.put("rsqb", new String(Character.toChars(0x5D)));

        NamedEntityMap.put("rsquo", new String(Character.toChars(0x2019)));

        NamedEntityMap.put("rsquor", new String(Character.toChars(0x2019)));

        NamedEntityMap.put("rthree", new String(Character.toChars(0x22CC)));

        NamedEntityMap.put("rtimes", new String(Character.toChars(0x22CA)));

        NamedEntityMap.put("rtri", new String(Character.toChars(0x25B9)));

        NamedEntityMap.put("rtrie", new String(Character.toChars(0x22B5)));

        NamedEntityMap.put("rtrif", new String(Character.toChars(0x25B8)));

        NamedEntityMap.put("rtriltri", new String(Character.toChars(0x29CE)));

        NamedEntityMap.put("RuleDelayed", new String(Character.toChars(0x29F4)));

        NamedEntityMap.put("ruluhar", new String(Character.toChars(0x2968)));

        NamedEntityMap.put("rx", new String(Character.toChars(0x211E)));

        NamedEntityMap.put("Sacute", new String(Character.toChars(0x15A)));

        NamedEntityMap.put("sacute", new String(Character.toChars(0x15B)));

        NamedEntityMap.put("sbquo", new String(Character.toChars(0x201A)));

        NamedEntityMap.put("Sc", new String(Character.toChars(0x2ABC)));

        NamedEntityMap.put("sc", new String(Character.toChars(0x227B)));

        NamedEntityMap.put("scap", new String(Character.toChars(0x2AB8)));

        NamedEntityMap.put("Scaron", new String(Character.toChars(0x160)));

        NamedEntityMap.put("scaron", new String(Character.toChars(0x161)));

        NamedEntityMap.put("sccue", new String(Character.toChars(0x227D)));

        NamedEntityMap.put("scE", new String(Character.toChars(0x2AB4)));

        NamedEntityMap.put("sce", new String(Character.toChars(0x2AB0)));

        NamedEntityMap.put("Scedil", new String(Character.toChars(0x15E)));

        NamedEntityMap.put("scedil", new String(Character.toChars(0x15F)));

        NamedEntityMap.put("Scirc", new String(Character.toChars(0x15C)));

        NamedEntityMap.put("scirc", new String(Character.toChars(0x15D)));

        NamedEntityMap.put("scnap", new String(Character.toChars(0x2ABA)));

        NamedEntityMap.put("scnE", new String(Character.toChars(0x2AB6)));

        NamedEntityMap.put("scnsim", new String(Character.toChars(0x22E9)));

        NamedEntityMap.put("scpolint", new String(Character.toChars(0x2A13)));

        NamedEntityMap.put("scsim", new String(Character.toChars(0x227F)));

        NamedEntityMap.put("Scy", new String(Character.toChars(0x421)));

        NamedEntityMap.put("scy", new String(Character.toChars(0x441)));

        NamedEntityMap.put("sdot", new String(Character.toChars(0x22C5)));

        NamedEntityMap.put("sdotb", new String(Character.toChars(0x22A1)));

        NamedEntityMap.put("sdote", new String(Character.toChars(0x2A66)));

        NamedEntityMap.put("searhk", new String(Character.toChars(0x2925)));

        NamedEntityMap.put("seArr", new String(Character.toChars(0x21D8)));

        NamedEntityMap.put("searr", new String(Character.toChars(0x2198)));

        NamedEntityMap.put("searrow", new String(Character.toChars(0x2198)));

        NamedEntityMap.put("sect", new String(Character.toChars(0xA7)));

        NamedEntityMap.put("sect", new String(Character.toChars(0xA7)));

        NamedEntityMap.put("semi", new String(Character.toChars(0x3B)));

        NamedEntityMap.put("seswar", new String(Character.toChars(0x2929)));

        NamedEntityMap.put("setminus", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("setmn", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("sext", new String(Character.toChars(0x2736)));

        NamedEntityMap.put("Sfr", new String(Character.toChars(0x1D516)));

        NamedEntityMap.put("sfr", new String(Character.toChars(0x1D530)));

        NamedEntityMap.put("sfrown", new String(Character.toChars(0x2322)));

        NamedEntityMap.put("sharp", new String(Character.toChars(0x266F)));

        NamedEntityMap.put("SHCHcy", new String(Character.toChars(0x429)));

        NamedEntityMap.put("shchcy", new String(Character.toChars(0x449)));

        NamedEntityMap.put("SHcy", new String(Character.toChars(0x428)));

        NamedEntityMap.put("shcy", new String(Character.toChars(0x448)));

        NamedEntityMap.put("ShortDownArrow", new String(Character.toChars(0x2193)));

        NamedEntityMap.put("ShortLeftArrow", new String(Character.toChars(0x2190)));

        NamedEntityMap.put("shortmid", new String(Character.toChars(0x2223)));

        NamedEntityMap.put("shortparallel", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("ShortRightArrow", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("ShortUpArrow", new String(Character.toChars(0x2191)));

        NamedEntityMap.put("shy", new String(Character.toChars(0xAD)));

        NamedEntityMap.put("shy", new String(Character.toChars(0xAD)));

        NamedEntityMap.put("Sigma", new String(Character.toChars(0x3A3)));

        NamedEntityMap.put("sigma", new String(Character.toChars(0x3C3)));

        NamedEntityMap.put("sigmaf", new String(Character.toChars(0x3C2)));

        NamedEntityMap.put("sigmav", new String(Character.toChars(0x3C2)));

        NamedEntityMap.put("sim", new String(Character.toChars(0x223C)));

        NamedEntityMap.put("simdot", new String(Character.toChars(0x2A6A)));

        NamedEntityMap.put("sime", new String(Character.toChars(0x2243)));

        NamedEntityMap.put("simeq", new String(Character.toChars(0x2243)));

        NamedEntityMap.put("simg", new String(Character.toChars(0x2A9E)));

        NamedEntityMap.put("simgE", new String(Character.toChars(0x2AA0)));

        NamedEntityMap.put("siml", new String(Character.toChars(0x2A9D)));

        NamedEntityMap.put("simlE", new String(Character.toChars(0x2A9F)));

        NamedEntityMap.put("simne", new String(Character.toChars(0x2246)));

        NamedEntityMap.put("simplus", new String(Character.toChars(0x2A24)));

        NamedEntityMap.put("simrarr", new String(Character.toChars(0x2972)));

        NamedEntityMap.put("slarr", new String(Character.toChars(0x2190)));

        NamedEntityMap.put("SmallCircle", new String(Character.toChars(0x2218)));

        NamedEntityMap.put("smallsetminus", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("smashp", new String(Character.toChars(0x2A33)));

        NamedEntityMap.put("smeparsl", new String(Character.toChars(0x29E4)));

        NamedEntityMap.put("smid", new String(Character.toChars(0x2223)));

        NamedEntityMap.put("smile", new String(Character.toChars(0x2323)));

        NamedEntityMap.put("smt", new String(Character.toChars(0x2AAA)));

        NamedEntityMap.put("smte", new String(Character.toChars(0x2AAC)));

        // This value pairs a base with 0xFE00, which is at or below 0xFFFF. It has two code points
        // and length 2. "sqcaps", "sqcups" and the "var…"/"vs…" entries near line 2021 use the
        // same second code point.
        NamedEntityMap.put("smtes", new String(new int[]{0x2AAC, 0xFE00}, 0, 2));

        NamedEntityMap.put("SOFTcy", new String(Character.toChars(0x42C)));

        NamedEntityMap.put("softcy", new String(Character.toChars(0x44C)));

        NamedEntityMap.put("sol", new String(Character.toChars(0x2F)));

        NamedEntityMap.put("solb", new String(Character.toChars(0x29C4)));

        NamedEntityMap.put("solbar", new String(Character.toChars(0x233F)));

        NamedEntityMap.put("Sopf", new String(Character.toChars(0x1D54A)));

        NamedEntityMap.put("sopf", new String(Character.toChars(0x1D564)));

        NamedEntityMap.put("spades", new String(Character.toChars(0x2660)));

        NamedEntityMap.put("spadesuit", new String(Character.toChars(0x2660)));

        NamedEntityMap.put("spar", new String(Character.toChars(0x2225)));

        NamedEntityMap.put("sqcap", new String(Character.toChars(0x2293)));

        NamedEntityMap.put("sqcaps", new String(new int[]{0x2293, 0xFE00}, 0, 2));

        NamedEntityMap.put("sqcup", new String(Character.toChars(0x2294)));

        NamedEntityMap.put("sqcups", new String(new int[]{0x2294, 0xFE00}, 0, 2));

        NamedEntityMap.put("Sqrt", new String(Character.toChars(0x221A)));

        NamedEntityMap.put("sqsub", new String(Character.toChars(0x228F)));

        NamedEntityMap.put("sqsube", new String(Character.toChars(0x2291)));

        NamedEntityMap.put("sqsubset", new String(Character.toChars(0x228F)));

        NamedEntityMap.put("sqsubseteq", new String(Character.toChars(0x2291)));

        NamedEntityMap.put("sqsup", new String(Character.toChars(0x2290)));

        NamedEntityMap.put("sqsupe", new String(Character.toChars(0x2292)));

        NamedEntityMap.put("sqsupset", new String(Character.toChars(0x2290)));

        NamedEntityMap.put("sqsupseteq", new String(Character.toChars(0x2292)));

        NamedEntityMap.put("squ", new String(Character.toChars(0x25A1)));

        NamedEntityMap.put("Square", new String(Character.toChars(0x25A1)));

        NamedEntityMap.put("square", new String(Character.toChars(0x25A1)));

        NamedEntityMap.put("SquareIntersection", new String(Character.toChars(0x2293)));

        NamedEntityMap.put("SquareSubset", new String(Character.toChars(0x228F)));

        NamedEntityMap.put("SquareSubsetEqual", new String(Character.toChars(0x2291)));

        NamedEntityMap.put("SquareSuperset", new String(Character.toChars(0x2290)));

        NamedEntityMap.put("SquareSupersetEqual", new String(Character.toChars(0x2292)));

        NamedEntityMap.put("SquareUnion", new String(Character.toChars(0x2294)));

        NamedEntityMap.put("squarf", new String(Character.toChars(0x25AA)));

        NamedEntityMap.put("squf", new String(Character.toChars(0x25AA)));

        NamedEntityMap.put("srarr", new String(Character.toChars(0x2192)));

        NamedEntityMap.put("Sscr", new String(Character.toChars(0x1D4AE)));

        NamedEntityMap.put("sscr", new String(Character.toChars(0x1D4C8)));

        NamedEntityMap.put("ssetmn", new String(Character.toChars(0x2216)));

        NamedEntityMap.put("ssmile", new String(Character.toChars(0x2323)));

        NamedEntityMap.put("sstarf", new String(Character.toChars(0x22C6)));

        NamedEntityMap.put("Star", new String(Character.toChars(0x22C6)));

        NamedEntityMap.put("star", new String(Character.toChars(0x2606)));

        NamedEntityMap.put("starf", new String(Character.toChars(0x2605)));

        NamedEntityMap.put("straightepsilon", new String(Character.toChars(0x3F5)));

        NamedEntityMap.put("straightphi", new String(Character.toChars(0x3D5)));

        NamedEntityMap.put("strns", new String(Character.toChars(0xAF)));

        NamedEntityMap.put("Sub", new String(Character.toChars(0x22D0)));

        NamedEntityMap.put("sub", new String(Character.toChars(0x2282)));

        NamedEntityMap.put("subdot", new String(Character.toChars(0x2ABD)));

        NamedEntityMap.put("subE", new String(Character.toChars(0x2AC5)));

        NamedEntityMap.put("sube", new String(Character.toChars(0x2286)));

        NamedEntityMap.put("subedot", new String(Character.toChars(0x2AC3)));

        NamedEntityMap.put("submult", new String(Character.toChars(0x2AC1)));

        NamedEntityMap.put("subnE", new String(Character.toChars(0x2ACB)));

        NamedEntityMap.put("subne", new String(Character.toChars(0x228A)));

        NamedEntityMap.put("subplus", new String(Character.toChars(0x2ABF)));

        NamedEntityMap.put("subrarr", new String(Character.toChars(0x2979)));

        NamedEntityMap.put("Subset", new String(Character.toChars(0x22D0)));

        NamedEntityMap.put("subset", new String(Character.toChars(0x2282)));

        NamedEntityMap.put("subseteq", new String(Character.toChars(0x2286)));

        NamedEntityMap.put("subseteqq", new String(Character.toChars(0x2AC5)));

        NamedEntityMap.put("SubsetEqual", new String(Character.toChars(0x2286)));

        NamedEntityMap.put("subsetneq", new String(Character.toChars(0x228A)));

        NamedEntityMap.put("subsetneqq", new String(Character.toChars(0x2ACB)));

        NamedEntityMap.put("subsim", new String(Character.toChars(0x2AC7)));

        NamedEntityMap.put("subsub", new String(Character.toChars(0x2AD5)));

        NamedEntityMap.put("subsup", new String(Character.toChars(0x2AD3)));

        NamedEntityMap.put("succ", new String(Character.toChars(0x227B)));

        NamedEntityMap.put("succapprox", new String(Character.toChars(0x2AB8)));

        NamedEntityMap.put("succcurlyeq", new String(Character.toChars(0x227D)));

        NamedEntityMap.put("Succeeds", new String(Character.toChars(0x227B)));

        NamedEntityMap.put("SucceedsEqual", new String(Character.toChars(0x2AB0)));

        NamedEntityMap.put("SucceedsSlantEqual", new String(Character.toChars(0x227D)));

        NamedEntityMap.put("SucceedsTilde", new String(Character.toChars(0x227F)));

        NamedEntityMap.put("succeq", new String(Character.toChars(0x2AB0)));

        NamedEntityMap.put("succnapprox", new String(Character.toChars(0x2ABA)));

        NamedEntityMap.put("succneqq", new String(Character.toChars(0x2AB6)));

        NamedEntityMap.put("succnsim", new String(Character.toChars(0x22E9)));

        NamedEntityMap.put("succsim", new String(Character.toChars(0x227F)));

        NamedEntityMap.put("SuchThat", new String(Character.toChars(0x220B)));

        NamedEntityMap.put("Sum", new String(Character.toChars(0x2211)));

        NamedEntityMap.put("sum", new String(Character.toChars(0x2211)));

        NamedEntityMap.put("sung", new String(Character.toChars(0x266A)));

        NamedEntityMap.put("Sup", new String(Character.toChars(0x22D1)));

        NamedEntityMap.put("sup", new String(Character.toChars(0x2283)));

        // The key contains a digit. It is put twice with an equal value, as are "sup2" and "sup3".
        NamedEntityMap.put("sup1", new String(Character.toChars(0xB9)));

        NamedEntityMap.put("sup1", new String(Character.toChars(0xB9)));

        NamedEntityMap.put("sup2", new String(Character.toChars(0xB2)));

        NamedEntityMap.put("sup2", new String(Character.toChars(0xB2)));

        NamedEntityMap.put("sup3", new String(Character.toChars(0xB3)));

        NamedEntityMap.put("sup3", new String(Character.toChars(0xB3)));

        NamedEntityMap.put("supdot", new String(Character.toChars(0x2ABE)));

        NamedEntityMap.put("supdsub", new String(Character.toChars(0x2AD8)));

        NamedEntityMap.put("supE", new String(Character.toChars(0x2AC6)));

        NamedEntityMap.put("supe", new String(Character.toChars(0x2287)));

        NamedEntityMap.put("supedot", new String(Character.toChars(0x2AC4)));

        NamedEntityMap.put("Superset", new String(Character.toChars(0x2283)));

        NamedEntityMap.put("SupersetEqual", new String(Character.toChars(0x2287)));

        NamedEntityMap.put("suphsol", new String(Character.toChars(0x27C9)));

        NamedEntityMap.put("suphsub", new String(Character.toChars(0x2AD7)));

        NamedEntityMap.put("suplarr", new String(Character.toChars(0x297B)));

        NamedEntityMap.put("supmult", new String(Character.toChars(0x2AC2)));

        NamedEntityMap.put("supnE", new String(Character.toChars(0x2ACC)));

        NamedEntityMap.put("supne", new String(Character.toChars(0x228B)));

        NamedEntityMap.put("supplus", new String(Character.toChars(0x2AC0)));

        NamedEntityMap.put("Supset", new String(Character.toChars(0x22D1)));

        NamedEntityMap.put("supset", new String(Character.toChars(0x2283)));

        NamedEntityMap.put("supseteq", new String(Character.toChars(0x2287)));

        NamedEntityMap.put("supseteqq", new String(Character.toChars(0x2AC6)));

        NamedEntityMap.put("supsetneq", new String(Character.toChars(0x228B)));

        NamedEntityMap.put("supsetneqq", new String(Character.toChars(0x2ACC)));

        NamedEntityMap.put("supsim", new String(Character.toChars(0x2AC8)));

        NamedEntityMap.put("supsub", new String(Character.toChars(0x2AD4)));

        NamedEntityMap.put("supsup", new String(Character.toChars(0x2AD6)));

        NamedEntityMap.put("swarhk", new String(Character.toChars(0x2926)));

        NamedEntityMap.put("swArr", new String(Character.toChars(0x21D9)));

        NamedEntityMap.put("swarr", new String(Character.toChars(0x2199)));

        NamedEntityMap.put("swarrow", new String(Character.toChars(0x2199)));

        NamedEntityMap.put("swnwar", new String(Character.toChars(0x292A)));

        NamedEntityMap.put("szlig", new String(Character.toChars(0xDF)));

        NamedEntityMap.put("szlig", new String(Character.toChars(0xDF)));

        // This is a single control char below 0x20, like "NewLine" on line 175.
        NamedEntityMap.put("Tab", new String(Character.toChars(0x9)));

        NamedEntityMap.put("target", new String(Character.toChars(0x2316)));

        NamedEntityMap.put("Tau", new String(Character.toChars(0x3A4)));

        NamedEntityMap.put("tau", new String(Character.toChars(0x3C4)));

        NamedEntityMap.put("tbrk", new String(Character.toChars(0x23B4)));

        NamedEntityMap.put("Tcaron", new String(Character.toChars(0x164)));

        NamedEntityMap.put("tcaron", new String(Character.toChars(0x165)));

        NamedEntityMap.put("Tcedil", new String(Character.toChars(0x162)));

        NamedEntityMap.put("tcedil", new String(Character.toChars(0x163)));

        NamedEntityMap.put("Tcy", new String(Character.toChars(0x422)));

        NamedEntityMap.put("tcy", new String(Character.toChars(0x442)));

        NamedEntityMap.put("tdot", new String(Character.toChars(0x20DB)));

        NamedEntityMap.put("telrec", new String(Character.toChars(0x2315)));

        NamedEntityMap.put("Tfr", new String(Character.toChars(0x1D517)));

        NamedEntityMap.put("tfr", new String(Character.toChars(0x1D531)));

        NamedEntityMap.put("there4", new String(Character.toChars(0x2234)));

        NamedEntityMap.put("Therefore", new String(Character.toChars(0x2234)));

        NamedEntityMap.put("therefore", new String(Character.toChars(0x2234)));

        NamedEntityMap.put("Theta", new String(Character.toChars(0x398)));

        NamedEntityMap.put("theta", new String(Character.toChars(0x3B8)));

        NamedEntityMap.put("thetasym", new String(Character.toChars(0x3D1)));

        NamedEntityMap.put("thetav", new String(Character.toChars(0x3D1)));

        NamedEntityMap.put("thickapprox", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("thicksim", new String(Character.toChars(0x223C)));

        // Both code points here are at or below 0xFFFF, so the value is two chars. Unlike the
        // int[] entries above, the second code point is not the one shared by the other pairs.
        NamedEntityMap.put("ThickSpace", new String(new int[]{0x205F, 0x200A}, 0, 2));

        NamedEntityMap.put("thinsp", new String(Character.toChars(0x2009)));

        NamedEntityMap.put("ThinSpace", new String(Character.toChars(0x2009)));

        NamedEntityMap.put("thkap", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("thksim", new String(Character.toChars(0x223C)));

        // "THORN" and "thorn" are each repeated with equal values, leaving two entries.
        NamedEntityMap.put("THORN", new String(Character.toChars(0xDE)));

        NamedEntityMap.put("THORN", new String(Character.toChars(0xDE)));

        NamedEntityMap.put("thorn", new String(Character.toChars(0xFE)));

        NamedEntityMap.put("thorn", new String(Character.toChars(0xFE)));

        NamedEntityMap.put("Tilde", new String(Character.toChars(0x223C)));

        NamedEntityMap.put("tilde", new String(Character.toChars(0x2DC)));

        NamedEntityMap.put("TildeEqual", new String(Character.toChars(0x2243)));

        NamedEntityMap.put("TildeFullEqual", new String(Character.toChars(0x2245)));

        NamedEntityMap.put("TildeTilde", new String(Character.toChars(0x2248)));

        NamedEntityMap.put("times", new String(Character.toChars(0xD7)));

        NamedEntityMap.put("times", new String(Character.toChars(0xD7)));

        NamedEntityMap.put("timesb", new String(Character.toChars(0x22A0)));

        NamedEntityMap.put("timesbar", new String(Character.toChars(0x2A31)));

        NamedEntityMap.put("timesd", new String(Character.toChars(0x2A30)));

        NamedEntityMap.put("tint", new String(Character.toChars(0x222D)));

        NamedEntityMap.put("toea", new String(Character.toChars(0x2928)));

        NamedEntityMap.put("top", new String(Character.toChars(0x22A4)));

        NamedEntityMap.put("topbot", new String(Character.toChars(0x2336)));

        NamedEntityMap.put("topcir", new String(Character.toChars(0x2AF1)));

        NamedEntityMap.put("Topf", new String(Character.toChars(0x1D54B)));

        NamedEntityMap.put("topf", new String(Character.toChars(0x1D565)));

        NamedEntityMap.put("topfork", new String(Character.toChars(0x2ADA)));

        NamedEntityMap.put("tosa", new String(Character.toChars(0x2929)));

        NamedEntityMap.put("tprime", new String(Character.toChars(0x2034)));

        // "TRADE" and "trade" are separate keys with the same value, and each is put only once.
        NamedEntityMap.put("TRADE", new String(Character.toChars(0x2122)));

        NamedEntityMap.put("trade", new String(Character.toChars(0x2122)));

        NamedEntityMap.put("triangle", new String(Character.toChars(0x25B5)));

        NamedEntityMap.put("triangledown", new String(Character.toChars(0x25BF)));

        NamedEntityMap.put("triangleleft", new String(Character.toChars(0x25C3)));

        NamedEntityMap.put("trianglelefteq", new String(Character.toChars(0x22B4)));

        NamedEntityMap.put("triangleq", new String(Character.toChars(0x225C)));

        NamedEntityMap.put("triangleright", new String(Character.toChars(0x25B9)));

        NamedEntityMap.put("trianglerighteq", new String(Character.toChars(0x22B5)));

        NamedEntityMap.put("tridot", new String(Character.toChars(0x25EC)));

        NamedEntityMap.put("trie", new String(Character.toChars(0x225C)));

        NamedEntityMap.put("triminus", new String(Character.toChars(0x2A3A)));

        NamedEntityMap.put("TripleDot", new String(Character.toChars(0x20DB)));

        NamedEntityMap.put("triplus", new String(Character.toChars(0x2A39)));

        NamedEntityMap.put("trisb", new String(Character.toChars(0x29CD)));

        NamedEntityMap.put("tritime", new String(Character.toChars(0x2A3B)));

        NamedEntityMap.put("trpezium", new String(Character.toChars(0x23E2)));

        NamedEntityMap.put("Tscr", new String(Character.toChars(0x1D4AF)));

        NamedEntityMap.put("tscr", new String(Character.toChars(0x1D4C9)));

        NamedEntityMap.put("TScy", new String(Character.toChars(0x426)));

        NamedEntityMap.put("tscy", new String(Character.toChars(0x446)));

        NamedEntityMap.put("TSHcy", new String(Character.toChars(0x40B)));

        NamedEntityMap.put("tshcy", new String(Character.toChars(0x45B)));

        NamedEntityMap.put("Tstrok", new String(Character.toChars(0x166)));

        NamedEntityMap.put("tstrok", new String(Character.toChars(0x167)));

        NamedEntityMap.put("twixt", new String(Character.toChars(0x226C)));

        NamedEntityMap.put("twoheadleftarrow", new String(Character.toChars(0x219E)));

        NamedEntityMap.put("twoheadrightarrow", new String(Character.toChars(0x21A0)));

        NamedEntityMap.put("Uacute", new String(Character.toChars(0xDA)));

        NamedEntityMap.put("Uacute", new String(Character.toChars(0xDA)));

        NamedEntityMap.put("uacute", new String(Character.toChars(0xFA)));

        NamedEntityMap.put("uacute", new String(Character.toChars(0xFA)));

        NamedEntityMap.put("Uarr", new String(Character.toChars(0x219F)));

        NamedEntityMap.put("uArr", new String(Character.toChars(0x21D1)));

        NamedEntityMap.put("uarr", new String(Character.toChars(0x2191)));

        NamedEntityMap.put("Uarrocir", new String(Character.toChars(0x2949)));

        NamedEntityMap.put("Ubrcy", new String(Character.toChars(0x40E)));

        NamedEntityMap.put("ubrcy", new String(Character.toChars(0x45E)));

        NamedEntityMap.put("Ubreve", new String(Character.toChars(0x16C)));

        NamedEntityMap.put("ubreve", new String(Character.toChars(0x16D)));

        NamedEntityMap.put("Ucirc", new String(Character.toChars(0xDB)));

        NamedEntityMap.put("Ucirc", new String(Character.toChars(0xDB)));

        NamedEntityMap.put("ucirc", new String(Character.toChars(0xFB)));

        NamedEntityMap.put("ucirc", new String(Character.toChars(0xFB)));

        NamedEntityMap.put("Ucy", new String(Character.toChars(0x423)));

        NamedEntityMap.put("ucy", new String(Character.toChars(0x443)));

        NamedEntityMap.put("udarr", new String(Character.toChars(0x21C5)));

        NamedEntityMap.put("Udblac", new String(Character.toChars(0x170)));

        NamedEntityMap.put("udblac", new String(Character.toChars(0x171)));

        NamedEntityMap.put("udhar", new String(Character.toChars(0x296E)));

        NamedEntityMap.put("ufisht", new String(Character.toChars(0x297E)));

        NamedEntityMap.put("Ufr", new String(Character.toChars(0x1D518)));

        NamedEntityMap.put("ufr", new String(Character.toChars(0x1D532)));

        NamedEntityMap.put("Ugrave", new String(Character.toChars(0xD9)));

        NamedEntityMap.put("Ugrave", new String(Character.toChars(0xD9)));

        NamedEntityMap.put("ugrave", new String(Character.toChars(0xF9)));

        NamedEntityMap.put("ugrave", new String(Character.toChars(0xF9)));

        NamedEntityMap.put("uHar", new String(Character.toChars(0x2963)));

        NamedEntityMap.put("uharl", new String(Character.toChars(0x21BF)));

        NamedEntityMap.put("uharr", new String(Character.toChars(0x21BE)));

        NamedEntityMap.put("uhblk", new String(Character.toChars(0x2580)));

        NamedEntityMap.put("ulcorn", new String(Character.toChars(0x231C)));

        NamedEntityMap.put("ulcorner", new String(Character.toChars(0x231C)));

        NamedEntityMap.put("ulcrop", new String(Character.toChars(0x230F)));

        NamedEntityMap.put("ultri", new String(Character.toChars(0x25F8)));

        NamedEntityMap.put("Umacr", new String(Character.toChars(0x16A)));

        NamedEntityMap.put("umacr", new String(Character.toChars(0x16B)));

        NamedEntityMap.put("uml", new String(Character.toChars(0xA8)));

        NamedEntityMap.put("uml", new String(Character.toChars(0xA8)));

        NamedEntityMap.put("UnderBar", new String(Character.toChars(0x5F)));

        NamedEntityMap.put("UnderBrace", new String(Character.toChars(0x23DF)));

        NamedEntityMap.put("UnderBracket", new String(Character.toChars(0x23B5)));

        NamedEntityMap.put("UnderParenthesis", new String(Character.toChars(0x23DD)));

        NamedEntityMap.put("Union", new String(Character.toChars(0x22C3)));

        NamedEntityMap.put("UnionPlus", new String(Character.toChars(0x228E)));

        NamedEntityMap.put("Uogon", new String(Character.toChars(0x172)));

        NamedEntityMap.put("uogon", new String(Character.toChars(0x173)));

        NamedEntityMap.put("Uopf", new String(Character.toChars(0x1D54C)));

        NamedEntityMap.put("uopf", new String(Character.toChars(0x1D566)));

        NamedEntityMap.put("UpArrow", new String(Character.toChars(0x2191)));

        NamedEntityMap.put("Uparrow", new String(Character.toChars(0x21D1)));

        NamedEntityMap.put("uparrow", new String(Character.toChars(0x2191)));

        NamedEntityMap.put("UpArrowBar", new String(Character.toChars(0x2912)));

        NamedEntityMap.put("UpArrowDownArrow", new String(Character.toChars(0x21C5)));

        NamedEntityMap.put("UpDownArrow", new String(Character.toChars(0x2195)));

        NamedEntityMap.put("Updownarrow", new String(Character.toChars(0x21D5)));

        NamedEntityMap.put("updownarrow", new String(Character.toChars(0x2195)));

        NamedEntityMap.put("UpEquilibrium", new String(Character.toChars(0x296E)));

        NamedEntityMap.put("upharpoonleft", new String(Character.toChars(0x21BF)));

        NamedEntityMap.put("upharpoonright", new String(Character.toChars(0x21BE)));

        NamedEntityMap.put("uplus", new String(Character.toChars(0x228E)));

        NamedEntityMap.put("UpperLeftArrow", new String(Character.toChars(0x2196)));

        NamedEntityMap.put("UpperRightArrow", new String(Character.toChars(0x2197)));

        NamedEntityMap.put("Upsi", new String(Character.toChars(0x3D2)));

        NamedEntityMap.put("upsi", new String(Character.toChars(0x3C5)));

        NamedEntityMap.put("upsih", new String(Character.toChars(0x3D2)));

        NamedEntityMap.put("Upsilon", new String(Character.toChars(0x3A5)));

        NamedEntityMap.put("upsilon", new String(Character.toChars(0x3C5)));

        NamedEntityMap.put("UpTee", new String(Character.toChars(0x22A5)));

        NamedEntityMap.put("UpTeeArrow", new String(Character.toChars(0x21A5)));

        NamedEntityMap.put("upuparrows", new String(Character.toChars(0x21C8)));

        NamedEntityMap.put("urcorn", new String(Character.toChars(0x231D)));

        NamedEntityMap.put("urcorner", new String(Character.toChars(0x231D)));

        NamedEntityMap.put("urcrop", new String(Character.toChars(0x230E)));

        NamedEntityMap.put("Uring", new String(Character.toChars(0x16E)));

        NamedEntityMap.put("uring", new String(Character.toChars(0x16F)));

        NamedEntityMap.put("urtri", new String(Character.toChars(0x25F9)));

        NamedEntityMap.put("Uscr", new String(Character.toChars(0x1D4B0)));

        NamedEntityMap.put("uscr", new String(Character.toChars(0x1D4CA)));

        NamedEntityMap.put("utdot", new String(Character.toChars(0x22F0)));

        NamedEntityMap.put("Utilde", new String(Character.toChars(0x168)));

        NamedEntityMap.put("utilde", new String(Character.toChars(0x169)));

        NamedEntityMap.put("utri", new String(Character.toChars(0x25B5)));

        NamedEntityMap.put("utrif", new String(Character.toChars(0x25B4)));

        NamedEntityMap.put("uuarr", new String(Character.toChars(0x21C8)));

        NamedEntityMap.put("Uuml", new String(Character.toChars(0xDC)));

        NamedEntityMap.put("Uuml", new String(Character.toChars(0xDC)));

        NamedEntityMap.put("uuml", new String(Character.toChars(0xFC)));

        NamedEntityMap.put("uuml", new String(Character.toChars(0xFC)));

        NamedEntityMap.put("uwangle", new String(Character.toChars(0x29A7)));

        NamedEntityMap.put("vangrt", new String(Character.toChars(0x299C)));

        NamedEntityMap.put("varepsilon", new String(Character.toChars(0x3F5)));

        NamedEntityMap.put("varkappa", new String(Character.toChars(0x3F0)));

        NamedEntityMap.put("varnothing", new String(Character.toChars(0x2205)));

        NamedEntityMap.put("varphi", new String(Character.toChars(0x3D5)));

        NamedEntityMap.put("varpi", new String(Character.toChars(0x3D6)));

        NamedEntityMap.put("varpropto", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("vArr", new String(Character.toChars(0x21D5)));

        NamedEntityMap.put("varr", new String(Character.toChars(0x2195)));

        NamedEntityMap.put("varrho", new String(Character.toChars(0x3F1)));

        NamedEntityMap.put("varsigma", new String(Character.toChars(0x3C2)));

        // "varsubsetneq" and "vsubne" (line 2107) hold equal two-code-point values. The same
        // applies to "varsubsetneqq" and "vsubnE", "varsupsetneq" and "vsupne", and
        // "varsupsetneqq" and "vsupnE".
        NamedEntityMap.put("varsubsetneq", new String(new int[]{0x228A, 0xFE00}, 0, 2));

        NamedEntityMap.put("varsubsetneqq", new String(new int[]{0x2ACB, 0xFE00}, 0, 2));

        NamedEntityMap.put("varsupsetneq", new String(new int[]{0x228B, 0xFE00}, 0, 2));

        NamedEntityMap.put("varsupsetneqq", new String(new int[]{0x2ACC, 0xFE00}, 0, 2));

        NamedEntityMap.put("vartheta", new String(Character.toChars(0x3D1)));

        NamedEntityMap.put("vartriangleleft", new String(Character.toChars(0x22B2)));

        NamedEntityMap.put("vartriangleright", new String(Character.toChars(0x22B3)));

        NamedEntityMap.put("Vbar", new String(Character.toChars(0x2AEB)));

        NamedEntityMap.put("vBar", new String(Character.toChars(0x2AE8)));

        NamedEntityMap.put("vBarv", new String(Character.toChars(0x2AE9)));

        NamedEntityMap.put("Vcy", new String(Character.toChars(0x412)));

        NamedEntityMap.put("vcy", new String(Character.toChars(0x432)));

        NamedEntityMap.put("VDash", new String(Character.toChars(0x22AB)));

        NamedEntityMap.put("Vdash", new String(Character.toChars(0x22A9)));

        NamedEntityMap.put("vDash", new String(Character.toChars(0x22A8)));

        NamedEntityMap.put("vdash", new String(Character.toChars(0x22A2)));

        NamedEntityMap.put("Vdashl", new String(Character.toChars(0x2AE6)));

        NamedEntityMap.put("Vee", new String(Character.toChars(0x22C1)));

        NamedEntityMap.put("vee", new String(Character.toChars(0x2228)));

        NamedEntityMap.put("veebar", new String(Character.toChars(0x22BB)));

        NamedEntityMap.put("veeeq", new String(Character.toChars(0x225A)));

        NamedEntityMap.put("vellip", new String(Character.toChars(0x22EE)));

        NamedEntityMap.put("Verbar", new String(Character.toChars(0x2016)));

        NamedEntityMap.put("verbar", new String(Character.toChars(0x7C)));

        NamedEntityMap.put("Vert", new String(Character.toChars(0x2016)));

        NamedEntityMap.put("vert", new String(Character.toChars(0x7C)));

        NamedEntityMap.put("VerticalBar", new String(Character.toChars(0x2223)));

        NamedEntityMap.put("VerticalLine", new String(Character.toChars(0x7C)));

        NamedEntityMap.put("VerticalSeparator", new String(Character.toChars(0x2758)));

        NamedEntityMap.put("VerticalTilde", new String(Character.toChars(0x2240)));

        NamedEntityMap.put("VeryThinSpace", new String(Character.toChars(0x200A)));

        NamedEntityMap.put("Vfr", new String(Character.toChars(0x1D519)));

        NamedEntityMap.put("vfr", new String(Character.toChars(0x1D533)));

        NamedEntityMap.put("vltri", new String(Character.toChars(0x22B2)));

        NamedEntityMap.put("vnsub", new String(new int[]{0x2282, 0x20D2}, 0, 2));

        NamedEntityMap.put("vnsup", new String(new int[]{0x2283, 0x20D2}, 0, 2));

        NamedEntityMap.put("Vopf", new String(Character.toChars(0x1D54D)));

        NamedEntityMap.put("vopf", new String(Character.toChars(0x1D567)));

        NamedEntityMap.put("vprop", new String(Character.toChars(0x221D)));

        NamedEntityMap.put("vrtri", new String(Character.toChars(0x22B3)));

        NamedEntityMap.put("Vscr", new String(Character.toChars(0x1D4B1)));

        NamedEntityMap.put("vscr", new String(Character.toChars(0x1D4CB)));

        NamedEntityMap.put("vsubnE", new String(new int[]{0x2ACB, 0xFE00}, 0, 2));

        NamedEntityMap.put("vsubne", new String(new int[]{0x228A, 0xFE00}, 0, 2));

        NamedEntityMap.put("vsupnE", new String(new int[]{0x2ACC, 0xFE00}, 0, 2));

        NamedEntityMap.put("vsupne", new String(new int[]{0x228B, 0xFE00}, 0, 2));

        NamedEntityMap.put("Vvdash", new String(Character.toChars(0x22AA)));

        NamedEntityMap.put("vzigzag", new String(Character.toChars(0x299A)));

        NamedEntityMap.put("Wcirc", new String(Character.toChars(0x174)));

        NamedEntityMap.put("wcirc", new String(Character.toChars(0x175)));

        NamedEntityMap.put("wedbar", new String(Character.toChars(0x2A5F)));

        NamedEntityMap.put("Wedge", new String(Character.toChars(0x22C0)));

        NamedEntityMap.put("wedge", new String(Character.toChars(0x2227)));

        NamedEntityMap.put("wedgeq", new String(Character.toChars(0x2259)));

        NamedEntityMap.put("weierp", new String(Character.toChars(0x2118)));

        NamedEntityMap.put("Wfr", new String(Character.toChars(0x1D51A)));

        NamedEntityMap.put("wfr", new String(Character.toChars(0x1D534)));

        NamedEntityMap.put("Wopf", new String(Character.toChars(0x1D54E)));

        NamedEntityMap.put("wopf", new String(Character.toChars(0x1D568)));

        NamedEntityMap.put("wp", new String(Character.toChars(0x2118)));

        NamedEntityMap.put("wr", new String(Character.toChars(0x2240)));

        NamedEntityMap.put("wreath", new String(Character.toChars(0x2240)));

        NamedEntityMap.put("Wscr", new String(Character.toChars(0x1D4B2)));

        NamedEntityMap.put("wscr", new String(Character.toChars(0x1D4CC)));

        NamedEntityMap.put("xcap", new String(Character.toChars(0x22C2)));

        NamedEntityMap.put("xcirc", new String(Character.toChars(0x25EF)));

        NamedEntityMap.put("xcup", new String(Character.toChars(0x22C3)));

        NamedEntityMap.put("xdtri", new String(Character.toChars(0x25BD)));

        NamedEntityMap.put("Xfr", new String(Character.toChars(0x1D51B)));

        NamedEntityMap.put("xfr", new String(Character.toChars(0x1D535)));

        NamedEntityMap.put("xhArr", new String(Character.toChars(0x27FA)));

        NamedEntityMap.put("xharr", new String(Character.toChars(0x27F7)));

        NamedEntityMap.put("Xi", new String(Character.toChars(0x39E)));

        NamedEntityMap.put("xi", new String(Character.toChars(0x3BE)));

        NamedEntityMap.put("xlArr", new String(Character.toChars(0x27F8)));

        NamedEntityMap.put("xlarr", new String(Character.toChars(0x27F5)));

        NamedEntityMap.put("xmap", new String(Character.toChars(0x27FC)));

        NamedEntityMap.put("xnis", new String(Character.toChars(0x22FB)));

        NamedEntityMap.put("xodot", new String(Character.toChars(0x2A00)));

        NamedEntityMap.put("Xopf", new String(Character.toChars(0x1D54F)));

        NamedEntityMap.put("xopf", new String(Character.toChars(0x1D569)));

        NamedEntityMap.put("xoplus", new String(Character.toChars(0x2A01)));

        NamedEntityMap.put("xotime", new String(Character.toChars(0x2A02)));

        NamedEntityMap.put("xrArr", new String(Character.toChars(0x27F9)));

        NamedEntityMap.put("xrarr", new String(Character.toChars(0x27F6)));

        NamedEntityMap.put("Xscr", new String(Character.toChars(0x1D4B3)));

        NamedEntityMap.put("xscr", new String(Character.toChars(0x1D4CD)));

        NamedEntityMap.put("xsqcup", new String(Character.toChars(0x2A06)));

        NamedEntityMap.put("xuplus", new String(Character.toChars(0x2A04)));

        NamedEntityMap.put("xutri", new String(Character.toChars(0x25B3)));

        NamedEntityMap.put("xvee", new String(Character.toChars(0x22C1)));

        NamedEntityMap.put("xwedge", new String(Character.toChars(0x22C0)));

        NamedEntityMap.put("Yacute", new String(Character.toChars(0xDD)));

        NamedEntityMap.put("Yacute", new String(Character.toChars(0xDD)));

        NamedEntityMap.put("yacute", new String(Character.toChars(0xFD)));

        NamedEntityMap.put("yacute", new String(Character.toChars(0xFD)));

        NamedEntityMap.put("YAcy", new String(Character.toChars(0x42F)));

        NamedEntityMap.put("yacy", new String(Character.toChars(0x44F)));

        NamedEntityMap.put("Ycirc", new String(Character.toChars(0x176)));

        NamedEntityMap.put("ycirc", new String(Character.toChars(0x177)));

        NamedEntityMap.put("Ycy", new String(Character.toChars(0x42B)));

        NamedEntityMap.put("ycy", new String(Character.toChars(0x44B)));

        NamedEntityMap.put("yen", new String(Character.toChars(0xA5)));

        NamedEntityMap.put("yen", new String(Character.toChars(0xA5)));

        NamedEntityMap.put("Yfr", new String(Character.toChars(0x1D51C)));

        NamedEntityMap.put("yfr", new String(Character.toChars(0x1D536)));

        NamedEntityMap.put("YIcy", new String(Character.toChars(0x407)));

        NamedEntityMap.put("yicy", new String(Character.toChars(0x457)));

        NamedEntityMap.put("Yopf", new String(Character.toChars(0x1D550)));

        NamedEntityMap.put("yopf", new String(Character.toChars(0x1D56A)));

        NamedEntityMap.put("Yscr", new String(Character.toChars(0x1D4B4)));

        NamedEntityMap.put("yscr", new String(Character.toChars(0x1D4CE)));

        NamedEntityMap.put("YUcy", new String(Character.toChars(0x42E)));

        NamedEntityMap.put("yucy", new String(Character.toChars(0x44E)));

        // "Yuml" and "yuml" map to different values, unlike most case pairs here that share a
        // repeated value. Only "yuml" is put twice.
        NamedEntityMap.put("Yuml", new String(Character.toChars(0x178)));

        NamedEntityMap.put("yuml", new String(Character.toChars(0xFF)));

        NamedEntityMap.put("yuml", new String(Character.toChars(0xFF)));

        NamedEntityMap.put("Zacute", new String(Character.toChars(0x179)));

        NamedEntityMap.put("zacute", new String(Character.toChars(0x17A)));

        NamedEntityMap.put("Zcaron", new String(Character.toChars(0x17D)));

        NamedEntityMap.put("zcaron", new String(Character.toChars(0x17E)));

        NamedEntityMap.put("Zcy", new String(Character.toChars(0x417)));

        NamedEntityMap.put("zcy", new String(Character.toChars(0x437)));

        NamedEntityMap.put("Zdot", new String(Character.toChars(0x17B)));

        NamedEntityMap.put("zdot", new String(Character.toChars(0x17C)));

        // "zeetrf" and "Zfr" (line 2279) are one char each with equal values, while "zfr" on line
        // 2281 is a surrogate pair.
        NamedEntityMap.put("zeetrf", new String(Character.toChars(0x2128)));

        // This key shares its value with the four "Negative…Space" names starting at line 157.
        NamedEntityMap.put("ZeroWidthSpace", new String(Character.toChars(0x200B)));

        NamedEntityMap.put("Zeta", new String(Character.toChars(0x396)));

        NamedEntityMap.put("zeta", new String(Character.toChars(0x3B6)));

        NamedEntityMap.put("Zfr", new String(Character.toChars(0x2128)));

        NamedEntityMap.put("zfr", new String(Character.toChars(0x1D537)));

        NamedEntityMap.put("ZHcy", new String(Character.toChars(0x416)));

        NamedEntityMap.put("zhcy", new String(Character.toChars(0x436)));

        NamedEntityMap.put("zigrarr", new String(Character.toChars(0x21DD)));

        NamedEntityMap.put("Zopf", new String(Character.toChars(0x2124)));

        NamedEntityMap.put("zopf", new String(Character.toChars(0x1D56B)));

        NamedEntityMap.put("Zscr", new String(Character.toChars(0x1D4B5)));

        // 0x1D4CF becomes 0xD835 0xDCCF, since 0xD4CF has low ten bits 0xCF. 0x1D56B ("zopf", line
        // 2291) is the largest supplementary value here and becomes 0xD835 0xDD6B.
        NamedEntityMap.put("zscr", new String(Character.toChars(0x1D4CF)));

        NamedEntityMap.put("zwj", new String(Character.toChars(0x200D)));

        // This is the last entry added. When the method returns, every key from "mapstoup" onward
        // is present, with repeated keys holding their final, equal value.
        NamedEntityMap.put("zwnj", new String(Character.toChars(0x200C)));

    }

}
