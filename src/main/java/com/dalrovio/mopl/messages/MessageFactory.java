/*
 * Shared control messages; since the anonymous classes keep Object.equals, receivers match them
 * only by identity with these instances.
 */
package com.dalrovio.mopl.messages;

public class MessageFactory {
	
	// Standardmessages:
	public static final ActorMessage StartMessage = new ActorMessage() {
		public String toString() { return "Start"; }
	};
	public static final ActorMessage EndMessage = new ActorMessage() {
		public String toString() { return "End"; }
	};
	public static final ActorMessage TerminateMessage = new ActorMessage() {
		public String toString() { return "Terminate"; }
	};

}
