/*
 * Emits the fixed XDM sequence given at construction on port "result". It reads no input, so each
 * run sends the value held in theValue.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

public class ValueEmitter extends AtomicXProcStepImplementation {

	private final XdmSequence theValue;
	
	public ValueEmitter(XdmSequence value) {
		theValue = value;
	}
	
	@Override
	public void run(MessageSupplier supply) throws SuspendExecution {
		putXdmSequence(supply, "result", theValue);
	}

}
