/*
 * Checks the processor end to end: two pipelines compiled and run through the API, and
 * XProcEngine.main started as a separate Java process with different arguments. The main helper
 * runs that process in a given directory with the test classpath and returns its exit code, a
 * space and everything it printed, so each assertion reads both. The command-line test writes a
 * working pipeline, one with an unknown step, one that raises an error and one that produces
 * binary documents, and checks exit codes 0 to 3 and the printed messages.
 */
package com.dalrovio.morganaxproc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The processor compiles and runs pipelines, through the API and through the command line.
 */
public class XProcEngineTest {

	@Test
	void compilesAndRunsAPipeline() throws Exception {
		// add-attribute marks both a elements and count counts them, 2; the last identity reads
		// add's result, so the primary output is the marked document.
		XProcOutput output = Pipelines.runSteps("<p:output port='result' primary='true'/><p:output port='count' pipe='result@count'/>"
				+ "<p:identity><p:with-input><doc><a/><a/></doc></p:with-input></p:identity>"
				+ "<p:add-attribute name='add' match='a' attribute-name='seen' attribute-value='yes'/>"
				+ "<p:count name='count'><p:with-input select='//a'/></p:count>"
				+ "<p:identity><p:with-input pipe='result@add'/></p:identity>");
		assertTrue(output.wasSuccessful());
		assertTrue(Pipelines.text(output, "result", 0).contains("><a seen=\"yes\"/><a seen=\"yes\"/></doc>"));
		assertTrue(Pipelines.text(output, "count", 0).contains(">2</c:result>"));
	}

	@Test
	void failedRunHasNoDocuments() throws Exception {
		XProcOutput output = Pipelines.runSteps("<p:output port='result'/>"
				+ "<p:error code='c:oops'><p:with-input><message/></p:with-input></p:error>");
		// The failed run reports failure and leaves the result port without documents.
		assertTrue(!output.wasSuccessful() && output.getResults("result").getDocuments().isEmpty());
	}

	/** Runs XProcEngine.main in a new JVM in dir; returns the exit code followed by what it printed. */
	public static String main(File dir, String... args) throws Exception {
		// Same Java installation and classpath as the test, with XProcEngine as main class.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), XProcEngine.class.getName()));
		command.addAll(List.of(args));
		// Relative file names resolve in dir, and standard error is merged into the captured
		// output.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the process cannot stall on a full pipe.
		String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor() + " " + printed;
	}

	@Test
	void commandLineExitPaths(@TempDir File dir) throws Exception {
		Files.writeString(new File(dir, "doc.xml").toPath(), "<doc><a/></doc>");
		Files.writeString(new File(dir, "ok.xpl").toPath(), "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' version='3.0'>"
				+ "<p:input port='source'/><p:output port='result'/><p:option name='n' select='1'/>"
				+ "<p:add-attribute match='a' attribute-name='n' attribute-value='{$n}'/></p:declare-step>");
		Files.writeString(new File(dir, "unknown.xpl").toPath(), "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' version='3.0'>"
				+ "<p:no-such-step/></p:declare-step>");
		Files.writeString(new File(dir, "error.xpl").toPath(), "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' version='3.0'"
				+ " xmlns:my='http://example.com/ns'><p:output port='result'/>"
				+ "<p:error code='my:oops'><p:with-input><message>It went wrong</message></p:with-input></p:error></p:declare-step>");
		Files.writeString(new File(dir, "binary.xpl").toPath(), "<p:declare-step xmlns:p='http://www.w3.org/ns/xproc' version='3.0'>"
				+ "<p:output port='result' sequence='true'/><p:for-each><p:with-input><a/><b/></p:with-input><p:compress/></p:for-each></p:declare-step>");

		// No arguments exit with code 1 and print the usage.
		assertTrue(main(dir).startsWith("1 "));
		assertTrue(main(dir).contains("Usage:"));
		// -option:n=7 overrides the default 1, and the result is printed.
		String result = main(dir, "ok.xpl", "-input:source=doc.xml", "-option:n=7", "-silent");
		assertTrue(result.startsWith("0 ") && result.contains("<doc><a n=\"7\"/></doc>"), result);
		// With an output file the default n=1 is used and written to out.xml.
		assertTrue(main(dir, "ok.xpl", "-input:source=doc.xml", "-output:result=out.xml", "-silent").startsWith("0 "));
		assertTrue(Files.readString(new File(dir, "out.xml").toPath()).contains("<a n=\"1\"/>"));
		assertTrue(main(dir, "ok.xpl", "-no-run").contains("Static analysis was successful."));
		assertTrue(main(dir, "ok.xpl", "-mopl", "-silent", "-input:source=doc.xml").contains("MoPLPipeline"));
		// An unknown step fails compilation with exit code 2 and XS0044.
		result = main(dir, "unknown.xpl", "-silent");
		assertTrue(result.startsWith("2 ") && result.contains("Compilation error(s):") && result.contains("XS0044"), result);
		// p:error at run time gives exit code 3 and prints the error document.
		result = main(dir, "error.xpl", "-silent");
		assertTrue(result.startsWith("3 ") && result.contains("code=\"my:oops\"") && result.contains("It went wrong"), result);
		// Two compressed documents form a binary sequence; storing it in one file still exits 0
		// but prints a hint about -split-sequence.
		result = main(dir, "binary.xpl", "-output:result=out.gz", "-silent");
		assertTrue(result.startsWith("0 ") && result.contains("Use -split-sequence to store sequences of binary documents"), result);
	}
}
