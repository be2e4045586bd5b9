package com.dalrovio.morganaxpath.serialization;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;

/**
 * Serializes result sequences.
 */
public class Serializer {
    /**
     * Serializes a sequence of items.
     * 
     * @param result the sequence of items
     * @return the serialized sequence
     * @throws XPathException if the sequence cannot be serialized
     */
    public String serialize(final XdmSequence result) throws XPathException {
        StringBuilder sb = new StringBuilder();
        final Iterator iter = result.iterator();
        while (iter.hasNext()) {
            final XdmItem item = (XdmItem) iter.next();
            if (item instanceof ModelNode) {
                // If this is a node, we need to make sure it is serializable.
                if (((ModelNode) item).getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE) {
                    throw new XPathException(XPathException.ExceptionCode.SENR0001, "Cannot serialize an attribute node.");
                } else {
                    sb.append(item.getStringValue());
                }
            } else {
                // If anything else serialize the string value.
                sb.append(item.getStringValue());
            }
        }
        return sb.toString();
    }
}
