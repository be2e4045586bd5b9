package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeSender;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Emits a {@link ModelNode} to a {@link ContentHandler}
 *
 */
@SuppressWarnings({"WeakerAccess", "JavadocReference"})
public class StandardSender implements ModelNodeSender {
    // Set by each emit call and used throughout the recursion, so every call replaces the handler
    // of the one before.
    private ContentHandler theContentHandler = null;

    StandardSender() {

    }

    /**
     * Emit a {@link ModelNode} to a {@link ContentHandler}
     * @param node the node
     * @param contentHandler the contentHandler
     * @throws SAXException if anything goes wrong
     */
    @Override
    public void emit(ModelNode node, ContentHandler contentHandler) throws SAXException {
        this.theContentHandler = contentHandler;
        feedNodeToHandler(node);
    }

    /**
     * Main meat of the emitter. Feeds a {@link ModelNode} and its possible children to the {@link ContentHandler}
     * @param node the node
     * @throws SAXException if anything goes wrong
     */
    private void feedNodeToHandler(ModelNode node) throws SAXException {
        ModelNode.NodeKinds nodeType = node.getNodeKind();
        switch(nodeType) {
            case DOCUMENT_NODE:
                // The whole subtree is sent between one startDocument and one endDocument.
                theContentHandler.startDocument();
                for (ModelNode child : node.getChildren()) {
                    feedNodeToHandler(child);
                }
                theContentHandler.endDocument();
                break;
            case ELEMENT:
                ElementNode element = (ElementNode) node;
                AttributesImpl attributes = new AttributesImpl();
                List<String> namespaces = new ArrayList<String>();
                //first start the prefix mappings of the element's namespace nodes
                for (ModelNode namespaceNode : element.getNamespaceNodes()) {
                    // The prefix comes from the local part of the namespace node's name. Mappings
                    // start before startElement and end after endElement, in the order SAX
                    // expects.
                    String prefix = namespaceNode.getNodeName().getValue().getLocalPart();
                    String ns = namespaceNode.getStringValue();
                    theContentHandler.startPrefixMapping(prefix, ns);
                    namespaces.add(prefix);
                }
                QName qn = node.getNodeName().getValue();
                String theUri = getNamespaceURI(qn);
                String prefixedName = getPrefixedName(qn);
                // Every attribute is reported with the type "CDATA".
                addAttributes(attributes, element.getAttributes());
                theContentHandler.startElement(theUri, qn.getLocalPart(), prefixedName, attributes);
                for (ModelNode child : node.getChildren()) {
                    feedNodeToHandler(child);
                }
                theContentHandler.endElement(theUri, qn.getLocalPart(), prefixedName);
                for (String prefix : namespaces) {
                    theContentHandler.endPrefixMapping(prefix);
                }
                break;
            case TEXT:
                char[] chars = node.getStringValue().toCharArray();
                // A text node is always sent as a single characters call.
                theContentHandler.characters(chars, 0, chars.length);
                break;
            case PROCESSING_INSTRUCTION:
                theContentHandler.processingInstruction(node.getNodeName().getValue().getLocalPart(),node.getStringValue());
                break;
            case COMMENT:
                chars = node.getStringValue().toCharArray();
                // Comments need a LexicalHandler, so a plain ContentHandler never sees them. Node
                // kinds that have no case here produce no events.
                if (theContentHandler instanceof LexicalHandler)
                    ((LexicalHandler)theContentHandler).comment(chars,0,chars.length);
        }
    }

    /**
     * Fill an {@link org.xml.sax.helpers.AttributesImpl} with the attributes of a node
     * @param attributesImp the destination AttributesImpl to be filled
     * @param attributesList the list of attribute nodes
     */
    private void addAttributes(AttributesImpl attributesImp, List<ModelNode> attributesList) {
        for (ModelNode anAttribute : attributesList) {
            QName attName = anAttribute.getNodeName().getValue();
            String prefixedName = getPrefixedName(attName);
            attributesImp.addAttribute(getNamespaceURI(attName), attName.getLocalPart(),prefixedName, "CDATA",anAttribute.getStringValue());
        }
    }

    //Utility methods
    private String getNamespaceURI(QName qn) {
        // SAX uses the empty string for "no namespace", so null is mapped to "".
        if (qn.getNamespaceURI() == null)
            return "";
        return qn.getNamespaceURI();
    }

    private String getPrefixedName(QName qn) {
        String prefix = qn.getPrefix();
        // With no prefix the name is the bare local part. Otherwise it is written as prefix:local.
        if (prefix == null || prefix.equals(""))
            return qn.getLocalPart();
        else
            return qn.getPrefix() + ":" + qn.getLocalPart();
    }

}
