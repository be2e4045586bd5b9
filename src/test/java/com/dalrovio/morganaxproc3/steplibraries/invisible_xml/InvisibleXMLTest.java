package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.XProcInput;
import com.dalrovio.morganaxproc3.XProcOutput;
import com.dalrovio.morganaxproc3.XProcPipeline;
import com.dalrovio.morganaxproc3.XProcSource;
import com.dalrovio.morganaxproc3.documents.XProcDocument;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * p:invisible-xml with the Markup Blitz connector, compiled and run as the command line does.
 */
class InvisibleXMLTest {

	static final String Grammar = "date: day, -' ', month, -' ', year.\n"
			+ "day: d, d?.\n"
			+ "month: 'Jan'; 'Feb'; 'Mar'.\n"
			+ "year: d, d, d, d.\n"
			+ "-d: ['0'-'9'].\n";

	/** Parses "12 Feb 2024" and "12 May 2024" with the given fail-on-error. */
	static XProcOutput run(boolean failOnError) throws Exception {
		String xpl = "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' version='3.0'>"
				+ "<p:output port='result' sequence='true'/>"
				+ "<p:for-each><p:with-input>"
				+ "<p:inline content-type='text/plain'>12 Feb 2024</p:inline>"
				+ "<p:inline content-type='text/plain'>12 May 2024</p:inline></p:with-input>"
				+ "<p:invisible-xml fail-on-error='" + failOnError + "'><p:with-input port='grammar'>"
				+ "<p:inline content-type='text/plain'>" + Grammar + "</p:inline></p:with-input></p:invisible-xml>"
				+ "</p:for-each></p:declare-step>";
		XProcEngine xproc = XProcEngine.newXProc();
		xproc.getConfiguration().setInvisibleXMLConnector(MarkupBlitzConnector.class.getName());
		XProcPipeline pipeline = xproc.newXProcCompiler().compile(new XProcSource(
				new ByteArrayInputStream(xpl.getBytes(StandardCharsets.UTF_8)), new URI("file:/tmp/ixml-test.xpl")));
		return pipeline.run(new XProcInput(xproc.getConfiguration()));
	}

	/** Element names with their content in brackets, text as it is. */
	static String outline(ModelNode node) {
		if (node.getNodeKind() != ModelNode.NodeKinds.ELEMENT) {
			return node.getStringValue();
		}
		StringBuilder sb = new StringBuilder(node.getNodeName().getValue().getLocalPart()).append('(');
		for (ModelNode child : node.getChildren()) {
			sb.append(outline(child));
		}
		return sb.append(')').toString();
	}

	@Test
	void parsesTreesAndReportsFailures() throws Exception {
		XProcOutput output = run(false);
		assertTrue(output.wasSuccessful());
		List<XProcDocument> docs = output.getResults("result").getDocuments();
		assertEquals(2, docs.size());
		assertEquals("date(day(12)month(Feb)year(2024))", outline(docs.get(0).getFirstChildElement()));
		ModelNode failed = docs.get(1).getFirstChildElement();
		assertEquals("failed", failed.getAttribute(new XS_QName("http://invisiblexml.org/NS", "state")).getStringValue());

		output = run(true);
		assertFalse(output.wasSuccessful());
		assertEquals("XC0205", output.getErrorCode().getLocalPart());
	}
}
