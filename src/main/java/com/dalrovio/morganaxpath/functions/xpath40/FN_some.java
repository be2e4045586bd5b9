/*
 * Implements fn:some in two forms. With one argument, the items must themselves be booleans, and
 * the result is true as soon as one of them is true. With two arguments, each item is passed in
 * order to the predicate, and the result is true at the first item whose predicate result is true.
 * Both paths stop at the first true, so later items are neither checked nor passed to the
 * predicate. An empty input is false in either form.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_some implements XPathFunction {

    // the name of this function and a declaration of which parameters it needs
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "some");

    /**
     * Both parameter types are listed for both arities; the one-argument form uses only the first.
     */
    private static final SequenceType[] ParType = {
        SequenceType.ANY_SEQUENCE,
        SequenceType.makeSequenceType(
                new FunctionType(
                    new SequenceType[]{SequenceType.ITEM_ONE}, 
                    SequenceType.BOOLEAN_ONE
                )
        ),
    };

    // ------------------------------------------------------------------

    @Override
    public QName getName(){
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        // Both the one-argument and two-argument forms are accepted.
        return (1 == arity) || (2 == arity);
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
        // The result is always a single boolean.
        return SequenceType.BOOLEAN_ONE;
    }

    // ------------------------------------------------------------------

    // the public method that calculates the result and is called externally -----
    public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {


        // get the arguments
        XdmSequence arg = params.get(0);

        // This check comes before the arity test, so some(()) and some((), $f) are false and the
        // predicate is never called.
        if(arg.isEmpty()){
            return XS_Boolean.FALSE;
        }

        if(params.size() == 1){
            return checkBooleanSequence(arg);
        }
        
                
        // The predicate is the first item of the second argument, cast to FunctionItem.
        FunctionItem rp = (FunctionItem) params.get(1).first();

        for(XdmItemIterator iter = arg.iterator(); iter.hasNext();){
            XdmItem item = iter.next();
            XdmSequence result = rp.call(new XdmSequence[]{item},context);
            // Only the first item of the predicate result is read, and it must be an XS_Boolean; a
            // result such as (false(), true()) counts as false.
            if(((XS_Boolean)result.first()).getValue()){
                return XS_Boolean.TRUE;
            }
        }
        return XS_Boolean.FALSE;
    }

    
    // --------------------------------------------------
    // check if some item of a sequence is boolean true; all items checked must be booleans
    private XS_Boolean checkBooleanSequence(XdmSequence seq) throws XPathException {
        for(XdmItemIterator iter = seq.iterator(); iter.hasNext();){
            XdmItem item = iter.next();
            // The type is checked per item during the scan: for (false(), true(), 'x'), TRUE is
            // returned before 'x' is reached, but ('x', true()) raises XPTY0004.
            if(!(item instanceof XS_Boolean)){
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "All items in sequence for fn:all#1 must be boolean");
            }
            if(((XS_Boolean) item).getValue()){
                return XS_Boolean.TRUE;
            }
        }
        return XS_Boolean.FALSE;
    }
    
}
