/*
 * Runs many standard XProc steps in pipeline strings through Pipelines.runSteps or Pipelines.run,
 * then compares the serialized output with exact strings or regular expressions. doc removes the
 * XML declaration and the p and c namespace declarations that inline documents pick up from the
 * pipeline, so expected strings can leave them out. names reduces a sequence port to a short
 * comma-separated list for the sequence-step checks. Most tests chain steps so that each one edits
 * the previous step's result, and the final document depends on that order.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxproc3.Pipelines;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.XProcOutput;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML-editing steps with a match pattern, the sequence steps and the document steps, each
 * run in a pipeline as the command line does.
 */
class CoreStepsTest {

	/**
	 * The supplier builds the serialized error document only when the assertion fails.
	 */
	static void assertRan(XProcOutput output) {
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
	}

	/** The document at index on the port without XML declaration and without the pipeline's p and c bindings. */
	static String doc(XProcOutput output, String port, int index) throws Exception {
		// The first pattern removes a leading XML declaration and the whitespace after it. The
		// second removes the xmlns:p and xmlns:c declarations; its optional (-step)? group covers
		// both the XProc namespace and the step namespace.
		return Pipelines.text(output, port, index).replaceFirst("^<\\?xml[^>]*\\?>\\s*", "")
				.replaceAll(" xmlns:[pc]=\"http://www.w3.org/ns/xproc(-step)?\"", "");
	}

	@Test
	void matchStepsEditTheDocument() throws Exception {
		// Each step edits the previous step's result, so earlier edits are visible to later steps.
		// For example, the <ins/> inserted before x:item is later replaced by <rep/>.
		// label-elements runs while both items still carry n, so they get L1 and L2 before @n is
		// renamed.
		XProcOutput output = Pipelines.runSteps("<p:output port='result'/>"
				+ "<p:identity><p:with-input><doc xmlns:x='http://x/' xmlns:y='http://y/'><x:item n='1'>a b</x:item>"
				+ "<item n='2' i='0'><?pi zz?><!--c-->b</item><sub i='s'><w><link/></w></sub></doc></p:with-input></p:identity>"
				+ "<p:add-attribute xmlns:y='http://y/' match='item' attribute-name='y:at' attribute-value='v'/>"
				+ "<p:delete match='comment()|processing-instruction()'/>"
				+ "<p:insert xmlns:x='http://x/' match='x:item' position='before'><p:with-input port='insertion'><ins/></p:with-input></p:insert>"
				+ "<p:insert match='item' position='first-child'><p:with-input port='insertion'><fc/></p:with-input></p:insert>"
				+ "<p:label-elements match='*[@n]' attribute='id' label=\"concat('L', $p:index)\"/>"
				+ "<p:namespace-rename from='http://x/' to='http://z/'/>"
				+ "<p:namespace-delete xmlns:y='http://y/' prefixes='y'/>"
				+ "<p:rename match='@n' new-name='i'/>"
				+ "<p:rename match='sub' new-name='i'/>"
				+ "<p:set-attributes match='link' attributes=\"map{'k':'v'}\"/>"
				+ "<p:string-replace match='text()' replace='upper-case(.)'/>"
				+ "<p:unwrap match='w'/>"
				+ "<p:wrap match='link' wrapper='lw'/>"
				+ "<p:replace match='ins'><p:with-input port='replacement'><rep/></p:with-input></p:replace>");
		// namespace-delete of y turns y:at into a plain at. namespace-rename rebinds the x prefix
		// to the new namespace, so the root keeps only xmlns:x. string-replace upper-cases every
		// remaining text node, a b and b.
		assertRan(output);
		// Renaming @n replaces an existing i on the same element only; an element renamed to i keeps its i.
		assertEquals("<doc xmlns:x=\"http://z/\"><rep/><x:item i=\"1\" id=\"L1\">A B</x:item>"
				+ "<item at=\"v\" i=\"2\" id=\"L2\"><fc/>B</item><i i=\"s\"><lw><link k=\"v\"/></lw></i></doc>",
				doc(output, "result", 0));
	}

