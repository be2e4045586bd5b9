/*
 * Holds steps in insertion order, but iterating over it, for example in a for-each loop, yields
 * them last-added first.
 */
package com.dalrovio.mopl.steps;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class defines a sequence of simple steps.  It provides a reverse
 * iterator.
 */
public class StepSequence implements Iterable<MoPLSimpleStep> {

    private final List<MoPLSimpleStep> theList = new LinkedList<>();

    public StepSequence() {
    }

    public void add(MoPLSimpleStep aStep) {
        theList.add(aStep);
    }

    public void add(List<MoPLSimpleStep> aList) {
        theList.addAll(aList);
    }

    public Iterator<MoPLSimpleStep> iterator() {
        return new ReserveIterator();
    }

    public int size() {
        return theList.size();
    }

    class ReserveIterator implements Iterator<MoPLSimpleStep> {

        /**
         * The iterator starts at the last index. For three steps, `next` returns indices 2, 1 and
         * 0, then `hasNext` is false. An empty list starts at -1, so it yields nothing.
         */
        private int counter = theList.size() - 1;

        public ReserveIterator() {
        }

        @Override
        public boolean hasNext() {
            return counter >= 0;
        }

        @Override
        public MoPLSimpleStep next() {
            // Returns the current element and then steps back one index.
            return theList.get(counter--);
        }

        @Override
        public void remove() {
            return;
        }
    }

    
}
