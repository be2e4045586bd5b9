package com.dalrovio.morganaxpath.local;

/**
 * The Localizer interface is used to get strings that are language and culture specific.
 * For any given language a different Localizer is needed
 *
 *
 *  * The grammar rules, like specific abbriviations and how to format dates, depends on the context:<br>
 *  * It can depend if a word is used at the beginning of a sentence, if it is used as the name of a month, if it is used as an abbriviation of a months name and many more languange and culture specific features<br>
 *  *
 *  * Because a mistake in the context may result a differences in meaning, implementations should usually use one localizer for each language<br>
 *  * The details about this methods depends on the requirements of the language: Some languages have conventions that may not apply to an other language
 *
 */
public interface Localizer {


    /**
     * Gets the language of the localizer
     *
     * @return The language of the localizer, using a two-letter lowercase ISO-639 code
     */
    public String getLanguage();

    /**
     * Get the sting representation of an "era", as used for formating dates and times
     *
     * @param era the "era" to use:
     *            0 is Ancient before Christ
     *            1 is Modern (Anno Domini)
     * @return the String representation of the era
     */
    public String getEra(int era);

    /**
     * Get the string representation of the name of a day, without abbreviation
     *
     * @param day the day to use, 0 for sunday, 1 for monday and so on
     * @return the name of the day, without abbreviation
     */
    public String getNameOfDay(int day);

    /**
     * Get the string representation of the name of a day, in an abbreviated form
     *
     * @param day     the day to use, 0 for sunday, 1 for monday and so on
     * @param minimum the minimum size of the string: A language may offer shorter representations of the name of the day when space is scarce
     * @return the name of the day in an abbreviated form
     */
    public String getNameOfDayAbbr(int day, int minimum);

    /**
     * Get the string representation of the name of a month, without abbreviation
     *
     * @param month the month to use, 1 for January, 2 for February and so on
     * @return the name of the month, without abbreviation
     */
    public String getNameOfMonth(int month);

    /**
     * Get the string representation of the name of a month, in an abbreviated form
     *
     * @param month the month to use, 1 for January, 2 for February and so on
     * @return the name of the month, in an abbreviated form, like the one used commonly with dates
     */
    public String getNameOfMonthAbbr(int month);





}
