/*
 * Provides a step that does nothing but raise the XProc error XD0017 with the text "Step with
 * empty subpipeline cannot be called.". The signature holds only a type in the Morgana namespace,
 * with no ports or options.
 */
package com.dalrovio.morganaxproc3.steplibraries.morganasteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import javax.xml.namespace.QName;

/**
 * When we recover from errors (e.g. unknown steps) we need to have
 * a step with an empty subpipeline. This step is called by this
 * so-called no-operations subpipeline.
 *
 */
public class EmptySubpipelineErrorStep extends AtomicXProcStep {

	
	/**
	 * Package-private, so MorganaStepLibrary creates instances for the name
	 * "empty-subpipeline-error".
	 */
	EmptySubpipelineErrorStep() {
		theSignature.setType(new QName("http://www.xml-project.com/morganaxproc", "empty-subpipeline-error"));
	}

	// -------------------------------------------------------------------------
	// Overrides
	// -------------------------------------------------------------------------	

	private final StepSignature theSignature = new StepSignature();
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			
			@Override
			public void run(MessageSupplier supplier) throws SuspendExecution {
				
				NodeModel nodeModel = getNodeModel(supplier);				
				// The error carries this step's type plus the running step name and locator taken
				// from the supplier, and the same node model builds the message text node.
				DynamicXProcError error = new DynamicXProcError(
						new QName("http://www.w3.org/ns/xproc-error", "XD0017"), 
						EmptySubpipelineErrorStep.this.theSignature.getType(), 
						getStepName(supplier),
						getLocator(supplier), 
						nodeModel.makeTextNode("Step with empty subpipeline cannot be called."), 
						nodeModel);

				// run raises the error and writes nothing to any port.
				raiseError(supplier, error);
			}
		};
	}

				
	
}
