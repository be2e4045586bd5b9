/*
 * Implements a compare step that reads one document from the source port and one from the
 * alternate port, compares them and reports the outcome as a result element whose text is "true"
 * or "false". The constructor builds the port and option signature once per instance, and
 * getImplementation returns a runnable body that reads the method and fail-if-not-equal options,
 * calls deepEqualCompare and writes the result. Three error paths end the run before any output is
 * written: XC0076 for a method other than deep-equal, XC0077 when the operands are not both XML
 * documents, and XC0019 when they differ and failing was requested.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.functions.xpath.FN_deep_equal;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class CompareStep extends AtomicXProcStep {

    final private StepSignature theSignature = new StepSignature();

    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "compare");

    private final static String Port_Alternate = "alternate";
    private final static String Port_Differences = "differences";

    private final static QName Option_Method = new QName("method");
    /**
     * Unqualified QName that run compares with equals. Only a method value of exactly deep-equal,
     * with no namespace, selects the deep-equal comparison; any other name takes the XC0076 path.
     */
    private final static XS_QName Method_Default = new XS_QName(new QName("deep-equal"));
    private final static QName Option_Fail_If_Not_Equal = new QName("fail-if-not-equal");

    CompareStep() {
        theSignature.setType(theStepName);

        theSignature.addInputPort(new PortDeclaration("source",
                false, true, MediatypeChecker.Any_Mediatype));
        theSignature.addInputPort(new PortDeclaration(Port_Alternate,
                false, false, MediatypeChecker.Any_Mediatype));
        theSignature.addOutputPort(new PortDeclaration("result",
                false, true, MediatypeChecker.XML_Mediatype));
        theSignature.addOutputPort(new PortDeclaration(Port_Differences,
                true, false, MediatypeChecker.Any_Mediatype));


        theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters,
                false, XProcCompiler.Optional_QNameMap));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Method,
                false, XProcCompiler.OneOrZeroXSQName));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Fail_If_Not_Equal,
                false, SequenceType.BOOLEAN_ONE));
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
                XProcDocument sourceDoc = getXProcDocument(controller, "source");
                XProcDocument alternateDoc = getXProcDocument(controller, Port_Alternate);

                // Method_Default and XS_Boolean.FALSE are passed as the fallbacks for these two
                // options. An omitted method therefore compares with deep-equal, and an omitted
                // fail-if-not-equal never leads to XC0019.
                XS_QName method = (XS_QName) getOptionValue(controller, Option_Method, Method_Default);
                XS_Boolean failIfNotEqual = (XS_Boolean) getOptionValue(controller, Option_Fail_If_Not_Equal, XS_Boolean.FALSE);

                // Stays false unless the deep-equal branch assigns it, since the other branch
                // returns before the value is read.
                boolean isEqual = false;
                try {
                    if (method.equals(Method_Default)) {
                        isEqual = deepEqualCompare(sourceDoc, alternateDoc, getDynamicContext(controller).getStaticXQueryContext());
                    } else {
                        raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0076, theSignature.getType(), getStepName(controller), getLocator(controller),
                                "Comparison method '" + method.getStringValue() + "' is not supported.", getDynamicContext(controller).getNodeModel()));
                        return;
                    }
                } catch (IllegalArgumentException iae) {
                    // Reached when deepEqualCompare finds that either document is not an
                    // XMLDocument, for example a text source against an XML alternate. That case
                    // is reported as XC0077.
                    raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0077, theSignature.getType(), getStepName(controller), getLocator(controller),
                            "Comparison method '" + method.getStringValue() + "' is not compatible with the supplied operands.", getDynamicContext(controller).getNodeModel()));
                    return;
                }

                // A false comparison becomes an error only when fail-if-not-equal is true.
                // Otherwise the run goes on and writes a result of false.
                if (!isEqual && failIfNotEqual.equals(XS_Boolean.TRUE)) {
                    raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0019, theSignature.getType(), getStepName(controller), getLocator(controller),
                            "Comparison method '" + method.getStringValue() + "' delivers false.", getDynamicContext(controller).getNodeModel()));
                    return;
                }

                // A fresh document is built that holds just the result element, and its text is
                // the boolean turned into a string, so "true" or "false".
                ModelNodeEmitter emitter = getNodeModel(controller).newEmitter(null);

                emitter.startElement(XProcCompiler.C_ResultElement, null);
                emitter.addText(new XS_String("" + isEqual));
                emitter.endElement();

                // The result gets only an application/xml content type and no properties from
                // either input.
                putXMLDocument(controller, "result",
                        new Map(XProcCompiler.ContentTypeKey, new XS_String("application/xml")), emitter.getDocument());
            }
        };
    }

    /**
     * Compares the document nodes of two XML documents with FN_deep_equal, using the static
     * context's default collation and a copy of the configured implicit timezone. Non-XML operands
     * throw IllegalArgumentException out to the caller, because the catch below takes only
     * XPathException. An XPathException during the comparison is swallowed, so the method returns
     * false.
     */
    private static boolean deepEqualCompare(XProcDocument sourceDoc, XProcDocument alternateDoc, StaticXQueryContext context) throws IllegalArgumentException {
        try {
            if (sourceDoc instanceof XMLDocument && alternateDoc instanceof XMLDocument) {
                return FN_deep_equal.deepEqual(sourceDoc.getDocumentNode(), alternateDoc.getDocumentNode(),
                        context.getCollation(context.getDefaultCollation()),
                        context.getConfiguration().getImplicitTimezone().copy());
            } else {
                throw new IllegalArgumentException();
            }
        } catch (XPathException e) {
            // a failed comparison counts as not equal
        }
        return false;
    }
}
