/*
 * Makes any single item behave as a sequence of length one: size is 1, first and last return the
 * item itself, and positional access is one-based. Iteration yields the item once through an inner
 * iterator, and atomization wraps a fresh one. subSequence only decides whether the one item falls
 * inside the requested window.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

public abstract class XdmItem extends XdmSequence {

    @Override
    public XdmItemIterator iterator() {
        return new SingletonIterator();
    }

    @Override
    public XdmItem first() throws RuntimeException {
        return this;
    }

    @Override
    public XdmItem last() throws RuntimeException {
        return this;
    }

    /**
     * Positions start at 1: 0 or less throws, 1 returns this item, and anything higher returns
     * null rather than throwing.
     */
    @Override
    public XdmItem get(long i) {
        if (i < 1) {
            throw new RuntimeException("XdmSequence is based by one.");
        }
        if (i == 1) {
            return this;
        }
        return null;
    }

    @Override
    public AtomizingIterator atomize() throws XPathException {
        return new AtomizingIterator(iterator());
    }

    @Override
    public long size() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean hasValues() {
        return isValue(); 
    }

    @Override
    public XdmSequence subSequence(long start, Double length) throws XPathException {
        // A null length means up to the end, so the item is kept only when start is 1 or lower,
        // including 0 and negative starts.
        if (length == null) {
            if (start < 2) {
                return this;
            }
            return EmptySequence.EmptySequence;
        }
        else {
            // After rounding, the window covers positions start to start + length - 1. For
            // example, start 0 with length 1.6 rounds to 2 and keeps the item, while start 0 with
            // length 1 gives 0 + 1 < 2 and returns the empty sequence.
            long sLength = Math.round(length.doubleValue());
            if (sLength <= 0) {
                return EmptySequence.EmptySequence;
            }
            if (start < 2 && start + sLength >= 2) {
                return this;
            }
            return EmptySequence.EmptySequence;   
        }
    }
    
    public abstract boolean isValue();
    
    /**
     * Returns the string value of this XdmItem.
     *
     * @return the String value.
     */
    @Override
    public abstract String getStringValue();

    /**
     * Returns the assigned value.
     *
     * @return the object value of the XdmItem.
     */
    public abstract Object getValue();

    /**
     * Single-use iterator: open starts true and is cleared by the first next, so a second next
     * throws; newIterator asks the item for a fresh one to start over.
     */
    private class SingletonIterator extends XdmItemIterator {

        private boolean open = true;

        @Override
        public boolean hasNext() {
            return open;
        }

        @Override
        public XdmItem next() {
            if (!open) {
                throw new RuntimeException("No more XdmItem avaiable");
            }
            open = false;
            return XdmItem.this;
        }

        /**
         * remove has no effect.
         */
        @Override
        public void remove() {
        }

        @Override
        public XdmItemIterator newIterator() {
            return XdmItem.this.iterator();
        }
    }
}
