/*
 * Runs one sequence per chunk of a loop step's anonymous input, all at the same time. Inbox
 * payloads are buffered until the expected count arrives. activate then spawns a SequenceActor for
 * each chunk, starts it and sends it the inbox with that chunk in the "current" box. Sequences
 * forward their outbox payloads as SequenceDataMessages tagged with their position and report
 * completion with a ChildTerminationMessage. When the running count drops to zero, the
 * per-position outboxes are merged in position order and sent to the parent, followed by an
 * EndMessage.
 */
package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ActorMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLLoopStep;

public class ParallelActor extends AbstractActor {

	private static final long serialVersionUID = 1L;

	private final MoPLLoopStep theStep;
	private final Address theCurrentBoxAddress;
	private MessageBox theInbox = null;
	/**
	 * Count of buffered toInbox payloads, compared with the step's expected message count.
	 */
	private int thereceivedMessages = 0;
	private ActorRef<SignedMessage> theParent = null;
	/**
	 * Sequences still running; set from the chunk count in activate and decremented for each
	 * ChildTerminationMessage.
	 */
	private int theRunningSequences = 0;
	/**
	 * One outbox per sequence, indexed by position, so results keep input order whatever order the
	 * sequences finish in.
	 */
	private MessageBox[] theOutboxes = null;
	/**
	 * Set once sequences are spawned; after that, PayloadMessages skip the buffering branch and
	 * fall through to unhandled.
	 */
	private boolean activated = false;

	public ParallelActor(MoPLLoopStep theStep, DynamicMoPLContext context) {
		super(theStep, context);
		this.theStep = theStep;
		this.theCurrentBoxAddress = new Address(this.theStep.getStepName(), "current");
	}

	private void finish() {
		this.theInbox = null;
		this.thereceivedMessages = 0;
		this.theParent = null;
		this.theRunningSequences = 0;
		this.theOutboxes = null;
		this.activated = false;
	}

	@Override
	protected Void doRun() throws InterruptedException, SuspendExecution {
		while (true) {
			SignedMessage m = receive();
			monitor(m);
			if (MessageFactory.StartMessage.equals(m.getMessage())) {
				this.theParent = m.getSender();
				this.theInbox = new MessageBox();
			} else if (m.getMessage() instanceof PayloadMessage && !this.activated) {
				handlePayloadMessage((PayloadMessage) m.getMessage());
				if (this.thereceivedMessages >= this.theStep.getExpectedMessages()) {
					activate();
				}
			} else if (m.getMessage() instanceof ExceptionMessage) {
				this.theParent.send(m);
				this.finish();
				break;
			} else if (m.getMessage() instanceof ChildTerminationMessage) {
				this.theRunningSequences--;
				// The test is <= 0 rather than == 0 because in the empty case the count starts at
				// 0 and the self-sent ChildTerminationMessage(-1) takes it to -1.
				if (this.theRunningSequences <= 0) {
					MessageBox outbox = new MessageBox();
					for (String boxname : this.getStep().getKnownOutboxes()) {
						// Within each box, contributions are appended in position order: sequence
						// 0's messages first, then sequence 1's, and so on.
						for (int i = 0; i < this.theOutboxes.length; i++) {
							MoPLMessage msg = this.theOutboxes[i].getMessages(boxname);
							outbox.add(boxname, new SignedMoPLMessage(new Address(this.getStepName(), boxname), msg));
						}
					}
					// If checkOutbox rejects the merged box, the actor stays in its loop without
					// finishing.
					if (checkOutbox(outbox)) {
						// the last has ended, let's distribute!
						super.distributeOutbox(outbox, this.theParent);
						this.theParent.send(new SignedMessage(self(), MessageFactory.EndMessage));
						this.finish();
						break;
					}
				}
			} else if (m.getMessage() instanceof SequenceDataMessage) {
				SequenceDataMessage smsg = (SequenceDataMessage) m.getMessage();
				// Files the payload under the sending sequence's position, not in arrival order.
				this.theOutboxes[smsg.getPosition()].add(smsg.getMessage().getTarget().getBoxName(), smsg.getMessage()
						.getPayload());
			} else {
				unhandled(m);
			}
		}
		return null;
	}

	/**
	 * Only toInbox payloads are buffered and counted; other directions arriving before activation
	 * are dropped.
	 */
	private void handlePayloadMessage(PayloadMessage message) {
		if (message.getDirection() == PayloadMessage.Direction.toInbox) {
			this.theInbox.add(message.getTarget().getBoxName(), message.getPayload());
			thereceivedMessages++;
		}

	}

