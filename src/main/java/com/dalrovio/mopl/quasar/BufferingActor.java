/*
 * Actor for steps that need all their input before running. It collects inbox payloads until their
 * count reaches the step's expected number, then calls the subclass's startIt. Exception chunks
 * arriving as data are either kept in the inbox or, when the step does not handle errors, the
 * first one is held back. That error is then raised to the parent instead of running the step.
 * After a run, shutDown sends the outbox via the parent and then End, unless an error was raised
 * in the meantime.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLSimpleStep;

public abstract class BufferingActor extends AbstractActor implements ErrorRaiser {
	
	private static final long serialVersionUID = 1L;
	private int receivedMessages;
	protected ActorRef<SignedMessage> theParent;
	protected MessageBox theInbox;
	protected MessageBox theOutbox;
	/**
	 * Set by raiseError, including when startIt raises one, so the loop skips the normal shutdown.
	 */
	protected boolean errorRaised;
	private ExceptionMessage theBufferedException;
	/**
	 * Whether exception chunks are stored in the inbox as normal data.
	 */
	private Boolean exposeError;
	
	{
		receivedMessages = 0;
		theParent = null;
		theInbox = null;
		theOutbox = null;
		errorRaised = false;
		theBufferedException = null;
		exposeError = null;
	}
	
	public BufferingActor(MoPLSimpleStep step, DynamicMoPLContext context, boolean allowHandleErrorMessages) {
		super(step, context);
		this.exposeError = allowHandleErrorMessages;
	}
	
	/**
	 * Only a final shot resets the state; finish(false) just logs.
	 */
	void finish(boolean finalShot) {
		MoPLSystem.log(MoPLSystem.LogTopic.Start_Finish, "Closing "+this.getStepName()+" ["+toString()+"]");
		if (finalShot) {
			receivedMessages = 0;
			theParent = null;
			theOutbox = null;
			theInbox = null;
			exposeError = null;
			theBufferedException = null;
		}
	}

	@Override
	protected Void doRun() throws InterruptedException, SuspendExecution {
		MoPLSystem.log(MoPLSystem.LogTopic.Creation, "Actor for '"+this.getStepName()+"' is created.");
		for (;;) {
			SignedMessage data = receive();
			monitor(data);
			if (MessageFactory.StartMessage.equals(data.getMessage())) {
				// Receive the parent
				theParent = data.getSender();
				// Create a new, empty inbox and outbox
				theInbox = new MessageBox();
				theOutbox = new MessageBox();
				// and check if we have received all messages
				if (checkRun()) {
					if (! errorRaised)
						shutDown();
					else
						errorRaised = false;
					return null;
				}
			} else if (MessageFactory.TerminateMessage.equals(data.getMessage())) {
				finish(true);
				return null;
			} else if (data.getMessage() instanceof PayloadMessage) {
				handlePayloadMessage((PayloadMessage) data.getMessage());
				
				// Exceptions from running or shutting down are printed and raised to the parent as
				// an error, which ends the actor.
				try {
					if (checkRun()) {
						if (! errorRaised)
							shutDown();
						else
							errorRaised = false;
						return null;
					}
				} catch (Exception e){
					e.printStackTrace();
					raiseError(new ExceptionMessage(e.toString()));
					return null;
				}
			} else {
				unhandled(data);
			}
		}
	}

	private void shutDown() throws SuspendExecution {
		// Distribute outbox to the targets and outgoings of the step
		distributeOutbox(theOutbox, theParent);
		// Notify Parent of termination:
		theParent.send(new SignedMessage(self(), MessageFactory.EndMessage));
		finish(true);
	}

	private void handlePayloadMessage(PayloadMessage data) {
		switch (data.getDirection()) {
		case toInbox:
			SignedMoPLMessage msg = data.getPayload();
			// Example with errors not exposed and two expected messages: a data payload brings the
			// count to 1. An exception payload is then buffered and brings it to 2, so checkRun
			// raises that exception instead of starting. Later exceptions are counted but dropped.
			if (exposeError 
					|| !(msg.getMessage().first() instanceof ExceptionMessage)) {
				// Either the module explicitly handles errors, or the payload does not contain an error
				// Keep it in the inbox:
				theInbox.add(data.getTarget().getBoxName(), msg);					
			} else {
				if (theBufferedException == null) {
					theBufferedException = (ExceptionMessage) msg.getMessage().first();
				}					
			}
			receivedMessages++;
			break;
		// Payloads bound for siblings or outboxes are neither stored nor counted.
		default:
			// We just receive messages we are interested in.
			break;
		}
	}

	private boolean checkRun() throws SuspendExecution {
		if (receivedMessages >= this.getStep().getExpectedMessages()) {
			if (theBufferedException == null) {
				startIt();
			} else {
				raiseError(theBufferedException);
			}
			return true;
		}
		return false;
	}
	
	public abstract void startIt() throws SuspendExecution;
	
	/**
	 * Before Start the parent is unknown and nothing is sent, but the error flag is still set.
	 */
	public void raiseError(ExceptionMessage error) throws SuspendExecution {
		if (theParent != null)
			theParent.send(new SignedMessage(this.self(), error));
		this.errorRaised = true;
		finish(false);
	}

	@Override
	public void raiseError(MoPLRuntimeException e) throws SuspendExecution {
		raiseError(new ExceptionMessage(e));		
	}

}
