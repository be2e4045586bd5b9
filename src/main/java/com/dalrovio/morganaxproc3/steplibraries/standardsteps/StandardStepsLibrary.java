/*
 * Maps local step names in the XProc namespace to their implementation classes for the runtime.
 * revealAtomicStep compares the requested name with a fixed set of literals and constructs the
 * matching step, and each step's constructor fills its own signature. Names that are not
 * recognised produce null, so a caller has to handle the absent case.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.CachedXProcLibrary;

/**
 * The standard library.
 *
 */
public class StandardStepsLibrary extends CachedXProcLibrary {

	@Override
	public String getNamespaceURI() {
		// Each step built below declares its own type with this same namespace URI, which keeps
		// the library and the step names consistent.
		return "http://www.w3.org/ns/xproc";
	}

	@Override
	public AtomicXProcStep revealAtomicStep(String stepName) {
		// Matching is exact and case-sensitive on the local name only, without a prefix. Each
		// successful call constructs a new step object, so every caller gets its own signature
		// instance.
		if ("add-attribute".equals(stepName)) {
			return new AddAttributeStep();
		}
		if ("add-xml-base".equals(stepName)) {
			return new AddXMLBaseStep();
		}
		if ("archive".equals(stepName)) {
			return new ArchiveStep();
		}
		if ("archive-manifest".equals(stepName)) {
			return new ArchiveManifestStep();
		}
		if ("cast-content-type".equals(stepName)) {
			return new CastContentTypeStep();
		}
		if ("compare".equals(stepName)) {
			return new CompareStep();
		}
		if ("compress".equals(stepName)) {
			return new CompressStep();
		}
		if ("count".equals(stepName)) {
			return new CountStep();
		}
		if ("delete".equals(stepName)) {
			return new DeleteStep();
		}
		if ("error".equals(stepName)) {
			return new ErrorStep();
		}		
		if ("filter".equals(stepName)) {
			return new FilterStep();
		}
		if ("hash".equals(stepName)) {
			return new HashStep();
		}
		if ("http-request".equals(stepName)) {
			return new HttpRequestStep();
		}
		if ("identity".equals(stepName)) {
			return new IdentityStep();
		}
		if ("insert".equals(stepName)) {
			return new InsertStep();
		}
		if ("json-join".equals(stepName)) {
			return new JSONJoinStep();
		}
		if ("json-merge".equals(stepName)) {
			return new JSONMergeStep();
		}
		if ("label-elements".equals(stepName)) {
			return new LabelElementsStep();
		}
		if ("load".equals(stepName)) {
			return new LoadStep();
		}
		if ("make-absolute-uris".equals(stepName)) {
			return new MakeAbsoluteURIsStep();
		}
		if ("namespace-delete".equals(stepName)) {
			return new NamespaceDeleteStep();
		}
		if ("namespace-rename".equals(stepName)) {
			return new NamespaceRenameStep();
		}
		if ("pack".equals(stepName)) {
			return new PackStep();
		}
		if ("rename".equals(stepName)) {
			return new RenameStep();
		}
		if ("replace".equals(stepName)) {
			return new ReplaceStep();
		}		
		if ("set-attributes".equals(stepName)) {
			return new SetAttributesStep();
		}
		if ("set-properties".equals(stepName)) {
			return new SetPropertiesStep();
		}
		if ("sink".equals(stepName)) {
			return new SinkStep();
		}		
		if ("sleep".equals(stepName)) {
			return new SleepStep();
		}
	    // "split-sequence" yields SplitSequenceStep, whose package-private constructor is
	    // reachable here because both classes share a package.
	    if ("split-sequence".equals(stepName)) {
	    	return new SplitSequenceStep();
	    }
		if ("store".equals(stepName)) {
			return new StoreStep();
		}	
		if ("string-replace".equals(stepName)) {
			return new StringReplaceStep();
		}
		if ("text-count".equals(stepName)) {
			return new TextCountStep();
		}
		if ("text-head".equals(stepName)) {
			return new TextHeadStep();
		}
		if ("text-join".equals(stepName)) {
			return new TextJoinStep();
		}
		if ("text-replace".equals(stepName)) {
			return new TextReplaceStep();
		}
		if ("text-sort".equals(stepName)) {
			return new TextSortStep();
		}
		if ("text-tail".equals(stepName)) {
			return new TextTailStep();
		}
		if ("unarchive".equals(stepName)) {
			return new UnarchiveStep();
		}
		if ("uncompress".equals(stepName)) {
			return new UncompressStep();
		}
		if ("unwrap".equals(stepName)) {
			return new UnwrapStep();
		}
		if ("uuid".equals(stepName)) {
			return new UUIDStep();
		}
		if ("wrap".equals(stepName)) {
			return new WrapStep();
		}
		if ("wrap-sequence".equals(stepName)) {
			return new WrapSequenceStep();
		}	
		if ("www-form-urldecode".equals(stepName)) {
			return new WwwFormUrldecodeStep();
		}
		if ("www-form-urlencode".equals(stepName)) {
			return new WwwFormUrlencodeStep();
		}
		if ("xinclude".equals(stepName)) {
			return new XIncludeStep();
		}	
		if ("xquery".equals(stepName)) {
			return new XQueryStep();
		}
		if ("xslt".equals(stepName)) {
			return new XSLTStep();
		}
		// Reached for any name not listed above, including a null stepName, because each
		// comparison calls equals on the literal.
		return null;
	}

}
