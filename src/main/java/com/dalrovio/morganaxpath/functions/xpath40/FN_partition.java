package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.ArrayType;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Registered under the name partition in the functions namespace. It takes a sequence and a
 * two-argument predicate.
 */
public class FN_partition implements XPathFunction {

    // the name of this function and a declaration of which parameters it needs
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "partition");

    
    /**
     * The second parameter is a function of any sequence and exactly one item that returns exactly
     * one boolean.
     */
    private static final SequenceType[] TheParList = {
        SequenceType.ANY_SEQUENCE,
    SequenceType.makeSequenceType(new FunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.ITEM_ONE}, SequenceType.BOOLEAN_ONE))
    };

    
    /**
     * The result is declared as zero or more arrays whose members are single items.
     */
    private static final SequenceType ResultType = SequenceType.makeSequenceType(new ArrayType(SequenceType.ITEM_ONE), SequenceType.OccurrenceIndicator.ZERO_OR_MORE);
     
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
        return TheParList;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parameters){
        return ResultType;
    }

    // the public method that calculates the result and is called externally -----
    public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {

        // get the arguments
        XdmSequence arg = params.get(0);
        // This cast relies on parameter coercion having already made the second argument a
        // callable item.
        CallableItem ap = (CallableItem) params.get(1);

        // The predicate decides before each item but the first whether it starts a new partition.
        XdmSequence erg = EmptySequence.EmptySequence;
        XdmSequence partition = EmptySequence.EmptySequence;
        for (XdmItem next : arg) {
            if (!partition.isEmpty() && ((XS_Boolean) ap.call(new XdmSequence[]{partition, next}, context).first()).getBooleanValue()) {
                erg = erg.concat(new Array(partition));
                partition = EmptySequence.EmptySequence;
            }
            partition = partition.concat(next);
        }
        return partition.isEmpty() ? erg : erg.concat(new Array(partition));
    }
}
