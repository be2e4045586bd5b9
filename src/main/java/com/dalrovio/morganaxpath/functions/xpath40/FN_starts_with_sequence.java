package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_deep_equal;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_starts_with_sequence implements XPathFunction {

    // the name of this function and a declaration of which parameters it needs
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "starts-with-sequence");

    /**
     * The optional third parameter compares one target item with one prefix item and returns
     * exactly one boolean.
     */
    private static final SequenceType[] ParType = {SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE, SequenceType.makeSequenceType(new FunctionType(new SequenceType[]{SequenceType.ITEM_ONE, SequenceType.ITEM_ONE}, SequenceType.BOOLEAN_ONE))};

    
    
    
    
    
    // ------------------------------------------------------------------

    @Override
    public QName getName(){
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        // The two-argument form compares items with deep-equal; the three-argument form uses the
        // given function.
        return (2 == arity) || (3 == arity);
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
        return SequenceType.BOOLEAN_ONE;
    }

    // the public method that calculates the result and is called externally -----
    public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {

        // get the arguments
        XdmSequence target = params.get(0);
        XdmSequence prefix = params.get(1);
        // The empty sequence stands for "no callback", which checkSequence treats as a request to
        // compare with deep-equal.
        XdmSequence callback = EmptySequence.EmptySequence;
        if(params.size() == 3){
            callback = params.get(2);
        }
        
        return checkSequence(target, prefix, callback, context);        
    }
    
    
    
    
    // --------------------------------------------------
   /**
    * Check if a sequence is a prefix of an other sequence
    * 
    * @param s0 the one whose prefix is the other
    * @param s1 to be the prefix
    * @param callback a callback function or empty sequence for no function
    * @param context for evaluation of the callback function
    * @return true if s1 = prefix(s0) using callback
    * @throws XPathException 
    */
    public static final XS_Boolean checkSequence(XdmSequence s0, XdmSequence s1, XdmSequence callback, DynamicXQueryContext context)  throws XPathException {
        // check the size
        if(s0.isEmpty() && s1.isEmpty()){
            return XS_Boolean.TRUE;
        }
        // An empty prefix is a prefix of every sequence, including the empty one.
        if(s1.isEmpty()){
            return XS_Boolean.TRUE;
        }
        if(s0.isEmpty()){
            return XS_Boolean.FALSE;
        }
        // A prefix longer than the target cannot match. This check also keeps every s0.get(i)
        // below within bounds.
        if(s0.size()<s1.size()){
            return XS_Boolean.FALSE;
        }
        
        // evaluate the items
        if(callback.isEmpty()){
            // Only positions 1 to s1.size() are compared, and items of s0 beyond that are ignored.
            // For example, (1,2,3) starts with (1,2).
            for(int i = 1; i <= s1.size(); ++i){
                // Deep equality uses the static context's default collation and the implicit
                // timezone.
                if(!FN_deep_equal.deepEqual(s0.get(i), s1.get(i), context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation()), context.getImplicitTimezone())){
                    return XS_Boolean.FALSE;
                }
            }            
        }else{
            FunctionItem fi = (FunctionItem) callback.first();

            for(int i = 1; i <= s1.size(); ++i){
                // The callback gets the target item first and the prefix item second. The first
                // false result ends the check.
                XdmSequence erg = fi.call(new XdmSequence[]{s0.get(i), s1.get(i)}, context);
                if(!((XS_Boolean)erg.first()).getBooleanValue()){
                    return XS_Boolean.FALSE;
                }
            }            
        }
        
        
        return XS_Boolean.TRUE;        
    }
}
