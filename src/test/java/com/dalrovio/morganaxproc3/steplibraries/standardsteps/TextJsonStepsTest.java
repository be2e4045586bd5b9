/*
 * Runs the text steps, the JSON steps and two mox: extension steps as pipelines and compares each
 * output port with exact strings. Fruits supplies five mixed-case lines ending in a newline, and
 * the helpers out and step build the output ports and the step elements that wire each step to the
 * fruits. JSON inputs are written through json, which turns off text value templates so that
 * braces stay literal. The JSON test also runs a second pipeline to check the error raised for a
 * rejected duplicate key.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxproc3.Pipelines;
import com.dalrovio.morganaxproc3.XProcOutput;

import org.junit.jupiter.api.Test;

/**
 * The text steps, the JSON steps and the mox: text and entity steps, run as pipelines.
 */
class TextJsonStepsTest {

	/**
	 * Five lines with a final newline. Upper and lower case mix so that the sort orders differ.
	 */
	static final String Fruits = "<p:inline content-type='text/plain'>banana\nApple\ncherry\napple\nBanana\n</p:inline>";

	/** A port that takes the result of the named step. */
	static String out(String port, String step) {
		return "<p:output port='" + port + "' sequence='true' pipe='result@" + step + "'/>";
	}

	/** The step named name with the attributes, on the fruits. */
	static String step(String step, String name, String attributes) {
		// Every step built here reads the same Fruits inline as its input.
		return "<p:" + step + " name='" + name + "' " + attributes + "><p:with-input>" + Fruits + "</p:with-input></p:" + step + ">";
	}

	@Test
	void textStepsCountSliceJoinReplaceAndSort() throws Exception {
		// d uses a negative count on text-tail, which keeps all but the last two lines. j joins
		// the outputs of h and t.
		XProcOutput output = Pipelines.runSteps(out("count", "n") + out("head", "h") + out("tail", "t") + out("drop", "d")
				+ out("join", "j") + out("replace", "r") + out("sort", "s1") + out("keyed", "s2") + out("upper", "s3") + out("lower", "s4")
				+ step("text-count", "n", "") + step("text-head", "h", "count='2'") + step("text-tail", "t", "count='2'")
				+ step("text-tail", "d", "count='-2'")
				+ "<p:text-join name='j' separator='|' prefix='[' suffix=']'><p:with-input pipe='result@h result@t'/></p:text-join>"
				+ step("text-replace", "r", "pattern='an' replacement='AN'") + step("text-sort", "s1", "")
				+ step("text-sort", "s2", "order='descending' sort-key=\"if (position() = last()) then 'zzz' else .\"")
				+ step("text-sort", "s3", "collation='http://www.w3.org/2013/collation/UCA?lang=en;caseFirst=upper'")
				+ step("text-sort", "s4", "collation='http://www.w3.org/2013/collation/UCA?lang=en;caseFirst=lower'"));
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		// The count arrives as a c:result element.
		assertTrue(Pipelines.text(output, "count", 0).contains(">5</c:result>"));
		// A final newline ends the last line: it adds no empty line to head, tail or the count.
		assertEquals("banana\nApple\n", Pipelines.value(output, "head", 0));
		assertEquals("apple\nBanana\n", Pipelines.value(output, "tail", 0));
		assertEquals("banana\nApple\ncherry\n", Pipelines.value(output, "drop", 0));
		assertEquals("[banana\nApple\n|apple\nBanana\n]", Pipelines.value(output, "join", 0));
		// The replace is case-sensitive and hits each "an": banana becomes bANANa, and Banana
		// becomes BANANa.
		assertEquals("bANANa\nApple\ncherry\napple\nBANANa\n", Pipelines.value(output, "replace", 0));
		// With no collation, every capital sorts before every lower-case letter.
		assertEquals("Apple\nBanana\napple\nbanana\ncherry\n", Pipelines.value(output, "sort", 0));
		// The last line, Banana, gets the key zzz and comes first in descending order. The others
		// sort descending on their text: cherry, banana, apple, Apple.
		assertEquals("Banana\ncherry\nbanana\napple\nApple\n", Pipelines.value(output, "keyed", 0));
		assertEquals("Apple\napple\nBanana\nbanana\ncherry\n", Pipelines.value(output, "upper", 0));
		assertEquals("apple\nApple\nbanana\nBanana\ncherry\n", Pipelines.value(output, "lower", 0));
	}