	@Test
	void uriHashAndUuidStepsRewriteMatchedNodes() throws Exception {
		// The command line gives the pipeline a file:/// URI; resolving against it gives file:/ URIs.
		XProcOutput output = Pipelines.run(XProcEngine.newXProc(), "<p:declare-step " + Pipelines.Ns + " version='3.0'>"
				+ "<p:output port='result'/>"
				+ "<p:identity><p:with-input><doc><sub xml:base='sub/'><link href='f.xml'/><a>x<!--c--></a></sub>"
				+ "<h>x</h><h2/><h3 v='x'/><u/></doc></p:with-input></p:identity>"
				+ "<p:add-xml-base/>"
				+ "<p:make-absolute-uris match='@href|a'/>"
				+ "<p:hash match='h/text()' algorithm='crc' value='abc'/>"
				+ "<p:hash match='h2' algorithm='md' value='abc'/>"
				+ "<p:hash match='h3/@v' algorithm='sha' version='1' value='abc'/>"
				+ "<p:uuid match='u' version='4'/></p:declare-step>", new URI("file:///tmp/test.xpl"));
		assertRan(output);
		String result = doc(output, "result", 0);
		// Matching h/text() replaces only the text and keeps <h>. Matching h2 replaces the whole
		// element with the hash text. Matching h3/@v replaces only the attribute value. Each value
		// is the step's output for the input abc.
		assertTrue(result.contains("<doc xml:base=\"file:///tmp/test.xpl\"><sub xml:base=\"sub/\">"
				+ "<link href=\"file:/tmp/sub/f.xml\"/><a>file:/tmp/sub/x</a></sub>"
				+ "<h>352441c2</h>900150983cd24fb0d6963f7d28e17f72<h3 v=\"a9993e364706816aba3e25717850c26c9cd0d89d\"/>"), result);
		// The u element is replaced by a version 4 UUID, which varies from run to run, so the
		// pattern checks only the fixed version digit and the lengths of the hex groups.
		assertTrue(result.matches("(?s).*\"/>[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}</doc>"), result);
	}

	@Test
	void baseUrisFollowAnAncestorsXmlBase(@TempDir File dir) throws Exception {
		// Both doc and c carry their own absolute xml:base, so where the file sits in the
		// temporary folder plays no part in the expected values.
		Files.writeString(new File(dir, "b.xml").toPath(), "<doc xml:base='http://example.org/a/'><l href='x.html'/><c xml:base='http://other.example/x/'/></doc>");
		// x.html resolves against the base that l inherits from doc, and base-uri(/doc/l) shows
		// that inherited base. With relative='true', add-xml-base gives l, whose base equals its
		// parent's, no xml:base, while c keeps its absolute one.
		XProcOutput output = Pipelines.runSteps("<p:output port='result'/><p:load href='b.xml'/>"
				+ "<p:make-absolute-uris match='l/@href'/>"
				+ "<p:add-attribute match='l' attribute-name='b' attribute-value='{base-uri(/doc/l)}'/>"
				+ "<p:add-xml-base relative='true'/>", new File(dir, "p.xpl").toURI());
		assertRan(output);
		assertEquals("<doc xml:base=\"http://example.org/a/\"><l b=\"http://example.org/a/\" href=\"http://example.org/a/x.html\"/>"
				+ "<c xml:base=\"http://other.example/x/\"/></doc>", doc(output, "result", 0));
	}

