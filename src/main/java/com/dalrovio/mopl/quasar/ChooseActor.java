/*
 * Buffers incoming messages per when clause until the expected count is reached, then picks a
 * branch, spawns its actor and forwards that clause's inbox to it. doRun is one receive loop. A
 * start message records the parent and creates clauseInboxes, inbox payloads fill them, and outbox
 * payloads collect in theOutbox. An end message triggers checkOutbox and sends every known outbox
 * to the parent. The loop ends on end, terminate or any exception, and finish then drops the
 * parent, the clause inboxes and the outbox.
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
import com.dalrovio.mopl.steps.MoPLChooseStep;
import com.dalrovio.mopl.steps.MoPLCompoundStep;

import java.util.HashMap;

/**
 * Evaluates when clauses in order and runs the first whose !!booleanSelector is true, else the
 * otherwise branch; terminate goes on to the chosen branch and errors are relayed to the parent.
 */
public class ChooseActor extends AbstractActor implements ErrorRaiser {
	private static final long serialVersionUID = 1L;
	private final MoPLChooseStep theStep;
	private ActorRef<SignedMessage> theParent = null;
	private ActorRef<SignedMessage> selectedActor = null;
	/**
	 * Keyed by clause step name; each value holds that clause's boxes, including its
	 * !!booleanSelector result. It is set to null once a branch has been started.
	 */
	private HashMap<String, MessageBox> clauseInboxes = null;
	private MessageBox theOutbox = null;
	/**
	 * Counts toInbox payloads and is not reset by finish.
	 */
	private int receivedMessages = 0;

	public ChooseActor( MoPLChooseStep theStep, DynamicMoPLContext dynamicContext ) {
		super( theStep, dynamicContext );
		this.theStep = theStep;
	}

	/**
	 * selectedActor and receivedMessages keep their values.
	 */
	private void finish(){
		theParent = null;
		clauseInboxes = null;
		theOutbox = null;
	}

	@Override
	public void raiseError(MoPLRuntimeException ex) throws SuspendExecution {
		ExceptionMessage exmsg = new ExceptionMessage(ex);
		theParent.send(new SignedMessage(this.self(), exmsg));
		finish();
	}

	@Override
	protected Void doRun() throws InterruptedException, SuspendExecution {
		while (true) {
			SignedMessage msg = receive();
			monitor(msg);

			if (MessageFactory.StartMessage.equals(msg.getMessage())) {
				theParent = msg.getSender();
				clauseInboxes = new HashMap<>();
				MoPLMessage staticMessage = theStep.getStaticMessage("Q{}message");
				if (staticMessage != null){
					runStartupHook( staticMessage );
				}
				// With no expected inputs the branch is chosen at once; otherwise startIt waits
				// for the last inbox payload.
				if( theStep.getExpectedMessages() == 0 ){
					startIt();
				}
			} else if (MessageFactory.TerminateMessage.equals(msg.getMessage())) {
				if (selectedActor != null) {
					selectedActor.send(new SignedMessage(self(), MessageFactory.TerminateMessage));
				}
				finish();
				break;
			} else if (MessageFactory.EndMessage.equals(msg.getMessage())) {
				// If checkOutbox rejects the collected outbox, the end message is dropped and the
				// loop keeps waiting.
				if (!checkOutbox( theOutbox )) {
					continue;
				}
				distributeOutbox();
				theParent.send(new SignedMessage(self(), MessageFactory.EndMessage));
				finish();
				break;
			} else if (msg.getMessage() instanceof ExceptionMessage ) {
				theParent.send(msg);
				finish();
				break;
			} else if (msg.getMessage() instanceof PayloadMessage) {
				PayloadMessage payloadMsg = (PayloadMessage) msg.getMessage();
				// An exception payload is relayed to the parent at once unless its box name ends
				// in -!!booleanSelector. Those are stored in the clause inbox instead, so startIt
				// raises them in clause order.
				if (payloadMsg.getPayload().getMessage().first() instanceof ExceptionMessage
					&& !payloadMsg.getTarget().getBoxName().endsWith("-!!booleanSelector")) {
					theParent.send(new SignedMessage(self(), (ExceptionMessage) payloadMsg.getPayload().getMessage().first()));
					finish();
					break;
				} else {
					if (payloadMsg.getDirection() == PayloadMessage.Direction.toInbox) {
						receivedMessages++;
						handleIncomingMessage(payloadMsg);
						// Example: with getExpectedMessages returning 3, the third inbox payload
						// triggers startIt.
						if( receivedMessages >= theStep.getExpectedMessages() ){
							startIt();
						}
					} else if (payloadMsg.getDirection() == PayloadMessage.Direction.toOutbox) {
						if (theOutbox == null) {
							theOutbox = new MessageBox();
						}
						theOutbox.add(payloadMsg.getTarget().getBoxName(),
								payloadMsg.getPayload());
					} else {
						unhandled(msg);
					}
				}
			} else {
				unhandled(msg);
			}
		}
		return null;
	}

