package com.dalrovio.morganaxdm.sequences;

import com.dalrovio.morganaxdm.Sequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

/**
 * Concatenation of IndexableSequences kept as a flat list of parts. Every constructor flattens a
 * ComplexSequence into its parts, so no part is ever a ComplexSequence and get() only scans one
 * level.
 */
public class ComplexSequence extends IndexableSequence
{
    private final List<IndexableSequence> theSequence = new ArrayList<>();
    private final long                    theSize;
    private final boolean                 hasValues;

    public ComplexSequence( IndexableSequence seq1, IndexableSequence seq2 )
    {
        if ( seq1 instanceof ComplexSequence )
        {
            for ( IndexableSequence is : ((ComplexSequence)seq1).theSequence )
                theSequence.add( is );
        } else
        {
            theSequence.add( seq1 );
        }

        if ( seq2 instanceof ComplexSequence )
        {
            for ( IndexableSequence is : ((ComplexSequence)seq2).theSequence )
                theSequence.add( is );
        } else
        {
            theSequence.add( seq2 );
        }

        // Size is cached here, so items added later to a part ItemList are not counted.
        theSize = seq1.size() + seq2.size();
        hasValues = seq1.hasValues() || seq2.hasValues();
    }

    /**
     * Creates a sequence with the item placed in front of the given sequence
     */
    public ComplexSequence( XdmItem item, ComplexSequence sequence ) throws XPathException
    {

        ItemList il = new ItemList();
        il.add( item );
        theSequence.add( il );
        for ( IndexableSequence is : sequence.theSequence )
            theSequence.add( is );

        theSize = sequence.size() + 1;
        hasValues = item.hasValues() || sequence.hasValues();

    }

    /**
     * Creates a sequence with the item appended to the given sequence
     */
    public ComplexSequence( ComplexSequence sequence, XdmItem item ) throws XPathException
    {

        for ( IndexableSequence is : sequence.theSequence )
            theSequence.add( is );
        ItemList il = new ItemList();
        il.add( item );
        theSequence.add( il );

        theSize = sequence.size() + 1;
        hasValues = sequence.hasValues || (item instanceof XdmValue);

    }

    @Override
    public XdmItem first() throws RuntimeException
    {
        // Every constructor adds at least one part, so index 0 exists; the first non-empty part
        // decides, or the first part when all parts are empty.
        for ( IndexableSequence is : theSequence )
            if ( is.size() > 0 )
                return is.first();
        return theSequence.get( 0 ).first();
    }

    @Override
    public XdmItem last() throws RuntimeException
    {
        for ( int i = theSequence.size() - 1; i >= 0; i-- )
            if ( theSequence.get( i ).size() > 0 )
                return theSequence.get( i ).last();
        return theSequence.get( theSequence.size() - 1 ).last();
    }

    @Override
    public boolean hasValues()
    {
        return hasValues;
    }

    /**
     * Gets a sub sequence of this Sequence
     * 
     * @param startingLoc the starting location
     * @param length the length to get
     * @return the sub sequence, empty if we are out of bounds
     */
    @Override
    public Sequence subSequence( long startingLoc, Double length ) throws XPathException
    {
        // startingLoc is 0-based. A null or infinite length means "to the end". A negative start
        // shortens the length by the overhang; for example, start -2 with length 5 yields items 0
        // to 2.
        long len = size();
        if ( length != null && length != Double.POSITIVE_INFINITY )
        {
            len = Math.round( length.doubleValue() );
        }
        if ( startingLoc < 0 )
        {
            len += startingLoc;
            startingLoc = 0;
        }
        long end = startingLoc + len;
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
    public XdmItemIterator iterator()
    {
        return new XdmItemIterator( this );
    }

    @Override
    public boolean hasCommonType()
    {
        // When created, there is no guarantee that the IndexableSequences
        // will have same Types
        return false;

    }

    @Override
    public XdmItem get( long loc )
    {
        // TODO: this can be a lot faster
        int i = 0;
        // length holds the index of the last item in the parts already passed; it starts at -1 for
        // none.
        long length = -1;
        // Example: parts of sizes 2 and 3 with loc 3. The first part is skipped (length becomes
        // 1), and the second part's get(3 - 1 - 1) = get(1) is returned.
        while ( i < theSequence.size() && (loc > length + theSequence.get( i ).size()) )
        {
            length += theSequence.get( i ).size();
            i++;
        }
        // Here length is still -1, so this equals the general formula below.
        if ( i == 0 )
            return theSequence.get( 0 ).get( loc );
        return theSequence.get( i ).get( loc - length - 1 );
    }

    @Override
    public long size()
    {
        return theSize;
    }

}
