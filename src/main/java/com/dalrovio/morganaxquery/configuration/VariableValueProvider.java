package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XdmSequence;

import javax.xml.namespace.QName;

/**
 * Supplies the values of variables that an expression uses but does not bind itself.
 */
public interface VariableValueProvider {

    /**
     * @return the value of the variable, or null if this provider does not know the name.
     */
    XdmSequence resolveVariable(QName name, XQueryConfiguration config);

}
