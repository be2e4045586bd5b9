/*
 * Runs XPath 3.1 expressions and XSLT match patterns against one parsed sample document and
 * compares the results as '|'-joined string values. Most checks go through eval, which uses a
 * fresh engine with the document as context item. Others configure the engine first, adding a
 * namespace resolver and a variable declaration provider and passing a value provider or an
 * explicit focus to select. The checks cover axes and predicates, arithmetic, FLWOR-like
 * expressions, built-in functions, casts, maps and arrays, serialization parameters, node order,
 * function subtyping and error codes. The patterns test compiles each pattern once and matches it
 * against every node of a selection, building one T or F per node.
 */
package com.dalrovio.morganaxquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.standard.StandardNodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/**
 * XPath 3.1 through XQueryEngine: compileXPath(...).select(...) and compilePattern(...).match(...)
 * on a document of the StandardNodeModel.
 */
class XPathEngineTest {

	/**
	 * Three item elements with n 1, 2 and 3 and prices summing to 7.5; only the second has a sub
	 * child; p:x is bound to urn:p, and a comment sits between it and the third item. Many
	 * expected strings below depend on this exact order.
	 */
	static final String XML = "<root xmlns:p='urn:p'><item n='1' price='2.5'>alpha</item>"
			+ "<item n='2' price='4'>beta<sub/></item><p:x>gamma</p:x><!--c--><item n='3' price='1'>delta</item></root>";

	/**
	 * JUnit creates a new instance for each test method, so each test parses its own copy of the
	 * document.
	 */
	final ModelNode doc = parse(XML);

