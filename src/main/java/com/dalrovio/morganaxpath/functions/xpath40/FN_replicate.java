/*
 * Implements fn:replicate, which returns the input sequence repeated a given non-negative number
 * of times. It concatenates the whole input onto an initially empty result once for each
 * repetition.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_nonNegativeInteger;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_replicate implements XPathFunction {

    // the name of this function and a declaration of which parameters it needs
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "replicate");

    /**
     * The count parameter is declared with the XS_nonNegativeInteger type, and call reads it with
     * that same cast.
     */
    private static final SequenceType[] ParType = {SequenceType.ANY_SEQUENCE, SequenceType.makeSequenceType(XS_nonNegativeInteger.class)};

    // ------------------------------------------------------------------

    @Override
    public QName getName(){
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        return 2 == arity;
    }

    @Override
    public boolean dependsOnContextItem(int par, float version){
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version){
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parameters){
        return SequenceType.ANY_SEQUENCE;
    }

    // the public method that calculates the result and is called externally -----
    public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {

        XdmSequence items = params.get(0);
        
        // Only the first item of the count argument is read, and its value is narrowed to long.
        long number = ((XS_nonNegativeInteger)params.get(1).first()).getValue().longValue();
        
        // Either no items or a zero count yields the empty sequence without looping.
        if(items.isEmpty() || number == 0){
            return EmptySequence.EmptySequence;
        }
        
        XdmSequence erg = EmptySequence.EmptySequence;
        // Example: items (a, b) and count 3 give (a, b, a, b, a, b); the result length is the item
        // count times the repeat count.
        for(int i = 1; i <= number; ++i){
            erg = erg.concat(items);
        }
        return erg;
    }
}
