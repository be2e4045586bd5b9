package com.dalrovio.morganaxpath.nodes;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This ModelNodeSender interface is for sending the content of a ModelNode to java code
 */
public interface ModelNodeSender {

    /**
     * This writes the node's content as SAX events to the receiver. Failures surface as a
     * SAXException.
     */
    public abstract void emit(ModelNode node, ContentHandler receiver) throws SAXException;

}
