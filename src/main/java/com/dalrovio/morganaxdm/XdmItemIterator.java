/*
 * Walks an indexable sequence with a position counter that starts at 0, returning
 * sequence.get(pos) and then advancing until pos reaches the size. The protected constructor
 * leaves the sequence null, so hasNext answers false unless a subclass overrides it. newIterator
 * starts again at position 0 on the same sequence.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxdm.sequences.IndexableSequence;

import java.util.Iterator;

public class XdmItemIterator implements Iterator<XdmItem> {

    private final IndexableSequence sequence;
    private long pos = 0;

    protected XdmItemIterator() {
        sequence = null;
    }

    public XdmItemIterator(IndexableSequence sequence) {
        this.sequence = sequence;
    }        

    @Override
    public boolean hasNext() {
        return sequence != null && pos < sequence.size();
    }

    @Override
    public XdmItem next() {
        if (!hasNext()) {
            throw new RuntimeException("Cannot get next() from an empty or a finished sequence");
        }
        return sequence.get(pos++);
    }

    @Override
    public void remove() {
        // Do nothing
    }
    
    public XdmItemIterator newIterator() {
        return new XdmItemIterator(sequence);
    }

    
}
