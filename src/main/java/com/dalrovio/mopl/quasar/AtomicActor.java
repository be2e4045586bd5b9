/*
 * Actor for an atomic step, which takes payloads one at a time and writes its results through this
 * actor as its controller. A Start message records the parent and opens a fresh outbox, and each
 * payload is passed to the step. When the step reports completion, the outbox is sent via the
 * parent, the step is stopped and End is sent. Terminate stops the step without notifying the
 * parent.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLAtomicStep;

public class AtomicActor extends AbstractActor implements MoPLController, ErrorRaiser {

	private static final long serialVersionUID = 1L;
	/**
	 * Sender of the Start message; outbox data, End and errors all go to it.
	 */
	private ActorRef<SignedMessage> theParent;
	/**
	 * Non-null only from Start until the step ends or raises an error; putMessages and sendError
	 * rely on it.
	 */
	protected MessageBox theOutbox;
	private final MoPLAtomicStep theStep;
	
	{
		theParent = null;
		theOutbox = null;
	}

	public AtomicActor(MoPLAtomicStep step, DynamicMoPLContext context) {
		super(step, context);
		this.theStep = step;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Void doRun() throws InterruptedException, SuspendExecution {
		MoPLSystem.log(MoPLSystem.LogTopic.Creation, "Actor for '"+this.getStepName()+"' is created.");
		main_loop: for (;;) {
			SignedMessage data = receive();
			monitor(data);
			if (MessageFactory.StartMessage.equals(data.getMessage())) {
				// PROCEED: Start the pipeline
				
				// set up environment for this step:
				theParent = data.getSender();
				theOutbox = new MessageBox();
				theStep.start();
			} else if (data.getMessage() instanceof PayloadMessage) {
				PayloadMessage pm = (PayloadMessage) data.getMessage();
				// True means the step has what it needs and finishes; false keeps the actor
				// waiting for more payloads.
				if (theStep.handleMessage(this, pm.getTarget().getBoxName(), pm.getPayload())) {
					// Distribute outbox to the targets and outgoings of the step
					distributeOutbox(theOutbox, theParent);

					// Object cleanup before killing the actor
					this.theOutbox = null;
					// Finish the step
					theStep.stop();
					// Notify Parent of termination:
					theParent.send(new SignedMessage(self(), MessageFactory.EndMessage));

					break main_loop;
				}
			} else if (MessageFactory.TerminateMessage.equals(data.getMessage())) {
				// Terminate
				
				// Object cleanup before killing the actor
				this.theOutbox = null;
				// Finish the step
				theStep.stop();

				break;
			} else {
				unhandled(data);
			}
		}

		return null;
	}

	@Override
	public void putMessages(String outboxName, MoPLMessage messages) {
		theOutbox.add(outboxName, new SignedMoPLMessage(new Address(getStepName(), outboxName), messages));
	}

	@Override
	public void putMessage(String outboxName, MessageChunk item) {
		putMessages(outboxName, new MoPLMessage(item));
	}

	/**
	 * Unlike raiseError, the error becomes ordinary data in the named outbox, wrapped as an
	 * ExceptionMessage, and the step keeps running.
	 */
	@Override
	public void sendError(String outboxName, MoPLRuntimeException error) {
		theOutbox.add(outboxName, 
				new SignedMoPLMessage(
						new Address(getStepName(), outboxName), 
						new MoPLMessage(new ExceptionMessage(error))));
	}

	/**
	 * Sends the error straight to the parent and stops the step; it does not leave the receive
	 * loop by itself.
	 */
	@Override
	public void raiseError(MoPLRuntimeException e) throws SuspendExecution {
		// Object cleanup
		this.theOutbox = null;
		// Finish the step
		theStep.stop();
		// Notify Parent of the error:
		theParent.send(new SignedMessage(self(), new ExceptionMessage(e)));
	}

	public DynamicMoPLContext getDynamicContext() {
		return super.getDynamicContext();
	}

	public String getStepName() {
		return theStep.getStepName();
	}

}
