/*
 * Reads a whole StAX stream up front in parse, turning each relevant event into an XProcEvent and
 * appending it to a singly linked list. While parsing, one stack tracks the open start events so
 * each new event gets its parent, and a second tracks the base URI set by xml:base. A use-when
 * attribute is stored on its start event instead of becoming an attribute event. Afterwards reset,
 * getSymbol and nextSymbol walk the list with a cursor; reset must come first, since the cursor
 * starts out null.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcDeclaringEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcImportingEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcLibraryEvent;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

class XProcEventBuffer {
    private final XS_AnyURI theURI;
    /**
     * Head and tail of the list; keeping the tail makes each append constant time.
     */
    private XProcBufferEntry theHead = null;
    private XProcBufferEntry theTail = null;

    private XProcBufferEntry current = null;
    /**
     * Set by reset so that the first nextSymbol afterwards leaves the cursor on the head instead
     * of skipping it.
     */
    private boolean reseted = false;

    protected XProcEventBuffer(XS_AnyURI xproc_uri) {
        theURI = xproc_uri;
    }

    /**
     * False when the cursor sits on the tail, although getSymbol still returns that last event;
     * e.g. with three entries after reset it is true on the first and second and false on the
     * third.
     */
    public boolean hasNext() {
        return  (current != null && current != theTail);
    }

    public void reset() {
        reseted = true;
        current = theHead;
    }

    public XProcEvent getSymbol() {
        if (current != null) {
            return current.getEvent();
        } else {
            return null;
        }
    }

    /**
     * After reset the first call only clears the flag; later calls step forward, and stepping past
     * the tail makes the cursor null so getSymbol returns null.
     */
    public void nextSymbol() {
        if (reseted) {
            reseted = false;
        } else {
            current = current.next();
        }
    }


    protected void parse(XMLEventReader xmlER, CompilationContext context) throws XMLStreamException {
        Stack<XS_AnyURI> baseuri = new Stack<XS_AnyURI>();
        Stack<XProcStartEvent> elementStack = new Stack<XProcStartEvent>();
        // The document URI sits at the bottom of the stack and is the base for the root element.
        baseuri.push(theURI);
        while (xmlER.hasNext()) {
            XMLEvent event = xmlER.nextEvent();
            switch (event.getEventType()) {
                case XMLStreamConstants.START_ELEMENT:
                    StartElement startEvent = event.asStartElement();
                    XProcEventSourcePosition startPosition = makeSourcePosition(event.getLocation());
                    // filterAttributes pushes this element's base URI, so baseuri.peek() in the
                    // constructors below already sees its own xml:base; the END_ELEMENT case pops
                    // that entry.
                    List<Attribute> _attributes = filterAttributes(startEvent.getAttributes(), baseuri);
                    XProcStartEvent newEvent = null;
                    // The element name selects the event subclass: declare-step, library and
                    // import each have their own type, all other elements get a plain
                    // XProcStartEvent.
                    if(startEvent.getName().equals(XProcNamedEvent.P_DeclareStep)){
                        newEvent = new XProcDeclaringEvent(startEvent.getName(), baseuri.peek(), startPosition, getParent(elementStack), startEvent.getNamespaceContext(), makeNamespaceMap(startEvent));
                    }else if(startEvent.getName().equals(XProcNamedEvent.P_Library)){
                        newEvent = new XProcLibraryEvent(startEvent.getName(), baseuri.peek(), startPosition, getParent(elementStack), startEvent.getNamespaceContext(), makeNamespaceMap(startEvent));
                    }else if(startEvent.getName().equals(XProcNamedEvent.P_Import)){
                        newEvent = new XProcImportingEvent(startEvent.getName(), baseuri.peek(), startPosition, getParent(elementStack), startEvent.getNamespaceContext(), makeNamespaceMap(startEvent));
                    }else{
                        newEvent = new XProcStartEvent(startEvent.getName(), baseuri.peek(), startPosition, getParent(elementStack), startEvent.getNamespaceContext(), makeNamespaceMap(startEvent));
                    }
                    // Pushed before its attributes are handled, so getParent gives each attribute
                    // event this element as its parent.
                    elementStack.push(newEvent);
                    append(newEvent);

                    for (Attribute attr : _attributes) {
                        QName attrName = attr.getName();
                        // A use-when attribute becomes an expression on the start event and no
                        // attribute event is emitted for it.
                        if (isUseWhen(attrName, newEvent.getQName())) {
                            newEvent.setUseWhenExpr(attr.getValue());
                        } else {
                            // Attribute events reuse the start tag's position, since StAX gives
                            // attributes no location of their own.
                            append(new XProcAttributeEvent(attrName, attr.getValue(), startPosition, getParent(elementStack)));
                        }
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    EndElement endEvent = event.asEndElement();
                    // The parent is taken before the stacks are popped, so an end event's parent
                    // is the element it closes.
                    append(new XProcEndEvent(endEvent.getName(), makeSourcePosition(event.getLocation()), getParent(elementStack)));
                    if(!baseuri.isEmpty())
                        baseuri.pop();
                    if(!elementStack.isEmpty())
                        elementStack.pop();
                    break;
                // CDATA sections and character data, whitespace included, both become text events;
                // event types not listed here, such as document start and end, add nothing to the
                // buffer.
                case XMLStreamConstants.CDATA:
                case XMLStreamConstants.CHARACTERS:
                    append(new XProcTextEvent(event.asCharacters().getData(), makeSourcePosition(event.getLocation()), getParent(elementStack)));
                    break;
                case XMLStreamConstants.COMMENT:
                    append(new XProcCommentEvent(((Comment)event).getText(), makeSourcePosition(event.getLocation()), getParent(elementStack)));
                    break;
                case XMLStreamConstants.PROCESSING_INSTRUCTION:
                    ProcessingInstruction pi = (ProcessingInstruction) event;
                    append(new XProcPIEvent(makeSourcePosition(pi.getLocation()), getParent(elementStack), pi.getTarget(), pi.getData()));
                    break;
            }
        }
        // The reader is closed once it has been drained, so it cannot be used again after parse.
        xmlER.close();
    }

    /**
     * An unprefixed use-when counts only on an XProc element, and a use-when in the XProc
     * namespace counts only on a non-XProc element; e.g. use-when on p:identity gives true,
     * p:use-when on p:identity gives false, and p:use-when on a foreign element gives true.
     */
    private boolean isUseWhen(QName qName, QName parent_name) {
        if (!qName.getLocalPart().equals("use-when")) {
            return false;
        }
        if (qName.getNamespaceURI() == null || qName.getNamespaceURI().trim().length() == 0) {
            // No NS, so must be inXProc
            return "http://www.w3.org/ns/xproc".equals(parent_name.getNamespaceURI());
        } else {
            return !"http://www.w3.org/ns/xproc".equals(parent_name.getNamespaceURI()) && "http://www.w3.org/ns/xproc".contentEquals(qName.getNamespaceURI());
        }
    }

    /**
     * Null at the root, so top-level events have no parent.
     */
    private XProcStartEvent getParent(Stack<XProcStartEvent> stack){
        if(stack.isEmpty())
            return null;
        return stack.peek();
    }

    private void append(XProcEvent event) {
        XProcBufferEntry newEntry = new XProcBufferEntry(event);
        if (theHead == null) {
            theHead = newEntry;
            theTail = theHead;
        } else {
            theTail.append(newEntry);
            theTail = newEntry;
        }
    }

    /**
     * Collects only the namespaces declared on this start tag, not inherited ones; if a prefix
     * appeared twice the later URI would replace the earlier one.
     */
    private Map<String, String> makeNamespaceMap(StartElement in_event) {
        Map<String, String> namespaceMap = new HashMap<String, String>(0);
        Iterator<?> namespacesIt = in_event.getNamespaces();
        if (namespacesIt != null) {
            while (namespacesIt.hasNext()) {
                Namespace ns = (Namespace) namespacesIt.next();
                namespaceMap.put(ns.getPrefix(), ns.getNamespaceURI());
            }
        }
        return namespaceMap;
    }

    /**
     * Returns every attribute unchanged, xml:base included, and pushes exactly one base URI per
     * element so it pairs with the pop at END_ELEMENT. Without xml:base the enclosing base is
     * pushed again; a relative value is resolved against the enclosing base, while an absolute one
     * is wrapped as it stands.
     */
    private List<Attribute> filterAttributes(Iterator<?> attrsIt, Stack<XS_AnyURI> baseUris) {
        List<Attribute> _attributes = new LinkedList<Attribute>();
        String localBase = null;
        while (attrsIt.hasNext()) {
            Attribute oldAttr = (Attribute) attrsIt.next();
            if (XProcCompiler.XML_BaseURI.equals(oldAttr.getName())) {
                localBase = oldAttr.getValue();
            }
            _attributes.add(oldAttr);
        }
        if (localBase == null) {
            baseUris.push(baseUris.peek());
        } else {
            XS_AnyURI newBaseUri = null;
            if (! XS_AnyURI.isAbsolute(localBase)) {
                newBaseUri = baseUris.peek().resolve(localBase);
            } else {
                newBaseUri = XS_AnyURI.makeXS_AnyURI(localBase);
            }
            baseUris.push(newBaseUri);
        }
        return _attributes;
    }

    /**
     * Copies the system id, line and column from the StAX location; the values depend on what the
     * underlying reader reports.
     */
    static XProcEventSourcePosition makeSourcePosition(Location in_location) {
            return new XProcEventSourcePosition(in_location.getSystemId(), in_location.getLineNumber(), in_location.getColumnNumber());
    }

    /**
     * One node of the singly linked list; next stays null until a later event is appended after
     * it.
     */
    class XProcBufferEntry {
        private final XProcEvent theEvent;
        private XProcBufferEntry next = null;

        XProcBufferEntry(XProcEvent event) {
            theEvent = event;
        }

        void append(XProcBufferEntry newNext) {
            next = newNext;
        }

        boolean hasNext() {
            return (next != null);
        }

        XProcBufferEntry next() {
            return next;
        }

        XProcEvent getEvent() {
            return theEvent;
        }
    }
}
