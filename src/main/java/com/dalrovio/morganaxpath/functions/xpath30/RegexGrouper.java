package com.dalrovio.morganaxpath.functions.xpath30;

import java.util.regex.Pattern;

/**
 * Holds, for each capturing group number, the number of its enclosing group. Slot 0 stands for the
 * whole match and has parent -1.
 */
class RegexGrouper {

    final int[] theGroupList;

    public RegexGrouper(Pattern pRegex) {
        theGroupList = makeGroupList(pRegex.pattern());
    }

    /**
     * gr must lie in 0..number of '(' found, or the array access throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getGroupParent(int gr) {
        return theGroupList[gr];
    }

    private int[] makeGroupList(String regex) {
        regex = regex.replace("\\(", ""); // remove/ !! Should also be done for all other escapes!!
        regex = regex.replace("\\)", ""); // remove/ !! Should also be done for all other escapes!!
        // The count of '(' left after removing escaped ones sizes the array, plus one slot for
        // group 0.
        int count = (int) regex.codePoints().filter(ch -> ch == '(').count();
        int[] groups = new int[count + 1];
        groups[0] = -1;
        int cur = 0;
        for (int i = 0; i < regex.length(); i++) {
            char ch = regex.charAt(i);
            if (ch == '(') {
                cur++;
                groups[cur] = cur - 1;
            } else if (ch == ')') {
                cur--;
            }
        }
        return groups;
    }
}
