package com.dalrovio.morganaxpath.local;

/**
 * This interface offeres functionality for translating numbers to different textual forms.
 * (where the translation is semantic and not a per-character conversion!)
 *
 * To determine the best representation it may be necessary to have the textual representations of the names of this and that month
 * 
 *
 */
public interface NumberAwareLocalizer extends Localizer {

    /**
     * Gets a string representation of the integer in the "words" form
     *
     * @param number the number to transform into a textual representation
     * @return the textual representation, taking grammar rules into account
     */
    public String asWords(long number);

    /**
     * Gets a string representation of the integer in the "ordinals" form
     * <p>
     *
     * @param number the number to transform into a textual representation
     * @return the textual representation, taking grammar rules into account
     */
    public String asOrdinals(long number);


    /**
     * This returns only the suffix for the number. asOrdinals renders the whole ordinal form.
     */
    public String makeOrdinalSuffix(long number);

  

}
