package com.dalrovio.mopl.linear;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.StaticMoPLContext;

import java.io.PrintStream;
import java.util.concurrent.ExecutionException;

/**
 * <p>
 * Runs a library step. It supplies the step with its incoming messages (static
 * messages first, then the inbox) and collects the step's outgoing messages in
 * its {@linkplain ResultBox outbox}.
 * </p>
 * 
 * @see com.dalrovio.mopl.quasar.MessageSupplier
 */
public class LibraryStep implements MessageSupplier, StepRunner {

	final MoPLLibraryStep theStep;
	private DynamicMoPLContext theContext = null;

	private final PrintStream messageStream;

	final ResultBox outBox = new ResultBox();
	
	MessageBox theInbox = null;

	LibraryStep(MoPLLibraryStep step, PrintStream messageStream) {
		theStep = step;
		this.messageStream = messageStream;
	}

	/**
	 * This method runs the step with the given inbox and dynamic context. If
	 * one of the incoming messages is an error, the error is passed on
	 * instead of running the step.
	 * 
	 * @param inbox
	 *            the incoming messages
	 * @param dynContext
	 *            the dynamic context of the execution
	 * @return the output messages
	 */
	public ResultBox run(MessageBox inbox, DynamicMoPLContext dynContext) {
		
		// The outbox is instance state; clearing it drops output left from an earlier run of this
		// instance.
		outBox.clear();
		this.theContext = dynContext;
		try {			
			// Kept so hasMessages and getMessages can read it while the step runs.
			theInbox = inbox;					

			// Check for errors in input (error bubbling)
			ExceptionMessage error = null;
			// The first box whose first chunk is an exception decides. Its error is passed on and
			// the step body is not run.
			for (String boxName : inbox.getBoxNames()) {
				MoPLMessage theMessage = inbox.getMessages(boxName);
				if (theMessage != null) {
					if (theMessage.first() instanceof ExceptionMessage) {
						error = (ExceptionMessage) theMessage.first();
						break;
					}
				}
			}
			if (error != null) {
				outBox.setError(error.getException());
			} else {
				theStep.run(this);
			}

			return outBox;
		} catch (SuspendExecution e) {
			return null;
		}
	}

	/**
	 * Each call adds one more message to the port, signed with this step's name and that port.
	 */
	public void putMessages(String portName, MoPLMessage theMessages) {
		SignedMoPLMessage theMessage = new SignedMoPLMessage(new Address(theStep.getStepName(), portName), theMessages);
		outBox.add(portName, theMessage);
	}

	public void putMessage(String portName, MessageChunk theMessage) {
		putMessages(portName, new MoPLMessage(theMessage));
	}

	/**
	 * Only records the error; the step body is not stopped by this call.
	 */
	public void raiseError(MoPLRuntimeException error) throws SuspendExecution {
		outBox.setError(error);
	}
	
	/**
	 * The error travels as an ordinary message, so a receiving library step sees it in its error
	 * check and passes it on.
	 */
	public void sendError(String portName, MoPLRuntimeException error) {
		SignedMoPLMessage theMessage = new SignedMoPLMessage(new Address(getStepName(), portName), new MoPLMessage(new ExceptionMessage(error)));
		outBox.add(portName, theMessage);
	}

	public StaticMoPLContext getStaticContext() {
		return theStep.getStaticContext();
	}

	public DynamicMoPLContext getDynamicContext() {
		return theContext;
	}

	public String getStepName() {
		return theStep.getStepName();
	}

	/**
	 * This method checks whether the step has at least one message for the
	 * requested port. It checks the step's static messages first and then
	 * the inbox.
	 * 
	 * @param portName
	 *            the name of the port to check
	 * @return {@code true} if the step has at least one message for this port
	 */
	public boolean hasMessages(String portName) {
		// Reference comparison: any static message except the shared empty sequence counts as
		// present.
		if (theStep.getStaticMessage(portName) != MoPLMessage.EmptyMessageSequence) {
			return true;
		}
		// theInbox is set only by run, so this needs a run in progress.
		return theInbox.hasMessages(portName);
	}

	/**
	 * This method returns all messages for the requested port. It returns the
	 * step's static messages if there are any or falls back to the inbox.
	 * 
	 * @param portName
	 *            the name of the port to check
	 * @return the messages
	 */
	public MoPLMessage getMessages(String portName) {
		MoPLMessage theMessage = theStep.getStaticMessage(portName);
		if (theMessage != MoPLMessage.EmptyMessageSequence) {
			return theMessage;
		}
		// Static messages bypass the recipe; inbox messages go through it.
		return theInbox.getMessages(portName, theStep.getRecipe(portName));
	}

	/**
	 * A pipeline error comes back as the returned value, not as a thrown exception.
	 */
	public Object firePipeline(MoPLPipeline pipeline, MessageBox inbox) throws SuspendExecution, ExecutionException, InterruptedException {
		LinearRunner runner = new LinearRunner(messageStream);
		try {
			return runner.runPipeline(pipeline, getDynamicContext(), inbox);
		} catch (MoPLRuntimeException e) {
			return e;
		}
	}
}
