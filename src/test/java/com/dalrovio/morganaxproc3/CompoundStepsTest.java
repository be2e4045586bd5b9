/*
 * Runs small XProc pipelines through Pipelines and compares their serialized results with expected
 * strings: loops, branches, variables and value templates, try/catch/finally, declared and
 * imported steps, use-when, the XProc functions and static errors found by the compiler. The doc
 * helper asserts that the run succeeded and strips the XML declaration and the p, c and l
 * namespace declarations, so each expectation shows only the content; several tests strip every
 * remaining xmlns declaration as well. Failures are checked as XProcCompilerException messages
 * carrying the error code.
 */
package com.dalrovio.morganaxproc3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrovio.morganaxproc3.compiler.XProcCompilerException;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compound steps, step declarations, imports, variables, value templates and use-when, and the
 * XProc functions, each run in a pipeline as the command line does.
 */
class CompoundStepsTest {

	/**
	 * Three items, n 1 to 3, with text a, b, c; shared input for the loop tests.
	 */
	static final String Items = "<p:with-input><doc><item n='1'>a</item><item n='2'>b</item><item n='3'>c</item></doc></p:with-input>";

	/** The document at index on the port without XML declaration and without the pipeline's p and c bindings. */
	static String doc(XProcOutput output, String port, int index) throws Exception {
		// A failed run fails here with the serialized error document as message.
		assertTrue(output.wasSuccessful(), () -> output.getErrorDocumentSerialized(false));
		// Drops a leading XML declaration, then every xmlns:p, xmlns:c or xmlns:l declaration with
		// an http URI.
		return Pipelines.text(output, port, index).replaceFirst("^<\\?xml[^>]*\\?>\\s*", "")
				.replaceAll(" xmlns:[pcl]=\"http://[^\"]*\"", "");
	}

	@Test
	void forEachViewportChooseIfGroupVariablesAndTemplates() throws Exception {
		// Loop over three items: odd n becomes odd, even becomes even, pos shows position/size, so
		// 1/3 and 2/3. The viewport matches items 2 and 3 only, wraps each in w and numbers the
		// matches, so i is 1 and 2. Two w give cnt 2, so the p:if inserts two with c=2 and n=20.
		// Only the use-when for the static mode 'x' survives. The last p:choose has no true branch
		// and no otherwise; the expected result shows the document passing through unchanged.
		XProcOutput output = Pipelines.runSteps("<p:output port='each' sequence='true' pipe='result@fe'/>"
				+ "<p:output port='result' primary='true'/>"
				+ "<p:option name='mode' select=\"'x'\" static='true'/>"
				+ "<p:identity name='src'>" + Items + "</p:identity>"
				+ "<p:for-each name='fe'><p:with-input select='//item'/><p:output port='result'/>"
				+ "<p:variable name='n' select='number(/*/@n)'/>"
				+ "<p:choose><p:when test='$n mod 2 = 1'><p:rename new-name='odd'/></p:when>"
				+ "<p:otherwise><p:rename new-name='even'/></p:otherwise></p:choose>"
				+ "<p:add-attribute attribute-name='pos' attribute-value='{p:iteration-position()}/{p:iteration-size()}'/>"
				+ "</p:for-each>"
				+ "<p:viewport match='item[@n > 1]'><p:with-input pipe='result@src'/>"
				+ "<p:wrap wrapper='w' match='/*'/><p:add-attribute attribute-name='i' attribute-value='{p:iteration-position()}'/></p:viewport>"
				+ "<p:variable name='cnt' select='count(//w)'/>"
				+ "<p:if test='$cnt = 2'><p:insert position='first-child'><p:with-input port='insertion'><two c='{$cnt}'>n={$cnt * 10}</two></p:with-input></p:insert></p:if>"
				+ "<p:group>"
				+ "<p:add-attribute use-when=\"$mode = 'x'\" attribute-name='mode' attribute-value='x'/>"
				+ "<p:add-attribute use-when=\"$mode = 'y'\" attribute-name='mode' attribute-value='y'/>"
				+ "</p:group>"
				+ "<p:choose><p:when test='false()'><p:identity><p:with-input><never/></p:with-input></p:identity></p:when></p:choose>");
		// Only the first two loop results are checked, the odd and even cases.
		assertEquals("<odd pos=\"1/3\" n=\"1\">a</odd>", doc(output, "each", 0));
		assertEquals("<even pos=\"2/3\" n=\"2\">b</even>", doc(output, "each", 1));
		assertEquals("<doc mode=\"x\"><two c=\"2\">n=20</two><item n=\"1\">a</item><w i=\"1\"><item n=\"2\">b</item></w>"
				+ "<w i=\"2\"><item n=\"3\">c</item></w></doc>", doc(output, "result", 0));
	}

