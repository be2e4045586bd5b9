package com.dalrovio.morganaxquery.configuration;

/**
 * The DecimalFormatProvider provides access to the attributes of a decimal format.
 *
 */
public interface DecimalFormatProvider {
        
    /**
     * Separator and sign characters are returned as int values, not char.
     */
    public int getDecimalSeparator();
    public int getExponentSeparator();
    public int getGroupingSeparator();
    public int getPercent();
    public int getPermille();
    int getZeroDigit();
    int getDigitSign();
    int getPatternSeparator();
    public String getInfinity();
    public String getNaN();
    int getMinusSign();
}
