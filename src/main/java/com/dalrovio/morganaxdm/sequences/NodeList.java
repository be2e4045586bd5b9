package com.dalrovio.morganaxdm.sequences;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

/**
 * When filled only through insertSorted, the nodes are in ascending compareTo order without
 * duplicates.
 */
public class NodeList extends ItemList
{

    /**
     * Quick and easy way to add a node without checking if node is already in the list
     * * DOES NOT CHECK FOR DUPLICATES *
     * @param node
     * @throws XPathException
     */
    public void add( ModelNode node ) throws XPathException
    {
        super.add( node );
    }
    
    @Override
    public boolean hasCommonType()
    {
        // A common type holds only while no value item has been added.
        return !hasValues();
    }
    
    /**
     * Inserts the node in the sequence preserving ascending the Sequence sorted, does not allow for duplicates
     * *** DO NOT USE IF YOU CAN HELP IT, TOO EXPENSIVE ***
     * @param node         The node to insert
     * @throws XPathException 
     */
    public void insertSorted( ModelNode node ) throws XPathException
    {
        // Once a value is present, ordering is no longer kept and nodes are simply appended.
        if ( isEmpty() || hasValues() )
        {
            add( node );
            return;
        }

        // Quick single check of common cases
        int cmp = ((ModelNode) get( (int) size() - 1 )).compareTo( node );
        // Comparing with the last node first makes in-order appends skip the search.
        if ( cmp == 0 )
            // Same node, discard
            return;
        if ( cmp < 0 )
        {
            // Bigger than the last, append
            add( node );
            return;
        }

        // Binary search for the insertion point
        long i = binarySearch( node );
        cmp = ((ModelNode) get( i )).compareTo( node );
        if ( cmp != 0 )
            add( (int) i, node );
    }

    /**
     * Binary Search for finding the position of an ModelNode, or the position where it would be inserted
     * 
     * @param node
     * @return location or min possible location
     * @throws XPathException 
     */
    private long binarySearch( ModelNode node ) throws XPathException
    {
        long low = 0;
        long high = size() - 1;
        long mid = 0;

        while ( true )
        {
            // Example: with 5 nodes and the new node falling between indexes 1 and 2, the search
            // returns 2.
            mid = (high + low) / 2;
            ModelNode midNode = (ModelNode) this.get( mid );
            int cmp = midNode.compareTo( node );
            if ( cmp == 0 )
            {
                return mid;
            }

            if ( cmp < 0 )
            {
                low = mid + 1;
                // This only happens when mid equals high, so the node belongs right after mid.
                if ( low > high )
                    return (mid + 1);
            } else
            {
                high = mid - 1;
                // The node is smaller than the node at mid, so mid is the insertion point.
                if ( low > high )
                    return mid;
            }

        }
    }

}
