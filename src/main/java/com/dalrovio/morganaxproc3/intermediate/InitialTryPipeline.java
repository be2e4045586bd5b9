/*
 * Holds the body of a try, wrapped as a NonStepWrapper under its TryStep. It has its own
 * signature, typed like the parent's, so ports can be attached to the body separately from the try
 * step. It contributes no MoPL steps of its own.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

import java.util.List;

public class InitialTryPipeline
	extends NonStepWrapper
	{

	/**
	 * Separate from the parent's signature; only the type is shared, so output ports added to the
	 * body do not appear on the TryStep directly.
	 */
	private final StepSignature theSignature = new StepSignature();

	/**
	 * Package-private, and the parent must be a TryStep so its step type can be copied.
	 */
	InitialTryPipeline(TryStep parent,
			CommonAttributes commonAttributes, String structuralName,
			XProcEventSourcePosition sourcePosition,
			StaticXProcContext staticContext,
			XProcConfiguration theXProcConfiguration)
		{
		super(parent, commonAttributes, structuralName, sourcePosition, staticContext, theXProcConfiguration);
		this.theSignature.setType(parent.getSignature().getType());
		}

	@Override
	public StepSignature getSignature()
		{
		// Overrides the inherited signature so that connection fixing works on this wrapper's own
		// ports.
		return this.theSignature;
		}

	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext compilationContext, MoPLPipeline pipeline)
		{
		// Is never emitted.
		return null;
		}


	
}
