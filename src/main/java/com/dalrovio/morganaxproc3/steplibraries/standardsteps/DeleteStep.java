/*
 * Applies the match option, compiled as an XPath pattern, to a single XML or HTML source document
 * through XPathMatchProcessor. Whatever the processor returns is written to the result port with
 * the source's properties. The adapter given to the processor turns a match on the document node
 * into an XC0023 error and ignores nodes it reports as unexpected. A pattern that fails to compile
 * raises XD0030 before any matching starts, and any other failure during matching is wrapped as
 * XD0030 with the exception's class name.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import javax.xml.namespace.QName;

public class DeleteStep extends AtomicXProcStep {

    final private StepSignature theSignature = new StepSignature();

    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "delete");

    DeleteStep() {
        theSignature.setType(theStepName);

        theSignature.addInputPort(new PortDeclaration("source",
                false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("result",
                false, true, MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));

        theSignature.addDynamicOption(new OptionDeclaration(Option_Match,
                true, SequenceType.STRING_ONE));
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
                XMLDocument sourceDocument = getXMLDocument(controller, "source");
                // Read without a fallback value; the string is used both for compiling and in the
                // error messages.
                String match = getOptionValue(controller, Option_Match).getStringValue();

                XPathMatcher matcher = null;
                try {
                    // Namespace prefixes in the pattern are resolved with the bindings in scope
                    // for the match option in the static context.
                    matcher = getXPathEngine(controller)
                            .compilePattern(match, null, null,
                                    getStaticContext(controller).getNamespaceContext(Option_Match));
                } catch (XPathException e) {
                    raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), getLocator(controller),
                            "Error in match XPath expression '" + match + "': " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
                    return;
                }
                // The source document's base URI is passed along with the compiled pattern.
                XPathMatchProcessor processor = new XPathMatchProcessor(matcher, sourceDocument.getValidURI(), new MatchAdapter() {
                    @Override
                    public boolean matchedDocument(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                        // Thrown rather than raised, so it leaves processor.match and reaches the
                        // DynamicXProcError handler below, which raises it with its XC0023 code
                        // intact.
                        throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0023, theSignature.getType(), getStepName(controller), getLocator(controller),
                                "It is not allowed to match the document node in p:delete: '" + match + "'", getDynamicContext(controller).getNodeModel());
                    }

                    @Override
                    public void unexpectedNode(ModelNode node) throws DynamicXProcError {
                        // Ignore
                    }
                });

                try {
                    putXMLDocument(controller, "result", sourceDocument.getProperties(), processor.match(sourceDocument));
                } catch (DynamicXProcError e) {
                    // Errors from the adapter are raised unchanged here, instead of being wrapped
                    // as XD0030 by the general handler below.
                    raiseError(controller, e);
                } catch (Exception e) {
                    // Any other exception becomes XD0030 with its simple class name and message,
                    // and nothing is written to the result.
                    raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), getLocator(controller),
                            "Internal error of type '" + e.getClass().getSimpleName() + "': " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
                }
            }
        };
    }
}
