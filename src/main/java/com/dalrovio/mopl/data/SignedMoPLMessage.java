/*
 * Pairs a message with its sender's address so boxes can select messages by sender. Both parts are
 * fixed at construction, and toString appends the sender's step and box after the message.
 */
package com.dalrovio.mopl.data;

import com.dalrovio.mopl.addresses.Address;

public class SignedMoPLMessage 
{
    private final Address theSender;
    private final MoPLMessage theMessage;
    
    public SignedMoPLMessage(Address sender, MoPLMessage msg)
    {
	theSender = sender;
	theMessage = msg;
    }

    public Address getSender() 
    {
	return theSender;
    }
    public MoPLMessage getMessage() 
    {
	return theMessage;
    }

    public String toString()
    {
	return theMessage.toString() + " from " + theSender.getStepName()  + "/" + theSender.getBoxName();
    }

}
