package com.dalrovio.morganaxdm.sequences;

import com.dalrovio.morganaxdm.Sequence;
import com.dalrovio.morganaxdm.XdmItem;

/**
 * Most sequence types have an easy way of getting directly to an item in the sequence.  Also, it should be easy to know if the sequence is empty or not.
 */
public abstract class IndexableSequence implements Sequence
{
    /**
     * Locations are 0-based, from 0 to size() - 1.
     */
    public abstract XdmItem get( long loc );
    public abstract long size();
    
    /**
     * If size() is equal to 0, then Sequence is empty.
     * 
     */
    @Override
    public boolean isEmpty()
    {
        return size() == 0;
    }

    @Override
    public String getStringValue()
    {
        if(size() == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < size(); i++){
            XdmItem o = get( i );
            // Items are joined by single spaces; a null item is written as "NULL" with no space
            // appended after it.
            if(o == null)
                sb.append("NULL");
            else {
                sb.append(o.getStringValue());
                if(i!=size() - 1)
                    sb.append(" ");
            }
        }
        return sb.toString();

    }

}
