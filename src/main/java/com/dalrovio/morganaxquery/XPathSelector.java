package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.configuration.CollectionURIResolver;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import java.util.ArrayList;
import java.util.List;

/**
 * A compiled XPath expression, made by XPathCompiler.compileXPath. Each select runs the
 * instructions in a new dynamic context with the given focus and variables.
 */
public class XPathSelector {

	private final InstructionList theInstructions;
	private final StaticXQueryContext theContext;
	/**
	 * Copied once, here, as XQueryModule does, so setCollectionURIResolver changes this selector
	 * only.
	 */
	private final XQueryConfiguration theConfiguration;

	public XPathSelector(InstructionList theInstructions, StaticXQueryContext theContext) {
		this.theInstructions = theInstructions;
		this.theContext = theContext;
		this.theConfiguration = theContext.getConfiguration().copy();
	}

	public StaticXQueryContext getStaticContext() {
		return theContext;
	}

	/**
	 * True if the expression uses the context item outside of predicates.
	 */
	public boolean dependsOnContextItem() {
		return theContext.dependsOnContextItem();
	}

	public void setCollectionURIResolver(CollectionURIResolver theResolver) {
		theConfiguration.setCollectionURIResolver(theResolver);
	}

	public void dump() {
		System.out.println("Result of compiling:");
		System.out.println("=======================================");
		theInstructions.dump(0);
		System.out.println("=======================================");
	}

	/**
	 * @param contextItem the context item, or null for none.
	 */
	public XdmSequence select(XdmItem contextItem) throws XPathException {
		return select(contextItem, 1, 1, null, null);
	}

	public XdmSequence select(XdmItem contextItem, VariableValueProvider variableProvider) throws XPathException {
		return select(contextItem, 1, 1, variableProvider, null);
	}

	public XdmSequence select(XdmItem contextItem, VariableValueProvider variableProvider, DynamicContextAugmenter augmenter) throws XPathException {
		return select(contextItem, 1, 1, variableProvider, augmenter);
	}

	public XdmSequence select(XdmItem contextItem, int position, int size, VariableValueProvider variableProvider) throws XPathException {
		return select(contextItem, position, size, variableProvider, null);
	}

	/**
	 * The focus is the item at the (1-based) position in the sequence, the size that of the
	 * sequence. An empty sequence gives no context item.
	 */
	public XdmSequence select(XdmSequence contextSequence, int position, VariableValueProvider variableProvider) throws XPathException {
		if (contextSequence == null || contextSequence.isEmpty())
			return select(null, 1, 1, variableProvider, null);
		return select(contextSequence.get(position), position, contextSequence.size(), variableProvider, null);
	}

	private XdmSequence select(XdmItem contextItem, long position, long size, VariableValueProvider variableProvider, DynamicContextAugmenter augmenter) throws XPathException {
		final ValueStack values = new ValueStack();
		final DynamicXQueryContext ctx = new DynamicXQueryContext(theContext, theConfiguration, contextItem, position, size, variableProvider, augmenter);
		// Opens the outermost variable scope, as for a query module without imports.
		ctx.evaluateInscopeVariables(new ArrayList<List<VariableDeclaration>>());
		theInstructions.exec(values, ctx);
		ctx.closeTrace();
		ctx.clearVariableScope();
		if (ctx.getVariableScopes() != 0) {
			throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Variable scope stack is leaking by " + ctx.getVariableScopes());
		}
		return values.pop();
	}
}
