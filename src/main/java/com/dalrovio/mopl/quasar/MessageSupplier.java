package com.dalrovio.mopl.quasar;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.steps.MoPLPipeline;

import java.util.concurrent.ExecutionException;

/**
 * MessageSupplier is a sub-interface of MoPLController and proposes a set of functionalities that will allow to inject
 * messages in the MoPL system and to start some message processing.
 */
public interface MessageSupplier extends MoPLController {

	/**
	 * Checks whether the MessageSupplier provides messages for a specified in-port.
	 * 
	 * @param inPort
	 *            The name of the in-port that is checked for message provision.
	 * @return Whether the MessageSupplier provides messages for the specified in-port.
	 */
	boolean hasMessages(String inPort);

	/**
	 * Fetches a MoPLMessage from this MessageSupplier that belongs to the specified in-port.
	 * 
	 * @param inPort
	 *            The name of the in-port whose belonging MoPLMessage shall be obtained.
	 * @return The desired MoPLMessage.
	 */
	MoPLMessage getMessages(String inPort);

	/**
	 * Runs thePipeline with initialMessages as its starting inbox. It may suspend the calling
	 * fiber, and it reports interruption and execution failure as checked exceptions.
	 */
	Object firePipeline(MoPLPipeline thePipeline, MessageBox initialMessages) throws SuspendExecution, ExecutionException,
      InterruptedException;
}
