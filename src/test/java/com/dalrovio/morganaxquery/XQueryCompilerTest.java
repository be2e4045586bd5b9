/*
 * Compiles and runs XQuery main and library modules through a fresh engine and checks results
 * joined by the show helper of the XPath tests. The tests cover prolog declarations with forward
 * references and mutual recursion, external variables, FLWOR with grouping and ordering,
 * typeswitch, direct and computed constructors, module import by location, by resolver and by
 * direct compilation, and static error codes and line numbers.
 */
package com.dalrovio.morganaxquery;

import static com.dalrovio.morganaxquery.XPathEngineTest.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * XQuery through XQueryEngine: newXQueryCompiler().compileXQuery(...).run(...).
 */
class XQueryCompilerTest {

	/**
	 * Runs the compiled query with no context item and no external variable values.
	 */
	static String run(String query) throws XPathException {
		return show(new XQueryEngine().newXQueryCompiler().compileXQuery(query).run());
	}

	@Test
	void prologAndRecursiveFunctions() throws XPathException {
		// fib(10) is 55, so $total is 55 - 43 = 12; even and odd recurse into each other down to
		// zero, so even(10) is true and odd(10) false.
		assertEquals("55|12|true|false", run("xquery version '3.1';\n"
				+ "declare namespace my = 'urn:my';\n"
				+ "declare variable $my:n as xs:integer := 10;\n"
				+ "(: used before it is declared :)\n"
				+ "declare variable $total := local:fib($my:n) - 43;\n"
				+ "declare function local:fib($i as xs:integer) as xs:integer {\n"
				+ "  if ($i < 2) then $i else local:fib($i - 1) + local:fib($i - 2)\n"
				+ "};\n"
				+ "declare function local:even($n) { if ($n = 0) then true() else local:odd($n - 1) };\n"
				+ "declare %private function local:odd($n) { if ($n = 0) then false() else local:even($n - 1) };\n"
				+ "local:fib($my:n), $total, local:even(10), local:odd(10)"));
		// External variables come from the caller's provider, with a default when it has none.
		VariableValueProvider values = (name, config) -> "x".equals(name.getLocalPart()) ? new XS_Integer(BigInteger.valueOf(7)) : null;
		// x comes from the provider as 7 and y keeps its default 2, giving 14; the string passed
		// to run becomes the context item.
		assertEquals("14|ctx", show(new XQueryEngine().newXQueryCompiler()
				.compileXQuery("declare variable $x external; declare variable $y external := 2; $x * $y, string(.)")
				.run(new com.dalrovio.morganaxdm.XS_String("ctx"), values)));
	}

	@Test
	void flworWithWhereOrderByAndGroupBy() throws XPathException {
		// Positions 1 to 3 give 1a, 2b and 3c; where drops 1a, and descending order yields 3c then
		// 2b.
		assertEquals("3c|2b", run("for $x at $p in ('a', 'b', 'c') let $y := concat($p, $x) "
				+ "where $p > 1 order by $y descending return $y"));
		// Grouping gives x with total 1 + 3 = 4 over two items, y with 5 over one, and z with 1,
		// which where removes; descending order puts y first.
		assertEquals("y=5(1)|x=4(2)", run("xquery version '3.1';\n"
				+ "for $i in (<i c='x' v='1'/>, <i c='y' v='5'/>, <i c='x' v='3'/>, <i c='z' v='1'/>)\n"
				+ "group by $c := string($i/@c)\n"
				+ "let $total := sum($i/@v)\n"
				+ "where $total > 2\n"
				+ "order by $total descending\n"
				+ "return $c || '=' || $total || '(' || count($i) || ')'"));
		// Equal NaN keys leave the order to the next key; many empty inner bindings are skipped without recursion.
		assertEquals("1|2|3|1", run("for $x in (3, 1, 2) order by xs:double('NaN'), $x return $x, "
				+ "count(for $i in 1 to 100000, $j in (if ($i = 100000) then 1 else ()) return $j)"));
	}

	@Test
	void typeswitch() throws XPathException {
		// Cases are tried in order: <a/> gives A, the string and the integer give atomic, the
		// attribute binds $at and yields its name x, and <b/> falls to default.
		assertEquals("A|atomic|atomic|x|other", run("for $e in (<a/>, 's', 1, <b x='1'/>/@x, <b/>) return typeswitch ($e)\n"
				+ "  case element(a) return 'A'\n"
				+ "  case xs:string | xs:integer return 'atomic'\n"
				+ "  case $at as attribute() return name($at)\n"
				+ "  default return 'other'"));
	}

