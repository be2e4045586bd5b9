package com.dalrovio.morganaxpath.nodes;

/**
 * A number identifying a node that can be compared with other node numbers.
 */
public interface NodeNumber {
	/**
	 * Compares with another node number.
	 * 
	 * @param other
	 *            other number
	 * @return the result of the comparison
	 */
	int compareTo(NodeNumber other);	
}
