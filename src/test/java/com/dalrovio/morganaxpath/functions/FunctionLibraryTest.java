package com.dalrovio.morganaxpath.functions;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XQueryEngine;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The fn: functions the library finds by class name, one family per test. Each row is an
 * expression and its string value, or "!" and the error code it raises.
 */
class FunctionLibraryTest {

	static final String DOC = "parse-xml('<a xmlns=\"d\" xmlns:p=\"u\" xml:lang=\"en-US\"><p:b r=\"x\"/></a>')";

	static String eval(float version, String expression) {
		XQueryEngine engine = new XQueryEngine();
		engine.getConfiguration().setXPathVersion(version);
		try {
			return engine.newXPathCompiler().compileXPath(expression).select(null).getStringValue();
		}
		catch (XPathException e) {
			return "!" + e.getExceptionCode();
		}
	}

	static void check(float version, String... table) {
		assertAll(Arrays.stream(table).map(row -> () -> {
			String[] cell = row.split(" -> ", -1);
			assertEquals(cell[1], eval(version, cell[0]), cell[0]);
		}));
	}

	@Test
	void nodeNames() {
		check(3.1f,
				"local-name(" + DOC + "//*:b) -> b",
				DOC + "/*/local-name() -> a",
				"local-name(1) -> !XPTY0004",
				"local-name-from-QName(QName('u', 'p:loc')) -> loc",
				"local-name-from-QName(()) -> ",
				"local-name-from-QName('loc') -> !XPTY0004",
				DOC + "//*:b/lang('EN') -> true",
				"lang('de', " + DOC + "/*) -> false",
				"lang('en') -> !XPDY0002",
				"idref('x', " + DOC + ") -> ",
				"count(idref(('x', 'y'), " + DOC + "//*:b)) -> 0",
				"idref('x') -> !XPDY0002",
				"string-join(sort(in-scope-prefixes(" + DOC + "//*:b)), ',') -> ,p,xml",
				"in-scope-prefixes(parse-xml('<a/>')/a) -> xml",
				"in-scope-prefixes(1) -> !XPTY0004");
	}

	@Test
	void strings() {
		check(3.1f,
				"lower-case('ÄBc') -> äbc",
				"lower-case(()) -> ",
				"lower-case(1) -> !XPTY0004",
				"iri-to-uri('http://a/b c?x=é&y=<z>%20#f') -> http://a/b%20c?x=%C3%A9&y=%3Cz%3E%20#f",
				"iri-to-uri(()) -> ",
				"iri-to-uri(1) -> !XPTY0004");
	}

	@Test
	void sequences() {
		check(3.1f,
				"(5, 6, 7)[last()] -> 7",
				"(5, 6, 7)[position() = last() - 1] -> 6",
				"last() -> !XPDY0002",
				"max((1, 3, 2)) -> 3",
				"max((3, 2.5e0)) instance of xs:double -> true",
				"max(('a', 'B')) -> a",
				"max(('a', 'B'), 'http://www.w3.org/2013/collation/UCA?strength=primary') -> B",
				"max((1, 'a')) -> !FORG0006",
				"min((xs:untypedAtomic('7'), 3, 4)) -> 3",
				"min((1, xs:float('NaN'))) -> NaN",
				"min((xs:dayTimeDuration('PT1H'), xs:dayTimeDuration('PT2M'))) -> PT2M",
				"min(xs:QName('a')) -> !FORG0006",
				"index-of((1, 2, 1), 1) -> 1 3",
				"index-of((1, '1', 1.0), '1') -> 2",
				"index-of((1, 2), 1, 'http://unknown') -> !FOCH0002",
				"insert-before((1, 2, 3), 2, 'x') -> 1 x 2 3",
				"insert-before((1, 2), 0, ('x', 'y')) -> x y 1 2",
				"insert-before((1, 2), 9, 'x') -> 1 2 x",
				"insert-before(1, 'a', 2) -> !XPTY0004");
	}