	@Test
	void forEachOverAtomicValuesKeepsTheirTimezoneAndType() throws Exception {
		// The date and dateTime keep their timezone offsets in their string form; the boolean test
		// is empty for them, so only the third line prints "true true".
		XProcOutput output = Pipelines.runSteps("<p:output port='result' sequence='true'/>"
				+ "<p:for-each><p:with-input select=\"xs:date('2020-01-01+02:00'), xs:dateTime('2020-01-01T10:00:00-05:00'), true()\">"
				+ "<p:inline><x/></p:inline></p:with-input><p:variable name='v' select='.'/>"
				+ "<p:identity><p:with-input><r>{$v} {xs:boolean($v[. instance of xs:boolean])}</r></p:with-input></p:identity></p:for-each>");
		// Nothing follows the space, since the date is not an xs:boolean.
		assertEquals("<r>2020-01-01+02:00 </r>", doc(output, "result", 0));
		assertEquals("<r>2020-01-01T10:00:00-05:00 </r>", doc(output, "result", 1));
		assertEquals("<r>true true</r>", doc(output, "result", 2));
	}

	@Test
	void variablesInAGroupReadOuterPipesAndCollections() throws Exception {
		// c reads src plus an inline x, giving "doc,x"; d reads src twice and keeps both,
		// "doc,doc"; t lists the JSON and XML types from step two in order. In the templates,
		// doubled braces are literal, so "[{1+1}}}]" gives "[2}]", and with n 3 the JSON inline
		// gives {"n":6}.
		XProcOutput output = Pipelines.runSteps("<p:output port='result' sequence='true'/><p:option name='n' select='3'/>"
				+ "<p:identity name='src'><p:with-input><doc/></p:with-input></p:identity>"
				+ "<p:identity name='two'><p:with-input><p:inline content-type='application/json'>{{}}</p:inline><p:inline><x/></p:inline></p:with-input></p:identity>"
				+ "<p:group>"
				+ "<p:variable name='c' collection='true' select=\"string-join(collection()!local-name(*), ',')\"><p:pipe step='src' port='result'/><p:inline><x/></p:inline></p:variable>"
				+ "<p:variable name='d' collection='true' select=\"string-join(collection()!local-name(*), ',')\"><p:pipe step='src' port='result'/><p:pipe step='src' port='result'/></p:variable>"
				+ "<p:variable name='t' collection='true' select=\"for $d in collection() return p:document-property($d, 'content-type')\" pipe='result@two'/>"
				+ "<p:identity><p:with-input><p:inline><r c='{$c}' d='{$d}' t='{$t}' s='{sort((2, 1))}' m=\"{map{'a':map{'b':1}}?a?b}\"/></p:inline>"
				+ "<p:inline content-type='text/plain'>[{1+1}}}]</p:inline>"
				+ "<p:inline content-type='application/json'>{{\"n\": {$n*2}}}</p:inline></p:with-input></p:identity></p:group>");
		assertEquals("<r c=\"doc,x\" s=\"1 2\" d=\"doc,doc\" t=\"application/json application/xml\" m=\"1\"/>", doc(output, "result", 0));
		// value gives text as it stands and JSON in compact form, not serialized XML.
		assertEquals("[2}]", Pipelines.value(output, "result", 1));
		assertEquals("{\"n\":6}", Pipelines.value(output, "result", 2));
	}

	@Test
	void tryCatchesTheErrorDocumentAndRunsFinally() throws Exception {
		// The group raises c:oops; the c:other catch does not match, so the c:oops catch copies
		// its error port. The finally's fin output is reached from outside as fin@t.
		XProcOutput output = Pipelines.runSteps("<p:output port='result' primary='true'/><p:output port='fin' pipe='fin@t'/>"
				+ "<p:try name='t'><p:group><p:error code='c:oops'><p:with-input><message>boom</message></p:with-input></p:error></p:group>"
				+ "<p:catch code='c:other'><p:identity><p:with-input><wrong/></p:with-input></p:identity></p:catch>"
				+ "<p:catch code='c:oops' name='c'><p:identity><p:with-input pipe='error@c'/></p:identity></p:catch>"
				+ "<p:finally><p:output port='fin' primary='false' pipe='result@fi'/>"
				+ "<p:identity name='fi'><p:with-input><finally/></p:with-input></p:identity></p:finally></p:try>");
		// Other attributes of c:error may appear around type, hence the [^>]* parts.
		assertTrue(doc(output, "result", 0).matches("<c:errors><c:error code=\"c:oops\" [^>]*type=\"p:error\"[^>]*><message>boom</message></c:error></c:errors>"),
				doc(output, "result", 0));
		assertEquals("<finally/>", doc(output, "fin", 0));
	}

