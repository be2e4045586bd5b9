/*
 * Runs as a Selector step that loads one bound document and puts it, or the items chosen from it
 * by the optional selector, on the "result" port. A static binding is loaded directly through the
 * dynamic XProc context. A dynamic binding first gets its href from a static value or by
 * evaluating the href expression against the first document on the "-context" port. It then reads
 * document properties and load parameters from option values. Every failure sends an error on
 * "result" and ends the run without loading.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.DocumentBinding;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.StaticDocumentBinding;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.LoadStep;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * This selector creates the MoPLMessages based on static or dynamic 
 * document bindings.
 */
public class DocumentLoader extends Selector {

    /**
     * Option name read for load parameters; its value is taken as a map whose DTD-validate key
     * controls DTD validation.
     */
    public final static QName TheParameters = new QName("Parameters");

    /**
     * Holds either a DocumentBinding or a StaticDocumentBinding, and run tells them apart with
     * instanceof.
     */
    private final Binding theBinding;
    /**
     * Used only as the step type of the XD0070 error for an invalid serialization property.
     */
    private final QName theStepType;

    /**
     * Both constructors differ only in the binding type. The selector capsule goes to Selector,
     * where hasSelector later chooses between select and putXProcDocument.
     */
    public DocumentLoader(DocumentBinding docBinding, XPathEngine.XPathSelectorCapsule aCapsule, QName aSteptype) {
        super(aCapsule);
        this.theBinding = docBinding;
        theStepType = aSteptype;
    }

    public DocumentLoader(StaticDocumentBinding docBinding, XPathEngine.XPathSelectorCapsule aCapsule, QName aSteptype) {
        super(aCapsule);
        this.theBinding = docBinding;
        theStepType = aSteptype;
    }

    /**
     * Loads the bound document and puts it (or the selection from it) on the
     * "result" port. For a dynamic binding the @href is evaluated first, and
     * the document properties and parameters are taken from the option values.
     *
     * @param supplier
     * @throws SuspendExecution
     *
     */
    @Override
    public void run(MessageSupplier supplier) throws SuspendExecution {
        String theContentType = null;
        if (theBinding instanceof StaticDocumentBinding) {
            theContentType = ((StaticDocumentBinding) theBinding).getContentType();
        } else {
            theContentType = ((DocumentBinding) theBinding).getContentType();
        }
        // A null content type skips the check. An invalid one stops the step before any loading,
        // with XD0079 on "result".
        if (theContentType != null && !MediatypeChecker.checkMediatype(theContentType)) {
            sendError(supplier, "result", DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0079, null, getStepName(supplier), getLocator(supplier), "Value supplied 'content-type' is not correct: " + theContentType, getDynamicContext(supplier).getNodeModel()));
            return;
        }
        if (theBinding instanceof StaticDocumentBinding) {
            try {
                XProcDocument doc = getDynamicContext(supplier).loadDocument((StaticDocumentBinding) theBinding);
                if (hasSelector()) {
                    select(supplier, "result", doc);
                } else {
                    putXProcDocument(supplier, "result", doc);
                }
            } catch (DynamicXProcError dxe) {
                sendError(supplier, "result", dxe);
            }
        } else {
            DocumentBinding dcb = (DocumentBinding) theBinding;
            // A non-null static value is used as the href directly; the href expression is
            // evaluated only when it is null.
            XdmSequence hrefvalue = dcb.getStaticValue();
            if (hrefvalue == null) {
                try {
                    List<XProcDocument> theDefaultList = getXProcDocuments(supplier, "-context");
                    XProcDocument theDefaultDocument = null;
                    // If "-context" is empty, the expression is evaluated with a null context
                    // document; when there are several documents, only the first is used.
                    if (!theDefaultList.isEmpty()) {
                        theDefaultDocument = theDefaultList.get(0);
                    }
                    hrefvalue = dcb.getHRef().evaluate(theDefaultDocument, getVariableValueProvider(supplier), getDynamicContext(supplier).getIterationPosition(), getDynamicContext(supplier).getIterationSize());
                } catch (XPathException xe) {
                    sendError(supplier, "result", DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, null, getStepName(supplier), getLocator(supplier), "Unable to evaluate @href: " + xe.getMessage(), getDynamicContext(supplier).getNodeModel()));
                    return;
                }
            }
            Map propertyMap = Map.EmptyMap;
            XdmSequence thePropertyValue = getOptionValues(supplier, DocumentProducer.TheDocumentProperties);
            // Only the first item of the option value is used, cast to Map.
            // checkSerializationInDocumentProperties returns null when the serialization entry
            // cannot be converted, which ends the step with XD0070.
            if (thePropertyValue != null && !thePropertyValue.isEmpty()) {
                propertyMap = checkSerializationInDocumentProperties((Map) thePropertyValue.first(), getStaticContext(supplier).asNamespaceResolver(), getDynamicContext(supplier).getStaticXQueryContext());
                if (propertyMap == null) {
                    sendError(supplier, "result", DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0070, theStepType, getStepName(supplier), getLocator(supplier), "Value for key 'serialization' cannot be converved to a map{xs:QName, item()*).", getDynamicContext(supplier).getNodeModel()));
                    return;
                }
            }
            boolean doDtdValidate = false;
            Map parameterMap = Map.EmptyMap;
            XdmSequence parameterSequence = getOptionValues(supplier, TheParameters);
            if (parameterSequence != null && !parameterSequence.isEmpty()) {
                parameterMap = (Map) parameterSequence.first();
                // Validation is on only when the flag's first item is the very XS_Boolean.TRUE
                // object, compared with ==. An empty entry or any other value leaves it off.
                XdmSequence dtdValidationFlagWrapper = parameterMap.get(LoadStep.DTD_ValidateKey);
                if (!dtdValidationFlagWrapper.isEmpty()) {
                    doDtdValidate = (dtdValidationFlagWrapper.first() == XS_Boolean.TRUE);
                }
            }
            try {
                // Passes the binding's base URI, content type, source position and URI space along
                // with the href, the property map and the parameter map.
                XProcDocument doc = getDynamicContext(supplier).loadDocument(
                        hrefvalue,
                        dcb.getBaseURI(),
                        dcb.getContentType(),
                        null,
                        propertyMap,
                        parameterMap,
                        doDtdValidate, dcb.getSourcePosition().asMoPLLocator(),
                        dcb.getUriSpace());
                if (hasSelector()) {
                    select(supplier, "result", doc);
                } else {
                    putXProcDocument(supplier, "result", doc);
                }
            } catch (DynamicXProcError dxe) {
                sendError(supplier, "result", dxe);
            }
        }
    }
}
