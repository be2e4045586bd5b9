/*
 * Parses two plain-text inputs with a small date grammar through p:invisible-xml inside a
 * p:for-each, then checks the parse tree and how failures are handled. run builds the same
 * pipeline for both values of fail-on-error. Each run uses a new engine that is set, by class
 * name, to use MarkupBlitzConnector.
 */
package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxproc3.Pipelines;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.XProcOutput;
import com.dalrovio.morganaxproc3.documents.XProcDocument;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * p:invisible-xml with the Markup Blitz connector, compiled and run as the command line does.
 */
class InvisibleXMLTest {

	/**
	 * The leading minus on -' ' and -d hides those nonterminals, so the spaces are dropped and the
	 * digits appear as plain text inside day and year. month accepts only Jan, Feb and Mar, so the
	 * second input, with May, cannot parse.
	 */
	static final String Grammar = "date: day, -' ', month, -' ', year.\n"
			+ "day: d, d?.\n"
			+ "month: 'Jan'; 'Feb'; 'Mar'.\n"
			+ "year: d, d, d, d.\n"
			+ "-d: ['0'-'9'].\n";

	/** Parses "12 Feb 2024" and "12 May 2024" with the given fail-on-error. */
	static XProcOutput run(boolean failOnError) throws Exception {
		// The unnamed with-input of p:for-each makes the loop run once per inline text document.
		// The result port is a sequence, so both outputs are kept.
		String xpl = "<p:declare-step " + Pipelines.Ns + " version='3.0'>"
				+ "<p:output port='result' sequence='true'/>"
				+ "<p:for-each><p:with-input>"
				+ "<p:inline content-type='text/plain'>12 Feb 2024</p:inline>"
				+ "<p:inline content-type='text/plain'>12 May 2024</p:inline></p:with-input>"
				+ "<p:invisible-xml fail-on-error='" + failOnError + "'><p:with-input port='grammar'>"
				+ "<p:inline content-type='text/plain'>" + Grammar + "</p:inline></p:with-input></p:invisible-xml>"
				+ "</p:for-each></p:declare-step>";
		XProcEngine xproc = XProcEngine.newXProc();
		xproc.getConfiguration().setInvisibleXMLConnector(MarkupBlitzConnector.class.getName());
		return Pipelines.run(xproc, xpl, new URI("file:/tmp/ixml-test.xpl"));
	}

	@Test
	void parsesTreesAndReportsFailures() throws Exception {
		XProcOutput output = run(false);
		assertTrue(output.wasSuccessful());
		List<XProcDocument> docs = output.getResults("result").getDocuments();
		assertEquals(2, docs.size());
		String tree = Pipelines.serialized(docs.get(0));
		assertTrue(tree.contains("<date><day>12</day><month>Feb</month><year>2024</year></date>"), tree);
		String failed = Pipelines.serialized(docs.get(1));
		// With fail-on-error false the unparseable input still yields a document, marked with a
		// state attribute whose value is failed.
		assertTrue(failed.contains(":state=\"failed\""), failed);

		output = run(true);
		assertFalse(output.wasSuccessful());
		// With fail-on-error true the same parse failure stops the pipeline with XC0205.
		assertEquals("XC0205", output.getErrorCode().getLocalPart());
	}
}
