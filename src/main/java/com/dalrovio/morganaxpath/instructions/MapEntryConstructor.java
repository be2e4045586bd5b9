/*
 * Holds one key/value pair of a map constructor. exec runs the key expression and then the value
 * expression, leaving both results on the stack with the value on top, for MapConstrInstruction to
 * pop. The declared key and value types are used only in the dump output.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class MapEntryConstructor extends Instruction {
	private final InstructionList theKeyExpression;
	private final InstructionList theValueExpression;
	private final SequenceType theKeyType;
	private final SequenceType theValueType;

	public MapEntryConstructor(InstructionList ke, SequenceType kt, InstructionList ve, SequenceType vt) {
		theKeyExpression = ke;
		theKeyType = kt;
		theValueExpression = ve;
		theValueType = vt;
	}

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {

		// This order is relied on by MapConstrInstruction, which pops the value before the key.
		theKeyExpression.exec(stack, context);
		theValueExpression.exec(stack, context);


	}

	@Override
	public void rewrite() {
		theKeyExpression.rewrite();
		theValueExpression.rewrite();

	}

	@Override
	public void dump(int level) {
		tab(level);
		// Both types are printed through toString, so dump requires them to be non-null.
		System.out.println(
				"MapEntryConstructor" + " (" + theKeyType.toString() + ")" + " (" + theValueType.toString() + ")");
		theKeyExpression.dump(level + 1);
		theValueExpression.dump(level + 1);
	}

}