	@Test
	void declaredAndImportedStepsTakeOptionsAndPorts(@TempDir File dir) throws Exception {
		// The library step inserts a greeting built from its required option who.
		Files.writeString(new File(dir, "lib.xpl").toPath(), "<p:library xmlns:p='http://www.w3.org/ns/xproc' xmlns:my='http://my/'"
				+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' version='3.0'><p:declare-step type='my:greet'>"
				+ "<p:input port='source'/><p:output port='result'/><p:option name='who' as='xs:string' required='true'/>"
				+ "<p:insert position='first-child'><p:with-input port='insertion'><hello>Hello {$who}</hello></p:with-input></p:insert>"
				+ "</p:declare-step></p:library>");
		// l:two wraps source then other in both and adds n as "n:names"; its extra output is the
		// wrap before that attribute. Called with n=7 and names ('a','b'), n becomes "7:a,b".
		String xpl = "<p:declare-step " + Pipelines.Ns + " xmlns:my='http://my/' xmlns:l='http://l/' xmlns:xs='http://www.w3.org/2001/XMLSchema' version='3.0'>"
				+ "<p:import href='lib.xpl'/>"
				+ "<p:output port='result' primary='true'/><p:output port='extra' pipe='extra@two'/>"
				+ "<p:declare-step type='l:two'><p:input port='source' primary='true'/><p:input port='other' sequence='true'/>"
				+ "<p:output port='result' primary='true'/><p:output port='extra' pipe='result@w'/>"
				+ "<p:option name='n' select='5'/><p:option name='names' as='xs:string*' select='()'/>"
				+ "<p:wrap-sequence name='w' wrapper='both'><p:with-input pipe='source other'/></p:wrap-sequence>"
				+ "<p:add-attribute attribute-name='n' attribute-value=\"{$n}:{string-join($names, ',')}\"/></p:declare-step>"
				+ "<my:greet who='World'><p:with-input><doc/></p:with-input></my:greet>"
				+ "<l:two name='two' n='7'><p:with-input port='other'><o/></p:with-input>"
				+ "<p:with-option name='names' select=\"('a', 'b')\"/></l:two>"
				+ "</p:declare-step>";
		// The base names main.xpl in dir only so that lib.xpl resolves there; main.xpl itself is
		// never written.
		XProcOutput output = Pipelines.run(XProcEngine.newXProc(), xpl, new File(dir, "main.xpl").toURI());
		// Removes every remaining namespace declaration, my and l included.
		assertEquals("<both n=\"7:a,b\"><doc><hello>Hello World</hello></doc><o/></both>",
				doc(output, "result", 0).replaceAll(" xmlns:\\w+=\"[^\"]*\"", ""));
		assertEquals("<both><doc><hello>Hello World</hello></doc><o/></both>",
				doc(output, "extra", 0).replaceAll(" xmlns:\\w+=\"[^\"]*\"", ""));
	}

	@Test
	void xprocFunctionsAnswer() throws Exception {
		// Expected: versions 3.0 and 3.1, an unknown property as empty, urify percent-encoding the
		// space and resolving '..' against the http base, step and version checks true then false,
		// the URI returned as given, the property set above, the content type, and the three
		// sorted property keys base-uri, content-type and my.
		XProcOutput output = Pipelines.runSteps("<p:output port='result'/>"
				+ "<p:set-properties properties=\"map{'my':'val'}\"><p:with-input><d/></p:with-input></p:set-properties>"
				+ "<p:identity><p:with-input><r xmlns:mox='http://www.xml-project.com/morganaxproc'>"
				+ "<f>{p:system-property('p:version')} {p:system-property('p:xpath-version')} [{p:system-property('p:nope')}]</f>"
				+ "<f>{p:urify('a/b c.xml', 'file:///x/y/')} {p:urify('../c.xml', 'http://ex.org/a/b/')}</f>"
				+ "<f>{p:step-available('p:identity')} {p:step-available('p:nosuch')}</f>"
				+ "<f>{p:version-available('3.0')} {p:version-available('1.0')} {p:xpath-version-available('3.1')} {p:xpath-version-available('4.5')}</f>"
				+ "<f>{p:lookup-uri(xs:anyURI('http://ex.org/x.xml'))}</f>"
				+ "<f>{p:document-property(., 'my')} {p:document-property(., 'content-type')} {string-join(sort(map:keys(p:document-properties(.))!string()), ' ')}</f>"
				+ "<f>{mox:system-properties()(QName('http://www.w3.org/ns/xproc', 'product-version')) = p:system-property('p:product-version')}</f>"
				+ "</r></p:with-input></p:identity>");
		assertEquals("<r><f>3.0 3.1 []</f><f>file:///x/y/a/b%20c.xml http://ex.org/a/c.xml</f><f>true false</f>"
				+ "<f>true false true false</f><f>http://ex.org/x.xml</f><f>val application/xml base-uri content-type my</f><f>true</f></r>",
				doc(output, "result", 0).replaceAll(" xmlns:\\w+=\"[^\"]*\"", ""));
	}

