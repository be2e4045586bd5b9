/*
 * Runs a compiled main XQuery module. run builds a dynamic context through makeDynamicContext,
 * executes the instruction list on a fresh value stack and closes the tracer. It then pops one
 * variable scope, checks that none remain, and returns the value left on top of the stack.
 */
package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XQueryFunctionLibrary;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import java.util.List;

public class RunnableXQuery extends XQueryModule {
	
	private final InstructionList			theInstructions;

	protected RunnableXQuery(
			final InstructionList					theInstructions,
			final StaticXQueryContext 				context, 
			final List<List<VariableDeclaration>>	theGlobalVariableDeclarations,
			final XQueryFunctionLibrary			theFunctions
	) {
		super(context, null, theGlobalVariableDeclarations, theFunctions);
		this.theInstructions = theInstructions;
	}

	public void dump() {
		System.out.println("Result of compiling:");
		System.out.println("=======================================");
		theInstructions.dump(0);
		System.out.println("=======================================");
	}

	public XdmSequence run() throws XPathException {
		// Runs with no context item and no external variable provider.
		return run(null, null);
	}
	
	public XdmSequence run(final XdmItem contextItem, final VariableValueProvider variableProvider) throws XPathException {
		final ValueStack values = new ValueStack();
		final DynamicXQueryContext ctx = makeDynamicContext(contextItem, variableProvider);
		theInstructions.exec(values, ctx);
		ctx.closeTrace();
		// Removes the one scope expected to remain. Any extra scope left behind raises an internal
		// error that reports the count, for example "leaking by 1" when one stays.
		ctx.clearVariableScope();
		if (ctx.getVariableScopes() != 0) {
			throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Variable scope stack is leaking by " + ctx.getVariableScopes());
		}
		// The query result is the top of the value stack.
		return values.pop();
	}
}
