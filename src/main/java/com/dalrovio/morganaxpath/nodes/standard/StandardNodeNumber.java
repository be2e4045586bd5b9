/*
 * Document-order key for a node, stored as a chain of parent numbers that ends in this node's own
 * number. Comparing two keys flattens each chain into a root-to-node list and compares them
 * position by position.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxpath.nodes.NodeNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * A basic node number suitable for rebuilding document order 
 *
 */
public class StandardNodeNumber implements NodeNumber {

	private final StandardNodeNumber theParentNumber;
	private final int myNumber;
	
	public StandardNodeNumber(int myNumber){
		this.theParentNumber = null;
		this.myNumber = myNumber;
	}
	
	public StandardNodeNumber(NodeNumber parentNumber, int myNumber){
		this.theParentNumber = (StandardNodeNumber) parentNumber;
		this.myNumber = myNumber;
	}
	
	/**
	 * Recursion builds a new list from the root down, so root 7, child 1, child 2 gives [7, 1, 2].
	 */
	private List<Integer> makeList(){
		if (theParentNumber == null){
			List<Integer> result = new ArrayList<Integer>();
			result.add(myNumber);
			return result;
		}
		List<Integer> result = theParentNumber.makeList();
		result.add(myNumber);
		return result;
	}
	
	/**
	 * A proper prefix sorts first, so an ancestor precedes its descendants: [7,1] against [7,1,2]
	 * gives -1, the reverse gives 1, and [7,2] against [7,1,5] gives 1 at the second position.
	 */
	@Override
	public int compareTo(NodeNumber nodeNumber) {
		List<Integer> myNumbers = makeList();
		List<Integer> otherNumbers = ((StandardNodeNumber)nodeNumber).makeList();
		
		for (int i=0;i < myNumbers.size(); i++){
			Integer a = myNumbers.get(i);
			if (otherNumbers.size() - 1 < i){
				return 1;
			}
			Integer b = otherNumbers.get(i);
			
			int result = a.compareTo(b);
			if (result != 0) {
				return result;
			}
		}
		
		if (myNumbers.size() == otherNumbers.size()){
			return 0;
		}
		
		return -1;
	}
}
