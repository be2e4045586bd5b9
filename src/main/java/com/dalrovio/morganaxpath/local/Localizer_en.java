package com.dalrovio.morganaxpath.local;

/**
 * The english Localizer. Names and number words are written with capital initials (e.g. "Monday",
 * "One Hundred and Twenty-Three"); callers change the case as the picture asks.
 */
public class Localizer_en implements NumberAwareLocalizer {

    private static final String[] DAYS = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };

    private static final String[] MONTHS = { "January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December" };

    private static final String[] UNITS = { "Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight",
            "Nine", "Ten", "Eleven", "Twelve", "Thirteen", "Fourteen", "Fifteen", "Sixteen", "Seventeen",
            "Eighteen", "Nineteen" };

    private static final String[] TENS = { "", "", "Twenty", "Thirty", "Forty", "Fifty", "Sixty", "Seventy",
            "Eighty", "Ninety" };

    // Names of the groups of three digits: thousands, millions and so on.
    private static final String[] SCALES = { "", "Thousand", "Million", "Billion", "Trillion", "Quadrillion",
            "Quintillion" };

    public Localizer_en() {
    }

    @Override
    public String getLanguage() {
        return "en";
    }

    /**
     * FN_format_dateTime passes the year here, so every value above 0 is AD and 0 or less is BC.
     */
    @Override
    public String getEra(int era) {
        return era > 0 ? "AD" : "BC";
    }

    /**
     * Both 0 and 7 give Sunday, so the 1 (Monday) to 7 (Sunday) count of xs:date works too.
     */
    @Override
    public String getNameOfDay(int day) {
        return DAYS[Math.floorMod(day, 7)];
    }

    /**
     * Three letters ("Mon"); two letters ("Mo") when at most two fit.
     */
    @Override
    public String getNameOfDayAbbr(int day, int minimum) {
        String name = getNameOfDay(day);
        if (minimum > 0 && minimum < 3) {
            return name.substring(0, 2);
        }
        return name.substring(0, 3);
    }

    @Override
    public String getNameOfMonth(int month) {
        return MONTHS[month - 1];
    }

    @Override
    public String getNameOfMonthAbbr(int month) {
        return getNameOfMonth(month).substring(0, 3);
    }

    /**
     * British style with "and" before the last part below one hundred, e.g. 123 gives "One Hundred
     * and Twenty-Three" and 1005 gives "One Thousand and Five".
     */
    @Override
    public String asWords(long number) {
        if (number < 0) {
            return "Minus " + asWords(-number);
        }
        if (number < 20) {
            return UNITS[(int) number];
        }
        StringBuilder result = new StringBuilder();
        long rest = number;
        int scale = 0;
        while (rest > 0) {
            int group = (int) (rest % 1000);
            rest = rest / 1000;
            if (group != 0) {
                String words = groupAsWords(group);
                // The last group needs "and" when it is below a hundred and higher groups exist.
                if (scale == 0 && group < 100 && rest > 0) {
                    words = "and " + words;
                }
                if (scale > 0) {
                    words = words + " " + SCALES[scale];
                }
                if (result.length() != 0) {
                    result.insert(0, words + " ");
                } else {
                    result.append(words);
                }
            }
            scale++;
        }
        return result.toString();
    }

    // Words of a number from 1 to 999.
    private String groupAsWords(int group) {
        StringBuilder sb = new StringBuilder();
        int hundreds = group / 100;
        int below = group % 100;
        if (hundreds != 0) {
            sb.append(UNITS[hundreds]).append(" Hundred");
            if (below != 0) {
                sb.append(" and ");
            }
        }
        if (below != 0) {
            if (below < 20) {
                sb.append(UNITS[below]);
            } else {
                sb.append(TENS[below / 10]);
                if (below % 10 != 0) {
                    sb.append("-").append(UNITS[below % 10]);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The words form with the last word made ordinal, e.g. "Twenty-Third", "One Hundredth".
     */
    @Override
    public String asOrdinals(long number) {
        String words = asWords(number);
        int pos = Math.max(words.lastIndexOf(' '), words.lastIndexOf('-')) + 1;
        return words.substring(0, pos) + ordinalWord(words.substring(pos));
    }

    private String ordinalWord(String word) {
        switch (word) {
        case "One":
            return "First";
        case "Two":
            return "Second";
        case "Three":
            return "Third";
        case "Five":
            return "Fifth";
        case "Eight":
            return "Eighth";
        case "Nine":
            return "Ninth";
        case "Twelve":
            return "Twelfth";
        default:
            if (word.endsWith("y")) {
                return word.substring(0, word.length() - 1) + "ieth";
            }
            return word + "th";
        }
    }

    /**
     * "st", "nd" and "rd" for numbers ending in 1, 2 and 3, except 11, 12 and 13; "th" otherwise.
     */
    @Override
    public String makeOrdinalSuffix(long number) {
        long n = Math.abs(number % 100);
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch ((int) (n % 10)) {
        case 1:
            return "st";
        case 2:
            return "nd";
        case 3:
            return "rd";
        default:
            return "th";
        }
    }

}
