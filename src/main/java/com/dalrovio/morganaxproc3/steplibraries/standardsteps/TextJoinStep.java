/*
 * Concatenates every text document on the "source" port into one text document, with an optional
 * separator between adjacent documents, a prefix before the whole and a suffix after it. run first
 * resolves the options, then checks any override-content-type value, then joins the documents in
 * list order and writes the single result. When the override check fails, run raises an error and
 * returns before anything is written to "result". The output carries a fresh property map holding
 * only its content type.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implementation of the [p:]text-join step.
 */
public class TextJoinStep extends AtomicXProcStep {

    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "text-join");
    private static final QName Option_Separator = new QName("separator");
    private static final QName Option_Prefix = new QName("prefix");
    private static final QName Option_Suffix = new QName("suffix");
    private static final QName Option_Override_Content_Type = new QName("override-content-type");
    private final StepSignature theSignature = new StepSignature();

    TextJoinStep() {
        theSignature.setType(theStepName);

        theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.Text_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Text_MediatypeChecker));
        theSignature.addDynamicOption(new OptionDeclaration(TextJoinStep.Option_Separator, false, SequenceType.STRING_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(TextJoinStep.Option_Prefix, false, SequenceType.STRING_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(TextJoinStep.Option_Suffix, false, SequenceType.STRING_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(TextJoinStep.Option_Override_Content_Type, false, SequenceType.STRING_ZERO_OR_ONE));
    }

    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {
        return new AtomicXProcStepImplementation() {
            @Override
            public void run(MessageSupplier inputMessages) throws SuspendExecution {
                List<XProcDocument> lodocs = this.getXProcDocuments(inputMessages, "source");
                // Absent separator, prefix and suffix options default to the empty string, so they
                // can be appended below without null checks.
                String separator = this.getOptionValue(inputMessages, TextJoinStep.Option_Separator, XS_String.EMPTY_STRING).getStringValue();
                String prefix = this.getOptionValue(inputMessages, TextJoinStep.Option_Prefix, XS_String.EMPTY_STRING).getStringValue();
                String suffix = this.getOptionValue(inputMessages, TextJoinStep.Option_Suffix, XS_String.EMPTY_STRING).getStringValue();
                // No default here: null marks an absent option and keeps the text/plain content
                // type.
                XS_String overridecontenttype = (XS_String) this.getOptionValue(inputMessages, TextJoinStep.Option_Override_Content_Type);

                String contenttype = "text/plain";
                if (overridecontenttype != null) {
                    // The value must first parse as a media type (XD0079) and only then be a text
                    // type (XC0001). Because the checks run in that order, a malformed value is
                    // reported as XD0079 even though it is not a text type either.
                    if (!MediatypeChecker.checkMediatype(overridecontenttype.getStringValue())) {
                        this.raiseError(inputMessages, theSignature.getType(), XProcRuntimeException.DynamicErrors.XD0079, "Value of '@override-content-type' must be a valid media type, but is '" + overridecontenttype.getStringValue() + "'.", this.getDynamicContext(inputMessages).getNodeModel());
                        return;
                    }
                    if (!MediatypeChecker.Text_MediatypeChecker.contains(overridecontenttype.getStringValue())) {
                        this.raiseError(inputMessages, theSignature.getType(), XProcRuntimeException.DynamicErrors.XC0001, "Value of '@override-content-type' must be a text media type, but is '" + overridecontenttype.getStringValue() + "'.", this.getDynamicContext(inputMessages).getNodeModel());
                        return;
                    }
                    contenttype = overridecontenttype.getStringValue();
                }
                StringBuilder newdoc = new StringBuilder();
                // first keeps the separator between documents only: "a", "b", "c" with separator
                // "," give "a,b,c", and a single document gets no separator at all.
                boolean first = true;
                for (XProcDocument doc : lodocs) {
                    // The cast relies on the source port accepting only text media types.
                    TextDocument textdoc = (TextDocument) doc;
                    if (!first) {
                        newdoc.append(separator);
                    }
                    first = false;
                    newdoc.append(textdoc.getStringValue());
                }
                // The prefix is inserted after joining, so the separator never comes right after
                // it.
                newdoc.insert(0, prefix);
                // With prefix "[" and suffix "]" the example above becomes "[a,b,c]"; with no
                // input documents the result is just "[]".
                newdoc.append(suffix);
                Map properties = new Map(XProcCompiler.ContentTypeKey, new XS_String(contenttype));
                // The document's content type and its property map both use the same resolved
                // contenttype value.
                this.putXProcDocument(inputMessages, "result", TextDocument.makeTextDocument(contenttype, this.getNodeModel(inputMessages), newdoc.toString(), properties, null));
            }
        };
    }
}
