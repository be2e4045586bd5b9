/*
 * Runs a top-level pipeline as an actor and hands its result to a blocking caller. getMessageBox
 * spawns the actor, sends it a StartMessage and waits for doRun to end. doRun starts the
 * subpipeline, feeds it the initial inbox and collects outbox payloads until no child runs and
 * checkOutbox accepts the outbox, or until a terminate or exception message arrives. An exception
 * is kept in theException and rethrown to the caller; otherwise the collected outbox becomes the
 * result box.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLPipeline;

import java.util.concurrent.ExecutionException;

public class PipelineActor extends AbstractCompoundActor {

	private static final long serialVersionUID = 1L;

	private final MessageBox theInbox;
	private MessageBox theOutbox = null;
	private MessageBox theResultBox = null;

	private MoPLRuntimeException theException = null;

	PipelineActor(MoPLPipeline thePipeline, MessageBox initialMessageBox, DynamicMoPLContext context) {
		super(thePipeline, context);
		this.theInbox = initialMessageBox;
	}

	public MessageBox getMessageBox() throws SuspendExecution, InterruptedException, ExecutionException,
			MoPLRuntimeException {
		ActorRef<SignedMessage> p = spawn();
		p.send(new SignedMessage(MessageFactory.StartMessage));
		// Blocks until doRun returns, so theException and theOutbox are settled before they are
		// read below.
		super.get();
		if (theException != null) {
			throw theException;
		}
		this.makeResultBox();
		return theResultBox;
	}

	MessageBox getOutbox() {
		if (this.theResultBox == null) {
			this.makeResultBox();
		}
		return this.theResultBox;
	}

	private void makeResultBox() {
		this.theResultBox = new MessageBox();
		for (String outbox : this.getStep().getKnownOutboxes()) {
			// Each known outbox is read through its recipe and signed with the anonymous address.
			this.theResultBox.add(outbox, new SignedMoPLMessage(Address.Anonymous, this.theOutbox.getMessages(outbox, this
					.getStep().getRecipe(outbox))));
		}
		// Releases the raw outbox; a second build would find it null, which is why getOutbox
		// builds only when theResultBox is missing.
		this.theOutbox = null;
	}
	
	MoPLRuntimeException getException() {
		return theException;
	}

	@Override
	protected Void doRun() throws InterruptedException, SuspendExecution {
		MoPLSystem.log(MoPLSystem.LogTopic.Creation, "Pipeline '" + this.getStepName() + "' is created.");
		while (true) {
			SignedMessage m = receive();
			if (MessageFactory.StartMessage.equals(m.getMessage())) {
				this.theResultBox = null;
				this.theOutbox = new MessageBox();
				super.startSubpipeline();
				// The children must exist before the initial inbox is distributed to them.
				super.distributeInbox(theInbox);
			} else if (MessageFactory.TerminateMessage.equals(m.getMessage())) {
				this.terminateChildren();
				break;
			} else if (MessageFactory.EndMessage.equals(m.getMessage())) {
				super.markEndedChild(m);
				if (super.nomoreChildrenRunning()) {
					// If checkOutbox rejects the outbox, the actor keeps running and waits for
					// further payloads or messages.
					if (checkOutbox(theOutbox)) {
						MoPLSystem.log(MoPLSystem.LogTopic.Start_Finish, "Pipeline '" + this.getStepName() + "' has terminated");
						break;
					}
				}
			} else if (m.getMessage() instanceof ExceptionMessage) {
				this.theException = ((ExceptionMessage)m.getMessage()).getException();
				this.terminateChildren();
				MoPLSystem.log(MoPLSystem.LogTopic.Start_Finish, "Pipeline '" + this.getStepName()
						+ "' has terminated with exception.");
				break;
			} else if (m.getMessage() instanceof PayloadMessage) {
				handlePayloadMessage((PayloadMessage) m.getMessage());
			} else {
				unhandled(m);
			}
		}
		return null;
	}

	private void handlePayloadMessage(PayloadMessage message) throws SuspendExecution {
		// toInbox payloads have no case here and are ignored.
		switch (message.getDirection()) {
		case toSibling:
			super.deliverToChild(message);
			break;
		case toOutbox:
			this.theOutbox.add(message.getTarget().getBoxName(), message.getPayload());
			break;
		}
	}
}
