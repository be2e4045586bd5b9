/*
 * Exercises the archive, compression and file-system steps in a JUnit temporary folder, checking
 * both the pipeline outputs and the files left on disk. run places the pipeline at p.xpl in that
 * folder, so relative hrefs such as t.zip or d/a.xml resolve inside it. documents turns a sequence
 * port into one line per document, giving the tail of its URI and its content type. The error test
 * checks the code each failing step gives, and that a refused delete leaves the folder's file in
 * place.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxproc3.Pipelines;
import com.dalrovio.morganaxproc3.XProcOutput;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * p:archive, p:archive-manifest, p:unarchive, p:compress, p:uncompress and the file steps, on a
 * temporary folder.
 */
class FileArchiveStepsTest {

	static XProcOutput run(File dir, String body) throws Exception {
		return Pipelines.runSteps(body, new File(dir, "p.xpl").toURI());
	}

	/** The base-uri and string value of each document on the port, one a line. */
	static String documents(XProcOutput output, String port) throws Exception {
		StringBuilder all = new StringBuilder();
		// Everything up to and including /u/ is cut from the URI, leaving the entry path below the
		// unarchive target. Every line, including the last, ends with a newline.
		output.getResults(port).getDocuments().forEach(doc -> all.append(doc.getValidURI().getStringValue().replaceFirst(".*/u/", ""))
				.append(' ').append(doc.getContentType()).append('\n'));
		return all.toString();
	}