	@Test
	void dateTimeComponents() {
		check(3.1f,
				"hours-from-dateTime(xs:dateTime('2020-01-02T23:05:07-05:00')) -> 23",
				"hours-from-dateTime(()) -> ",
				"hours-from-dateTime('x') -> !XPTY0004",
				"minutes-from-dateTime(xs:dateTime('2020-01-02T13:45:00Z')) -> 45",
				"minutes-from-dateTime(xs:dateTime('2020-01-02T13:05:59.9')) -> 5",
				"minutes-from-dateTime(xs:time('10:00:00')) -> !XPTY0004",
				"hours-from-duration(xs:dayTimeDuration('P1DT2H3M')) -> 2",
				"hours-from-duration(xs:duration('-PT27H')) -> -3",
				"hours-from-duration(1) -> !XPTY0004",
				"hours-from-time(xs:time('13:45:00')) -> 13",
				"hours-from-time(xs:time('24:00:00')) -> 0",
				"hours-from-time(1) -> !XPTY0004",
				"implicit-timezone() instance of xs:dayTimeDuration -> true",
				"implicit-timezone() -> PT0S",
				"implicit-timezone(1) -> !XPST0017");
	}

	@Test
	void atomicValues() {
		check(3.1f,
				"([], 1) = 1 -> true",
				"([], 1) + 1 -> 2",
				"xs:anyURI('b') < 'a' -> false",
				"boolean(-0e0) -> false",
				"xs:double('NaN') div 0e0 -> NaN",
				"-1e0 div xs:double('INF') -> -0",
				"xs:double('INF') div -2e0 -> -INF",
				"1e0 idiv -0e0 -> !FOAR0001",
				"xs:float(-1) div xs:float('INF') -> -0",
				"xs:float(1) idiv xs:float('-0') -> !FOAR0001",
				"xs:date('1582-10-10') -> 1582-10-10",
				"xs:date('1500-02-29') -> !FORG0001",
				"format-date(xs:date('1899-12-31'), '[F1]') -> 7",
				"xs:duration('PT600000H') -> P25000D",
				"xs:duration('P1D2M') -> !FORG0001",
				"xs:duration('PT1.S') -> !FORG0001",
				"xs:duration('PT0.0005S') -> PT0.0005S",
				"xs:dayTimeDuration('PT2S') - xs:dayTimeDuration('PT0.5S') -> PT1.5S");
	}

	@Test
	void parseJson() {
		check(3.1f,
				"string-to-codepoints(parse-json('\"\\uD83D\\uDE00\"', map { 'escape': true() })) -> 128512",
				"parse-json('\"\\uD83D\\u0001\"', map { 'fallback': function($s) { '[' || $s || ']' } }) -> [\\uD83D][\\u0001]");
	}

	@Test
	void roundingAndPositions() {
		check(3.1f,
				"round(1250, -2) -> 1300",
				"round(-1250, -2) -> -1200",
				"round-half-to-even(12345, -4294967296) -> 0",
				"substring('12345', 1.4, 2) -> 12",
				"subsequence(1, 5, 3) -> ");
	}

	@Test
	void uris() {
		check(3.1f,
				"resolve-uri('b%20c.xml?q=1#f', 'file:/tmp/a/') -> file:///tmp/a/b%20c.xml?q=1#f",
				"doc-available('a\\b') -> false");
	}

	@Test
	void formatting() {
		check(3.1f,
				"format-date(xs:date('2024-03-01'), '[Y]-[M01]-[D01]') -> 2024-03-01",
				"format-date(xs:date('2024-03-01'), '[D1o] [MNn] [Y]', 'en', (), ()) -> 1st March 2024",
				"format-date((), '[Y]') -> ",
				"format-date(xs:date('2024-03-01'), '[H]') -> !FOFD1350");
	}

	@Test
	void environment() {
		check(3.1f,
				"environment-variable('PATH') = available-environment-variables() ! environment-variable(.) -> true",
				"environment-variable('NO SUCH VARIABLE') -> ",
				"environment-variable(1) -> !XPTY0004",
				"available-environment-variables() = 'PATH' -> true",
				"available-environment-variables(1) -> !XPST0017");
	}

