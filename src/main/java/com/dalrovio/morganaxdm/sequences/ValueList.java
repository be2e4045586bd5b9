/*
 * A list meant for atomic values, whose hasValues reports true whatever it holds, even when empty.
 */
package com.dalrovio.morganaxdm.sequences;

import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.XPathException;

public class ValueList extends ItemList
{
    public void add( XdmValue value ) throws XPathException
    {
        super.add( value );
    }

    @Override
    public boolean hasValues()
    {
        return true;
    }

}
