/*
 * A growable, indexed sequence held in an ArrayList that is created only on the first add, so
 * size() reports 0 before then. Adds track whether any item is a value. get, first and last throw
 * RuntimeException when the list is empty or the position is too large. subSequence copies a
 * clamped range into a new ItemList.
 */
package com.dalrovio.morganaxdm.sequences;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemList extends IndexableSequence implements Iterable<XdmItem>
{
    private       List<XdmItem> theList    = null;
    private       boolean       hasValues  = false;

    public void add( XdmItem item ) throws XPathException
    {
        try
        {
            if ( theList == null )
                theList = new ArrayList<>();
            theList.add( item );
            // The flag is sticky: once any added item reports isValue, later adds never clear it.
            hasValues = hasValues || item.isValue();
        } catch ( OutOfMemoryError e )
        {
            // The OutOfMemoryError is turned into an XPDY0130 XPathException, so the query fails
            // with an XPath error instead of the JVM error.
            java.lang.Runtime.getRuntime().gc();
            throw new XPathException( XPathException.ExceptionCode.XPDY0130, "Limit exceeded: Sequence to long." );
        }
    }
    
    @Override
    public boolean hasCommonType()
    {
        // When created, there is no guarantee that the items
        // will have same Types
        return false;

    }

    public void add( int loc, XdmItem item ) throws XPathException
    {
        try
        {
            if ( theList == null )
                theList = new ArrayList<>();
            // On an empty list the position is ignored and the item is appended, so any loc
            // succeeds there instead of throwing IndexOutOfBoundsException.
            if ( theList.size() == 0 )
                theList.add( item );
            else
                theList.add( loc, item );
            hasValues = hasValues || item.isValue();
        } catch ( OutOfMemoryError e )
        {
            java.lang.Runtime.getRuntime().gc();
            throw new XPathException( XPathException.ExceptionCode.XPDY0130, "Limit exceeded: Sequence to long." );
        }
    }

    @Override
    public XdmItem first()
    {
        if ( theList == null || theList.size() == 0 )
            throw new RuntimeException( "Cannot get the first item of an empty ItemList" );
        return theList.get( 0 );
    }

    @Override
    public XdmItem last()
    {
        if ( theList == null || theList.size() == 0 )
            throw new RuntimeException( "Cannot get the first item of an empty ItemList" );
        return theList.get( theList.size() - 1 );
    }

    @Override
    public XdmItem get( long i )
    {
        if ( theList == null )
            throw new RuntimeException( "Cannot get item " + i + " from empty ItemList" );
        // A negative index passes this check and is left to ArrayList.get to reject.
        if ( i >= theList.size() )
            throw new RuntimeException( "Cannot get item " + i + " from ItemList of size " + theList.size() );
        return theList.get( (int) i );
    }

    @Override
    public long size()
    {
        if ( theList == null )
            return 0;
        return theList.size();
    }

    @Override
    public boolean hasValues()
    {
        return hasValues;
    }

    public void addAll(XdmSequence seq ) throws XPathException
    {
        Iterator nodes = seq.iterator();
        while ( nodes.hasNext() ){
            add((XdmItem) nodes.next());
        }
    }

    @Override
    public IndexableSequence subSequence( long startingLoc, Double length) throws XPathException
    {
        long len = size();
        // A null or infinite length means "to the end", and other lengths are rounded, so 2.5
        // becomes 3.
        if ( length != null && length != Double.POSITIVE_INFINITY )
        {
            len = Math.round( length.doubleValue() );
        }
        // Example: size 5, startingLoc -1, length 3 gives len 2, start 0 and end 2, copying items
        // 0 and 1.
        if ( startingLoc < 0 )
        {
            len += startingLoc;
            startingLoc = 0;
        }
        long end = startingLoc + len;
        // An end beyond the list is clamped to size(), and a start at or past the end yields an
        // empty result.
        if ( end >= size() )
            end = size();
        ItemList result = new ItemList();
        for ( int i = (int) startingLoc; i < end; i++ )
        {
            result.add( get( i ) );
        }
        return result;
    }

    @Override
    public XdmItemIterator iterator(){
        return new XdmItemIterator( this );
    }

}
