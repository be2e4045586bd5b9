/*
 * Checks the four validation steps against a valid and an invalid document, mostly by writing
 * p.xpl and its inputs into a JUnit temporary folder and running them through CommandLineParser,
 * as the command line would. The pipeline helper exposes assert-valid and report-format as the
 * options av and fmt, so each run can switch between raising an error and writing a report in
 * either format. Runs check report contents, xpath or jsonpath locations and error codes. The
 * Schematron test adds a -config= argument, which run keeps ahead of the pipeline name, and
 * finishes in a separate JVM.
 */
package com.dalrovio.morganaxproc3.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.dalrovio.morganaxproc3.Pipelines.text;

import com.dalrovio.morganaxproc3.CommandLineParser;
import com.dalrovio.morganaxproc3.Pipelines;
import com.dalrovio.morganaxproc3.XProcEngineTest;
import com.dalrovio.morganaxproc3.XProcOutput;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * p:validate-with-relax-ng, -xml-schema, -json-schema and -schematron on a valid and an invalid
 * document, compiled and run as the command line does.
 */
public class ValidationStepsTest {

	/**
	 * A fresh folder for each test method, so p.xpl and its input files never leak between tests.
	 */
	@TempDir
	Path dir;

	static final String Good = "<doc><item n='1'>a</item><item n='2'>b</item></doc>";
	/**
	 * Invalid in two ways: the item has no n attribute, and other is not allowed under doc.
	 */
	static final String Bad = "<doc><item>a</item><other/></doc>";

	/** A pipeline validating source against schema with the options av (assert-valid) and fmt (report-format). */
	static String pipeline(String step, String contentTypes) {
		// The options av and fmt are written into the step as attribute value templates. Both
		// input ports accept the given content types, and the schema reaches the step through a
		// pipe.
		return "<p:declare-step " + Pipelines.Ns + " version='3.0'>"
				+ "<p:input port='source' primary='true' content-types='" + contentTypes + "'/><p:input port='schema' content-types='" + contentTypes + "'/>"
				+ "<p:output port='result' pipe='result@v'/><p:output port='report' pipe='report@v'/>"
				+ "<p:option name='av' select='true()'/><p:option name='fmt' select=\"'xvrl'\"/>"
				+ "<" + step + " name='v' assert-valid='{$av}' report-format='{$fmt}'><p:with-input port='schema' pipe='schema'/></" + step + ">"
				+ "</p:declare-step>";
	}

	private void write(String name, String content) throws Exception {
		Files.writeString(dir.resolve(name), content);
	}