	@Test
	void useWhenOnImportsAndDeclarationsIsSettled(@TempDir File dir) throws Exception {
		// Library with one step, l:x, imported below under different use-when conditions.
		Files.writeString(new File(dir, "lib.xpl").toPath(), "<p:library xmlns:p='http://www.w3.org/ns/xproc' xmlns:l='http://l/' version='3.0'>"
				+ "<p:declare-step type='l:x'><p:output port='result'/><p:identity><p:with-input><x/></p:with-input></p:identity></p:declare-step></p:library>");
		// body closes the p:declare-step, so head + … + body forms a whole local declaration.
		String head = "<p:declare-step " + Pipelines.Ns + " xmlns:my='http://my/' xmlns:l='http://l/' version='3.0'>";
		String body = "<p:output port='result'/><p:identity><p:with-input><s/></p:with-input></p:identity></p:declare-step>";
		// An import whose use-when is false settles, so a declaration asking for its step is not visible.
		XProcOutput output = Pipelines.run(XProcEngine.newXProc(), head + "<p:import href='lib.xpl' use-when='false()'/><p:output port='result'/>"
				+ "<p:declare-step type='my:b' use-when=\"p:step-available('l:x')\">" + body
				+ "<p:identity><p:with-input><r b=\"{p:step-available('my:b')}\" x=\"{p:step-available('l:x')}\"/></p:with-input></p:identity>"
				+ "</p:declare-step>", new File(dir, "main.xpl").toURI());
		// The import is off, so l:x is unavailable, and so my:b, whose use-when asks for l:x, is
		// not declared either.
		assertEquals("<r b=\"false\" x=\"false\"/>", doc(output, "result", 0).replaceAll(" xmlns:\\w+=\"[^\"]*\"", ""));
		// Two declarations whose use-when ask for each other are a dead-lock, also beside an ordinary import.
		String deadlock = head + "<p:import href='lib.xpl'/><p:output port='result'/>"
				+ "<p:declare-step type='my:a' use-when=\"p:step-available('my:b')\">" + body
				+ "<p:declare-step type='my:b' use-when=\"p:step-available('my:a')\">" + body
				+ "<p:identity><p:with-input><r/></p:with-input></p:identity></p:declare-step>";
		// The timeout turns a hang into a failure; the compiler must report XS0115 instead.
		XProcCompilerException e = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(XProcCompilerException.class,
				() -> Pipelines.run(XProcEngine.newXProc(), deadlock, new File(dir, "main.xpl").toURI())));
		assertTrue(e.getMessage().contains("XS0115"), e.getMessage());
	}

	@Test
	void outputsOfIfAndCatchAreCheckedStatically() throws Exception {
		// The p:if declares two output ports both named result.
		XProcCompilerException e = assertThrows(XProcCompilerException.class, () -> Pipelines.runSteps("<p:output port='result'/>"
				+ "<p:identity><p:with-input><doc/></p:with-input></p:identity>"
				+ "<p:if test='true()'><p:output port='result' primary='true'/><p:output port='result'/><p:identity/></p:if>"));
		assertTrue(e.getMessage().contains("XS0011"), e.getMessage());
		// The catch declares other as its primary output while the group's only output is result.
		e = assertThrows(XProcCompilerException.class, () -> Pipelines.runSteps("<p:output port='result'/>"
				+ "<p:try><p:output port='result'/><p:identity><p:with-input><doc/></p:with-input></p:identity>"
				+ "<p:catch><p:output port='result'/><p:output port='other' primary='true'/><p:identity><p:with-input><c/></p:with-input></p:identity></p:catch>"
				+ "</p:try>"));
		assertTrue(e.getMessage().contains("XS0102"), e.getMessage());
	}

	/**
	 * Traced: '../x' on /a gives /x; '..' on /a/b/c gives /a/; '../..' gives the root /.
	 */
	@Test
	void urifyResolvesParentSegmentsAsDirectories() throws Exception {
		XProcOutput output = Pipelines.runSteps("<p:output port='result'/><p:identity><p:with-input>"
				+ "<f>{p:urify('../x', 'file:///a')} {p:urify('..', 'file:///a/b/c')} {p:urify('../..', 'file:///a/b/c')}</f>"
				+ "</p:with-input></p:identity>");
		assertEquals("<f>file:///x file:///a/ file:///</f>", doc(output, "result", 0).replaceAll(" xmlns:\\w+=\"[^\"]*\"", ""));
	}
}