	@Test
	void textStepsKeepLeadingEmptyLinesAndPieces() throws Exception {
		// The XPath literal gives the text "\n\nb\na\n", four lines: two empty, then b, then a.
		String blank = "<p:with-input><p:inline content-type='text/plain'>{'&#10;&#10;b&#10;a&#10;'}</p:inline></p:with-input>";
		XProcOutput output = Pipelines.runSteps(out("head", "h") + out("tail", "t") + out("sort", "s") + out("join", "j")
				+ "<p:text-head name='h' count='2'>" + blank + "</p:text-head>"
				+ "<p:text-tail name='t' count='-1'>" + blank + "</p:text-tail>"
				+ "<p:text-sort name='s'>" + blank + "</p:text-sort>"
				+ "<p:text-join name='j' separator=','><p:with-input><p:inline content-type='text/plain'>{''}</p:inline>"
				+ "<p:inline content-type='text/plain'>x</p:inline></p:with-input></p:text-join>");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		// The first two lines are both empty, so only their newlines remain.
		assertEquals("\n\n", Pipelines.value(output, "head", 0));
		// A count of -1 drops the last line, a.
		assertEquals("\n\nb\n", Pipelines.value(output, "tail", 0));
		// The empty lines sort before the letters and stay in the result.
		assertEquals("\n\na\nb\n", Pipelines.value(output, "sort", 0));
		// An empty first document still gets the separator before x.
		assertEquals(",x", Pipelines.value(output, "join", 0));
	}

	static String json(String text) {
		// expand-text='false' keeps the braces of the JSON text from being read as value
		// templates.
		return "<p:inline content-type='application/json' expand-text='false'>" + text + "</p:inline>";
	}

	@Test
	void jsonJoinAndMergeTakeMapsArraysXmlAndText() throws Exception {
		// One input of each kind: map, array, XML and text.
		String inputs = json("{\"a\":1,\"b\":2}") + json("[1,[2,[3]]]") + "<p:inline><x/></p:inline>"
				+ "<p:inline content-type='text/plain'>hi</p:inline>";
		XProcOutput output = Pipelines.runSteps(out("join", "j1") + out("flat", "j2") + out("merged", "m1") + out("combined", "v")
				+ "<p:json-join name='j1'><p:with-input>" + inputs + "</p:with-input></p:json-join>"
				+ "<p:json-join name='j2' flatten-to-depth='unbounded'><p:with-input>" + json("[1,[2,[3]]]") + json("[[4]]") + "</p:with-input></p:json-join>"
				+ "<p:json-merge name='m1'><p:with-input>" + inputs + json("{\"a\":3,\"c\":4}") + "</p:with-input></p:json-merge>"
				+ "<p:json-merge name='m2' duplicates='combine' key=\"concat('k', $p:index)\"><p:with-input>" + json("{\"a\":1}")
				+ json("{\"a\":3}") + json("\"s\"") + "</p:with-input></p:json-merge>"
				+ "<p:variable name='m' select='.' pipe='result@m2'/>"
				+ "<p:identity name='v'><p:with-input><p:inline content-type='text/plain'>{string-join(sort(map:keys($m)), ',')} {$m?a} {$m?k3}</p:inline></p:with-input></p:identity>");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		// With no flattening, the array stays one member. The XML becomes its serialized string,
		// carrying the c namespace in scope, and the text becomes a string.
		assertEquals("[{\"a\":1,\"b\":2},[1,[2,[3]]],\"<x xmlns:c=\\\"http:\\/\\/www.w3.org\\/ns\\/xproc-step\\\"\\/>\",\"hi\"]",
				Pipelines.value(output, "join", 0));
		// Unbounded flattening takes nested arrays down to their atoms: [1,[2,[3]]] and [[4]] give
		// [1,2,3,4].
		assertEquals("[1,2,3,4]", Pipelines.value(output, "flat", 0));
		// Maps merge by key with the first value winning; other documents get the key _ and their position.
		String merged = Pipelines.value(output, "merged", 0);
		// a keeps 1 from the first map, and a:3 from the last map is dropped, while its c:4 is
		// added. The array, the XML and the text get the keys _2, _3 and _4.
		assertTrue(merged.matches("\\{\"a\":1,\"b\":2,\"_2\":\\[1,\\[2,\\[3\\]\\]\\],\"_3\":\"<x[^}]*\",\"_4\":\"hi\",\"c\":4\\}"), merged);
		// combine keeps both values of a, and the template concatenates them to 13. "s" is the
		// third input, so the key expression gives it k3.
		assertEquals("a,k3 13 s", Pipelines.value(output, "combined", 0));

		XProcOutput rejected = Pipelines.runSteps("<p:output port='result'/><p:json-merge duplicates='reject'><p:with-input>"
				+ json("{\"a\":1}") + json("{\"a\":2}") + "</p:with-input></p:json-merge>");
		assertFalse(rejected.wasSuccessful());
		assertEquals("XC0106", rejected.getErrorCode().getLocalPart());
	}

