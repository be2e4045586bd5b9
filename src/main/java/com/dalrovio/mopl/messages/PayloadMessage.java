package com.dalrovio.mopl.messages;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.SignedMoPLMessage;

/**
 * Instances of {@code PayloadMessage} class are the ones that actually transport data
 * within the Actor-system.
 */
public class PayloadMessage implements ActorMessage {
	
	private final Address theTarget;
	private final SignedMoPLMessage thePayload;
	private final Direction theDirection;

	/**
	 * Instances of this class are used to transport @param payload between
	 * two actors in a certain @param direction. 
	 * @param receiver is the destination of the message
	 */
	public PayloadMessage(Direction direction, Address receiver, SignedMoPLMessage payload) {
		this.theTarget = receiver;
		this.thePayload = payload;
		this.theDirection = direction;
	}
	
	/**
	 * One of three values to denote the direction a payload message goes in
	 */
	public enum Direction { toSibling, toInbox, toOutbox };

	/**
	 * Returns the direction of this payload message
	 */
	public Direction getDirection() {
		return theDirection;
	}

	/**
	 * Returns the address where this message is destined
	 */
	public Address getTarget() {
		return theTarget;
	}
	
	/**
	 * Returns the inner::-MoPLMessage together with the outer message's total address (address + signature)
	 */
	public SignedMoPLMessage getPayload() {
		return thePayload;
	}
	
	/**
	 * creates a new @param direction message with same receiver and payload
	 * @return PayloadMessage new leg
	 */
	public PayloadMessage redirect(Direction direction) {
		// Keeps the same target and payload object. Only the direction changes, for example when a
		// parent re-tags a message toInbox for a child.
		return new PayloadMessage(direction, theTarget, thePayload);
	}

	/**
	 * Creates a new message with different sender and receiver and same payload and direction
	 * @return the new leg
	 */
	public PayloadMessage detour(Address replacementRecipient, Address replacementSender) {
		// Re-signs the payload with replacementSender. The inner message is shared, not copied;
		// only the address around it changes.
		return new PayloadMessage(theDirection, replacementRecipient, 
				new SignedMoPLMessage(replacementSender, thePayload.getMessage()));
	}
	
	public String toString() {
		return "Message to "+theTarget.toString()+" ("+theDirection.toString()+"): "+thePayload.toString();
	}
}
