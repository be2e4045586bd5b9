/*
 * Carries an arbitrary Java object through the pipeline as a document with an
 * application/octet-stream content type, empty properties and an empty document node. Casting
 * always fails with XD0049, the XDM representation is the empty sequence, and the wrapped object
 * is only reachable through getDocument.
 */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

public class XBinaryDocument extends XProcDocument {
    private static final String TheXBinaryMediatype = "application/octet-stream";

    private final Object theDocument;

    /**
     * The superclass receives a document node built with no children and no base URI; the wrapped
     * object is stored separately and not converted.
     */
    public XBinaryDocument(Object document, NodeModel model) {
        super(TheXBinaryMediatype, Map.EmptyMap, model.makeDocument(null, null));

        theDocument = document;
    }

    public XProcDocument cast(DynamicXProcContext context, XS_String contentType, Map properties) throws Exception {
        throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0049, "Cannot cast xbinary document to anything. This type is purely internal.", context.getNodeModel());
    }

    /**
     * The wrapped object never appears in the XDM view; callers see only an empty sequence.
     */
    public XdmSequence getRepresentation() {
        return EmptySequence.EmptySequence;
    }

    /**
     * Returns a fixed message whatever the flag, since the object has no text or base64 form.
     */
    public String getStringRepresentation(boolean binarify) throws XPathException {
        return "The is an interal XBinaryDocument";
    }

    public Object getDocument() {
        return theDocument;
    }
}
