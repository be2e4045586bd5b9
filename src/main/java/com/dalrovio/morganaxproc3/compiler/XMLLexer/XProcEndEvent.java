/*
 * Records a closing tag by its full QName plus a name token that is only meaningful for elements
 * in the XProc namespace.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;

import javax.xml.namespace.QName;

public class XProcEndEvent extends XProcEvent{
    private final XProcNamedEvent.XProcNames theName;
    private final QName theQName;

    XProcEndEvent(QName qname, XProcEventSourcePosition pos, XProcStartEvent parent){
        super(pos, parent);
        theQName = qname;
        // Only the XProc namespace gets a token from hashXProcName; any other namespace, including
        // none, gets NoName, so isEndEvent(name) can only match XProc end tags.
        if("http://www.w3.org/ns/xproc".equals(qname.getNamespaceURI()))
            theName = XProcNamedEvent.hashXProcName(qname.getLocalPart());
        else
            theName = XProcNamedEvent.XProcNames.NoName;
    }

    public XProcNamedEvent.XProcNames getName(){
        return theName;
    }

    public QName getQName(){
        return theQName;
    }
}
