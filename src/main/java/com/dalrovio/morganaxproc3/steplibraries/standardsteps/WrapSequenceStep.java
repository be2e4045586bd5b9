/*
 * Implements the XProc wrap-sequence step. It collects every source document and wraps runs of
 * them in elements named by the wrapper option, building each wrapper with a ModelNodeEmitter.
 * Without group-adjacent, all documents go into one wrapper. With it, the expression is evaluated
 * per document, and a new wrapper starts whenever its result is not deep-equal to the key of the
 * current wrapper. Each finished wrapper becomes an application/xml document, and the list is
 * written to the result port.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.FN_deep_equal;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.configuration.Collation;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class WrapSequenceStep extends AtomicXProcStep {

    private final StepSignature theSignature = new StepSignature();
    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "wrap-sequence");
    private static final QName Option_Wrapper = new QName("wrapper");
    private static final QName Option_GroupAdjacent = new QName("group-adjacent");

    WrapSequenceStep() {
        theSignature.setType(theStepName);
        // The source checker is built from the text checker and the XML/HTML checker, so text
        // documents are accepted alongside XML and HTML.
        theSignature.addInputPort(new PortDeclaration("source", true, true, new MediatypeChecker(MediatypeChecker.Text_MediatypeChecker, MediatypeChecker.XML_HTML_MediatypeChecker)));
        theSignature.addOutputPort(new PortDeclaration("result", true, true, MediatypeChecker.XML_Mediatype));

        theSignature.addDynamicOption(new OptionDeclaration(Option_Wrapper, true, SequenceType.QNAME_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_GroupAdjacent, false, SequenceType.STRING_ONE));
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
                try {
                    List<XProcDocument> inputDocuments = getXProcDocuments(controller, "source");
                    List<XProcDocument> group = new ArrayList<>();
                    XS_QName wrapper = (XS_QName) getOptionValue(controller, Option_Wrapper);
                    // An empty string is the default and means no grouping: groupExpr stays null,
                    // so every document's key is null.
                    String groupExprStr = getOptionValue(controller, Option_GroupAdjacent, XS_String.EMPTY_STRING).getStringValue();
                    XPathSelector groupExpr = null;
                    if (groupExprStr.length() != 0) {
                        try {
                            // The resolver looks up each prefix through the static context for the
                            // group-adjacent option at the moment the compiler asks for it. A
                            // compile failure raises XD0030 and returns before any output is
                            // produced.
                            groupExpr = getXPathEngine(controller).compile(groupExprStr, getBaseURI(controller, Option_GroupAdjacent), null, null, new NamespaceResolver() {
                                @Override
                                public String getNamespaceForPrefix(String prefix) {
                                    return getStaticContext(controller).getNamespaceContext(Option_GroupAdjacent).getNamespaceURI(prefix);
                                }
                            });
                        } catch (XPathException err) {
                            raiseError(controller,
                                    DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
                                            getLocator(controller), "Error in compiling group-adjacent's XPath expression '" + groupExprStr + "': " + err.getMessage(), getDynamicContext(controller).getNodeModel()));
                            return;
                        }
                    }
                    // The first wrapper is opened before the loop, so an empty input sequence
                    // still yields one empty wrapper document.
                    ModelNodeEmitter emitter = getNodeModel(controller).newEmitter(null);
                    emitter.startElement(wrapper, null);
                    // Stays true until the first document is emitted, which stops a key change on
                    // that document from closing an empty wrapper.
                    boolean first = true;

                    // Key of the wrapper currently open; it stays null when there is no
                    // group-adjacent expression.
                    XdmSequence lastGroup = null;
                    StaticXQueryContext sxc = getXPathEngine(controller).getStaticXQueryContext();
                    // The default collation and implicit timezone are fetched once and passed to
                    // every deep-equal comparison of keys.
                    Collation collation = sxc.getCollation(sxc.getDefaultCollation());
                    XS_dayTimeDuration implicitTimezone = sxc.getConfiguration().getImplicitTimezone();
                    // One content-type map is shared by every output document.
                    Map contentProperties = new Map(XProcDocument.TheContentTypeProperty, XProcDocument.DefaultContentTypeString);
                    for (int m = 0; m < inputDocuments.size(); m++) {
                        XdmSequence currentGroup = null;
                        if (groupExpr != null) {
                            try {
                                // The expression is evaluated with the document as context item,
                                // the 1-based position m + 1 and the input count as size.
                                currentGroup = groupExpr.select(inputDocuments.get(m), m + 1, inputDocuments.size(), null);
                            } catch (XPathException err) {
                                raiseError(controller,
                                        DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
                                                getLocator(controller), "Error in evaluating group-adjacent's XPath expression '" + groupExprStr + "': " + err.getMessage(), getDynamicContext(controller).getNodeModel()));
                                return;
                            }
                        }
                        // Example with keys A, A, B: document 1 differs from the null key but is
                        // first, so it only sets lastGroup to A. Document 2 equals A and joins it.
                        // Document 3 closes wrapper 1 and opens wrapper 2, giving two output
                        // documents.
                        boolean equal = compare(lastGroup, currentGroup, collation, implicitTimezone);
                        if (!equal) {
                            if (!first) {
                                emitter.endElement();
                                // The completed wrapper is stored, and a fresh emitter is created
                                // so the next wrapper becomes a separate document.
                                group.add(XProcDocument.makeXProcDocument("application/xml", contentProperties, emitter.getDocument(), null, null));
                                // now build next wrapper.
                                emitter = getNodeModel(controller).newEmitter(null);
                                emitter.startElement(wrapper, null);
                            }
                            // lastGroup changes only when the key changes, so every document is
                            // compared with the key that opened its wrapper.
                            lastGroup = currentGroup;
                        }
                        first = false;
                        emitter.emit(inputDocuments.get(m));
                    }
                    // Closes the last open wrapper; this runs on every path through the loop, so
                    // result always holds at least one document.
                    emitter.endElement();
                    group.add(XProcDocument.makeXProcDocument("application/xml", contentProperties, emitter.getDocument(), null, null));

                    putXProcDocuments(controller, "result", group);
                } catch (XProcRuntimeException ex) {
                    raiseError(controller, DynamicXProcError.makeError(ex.getErrorCode(), theSignature.getType(), getStepName(controller), getLocator(controller), "Internal error in p:wrap-sequence (" + ex.getClass().getName() + "): " + ex.getMessage(), getDynamicContext(controller).getNodeModel()));
                } catch (XPathException ex) {
                    raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), getLocator(controller), "Internal error in p:wrap-sequence (" + ex.getClass().getName() + "): " + ex.getMessage(), getDynamicContext(controller).getNodeModel()));
                }
            }
        };
    }

    /**
     * Decides whether two group keys are equal. A null first key equals only a null second key;
     * otherwise the keys are compared with fn:deep-equal semantics using the given collation and
     * implicit timezone.
     */
    private boolean compare(XdmSequence seq1, XdmSequence seq2, Collation coll, XS_dayTimeDuration itz) {
        // without a group-adjacent expression all documents share the null group
        if (seq1 == null) {
            if (seq2 == null) {
                return true;
            } else {
                return false;
            }
        }

        // If deep-equal throws, the keys count as unequal, so the document starts a new wrapper
        // rather than failing the step.
        try {
            return FN_deep_equal.deepEqual(seq1, seq2, coll, itz);
        } catch (XPathException ex) {
            return false;
        }
    }
}