	@Test
	void sequenceStepsSplitCountWrapAndPack() throws Exception {
		XProcOutput output = Pipelines.runSteps("<p:output port='count' pipe='result@cnt'/>"
				+ "<p:output port='filter' sequence='true' pipe='result@flt'/>"
				+ "<p:output port='split' sequence='true' pipe='matched@spl not-matched@spl'/>"
				+ "<p:output port='wrap' sequence='true' pipe='result@ws'/>"
				+ "<p:output port='pack' sequence='true' pipe='result@pk'/>"
				+ "<p:identity name='seq'><p:with-input><a k='1'/><b k='1'/><a k='2'/><a k='2'/><b k='3'/></p:with-input></p:identity>"
				+ "<p:count name='cnt' limit='4'/>"
				+ "<p:filter name='flt' select='//a[@k=2]'><p:with-input><r><a k='1'/><a k='2'><i/></a></r></p:with-input></p:filter>"
				+ "<p:split-sequence name='spl' test='position() mod 2 = 1'><p:with-input pipe='result@seq'/></p:split-sequence>"
				+ "<p:wrap-sequence name='ws' wrapper='g' group-adjacent='string(/*/@k)'><p:with-input pipe='result@seq'/></p:wrap-sequence>"
				+ "<p:pack name='pk' wrapper='pair'><p:with-input pipe='result@seq'/><p:with-input port='alternate'><x/></p:with-input></p:pack>"
				+ "<p:sink><p:with-input pipe='result@seq'/></p:sink>");
		assertRan(output);
		// count stops at its limit of 4 although seq holds five documents.
		assertEquals("<c:result>4</c:result>", doc(output, "count", 0));
		// Only the a with k=2 is selected, and it keeps its child i.
		assertEquals("a2,i", names(output, "filter"));
		// Positions 1, 3 and 5 pass the test and come first through matched; positions 2 and 4
		// follow through not-matched, because the output pipe lists matched first.
		assertEquals("a1,a2,b3,b1,a2", names(output, "split"));
		// The keys of the five documents run 1,1,2,2,3, so adjacent grouping gives three g
		// wrappers; the first holds a and b with k=1.
		assertEquals("g,g,g", names(output, "wrap"));
		assertTrue(doc(output, "wrap", 0).matches("<g><a k=\"1\"[^>]*/><b k=\"1\"[^>]*/></g>"));
		// pack pairs documents by position. The single alternate document joins only the first,
		// and the other four are wrapped alone, five results in all.
		assertEquals(5, output.getResults("pack").getDocuments().size());
		assertTrue(doc(output, "pack", 0).matches("<pair><a k=\"1\"[^>]*/><x[^>]*/></pair>"));
		assertTrue(doc(output, "pack", 1).matches("<pair><b k=\"1\"[^>]*/></pair>"));
	}

