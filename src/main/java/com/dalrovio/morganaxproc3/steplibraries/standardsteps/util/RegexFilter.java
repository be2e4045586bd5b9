package com.dalrovio.morganaxproc3.steplibraries.standardsteps.util;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.regex.RegexSyntaxException;
import com.dalrovio.morganaxpath.regex.Translator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility to check if a String matches to a certain regex pattern, which could be one or more
 * regular expression with the notation in XPath.
 *
 */
public class RegexFilter {
	
	/**
	 * thePattern is null exactly when the constructor got EmptySequence.EmptySequence. matches
	 * uses that null to tell "no patterns" from "patterns that match nothing".
	 */
	private final boolean theDefaultAnswer;
	private final List<Pattern> thePattern;
	
	/**
	 * Creates a new Filter based on a set of regex patterns in xsl.regex format.
	 * @param patterns		Sequence of xs:string entries, each one being a regex pattern.
	 * @param defaultAnswer	Default answer returned when <code>patterns</code> is empty.
	 * @throws PatternSyntaxException	Thrown if an entry in <code>patterns</code> is not a correct java regular expression.
	 * @throws RegexSyntaxException		Thrown if an entry in <code>patterns</code> is not a correct xsl.regex regular expression.
	 */
	public RegexFilter(final XdmSequence patterns, final boolean defaultAnswer) throws PatternSyntaxException, RegexSyntaxException {
		theDefaultAnswer = defaultAnswer;
		// This is an identity test against the EmptySequence instance. Any other sequence builds a
		// list, so for it matches never returns defaultAnswer.
		if (patterns != EmptySequence.EmptySequence) {
			thePattern = new ArrayList<>();
			final Iterator<XdmItem> it = patterns.iterator();
			while (it.hasNext()) {
				// Each XPath regex is translated to Java syntax before compiling.
				final String regex = Translator.translate(it.next().getStringValue(), Translator.Versions.XPathVersion, true, false, false);
				thePattern.add(Pattern.compile(regex));
			}
		} else {
			thePattern = null;
		}
	}
	
	/**
	 * Checks if the String <code>s</code> (searching using <code>Matcher.find()</code>) matches one of the pattern
	 * provided to the constructor.
	 * @param s The string to be matched.
	 * @return	Iff <code>patterns</code> in the constructor was the empty sequence then <code>defaultAnswer</code> is
	 * 			returned. Otherwise, the method checks if <code>s</code> is matched by one of the patterns in the list.
	 */
	public boolean matches(final String s) {
		if (thePattern == null) {
			return theDefaultAnswer;
		} else {
			for (final Pattern p : thePattern) {
				// A match anywhere in s is enough, so "b" matches "abc".
				if (p.matcher(s).find()) {
					return true;
				}
			}
			return false;
		}
	}

}
