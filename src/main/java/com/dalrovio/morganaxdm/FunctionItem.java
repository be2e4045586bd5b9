/*
 * Base for named and anonymous function items. A function item is its own value but is not an
 * atomic value, so atomizing one fails. Its string form falls back to "anonymous-function" when
 * there is no name.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.type.SequenceType;

import javax.xml.namespace.QName;

public abstract class FunctionItem extends CallableItem {
    
    public abstract QName getFunctionName();

    @Override
    public Object getValue() {
        return this;
    }

    /**
     * Returning false makes AtomizingIterator raise FOTY0013 for function items instead of
     * treating them as atomic values.
     */
    @Override
    public boolean isValue() {
        return false;
    }
    
    public abstract boolean checkArity(int arity);
    
    public abstract SequenceType[] getParameterDefinitions();
    
    public abstract SequenceType getResultType();
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (getFunctionName() == null) {
            builder.append("anonymous-function");
        } else {
            builder.append(getFunctionName().toString());
        }
        return builder.toString();
    }
}