	@Test
	void charAndPartition() {
		check(4.0f,
				"char('amp') || char('AElig') || char('mapstoleft') || char('mapstoup') -> &Æ↤↥",
				"string-to-codepoints(char('zwnj')) -> 8204",
				"string-to-codepoints(char('nang')) -> 8736 8402",
				"char('#x41') || char('#66') -> AB",
				"char('nosuchname') -> !FOCH0005",
				"function-name(partition#2) -> partition",
				"partition(('Anita', 'Anne', 'Barbara', 'Catherine', 'Christine'), function($p, $next) { "
						+ "substring(head($p), 1, 1) ne substring($next, 1, 1) }) ! array:size(.) -> 2 1 2",
				"partition(1 to 5, function($p, $n) { count($p) eq 2 }) ! string-join(?*, ',') -> 1,2 3,4 5");
		check(3.1f, "char('amp') -> !XPST0017");
	}

	@Test
	void pictureFormatting() {
		check(3.1f,
				"format-number(1.5, '0') -> 2",
				"format-number(0.12, '0.0,###') -> 0.1,2",
				"format-number(0.5, 'rate 0%') -> rate 50%",
				"format-integer(5, '#,##,##0') -> 5",
				"format-integer(12, '000', ()) -> 012",
				"format-integer(3, 'w;o(-e)') -> third",
				"format-dateTime(xs:dateTime('2024-03-01T10:00:00'), '[H01]:[m01][Z] x]]y') -> 10:00 x]y",
				"format-dateTime(xs:dateTime('2024-03-01T10:00:00'), '[H01] []') -> !FOFD1340");
	}

	@Test
	void parseIetfDate() {
		check(3.1f,
				"parse-ietf-date('Dec 31 24:00 2001') -> 2002-01-01T00:00:00Z",
				"parse-ietf-date('06 Jun 1994 07:29+05:30') -> 1994-06-06T07:29:00+05:30",
				"parse-ietf-date('06 Jun 1994 07:29:35gmt') -> 1994-06-06T07:29:35Z");
	}

	@Test
	void xmlToJson() {
		String fn = "<map xmlns=\"http://www.w3.org/2005/xpath-functions\">";
		check(3.1f,
				"xml-to-json(json-to-xml('{\"a\\\\b\": [1]}')) -> {\"a\\\\b\":[1]}",
				"xml-to-json(parse-xml('" + fn + "<array key=\"a\"><number key=\"x\">1</number></array></map>')) -> {\"a\":[1]}",
				"xml-to-json(parse-xml('" + fn + "<number key=\"a\"> NaN </number></map>')) -> !FOJS0006",
				"xml-to-json(parse-xml('" + fn + "<boolean key=\"a\">maybe</boolean></map>')) -> !FOJS0006");
	}

	@Test
	void containsSequenceAndCharacters() {
		check(4.0f,
				"contains-sequence(1 to 100000, 0) -> false",
				"contains-sequence(1 to 5, (3, 4)) -> true",
				"count(characters('a\uD83D\uDE00b')) -> 3");
	}

	@Test
	void mapsArraysAndRecords() {
		check(4.0f,
				"map:pair('a', 1)?key || map:pair('a', 1)?value -> a1",
				"map:pair('a', ()) instance of record(key, value) -> true",
				"map{'v': 1, 'next': ()} instance of record(v, next? as ..?) -> true",
				"map{'v': 1, 'next': (map{'v': 2}, map{'v': 3})} instance of record(v, next? as ..*) -> true",
				"map{'v': 1, 'next': ()} instance of record(v, next? as ..) -> false",
				"array:insert-before([1, 2], parse-xml('<n>2</n>')/n, 'x')?2 -> x",
				"array:insert-before([1, 2], 'a', 'x') -> !XPTY0004",
				"let $m := map:build(parse-xml('<r><a>1</a><a>2</a><a>1</a></r>')//a) return (map:size($m), count($m('1'))) -> 2 2");
	}
}
