/*
 * Interface for schema-typed values, requiring only their type QName.
 */
package com.dalrovio.morganaxdm;

import javax.xml.namespace.QName;

public interface XS_AnyType {
    public abstract QName getTypeName();

}
