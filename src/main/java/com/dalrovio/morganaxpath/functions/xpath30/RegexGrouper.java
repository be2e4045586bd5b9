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
        regex = regex.replaceAll("(?s)\\\\.", ""); // remove all escapes, e.g. "\\(" and "\\\\"
        // The count of '(' left after removing escaped ones sizes the array, plus one slot for
        // group 0.
        int count = (int) regex.codePoints().filter(ch -> ch == '(').count();
        int[] groups = new int[count + 1];
        groups[0] = -1;
        // cur is the innermost open group, nr the last group opened; open[] keeps cur for each
        // open '(' so that ')' restores it. "(?" opens no group.
        int[] open = new int[count + 1];
        int depth = 0;
        int cur = 0;
        int nr = 0;
        int cls = 0; // nesting depth of character classes; brackets inside them are literal
        for (int i = 0; i < regex.length(); i++) {
            char ch = regex.charAt(i);
            if (ch == '[') {
                cls++;
            } else if (cls > 0) {
                if (ch == ']') {
                    cls--;
                }
            } else if (ch == '(') {
                open[depth++] = cur;
                if (i + 1 == regex.length() || regex.charAt(i + 1) != '?') {
                    nr++;
                    groups[nr] = cur;
                    cur = nr;
                }
            } else if (ch == ')' && depth > 0) {
                cur = open[--depth];
            }
        }
        return groups;
    }
}
