/*
 * Implements fn:number. It takes an atomic value from the optional argument or from the context
 * item and converts it to xs:double, turning a conversion failure with code FORG0001 into NaN. An
 * empty argument also yields NaN, while a missing context item in the zero-argument form raises
 * XPDY0002.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_number implements XPathFunction {
    private static final SequenceType[] ParType = new SequenceType[]{
            SequenceType.makeSequenceType(XS_AnyAtomicType.class,SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Double.class);
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions","number");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int arity, float xpathVersion) {
        return arity == 0 || arity == 1;
    }
        
    @Override
    public boolean dependsOnContextItem(int arity, float xpathVersion) {
    	return (arity == 0);
    }

    @Override
    public SequenceType[] getParameterDefinitions(float xpathVersion) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        XS_AnyAtomicType p = null;
        if (args.size() != 0) {
            if (args.get(0).isEmpty()) {
                return XS_Double.NaN;
            }
            // The parameter is declared as zero or one atomic value, so the first item is cast to
            // XS_AnyAtomicType.
            p = (XS_AnyAtomicType) args.get(0).first();
        } else {
        	if (context.getContextItem() == null) {
        		throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No argument provided and no context item found for fn:number");
        	}
            XdmItem ctxItem = context.getContextItem();
            // An item that is an XdmValue is used as the atomic value itself; any other item is
            // cast to ModelNode and supplies its typed value.
            if (ctxItem instanceof XdmValue) {
                p = (XS_AnyAtomicType) context.getContextItem();
            } else {
                p = (XS_AnyAtomicType) ((ModelNode)ctxItem).getTypedValue();
            }
        }
        // Only FORG0001, the invalid-value-for-cast code, becomes NaN; every other XPathException
        // from the conversion is rethrown unchanged.
        try {
            return XS_Double.makeXS_Double(p);
        } catch (XPathException x) {
        	if (x.is(XPathException.ExceptionCode.FORG0001)) {
        		return XS_Double.NaN;
        	}
        	throw x;
        }

    }
}
