/*
 * Splits the XML document read from the "source" port into separate documents, one for each
 * matched node, and writes them as a list to the "result" port. run builds a variable resolver
 * that prefers the constructor's static values over the step's option values. It then hands the
 * source representation to an XPathMatchProcessor whose adapter copies each matched document,
 * element, text, comment or processing-instruction node into a new document. Results collect in a
 * local list during matching and are written only if matching ends without an exception; a
 * DynamicXProcError is raised as-is, and any other exception becomes XD0030.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.intermediate.ViewportStep;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathMatcher;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

public class ViewportDecomposer extends AtomicXProcStepImplementation {

    private final XPathMatcher theMatcher;
    /**
     * Variable values fixed at construction and keyed by name; they are consulted before option
     * values whenever the match resolves a variable.
     */
    private final HashMap<QName, XdmSequence> theStaticValues;

    public ViewportDecomposer(XPathMatcher theMatcher, HashMap<QName, XdmSequence> theStaticValues) {
        this.theMatcher = theMatcher;
        this.theStaticValues = theStaticValues;
    }

    @Override
    public void run(final MessageSupplier controller) throws SuspendExecution {
        final XMLDocument theSource = getXMLDocument(controller, "source");

        // Resolves variables for the match: if a name is present both in theStaticValues and among
        // the options, the static value is returned.
        VariableValueProvider variableProvider = new VariableValueProvider() {
            @Override
            public XdmSequence resolveVariable(QName variable, XQueryConfiguration configuration) {
                if (theStaticValues.containsKey(variable))
                    return theStaticValues.get(variable);
                return getOptionValues(controller, variable);
            }
        };

        // Filled by emit while processor.match runs; the adapter closes over this list, so it must
        // exist before the processor is built.
        List<XProcDocument> resultDocs = new ArrayList<XProcDocument>();
        NodeModel model = getNodeModel(controller);

        XPathMatchProcessor processor = new XPathMatchProcessor(theMatcher,
                null, new MatchAdapter() {
            @Override
            public boolean matchedDocument(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                emit(node);
                return false;
            }

            @Override
            public void matchedText(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                emit(node);
            }

            @Override
            public void matchedProcessingInstruction(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                emit(node);
            }

            @Override
            public void matchedComment(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                emit(node);
            }

            @Override
            public boolean matchedElement(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                emit(node);
                return false;
            }

            // Copies the matched node into a fresh document built by the step's node model,
            // keeping the node's base URI, and appends it to resultDocs with an empty property
            // map.
            private void emit(ModelNode node) throws DynamicXProcError {
                try {
                    XProcDocument resultDoc = null;
                    ModelNodeEmitter emitter = model.newEmitter(node.getBaseURI());
                    emitter.emit(node);

                    String contentType = "application/xml";
                    // Only text nodes become text/plain; a matched comment or processing
                    // instruction is typed application/xml, like an element.
                    if (node.getNodeKind() == ModelNode.NodeKinds.TEXT) {
                        contentType = "text/plain";
                    }

                    resultDocs.add(XProcDocument.makeXProcDocument(contentType, Map.EmptyMap, emitter.getDocument(), null, null));
                } catch (Exception e) {
                    // Do nothing ...
                }
            }

            @Override
            public void unexpectedNode(ModelNode node) throws DynamicXProcError {
                // Matching an attribute or namespace node is reported as dynamic error XD0010,
                // carrying this step's name and location.
                throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0010,
                        ViewportStep.theStepType,
                        getStepName(controller), getLocator(controller),
                        "Match in p:viewport may not match an attribute or a namespace node.",
                        getDynamicContext(controller).getNodeModel());
            }
        });

        try {
            processor.match(theSource.getRepresentation(), variableProvider);
        } catch (DynamicXProcError err) {
            // Returning straight after raising skips the final put, so nodes already collected are
            // never written to result.
            raiseError(controller, err);
            return;
        } catch (Exception err) {
            err.printStackTrace();
            raiseError(controller,
                    DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,
                            ViewportStep.theStepType,
                            getStepName(controller), getLocator(controller),
                            "Unexpected error in viewport decomposer: " + err.toString(),
                            getDynamicContext(controller).getNodeModel()));
            return;
        }

        // Reached only when matching finished without an exception; an empty list is written if
        // nothing matched.
        putXProcDocuments(controller, "result", resultDocs);
    }

}
