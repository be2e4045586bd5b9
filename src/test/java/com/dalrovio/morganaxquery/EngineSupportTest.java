package com.dalrovio.morganaxquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The text serializer, the english localizer and the UCA collation, reached through XPath.
 */
class EngineSupportTest {

	static String eval(String expression) throws XPathException {
		return new XQueryEngine().newXPathCompiler().compileXPath(expression).select(null).getStringValue();
	}

	@Test
	void serializeWithMethodTextWritesOnlyTextUnescaped() throws XPathException {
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
		assertEquals("1 0 -1 1", eval("string-join((compare('a10', 'a9', '" + uca + "numeric=yes'), "
				+ "compare('Abc', 'abc', '" + uca + "strength=primary'), "
				+ "compare('A', 'a', '" + uca + "lang=en;caseFirst=upper'), "
				+ "compare('A', 'a', '" + uca + "lang=en;caseFirst=lower')), ' ')"));
	}
}
