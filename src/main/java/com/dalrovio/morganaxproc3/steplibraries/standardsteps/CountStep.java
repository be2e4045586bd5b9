/*
 * Counts the documents arriving on the source port and writes the count as the text of a single
 * result element. The count is capped by the limit option when that option is positive.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import java.util.List;

import javax.xml.namespace.QName;

public class CountStep extends AtomicXProcStep {

    final private StepSignature theSignature = new StepSignature();

    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "count");

    private final static QName Option_Limit = new QName("limit");
    /**
     * Zero falls into the uncapped branch of run, so an omitted limit counts every document.
     */
    private final static XS_Integer Limit_Default = XS_Integer.ZERO;

    CountStep() {
        theSignature.setType(theStepName);

        theSignature.addInputPort(new PortDeclaration("source",
                true, true, MediatypeChecker.Any_Mediatype));
        theSignature.addOutputPort(new PortDeclaration("result",
                false, true, MediatypeChecker.XML_Mediatype));

        theSignature.addDynamicOption(new OptionDeclaration(Option_Limit,
                false, SequenceType.INTEGER_ONE));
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
                ModelNodeEmitter emitter = getNodeModel(controller).newEmitter(null);

                XS_Integer limit = (XS_Integer) getOptionValue(controller, Option_Limit,
                        Limit_Default);
                // The limit is read as an int only for the comparison below; all source documents
                // are still fetched, whatever the limit.
                int limitValue = limit.getValue().intValue();
                List<XProcDocument> docs = getXProcDocuments(controller, "source");

                int count = 0;
                // A positive limit caps the count. For example, with 5 documents, limit 2 gives 2
                // and limit 10 gives 5, while limit 0 gives 5.
                if (limitValue > 0) {
                    count = limitValue > docs.size() ? docs.size() : limitValue;
                } else {
                    // A negative limit also lands here and counts every document, and an empty
                    // source port gives 0.
                    count = docs.size();
                }

                emitter.startElement(XProcCompiler.C_ResultElement, null);
                emitter.addText(new XS_String("" + count));
                emitter.endElement();

                // The result carries only an application/xml content type and nothing from the
                // counted documents.
                putXMLDocument(controller, "result",
                        new Map(XProcCompiler.ContentTypeKey, new XS_String("application/xml")), emitter.getDocument());
            }
        };
    }
}
