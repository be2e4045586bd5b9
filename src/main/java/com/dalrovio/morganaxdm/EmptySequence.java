/*
 * Represents the empty sequence as one shared instance that also acts as its own exhausted
 * iterator. Its size is 0 and hasNext is false. get, next and first throw a RuntimeException
 * instead of returning null.
 */
package com.dalrovio.morganaxdm;

import java.util.Iterator;

public class EmptySequence extends XdmSequence implements Iterator<XdmItem> {

    /**
     * Only instance, because the constructor is private; code elsewhere uses it as the starting
     * value when building sequences by concatenation.
     */
    public final static EmptySequence EmptySequence = new EmptySequence();
    
    private EmptySequence() {}
    
    public XdmItem get(int position) {
        throw new RuntimeException("Cannot get from EmptySequence.");
    }

    @Override
    public long size() { return 0; }

    @Override
    public XdmItemIterator iterator() { return new XdmItemIterator(); }
    
    @Override
    public boolean hasNext() { return false; }
    
    @Override
    public XdmItem next() {
        throw new RuntimeException("Cannot get from EmptySequence.");
    }
    
    @Override
    public void remove() {
        //Explicitly nop
    }
    
    @Override
    public XdmItem first() throws RuntimeException {
        throw new RuntimeException("Cannot get first() from EmptySequence.");
    }    
}
