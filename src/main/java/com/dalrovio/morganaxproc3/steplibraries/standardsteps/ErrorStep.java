/*
 * Raises a dynamic error whose code is the QName in the code option. The error carries, as its
 * messages, the representations of the XML and text documents read from the source port. run never
 * writes to the result port: it ends with raiseError even when the source port is empty, in which
 * case the message list is empty.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ErrorStep extends AtomicXProcStep {

    final private StepSignature theSignature = new StepSignature();

    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "error");

    private final static QName Option_Code = new QName("code");

    ErrorStep() {
        theSignature.setType(theStepName);

        theSignature.addInputPort(new PortDeclaration("source",
                true, true, new MediatypeChecker(MediatypeChecker.Text_Mediatype, MediatypeChecker.XML_MediatypeChecker)));
        theSignature.addOutputPort(new PortDeclaration("result",
                true, true, MediatypeChecker.Any_Mediatype));

        theSignature.addDynamicOption(new OptionDeclaration(Option_Code,
                true, SequenceType.QNAME_ONE));
    }

    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {
        return new AtomicXProcStepImplementation() {
            @Override
            public void run(MessageSupplier controller) throws SuspendExecution {
                List<XProcDocument> docs = getXProcDocuments(controller, "source");
                // Nodes are collected in source order, so the error's messages follow the order of
                // the documents.
                List<ModelNode> errorMessages = new ArrayList<>();
                for (XProcDocument doc : docs) {
                    if (doc instanceof XMLDocument) {
                        errorMessages.add(((XMLDocument) doc).getRepresentation());
                    } else if (doc instanceof TextDocument) {
                        errorMessages.add(((TextDocument) doc).getRepresentation());
                    }
                    // There should be no other document types, but if, they are ignored
                }

                // Read without a fallback. The option is declared as exactly one QName, and the
                // cast relies on that.
                XS_QName code = (XS_QName) getOptionValue(controller, Option_Code);

                // The code option's QName is used directly as the error code, instead of one of
                // the predefined DynamicErrors codes. The step type, step name and locator
                // identify where the error was raised.
                raiseError(controller, new DynamicXProcError(code.getValue(), theSignature.getType(), getStepName(controller), getLocator(controller),
                        errorMessages, getDynamicContext(controller).getNodeModel()));
            }
        };
    }
}
