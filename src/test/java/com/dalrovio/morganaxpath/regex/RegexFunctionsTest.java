package com.dalrovio.morganaxpath.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XQueryEngine;

import org.junit.jupiter.api.Test;

/**
 * The regex functions reached through XPath: the Translator's syntax (F&O 3.1, 5.6) and the
 * results of fn:matches, fn:replace, fn:tokenize, fn:analyze-string, fn:id and fn:element-with-id.
 */
class RegexFunctionsTest {

	private static final String NL = "codepoints-to-string(10)";

	static String eval(String expression) throws XPathException {
		return new XQueryEngine().newXPathCompiler().compileXPath(expression).select(null).getStringValue();
	}

	/** Evaluates each boolean expression and joins the answers as a string of 1 and 0. */
	static String bits(String... expressions) throws XPathException {
		StringBuilder sb = new StringBuilder();
		for (String e : expressions) {
			sb.append("true".equals(eval(e)) ? '1' : '0');
		}
		return sb.toString();
	}

	@Test
	void matchesTranslatesXPathSyntaxAndFlags() throws XPathException {
		assertEquals("10" + "01" + "10" + "11" + "10" + "10" + "11" + "10" + "11" + "10", bits(
				"matches('abracadabra', '^a.*a$')", "matches('abracadabra', '^bra')",
				// '.' stops at a newline unless the s flag is given
				"matches('a' || " + NL + " || 'b', 'a.b')", "matches('a' || " + NL + " || 'b', 'a.b', 's')",
				// ^ and $ at line ends only with the m flag
				"matches('abc' || " + NL + " || 'def', '^def$', 'm')", "matches('abc' || " + NL + " || 'def', '^def$')",
				// x removes whitespace outside character classes only; i ignores case; q is literal
				"matches('helloworld', 'hello world', 'x')", "matches('a b', '[a ]+b', 'x')",
				"matches('Mary', 'mary', 'i')", "matches('abc', 'a.c', 'q')",
				// subtraction
				"matches('x', '^[a-z-[aeiou]]+$')", "matches('e', '^[a-z-[aeiou]]+$')",
				// class escapes, categories and blocks
				"matches('xml:a-1', '^\\i\\c*$')", "matches('12 a!', '^\\d+\\s\\w\\W$')",
				"matches('Ab' || codepoints-to-string(945), '^\\p{Lu}\\P{Lu}\\p{IsGreek}$')", "matches('1x', '^\\i')",
				// back-reference and non-capturing group
				"matches('abab', '^(ab)\\1$')", "matches('abab', '^(?:ab)+$')",
				// escaped metacharacters
				"matches('$.^-', '^\\$\\.\\^\\-$')", "matches('a', '\\$')"));
	}

	@Test
	void replaceAndTokenizeUseTheTranslatedPattern() throws XPathException {
		assertEquals("abbraccaddabbra", eval("replace('abracadabra', 'a(.)', 'a$1$1')"));
		// reluctant quantifier
		assertEquals("xxxx", eval("replace('aaaa', 'a+?', 'x')"));
		assertEquals("a-b-c", eval("replace('a.b.c', '.', '-', 'q')"));
		assertEquals("The|cat|sat||on", eval("string-join(tokenize('The cat sat  on', '\\s'), '|')"));
	}

	@Test
	void replaceWithMissingGroupsAndMultilineFlag() throws XPathException {
		// $N above the pattern's group count is the zero-length string in every match; with N > 9
		// the last digit is literal.
		assertEquals("a[]c[]|a2c", eval("replace('abcb', 'b', '[$1]') || '|' || replace('abc', 'b', '$12')"));
		// A pattern that matches a newline, but not the zero-length string, is fine with the m flag.
		assertEquals("a-b", eval("replace('a' || " + NL + " || 'b', '\\n', '-', 'm')"));
	}

	@Test
	void analyzeStringNestsGroups() throws XPathException {
		String fn = "<analyze-string-result xmlns=\"http://www.w3.org/2005/xpath-functions\">";
		assertEquals(fn + "<match><group nr=\"1\">a<group nr=\"2\">b</group></group>-<group nr=\"4\">c</group></match>"
				+ "<non-match>;</non-match><match><group nr=\"1\">x<group nr=\"3\">y</group></group>-<group nr=\"4\">z</group></match>"
				+ "</analyze-string-result>",
				eval("serialize(analyze-string('ab-c;xy-z', '(a(b)|(?:x)(y))-(\\w)'), map{'omit-xml-declaration':true()})"));
		assertEquals(fn.replace(">", "/>"),
				eval("serialize(analyze-string((), 'a'), map{'omit-xml-declaration':true()})"));
	}

	@Test
	void idAndElementWithIdFindXmlIdsInDocumentOrder() throws XPathException {
		String doc = "parse-xml('<r><x xml:id=\"a\"/><y xml:id=\"c\"/><z xml:id=\"b\"/></r>')";
		// tokens are split at whitespace, duplicates and non-NCNames are ignored
		assertEquals("x,y,z", eval("string-join(id(('c b', 'a', 'a', '1'), " + doc + ")/name(), ',')"));
		assertEquals("x,y", eval("string-join(element-with-id('c a', " + doc + ")/name(), ',')"));
		assertEquals("r", eval("parse-xml('<r xml:id=\"q\"/>')/id('q')/name()"));
	}

	@Test
	void invalidPatternsAndFlagsRaiseFORX0002AndFORX0001() {
		for (String expr : new String[] {
				"matches('a', '(')", "matches('a', 'a**')", "matches('a', 'a{3,2}')", "matches('a', '[a-\\d]')",
				"matches('a', '[a-c-e]')", "matches('a', '\\1(a)')", "matches('a', '\\p{IsFoo}')", "matches('a', '\\p{Xx}')",
				"matches('a', '\\q')", "matches('a', 'a}')", "replace('a', '[', 'b')", "tokenize('a', ']')",
				"analyze-string('a', '(?a)')" }) {
			XPathException e = assertThrows(XPathException.class, () -> eval(expr), expr);
			assertEquals(XPathException.ExceptionCode.FORX0002, e.getExceptionCode(), expr);
		}
		for (String expr : new String[] {
				"matches('a', 'a', 'z')", "replace('a', 'a', 'b', 'k')", "tokenize('a b', ' ', 'g')",
				"analyze-string('a', 'a', 'X')" }) {
			XPathException e = assertThrows(XPathException.class, () -> eval(expr), expr);
			assertEquals(XPathException.ExceptionCode.FORX0001, e.getExceptionCode(), expr);
		}
	}

	@Test
	void multilineFlagRejectsOnlyPatternsMatchingTheEmptyString() throws XPathException {
		// \s can match the newline probed for the m flag, but never the empty string
		assertEquals("a|b", eval("string-join(tokenize('a b', '\\s', 'm'), '|')"));
		assertEquals("1", eval("count(analyze-string('a b', '\\s', 'm')/*:match)"));
		XPathException e = assertThrows(XPathException.class, () -> eval("analyze-string('a b', '^', 'm')"));
		assertEquals(XPathException.ExceptionCode.FORX0003, e.getExceptionCode());
		e = assertThrows(XPathException.class, () -> eval("replace('ab', '^', 'x', 'm')"));
		assertEquals(XPathException.ExceptionCode.FORX0003, e.getExceptionCode());
	}
}
