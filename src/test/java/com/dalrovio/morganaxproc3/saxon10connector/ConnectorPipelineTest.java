/*
 * Runs small XProc pipelines through p:xslt and p:xquery and checks their results, secondary
 * documents, messages and error codes. Each test builds the pipeline body as a string. run wraps
 * that body in a p:declare-step with a fixed file: base URI, so relative result-document hrefs
 * resolve under /tmp. The first test reuses one engine for three runs, so configuration set on it,
 * such as the message stream and the XSLT connector, carries into later runs. Switching to the
 * JAXP connector therefore comes after the Saxon runs. The xquery test builds a fresh engine for
 * each run, and a separate one with a catalog for the module import.
 */
package com.dalrovio.morganaxproc3.saxon10connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.dalrovio.morganaxproc3.Pipelines.serialized;
import static com.dalrovio.morganaxproc3.Pipelines.text;

import com.dalrovio.morganaxproc3.Pipelines;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.XProcOutput;
import com.dalrovio.morganaxproc3.documents.XProcDocument;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * p:xslt and p:xquery with the default Saxon 10 connectors (and p:xslt with the JAXP one),
 * compiled and run as the command line does.
 */
class ConnectorPipelineTest {

	/**
	 * Namespace declaration for the xsl prefix, spliced into the root of every inline stylesheet.
	 */
	static final String XSL = "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'";

	/** An inline stylesheet, kept from XProc's text value templates. */
	static String stylesheet(String version, String body) {
		// expand-text='false' keeps braces such as {$p} away from the pipeline's own value
		// templates, so they reach the XSLT processor as attribute value templates.
		// exclude-result-prefixes='#all' keeps the xsl namespace off result elements, which lets
		// the assertions match bare tags like <out .../>.
		return "<p:with-input port='stylesheet'><p:inline expand-text='false'><xsl:stylesheet version='" + version + "' " + XSL
				+ " exclude-result-prefixes='#all'>" + body + "</xsl:stylesheet></p:inline></p:with-input>";
	}

	/**
	 * One document whose two a children hold 1 and 2; the counts, sums and first-item checks below
	 * rely on these values.
	 */
	static final String Source = "<p:with-input port='source'><doc><a>1</a><a>2</a></doc></p:with-input>";
	/**
	 * Two separate documents on the source port, used to show that the query's default collection
	 * holds both.
	 */
	static final String TwoSources = "<p:with-input port='source'><p:inline><a/></p:inline><p:inline><b/></p:inline></p:with-input>";

	/**
	 * Runs the steps in a version 3.0 p:declare-step with the given engine. Result-document hrefs
	 * resolve against the base URI file:/tmp/connector-test.xpl, which gives file:/tmp/second.xml
	 * and file:/tmp/third.json below.
	 */
	static XProcOutput run(XProcEngine xproc, String steps) throws Exception {
		return Pipelines.run(xproc, "<p:declare-step " + Pipelines.Ns + " version='3.0'>" + steps + "</p:declare-step>",
				new URI("file:/tmp/connector-test.xpl"));
	}