	/** Runs p.xpl in dir from the command line, with the given further arguments (a -config= first). */
	private XProcOutput run(String... args) throws Exception {
		// A fresh static context for the parser, in XPath select mode with XPath 3.1.
		StaticXQueryContext sc = new StaticXQueryContext(new XQueryConfiguration(), CompilerCommons.CompilerMode.XPATH_SELECT_MODE);
		sc.getConfiguration().setXPathVersion(3.1f);
		// A leading -config= must stay ahead of the pipeline name. For example, ("-config=x",
		// "-input:a") becomes ("-config=x", "p.xpl", "-input:a"); without a config, p.xpl goes
		// first.
		int c = args[0].startsWith("-config=") ? 1 : 0;
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, c);
		all[c] = "p.xpl";
		System.arraycopy(args, c, all, c + 1, args.length - c);
		// dir's URI serves as the base, so the relative file names in the arguments resolve inside
		// dir.
		return Pipelines.runCommandLine(new CommandLineParser(sc), dir.toUri().toString(), all);
	}

	/**
	 * Fails the test unless the run failed, then gives the error code's local name.
	 */
	private static String error(XProcOutput output) {
		assertFalse(output.wasSuccessful());
		return output.getErrorCode().getLocalPart();
	}

	@Test
	public void relaxNGInXMLAndCompactSyntax() throws Exception {
		// Inside the inline, the doubled braces stand for single braces in the compact schema,
		// because single braces would be read as templates.
		XProcOutput output = Pipelines.runSteps("<p:output port='r1' pipe='report@x'/><p:output port='r2' pipe='report@c'/>"
				+ "<p:validate-with-relax-ng name='x'><p:with-input port='source'>" + Good + "</p:with-input>"
				+ "<p:with-input port='schema'><element name='doc' xmlns='http://relaxng.org/ns/structure/1.0'><oneOrMore><element name='item'>"
				+ "<attribute name='n'/><text/></element></oneOrMore></element></p:with-input></p:validate-with-relax-ng>"
				+ "<p:validate-with-relax-ng name='c' assert-valid='false'><p:with-input port='source'>" + Bad + "</p:with-input>"
				+ "<p:with-input port='schema'><p:inline content-type='application/relax-ng-compact-syntax'>"
				+ "element doc {{ element item {{ attribute n {{ text }}, text }}+ }}</p:inline></p:with-input></p:validate-with-relax-ng>");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		assertFalse(text(output, "r1", 0).contains("detection"), text(output, "r1", 0));
		assertTrue(text(output, "r2", 0).contains("missing required attribute \"n\""), text(output, "r2", 0));
		write("p.xpl", pipeline("p:validate-with-relax-ng", "xml text"));
		write("bad.xml", Bad);
		write("s.rnc", "element doc { element item { attribute n { text }, text }+ }");
		// With assert-valid left at true, the invalid document fails with XC0155.
		assertEquals("XC0155", error(run("-input:source=bad.xml", "-input:schema=s.rnc")));
		// Asking for the svrl format from this step fails with XC0117, even with assert-valid off.
		assertEquals("XC0117", error(run("-input:source=bad.xml", "-input:schema=s.rnc", "-option:av=false()", "-option:fmt='svrl'")));
	}

	@Test
	public void xmlSchemaAndTheConnectorFromTheCommandLine() throws Exception {
		write("p.xpl", pipeline("p:validate-with-xml-schema", "xml"));
		write("good.xml", Good);
		write("bad.xml", Bad);
		// n must be an integer and is required on each item.
		write("s.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='doc'><xs:complexType><xs:sequence>"
				+ "<xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:simpleContent><xs:extension base='xs:string'>"
				+ "<xs:attribute name='n' type='xs:integer' use='required'/></xs:extension></xs:simpleContent></xs:complexType></xs:element>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>");
		XProcOutput good = run("-input:source=good.xml", "-input:schema=s.xsd");
		assertTrue(good.wasSuccessful(), () -> good.getErrorDocumentSerialized(false));
		assertTrue(text(good, "result", 0).contains("<item n=\"2\">b</item>"), text(good, "result", 0));
		assertFalse(text(good, "report", 0).contains("detection"), text(good, "report", 0));
		XProcOutput bad = run("-input:source=bad.xml", "-input:schema=s.xsd", "-option:av=false()");
		assertTrue(bad.wasSuccessful(), () -> bad.getErrorDocumentSerialized(false));
		// The report points at the element that is not allowed.
		assertTrue(text(bad, "report", 0).contains("xpath=\"/Q{}doc[1]/Q{}other[1]\""), text(bad, "report", 0));
		assertEquals("XC0156", error(run("-input:source=bad.xml", "-input:schema=s.xsd")));
		// An absolute location hint is used beside the schema on the port.
		write("d.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:d'><xs:element name='doc'/></xs:schema>");
		// Run through runSteps with p.xpl's URI as the base, so s.xsd resolves in dir. The
		// instance's schemaLocation names d.xsd by an absolute URI.
		XProcOutput hinted = Pipelines.runSteps("<p:output port='r' pipe='report@v'/>"
				+ "<p:validate-with-xml-schema name='v' use-location-hints='true' assert-valid='false'><p:with-input port='source'>"
				+ "<doc xmlns='urn:d' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:schemaLocation='urn:d " + dir.resolve("d.xsd").toUri() + "'/>"
				+ "</p:with-input><p:with-input port='schema' href='s.xsd'/></p:validate-with-xml-schema>", dir.resolve("p.xpl").toUri());
		assertFalse(text(hinted, "r", 0).contains("detection"), text(hinted, "r", 0));
		// The connector set on the command line reaches the step through the configuration's copies.
		assertEquals("XD0030", error(run("-input:source=good.xml", "-input:schema=s.xsd", "-xml-schema-connector=no.such.Adapter")));
	}

	@Test
	public void jsonSchemaDrafts4And7And2020WithARefToASecondFile() throws Exception {
		write("p.xpl", pipeline("p:validate-with-json-schema", "json"));
		write("good.json", "{\"items\": [{\"n\": 1}, {\"n\": 2}]}");
		write("bad.json", "{\"items\": [{\"n\": 0}, {\"n\": 2}]}");
		write("item.json", "{\"type\": \"object\", \"required\": [\"n\"], \"properties\": {\"n\": {\"type\": \"integer\", \"minimum\": 1}}}");
		// s.json is rewritten for each draft, while item.json stays the same and is reached
		// through a relative $ref.
		for (String draft : new String[] {"http://json-schema.org/draft-04/schema#", "http://json-schema.org/draft-07/schema#",
				"https://json-schema.org/draft/2020-12/schema"}) {
			write("s.json", "{\"$schema\": \"" + draft + "\", \"type\": \"object\", \"required\": [\"items\"],"
					+ " \"properties\": {\"items\": {\"type\": \"array\", \"items\": {\"$ref\": \"item.json\"}}}}");
			XProcOutput good = run("-input:source=good.json", "-input:schema=s.json");
			assertTrue(good.wasSuccessful(), () -> good.getErrorDocumentSerialized(false));
			assertFalse(text(good, "report", 0).contains("detection"), draft + text(good, "report", 0));
			XProcOutput bad = run("-input:source=bad.json", "-input:schema=s.json", "-option:av=false()");
			assertTrue(bad.wasSuccessful(), () -> bad.getErrorDocumentSerialized(false));
			// n is 0, below the minimum of 1, so the location points at the first item's n.
			assertTrue(text(bad, "report", 0).contains("jsonpath=\"$.items[0].n\""), draft + text(bad, "report", 0));
		}
		// After the loop, s.json holds the 2020-12 schema.
		assertEquals("XC0165", error(run("-input:source=bad.json", "-input:schema=s.json")));
		// svrl is refused here even for a valid document.
		assertEquals("XC0117", error(run("-input:source=good.json", "-input:schema=s.json", "-option:fmt='svrl'")));
	}

	/**
	 * Runs with the shipped schematron-config.xml, whose SchXslt and ISO skeleton folders the build unpacks into
	 * target/schxslt and target/iso-skeleton. The compiled Schematron stages are shared by the whole JVM, so the
	 * skeleton runs in a JVM of its own.
	 */
	@Test
	public void schematronWithSchXsltForXSLT1And2AndTheIsoSkeleton() throws Exception {
		// The config path is made absolute from the working directory, so it no longer depends on
		// dir as the base.
		String config = "-config=" + Path.of("schematron-config.xml").toAbsolutePath();
		write("p.xpl", pipeline("p:validate-with-schematron", "xml"));
		write("good.xml", Good);
		write("bad.xml", Bad);
		// The assert needs @n on each item, and the report fires for any other element.
		String rules = "<pattern><rule context='item'><assert test='@n'>item needs n</assert></rule>"
				+ "<rule context='other'><report test='true()'>other is not allowed</report></rule></pattern></schema>";
		// Without queryBinding, the default binding is used; s2 asks for xslt2.
		write("s1.sch", "<schema xmlns='http://purl.oclc.org/dsdl/schematron'>" + rules);
		write("s2.sch", "<schema xmlns='http://purl.oclc.org/dsdl/schematron' queryBinding='xslt2'>" + rules);
		for (String schema : new String[] {"s1.sch", "s2.sch"}) {
			XProcOutput good = run(config, "-input:source=good.xml", "-input:schema=" + schema, "-option:fmt='svrl'");
			assertTrue(good.wasSuccessful(), () -> good.getErrorDocumentSerialized(false));
			assertTrue(text(good, "report", 0).contains("svrl:schematron-output"), text(good, "report", 0));
			assertFalse(text(good, "report", 0).contains("svrl:failed-assert"), text(good, "report", 0));
			XProcOutput bad = run(config, "-input:source=bad.xml", "-input:schema=" + schema, "-option:av=false()", "-option:fmt='svrl'");
			assertTrue(bad.wasSuccessful(), () -> bad.getErrorDocumentSerialized(false));
			assertTrue(text(bad, "report", 0).contains("<svrl:text>item needs n</svrl:text>"), text(bad, "report", 0));
			XProcOutput xvrl = run(config, "-input:source=bad.xml", "-input:schema=" + schema, "-option:av=false()");
			assertTrue(xvrl.wasSuccessful(), () -> xvrl.getErrorDocumentSerialized(false));
			assertTrue(text(xvrl, "report", 0).contains("<location xpath=\"/Q{}doc[1]/Q{}other[1]\"/><message>other is not allowed</message>"),
					text(xvrl, "report", 0));
			// With assert-valid true, the failure is XC0054, and the error document carries the
			// assert's message.
			XProcOutput failed = run(config, "-input:source=bad.xml", "-input:schema=" + schema);
			assertEquals("XC0054", error(failed));
			assertTrue(failed.getErrorDocumentSerialized(false).contains("<message>item needs n</message>"), failed.getErrorDocumentSerialized(false));
		}
		// Runs in a JVM of its own with the Skeleton connector, as the method comment explains.
		// The returned text must begin with "0 " and hold the SVRL message.
		String skeleton = XProcEngineTest.main(dir.toFile(), config, "p.xpl", "-input:source=bad.xml", "-input:schema=s2.sch",
				"-option:av=false()", "-option:fmt='svrl'", "-schematron-connector=Skeleton", "-silent");
		assertTrue(skeleton.startsWith("0 ") && skeleton.contains("<svrl:text>item needs n</svrl:text>"), skeleton);
	}
}
