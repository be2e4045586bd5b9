package com.dalrovio.morganaxdm;

/**
 * A XS_ListType represents an item that consists of a list of items. Each
 * item is a simple type.
 * 
 * The item list is based by one!
 *
 */
public abstract class XS_ListType extends XS_AnySimpleType {

    /**
     * Return the size of this ListType.
     * @return the size.
     */
    @Override
    public abstract long size();

    /**The XdmSequence is based by 1 (!)
     */
    @Override
    public abstract XdmValue get(long pos);

    /**
     * Each call returns a fresh iterator that starts at position 1, so several iterations over one
     * list do not disturb each other.
     */
    @Override
    public XdmItemIterator iterator()
    { return new ListIterator(this); }

    /**
     * Walks positions 1 to size() through get(pos). Positions are one-based, like the list itself.
     */
    class ListIterator extends XdmItemIterator
    {
        private int pos = 1; //the first pos in a XdmSeq is the number 1.
        /**The iterators content. May be null - then this iterator is empty. ;) */
        private final XS_ListType theContent;

        /**
         * Create a new iterator based on the given data.
         * @param content the sequence - may be null to get an empty iterator.
         */
        public ListIterator(XS_ListType content)
        {
            theContent = content;
        }

        @Override
        public boolean hasNext()
        {
            // A null content counts as an empty list, so hasNext is false from the start and
            // next() throws.
            return theContent != null && pos <= theContent.size();
        }

        @Override
        public XdmItem next()
        {
            if(!hasNext()) throw new RuntimeException("Cannot get next() from an empty or a finished sequence");

            // Reads the current one-based position, then advances it.
            return theContent.get(pos++);
        }

        /**Remove the current item. But will not work for this implementation, because
         * the XS_ListType does not allow a removing of items from a sequence.
         * <br/>Do nothing.
         */
        @Override
        public void remove() { }

        /**Get a new Iterator based on the same content.
         */
        @Override
        public ListIterator newIterator()
        {
            // The copy starts again at position 1. The current position is not carried over.
            return new ListIterator(theContent);
        }
    }
}