	@Test
	void moxWrapsLinesAndAddsUnparsedEntities() throws Exception {
		// Each line of "one\n\nthree\n" becomes its own document, a c:l element numbered by the n
		// attribute. The empty second line gives an empty element. The variable d reads u's result
		// through the default readable port.
		XProcOutput output = Pipelines.runSteps("<p:output port='lines' sequence='true' pipe='result@w'/>"
				+ "<p:output port='entities' pipe='result@v'/>"
				+ "<mox:text-wrap-lines xmlns:mox='http://www.xml-project.com/morganaxproc' name='w' wrapper='c:l' attribute-name='n'>"
				+ "<p:with-input><p:inline content-type='text/plain'>one\n\nthree\n</p:inline></p:with-input></mox:text-wrap-lines>"
				+ "<mox:add-unparsed-entities xmlns:mox='http://www.xml-project.com/morganaxproc' name='u'"
				+ " entities=\"map{'name':'pic','system-id':'pic.gif','public-id':'','notation-name':'gif'}\""
				+ " notations=\"map{'name':'gif','system-id':'image/gif','public-id':''}\">"
				+ "<p:with-input><p:inline><doc img='pic'/></p:inline></p:with-input></mox:add-unparsed-entities>"
				+ "<p:variable name='d' select='.'/>"
				+ "<p:identity name='v' xmlns:mox='http://www.xml-project.com/morganaxproc'><p:with-input><p:inline content-type='text/plain'>"
				+ "{mox:get-unparsed-entities($d)?system-id} {mox:get-notations($d)?system-id} {name($d/*)}</p:inline></p:with-input></p:identity>");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		assertEquals(3, output.getResults("lines").getDocuments().size());
		String c = " xmlns:c=\"http://www.w3.org/ns/xproc-step\"";
		assertTrue(Pipelines.text(output, "lines", 0).endsWith("<c:l n=\"1\"" + c + ">one</c:l>"), Pipelines.text(output, "lines", 0));
		assertTrue(Pipelines.text(output, "lines", 1).endsWith("<c:l n=\"2\"" + c + "/>"));
		assertTrue(Pipelines.text(output, "lines", 2).endsWith("<c:l n=\"3\"" + c + ">three</c:l>"));
		// The system ids of the added entity and notation can be read back, and the root element
		// stays doc.
		assertEquals("pic.gif image/gif doc", Pipelines.value(output, "entities", 0));
	}
}