	private void runStartupHook(MoPLMessage staticMessage) {
		MessageBox mb = new MessageBox();
		mb.add("Q{}message", new SignedMoPLMessage(
				new Address(getStepName(), "" ),
				staticMessage));
		processStartupHooks(mb, this);
	}

	private void startIt() throws SuspendExecution{
		MoPLCompoundStep selectedChoose = null;
		boolean caughtExceptions = false;
		// The loop stops at the first clause whose first chunk is an exception or true, so later
		// clauses are not examined. Example: A false, B true, C true selects B.
		for (int i = 0; i < theStep.getNumberOfWhens()
				&& selectedChoose == null; ++i) {
			MoPLCompoundStep whenStep = theStep.getWhen(i);
			// Each clause needs an entry in clauseInboxes holding a !!booleanSelector box by this
			// point.
			MoPLMessage clauseResults = clauseInboxes.get(whenStep.getStepName())
					.getMessages("!!booleanSelector");
			if (clauseResults.first() instanceof ExceptionMessage) {
				selectedChoose = whenStep;
				caughtExceptions = true;
				// The exception goes to this actor's own mailbox, so doRun relays it to the parent
				// on a later receive, and no branch is spawned.
				self().send(new SignedMessage(this.self(),
						(ExceptionMessage) clauseResults.first()));
			} else if (clauseResults.first().isTrue()) {
				selectedChoose = whenStep;
			}
		}
		if (!caughtExceptions) {
			if (selectedChoose == null) {
				selectedChoose = theStep.getOtherwise();
			}
			if (selectedChoose == null) {
				// With no matching clause and no otherwise branch, a self-sent end message sends
				// doRun down its normal end path.
				self().send(
						new SignedMessage(this.self(),
								MessageFactory.EndMessage));
			} else {
				selectedActor = createActor(selectedChoose, getDynamicContext()).spawn();
				selectedActor.send(new SignedMessage(this.self(),
						MessageFactory.StartMessage));
				// WARNING: Deliver methods only add messages to the recipients
				// inboxes and exit
				distributeInbox(selectedActor, selectedChoose,
						clauseInboxes.get(selectedChoose.getStepName()));
				clauseInboxes = null;
			}
		}
	}

	/**
	 * For each box in the clause inbox, sends one toSibling payload per incoming address the
	 * branch maps to that box, signed with this step's name and the box name. The box is emptied
	 * afterwards.
	 */
	private void distributeInbox(ActorRef<SignedMessage> destination, MoPLCompoundStep selectedChoose, MessageBox ibox) throws SuspendExecution{
		if( ibox != null ){
			for (String source : ibox.getBoxNames()) {
				for (Address adr : selectedChoose.getIncomings(source)) {
					destination
						.send( new SignedMessage( this.self(), new PayloadMessage(PayloadMessage.Direction.toSibling, adr,new SignedMoPLMessage(new Address(getStepName(), source), ibox.getMessages(source)))));
				}
			}
			ibox.clear();
		}
	}

	private void handleIncomingMessage(PayloadMessage payloadMsg) throws SuspendExecution {
		// A Q{}message box runs startup hooks at once and is stored in no clause inbox.
		if( payloadMsg.getTarget().getBoxName().equals("Q{}message") ){
			runStartupHook( payloadMsg.getPayload().getMessage());
		} else {
			// One payload may be copied into several clause inboxes, because each incoming address
			// names a clause step and a box within it. A clause's MessageBox is created on its
			// first message.
			for( Address adr :  theStep.getIncomings(payloadMsg.getTarget().getBoxName())){
				MessageBox inbox = clauseInboxes.get(adr.getStepName());
				if(inbox == null){
					MessageBox ibox = new MessageBox();
					ibox.add(adr.getBoxName(), payloadMsg.getPayload());
					clauseInboxes.put(adr.getStepName(), ibox);
				} else {
					inbox.add( adr.getBoxName(), payloadMsg.getPayload() );
				}
			}
		}
	}

	/**
	 * Every known outbox is sent, carrying EmptyMessageSequence when nothing was written to it. It
	 * goes toSibling for each target and toOutbox for each outgoing address, so the parent can
	 * route it either to siblings or to its own outbox.
	 */
	private void distributeOutbox() throws SuspendExecution {
		for (String outbox_name : theStep.getKnownOutboxes()) {
			MoPLMessage msg = MoPLMessage.EmptyMessageSequence;
			if( theOutbox != null ){
				if (theOutbox.hasMessageBox(outbox_name)) {
					msg = theOutbox.getMessages(outbox_name);
				}
			}

			for (Address adr : theStep.getTargets(outbox_name)) {
				theParent.send(new SignedMessage(this.self(),
						new PayloadMessage(PayloadMessage.Direction.toSibling,
								adr, new SignedMoPLMessage(new Address(
										theStep.getStepName(), outbox_name),
										msg))));
			}

			for (Address adr : theStep.getOutgoings(outbox_name)) {
				theParent.send(new SignedMessage(this.self(),
						new PayloadMessage(PayloadMessage.Direction.toOutbox,
								adr, new SignedMoPLMessage(new Address(
										theStep.getStepName(), outbox_name),
										msg))));
			}
		}
	}
}
