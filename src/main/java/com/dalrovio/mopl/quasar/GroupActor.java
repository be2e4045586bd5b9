/*
 * Runs a group step's subpipeline through AbstractCompoundActor, routing payloads into child
 * actors and collecting their outputs. A start message records the parent, runs the static
 * Q{}message startup hook and starts the subpipeline. End messages from children are recorded
 * until none is running; shutDown then checks and distributes the outbox and reports end. Inbox
 * payloads are either forwarded one at a time, when the step handles messages transparently, or
 * buffered until the expected count arrives and then delivered together. Exceptions and terminate
 * stop the children and end the loop.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLGroupStep;

public class GroupActor extends AbstractCompoundActor implements ErrorRaiser {
	private static final long serialVersionUID = 1L;
	private ActorRef<SignedMessage> theParent = null;
	private MessageBox theOutbox = null;
	private MessageBox theInbox = null;
	/**
	 * Fixed at construction from the step. It chooses between per-message forwarding and buffered
	 * delivery in handlePayloadMessage.
	 */
	private final boolean deliverMessagesTransparent;
	/**
	 * When set, forwarded payloads are re-signed with this group's name and the target box instead
	 * of keeping their original sender.
	 */
	private final boolean recipesDetoured;

	private int receivedMessages = 0;

	public GroupActor( MoPLGroupStep theStep, DynamicMoPLContext dynamicContext ) {
		super( theStep, dynamicContext );
		deliverMessagesTransparent = theStep.handleMessagesTransparent();
		recipesDetoured = theStep.hasDetouredMessages();
	}

	@Override
	void finish(){
		theParent = null;
		theOutbox = null;
		theInbox = null;
		// Resets the buffered-input count along with this class's per-run state before the
		// superclass clears its own.
		receivedMessages = 0;
		super.finish();
	}

	@Override
	protected Void doRun() throws InterruptedException, SuspendExecution {
		while (true) {
			SignedMessage msg = receive();
			monitor(msg);
			if (MessageFactory.StartMessage.equals(msg.getMessage())) {
				theParent = msg.getSender();
				theOutbox = new MessageBox();
				MoPLMessage staticMessage = theStep.getStaticMessage("Q{}message");
				if (staticMessage != null){
					processStartupMessage(new SignedMoPLMessage(new Address(getStepName(), "" ),staticMessage));
				}
				super.startSubpipeline();
			} else if (msg.getMessage() instanceof PayloadMessage) {
				handlePayloadMessage( (PayloadMessage) msg.getMessage() );
			} else if (MessageFactory.EndMessage.equals(msg.getMessage())) {
				super.markEndedChild( msg );
				// An end message that leaves children running is only recorded. After the last
				// child ends, a rejected outbox keeps the loop going.
				if( super.nomoreChildrenRunning() ){
					if( shutDown() ){
						break;
					}
				}
			} else if( msg.getMessage() instanceof ExceptionMessage ) {
				// A child's exception is passed to the parent unchanged before the children are
				// stopped.
				theParent.send(msg);
				super.terminateChildren();
				theOutbox = null;
				theParent = null;
				break;
			} else if (MessageFactory.TerminateMessage.equals(msg
					.getMessage())) {
				terminateChildren();
				theOutbox = null;
				theParent = null;
				break;
			} else {
				unhandled(msg);
			}
		}
		return null;
	}

	private void processStartupMessage(SignedMoPLMessage processStartupMessage) {
		MessageBox inbox = new MessageBox();
		inbox.add("Q{}message", processStartupMessage);
		processStartupHooks(inbox, this);
	}

	private boolean shutDown() throws SuspendExecution {
		// Returns false without sending anything when checkOutbox rejects the outbox, so doRun
		// waits for further messages.
		if( checkOutbox( theOutbox )){
			distributeOutbox(theOutbox, theParent);
			theParent.send(new SignedMessage(this.self(),
					MessageFactory.EndMessage));
			finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void raiseError(MoPLRuntimeException ex) throws SuspendExecution {
		ExceptionMessage exmsg = new ExceptionMessage(ex);
		theParent.send(new SignedMessage(this.self(), exmsg));
		finish();
	}

	private void handlePayloadMessage( PayloadMessage payloadMsg ) throws SuspendExecution {
		if( payloadMsg.getDirection() == PayloadMessage.Direction.toInbox ) {
			if( deliverMessagesTransparent ){
				if( payloadMsg.getTarget().getBoxName().equals("Q{}message")){
					processStartupMessage( payloadMsg.getPayload() );
				} else {
					for (Address adr : theStep.getIncomings(payloadMsg.getTarget().getBoxName())) {
						// Example: a box with two incoming addresses yields two child deliveries,
						// each detoured to its own address.
						if(recipesDetoured){
							super.deliverToChild( payloadMsg.detour(adr, new Address( getStepName(), payloadMsg.getTarget().getBoxName())));
						} else {
							super.deliverToChild( payloadMsg.detour(adr, payloadMsg.getPayload().getSender()));
						}
					}
				}
			} else {
				// Handle the input
				if (theInbox == null) {
					theInbox = new MessageBox();
				}
				theInbox.add(payloadMsg.getTarget().getBoxName(),
						payloadMsg.getPayload());
				++receivedMessages;
				// Example: with 2 expected messages, the first payload is only stored. The second
				// runs the startup hooks, delivers every stored box to each of its incoming
				// addresses, and clears the buffer.
				if (receivedMessages >= getStep().getExpectedMessages()) {
					// Add this group run to the hooks block
					processStartupHooks(theInbox, this);
					for( String boxname: theInbox.getBoxNames() ){
						MoPLMessage message = theInbox.getMessages(boxname);
						for( Address adr: theStep.getIncomings(boxname) ){
							super.deliverToChild( new PayloadMessage(PayloadMessage.Direction.toInbox, adr, new SignedMoPLMessage(adr, message)));
						}
					}
					theInbox.clear();
				}
			}
		} else if( payloadMsg.getDirection() == PayloadMessage.Direction.toSibling ){
			// toSibling payloads go to deliverToChild unchanged. Every other non-inbox direction
			// reaches the else branch and is added to theOutbox, which exists only after a start
			// message.
			super.deliverToChild( payloadMsg );
		} else {
			// Handle the output
			theOutbox.add(payloadMsg.getTarget().getBoxName(),
					payloadMsg.getPayload());
		}
	}
}
