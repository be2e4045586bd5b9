/*
 * Holds text as an array of Unicode code points, so length, indexing and search treat a
 * supplementary character as one unit instead of two UTF-16 chars; insertAt replaces the array
 * with a larger copy rather than resizing it.
 */
package com.dalrovio.morganaxpath.unicode;

import java.util.Arrays;

/**
 * A sequence of unicode codepoints.
 * 
 */
public class UnicodeString {

  private int[] codepoints = null;

  /**
   * Create a new unicode string based on the codepoints in s.
   * 
   * @param s
   *          any string
   */
  public UnicodeString(String s) {
    // Sizing by code point count gives one slot per character even for a surrogate pair: "a"
    // followed by U+1F600 yields length 2, while String.length() reports 3.
    codepoints = new int[Character.codePointCount(s, 0, s.length())];
    int j = 0;
    for (int i = 0; i < s.length();) {
      int cp = s.codePointAt(i);
      codepoints[j++] = cp;
      // Steps past one char or two depending on whether cp was read from a surrogate pair, keeping
      // i on a code point boundary.
      i += Character.charCount(cp);
    }
  }

  public int length() {
    return codepoints.length;
  }

  public int charAt(int i) {
    return codepoints[i];
  }

  public int lastIndexOf(int c) {
    for (int i = codepoints.length - 1; i >= 0; i--) {
      if (codepoints[i] == c) {
        return i;
      }
    }
    return -1;
  }

  public boolean equals(int cp) {
    return codepoints.length == 1 && codepoints[0] == cp;
  }

  public boolean equals(String s) {
    UnicodeString s2 = new UnicodeString(s);
    return s2.equals(this);
  }

  public boolean equals(UnicodeString us) {
    return Arrays.equals(codepoints, us.codepoints);
  }

  @Override
  public String toString() {
    return new String(codepoints, 0, codepoints.length);
  }

  /**
   * Valid positions run from 0 to length inclusive; anything else makes arraycopy throw. The code
   * points before position are copied, the new one is placed at position, and the rest shift right
   * by one.
   */
  public void insertAt(int position, int codepoint) {
    int[] codepoints2 = new int[codepoints.length + 1];
    System.arraycopy(codepoints, 0, codepoints2, 0, position);
    codepoints2[position] = codepoint;
    System.arraycopy(codepoints, position, codepoints2, position + 1, codepoints.length - position);
    codepoints = codepoints2;
  }

}
