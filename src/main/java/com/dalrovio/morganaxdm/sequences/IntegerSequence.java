package com.dalrovio.morganaxdm.sequences;

import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigInteger;

/**
 * A sequence consisting of adjacent integer values.  For example, the sequence 1, 2, 3, 4, 5 could be represented
 * by IntegerSequence(1, 5).  This is uses much less memory than using a normal ItemList.
 */
public class IntegerSequence extends IndexableSequence
{
    /**
     * The bounds are kept both as XS_Integer, returned by first()/last(), and as BigInteger for
     * arithmetic.
     */
    private final XS_Integer    firstValue;
    private final XS_Integer    lastValue;
    private final BigInteger    theFirst;
    private final BigInteger    theLast;
    private final long            size;

    /**
     * Used by tail, trunk and subSequence. The size is clamped at 0 when last precedes
     * first; for example, 3..5 gives 3 and 5..4 gives 0.
     */
    private IntegerSequence( BigInteger f, BigInteger l )
    {
        theFirst = f;
        theLast = l;
        firstValue = new XS_Integer( f );
        lastValue = new XS_Integer( l );
        long i = theLast.subtract( theFirst ).longValue() + 1;
        if(i < 0)
        	size = 0;
        else
        	size = i; 
    }

    /**
     * Used by reverse: the bounds may be descending, and the size is given, not derived.
     */
    private IntegerSequence( BigInteger f, BigInteger l, long size )
    {
        theFirst = f;
        theLast = l;
        firstValue = new XS_Integer( f );
        lastValue = new XS_Integer( l );
        this.size = size;
    }

    /**
     * Creates the sequence from the first value up to the last. A first value above the last
     * gives the empty sequence, which the range expression needs: "5 to 1" is empty.
     */
    public IntegerSequence( XS_Integer first, XS_Integer last ) 
    {
        firstValue = first;
        lastValue = last;
        theFirst = first.getValue();
        theLast = last.getValue();
        // Not clamped here: first 5 and last 1 store -3, which size() reports as 0.
        this.size = theLast.subtract( theFirst ).longValue()+1;
    }

    
    /**
     * All the values will be of the same type (XS_Integer)
     */
    @Override
    public boolean hasCommonType()
    {
        return true;
    }

    /** 
     * Checks if the IntegerSequence is an inverted (descending) sequence or not
     * @return true if it is an inverted (descending) sequence, false otherwise
     */
    private boolean isInverse(){
    	// BigInteger.compareTo returns only -1, 0 or 1, so 1 means first > last.
    	return theFirst.compareTo( theLast ) == 1;
    }
    
    @Override
    public XS_Integer first()
    {
        return firstValue;
    }

    @Override
    public XS_Integer last()
    {
        return lastValue;
    }
  
    /**
     * Reverses the sequence
     * 
     * @return the reversed sequence
     */
    public IntegerSequence reverse()
    {
        return size() < 2 ? this : new IntegerSequence( theLast, theFirst, size );
    }

    /**
     * Drops off the first Item of the sequence
     * @return the sequence as if called fn:tail()
     */
    public IntegerSequence tail()
    {
        // On a one-item range this gives an empty sequence; for example, 4..4 becomes 5..4 with
        // size 0.
        BigInteger i = theFirst.add( BigInteger.ONE );
        return new IntegerSequence( i, theLast );
    }
    
    /**
     * Drops off the last Item of the sequence
     * @return the sequence without its last item
     */
    public IntegerSequence trunk()
    {
        BigInteger i = theLast.subtract( BigInteger.ONE );
        return new IntegerSequence( theFirst, i );
    }
    
    /**
     * Gets the integer value of an element of the sequence
     * 
     * @param location the index (0-based) of the element
     * @return the integer value at that index
     */
    @Override
    public XS_Integer get( long location )
    {
    	// Location 0 reuses the cached first value; other locations build a new XS_Integer on each
    	// call.
    	if(location == 0)
    		return firstValue;
    	if(isInverse()){
            // Descending range: first 10, last 7, location 2 gives 8.
            return new XS_Integer( theFirst.subtract( BigInteger.valueOf( location ) ) );
        }
        else{
            return new XS_Integer( theFirst.add( BigInteger.valueOf( location ) ) );
        }
    }

    @Override
    public long size()
    {
    	if(size < 0)
    		return 0;
        return size;
    }

    /**
     * Always true
     */
    @Override
    public boolean hasValues()
    {
        return true;
    }

    /**
     * Always restricts by starting index by position and not value
     */
    @Override
    public IndexableSequence subSequence( long startingLoc, Double length) throws XPathException
    {
        // startingLoc is added to the first value as an offset. For example, 1..10 with start 2
        // and length 3 gives 3..5.
        BigInteger nFirst =  theFirst;
        if(startingLoc > 0)
            nFirst = nFirst.add( BigInteger.valueOf( startingLoc ) );
        
        BigInteger nLast = theLast;
        if(length != null)
            nLast = nFirst.add( BigInteger.valueOf( Math.round( length.doubleValue() ) - 1 ) );
        // A negative start leaves the first value alone and pulls the end back instead; for
        // example, start -1 with length 3 on 1..10 gives 1..1.
        if(startingLoc < 0 && length != null)
            nLast = nLast.add( BigInteger.valueOf( startingLoc ) );
        // The end is never moved past the original last value.
        if(nLast.compareTo( theLast ) == 1)
            nLast = theLast;
        return new IntegerSequence( nFirst, nLast );
    }

    /**
     * Always false
     */
    public boolean contains( ModelNode node )
    {
        return false;
    }

    @Override
    public XdmItemIterator iterator(){
        return new XdmItemIterator( this );
    }
}
