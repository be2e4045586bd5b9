/*
 * Base type of every lexer event, carrying the source position and the start event that encloses
 * it. Subclasses override getName, getQName and isInXProcNamespace where they have a real name.
 * Callers test the kind with an is method and then cast with the matching as method. Namespace
 * lookups use the event's own declarations if it is a start event; any other event asks its parent
 * start event.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class XProcEvent{
    /**
     * Returned when a non-start event has no parent; it is one shared HashSet, so a caller that
     * adds to it changes what every later caller sees.
     */
    static final Set<String> EmptyNamespaceSet = new HashSet<String>(0);
    private final XProcEventSourcePosition thePosition;
    private final XProcStartEvent theParent;

    private static final QName UnknownQName = new QName("unknown");
    private static final XProcEventSourcePosition UnknownPosition = new XProcEventSourcePosition("unknown uri", -1, -1);
    /**
     * Placeholder event at position "unknown uri", -1, -1 with no parent; it reports NoName, the
     * QName "unknown", an empty namespace set and null for any prefix.
     */
    public static final XProcEvent UNKNOWN  = new XProcEvent(UnknownPosition, null);

    XProcEvent(XProcEventSourcePosition pos, XProcStartEvent parent){
        thePosition = pos;
        theParent = parent;
    }


    public XProcStartEvent getParent(){
        return theParent;
    }

    /**
     * Returns the values of the in-scope prefix map, so it is a collection of URIs that may
     * repeat, not a set.
     */
    public Collection<String> getAllIncopeNamespaceURIs() {
        if (this instanceof XProcStartEvent) {
            return ((XProcStartEvent) this).getInscopeNamespaces().values();
        } else {
            if(theParent == null)
                return EmptyNamespaceSet;
            return theParent.getInscopeNamespaces().values();
        }
    }

    public String getIncopeNamespaceURI(String prefix) {
        if (this instanceof XProcStartEvent) {
            return ((XProcStartEvent) this).getNamespaceForPrefix(prefix);
        } else {
            if(theParent == null)
                return null;
            return theParent.getNamespaceForPrefix(prefix);
        }
    }

    public XProcNamedEvent.XProcNames getName(){
        return XProcNamedEvent.XProcNames.NoName;
    }

    public QName getQName(){
        return UnknownQName;
    }

    public XProcEventSourcePosition getSourcePosition(){return thePosition;}

    public boolean isStartEvent(){
        return (this instanceof XProcStartEvent);
    }

    public boolean isAttributeEvent(){
        return (this instanceof XProcAttributeEvent);
    }

    /**
     * isStartEvent is evaluated first, so asStartEvent is only called when the cast cannot fail.
     */
    public boolean isStartEvent(XProcNamedEvent.XProcNames name){
        return (isStartEvent() && asStartEvent().getName() == name);
    }

    /**
     * Linear scan over the given names; an empty array always gives false, and so does any
     * non-start event.
     */
    public boolean isStartEvent(XProcNamedEvent.XProcNames[] names){
        if(! isStartEvent()){
            return false;
        }
        XProcNamedEvent.XProcNames localName = asStartEvent().getName();
        for(XProcNamedEvent.XProcNames othername: names){
            if(localName == othername){
                return true;
            }
        }
        return false;
    }

    public boolean isEndEvent(XProcNamedEvent.XProcNames name){
        return (isEndEvent() && asEndEvent().getName() == name);
    }

    public boolean isInXProcNamespace(){
        // Only XProcNamedEvent instances can return true here; XProcAttributeEvent overrides this
        // with a check on the attribute's own namespace.
        return (this instanceof XProcNamedEvent) && "http://www.w3.org/ns/xproc".equals(((XProcNamedEvent)this).getQName().getNamespaceURI());
    }

    public boolean isEndEvent(){
        return (this instanceof XProcEndEvent);
    }

    public boolean isCommentEvent(){
        return (this instanceof XProcCommentEvent);
    }

    public boolean isProcessingInstruction(){
        return (this instanceof XProcPIEvent);
    }


    public boolean isTextEvent(){
        return (this instanceof XProcTextEvent);
    }

    /**
     * These casts are unchecked, so calling the wrong one throws ClassCastException; guard each
     * with the matching is method.
     */
    public XProcStartEvent asStartEvent(){
        return (XProcStartEvent) this;
    }

    public XProcAttributeEvent asAttributeEvent(){
        return (XProcAttributeEvent) this;
    }

    public XProcEndEvent asEndEvent(){
        return (XProcEndEvent) this;
    }

    public XProcCommentEvent asCommentEvent(){
        return (XProcCommentEvent) this;
    }

    public XProcTextEvent asTextEvent(){
        return (XProcTextEvent) this;
    }

    public XProcPIEvent asPIEvent(){
        return (XProcPIEvent) this;
    }
}
