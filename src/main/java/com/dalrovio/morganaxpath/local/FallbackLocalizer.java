package com.dalrovio.morganaxpath.local;

/**
 * The FallBackLocalizer wraps around an (almost complete) localizer for another language, and forwards the methods to that Localizer
 *
 */
public class FallbackLocalizer implements NumberAwareLocalizer {
    /**
     * Every method forwards to this localizer, so callers see its language and its texts, not
     * those of the language they asked for. It is never reassigned after construction.
     */
    private final NumberAwareLocalizer theLocalizer;

    /**
     * Make a new FallbackLocalizer <br>
     * This localizer wraps around an (almost complete) localizer for another language, and forwards the methods to that Localizer
     *
     *
     * @param theLocalizer an Localizer that it wraps around
     */
    public FallbackLocalizer(NumberAwareLocalizer theLocalizer) {
        // There is no null check here: a null localizer only fails at the first forwarded call,
        // with a NullPointerException.
        this.theLocalizer = theLocalizer;
    }


    /**
     * Gets the language of the localizer
     *
     * @return The language of the localizer, using a two-letter lowercase ISO-639 code
     */
    @Override
    public String getLanguage() {
        // This returns the wrapped localizer's code, so a fallback for one language reports the
        // other language.
        return theLocalizer.getLanguage();
    }

    /**
     * Get the sting representation of an "era", as used for formating dates and times
     *
     * @param era the "era" to use:
     *            0 is Ancient before Christ
     *            1 is Modern (Anno Domini)
     * @return the String representation of the era
     */
    @Override
    public String getEra(int era) {
        return theLocalizer.getEra(era);
    }

    /**
     * Get the string representation of the name of a day, without abbreviation
     *
     * @param day the day to use, 0 for sunday, 1 for monday and so on
     * @return the name of the day, without abbreviation
     */
    @Override
    public String getNameOfDay(int day) {
        return theLocalizer.getNameOfDay(day);
    }

    /**
     * Get the string representation of the name of a day, in an abbreviated form
     *
     * @param day     the day to use, 0 for sunday, 1 for monday and so on
     * @param minimum the minimum size of the string: A language may offer shorter representations of the name of the day when space is scarce
     * @return the name of the day in an abbreviated form
     */
    @Override
    public String getNameOfDayAbbr(int day, int minimum) {
        return theLocalizer.getNameOfDayAbbr(day, minimum);
    }

    /**
     * Get the string representation of the name of a month, without abbreviation
     *
     * @param month the month to use, 1 for January, 2 for February and so on
     * @return the name of the month, without abbreviation
     */
    @Override
    public String getNameOfMonth(int month) {
        return theLocalizer.getNameOfMonth(month);
    }

    /**
     * Get the string representation of the name of a month, in an abbreviated form
     *
     * @param month the month to use, 1 for January, 2 for February and so on
     * @return the name of the month, in an abbreviated form, like the one used commonly with dates
     */
    @Override
    public String getNameOfMonthAbbr(int month) {
        return theLocalizer.getNameOfMonthAbbr(month);
    }



    /**
     * Gets a string representation of the integer in the "words" form
     *
     * @param number the number to transform into a textual representation
     * @return the textual representation, taking grammar rules into account
     */
    @Override
    public String asWords(long number) {
        return theLocalizer.asWords(number);
    }

    /**
     * Gets a string representation of the integer in the "ordinals" form
     *
     * @param number the number to transform into a textual representation
     * @return the textual representation, taking grammar rules into account
     */
    @Override
    public String asOrdinals(long number) {
        return theLocalizer.asOrdinals(number);
    }

    /**
     * This is forwarded like the rest. The suffix for a number is whatever the wrapped localizer
     * makes of it.
     */
    @Override
    public String makeOrdinalSuffix(long number) {
        return theLocalizer.makeOrdinalSuffix(number);
    }

}
