/*
 * Evaluates a quantified expression over one or more variables by recursion: eval at level i runs
 * the i-th binding sequence, binds each of its items to the i-th variable in a new scope and
 * recurses to the next level. Once every variable is bound, it runs the condition and takes its
 * effective boolean value. SOME stops at the first true and EVERY at the first false, and exec
 * pushes the final boolean. Variables and binding sequences are paired by index, so both lists
 * need the same length.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import java.util.List;

public class QuantifiedInstruction extends Instruction {
	/**
	 * Implements 'every x in y satisfies z' and 'some x in y satisfies z'
	 */
	
	public enum Quantifier {
		SOME, EVERY
	}
	
	public QuantifiedInstruction(Quantifier q, List<VariableDeclaration> vars, List<InstructionList> binds, InstructionList cond) {
		theQuantifier = q;
		theVariables = vars;
		theBindingSequences = binds;
		theCondition = cond;
	}
	
	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		boolean result = eval(0, stack, context);
		stack.push(XS_Boolean.makeXS_Boolean(result));
	}
	
	@Override
	public void dump(int indent) {
		tab(indent);
		System.out.print("Quantifier " + theQuantifier.toString() + " over ");
		for (int i = 0; i < theVariables.size(); i ++) {
			System.out.print("$" + theVariables.get(i).getName().toString());
			if (i != theVariables.size() - 1) {
				System.out.print(",");
			}
		}
		System.out.println();
		theCondition.dump(indent + 1);
	}

	@Override
	public void rewrite() {
		for (int i = 0; i < theBindingSequences.size(); i ++) {
			theBindingSequences.get(i).rewrite();
		}
		theCondition.rewrite();
	}
	
	private boolean eval(int i, ValueStack stack, DynamicXQueryContext context) throws XPathException {
		// Example: for SOME with $x in (1,2) and $y in (3), the condition first runs with x=1 and
		// y=3. If that is true, the recursion returns true without ever binding x=2.
		if (i == theVariables.size()) {
		// final step
			theCondition.exec(stack, context);
			boolean result = XS_Boolean.effectiveBooleanValue(stack.pop());
			return result;
		} else {
		// keep on iterating
			theBindingSequences.get(i).exec(stack, context);
			XdmSequence binder = stack.pop();
			// At an inner level this decides only the current branch, because the caller goes on
			// with its own remaining items.
			if (binder.isEmpty()) {
				// EVERY: true on empty given sequence. SOME: false on empty given sequence
				return (theQuantifier == Quantifier.EVERY);
			}
			// Each level opens its own scope and clears it on every return path after binding, so
			// inner bindings never outlive the loop that set them.
			context.newVariableScope();
			for (XdmItem val : binder) {
				if (! theVariables.get(i).getType().matches(val)) {
					error(new XPathException(XPathException.ExceptionCode.XPTY0004, "The value '" + val.get(1).getStringValue() + "' doesnt match type binding for $" + theVariables.get(i).getName().toString()), context.getConfiguration());
				}
				context.setVariable(theVariables.get(i).getName(), val);
				boolean res = eval(i + 1, stack, context);
				if (res && theQuantifier == Quantifier.SOME) {
					context.clearVariableScope();
					return true;
				} else if (!res && theQuantifier == Quantifier.EVERY) {
					context.clearVariableScope();
					return false;
				}
			}
			context.clearVariableScope();
			// Getting here means no item stopped the loop early: SOME found no true condition and
			// EVERY found no false one.
			return (theQuantifier == Quantifier.EVERY);		// every item succeeded
		}
	}
	
	private final Quantifier theQuantifier;
	private final List<VariableDeclaration> theVariables;
	private final List<InstructionList> theBindingSequences;
	private final InstructionList theCondition;
}
