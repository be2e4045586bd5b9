package com.dalrovio.mopl.messages;

import co.paralleluniverse.actors.ActorRef;

/**
 * An {@code ActorMessage} with an Actor-Reference of its sender as "envelope"
 */
public class SignedMessage {

    /**
     * Messages built with the one-argument constructor have a null sender. markEndedChild checks
     * for this case.
     */
    private static final ActorRef<SignedMessage> NoSender = null;
    private final ActorRef<SignedMessage> theSender;
    private final ActorMessage theMessage;

    /**
     * creates a new {@code SignedMessage} with the given message. The sender is null in this case.
     *
     * @param message a message
     */
    public SignedMessage(ActorMessage message) {
        this(NoSender, message);
    }

    /**
     * creates a new {@code SignedMessage} with the given message and sender.
     *
     * @param sender  a reference to the senders actor
     * @param message a message
     */
    public SignedMessage(ActorRef<SignedMessage> sender, ActorMessage message) {
        this.theSender = sender;
        this.theMessage = message;
    }

    /**
     * @return Returns the @param sender.
     */
    public ActorRef<SignedMessage> getSender() {
        return theSender;
    }

    /**
     * @return the @param message.
     */
    public ActorMessage getMessage() {
        return theMessage;
    }

}