	@Test
	void archiveManifestUnarchiveAndGzip(@TempDir File dir) throws Exception {
		// The folder exists, so its file URI ends with a slash, and appending src/ names a folder
		// inside it.
		String base = dir.toURI().toString();
		// The three inline documents get base URIs under src/, so relative-to src/ makes their
		// entry names a.xml, sub/b.txt and sub/c.json. The manifest port is empty, so the entries
		// come from the sources alone. The zip is stored, loaded back, listed, then unarchived
		// twice: once whole and once filtered.
		XProcOutput output = run(dir, "<p:output port='manifest' pipe='result@m'/><p:output port='all' sequence='true' pipe='result@all'/>"
				+ "<p:output port='some' sequence='true' pipe='result@some'/><p:output port='text' pipe='result@un'/>"
				+ "<p:archive name='a' relative-to='" + base + "src/'><p:with-input port='source'>"
				+ "<p:inline document-properties=\"map{'base-uri':'" + base + "src/a.xml'}\"><a>A</a></p:inline>"
				+ "<p:inline content-type='text/plain' document-properties=\"map{'base-uri':'" + base + "src/sub/b.txt'}\">BBB</p:inline>"
				+ "<p:inline content-type='application/json' expand-text='false' document-properties=\"map{'base-uri':'" + base + "src/sub/c.json'}\">{\"c\":3}</p:inline>"
				+ "</p:with-input><p:with-input port='manifest'><p:empty/></p:with-input></p:archive>"
				+ "<p:store href='t.zip'/>"
				+ "<p:load href='t.zip' name='zip'/>"
				+ "<p:archive-manifest name='m'/>"
				+ "<p:unarchive name='all' relative-to='" + base + "u/'><p:with-input pipe='result@zip'/></p:unarchive>"
				+ "<p:unarchive name='some' include-filter='sub/' exclude-filter='\\.json$' relative-to='" + base + "u/'><p:with-input pipe='result@zip'/></p:unarchive>"
				+ "<p:compress><p:with-input><p:inline content-type='text/plain'>hello hello hello</p:inline></p:with-input></p:compress>"
				+ "<p:store href='h.gz'/>"
				+ "<p:uncompress name='un' content-type='text/plain'/>");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(dir, "t.zip"))) {
			zip.stream().map(ZipEntry::getName).forEach(names::add);
			assertEquals("BBB", new String(zip.getInputStream(zip.getEntry("sub/b.txt")).readAllBytes()));
		}
		// The entries follow the order of the source documents.
		assertEquals(List.of("a.xml", "sub/b.txt", "sub/c.json"), names);
		String manifest = Pipelines.text(output, "manifest", 0);
		assertTrue(manifest.contains("name=\"sub/c.json\" content-type=\"application/json\" href=\"" + base.replace("file:/", "file:///") + "t.zip/sub/c.json\""), manifest);
		assertEquals("a.xml application/xml\nsub/b.txt text/plain\nsub/c.json application/json\n", documents(output, "all"));
		// include-filter sub/ keeps the two sub entries, and exclude-filter removes the json one,
		// leaving only b.txt.
		assertEquals("sub/b.txt text/plain\n", documents(output, "some"));
		// Reading h.gz with the JDK's gzip stream shows that p:compress, given no format, wrote
		// gzip.
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(dir.toPath().resolve("h.gz")))) {
			assertEquals("hello hello hello", new String(in.readAllBytes()));
		}
		// p:uncompress reads the compressed document that p:store passes on, and its content-type
		// option makes the result text.
		assertEquals("hello hello hello", Pipelines.value(output, "text", 0));
	}

	@Test
	void fileStepsListInspectAndChangeTheFolder(@TempDir File dir) throws Exception {
		Path d = dir.toPath().resolve("d");
		Files.createDirectories(d.resolve("sub"));
		Files.writeString(d.resolve("a.xml"), "<x/>");
		Files.writeString(d.resolve("b.txt"), "t");
		Files.writeString(d.resolve("sub/c.xml"), "<c/>");
		XProcOutput output = run(dir, "<p:output port='list' sequence='true' pipe='result@l1 result@l2'/>"
				+ "<p:output port='info' sequence='true' pipe='result@i1 result@i2'/><p:output port='temp' pipe='result@tmp'/>"
				+ "<p:directory-list path='d' max-depth='unbounded' include-filter='.*\\.xml' exclude-filter='sub/' name='l1'/>"
				+ "<p:directory-list path='d' max-depth='unbounded' include-filter='c\\.xml' name='l2'/>"
				+ "<p:file-info href='d/a.xml' name='i1'/><p:file-info href='d/none' fail-on-error='false' name='i2'/>"
				+ "<p:file-touch href='d/new.txt' timestamp='2020-01-02T03:04:05Z'/>"
				+ "<p:file-create-tempfile href='d' prefix='pre' suffix='.tmp' name='tmp'/>"
				+ "<p:file-mkdir href='d/m1/m2'/><p:file-copy href='d/a.xml' target='d/m1/'/><p:file-copy href='d/sub' target='d/copy'/>"
				+ "<p:file-move href='d/b.txt' target='d/m1/m2/b2.txt'/><p:file-delete href='d/copy' recursive='true'/>");
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		String list = Pipelines.text(output, "list", 0);
		// Only a.xml is listed, because the exclude filter drops sub/ together with its c.xml.
		assertTrue(list.contains("<c:file xml:base=\"a.xml\" name=\"a.xml\"/></c:directory>") && !list.contains("c.xml"), list);
		// Folders that hold a match are listed, so that the match keeps its path.
		assertTrue(Pipelines.text(output, "list", 1).contains("<c:directory xml:base=\"sub/\" name=\"sub\"><c:file xml:base=\"c.xml\" name=\"c.xml\"/></c:directory></c:directory>"),
				Pipelines.text(output, "list", 1));
		// size is 4 because a.xml holds the four characters <x/>.
		assertTrue(Pipelines.text(output, "info", 0).contains("name=\"a.xml\" content-type=\"application/xml\"") && Pipelines.text(output, "info", 0).contains("size=\"4\""));
		// With fail-on-error false, the missing file yields a c:error document instead of failing
		// the step.
		assertTrue(Pipelines.text(output, "info", 1).contains("<c:error code="), Pipelines.text(output, "info", 1));
		// The modification time equals the timestamp given to p:file-touch, counted in
		// milliseconds since the epoch.
		assertEquals(1577934245000L, Files.getLastModifiedTime(d.resolve("new.txt")).toMillis());
		// The pattern keeps only the text between the c:result tags, which is the temporary file's
		// URI.
		String temp = Pipelines.text(output, "temp", 0).replaceAll("(?s).*<c:result[^>]*>|</c:result>.*", "");
		// The name must start with the prefix and end with the suffix, inside d.
		assertTrue(Files.exists(Path.of(new java.net.URI(temp))) && temp.matches(".*/d/pre[^/]*\\.tmp"), temp);
		// Copying to a target that ends in / keeps the file name a.xml inside m1.
		assertEquals("<x/>", Files.readString(d.resolve("m1/a.xml")));
		assertEquals("t", Files.readString(d.resolve("m1/m2/b2.txt")));
		assertFalse(Files.exists(d.resolve("b.txt")));
		// The recursive delete removes the copy of sub together with its contents.
		assertFalse(Files.exists(d.resolve("copy")));
	}

	@Test
	void fileStepsRaiseErrors(@TempDir File dir) throws Exception {
		Files.createDirectories(dir.toPath().resolve("d"));
		Files.writeString(dir.toPath().resolve("d/a.xml"), "<x/>");
		XProcOutput copy = run(dir, "<p:output port='result'/><p:file-copy href='d/missing.xml' target='d/x.xml'/>");
		assertFalse(copy.wasSuccessful());
		// Copying a file that does not exist fails with XD0011.
		assertEquals("XD0011", copy.getErrorCode().getLocalPart());
		XProcOutput delete = run(dir, "<p:output port='result'/><p:file-delete href='d'/>");
		assertFalse(delete.wasSuccessful());
		// Deleting a folder that still holds a file, without recursive, fails with XC0113.
		assertEquals("XC0113", delete.getErrorCode().getLocalPart());
		assertTrue(Files.exists(dir.toPath().resolve("d/a.xml")));
		XProcOutput compress = run(dir, "<p:output port='result'/><p:compress format='bzip9'><p:with-input><x/></p:with-input></p:compress>");
		// An unknown compression format fails with XC0202, and the error document names the
		// failing step's type.
		assertEquals("XC0202", compress.getErrorCode().getLocalPart());
		assertTrue(compress.getErrorDocumentSerialized(false).contains("type=\"p:compress\""), compress.getErrorDocumentSerialized(false));
	}
}
