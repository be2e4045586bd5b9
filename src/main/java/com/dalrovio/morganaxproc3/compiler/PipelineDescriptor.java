/*
 * Pairs a step signature with the MoPL pipeline compiled for it; the package-private constructor
 * means only the compiler package creates instances.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.steps.MoPLPipeline;

public class PipelineDescriptor {

	private final StepSignature theSignature;
	private final MoPLPipeline thePipeline;
	
	PipelineDescriptor (StepSignature signature, MoPLPipeline pipe) {
		theSignature=signature;
		thePipeline=pipe;
	}
	
	public StepSignature getSignature () {
		return theSignature;
	}
	
	public MoPLPipeline getPipeline () {
		return thePipeline;
	}
}
