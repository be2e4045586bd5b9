/*
 * Holds six package-private string constants, grouping name-start and name-character includes,
 * exclude ranges and categories.
 */
package com.dalrovio.morganaxpath.regex;

class NamingExceptions {
    static final String NMSTRT_INCLUDES = "";
    static final String NMSTRT_EXCLUDE_RANGES = "";
    static final String NMSTRT_CATEGORIES = "";

    static final String NMCHAR_INCLUDES = "";
    static final String NMCHAR_EXCLUDE_RANGES = "";
    static final String NMCHAR_CATEGORIES = "";
}
