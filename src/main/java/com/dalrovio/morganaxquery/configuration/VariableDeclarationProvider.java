package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxpath.type.SequenceType;

import javax.xml.namespace.QName;

/**
 * Supplies the static types of variables declared outside an expression.
 */
public interface VariableDeclarationProvider {

    /**
     * @return the declared type of the variable, or null if this provider does not know the name.
     */
    SequenceType getVariableType(QName name);

}
