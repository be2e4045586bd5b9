package com.dalrovio.morganaxpath.nodes;

import com.dalrovio.morganaxdm.XS_QName;

import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The ModelNodeReceiver interface is for constructing ModelNodes from java code
 *
 */
public abstract class ModelNodeReceiver extends SAXResult implements org.xml.sax.ContentHandler, LexicalHandler {
    /**
     * Setting name for writing tags using the default XHTML namespace
     */
    public final static XS_QName USE_XHTML_NAMESPACE = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "use-xhtml-namespace"));

    /**
     * Setting name for assigning line numbers to the created nodes
     */
    public static final XS_QName USE_LINE_NUMBERS = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "use-line-numbers"));


    /**
     * Stack of the names of the open elements, used by endElement()
     */
    public final Stack<QName> elementNameStack = new Stack<>();

    /**
     * Reset this ModelNodeReceiver for processing a next sequence of ModelNodes
     */
    public abstract void reset();

    /**
     * Get the result
     *
     * @return all known nodes
     * @throws TransformerException if the ModelNodeReceiver could not construct a prober list of nodes
     */
    public abstract List<ModelNode> getResult() throws TransformerException;


    /**
     * Get the NodeModel of the nodes this receiver constructs
     *
     * @return the linked NodeModel
     */
    public abstract NodeModel getNodeModel();


    // a class field that we can use if there are no attributes
    public static final AttributesImpl No_Atts = new AttributesImpl();

    /**
     * Start an element
     *
     * @param qname the name of the element that will be started
     * @throws SAXException if the constructor fails
     */
    public void startElement(QName qname) throws SAXException {
        // Every element without attributes gets the same shared No_Atts object, so receivers must
        // not modify it.
        startElement(qname, No_Atts);
    }

    /**
     * Start an element
     *
     * @param qname the name of the element that will be started
     * @param atts  the attributes that this element contains
     * @throws SAXException if the constructor fails
     */
    public void startElement(QName qname, AttributesImpl atts) throws SAXException {
        // This builds the SAX qualified name: the bare local name without a prefix, otherwise
        // prefix and local name, e.g. prefix "x" and name "a" give "x:a".
        if("".equals(qname.getPrefix())) {
            startElement(qname.getNamespaceURI(), qname.getLocalPart(), qname.getLocalPart(), atts);
        }
        else {
            startElement(qname.getNamespaceURI(), qname.getLocalPart(), qname.getPrefix()+":"+qname.getLocalPart(), atts);
        }
        // The name is pushed only after the start event returns, so a startElement that throws
        // leaves the stack unchanged.
        elementNameStack.push(qname);
    }

    public void endElement() throws SAXException {
        // More end calls than starts raise a SAXException instead of an EmptyStackException.
        if(elementNameStack.isEmpty()) {
            throw new SAXException("Internal error: Element name stack is empty");
        }
        // This closes the most recently started element by its stored name, so start and end calls
        // must nest.
        endElement(elementNameStack.pop());
    }

    /**
     * End an element
     *
     * @param qname the name of the element that will be end
     * @throws SAXException if the constructor fails
     */
    public void endElement(QName qname) throws SAXException {
        // This overload doesn't pop elementNameStack. Using it to close an element opened with
        // startElement(QName) leaves a stale name for the no-argument endElement.
        if("".equals(qname.getPrefix())) {
            endElement(qname.getNamespaceURI(), qname.getLocalPart(), qname.getLocalPart());
        }
        else {
            endElement(qname.getNamespaceURI(), qname.getLocalPart(), qname.getPrefix()+":"+qname.getLocalPart());
        }
    }

    /**
     * Receive characters given as a string
     *
     * @param text the text value of the text node
     * @throws SAXException if the constructor fails
     */
    public void characters(String text) throws SAXException {
        char[] ch = text.toCharArray();
        // The whole string goes out as one characters event.
        characters(ch, 0, ch.length);
    }


}