	@Test
	void xsltRunsVersionsOneTwoThreeAndReportsErrors(@TempDir File dir) throws Exception {
		// xsl:message output goes to this file, so the test can read its first line back after the
		// run.
		File messages = new File(dir, "messages.txt");
		XProcEngine xproc = XProcEngine.newXProc();
		xproc.getConfiguration().setMessageStream(messages.getPath(), null);
		// The three steps use versions 1.0, 2.0 and 3.0 and start in three ways: by matching the
		// root, by template-name and by initial-mode. s2 and s3 are sequences because a secondary
		// port may carry any number of documents.
		XProcOutput output = run(xproc,
				"<p:output port='r1' pipe='result@x1'/><p:output port='r2' pipe='result@x2'/><p:output port='s2' sequence='true' pipe='secondary@x2'/>"
				+ "<p:output port='r3' sequence='true' pipe='result@x3'/><p:output port='s3' sequence='true' pipe='secondary@x3'/>"
				+ "<p:xslt name='x1' parameters=\"map{'p':'one'}\">" + Source + stylesheet("1.0", "<xsl:param name='p'/>"
						+ "<xsl:template match='/'><xsl:message>one <xsl:value-of select='$p'/></xsl:message><out p='{$p}' first='{//a}'/></xsl:template>")
				+ "</p:xslt>"
				+ "<p:xslt name='x2' template-name='start' parameters=\"map{'p':'two'}\">" + Source + stylesheet("2.0", "<xsl:param name='p'/>"
						+ "<xsl:template name='start'><xsl:result-document href='second.xml'><s><xsl:value-of select='count(//a)'/></s></xsl:result-document>"
						+ "<out p='{$p}' first='{//a}'/></xsl:template>")
				+ "</p:xslt>"
				+ "<p:xslt name='x3' initial-mode='m' parameters=\"map{'p': map{'k': [1, 'two']}}\">" + Source + stylesheet("3.0", "<xsl:param name='p' as='map(*)'/>"
						+ "<xsl:template match='/' mode='m'><xsl:result-document href='third.json' method='json'><xsl:sequence select='$p'/></xsl:result-document>"
						+ "<out k='{$p?k?2}'/></xsl:template>")
				+ "</p:xslt>");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		// 1.0 runs in backwards-compatible mode, so {//a} gives only the first a.
		assertTrue(text(output, "r1", 0).contains("<out p=\"one\" first=\"1\"/>"), text(output, "r1", 0));
		// In 2.0 the attribute value template joins every a value with a space, giving 1 2.
		assertTrue(text(output, "r2", 0).contains("<out p=\"two\" first=\"1 2\"/>"), text(output, "r2", 0));
		XProcDocument second = output.getResults("s2").getDocuments().get(0);
		assertTrue(serialized(second).contains("<s>2</s>"), serialized(second));
		assertEquals("file:/tmp/second.xml", second.getBaseURI().getStringValue());
		// $p?k?2 takes the second member of the array [1, 'two'], so k is two.
		assertTrue(text(output, "r3", 0).contains("<out k=\"two\"/>"), text(output, "r3", 0));
		XProcDocument third = output.getResults("s3").getDocuments().get(0);
		// The json output method gives the map itself as a JSON document.
		assertTrue(third.isJSONDocument());
		// Whitespace is stripped so the comparison does not depend on how the JSON is indented.
		assertEquals("{\"k\":[1,\"two\"]}", third.getStringRepresentation(false).replaceAll("\\s", ""));
		assertEquals("file:/tmp/third.json", third.getBaseURI().getStringValue());
		// The literal text 'one ' followed by $p, which is one, gives the message one one after
		// the prefix.
		assertEquals("[XSLT Message] one one", Files.readAllLines(messages.toPath()).get(0));

		// A static error gives the step's XC0093, carrying Saxon's code.
		XProcOutput failed = run(xproc, "<p:output port='result'/><p:xslt>" + Source
				+ stylesheet("3.0", "<xsl:template match='/'><xsl:value-of select='1 +'/></xsl:template>") + "</p:xslt>");
		assertFalse(failed.wasSuccessful());
		// '1 +' is an incomplete XPath expression, so the stylesheet fails to compile.
		assertEquals("XC0093", failed.getErrorCode().getLocalPart());
		assertTrue(failed.getErrorDocumentSerialized(false).contains("XPST0003"), failed.getErrorDocumentSerialized(false));

		// The JAXP connector still runs 1.0 stylesheets.
		xproc.getConfiguration().setXSLTConnector("jaxp");
		// The connector change applies only to runs made after it on this engine. This stylesheet
		// keeps to a parameter and count(), both of which the 1.0 processor handles.
		XProcOutput jaxp = run(xproc, "<p:output port='result'/><p:xslt parameters=\"map{'p':'jaxp'}\">" + Source + stylesheet("1.0",
				"<xsl:param name='p'/><xsl:template match='/'><out p='{$p}' n='{count(//a)}'/></xsl:template>") + "</p:xslt>");
		assertTrue(jaxp.wasSuccessful(), () -> jaxp.getErrorDocumentSerialized(false));
		assertTrue(text(jaxp, "result", 0).contains("<out p=\"jaxp\" n=\"2\"/>"), text(jaxp, "result", 0));
	}

