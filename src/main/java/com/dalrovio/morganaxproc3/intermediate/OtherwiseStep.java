/*
 * Represents the otherwise branch of a multi-container step. It is a NonStepWrapper with its own
 * signature typed p:otherwise, and it produces no MoPL steps of its own.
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

import javax.xml.namespace.QName;

public class OtherwiseStep extends NonStepWrapper
	{

	/**
	 * Kept apart from the parent's signature so that ports synthesized for this branch stay on the
	 * branch.
	 */
	private final StepSignature theSignature = new StepSignature();

	public OtherwiseStep(MultiContainerStep parent,
			CommonAttributes commonAttributes, String structuralName,
			XProcEventSourcePosition sourcePosition,
			StaticXProcContext staticContext,
			XProcConfiguration theXProcConfiguration)
		{
		super(parent, commonAttributes, structuralName, sourcePosition, staticContext, theXProcConfiguration);
		this.theSignature.setType(new QName("http://www.w3.org/ns/xproc", "otherwise", "p"));
		}

	@Override
	public StepSignature getSignature()
		{
		// Overrides the inherited signature with this branch's own.
		return theSignature;
		}

	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext compilationContext, MoPLPipeline pipeline)
		{
		// Otherwise is never emitted.
		return null;
		}

	}
