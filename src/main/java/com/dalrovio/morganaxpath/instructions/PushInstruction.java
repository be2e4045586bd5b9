package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

public class PushInstruction extends Instruction {
	/**
	 * Pushes a value onto the value stack. If the instruction refers to a variable
	 * declaration, the value is looked up in the context.
	 */
	
	public PushInstruction(XdmSequence s) {
		theSequence = s;
		varDecl = null;
	}
	
	/**
	 * An item is itself a sequence, so a single item is stored directly as the pushed value.
	 */
	public PushInstruction(XdmItem i) {
		theSequence = i;
		varDecl = null;
	}
	
	public PushInstruction(VariableDeclaration vd) {
		varDecl = vd;
		theSequence = null;
	}
	
	public boolean pushesStringVar() {
		// A variable without a declared type never counts as a string variable.
		if (varDecl != null && varDecl.getType() != null) {
			return varDecl.getType().isAtomicType(XS_String.class);
		} else {
			return false;
		}
	}
	
	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		if (varDecl != null) {
			XdmSequence res = context.getVariableValue(varDecl.getName());		
			// A variable with no value in the context raises XPDY0002.
			if (res == null) {
				error(new XPathException(XPathException.ExceptionCode.XPDY0002, "No value found for $" + varDecl.getName().toString()), context.getConfiguration());
			}
			// The declared type is checked on every push, against the value currently bound in the
			// context.
			if (varDecl.getType() != null && ! varDecl.getType().matches(res)) {
				error(new XPathException(XPathException.ExceptionCode.XPTY0004, "Value of $" + varDecl.getName().toString() + " doesnt match definition (" + varDecl.getType().toString() + "): " + res.getStringValue()), context.getConfiguration());
			}
			for (XdmItem o : res) {
			// reset all node constructors so they re-run on subsequent calls
				if (o instanceof ModelNode) {
					((ModelNode)o).setNotConstructed();
				}
			}
			stack.push(res);	// copy the variable to the stack for further operations
		} else {
			stack.push(theSequence);
		}
	}
	
	@Override
	public void rewrite() {
		// nothing to rewrite
	}
	
	@Override
	public void dump(final int indent) {
		tab(indent);
		System.out.print("PushInstruction ");
		if (varDecl != null) {
			System.out.println("$" + varDecl.getName().toString());
		} else {
			System.out.print("(");
			System.out.println(theSequence.getStringValue());
			System.out.println(")");
		}
	}
	
	private final XdmSequence theSequence;
	private final VariableDeclaration varDecl;
}
