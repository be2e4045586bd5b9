/*
 * Holds the URI, line and column used to place static errors, with -1 marking an unknown line or
 * column, and formats them for messages or converts them to a MoPLLocator.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.info.MoPLLocator;

/**
 * A source position for errors.
 */
public class XProcEventSourcePosition {

    final String theURI;

    final int theLine;

    final int theColumn;

    public XProcEventSourcePosition(String URI, int line, int column) {
        this.theURI = URI;
        this.theLine = line;
        this.theColumn = column;
    }

    public String getURI() {
        return theURI;
    }

    public int getLine() {
        return theLine;
    }

    public int getColumn() {
        return theColumn;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(theURI);
        if (theLine != -1) {
            if (theColumn != -1) {
                stringBuilder.append(" [" + theLine + "/" + theColumn + "]");
            } else {
                stringBuilder.append(" line " + theLine);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Passes all three values through unchanged, including any -1 markers.
     */
    public MoPLLocator asMoPLLocator() {
        return new MoPLLocator(theURI,theLine,theColumn);
    }
}
