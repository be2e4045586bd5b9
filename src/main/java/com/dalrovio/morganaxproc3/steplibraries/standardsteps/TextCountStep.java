/*
 * Counts the lines of one text document and reports the number as an XML document. The constructor
 * declares a text "source" port and a "result" port checked as XML. getImplementation returns a
 * fresh implementation whose run reads the source, counts its lines, builds a single
 * C_ResultElement holding the count as text, and writes it to "result" with content type
 * application/xml.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import javax.xml.namespace.QName;

/**
 * Implementation of the [p:]text-count step.
 */
public class TextCountStep extends AtomicXProcStep {
    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "text-count");
    private final StepSignature theSignature = new StepSignature();

    TextCountStep() {
        theSignature.setType(theStepName);

        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Text_MediatypeChecker));
        // The output is checked as XML rather than text because run emits an element, not a copy
        // of the source text.
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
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
                String stringvalue = source.getRepresentation().getStringValue();
                int count = 0;
                // Empty content skips normalizing and splitting and reports 0. Otherwise one
                // trailing "\n" is removed after normalizing, so terminated and unterminated text
                // give the same count: "a\nb\n" and "a\nb" both reach splitLines as "a\nb".
                if (stringvalue.length() != 0) {
                    stringvalue = TextDocument.normalizeString(stringvalue);
                    if (stringvalue.endsWith("\n")) {
                        stringvalue = stringvalue.substring(0, stringvalue.length() - 1);
                    }
                    String[] lines = TextDocument.splitLines(stringvalue);
                    count = lines.length;
                }
                ModelNodeEmitter nodeemitter = this.getNodeModel(inputMessages).newEmitter(null);
                nodeemitter.startElement(XProcCompiler.C_ResultElement, null);
                // The count is written as its decimal string, so 2 becomes the text "2".
                nodeemitter.addText(new XS_String("" + count));
                nodeemitter.endElement();
                // The document gets a fresh property map holding only the content type, so no
                // properties of the source carry over.
                this.putXMLDocument(inputMessages, "result", new Map(XProcCompiler.ContentTypeKey, new XS_String("application/xml")), nodeemitter.getDocument());
            }
        };
    }
}
