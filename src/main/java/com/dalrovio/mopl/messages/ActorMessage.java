package com.dalrovio.mopl.messages;

/**
 * This interface marks all ActorMessage-objects in the actor-system.
 */
public interface ActorMessage {
	
	/**
	 * Every message must give a readable form, because monitoring and unhandled-message output
	 * print it.
	 */
	public String toString();
}
