/*
 * Compiles an XProc p:group into a MoPL group step. A group has no inner ports, so it only wires
 * the step's incomings, outgoings, targets and output assertions into a MoPLGroupStep and converts
 * its subpipeline into it. The group is marked simple when it has neither a static message
 * expression nor a depends attribute.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.steps.MoPLGroupStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GroupStep
	extends CompoundStep
	{
	private static final QName theStepType = new QName("http://www.w3.org/ns/xproc", "group", "p");

	public GroupStep(
			SubpipelineOwner parent,
			CommonAttributes commonAttributes,
			String structuralName,
			XProcEventSourcePosition sourcePosition,
			StaticXProcContext staticContext,
			XProcConfiguration theXProcConfiguration)
		{
		super(parent,commonAttributes,structuralName,sourcePosition, staticContext, theXProcConfiguration);
		getSignature().setType(theStepType);
		}

	@Override
	public PortDeclaration getInnerPrimaryInputPort()
		{
		// A group offers no inner primary input, so callers must handle null here.
		return null;
		}

	@Override
	public String[] getInnerPortNames()
		{
		// An empty array means the subpipeline has no inner ports to bind to.
		return new String[0];
		}

	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext compilationContext, MoPLPipeline pipeline)
		{
		List<MoPLSimpleStep> result = new ArrayList<MoPLSimpleStep>();

		AddressMap incomings = getIncomings();

		result.addAll(makeCommonAttributeExpression(compilationContext));

		// The simple flag is true only when both the static message expression and the depends
		// attribute are absent.
		boolean simple = this.getCommonAttributes().getStaticMessageExpression() == null 
				&& this.getCommonAttributes().getDependAttribute() == null;

		// Unlike the for-each loop, the expected message count here also includes one share for
		// the depends declarations.
		MoPLGroupStep grpfab = new MoPLGroupStep(
				getName()
				,getExpectedMessages() + getNumberOfCommonAttributesMessages() + getNumberOfDepends()
				, getStaticContext()
				, getStartupHooks()
				, simple
				, true
				);


		result.addAll(makeStartupHooks(grpfab, this));
		deconstructOutput(grpfab,this,getRetargetMap(),compilationContext.getXPathVersion());

		grpfab.addIncoming(incomings);

		grpfab.addOutgoing(this.getOutgoings());

		grpfab.addTarget(this.getTargets());

		// Output assertions come from the compilation context for this signature rather than being
		// built per port.
		grpfab.addOutputAssertions(compilationContext.getOutputAssertions(getSignature()));

		this.getSubpipeline().convertToMoPL(grpfab, compilationContext, pipeline);

		result.add(grpfab);

		return result;
		}

	}
