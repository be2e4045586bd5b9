/*
 * Pushes a function item for a named function with a fixed arity. The item also records the
 * configured XPath version and the context item, position and size current at the moment exec
 * runs.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.NamedFunction;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class NamedFunctionGenerator extends Instruction {
	private final XPathFunction theFunction;
	private final int theArity;

	public NamedFunctionGenerator(final XPathFunction function, final int arity) {
		theFunction = function;
		theArity = arity;
	}

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		stack.push(new NamedFunction(theFunction, theArity, context.getConfiguration().getXPathVersion(),
				context.getContextItem(), context.getContextPosition(), context.getContextSize()));

	}

	/**
	 * Does nothing, as there are no sub-instructions to rewrite.
	 */
	@Override
	public void rewrite() {

	}
}