	@Test
	void directAndComputedConstructors() throws XPathException {
		// Closes the serialize call and suppresses the XML declaration.
		String options = ", map { 'omit-xml-declaration': true() })";
		// y is computed as 2, { 1 + 2 } gives t3, {{}} yields literal braces, the entity
		// references come back escaped, and the newline between </b> and the comment does not
		// appear in the output.
		assertEquals("<p:a x=\"1\" y=\"2\" xmlns:p=\"urn:p\">t3 &lt;&amp; {}  <b xmlns=\"urn:d\"><c/></b><!--c--><i>1</i><i>2</i></p:a>",
				run("xquery version '3.1'; declare namespace p = 'urn:p';\n"
						+ "serialize(<p:a x=\"1\" y=\"{1 + 1}\">t{ 1 + 2 } &lt;&amp; {{}}  <b xmlns='urn:d'><c/></b>\n"
						+ "<!--c-->{ for $n in 1 to 2 return <i>{$n}</i> }</p:a>" + options));
		// A document node holding only a comment serializes as just that comment.
		assertEquals("<e a=\"v\">t<f/><?pi d?></e>|<!--c-->", run("xquery version '3.1';\n"
				+ "serialize(element { 'e' } { attribute a { 'v' }, text { 't' }, element f { }, processing-instruction pi { 'd' } }" + options
				+ ", serialize(document { comment { 'c' } }" + options));
		// Enclosed expressions are followed by text that XPath would not lex.
		assertEquals("éxü", run("<a>é{ 'x' }ü</a>/string()"));
		// Only the literal parts of a direct attribute are normalized and have references expanded.
		assertEquals("x&amp;y|a\nb c\nd", run("string(attribute a { 'x&amp;amp;y' }), string(<e a='a&#10;b {\"c&#10;d\"}'/>/@a)"));
		// The character reference becomes one code point, 128512, not two surrogates.
		assertEquals("128512", run("string-to-codepoints(<e a='&#x1F600;'/>/@a)"));
		// 0x110041 lies above the Unicode maximum 0x10FFFF, so the reference is a static error.
		assertEquals(XPathException.ExceptionCode.XQST0090, assertThrows(XPathException.class, () -> run("<e a='&#x110041;'/>")).getExceptionCode());
	}

	@Test
	void libraryModules(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("math.xqm"), ("module namespace m = 'urn:math';\n"
				+ "declare variable $m:base := 10;\n"
				+ "declare function m:scale($x) { $x * $m:base };\n"
				+ "declare function m:fact($n as xs:integer) as xs:integer { if ($n le 1) then 1 else $n * m:fact($n - 1) };\n")
				.getBytes(StandardCharsets.UTF_8));
		// The base URI names a file in the temp directory, so the relative location math.xqm
		// resolves next to it.
		XS_AnyURI base = XS_AnyURI.makeXS_AnyURI(dir.resolve("main.xq").toUri().toString());
		// scale(4) is 4 * 10 = 40, fact(5) is 120, and the module variable is 10.
		assertEquals("40|120|10", show(new XQueryEngine().newXQueryCompiler()
				.compileXQuery("import module namespace m = 'urn:math' at 'math.xqm'; m:scale(4), m:fact(5), $m:base", base).run()));
		// An absolute location needs no base URI.
		assertEquals("40", show(new XQueryEngine().newXQueryCompiler()
				.compileXQuery("import module namespace m = 'urn:math' at '" + dir.resolve("math.xqm").toUri() + "'; m:scale(4)").run()));

		// A module given by the configuration's ModuleURIResolver, and one compiled alone.
		XQueryEngine engine = new XQueryEngine();
		// The resolver ignores its arguments and always returns this one module, so the import
		// needs no location hint.
		engine.getConfiguration().setModuleURIResolver((namespace, locations, baseURI) -> List.of(new StreamSource(new StringReader(
				"module namespace g = 'urn:greet'; declare function g:hello($who) { concat('hello ', $who) };"))));
		assertEquals("hello world", show(engine.newXQueryCompiler()
				.compileXQuery("import module namespace g = 'urn:greet'; g:hello('world')").run()));
		// A module compiled alone with a null base exposes its functions by QName; twice(21) gives
		// 42.
		XQueryModule module = engine.newXQueryCompiler().compileModule("module namespace t = 'urn:t'; declare function t:twice($x) { 2 * $x };", null);
		assertEquals("42", show(module.callFunction(new QName("urn:t", "twice"), List.of(new XS_Integer(BigInteger.valueOf(21))))));
	}

	@Test
	void staticErrors() {
		assertEquals("err:XPST0003 (line 3",
				assertThrows(XPathException.class, () -> run("for $x in (1, 2)\n\nretrun $x")).getMessage().split(",")[0]);
		assertEquals("err:XPST0003 (line 6",
				assertThrows(XPathException.class, () -> run("xquery version '3.1';\nfor $x in (1, 2)\n\n\n\nretrun $x")).getMessage().split(",")[0]);
		assertEquals(XPathException.ExceptionCode.XQST0118,
				assertThrows(XPathException.class, () -> run("<a></b>")).getExceptionCode());
		// Each variable depends on the other, a circularity reported as XQST0054.
		assertEquals(XPathException.ExceptionCode.XQST0054,
				assertThrows(XPathException.class, () -> run("declare variable $a := $b + 1; declare variable $b := $a; $a")).getExceptionCode());
		// The cycle through a function body is detected in the same way as a direct one.
		assertEquals(XPathException.ExceptionCode.XQST0054,
				assertThrows(XPathException.class, () -> run("declare variable $x := local:f(); declare function local:f() { $x }; $x")).getExceptionCode());
	}
}
