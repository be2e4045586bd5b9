package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class OtherwiseInstruction extends Instruction {

	/**
	 * Otherwise operation: yields the left value, or the right value if the left one is empty.
	 */
	
	public OtherwiseInstruction(InstructionList lhs, InstructionList rhs) {
		left = lhs;
		right = rhs;
	}
	
	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		
		// Both sides share this private stack. The left value is popped before the right side
		// runs, so s is empty again.
		ValueStack s = new ValueStack();
		left.exec(s, context);
		XdmSequence lhsval = s.pop();
		
		// Only emptiness counts, not the effective boolean value, so a left value of false or 0 is
		// still returned.
		if (! lhsval.isEmpty()) {
		// lhs is NOT empty, place on result stack.
			stack.push(lhsval);
		} else {
		// lhs is empty, eval right and place that result on the stack.
			right.exec(s, context);
			stack.push(s.pop());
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
		System.out.println("OTHERWISE");
		left.dump(indent + 1);
		right.dump(indent + 1);
	}
	
	private final InstructionList left;
	private final InstructionList right;
}
