/*
 * Holds a mutable set of decimal-format properties: separators and signs as int values, plus the
 * infinity and NaN strings. Each instance starts as a copy of another provider, by default the
 * standard format held in XQueryConfiguration. The setters then change single properties without
 * touching that source.
 */
package com.dalrovio.morganaxquery.configuration;

public class DecimalFormat implements DecimalFormatProvider {

    private int decimalSeparator;
    private int exponentSeparator;
    private int groupingSeparator;
    private int perCent;
    private int perMille;
    private int zeroDigit;
    private int digitSign;
    private int patternSeparator;
    private int minusSign;
    private String infinity;
    private String nan;
    
    /**
     * Copies the shared standard format rather than referring to it, so the setters here never
     * alter the standard.
     */
    public DecimalFormat() {
        this(XQueryConfiguration.StandardDecimalFormat);
    }
    
    /**
     * Every value is read once at construction; later changes to toCopy are not seen by this copy.
     */
    public DecimalFormat(DecimalFormatProvider toCopy) {
        this.decimalSeparator = toCopy.getDecimalSeparator();
        this.exponentSeparator = toCopy.getExponentSeparator();
        this.groupingSeparator = toCopy.getGroupingSeparator();
        this.perCent = toCopy.getPercent();
        this.perMille = toCopy.getPermille();
        this.zeroDigit = toCopy.getZeroDigit();
        this.digitSign = toCopy.getDigitSign();
        this.patternSeparator = toCopy.getPatternSeparator();
        this.minusSign = toCopy.getMinusSign();
        
        // Constructing new String objects throws NullPointerException if the source returns null
        // for infinity or NaN.
        this.infinity = new String(toCopy.getInfinity());
        this.nan = new String(toCopy.getNaN());
    }
    
    @Override
    public int getDecimalSeparator() { return decimalSeparator; }

    @Override
    public int getExponentSeparator() { return exponentSeparator; }

    @Override
    public int getGroupingSeparator() { return groupingSeparator; }

    @Override
    public int getPercent() { return perCent; }

    @Override
    public int getPermille() { return perMille; }

    @Override
    public int getZeroDigit() { return zeroDigit; }

    @Override
    public int getDigitSign() { return digitSign; }

    @Override
    public int getPatternSeparator() { return patternSeparator; }

    @Override
    public String getInfinity() { return infinity; }

    @Override
    public String getNaN() { return nan; }

    @Override
    public int getMinusSign() { return minusSign; }

    /**
     * Setters store the value as given, with no range or null check; a null infinity or NaN set
     * here would make a later copy through the constructor throw.
     */
    public void setDecimalSeparator(int decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public void setExponentSeparator(int exponentSeparator) {
        this.exponentSeparator = exponentSeparator;
    }

    public void setGroupingSeparator(int groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
    }

    public void setPercent(int perCent) {
        this.perCent = perCent;
    }

    public void setPermille(int perMille) {
        this.perMille = perMille;
    }

    public void setZeroDigit(int zeroDigit) {
        this.zeroDigit = zeroDigit;
    }

    public void setDigitSign(int digitSign) {
        this.digitSign = digitSign;
    }

    public void setPatternSeparator(int patternSeparator) {
        this.patternSeparator = patternSeparator;
    }

    public void setInfinity(String infinity) {
        this.infinity = infinity;
    }

    public void setNaN(String nan) {
        this.nan = nan;
    }

    public void setMinusSign(int minusSign) {
        this.minusSign = minusSign;
    }

}
