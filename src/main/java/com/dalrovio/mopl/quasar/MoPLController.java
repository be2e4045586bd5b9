/*
 * Contract for a step's link to the runtime: feeding whole messages or single chunks into named
 * ports, reporting or routing errors, and exposing the step name and contexts.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.steps.StaticMoPLContext;

public interface MoPLController {

	void putMessages(String port, MoPLMessage messages);

	void putMessage(String port, MessageChunk message);

	void raiseError(MoPLRuntimeException error) throws SuspendExecution;

	void sendError(String port, MoPLRuntimeException error);

	StaticMoPLContext getStaticContext();

	DynamicMoPLContext getDynamicContext();

	String getStepName();
}
