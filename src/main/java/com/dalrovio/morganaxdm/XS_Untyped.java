/*
 * Marks the xs:untyped type: objects hold no value and only report its XML Schema QName.
 */
package com.dalrovio.morganaxdm;

import javax.xml.namespace.QName;

public class XS_Untyped implements XS_AnyType {
    
    public final static QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "untyped");

    public XS_Untyped() { }

    @Override
    public QName getTypeName() {
        return TypeName;
    }
}
