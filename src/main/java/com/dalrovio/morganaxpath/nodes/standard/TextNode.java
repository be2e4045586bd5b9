/*
 * Leaf node that stores its text as UTF-8 bytes and decodes them whenever its value is needed. It
 * reports no attributes, children or namespace nodes, and it has no name. The string value and the
 * typed value both come from toString, so they always match the stored text. Its type is
 * untypedAtomic, and it is never an ID or IDREFS.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

import java.io.UnsupportedEncodingException;

public class TextNode extends StandardNode {
    /**
     * Set once in the constructor; the text is kept only in this encoded form.
     */
    final byte[] theContent;

    TextNode(String value) {
        byte[] theEncodedValue;
        //the content is stored as UTF-8 bytes
        try {
            theEncodedValue = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            theEncodedValue = "".getBytes();
        }
        theContent = theEncodedValue;
    }

    @Override
    public Iterable<ModelNode> getAttributes() {
        return EmptyNodeList;
    }

    @Override
    public Iterable<ModelNode> getChildren() {
        return EmptyNodeList;
    }

    @Override
    public boolean isID() {
        return false;
    }

    @Override
    public boolean isIdrefs() {
        return false;
    }

    @Override
    public Iterable<ModelNode> getNamespaceNodes() {
        return EmptyNodeList;
    }

    @Override
    public boolean isNilled() {
        return false;
    }

    @Override
    public NodeKinds getNodeKind() {
        return NodeKinds.TEXT;
    }

    @Override
    public XS_QName getNodeName() {
        return NoName;
    }

    @Override
    public XS_String getXS_StringValue() throws XPathException {
        return new XS_String(toString());
    }

    @Override
    public XS_QName getTypeName() {
        return UntypedAtomicName;
    }

    @Override
    public XdmValue getTypedValue() {
        // Built from a fresh decode on each call, consistent with the untypedAtomic type name
        // returned by getTypeName.
        return new XS_UntypedAtomic(toString());
    }

    @Override
    public String toString() {
        try {
            return new String(theContent, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(theContent);
        }
    }
}