	@Test
	void xqueryEvaluatesOverSourceWithExternalParameters(@TempDir File dir) throws Exception {
		// The query returns an element and a map, so the result port must be a sequence. Inside
		// p:inline the element markup is written with &lt; and &gt;. $limit is 1, so only the a
		// holding 2 passes, giving n=1; sum(//a) is 1+2=3.
		XProcOutput output = run(XProcEngine.newXProc(),
				"<p:output port='result' sequence='true'/>"
				+ "<p:xquery parameters=\"map{'limit': 1, 'label': 'L'}\">" + Source
				+ "<p:with-input port='query'><p:inline expand-text='false'><c:query>xquery version '3.1';"
				+ " declare variable $limit external; declare variable $label as xs:string external;"
				+ " &lt;res label='{$label}' n='{count(//a[. &gt; $limit])}'/&gt;, map{'sum': sum(//a)}</c:query></p:inline></p:with-input>"
				+ "</p:xquery>");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		List<XProcDocument> docs = output.getResults("result").getDocuments();
		assertEquals(2, docs.size());
		assertTrue(serialized(docs.get(0)).contains("<res label=\"L\" n=\"1\"/>"), serialized(docs.get(0)));
		// The map item comes out as a JSON document rather than as XML.
		assertTrue(docs.get(1).isJSONDocument());
		assertEquals("{\"sum\":3}", docs.get(1).getStringRepresentation(false).replaceAll("\\s", ""));

		// The source documents are the query's default collection.
		XProcOutput collection = run(XProcEngine.newXProc(), "<p:output port='result'/><p:xquery>" + TwoSources
				+ "<p:with-input port='query'><p:inline expand-text='false'><c:query>&lt;r n='{count(collection())}'/&gt;</c:query></p:inline></p:with-input></p:xquery>");
		assertTrue(collection.wasSuccessful(), () -> collection.getErrorDocumentSerialized(false));
		// count(collection()) is 2, one for each inline document of TwoSources.
		assertTrue(text(collection, "result", 0).contains("<r n=\"2\"/>"), text(collection, "result", 0));

		// A dynamic error of the query is the step's XC0104.
		XProcOutput failed = run(XProcEngine.newXProc(), "<p:output port='result' sequence='true'/><p:xquery>" + Source
				+ "<p:with-input port='query'><c:query>error(QName('urn:x', 'boom'), 'Boom')</c:query></p:with-input></p:xquery>");
		// error() raised with a QName in its own namespace is a dynamic error, and its description
		// Boom is kept in the error document.
		assertEquals("XC0104", failed.getErrorCode().getLocalPart());
		assertTrue(failed.getErrorDocumentSerialized(false).contains("Boom"), failed.getErrorDocumentSerialized(false));

		// A module import is located through the pipeline's catalog.
		Files.writeString(new File(dir, "lib.xqm").toPath(), "module namespace m = 'urn:m'; declare function m:f() { 'lib' };");
		Files.writeString(new File(dir, "catalog.xml").toPath(),
				"<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'><uri name='urn:x:lib' uri='lib.xqm'/></catalog>");
		XProcEngine withCatalog = XProcEngine.newXProc();
		// This engine is separate, so the catalog does not affect the other runs.
		withCatalog.getConfiguration().setCatalogs(List.of(new File(dir, "catalog.xml").toURI().toString()));
		XProcOutput imported = run(withCatalog, "<p:output port='result'/><p:xquery>" + Source + "<p:with-input port='query'>"
				+ "<p:inline expand-text='false'><c:query>import module namespace m = 'urn:m' at 'urn:x:lib'; &lt;r&gt;{m:f()}&lt;/r&gt;</c:query></p:inline></p:with-input></p:xquery>");
		assertTrue(imported.wasSuccessful(), () -> imported.getErrorDocumentSerialized(false));
		assertTrue(text(imported, "result", 0).contains("<r>lib</r>"), text(imported, "result", 0));
	}
}
