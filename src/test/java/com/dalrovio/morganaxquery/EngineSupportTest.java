/*
 * Evaluates XPath expressions with no context item and checks the string results for text
 * serialization, English number and date formatting, UCA and named collations, and the implicit
 * timezone. Each check goes through eval, which builds a new engine, compiles the expression and
 * selects it in one step. The timezone test changes the JVM-wide default zone and restores it in a
 * finally block, so no other test sees the change.
 */
package com.dalrovio.morganaxquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The text serializer, the english localizer, the collations and the implicit timezone, reached through XPath.
 */
class EngineSupportTest {

	/**
	 * Selects with a null context item, so the expression must not depend on a focus; the result's
	 * string value is what gets compared.
	 */
	static String eval(String expression) throws XPathException {
		return new XQueryEngine().newXPathCompiler().compileXPath(expression).select(null).getStringValue();
	}

	@Test
	void serializeWithMethodTextWritesOnlyTextUnescaped() throws XPathException {
		// With the text method, the comment node contributes nothing, and the escaped &lt; in the
		// parsed element comes out as a bare < because text output does no escaping.
		assertEquals("1-2x<y", eval("serialize((1, 2, parse-xml('<a>x<!--c--><b>&lt;y</b></a>')), "
				+ "map{'method':'text', 'item-separator':'-'})"));
	}

	@Test
	void englishWordsOrdinalsAndNames() throws XPathException {
		assertEquals("one hundred and twenty-three|Twenty-Third|Friday, 1st March 2024",
				eval("string-join((format-integer(123, 'w'), format-integer(23, 'Ww;o'), "
						+ "format-date(xs:date('2024-03-01'), '[FNn], [D1o] [MNn] [Y]', 'en', (), ())), '|')"));
	}

	@Test
	void ucaCollationParameters() throws XPathException {
		String uca = "http://www.w3.org/2013/collation/UCA?";
		// numeric=yes compares digit runs as numbers, so a10 follows a9 (1); primary strength
		// ignores case (0); caseFirst=upper puts A before a (-1) and caseFirst=lower puts it after
		// (1).
		assertEquals("1 0 -1 1", eval("string-join((compare('a10', 'a9', '" + uca + "numeric=yes'), "
				+ "compare('Abc', 'abc', '" + uca + "strength=primary'), "
				+ "compare('A', 'a', '" + uca + "lang=en;caseFirst=upper'), "
				+ "compare('A', 'a', '" + uca + "lang=en;caseFirst=lower')), ' ')"));
		// Strings that compare equal get equal keys, and only those.
		assertEquals("true", eval("collation-key('a01b', '" + uca + "numeric=yes') eq collation-key('a1b', '" + uca + "numeric=yes')"));
		assertEquals("false", eval("collation-key('A', '" + uca + "lang=en;caseFirst=upper') eq collation-key('a', '" + uca + "lang=en;caseFirst=upper')"));
	}

	@Test
	void germanCaseblindAndHtmlCollations() throws XPathException {
		String de = "'http://www.w3.org/2005/xpath-functions/collation/german'";
		String html = "'http://www.w3.org/2005/xpath-functions/collation/html-ascii-case-insensitive'";
		// The german collation treats ü as ue and ß as ss in all three tests; the caseblind
		// substring-before finds W for 'w' and leaves 'Hello ', whose space plus the join
		// separator gives two spaces; the html collation folds only ASCII case, so é and É keep
		// different keys.
		assertEquals("true true true | Hello  | false", eval("string-join((contains('Müller', 'ue', " + de + "), starts-with('Müller', 'Mue', " + de
				+ "), ends-with('Strasse', 'ße', " + de + "), '|', substring-before('Hello World', 'w', "
				+ "'http://www.w3.org/2010/09/qt-fots-catalog/collation/caseblind'), '|', collation-key('é', " + html + ") eq collation-key('É', " + html + ")), ' ')"));
	}

	@Test
	void implicitTimezoneIsTheZonesOffsetNow() throws XPathException {
		// One of the two zones is on standard time now.
		TimeZone zone = TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date()) ? "Australia/Sydney" : "Europe/Berlin");
		TimeZone old = TimeZone.getDefault();
		// The default zone is process-wide, so it must be put back even when the assertion fails.
		TimeZone.setDefault(zone);
		try {
			// getRawOffset is the standard-time offset in milliseconds, so the expected value
			// holds only while the chosen zone is off daylight time, for example PT1H for Berlin
			// or PT10H for Sydney.
			assertEquals("PT" + zone.getRawOffset() / 3600000 + "H", eval("string(implicit-timezone())"));
		} finally {
			TimeZone.setDefault(old);
		}
	}
}
