/*
 * Copies the documents from the input port named at construction to "result" unchanged and in
 * order.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

public class SimpleRelayer extends AtomicXProcStepImplementation {

	/**
	 * Port name read on every run. It is set only by the constructor.
	 */
	private final String theInputBoxName;
	
	public SimpleRelayer(String inputBoxName) {
		theInputBoxName = inputBoxName;
	}
	@Override
	public void run(MessageSupplier supply) throws SuspendExecution {
		putXProcDocuments(supply, "result", getXProcDocuments(supply, theInputBoxName));
	}

}
