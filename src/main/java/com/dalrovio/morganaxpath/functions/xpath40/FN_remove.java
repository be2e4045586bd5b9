/*
 * Implements fn:remove by copying the target sequence item by item and leaving out each item whose
 * 1-based position appears among the given integers. For every target position, inList scans the
 * whole position list, so the cost grows with the product of both lengths. Positions below 1,
 * above the target size, or repeated have no effect beyond removing a matching item once.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_remove implements XPathFunction {

    // the name of this function and a declaration of which parameters it needs
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "remove");

    /**
     * Positions may be zero or more integers, and their order does not matter.
     */
    private static final SequenceType[] ParType = {SequenceType.ANY_SEQUENCE, SequenceType.INTEGER_ZERO_OR_MORE};
    
    
    // ------------------------------------------------------------------

    @Override
    public QName getName(){
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        // Only the two-argument form is accepted.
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

        XdmSequence target = params.get(0);
        XdmSequence positions = params.get(1);
        
        // any empty?
        if(target.isEmpty()){
            return EmptySequence.EmptySequence;
        }
        // With no positions, the target itself is returned and is not rebuilt.
        if(positions.isEmpty()){
            return target;
        }

        XdmSequence erg = EmptySequence.EmptySequence;
        
        // Example: target (a, b, c) with positions (2, 5, 2) keeps a and c; 5 matches no index,
        // and the repeated 2 removes b only once.
        for(int i = 1; i <= target.size(); ++i){
            if(!inList(positions, i)){
                erg = erg.concat(target.get(i));
            }
        }        
        
        return erg;
    }
    
    // private method for checking the position
    private boolean inList(XdmSequence v, int p) throws XPathException {
        for(int i = 1; i <= v.size(); ++i){
            // Each position item is cast to XS_Integer, and its long value is compared with the
            // int index, which widens to long.
            XS_Integer erg = (XS_Integer) v.get(i);
            long index = erg.getValue().longValue();
            if(index == p){
                return true;
            }
        }
        return false;
    }
    
}
