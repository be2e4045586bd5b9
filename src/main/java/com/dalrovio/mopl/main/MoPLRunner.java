/*
 * Contract for running a whole pipeline with a context and an input box, returning the output box
 * or throwing a runtime error.
 */
package com.dalrovio.mopl.main;

import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLPipeline;

/**
 * A MoPLRunner can run a pipeline.
 */
public interface MoPLRunner {

	public MessageBox runPipeline(MoPLPipeline pipeline, DynamicMoPLContext context, MessageBox inBox) throws MoPLRuntimeException;

}
