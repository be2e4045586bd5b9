/*
 * Orders strings case-insensitively first and breaks ties by letter case, with upper or lower case
 * first as chosen. getCollationKey appends one case byte per character to the case-ignoring key,
 * so keys sort the same way as compare.
 */
package com.dalrovio.morganaxquery.configuration;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Arrays;

public class CaseFirstCollator extends Collator {

	private final Collator theOriginal;
	private final boolean doUpperFirst;
	private final Collator theLangCollator;

	public CaseFirstCollator(Collator theOriginal, boolean doUpperFirst,
							 Collator theLangCollator) throws Exception {
		this.theOriginal = theOriginal;
		// Setting strength on the passed-in collators changes those shared objects for every other
		// holder of them too.
		this.theOriginal.setStrength(Collator.SECONDARY); //ignore case
		this.doUpperFirst = doUpperFirst;
		this.theLangCollator = theLangCollator;
		this.theLangCollator.setStrength(Collator.TERTIARY);

	}

	@Override
	public int compare(String sourceOne, String sourceTwo) {
		int comp = theOriginal.compare(sourceOne, sourceTwo);
		if( comp != 0 ) return comp;

		// Only reached when the case-ignoring compare ties; it scans to the first position where
		// the raw characters differ.
		int pos = 0;
		while(
			(pos < sourceOne.length()) && (pos < sourceTwo.length()) &&
				(sourceOne.charAt(pos) == sourceTwo.charAt(pos))
		) pos++;

		if( (pos == sourceOne.length()) && (pos == sourceTwo.length())
		) return 0;
		if( pos == sourceOne.length()) return -1;
		if( pos == sourceTwo.length()) return 1;

		char one = sourceOne.charAt(pos);
		char two = sourceTwo.charAt(pos);

		// Two characters of the same case, or two digits, are ordered by the tertiary language
		// collator, e.g. 'a' against 'b'.
		if( (Character.isLowerCase(one) && Character.isLowerCase(two)) ||
			(Character.isUpperCase(one) && Character.isUpperCase(two)) ||
			(Character.isDigit(one) && Character.isDigit(two))
		) {
			return theLangCollator.compare("" + one, "" + two);
		}

		if( Character.isDigit(one) || Character.isDigit(two)) {
			return theLangCollator.compare("" + one, "" + two);
		}

		// Mixed case is decided by preference: with doUpperFirst, "apple" against "Apple" stops at
		// 'a' against 'A' and returns 1, so "Apple" sorts first.
		if( doUpperFirst ) {
			if( Character.isUpperCase(one) ) return -1;
			else return 1;
		} else {
			if( Character.isLowerCase(one) ) return -1;
			else return 1;
		}
	}

	/**
	 * The case-ignoring key, followed by one byte per character for its case, so that keys order
	 * and tie as compare does.
	 */
	@Override
	public CollationKey getCollationKey(String source) {
		byte[] base = theOriginal.getCollationKey(source).toByteArray();
		byte[] key = Arrays.copyOf(base, base.length + source.length());
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// Byte 1 marks a character in the preferred case and 2 any other, so with doUpperFirst
			// "Ab" appends 1, 2.
			key[base.length + i] = (byte) ((doUpperFirst ? Character.isUpperCase(c) : Character.isLowerCase(c)) ? 1 : 2);
		}
		return new CollationKey(source) {
			@Override
			public int compareTo(CollationKey target) {
				return Arrays.compareUnsigned(key, target.toByteArray());
			}

			@Override
			public byte[] toByteArray() {
				return key;
			}
		};
	}

	@Override
	public int hashCode() {
		return 0;
	}


}
