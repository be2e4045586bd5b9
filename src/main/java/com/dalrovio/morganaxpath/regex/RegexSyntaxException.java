package com.dalrovio.morganaxpath.regex;

/**
 * Encapsulates a problem discovered while parsing a regular expression.
 */
public class RegexSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int position;

    /** Used when there is no meaningful position to associate with an exception. */
    public static final int UNKNOWN_POSITION = -1;

    /**
     * constructor.
     * @param s error message
     */
    public RegexSyntaxException(final String s) {
        this(s, UNKNOWN_POSITION);
    }

    /**
     * constructor.
     * @param s error message
     * @param pos position in the regular expression text where the problem was discovered
     */
    public RegexSyntaxException(final String s, final int pos) {
        super(s);
        position = pos;
    }

    /**
     * Returns the position in the regular expression text where the problem was discovered.
     * @return the position, or {@link #UNKNOWN_POSITION} if the position is not known.
     */
    public int getPosition() {
        return position;
    }
}
