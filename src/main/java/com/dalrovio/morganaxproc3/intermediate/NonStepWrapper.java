/*
 * Base for branches of a MultiContainerStep that hold steps but are not steps in their own right.
 * Each wrapper owns a Subpipeline, a RetargetMap and its own incoming connections, and delegates
 * step lookup, step addition and the name and connection checks to the subpipeline. It reports its
 * parent's outer scope as its own, so the wrapper is skipped when ancestor scopes are walked. It
 * hands out generated step and incoming names from separate counters.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.Subpipeline;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

public abstract class NonStepWrapper
	extends ComplexStep
	implements
		SubpipelineOwner
	{
	private final RetargetMap theRetargetMap = new RetargetMap();
	private final MultiContainerStep theParent;
	/**
	 * Created with this wrapper as its owner, so steps added later see the wrapper as their
	 * container.
	 */
	private final Subpipeline theSubpipeline = new Subpipeline(this);


	private final AddressMap incomings = new AddressMap();

	/**
	 * Counter for generated step names; independent of the incoming-name counter.
	 */
	private int nextStepName = 0;

	private int nextIncomingName = 0;

	NonStepWrapper(MultiContainerStep parent,
			CommonAttributes commonAttributes, String structuralName,
			XProcEventSourcePosition sourcePosition,
			StaticXProcContext staticContext,
			XProcConfiguration theXProcConfiguration)
		{
		super(commonAttributes.getStepName(),commonAttributes, structuralName, sourcePosition, staticContext, theXProcConfiguration);
		this.theParent = parent;
		}

	public String nextIncomingName()
		{
		return "fabric-incoming-" + (this.nextIncomingName ++ );
		}

	public MultiContainerStep getParent()
		{
		return theParent;
		}

	public Subpipeline getSubpipeline()
		{
		return theSubpipeline;
		}

	public void addIncoming(String toPort,String fromStep, String fromPort)
		{
		this.incomings.add(toPort, new Address(fromStep,fromPort));
		}

	public AddressMap getIncomings()
		{
		return this.incomings;
		}

	public SubpipelineOwner getOuterScope()
		{
		// Skips the parent container and returns its enclosing scope, so checkStepName in the
		// container reaches real ancestors.
		return theParent.getOuterScope();
		}

	@Override
	public RetargetMap getRetargetMap()
		{
		return this.theRetargetMap;
		}

	public Step getStep(String name)
		{
		return theSubpipeline.getStep(name);
		}

	public String getName()
		{
		// The wrapper's name is its display name, which is derived from the common attributes'
		// step name.
		return getDisplayName();
		}

	public boolean addStep(Step step)
		{
		return theSubpipeline.addStep(step);
		}

	public String nextStepName()
		{
		// The leading "!" makes MultiContainerStep.checkStepName ignore these names, so generated
		// steps never clash with ancestors; calls yield "!fabric-step-0", "!fabric-step-1" and so
		// on.
		return "!fabric-step-" + (this.nextStepName ++ );
		}

	@Override
	public StaticXProcContext getStaticContext()
		{
		// Delegates unchanged to the superclass.
		return super.getStaticContext();
		}

	@Override
	public void addRetarget(String name, PipeBinding retarget, String theRetargetPortName)
		{
		// Stored on this wrapper's own map, which getRetargetMap returns to callers.
		this.theRetargetMap.addRetarget(name,retarget,theRetargetPortName);
		}

	public void checkInputPortsConnected(CompilationContext compilationContext)
		{
		theSubpipeline.checkInputPortsConnected(compilationContext);
		}

	public void checkStepNames(CompilationContext compilationContext)
		{
		theSubpipeline.checkStepNames(compilationContext);
		}

	}
