/*
 * Base for items that can be invoked with an array of argument sequences and a dynamic context,
 * and that report how many arguments they take.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public abstract class CallableItem extends XdmItem {
    
    public abstract XdmSequence call(XdmSequence[] params, 
            DynamicXQueryContext context) throws XPathException;

    public abstract int getArity();
}
