package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import java.util.ArrayList;
import java.util.List;

/**
 * A compiled XSLT match pattern, made by XPathCompiler.compilePattern. The instructions take the
 * candidate node from the stack and leave the matched node(s), or a boolean for XSLT 2.0
 * alternatives, on it.
 */
public class XPathMatcher {

	private final InstructionList theInstructions;
	private final StaticXQueryContext theContext;
	private final CompilerCommons.PatternVersions theVersion;
	private final XQueryConfiguration theConfiguration;

	public XPathMatcher(InstructionList theInstructions, StaticXQueryContext theContext, CompilerCommons.PatternVersions theVersion) {
		this.theInstructions = theInstructions;
		this.theContext = theContext;
		this.theVersion = theVersion;
		this.theConfiguration = theContext.getConfiguration().copy();
	}

	public StaticXQueryContext getStaticContext() {
		return theContext;
	}

	public boolean dependsOnContextItem() {
		return theContext.dependsOnContextItem();
	}

	public void dump() {
		System.out.println("Result of compiling (" + theVersion + " pattern):");
		System.out.println("=======================================");
		theInstructions.dump(0);
		System.out.println("=======================================");
	}

	/**
	 * Tests the node against the pattern, with the node as context item. An XSLT 3.0 pattern
	 * matches if it leaves a non-empty result; an XSLT 2.0 pattern by the effective boolean value
	 * of its result (its '|' alternatives yield booleans).
	 */
	public boolean match(ModelNode node, VariableValueProvider variableProvider, CompilerCommons.PatternVersions version) throws XPathException {
		final ValueStack values = new ValueStack();
		final DynamicXQueryContext ctx = new DynamicXQueryContext(theContext, theConfiguration, node, 1L, 1L, variableProvider, null);
		ctx.evaluateInscopeVariables(new ArrayList<List<VariableDeclaration>>());
		values.push(node);
		theInstructions.exec(values, ctx);
		ctx.closeTrace();
		ctx.clearVariableScope();
		final XdmSequence result = values.pop();
		if (version == CompilerCommons.PatternVersions.XSLT_3)
			return !result.isEmpty();
		return XS_Boolean.effectiveBooleanValue(result);
	}
}
