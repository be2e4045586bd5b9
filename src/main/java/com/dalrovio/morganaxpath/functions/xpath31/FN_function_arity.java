/*
 * Reports the number of parameters of a function item as a single xs:integer. It takes exactly one
 * argument and does not depend on the context item.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_function_arity implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "function-arity");
    private static final SequenceType[] TheParType = new SequenceType[] { SequenceType.ANY_FUNCTION };

    @Override
    public QName getName() {
	return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
	return arity == 1;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
	return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
	return TheParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parType) {
	return SequenceType.INTEGER_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> parVal, DynamicXQueryContext dynContext) throws XPathException {
	// Unlike apply and filter, this takes the first item of the argument before casting, here to
	// FunctionItem.
	FunctionItem f = (FunctionItem) parVal.get(0).first();
	int arity = f.getArity();
	// The int arity is turned into an xs:integer, so a two-parameter function gives 2.
	return XS_Integer.makeXS_Integer(arity);
    }
}
