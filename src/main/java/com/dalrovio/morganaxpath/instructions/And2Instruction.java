/*
 * Evaluates a logical and of two operands with short-circuiting. The left operand runs on a
 * private stack, and its effective boolean value decides whether the right operand runs at all.
 * Exactly one xs:boolean is pushed onto the caller's stack, and rewrite and dump simply recurse
 * into both operands.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class And2Instruction
		extends Instruction {
	private final Instruction left;
	private final Instruction right;

	public And2Instruction(final Instruction left, final Instruction right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public void exec(final ValueStack stack, final DynamicXQueryContext context)
			throws XPathException {	
		// A separate stack keeps operand values off the caller's stack, and only the value popped
		// from its top is used.
		final ValueStack l = new ValueStack();
		left.exec(l, context);
		if (!XS_Boolean.effectiveBooleanValue(l.pop())) {
            // Short-circuit: when the left value is false, the right instruction never executes,
            // so its errors and side effects are skipped.
            stack.push(XS_Boolean.FALSE);
        } else {
			final ValueStack r = new ValueStack();
			right.exec(r, context);
			stack.push(XS_Boolean.makeXS_Boolean(XS_Boolean.effectiveBooleanValue(r.pop())));
		}
	}

	@Override
	public void rewrite() {
		left.rewrite();
		right.rewrite();
	}

	@Override
	public void dump(final int tabs) {
		tab(tabs);
		System.out.println("AND2");
		tab(tabs + 1);
		System.out.println("LEFT:");
		left.dump(tabs + 2);
		tab(tabs + 1);
		System.out.println("RIGHT:");
		right.dump(tabs + 2);
	}
}