	/** Each document's root name with its k attribute, or its first child's name, comma separated. */
	static String names(XProcOutput output, String port) throws Exception {
		// Each document's name is taken from its serialized text, as produced by doc.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < output.getResults(port).getDocuments().size(); i++) {
			String text = doc(output, port, i);
			// The pattern keeps the root name and, when k is the first attribute, its value, so <a
			// k="2"> becomes a2. A document that contains an empty i element adds ,i after its own
			// entry.
			sb.append(i == 0 ? "" : ",").append(text.replaceAll("^<(\\w+)( k=\"(\\w+)\")?.*", "$1$3"));
			if (text.contains("<i/>")) sb.append(",i");
		}
		return sb.toString();
	}

	@Test
	void documentStepsCompareCastSetPropertiesAndInclude(@TempDir File dir) throws Exception {
		// part.xml carries xml:id p1 for the element(p1) pointer, and t.txt is pulled in as text.
		Files.writeString(new File(dir, "part.xml").toPath(), "<part xml:id='p1'>Part <b>one</b></part>");
		Files.writeString(new File(dir, "t.txt").toPath(), "plain");
		// The pipeline URI is d.xpl in the temporary folder, so the xi:include hrefs resolve to
		// the two files written above.
		String xpl = "<p:declare-step " + Pipelines.Ns + " version='3.0'>"
				+ "<p:output port='cmp' sequence='true' pipe='result@c1 result@c2'/>"
				+ "<p:output port='props' pipe='result@sp'/>"
				+ "<p:output port='cast' sequence='true' pipe='result@x2t result@t2x result@x2j result@j2x'/>"
				+ "<p:output port='xi' pipe='result@xi'/>"
				+ "<p:compare name='c1'><p:with-input><a x='1'><b/></a></p:with-input><p:with-input port='alternate'><a x='1'><b/></a></p:with-input></p:compare>"
				+ "<p:compare name='c2'><p:with-input><a x='1'/></p:with-input><p:with-input port='alternate'><a x='2'/></p:with-input></p:compare>"
				+ "<p:set-properties name='sp0' properties=\"map{'my':'val', 'base-uri':'http://ex.org/d.xml'}\"><p:with-input><d/></p:with-input></p:set-properties>"
				+ "<p:sleep duration='10'/>"
				+ "<p:identity name='sp'><p:with-input><r my=\"{p:document-property(., 'my')}\" base='{base-uri(/*)}'/></p:with-input></p:identity>"
				+ "<p:cast-content-type name='x2t' content-type='text/plain'><p:with-input><d>x</d></p:with-input></p:cast-content-type>"
				+ "<p:cast-content-type name='t2x' content-type='application/xml'><p:with-input><p:inline content-type='text/plain'>&lt;a>b&lt;/a></p:inline></p:with-input></p:cast-content-type>"
				+ "<p:cast-content-type name='x2j' content-type='application/json'><p:with-input><c:param-set><c:param name='a' value='1'/></c:param-set></p:with-input></p:cast-content-type>"
				+ "<p:cast-content-type name='j2x' content-type='application/xml'><p:with-input><p:inline content-type='application/json'>{{\"a\":[1]}}</p:inline></p:with-input></p:cast-content-type>"
				+ "<p:xinclude name='xi'><p:with-input><doc xmlns:xi='http://www.w3.org/2001/XInclude'><xi:include href='part.xml'/>"
				+ "<xi:include href='part.xml' xpointer='element(p1)'/><xi:include href='t.txt' parse='text'/></doc></p:with-input></p:xinclude>"
				+ "</p:declare-step>";
		XProcOutput output = Pipelines.run(XProcEngine.newXProc(), xpl, new File(dir, "d.xpl").toURI());
		assertRan(output);
		assertTrue(doc(output, "cmp", 0).contains(">true</c:result>"));
		assertTrue(doc(output, "cmp", 1).contains(">false</c:result>"));
		// The my property and the base-uri set by sp0 pass through p:sleep. They are read by the
		// value templates in sp's inline, whose context is that document.
		assertTrue(doc(output, "props", 0).startsWith("<r my=\"val\" base=\"http://ex.org/d.xml\""));
		// Casting XML to text/plain serializes the document with its XML declaration, so the raw
		// value is matched with a pattern.
		assertTrue(Pipelines.value(output, "cast", 0).matches("(?s)<\\?xml.*\\?>\\s*<d[^>]*>x</d>\\s*"), Pipelines.value(output, "cast", 0));
		assertEquals("text/plain", output.getResults("cast").getDocuments().get(0).getContentType());
		// Casting text to XML parses the escaped markup into a real a element.
		assertEquals("<a>b</a>", doc(output, "cast", 1));
		// The c:param-set becomes a JSON object built from each param's name and value; the value
		// stays the string 1.
		assertEquals("{\"a\":\"1\"}", Pipelines.value(output, "cast", 2));
		// The inline writes {{ because its value templates are on, so the cast receives {"a":[1]}
		// and turns it into the XPath functions map and array form.
		assertEquals("<map xmlns=\"http://www.w3.org/2005/xpath-functions\"><array key=\"a\"><number>1</number></array></map>",
				doc(output, "cast", 3));
		// The whole file and the element with xml:id p1 give the same part element, and
		// parse='text' inserts the characters plain.
		assertTrue(doc(output, "xi", 0).matches("<doc[^>]*><part xml:id=\"p1\">Part <b>one</b></part>"
				+ "<part xml:id=\"p1\">Part <b>one</b></part>plain</doc>"), doc(output, "xi", 0));
	}

	@Test
	void castKeepsTheCharactersAndSetPropertiesTakesUntypedKeys() throws Exception {
		// $k holds the attribute node k, so the map key is its atomized untyped value my, which
		// set-properties takes as the property name.
		XProcOutput output = Pipelines.runSteps("<p:output port='result' sequence='true'/>"
				+ "<p:variable name='k' select='/d/@k'><p:inline><d k='my'/></p:inline></p:variable>"
				+ "<p:set-properties properties=\"map{$k : 'val'}\"><p:with-input><d/></p:with-input></p:set-properties>"
				+ "<p:identity name='props'><p:with-input><r my=\"{p:document-property(., 'my')}\"/></p:with-input></p:identity>"
				+ "<p:cast-content-type name='cast' content-type='application/xml'><p:with-input><p:inline content-type='text/plain'>"
				+ "&lt;?xml version='1.0' encoding='ISO-8859-1'?>&lt;a>é&lt;/a></p:inline></p:with-input></p:cast-content-type>"
				+ "<p:identity><p:with-input pipe='result@props result@cast'/></p:identity>");
		// The final identity joins the props result and the cast result, in that order, on the
		// result port.
		assertRan(output);
		assertEquals("<r my=\"val\"/>", doc(output, "result", 0));
		// The text already holds é as a character, so parsing it keeps é regardless of the
		// ISO-8859-1 encoding named in its declaration.
		assertEquals("<a>é</a>", doc(output, "result", 1));
	}

	@Test
	void stringPositionsKeptNamesAndRelativeBases() throws Exception {
		XProcOutput output = Pipelines.runSteps("<p:output port='insert' pipe='result@i'/><p:output port='rename' pipe='result@r'/>"
				+ "<p:output port='base' pipe='result@b'/>"
				+ "<p:insert name='i' match='b'><p:with-option name='position' select=\"'before'\"/>"
				+ "<p:with-input><a><b/></a></p:with-input><p:with-input port='insertion'><i/></p:with-input></p:insert>"
				+ "<p:namespace-rename from='' to=''><p:with-input><a x='1'><b y='2'/></a></p:with-input></p:namespace-rename>"
				+ "<p:identity name='r'><p:with-input><n>{string-join(//@*!name(.), ' ')}</n></p:with-input></p:identity>"
				+ "<p:add-xml-base name='b' relative='true'><p:with-input><doc xml:base='http://ex.org/a/b.xml'>"
				+ "<dir xml:base='http://ex.org/a/'/><sub xml:base='http://ex.org/a/b.xml/c'/></doc></p:with-input></p:add-xml-base>");
		assertRan(output);
		// The position option arrives as a string expression through p:with-option and still
		// selects before.
		assertEquals("<a><i/><b/></a>", doc(output, "insert", 0));
		// Renaming the empty namespace to itself leaves both unprefixed attribute names, x and y,
		// unchanged.
		assertEquals("<n>x y</n>", doc(output, "rename", 0));
		// Each relative base resolves against the parent's base to the original one.
		assertEquals("<doc xml:base=\"http://ex.org/a/b.xml\"><dir xml:base=\"./\"/><sub xml:base=\"b.xml/c\"/></doc>",
				doc(output, "base", 0));
	}

	@Test
	void groupKeysCompareDatesWithTheImplicitTimezone() throws Exception {
		// A key with the implicit timezone added equals the same date without a timezone.
		String key = "if (@z) then adjust-date-to-timezone(xs:date(@d)) else xs:date(@d)";
		XProcOutput output = Pipelines.runSteps("<p:output port='seq' sequence='true' pipe='result@s'/><p:output port='wrap' pipe='result@w'/>"
				+ "<p:wrap-sequence name='s' wrapper='g' group-adjacent='/*!(" + key + ")' xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<p:with-input><a d='2020-01-01'/><b d='2020-01-01' z='1'/><c d='2020-01-02'/></p:with-input></p:wrap-sequence>"
				+ "<p:wrap name='w' match='x' wrapper='g' group-adjacent='" + key + "' xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<p:with-input><r><x d='2020-01-01'/><x d='2020-01-01' z='1'/><x d='2020-01-02'/></r></p:with-input></p:wrap>");
		assertRan(output);
		// Three documents form two groups, because the first two keys compare equal.
		assertEquals(2, output.getResults("seq").getDocuments().size());
		assertTrue(doc(output, "wrap", 0).matches("<r[^>]*><g><x d=\"2020-01-01\"/><x d=\"2020-01-01\" z=\"1\"/></g><g><x d=\"2020-01-02\"/></g></r>"),
				doc(output, "wrap", 0));
	}

	@Test
	void wrapGroupsCloseWithTheirParent() throws Exception {
		// Each group ends with the element or document around it, and the comments held back
		// after it stay at their level.
		XProcOutput output = Pipelines.runSteps("<p:output port='result'/><p:wrap match='b|doc' wrapper='g' group-adjacent='1'>"
				+ "<p:with-input><p:inline><doc><a><b/><!--k--></a><b/><!--m--></doc><!--after--></p:inline></p:with-input></p:wrap>");
		assertRan(output);
		// group-adjacent='1' gives every match the same key, yet the two b elements have different
		// parents, so each gets its own g. The g around doc ends at the document level, which
		// leaves the after comment outside it.
		assertEquals("<g><doc><a><g><b/></g><!--k--></a><g><b/></g><!--m--></doc></g><!--after-->", doc(output, "result", 0));
	}

	@Test
	void badOptionsRaiseTheirErrors() throws Exception {
		// One shared source with attributes, text, a processing instruction and an attribute d
		// holding a space, used by every error case below.
		String doc = "<p:with-input><doc a='1'><e b='2' c='3' d='a b'>t<?pi x?></e></doc></p:with-input>";
		// Each row holds the expected local name of the error code, then the step that should
		// raise it. The p:error row expects the local part of the QName given in its code option.
		String[][] cases = {
				{ "XC0023", "<p:add-attribute match='@a' attribute-name='x' attribute-value='1'>" + doc + "</p:add-attribute>" },
				{ "XC0059", "<p:add-attribute match='e' attribute-name='xmlns' attribute-value='1'>" + doc + "</p:add-attribute>" },
				{ "XC0023", "<p:rename match='@b|@c' new-name='z'>" + doc + "</p:rename>" },
				{ "XC0013", "<p:rename xmlns:q='http://q/' match='processing-instruction()' new-name='q:pi'>" + doc + "</p:rename>" },
				{ "XC0025", "<p:insert match='text()' position='first-child'>" + doc + "<p:with-input port='insertion'><i/></p:with-input></p:insert>" },
				{ "XC0024", "<p:insert match='/' position='before'>" + doc + "<p:with-input port='insertion'><i/></p:with-input></p:insert>" },
				{ "XC0025", "<p:insert match='/ | e/text()' position='first-child'>" + doc + "<p:with-input port='insertion'><i/></p:with-input></p:insert>" },
				{ "XD0030", "<p:label-elements match='e' label='error()'>" + doc + "</p:label-elements>" },
				{ "XD0030", "<p:make-absolute-uris match='@d'>" + doc + "</p:make-absolute-uris>" },
				{ "XD0030", "<p:wrap match='e' wrapper='w' group-adjacent='error()'>" + doc + "</p:wrap>" },
				{ "XC0023", "<p:set-attributes match='text()' attributes='map{}'>" + doc + "</p:set-attributes>" },
				{ "XC0023", "<p:unwrap match='@a'>" + doc + "</p:unwrap>" },
				{ "XC0023", "<p:replace match='@a'>" + doc + "<p:with-input port='replacement'><i/></p:with-input></p:replace>" },
				{ "XC0058", "<p:add-xml-base all='true'>" + doc + "</p:add-xml-base>" },
				{ "XC0014", "<p:namespace-rename from='' to='http://www.w3.org/XML/1998/namespace'>" + doc + "</p:namespace-rename>" },
				{ "XC0108", "<p:namespace-delete prefixes='q'>" + doc + "</p:namespace-delete>" },
				{ "XC0036", "<p:hash match='e' algorithm='sha' version='7' value='x'>" + doc + "</p:hash>" },
				{ "XC0060", "<p:uuid match='e' version='3'>" + doc + "</p:uuid>" },
				{ "oops", "<p:error xmlns:my='http://my/' code='my:oops'>" + doc + "</p:error>" } };
		for (String[] c : cases) {
			// Each case runs in its own pipeline, and the step's XML serves as the assertion
			// message, so a failing row can be identified.
			XProcOutput output = Pipelines.runSteps("<p:output port='result' sequence='true'/>" + c[1]);
			assertFalse(output.wasSuccessful(), c[1]);
			assertEquals(c[0], output.getErrorCode().getLocalPart(), c[1]);
		}
	}
}
