/*
 * Checks how CommandLineParser turns argument arrays into an XProcConfiguration, a pipeline URI,
 * output paths and options, and that a pipeline run from that parsed state sees them. Each test
 * writes its files into a fresh temporary directory and passes that directory's URI as the base,
 * so relative names in the arguments resolve there. The helpers build a parser, write files, read
 * connector properties and write one pipeline whose result reports its static options, an option
 * and a loaded document's content type.
 */
package com.dalrovio.morganaxproc3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Command-line arguments as a user types them, parsed by CommandLineParser as XProcEngine.main does.
 */
public class CommandLineTest {

	/**
	 * Namespace declaration for the mox prefix, spliced into the configuration and statics
	 * documents below.
	 */
	private static final String Mox = "xmlns:mox='http://www.xml-project.com/morganaxproc'";

	/**
	 * Fresh directory per test, which JUnit creates and removes.
	 */
	@TempDir
	Path dir;

	/**
	 * Each call builds its own XPath 3.1 static context, so a test that parses more than once gets
	 * a separate parser each time.
	 */
	private static CommandLineParser newParser() {
		StaticXQueryContext sc = new StaticXQueryContext(new XQueryConfiguration(), CompilerCommons.CompilerMode.XPATH_SELECT_MODE);
		sc.getConfiguration().setXPathVersion(3.1f);
		return new CommandLineParser(sc);
	}

	/** The connector class that the system property mox:NAME reports. */
	private static String connector(XProcConfiguration c, String name) throws Exception {
		// The property map is keyed by an XS_QName in the Morgana namespace; the value's string
		// form is the connector class name.
		return c.getPropertyMap().get(new XS_QName(new QName(XProcEngine.MorganaNamespace, name))).getStringValue();
	}

