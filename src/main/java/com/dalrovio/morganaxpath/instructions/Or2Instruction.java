package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class Or2Instruction extends Instruction {
	/**
	 * OR of two instructions; the right one is only evaluated if the left one is false.
	 */
	
	public Or2Instruction(Instruction lhs, Instruction rhs) {
		left = lhs;
		right = rhs;
	}
	
	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		
		// first, execute on the left, if this results in true, there is no need to
		// run on the right
		ValueStack lhsStack = new ValueStack();
		left.exec(lhsStack, context);
		if (XS_Boolean.effectiveBooleanValue(lhsStack.pop())) {
			stack.push(XS_Boolean.TRUE);
		} else {
			// for a total check, run the right hand instruction
			ValueStack rhsStack = new ValueStack();
			// The right side runs only when the left side is false, so errors in it are never
			// raised once the left is true.
			right.exec(rhsStack, context);
			boolean ebv = XS_Boolean.effectiveBooleanValue(rhsStack.pop());
			// The result is always a boolean, never the right side's raw value.
			stack.push(XS_Boolean.makeXS_Boolean(ebv));
		}
	}
	
	@Override
	public void rewrite() {
		left.rewrite();
		right.rewrite();
	}
	
	@Override
	public void dump(final int indent) {
		for (int i = 0; i < indent; i ++) {
			System.out.print("\t");
		}
		System.out.println("OR");
		left.dump(indent + 1);
		right.dump(indent + 1);
	}

	private final Instruction left;
	private final Instruction right;
}
