package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class PatternOrInstruction extends Instruction {
	/**
	 * An Or2Instruction for Patterns (patterns need to pop the context node from the stack and save it; the
	 * regular instruction doesnt do that).
	 */
	
	public PatternOrInstruction(Instruction lhs, Instruction rhs) {
		left = lhs;
		right = rhs;
	}
	
	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		
		// first save the context node
		XdmSequence savedstack = stack.pop();
		
		// first, execute on the left, if this results in true, there is no need to
		// run on the right
		ValueStack lhsStack = new ValueStack();
		lhsStack.push(savedstack);		// restore the context node dummie
		left.exec(lhsStack, context);
		if (XS_Boolean.effectiveBooleanValue(lhsStack.pop())) {
			stack.push(XS_Boolean.TRUE);
		} else {
			// for a total check, run the right hand instruction
			ValueStack rhsStack = new ValueStack();
			// The right side gets the same saved entry, not anything left behind by the left side.
			rhsStack.push(savedstack);		// restore the context node dummie
			right.exec(rhsStack, context);
			boolean ebv = XS_Boolean.effectiveBooleanValue(rhsStack.pop());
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
