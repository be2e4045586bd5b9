/*
 * Represents an XDM array as one item holding an ordered list of member sequences that are
 * addressed from 1. Each operation that changes contents, such as sort, insertBefore, add, join,
 * remove, reverse and subarray, builds a new Array and leaves the original list unmodified.
 * Atomizing first flattens nested arrays into one item sequence. Calling the array as a function
 * with a single integer key looks up a member. Sorting goes through an inner comparator that
 * applies a key function and compares the keys value by value.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.functions.xpath.FN_deep_equal;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Array extends CallableItem {


    /**
     * Member list; each entry is a whole sequence, so one member may hold zero, one or many items.
     */
    private final List<XdmSequence> theContent;
    
    public Array(List<XdmSequence> in) {
        theContent = new ArrayList<XdmSequence>(in.size());
        theContent.addAll(in);
    }
    
    /**
     * Shares the given array's list rather than copying it, so changes to either list show in
     * both.
     */
    protected Array(Array in) {
        theContent = in.theContent;
    }
    
    public Array() {
        theContent = new ArrayList<XdmSequence>();
    }
    
    /**
     * Makes each item of the sequence its own single-item member, so a sequence of three items
     * gives an array of length 3.
     */
    public Array(XdmSequence in) throws XPathException {
        theContent = new ArrayList<XdmSequence>();
        for (XdmItemIterator it = in.iterator();it.hasNext();) {
            XdmItem item = it.next();
            theContent.add(item);
        }
    }
    
    public Array(XdmSequence[] in) {
        theContent = new ArrayList<XdmSequence>(in.length);
        theContent.addAll(Arrays.asList(in));
    }

    @Override
    public boolean isValue() {
        return true;
    }
    
	@Override
	public AtomizingIterator atomize() throws XPathException {
		return flatten().atomize();
	}
	
	/**
	 * Recursively expands nested arrays while keeping other items in order, so the items 1 and [2,
	 * [3]] flatten to 1, 2, 3.
	 */
	public static XdmSequence flatten(XdmSequence in) throws XPathException {
        XdmSequence ret = EmptySequence.EmptySequence;
        for (XdmItemIterator it = in.iterator();it.hasNext();) {
            XdmItem item = it.next();
            if (item instanceof Array) {
                ret = ret.concat(((Array)item).flatten());
            } else {
                ret = ret.concat(item);
            }
        }
        return ret;
	}
    
    public XdmSequence flatten() throws XPathException {
        XdmSequence ret = EmptySequence.EmptySequence;
        for (int i=0;i<theContent.size();i++) {
            ret = ret.concat(flatten(theContent.get(i)));
        }
        return ret;
    }
	
	/**
	 * Sorts a copy of the members, so this array keeps its order. The comparator cannot throw
	 * checked exceptions, so it stores any XPathException. checkException rethrows it only after
	 * Collections.sort returns. A ClassCastException from incomparable values becomes XPTY0004.
	 */
	public Array sort(Collation theCollation, 
	        XS_dayTimeDuration implicitTimezone, 
	        FunctionItem key, DynamicXQueryContext context) throws XPathException {
	    List<XdmSequence> ret = new ArrayList<XdmSequence>(theContent.size());
	    ret.addAll(theContent);
	    ArrayElementComparator comparator = new ArrayElementComparator(theCollation,implicitTimezone,key,context);
	    try {
	        Collections.sort(ret, comparator);
	    } catch (ClassCastException e) {
	        throw new XPathException(ExceptionCode.XPTY0004, 
	                "Incompatible operands in arrays sort.");
	    }
	    comparator.checkException();
	    return new Array(ret);
	}

    
    /**
     * Not safe to share across sorts, because it records the last key or comparison failure in
     * theException.
     */
    class ArrayElementComparator implements Comparator<XdmSequence> {
        
        private final Collation theCollation;
        private final XS_dayTimeDuration theTimezone;
        private final FunctionItem theKeyGenerator;
        private final DynamicXQueryContext theContext;
        private XPathException theException = null;
        
        ArrayElementComparator(Collation coll, 
                XS_dayTimeDuration implicitTimezone, 
                FunctionItem key, 
                DynamicXQueryContext context) {
            theCollation = coll;
            theTimezone = implicitTimezone;
            theKeyGenerator = key;
            theContext = context;
        }
        
        @Override
        public int compare(XdmSequence left, XdmSequence right) {
            try {
                // Replaces each member with the key function's result before comparing, so the key
                // is recomputed on every comparison.
                left = theKeyGenerator.call(new XdmSequence[] {left}, theContext);
                right = theKeyGenerator.call(new XdmSequence[] {right}, theContext);
                // Keys that are deep-equal under the collation and timezone count as equal;
                // otherwise deepLessThan decides the order.
                if (FN_deep_equal.deepEqual(left, right, theCollation, theTimezone)) {
                    return 0;
                } else {
                    if (deepLessThan(left, right)) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            } catch (XPathException e) {
                // Returns 0 so the sort can finish; sort() then rethrows the stored exception
                // through checkException().
                theException = e;
                return 0;
            }
        }
            
        void checkException() throws XPathException {
            if (theException != null) {
                throw theException;
            }
        }
        
        /**
         * Compares item by item, and an empty sequence sorts before a non-empty one. For example,
         * (1, 2) against (1, 3) compares 1 with 1, finds them equal, then recurses on
         * subSequence(2, null) of both and finds 2 less than 3.
         */
        private boolean deepLessThan(XdmSequence one, XdmSequence two) throws XPathException {
            if (one.isEmpty()) {
                return !two.isEmpty();
            } else if (two.isEmpty()) {
                return false;
            } else {
                int compare = ((XdmValue)one.first()).compareValues((XdmValue)two.first(), 
                        theCollation, theTimezone);
                if (compare == 0) {
                    return deepLessThan(one.subSequence(2, null), two.subSequence(2, null));
                } else {
                    return compare == -1;
                }
            }
        }
    }

    
    /**
     * Valid positions run from 1 to length+1, where length+1 appends. For length 3 and pos 2, the
     * result is member 1, then inserts, then members 2 and 3. The List constructor copies the
     * subList, so the source array is untouched.
     */
    public static Array insertBefore(Array array, int pos, XdmSequence inserts) throws XPathException {
        if (pos<1 || pos>array.length()+1) {
            throw new XPathException(ExceptionCode.FOAY0001, "Array index '"+pos+"' out of bounds: size="+array.length());
        }
        Array ret = new Array(array.theContent.subList(0, pos-1));
        ret.theContent.add(inserts);
        ret.theContent.addAll(array.theContent.subList(pos-1, array.theContent.size()));
        return ret;
    }
    
    public static Array add(Array array, XdmSequence addition) throws XPathException {
        // The List constructor copies the members, so appending does not change the input array.
        Array ret = new Array(array.theContent);
        ret.theContent.add(addition);
        return ret;
    }
    
    /**
     * Each item must be an Array, because other items fail the cast. The result holds the members
     * of each array in input order, and an empty input gives an empty array.
     */
    public static Array join(XdmSequence arrays) {
        XdmItemIterator it = arrays.iterator();
        Array ret = new Array();
        while(it.hasNext()) {
            ret.theContent.addAll(((Array)it.next()).theContent);
        }
        return ret;
    }
    
    /**
     * Checks the 1-based position first, then removes from a copy of the list.
     */
    public Array remove(int position) throws XPathException {
        checkIndex(position);
        Array ret = new Array(theContent);
        ret.theContent.remove(position-1);
        return ret;
    }
    
	public Array reverse() {
		List<XdmSequence> reversed = new ArrayList<XdmSequence>(theContent.size());
		reversed.addAll(theContent);
		Collections.reverse(reversed);
		return new Array(reversed);
	}
	
	/**
	 * Needs start at least 1, length at least 0, and start+length at most length()+1. For 5
	 * members, start 3 and length 3 gives 6, which is at most 6, so the result holds members 3 to
	 * 5. A zero length gives an empty array.
	 */
	public Array subarray(int start, int length) throws XPathException {
	    if (start < 1) {
            throw new XPathException(ExceptionCode.FOAY0001, "Array index '"+start+"' out of bounds: size="+length());
	    }
	    if (length < 0) {
            throw new XPathException(ExceptionCode.FOAY0002, "Length in subarray may not be negative: "+length);
        }
	    if (start+length > length()+1) {
            throw new XPathException(ExceptionCode.FOAY0001, "Array index '"+(start+length)+"' out of bounds: size="+length());
	    }
	    return new Array(theContent.subList(start-1, start-1+length));
	}
    
    @Override
    public String getStringValue() {
        return toString();
    }

    @Override
    public Object getValue() {
        return this;
    }
    
    /**
     * The array counts as one item in a sequence; length() gives the number of members.
     */
    @Override
    public long size() {
        return 1;
    }
   
    public long length() {
        return theContent.size();
    }
    
    /**
     * Concatenates the members one level deep and, unlike flatten(), leaves nested arrays as
     * items.
     */
    public XdmSequence values() throws XPathException {
        XdmSequence ret = EmptySequence.EmptySequence;
        for (XdmSequence v : theContent) {
            ret = ret.concat(v);
        }
        return ret;
    }
    
    public XdmSequence get(XS_AnyAtomicType key) throws XPathException {
        // Only xs:integer or untyped atomic keys are accepted; an untyped key is converted through
        // XS_Integer.newInstance before the 1-based lookup.
        if (key instanceof XS_Integer || key instanceof XS_UntypedAtomic) {
            return getEntry(XS_Integer.newInstance(key).getValue().intValue());
        } else {
            throw new XPathException(ExceptionCode.XPTY0004,
                    "key to array must be an integer value, but is "
                    +key.getClass().getSimpleName());
        }
    }
    
    public XdmSequence getEntry(int index) throws XPathException {
        checkIndex(index);
        return theContent.get(index-1);
    }
    
    /**
     * Writes "[", then each member's string value on its own line separated by commas, then "]".
     * An empty array gives "[\n]\n", and a lookup failure gives "".
     */
    public String toString() {
        try {
            StringBuilder out = new StringBuilder();
            out.append("[\n");
            for (int i=1;i<=length();i++) {
                out.append(getEntry(i).getStringValue());
                if (i!=length()) {
                    out.append(",\n");
                } else {
                    out.append("\n");
                }
            }
            out.append("]\n");
            return out.toString();
        } catch (XPathException e) {
            return "";
        }
    }
    
    private void checkIndex(int index) throws XPathException {
        if (index < 1 || index > theContent.size()) {
            throw new XPathException(ExceptionCode.FOAY0001, "Array index '"+index+"' out of bounds: size="+theContent.size());
        }
    }

    @Override
    public XdmSequence call(XdmSequence[] args,
            DynamicXQueryContext context) throws XPathException {
        // Uses the first item of the single argument as the key, so a call such as $a(2) returns
        // member 2.
        return get((XS_AnyAtomicType)args[0].first());
    }

    @Override
    public int getArity() {
        return 1;
    }
   
}
