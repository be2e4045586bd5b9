/*
 * Looks up a function by qualified name and the number of parameters.
 */
package com.dalrovio.morganaxpath.functions;

import javax.xml.namespace.QName;

public interface FunctionResolver {
    public XPathFunction getFunction(QName name, int numParams );
}