	/**
	 * Creates any missing parent folders, as "lib/doc.xml" and "conf/more/statics.xml" need, and
	 * returns the relative name so callers can pass it as an argument resolved against the base.
	 */
	private String write(String name, String content) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		Files.writeString(p, content);
		return name;
	}

	/** Pipeline showing the static options ex:limit and plain, the option ex:note and the content type of data.cltest. */
	private void writePipeline() throws Exception {
		// Defaults are limit 1, plain "p" and note "n", so the result shows which source set each
		// value; limit is doubled, so 5 appears as 10 and 3 as 6.
		write("p.xpl", "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' xmlns:ex='http://example.com/ns'"
				+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' version='3.0'>"
				+ "<p:output port='result'/>"
				+ "<p:option name='ex:limit' as='xs:integer' select='1' static='true'/>"
				+ "<p:option name='plain' as='xs:string' select=\"'p'\" static='true'/>"
				+ "<p:option name='ex:note' as='xs:string' select=\"'n'\"/>"
				+ "<p:load name='data' href='data.cltest'/>"
				+ "<p:variable name='ct' select=\"p:document-property(., 'content-type')\" pipe='@data'/>"
				+ "<p:identity><p:with-input><r limit='{$ex:limit * 2}' plain='{$plain}' note='{$ex:note}' ct='{$ct}'/></p:with-input></p:identity>"
				+ "</p:declare-step>");
		// The cltest extension has no content type of its own here, so the ct attribute shows what
		// the configuration's media-type mapping supplies.
		write("data.cltest", "<d/>");
	}

	@Test
	public void parsesSwitchesAndControls() throws Exception {
		// A directory URI ends in a slash, so "p.xpl" resolves to base + "p.xpl".
		String base = dir.toUri().toString();
		// The catalog maps an http URI to the relative lib/doc.xml, which the lookup below
		// resolves against the catalog's own folder.
		write("catalog.xml", "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>"
				+ "<uri name='http://example.com/lib/doc.xml' uri='lib/doc.xml'/></catalog>");
		write("in.xml", "<in/>");
		write("lib/doc.xml", "<doc/>");
		CommandLineParser parser = newParser();
		// One switch of each kind; a full command line makes parse return true.
		assertTrue(parser.parse(new String[] {"p.xpl", "-input:source=in.xml", "-output:result=out/r.xml",
				"-debug", "-silent", "-no-run", "-mopl", "-indent-errors", "-no-timestamps", "-split-sequence", "-cp",
				"-dump-binary", "-graph=graph.txt", "-metrics=3/2", "-messages=msgs.txt", "-error-stream=std:err",
				"-catalogs=catalog.xml", "-warning-recorder=warnings/", "-export=exp.xml", "-mopl-mode=Linear",
				"-xslt-connector=saxon99", "-other-setting=a=b"}, System.err, base));
		XProcConfiguration c = parser.getXProcConfiguration();
		assertEquals(base + "p.xpl", parser.getPipelineURI().getStringValue());
		// The output path stays as typed and is not resolved against the base.
		assertEquals("out/r.xml", parser.getOutputMap().get("result"));
		assertTrue(c.isDebugMode() && c.shouldRunSilently() && c.noRun() && c.shouldDumpMoPL() && c.indentErrors()
				&& c.noTimestamps() && c.shouldSplitSequence() && c.shouldCreatePathes() && c.shouldDumpBinary());
		assertArrayEquals(new int[] {3, 2}, c.getMetrics());
		// The graph file already exists right after parsing, before any run.
		assertTrue(new File(dir.toFile(), "graph.txt").exists());
		c.getMessageStream().println("note");
		assertEquals("note", Files.readString(dir.resolve("msgs.txt")).trim());
		// "std:err" selects the very System.err stream.
		assertSame(System.err, c.getErrorStream());
		assertEquals(dir.resolve("lib/doc.xml").toFile(), new File(c.getFileSystem().catalogLookup(new URI("http://example.com/lib/doc.xml"))));
		c.receiveWarning("careful");
		// "warnings/" names a folder; after one warning it holds one file with the xproc-warnings-
		// prefix.
		File[] warnings = dir.resolve("warnings").toFile().listFiles();
		assertEquals(1, warnings.length);
		assertTrue(warnings[0].getName().startsWith("xproc-warnings-"));
		c.closeWarningRecorder();
		assertEquals(new URI(base + "exp.xml"), c.getExportURI());
		// The mode is stored in lower case: "Linear" becomes "linear".
		assertEquals("linear", c.getMoPLMode());
		// The short name "saxon99" becomes a connector class name ending in Saxon99XSLTConnector.
		assertTrue(connector(c, "xslt-connector").endsWith("Saxon99XSLTConnector"));
		// An unknown switch becomes a property in the Morgana namespace; from "a=b" only "a" is
		// kept.
		assertEquals("a", c.getProperty("Q{http://www.xml-project.com/morganaxproc}other-setting"));

		// Defaults, "off" and the errors of the command line itself.
		parser = newParser();
		// "off" sets no message stream, a bare -graph writes to System.out and a metrics value
		// that is not a number leaves {1, 0}.
		parser.parse(new String[] {"p.xpl", "-messages=off", "-graph", "-metrics=x"}, System.err, base);
		c = parser.getXProcConfiguration();
		assertNull(c.getMessageStream());
		assertSame(System.out, c.getGraphDumpStream());
		assertArrayEquals(new int[] {1, 0}, c.getMetrics());
		assertSame(System.out, c.getErrorStream());
		// With no arguments parse returns false instead of throwing.
		assertFalse(newParser().parse(new String[0], System.err, base));
		// c.xml is never written, so -config fails with or without a pipeline name.
		assertThrows(XProcInterfaceException.class, () -> newParser().parse(new String[] {"p.xpl", "-config=c.xml"}, System.err, base));
		assertThrows(XProcInterfaceException.class, () -> newParser().parse(new String[] {"-config=c.xml"}, System.err, base));
	}

	@Test
	public void configurationFileWithStatics() throws Exception {
		writePipeline();
		// statics.xml and schxslt/ are relative to the configuration file, so they resolve inside
		// conf/.
		write("conf/config.xml", "<mox:morgana-config " + Mox + ">"
				+ "<mox:mediatype-mapping><mox:map file-extension='cltest' media-type='application/xml'/></mox:mediatype-mapping>"
				+ "<mox:schematron-connector>skeleton</mox:schematron-connector>"
				+ "<mox:path_to_SchXSLT_2>schxslt/</mox:path_to_SchXSLT_2>"
				+ "<mox:statics>statics.xml</mox:statics>"
				+ "</mox:morgana-config>");
		// This statics file pulls in more/statics.xml relative to itself, that is
		// conf/more/statics.xml.
		write("conf/statics.xml", "<mox:static-options " + Mox + " xmlns:ex='http://example.com/ns'>"
				+ "<mox:option name='ex:limit' value='5'/><mox:statics uri='more/statics.xml'/></mox:static-options>");
		write("conf/more/statics.xml", "<mox:static-options " + Mox + "><mox:option name='plain' value='included'/></mox:static-options>");
		CommandLineParser parser = newParser();
		// -config comes before the pipeline name here.
		XProcOutput output = Pipelines.runCommandLine(parser, dir.toUri().toString(), "-config=conf/config.xml", "p.xpl");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(true));
		String r = Pipelines.text(output, "result", 0);
		// Limit 5 doubled is 10, plain comes from the included statics file and ct from the cltest
		// mapping.
		assertTrue(r.contains("limit=\"10\"") && r.contains("plain=\"included\"") && r.contains("ct=\"application/xml\""), r);
		XProcConfiguration c = parser.getXProcConfiguration();
		assertTrue(connector(c, "schematron-connector").endsWith("ISOSkeletonAdapterForSchematron"));
		// The SchXSLT path from the configuration resolves to conf/schxslt.
		URI schxslt = c.makeDynamicContext(null).getPathFromProperties(XProcConfiguration.Path_To_SchXSLT_2_Prop);
		assertEquals(dir.resolve("conf/schxslt").toFile(), new File(schxslt));
	}

	@Test
	public void staticOptionAsEQNameReachesPipeline() throws Exception {
		writePipeline();
		// Names may be EQNames; the value keeps everything after the first '=', so "a=b" and "x=y"
		// survive whole, and limit 3 shows as 6.
		XProcOutput output = Pipelines.runCommandLine(newParser(), dir.toUri().toString(), "p.xpl",
				"-static:Q{http://example.com/ns}limit=3", "-static:plain=a=b", "-option:Q{http://example.com/ns}note=x=y");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(true));
		String r = Pipelines.text(output, "result", 0);
		assertTrue(r.contains("limit=\"6\"") && r.contains("plain=\"a=b\"") && r.contains("note=\"x=y\""), r);
	}
}
