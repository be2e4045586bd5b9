/*
 * Runs a regular-expression replace over the whole text of one document, driven by the "pattern",
 * "replacement" and optional "flags" options. run passes the source's full string value to
 * FN_replace.doReplace in one call, not line by line. It writes the result as a text document that
 * keeps the source's content type and properties. XPath errors become XD0030 and
 * regular-expression syntax errors become XC0147, and in both cases no result is written.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.functions.xpath.FN_replace;
import com.dalrovio.morganaxpath.regex.RegexSyntaxException;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.util.regex.PatternSyntaxException;

import javax.xml.namespace.QName;

/**
 * Implementation of the [p:]text-replace step.
 */
public class TextReplaceStep extends AtomicXProcStep {
    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "text-replace");
    private static final QName Option_Pattern = new QName("pattern");
    private static final QName Option_Replacement = new QName("replacement");
    private static final QName Option_Flags = new QName("flags");
    private final StepSignature theSignature = new StepSignature();

    TextReplaceStep() {
        theSignature.setType(theStepName);

        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Text_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Text_MediatypeChecker));
        theSignature.addDynamicOption(new OptionDeclaration(TextReplaceStep.Option_Pattern, true, SequenceType.STRING_ONE));
         theSignature.addDynamicOption(new OptionDeclaration(TextReplaceStep.Option_Replacement, true, SequenceType.STRING_ONE));
         // Pattern and replacement are declared as exactly one string and flags as at most one, so
         // only flags needs a default in run.
         theSignature.addDynamicOption(new OptionDeclaration(TextReplaceStep.Option_Flags, false, SequenceType.STRING_ZERO_OR_ONE));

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
                TextDocument source = (TextDocument) this.getXProcDocument(inputMessages, "source");
                String pattern = this.getOptionValue(inputMessages, TextReplaceStep.Option_Pattern).getStringValue();
                String replacement = this.getOptionValue(inputMessages, TextReplaceStep.Option_Replacement).getStringValue();
                // An absent flags option becomes the empty string, so doReplace gets a non-null
                // flags value.
                String flags = this.getOptionValue(inputMessages, TextReplaceStep.Option_Flags, XS_String.EMPTY_STRING).getStringValue();
               
                try {
                    String final_result = FN_replace.doReplace(source.getStringValue(), pattern, replacement, flags, theStepName, 3.1F);
                    // The write sits inside the try, so the result port only receives a document
                    // when the replace succeeded.
                    this.putXProcDocument(inputMessages, "result", TextDocument.makeTextDocument(source.getContentType(), this.getNodeModel(inputMessages), final_result, source.getProperties(), null));
               } catch (XPathException e) {
                     // The step type and the node model are passed, and the message is prefixed so
                     // that it names the step.
                     this.raiseError(inputMessages, theStepName, XProcRuntimeException.DynamicErrors.XD0030, "XPath error in p:text-replace: " + e.getMessage(), this.getNodeModel(inputMessages));
                } catch (PatternSyntaxException | RegexSyntaxException e) {
                    // Both the platform's PatternSyntaxException and the library's
                    // RegexSyntaxException end up here. The error is built with the step type,
                    // this step's name and its locator, so it points at the failing step instance.
                    this.raiseError(inputMessages,
                DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0147, theSignature.getType(),
                                            this.getStepName(inputMessages),
                                            this.getLocator(inputMessages), "Error in regular expression: " + e.getMessage(),
                this.getDynamicContext(inputMessages).getNodeModel()));
                    return;

                }


            }
        };
    }
}
