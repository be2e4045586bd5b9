package com.dalrovio.morganaxproc3;

import com.dalrovio.morganaxproc3.documents.XProcDocument;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Test support: compiles a pipeline given as text and runs it, as the command line does.
 */
public final class Pipelines {

	public static final String Ns = "xmlns:p='http://www.w3.org/ns/xproc' xmlns:c='http://www.w3.org/ns/xproc-step'";

	private Pipelines() {
	}

	/** Compiles the pipeline text with the given base URI and runs it without inputs. */
	public static XProcOutput run(XProcEngine xproc, String xpl, URI base) throws Exception {
		XProcPipeline pipeline = xproc.newXProcCompiler().compile(new XProcSource(
				new ByteArrayInputStream(xpl.getBytes(StandardCharsets.UTF_8)), base));
		return pipeline.run(new XProcInput(xproc.getConfiguration()));
	}

	/** Runs the body in a p:declare-step (version 3.0, namespaces p and c) on a fresh engine. */
	public static XProcOutput runSteps(String body) throws Exception {
		return run(XProcEngine.newXProc(), "<p:declare-step " + Ns + " version='3.0'>" + body + "</p:declare-step>",
				new URI("file:/tmp/test.xpl"));
	}

	/** Runs the body as runSteps does, with the given base URI for relative hrefs. */
	public static XProcOutput runSteps(String body, URI base) throws Exception {
		return run(XProcEngine.newXProc(), "<p:declare-step " + Ns + " version='3.0'>" + body + "</p:declare-step>", base);
	}

	/**
	 * Parses args with parser as XProcEngine.main does (relative paths against base), compiles the
	 * pipeline with the configuration's static options and runs it with the parsed inputs and options.
	 */
	public static XProcOutput runCommandLine(CommandLineParser parser, String base, String... args) throws Exception {
		parser.parse(args, System.err, base);
		XProcConfiguration configuration = parser.getXProcConfiguration();
		XProcPipeline pipeline = XProcEngine.newXProc(configuration).newXProcCompiler().compile(
				new XProcSource(parser.getPipelineURI()), configuration.getStaticOptionValues(), null);
		return pipeline.run(parser.getInput(pipeline.getSignature(null)));
	}

	/** The document at index on the port, serialized. */
	public static String text(XProcOutput output, String port, int index) throws Exception {
		return serialized(output.getResults(port).getDocuments().get(index));
	}

	/** The document at index on the port as its string representation: text as is, JSON compact. */
	public static String value(XProcOutput output, String port, int index) throws Exception {
		return output.getResults(port).getDocuments().get(index).getStringRepresentation(false);
	}

	public static String serialized(XProcDocument doc) throws Exception {
		return new Serializer().serializeToString(doc);
	}
}
