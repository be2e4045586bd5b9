package com.dalrovio.morganaxpath.local;

import java.util.HashMap;

/**
 * The LocalizerPool is an easymansclass for getting a Localizer for the givven language.
 * To not interfere with the user, it does not load any classes determined by any text that was provided by the user, but it rather only uses internally stored language texts
 * 
 */
public class LocalizerPool {
    private final static HashMap<String, Localizer> TheLocalizers = new HashMap<>();

    /**
     * To not have obscure instances of LocalizerPool everywhere lets make the constructor private
     */
    private LocalizerPool() {
    }

    /**
     * Get a Localizer for the given language
     *
     * @param language the language
     * @return a Localizer, or null if there is no Localizer for the given language
     *         (at the moment only an en (english) Localizer is available)
     */
    public final static Localizer getLocalizer(String language) {
        // Input is trimmed and lowercased, so " EN " and "en" share one entry. A null language
        // throws a NullPointerException here.
        String theLanguage = language.trim().toLowerCase();

        Localizer localizer = TheLocalizers.get(theLanguage);
        if (localizer == null) {
            localizer = makeLocalizer(theLanguage);
            if (localizer != null) {
                // The entry is stored under the language the localizer reports, not the requested
                // key. The two only match when it reports the normalized code.
                TheLocalizers.put(localizer.getLanguage(), localizer);
            }
        }
        return localizer;
    }

    /**
     * Create a new Localizer for the given language
     *
     * @param language a  two-letter lowercase ISO-639 code
     * @return a New Localizer for the given language, or null if there isn't one
     */
    private final static Localizer makeLocalizer(String language) {
        if (language.equals("en")) {
            return new Localizer_en();
        }

        // Unknown languages are not cached, so each lookup for them calls makeLocalizer again.
        return null;
    }

}
