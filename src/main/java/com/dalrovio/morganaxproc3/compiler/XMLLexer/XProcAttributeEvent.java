/*
 * Represents one attribute of a start tag as a separate event, holding its QName, its raw value
 * and a name token computed from that QName by XProcNamedEvent.hashAttributeName. Prefix lookups
 * are handed to the enclosing start event, so an attribute resolves prefixes in the scope of the
 * element it came from, and with no parent every prefix resolves to null.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import javax.xml.namespace.QName;

public class XProcAttributeEvent extends XProcEvent implements NamespaceResolver{
    private final QName theName;
    private final String theValue;
    private final XProcNamedEvent.XProcAttributeNames theLexedName;

    XProcAttributeEvent(QName name, String value, XProcEventSourcePosition pos, XProcStartEvent parent){
        super(pos, parent);
        theName = name;
        theValue = value;
        // Computed once at construction, so getAttributeName returns the stored token without
        // hashing the QName again.
        theLexedName = XProcNamedEvent.hashAttributeName(name);
    }

    public XProcNamedEvent.XProcAttributeNames getAttributeName(){
        return theLexedName;
    }

    public QName getQName(){
        return theName;
    }

    public String getAttributeValue(){
        return theValue;
    }

    public boolean isInXProcNamespace(){
        return "http://www.w3.org/ns/xproc".equals(theName.getNamespaceURI());
    }

    @Override
    public String getNamespaceForPrefix(String prefix){
        if(getParent() == null)
            return null;
        return getParent().getNamespaceForPrefix(prefix);
    }
}
