/*
 * Exposes a type constructor as a one-argument function item. A call casts the single argument to
 * the stored type class with exactly-one occurrence, using the caller's static context. Arity
 * checks, parameter definitions and the result type all describe one item in and one item out.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class ConstructorFunction extends FunctionItem {

    /**
     * Shared by every instance and returned directly by getParameterDefinitions, so callers must
     * not modify it.
     */
    private final static SequenceType[] TheParamDefintion = new SequenceType[]{SequenceType.ITEM_ONE};
    
    private final Class<? extends XS_AnyType> theConstructor;
    private final QName theName;
    
    public ConstructorFunction(Class<? extends XS_AnyType> constructor, QName name) {
        theConstructor = constructor;
        theName = name;
    }
    
    @Override
    public QName getFunctionName() {
        return theName;
    }

    @Override
    public boolean checkArity(int arity) {
        return arity==1;
    }

    @Override
    public int getArity() {
        return 1;
    }

    @Override
    public SequenceType[] getParameterDefinitions() {
        return TheParamDefintion;
    }

    @Override
    public SequenceType getResultType() {
        return SequenceType.ITEM_ONE;
    }

    @Override
    public XdmSequence call(XdmSequence[] params, DynamicXQueryContext context)
            throws XPathException {
        // Casts the argument with occurrence ONE, so the cast must yield exactly one value of
        // theConstructor's type.
        return ValueFactory.cast(params[0], theConstructor, 
                SequenceType.OccurrenceIndicator.ONE, context.getStaticContext());
    }

	@Override
	public String getStringValue() {
		return "Constructor for "+getFunctionName().toString();
	}

}
