/*
 * Implements fn:abs for one optional numeric argument by handing the work to the numeric value's
 * own ABS function.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_abs implements XPathFunction {
    private static final SequenceType ReturnType = 
        SequenceType.makeSequenceType(XS_Numeric.class, 
                                      SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    /**
     * The parameter type reuses the result type: numeric, with zero or one item.
     */
    private static final SequenceType[] ParType = new SequenceType[] {
        ReturnType
    };
    private static final QName name =
        new QName("http://www.w3.org/2005/xpath-functions","abs");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int num, float version) {
        return (num==1);
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }
    
    public SequenceType[] getParameterDefinitions(final float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> inputs) {
        return ReturnType;
    }

    @Override
    public XdmSequence call(
        List<XdmSequence> params,
        DynamicXQueryContext context
    ) throws XPathException {
        XdmSequence param = params.get(0);
        if ( param.isEmpty() ) {
            // An empty argument is returned as it is, which gives the empty sequence that the
            // signature allows.
            return param;
        }
        // Only the first item is read, which the parameter type permits since it admits at most
        // one item.
        return ((XS_Numeric)param.first()).function(XS_Numeric.Functions.ABS,0);
    }
}