	static ModelNode parse(String xml) {
		try {
			// Checked parse failures are wrapped so that the field initializer can call this
			// method.
			return new StandardNodeModel().build(null, new InputSource(new StringReader(xml)), null, null, null, false, Map.EmptyMap);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Joins the items' string values with '|' and puts no separator before the first, so an empty
	 * result gives "".
	 */
	static String show(XdmSequence result) throws XPathException {
		StringBuilder sb = new StringBuilder();
		for (XdmItem item : result)
			sb.append(sb.length() == 0 ? "" : "|").append(item.getStringValue());
		return sb.toString();
	}

	String eval(String expression) throws XPathException {
		return show(new XQueryEngine().newXPathCompiler().compileXPath(expression).select(doc));
	}

	@Test
	void pathsAndPredicates() throws XPathException {
		assertEquals("alpha|beta|delta", eval("/root/item"));
		// (//item)[last() - 1] is the second of three items, so its n is 2.
		assertEquals("beta|3|2", eval("//item[@n = 2]/string(), count(//item), (//item)[last() - 1]/@n/string()"));
		// Starting from the item with sub: following::item reaches the third item (n 3);
		// preceding-sibling::*[1] is the nearest earlier element, the first item (n 1); ancestor
		// is a reverse axis, so [last()] is the outermost element, root.
		assertEquals("3|1|root", eval("//item[sub]/following::item/@n/string(), //item[sub]/preceding-sibling::*[1]/@n/string(), //sub/ancestor::*[last()]/name()"));
		assertEquals("gamma|c", eval("//*:x/string(), //comment()/string()"));
		// On the reverse preceding axis from the third item, position 1 is the comment, 2 is the
		// text gamma and 3 is p:x.
		assertEquals("c|p:x", eval("//item[3]/preceding::node()[1]/string(), //item[3]/preceding::node()[3]/name()"));
		// Namespace prefixes and external variables come from the configuration and the caller.
		XQueryEngine engine = new XQueryEngine();
		// Only prefix q is known, mapped to the namespace of p:x, so q:x finds that element
		// without using the document's own prefix.
		engine.getConfiguration().setNamespaceResolver(prefix -> "q".equals(prefix) ? "urn:p" : null);
		engine.getConfiguration().setVariableDeclarationProvider(name -> "v".equals(name.getLocalPart()) ? SequenceType.ANY_SEQUENCE : null);
		// The provider returns null for every name except v, which it binds to 3, so //item[@n =
		// $v] selects delta.
		VariableValueProvider values = (name, config) -> "v".equals(name.getLocalPart()) ? new XS_Integer(BigInteger.valueOf(3)) : null;
		XPathCompiler compiler = engine.newXPathCompiler();
		assertEquals("gamma|delta", show(compiler.compileXPath("//q:x, //item[@n = $v]").select(doc, values)));
		// Focus given as item, position and size, or as position in a sequence.
		assertEquals("2|5|x", show(compiler.compileXPath("position(), last(), .").select(new XS_String("x"), 2, 5, null)));
		XdmSequence items = compiler.compileXPath("//item").select(doc);
		// The second of the three selected items becomes the focus, so position() is 2, last() is
		// 3 and its string value is beta.
		assertEquals("2|3|beta", show(compiler.compileXPath("position(), last(), string(.)").select(items, 2, null)));
	}

	@Test
	void arithmeticAndComparison() throws XPathException {
		// div on integers yields the decimal 3.5, and the three prices sum to 2.5 + 4 + 1 = 7.5.
		assertEquals("7|3|3.5|1|3.5|7.5", eval("1 + 2 * 3, 7 idiv 2, 7 div 2, 10 mod 3, 1.5 + 2, sum(//item/@price)"));
		// A general comparison is true if any pair matches, so (1, 2, 3) = 2 holds; << compares
		// document order.
		assertEquals("true|true|false|true|true", eval("2 < 3, 'abc' eq 'abc', 1 eq 2, (1, 2, 3) = 2, //item[1] << //item[2]"));
		// 10:00 minus 08:30 gives the duration PT1H30M; adding P1D to January 15 gives January 16.
		assertEquals("PT1H30M|2020-01-16", eval("xs:dateTime('2020-01-01T10:00:00') - xs:dateTime('2020-01-01T08:30:00'), "
				+ "xs:date('2020-01-15') + xs:dayTimeDuration('P1D')"));
	}

	@Test
	void forLetIfAndQuantifiedExpressions() throws XPathException {
		assertEquals("2|4|6", eval("for $i in 1 to 3 return $i * 2"));
		assertEquals("6|yes", eval("let $x := 5 return $x + 1, if (//item[@n = 3]) then 'yes' else 'no'"));
		assertEquals("true|false", eval("some $i in //item/@n satisfies $i > 2, every $i in //item/@n satisfies $i > 2"));
		// The map operator yields 1, 2, 3 as strings; fold-left adds 1 to 4 onto 0, giving 10.
		assertEquals("1|2|3|10", eval("//item ! string(@n), fold-left(1 to 4, 0, function($a, $b) { $a + $b })"));
		// Every context of one evaluation sees the same current dateTime.
		assertEquals("1", eval("count(distinct-values((1 to 5000) ! string(current-dateTime())))"));
	}

	@Test
	void functions(@TempDir Path dir) throws Exception {
		assertEquals("ABC|a-b|ell|true|a b|x|b", eval("upper-case('abc'), string-join(('a', 'b'), '-'), substring('hello', 2, 3), "
				+ "contains('hello', 'ell'), normalize-space('  a  b '), replace('abc', '^a.*', 'x'), tokenize('a b', ' ')[2]"));
		// distinct-values keeps the first occurrence order 1, 2, 3; index-of returns the position
		// of 2, not the value.
		assertEquals("3|2|1|1|2|3|2", eval("reverse(1 to 3), distinct-values((1, 2, 2, 3)), index-of((1, 2, 1), 2)"));
		// round(2.5) rounds half upward to 3; the picture '#,##0.00' groups thousands and pads two
		// decimals, giving 1,234.50.
		assertEquals("2020|04/03/2020|3|3|1,234.50|twelve", eval("year-from-date(xs:date('2020-03-04')), "
				+ "format-date(xs:date('2020-03-04'), '[D01]/[M01]/[Y0001]'), round(2.5), abs(-3), "
				+ "format-number(1234.5, '#,##0.00'), format-integer(12, 'w')"));
		// Documents and texts are read through the StandardURIResolver of the configuration.
		Files.write(dir.resolve("d.xml"), "<d><e>one</e><e>two</e></d>".getBytes(StandardCharsets.UTF_8));
		// é is written as UTF-8 bytes; the second line read back is world.
		Files.write(dir.resolve("t.txt"), "h\u00e9llo\nworld".getBytes(StandardCharsets.UTF_8));
		// The directory URI ends in a slash, so the file names below are appended directly.
		String base = dir.toUri().toString();
		// A missing document makes doc-available return false instead of raising an error.
		assertEquals("two|world|false", eval("doc('" + base + "d.xml')//e[2]/string(), unparsed-text-lines('" + base + "t.txt')[2], "
				+ "doc-available('" + base + "none.xml')"));
	}

	@Test
	void castsToAtomicAndListTypes() throws XPathException {
		// A leading plus is allowed in xs:integer; list types collapse whitespace into 'a b';
		// 24:00:00 equals midnight; hexBinary bytes compare unsigned, so 80 is above 7F.
		assertEquals("5|a b|a b|true|true", eval("xs:integer('+5'), xs:IDREFS(' a  b '), xs:ENTITIES(' a  b '), "
				+ "xs:time('24:00:00.0') eq xs:time('00:00:00'), xs:hexBinary('80') gt xs:hexBinary('7F')"));
		// Long binary values compare without deep recursion; the restriction chain of xs:ENTITIES ends.
		assertEquals("true|true|false", assertTimeoutPreemptively(Duration.ofSeconds(30), () -> eval(
				"let $s := string-join((1 to 20000) ! 'ABCD') return (xs:base64Binary($s) eq xs:base64Binary($s), "
						+ "xs:hexBinary($s) eq xs:hexBinary($s), xs:ENTITIES('a b') instance of xs:integer)")));
		// Both literals are Java float and double syntax, which the XML Schema lexical forms
		// reject, so each cast raises FORG0001.
		for (String cast : new String[] { "xs:float('1f')", "xs:double('0x1p3')" })
			assertEquals(XPathException.ExceptionCode.FORG0001, assertThrows(XPathException.class, () -> eval(cast)).getExceptionCode(), cast);
	}

	@Test
	void mapsAndArrays() throws XPathException {
		// Sorting the merged map's keys makes the output independent of map iteration order.
		assertEquals("2|2|a|b", eval("map { 'a': 1, 'b': 2 }('b'), map:size(map { 'a': 1, 'b': 2 }), "
				+ "sort(map:keys(map:merge((map { 'a': 1 }, map { 'b': 2 }))))"));
		// Arrays are indexed from 1: [1, 2, 3](2) is 2, ?a?3 picks true, and the joined array [1,
		// 2, 3, 4] has 4 at position 4.
		assertEquals("2|3|true|4", eval("[1, 2, 3](2), array:size([1, 2, 3]), parse-json('{\"a\": [1, 2, true]}')?a?3, "
				+ "array:join(([1], [2, 3], [4]))?4"));
		assertEquals("1", eval("map { 'Quantity': 1 }?Quantity"));
	}

	@Test
	void serialization() throws XPathException {
		assertEquals("<item n=\"1\" price=\"2.5\">alpha</item>", eval("serialize(/root/item[1], map { 'method': 'xml' })"));
		assertEquals("1,2,alpha", eval("serialize((1, 2, //item[1]/text()), map { 'method': 'text', 'item-separator': ',' })"));
		assertEquals("{\"a\":[1,\"x\"]}", eval("serialize(map { 'a': [1, 'x'] }, map { 'method': 'json' })"));
	}

	@Test
	void comparisonRangeAndNodeOrder() throws XPathException {
		// An attribute and the first child must stay two nodes in document order.
		assertEquals("2|true|true", eval("count(//item[1]/(@n | text())), //item[1]/(@n << text()), xs:untypedAtomic('5') = (1, '5')"));
		// intersect and except group from the left.
		assertEquals("3|2", eval("(//item except //item[1] except //item[2])/@n, (//item except //item[1] intersect //item[2])/@n"));
		// The range operator needs a single integer on each side, so a two-item operand is a type
		// error.
		assertEquals(XPathException.ExceptionCode.XPTY0004, assertThrows(XPathException.class, () -> eval("(1, 2) to 3")).getExceptionCode());
	}

	@Test
	void subtypesOfFunctionTypes() throws XPathException {
		// A function matches only if its declared return type is a subtype of the tested one:
		// elements or attributes named b are not ones named a, while a map type passes as a
		// function type.
		assertEquals("false|false|true", eval("function() as attribute(b)? { () } instance of function() as attribute(a, xs:anyType)?, "
				+ "function() as element(b)? { () } instance of function() as element(a, xs:anyType?)?, "
				+ "function() as map(xs:string, xs:integer) { map {} } instance of function() as function(xs:anyAtomicType) as xs:integer?"));
	}

	@Test
	void serializationParameters() throws XPathException {
		String params = "parse-xml('<o:serialization-parameters xmlns:o=\"http://www.w3.org/2010/xslt-xquery-serialization\">%s</o:serialization-parameters>')/*";
		assertEquals("<item n=\"1\" price=\"2.5\">alpha</item>", eval("serialize(//item[1], " + String.format(params, "<o:method value=\"html\"/>") + ")"));
		// allow-duplicate-names lets the integer key 1 and the string key '1' both be written as
		// "1".
		assertEquals("{\"1\":1,\"1\":2}", eval("serialize(map { 1: 1, '1': 2 }, "
				+ String.format(params, "<o:method value=\"json\"/><o:allow-duplicate-names value=\"yes\"/>") + ")"));
		// Non-string keys are written using their string value, and the embedded quote is escaped
		// as \".
		assertEquals("{\"2020-01-01\":1}|{\"a\\\"b\":2}", eval("serialize(map { xs:date('2020-01-01'): 1 }, map { 'method': 'json' }), "
				+ "serialize(map { xs:untypedAtomic('a\"b'): 2 }, map { 'method': 'json' })"));
		assertEquals("<b><![CDATA[text]]></b>|<b><![CDATA[text]]></b>",
				eval("for $m in ('xml', 'html') return serialize(parse-xml('<b>text</b>'), map { 'method': $m, 'omit-xml-declaration': true(), 'indent': true(), 'cdata-section-elements': xs:QName('b') })"));
		// US-ASCII cannot encode U+1F600, so it is written as the decimal character reference
		// 128512.
		assertEquals("<a>&#128512;</a>", eval("serialize(parse-xml('<a>&#x1F600;</a>'), map { 'encoding': 'US-ASCII', 'omit-xml-declaration': true() })"));
	}

	@Test
	void staticAndDynamicErrors() {
		// An operator with no right operand is a syntax error.
		assertEquals(XPathException.ExceptionCode.XPST0003, assertThrows(XPathException.class, () -> eval("1 +")).getExceptionCode());
		// Columns count from the start of the error's line.
		assertEquals("err:XPST0003 (line 2, column 2): Error in numeric literal: to many dots.",
				assertThrows(XPathException.class, () -> eval("1 +\n 1..2")).getMessage());
		assertEquals(XPathException.ExceptionCode.XPST0017, assertThrows(XPathException.class, () -> eval("foo(1)")).getExceptionCode());
		assertEquals(XPathException.ExceptionCode.XPTY0004, assertThrows(XPathException.class, () -> eval("'a' + 1")).getExceptionCode());
		// count returns an integer, so integer division by zero raises FOAR0001.
		assertEquals(XPathException.ExceptionCode.FOAR0001, assertThrows(XPathException.class, () -> eval("count(//item) idiv 0")).getExceptionCode());
		// An unknown collation URI raises FOCH0002 instead of falling back to a default.
		assertEquals(XPathException.ExceptionCode.FOCH0002, assertThrows(XPathException.class, () -> eval("compare('a', 'b', 'urn:none')")).getExceptionCode());
		assertEquals(XPathException.ExceptionCode.FODC0002, assertThrows(XPathException.class, () -> eval("doc('file:///nonexistent/x.xml')")).getExceptionCode());
		// The '@' is on the third line after two spaces, hence position 3/3.
		assertEquals("err:FOJS0001: Error parsing JSON: Unexpected char '@' at 3/3",
				assertThrows(XPathException.class, () -> eval("parse-json('[\n  1,\n  @\n]')")).getMessage());
	}

	@Test
	void patterns() throws XPathException {
		XPathCompiler compiler = new XQueryEngine().newXPathCompiler();
		// Each row gives a pattern, an expression that selects the tested nodes in document order,
		// and one expected T or F per node. For example, //node() yields 11 nodes, and the
		// document node is not among them.
		String[][] cases = {
				// pattern, nodes tested, expected match per node
				{ "item", "//*", "FTTFFT" },
				{ "root/item[@n = 2]", "//item", "FTF" },
				{ "item[2]", "//item", "FTF" },
				{ "root//item[3]", "//item", "FFT" },
				{ ".[@n = '3']", "//item", "FFT" },
				{ "item | comment()", "//node()", "FTFTFFFFTTF" },
				{ "(item | root) except root", "//*", "FTTFFT" },
				{ "/", "/", "T" },
				{ "@n", "//@n, //@price", "TTTFFF" } };
		for (String[] c : cases) {
			// The same pattern version is passed to both compilePattern and match.
			XPathMatcher matcher = compiler.compilePattern(c[0], CompilerCommons.PatternVersions.XSLT_3);
			StringBuilder sb = new StringBuilder();
			// Every selection here yields only nodes, so the cast to ModelNode holds.
			for (XdmItem node : compiler.compileXPath(c[1]).select(doc))
				sb.append(matcher.match((ModelNode) node, null, CompilerCommons.PatternVersions.XSLT_3) ? "T" : "F");
			assertEquals(c[2], sb.toString(), c[0]);
		}
		// Under XSLT 2 patterns, *:x also matches p:x, so of root, item, item, sub, p:x, item the
		// result is FTTFTT.
		XPathMatcher xslt2 = compiler.compilePattern("item | *:x", CompilerCommons.PatternVersions.XSLT_2);
		StringBuilder sb = new StringBuilder();
		for (XdmItem node : compiler.compileXPath("//*").select(doc))
			sb.append(xslt2.match((ModelNode) node, null, CompilerCommons.PatternVersions.XSLT_2) ? "T" : "F");
		assertEquals("FTTFTT", sb.toString());
		// An unclosed predicate fails when the pattern is compiled, not when it is matched.
		assertEquals(XPathException.ExceptionCode.XPST0003, assertThrows(XPathException.class,
				() -> compiler.compilePattern("item[", CompilerCommons.PatternVersions.XSLT_3)).getExceptionCode());
	}
}
