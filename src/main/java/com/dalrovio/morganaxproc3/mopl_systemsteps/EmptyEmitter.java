/*
 * Step implementation that writes the shared empty message sequence to port "result". It keeps no
 * state, so the single instance in the static field serves every use.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLLibraryInterface;

/**
 * The empty emitter emits an empty message sequence on port "result".
 */
public class EmptyEmitter implements MoPLLibraryInterface {
	public static final EmptyEmitter EmptyEmitter = new EmptyEmitter();
	
	/**
	 * Private, so EmptyEmitter.EmptyEmitter stays the only instance.
	 */
	private EmptyEmitter() {}

	@Override
	public void perform(MessageSupplier theSupply) throws SuspendExecution, MoPLRuntimeException {
		theSupply.putMessages("result", MoPLMessage.EmptyMessageSequence);
	}

}