	/**
	 * Fans the anonymous input out so that each chunk gets its own sequence and its own outbox
	 * slot.
	 */
	private void activate() throws SuspendExecution {
		MoPLMessage iterationInput = this.theInbox.getMessages("!anonymous-in",
				this.theStep.getRecipe("!anonymous-in"));
		this.theRunningSequences = iterationInput.size();
		if (this.theRunningSequences == 0) {
			// if we have no threads that handle something, we have to do something to finish
			this.theOutboxes = new MessageBox[0];
			// activated stays false on this path, so the actor goes on buffering until this
			// message is taken.
			self().send(new SignedMessage(self(), new ChildTerminationMessage(-1)));
		} else {
			this.activated = true;
			this.theOutboxes = new MessageBox[this.theRunningSequences];
			int position = 0;
			// The anonymous input is removed so it is not sent to the sequences; all remaining
			// boxes go to each one.
			this.theInbox.removeMessageBox("!anonymous-in");
			for (MessageChunk m : iterationInput) {
				this.theInbox.add("current", new SignedMoPLMessage(this.theCurrentBoxAddress,
						new MoPLMessage(m)));
				this.theOutboxes[position] = new MessageBox();
				// Every sequence shares this actor's dynamic context; only the position differs.
				ActorRef<SignedMessage> seqActor = new SequenceActor(this.theStep, this.getDynamicContext(), position++)
						.spawn();
				seqActor.send(new SignedMessage(self(), MessageFactory.StartMessage));
				// distribute inbox
				for (String boxname : this.theInbox.getBoxNames()) {
					for (Address target : this.theStep.getIncomings(boxname)) {
						// Inbox payloads are queued after the sequence's StartMessage, so its
						// subpipeline is started before they are handled.
						seqActor.send(new SignedMessage(self(), new PayloadMessage(PayloadMessage.Direction.toInbox,
								target, new SignedMoPLMessage(new Address(this.getStepName(), boxname), this.theInbox
										.getMessages(boxname)))));
					}
				}
				// Dropping the chunk keeps the next sequence from receiving this one's "current"
				// content.
				this.theInbox.removeMessageBox("current");
			}
		}
	}

	/**
	 * Completion signal from a sequence, carrying its position; -1 is used for the signal sent
	 * when the input is empty.
	 */
	class ChildTerminationMessage implements ActorMessage {
		private final int thePosition;

		ChildTerminationMessage(int position) {
			this.thePosition = position;
		}

		public boolean isTrue() {
			return false;
		}

		@Override
		public String toString() {
			return "Child process #" + this.thePosition + " has ended.";
		}
	}

	/**
	 * Carries one outbox payload from the sequence at thePosition to the ParallelActor, which
	 * stores it in that position's outbox.
	 */
	class SequenceDataMessage implements ActorMessage {
		private final int thePosition;
		private final PayloadMessage theMessage;

		SequenceDataMessage(int position, PayloadMessage m) {
			this.thePosition = position;
			this.theMessage = m;
		}

		@Override
		public String toString() {
			return "Thread #" + this.thePosition + ": " + this.theMessage.toString();
		}

		public PayloadMessage getMessage() {
			return this.theMessage;
		}

		public int getPosition() {
			return this.thePosition;
		}
	}

	/**
	 * Runs the subpipeline for a single chunk. Outbox payloads go to the ParallelActor tagged with
	 * the position, and other payloads go to the children. When an EndMessage leaves no child
	 * running, it reports a ChildTerminationMessage and stops. Exceptions are forwarded but do not
	 * end this actor.
	 */
	private class SequenceActor extends AbstractCompoundActor {

		private static final long serialVersionUID = 1L;

		private final int thePosition;
		/**
		 * Shadows the outer theParent; it is set from the StartMessage sender, which is the
		 * ParallelActor.
		 */
		private ActorRef<SignedMessage> theParent = null;

		SequenceActor(MoPLLoopStep theStep, DynamicMoPLContext context, int position) {
			super(theStep, context);
			this.thePosition = position;
		}

		@Override
		protected Void doRun() throws InterruptedException, SuspendExecution {
			while (true) {
				SignedMessage m = receive();
				if (MessageFactory.StartMessage.equals(m.getMessage())) {
					this.theParent = m.getSender();
					super.startSubpipeline();
				} else if (MessageFactory.EndMessage.equals(m.getMessage())) {
					super.markEndedChild(m);
					if (super.nomoreChildrenRunning()) {
						this.theParent.send(new SignedMessage(self(), new ChildTerminationMessage(this.thePosition)));
						break;
					}
				} else if (m.getMessage() instanceof ExceptionMessage) {
					this.theParent.send(m);
				} else if (m.getMessage() instanceof PayloadMessage) {
					PayloadMessage message = (PayloadMessage) m.getMessage();
					if (message.getDirection() == PayloadMessage.Direction.toOutbox) {
						this.theParent
								.send(new SignedMessage(self(), new SequenceDataMessage(this.thePosition, message)));
					} else {
						super.deliverToChild(message);
					}
				} else {
					unhandled(m);
				}
			}
			return null;
		}
	}
}
