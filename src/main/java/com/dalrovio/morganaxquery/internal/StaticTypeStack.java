/*
 * Keeps the static types of subexpressions in last-in, first-out order, where popping an empty
 * stack yields the empty sequence type instead of an error.
 */
package com.dalrovio.morganaxquery.internal;

import com.dalrovio.morganaxpath.type.SequenceType;

import java.util.Stack;

public class StaticTypeStack {

	private final Stack<SequenceType> typeStack = new Stack<SequenceType>();

	public StaticTypeStack() {
	}

	public void clear() {
		typeStack.clear();
	}

	public void push(SequenceType newType) {
		typeStack.push(newType);
	}

	public SequenceType pop() {
		if (!typeStack.isEmpty()) {
			return typeStack.pop();
		} else {
			return SequenceType.EMPTY_TYPE;
		}
	}

	/**
	 * Fills the array from the end, so pushing A, B, C and then calling pop(2) gives [B, C]. If
	 * the stack runs short, the leading slots become EMPTY_TYPE.
	 */
	public SequenceType[] pop(int amount) {
		SequenceType[] result = new SequenceType[amount];
		for (int i = amount - 1; i >= 0; --i) {
			result[i] = pop();
		}
		return result;
	}

	public boolean isEmpty() {
		return typeStack.isEmpty();
	}

}
