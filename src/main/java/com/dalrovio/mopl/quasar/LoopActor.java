/*
 * Runs a compound step once per chunk of its anonymous input, one iteration after another. Inbox
 * payloads are buffered until the expected count arrives. activate then splits the anonymous input
 * into chunks, and nextLoop puts each chunk in a "current" box, starts a fresh subpipeline with a
 * numbered dynamic context and re-sends the inbox to it through this actor's own mailbox. Each
 * EndMessage that leaves no child running moves the iteration's outbox into a general outbox.
 * After the last iteration that outbox goes to the parent, followed by an EndMessage. Terminate
 * and exception messages stop the children and reset state through finish.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLCompoundStep;

import java.util.Iterator;

public class LoopActor extends AbstractCompoundActor implements ErrorRaiser {

	private static final long serialVersionUID = 1L;

	private final MoPLCompoundStep theStep;
	private final Address theCurrentBoxAddress;
	/**
	 * Sender address stamped on each iteration's result when it is copied from the loop outbox
	 * into the general outbox.
	 */
	private final Address theRedispatchSender;	

	/**
	 * When set, a separator message follows each iteration's result in every general outbox box,
	 * so later readers can tell iterations apart.
	 */
	private final boolean useMarkChunk;
	private ActorRef<SignedMessage> theParent = null;
	/**
	 * Buffered input; boxes other than "current" stay here and are re-sent to every iteration.
	 */
	private MessageBox theInbox = null;
	private MessageBox theGeneralOutbox = null;
	/**
	 * Collects outbox payloads of the running iteration only; it is cleared each time its content
	 * is merged into theGeneralOutbox.
	 */
	private MessageBox theLoopOutbox = null;
	private int theReceivedMessages = 0;

	/**
	 * True until activate runs; while set, inbox payloads are buffered and counted instead of
	 * being forwarded to children.
	 */
	private boolean waitingMode = true;
	private int iterationSize = 1;
	/**
	 * 1-based position passed with iterationSize to each iteration's dynamic context; for three
	 * chunks the contexts get (1,3), (2,3) and (3,3).
	 */
	private int iterationPosition = 1;
	private Iterator<MessageChunk> iterator = null;

	/**
	 * Set only when at least one iteration exists; while false, an EndMessage can finish the loop
	 * even if distributeLoopOutbox returns false.
	 */
	private boolean checkOutput = false;

	public LoopActor(MoPLCompoundStep theStep, DynamicMoPLContext context, boolean useMarkChunk) {
		super(theStep, context);
		this.theStep = theStep;
		this.theCurrentBoxAddress = new Address(this.theStep.getStepName(), "current");
		this.theRedispatchSender = new Address(this.theStep.getStepName(), "Inner-Outer-Dispatcher");
		this.useMarkChunk = useMarkChunk;
	}

	@Override
	void finish() {
		// Drops the boxes and parent and restores buffering mode before the superclass cleanup
		// runs.
		this.theParent = null;
		this.theInbox = null;
		this.theGeneralOutbox = null;
		this.theLoopOutbox = null;
		this.theReceivedMessages = 0;
		this.waitingMode = true;
		this.iterator = null;
		super.finish();
	}

	@Override
	public void raiseError(MoPLRuntimeException e) throws SuspendExecution {
		ExceptionMessage message = new ExceptionMessage(e);
		// The error must reach the parent before finish runs, because finish sets theParent to
		// null.
		this.theParent.send(new SignedMessage(self(), message));
		this.finish();
	}

	@Override
	protected Void doRun() throws InterruptedException, SuspendExecution {
		while (true) {
			SignedMessage m = receive();
			monitor(m);
			if (MessageFactory.StartMessage.equals(m.getMessage())) {
				this.theParent = m.getSender();
				this.theInbox = new MessageBox();
				this.theGeneralOutbox = new MessageBox();
				this.theLoopOutbox = new MessageBox();
			} else if (m.getMessage() instanceof PayloadMessage) {
				handlePayloadMessage((PayloadMessage) m.getMessage());
				// Activation happens once, because activate sets waitingMode to false; later
				// payloads are only routed.
				if (this.waitingMode && this.theReceivedMessages >= this.theStep.getExpectedMessages()) {
					// A static message configured on the step, when present, is added to the inbox
					// under Q{}message before the startup hooks see the inbox.
					MoPLMessage message = this.theStep.getStaticMessage("Q{}message");
					if (message != null) {
						this.theInbox.add("Q{}message",
								new SignedMoPLMessage(new Address(this.getStepName(), ""), message));
					}
					this.processStartupHooks(this.theInbox, this);
					activate();
				}
			} else if (MessageFactory.TerminateMessage.equals(m.getMessage())) {
				this.terminateChildren();
				this.finish();
				break;
			} else if (m.getMessage() instanceof ExceptionMessage) {
				this.theParent.send(m);
				this.terminateChildren();
				this.finish();
				break;
			} else if (MessageFactory.EndMessage.equals(m.getMessage())) {
				super.markEndedChild(m);
				// Short-circuit evaluation means distributeLoopOutbox runs only once the last
				// child has ended; if it returns false while checkOutput is set, the actor keeps
				// waiting for further messages.
				if (super.nomoreChildrenRunning() && (distributeLoopOutbox() || !this.checkOutput)) {
					if (this.iterator.hasNext()) {
						nextLoop();
					} else {
						// here we finished
						distributeOutbox(this.theGeneralOutbox, theParent);
						this.theParent.send(new SignedMessage(self(), MessageFactory.EndMessage));
						this.finish();
						break;
					}
				}
			} else {
				unhandled(m);
			}
		}
		return null;
	}

	/**
	 * Sends each known outbox's collected content to the given end point, once per sibling target
	 * and once per outgoing port, each payload signed with this step's name and the box name.
	 */
	@Override
	void distributeOutbox(MessageBox outbox, ActorRef<SignedMessage> endPoint) throws SuspendExecution {
		for (String box : this.theStep.getKnownOutboxes()) {
			MoPLMessage message = outbox.getMessages(box, AddressList.EmptyAddressList);
			for (Address target : this.getStep().getTargets(box)) {
				endPoint.send(new SignedMessage(self(),
						new PayloadMessage(PayloadMessage.Direction.toSibling, target,
								new SignedMoPLMessage(new Address(this.getStepName(), box), message))));

			}
			for (Address target : this.getStep().getOutgoings(box)) {
				endPoint.send(new SignedMessage(self(),
						new PayloadMessage(PayloadMessage.Direction.toOutbox, target,
								new SignedMoPLMessage(new Address(this.getStepName(), box), message))));
			}
		}

	}

	/**
	 * Once checkOutbox accepts the loop outbox, each known box's content, shaped by that box's
	 * recipe, is appended to the general outbox. The loop outbox is then cleared for the next
	 * iteration. Returns whether this happened.
	 */
	private boolean distributeLoopOutbox() throws SuspendExecution {
		if (checkOutbox(this.theLoopOutbox)) {
			for (String boxname : this.theStep.getKnownOutboxes()) {
				MoPLMessage message = this.theLoopOutbox.getMessages(boxname, this.theStep.getRecipe(boxname));
				this.theGeneralOutbox.add(boxname, new SignedMoPLMessage(this.theRedispatchSender, message));
				if (this.useMarkChunk) {
					this.theGeneralOutbox.add(boxname, new SignedMoPLMessage(this.theRedispatchSender,
							MoPLMessage.SeparatorMessage));
				}
			}
			this.theLoopOutbox.clear();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the anonymous input through its recipe, records its size for numbering, and removes it
	 * so it is not re-sent to the iterations.
	 */
	private void activate() throws SuspendExecution {
		MoPLMessage iterationInput = this.theInbox.getMessages("!anonymous-in",
				this.theStep.getRecipe("!anonymous-in"));
		this.iterationSize = iterationInput.size();
		this.iterator = iterationInput.iterator();
		this.theInbox.removeMessageBox("!anonymous-in");
		this.waitingMode = false;
		// With no chunks, a self-sent EndMessage drives the normal end path, so an empty loop
		// still reports an EndMessage to its parent.
		if (this.iterator.hasNext()) {
			this.checkOutput = true;
			nextLoop();
		} else {
			// special-case: no iteration, fire end message
			self().send(new SignedMessage(self(), MessageFactory.EndMessage));
		}
	}

	/**
	 * Starts one iteration from the next chunk; it needs the iterator to have a next element.
	 */
	private void nextLoop() throws SuspendExecution {
		this.theInbox.add("current", new SignedMoPLMessage(this.theCurrentBoxAddress, new MoPLMessage(
				this.iterator.next())));
		// The subpipeline starts before the inbox is sent. The self-sent payloads then reach the
		// new children via handlePayloadMessage, because waitingMode is already false.
		super.startSubpipeline(this.getDynamicContext().newInstance(this.iterationPosition++, this.iterationSize));
		// distribute inbox
		for (String boxname : this.theInbox.getBoxNames()) {
			for (Address target : this.theStep.getIncomings(boxname)) {
				self().send(
						new SignedMessage(self(), new PayloadMessage(PayloadMessage.Direction.toInbox, target,
								new SignedMoPLMessage(new Address(this.getStepName(), boxname), this.theInbox
										.getMessages(boxname)))));
			}
		}
		// Only the per-iteration chunk is dropped; the other inbox boxes stay for the next
		// iteration.
		this.theInbox.removeMessageBox("current");
	}

	/**
	 * Routes a payload by direction: inbox payloads are buffered while waiting and forwarded
	 * otherwise, sibling payloads go to the children, and outbox payloads are collected for the
	 * current iteration.
	 */
	private void handlePayloadMessage(PayloadMessage message) throws SuspendExecution {
		switch (message.getDirection()) {
		case toInbox:
			if (this.waitingMode) {
				this.theInbox.add(message.getTarget().getBoxName(), message.getPayload());
				this.theReceivedMessages++;
			} else {
				super.deliverToChild(message);
			}
			break;
		case toSibling:
			super.deliverToChild(message);
			break;
		case toOutbox:
			this.theLoopOutbox.add(message.getTarget().getBoxName(), message.getPayload());
			break;
		}
	}
}
