/*
 * Holds an ordered sequence of message chunks whose backing list is created only on the first add,
 * so an empty sequence keeps it null. Adds return this so calls can chain, and one sequence can be
 * appended to another. Two shared constants exist: an empty sequence, and a separator holding one
 * chunk that is false and prints a fixed text.
 */
package com.dalrovio.mopl.data;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MoPLMessage implements Iterable<MessageChunk>
{
	private List<MessageChunk> theMessages = null;
	
	public int size() 
	{
	    if(theMessages == null) return 0;
	    return theMessages.size();
	}

	public MoPLMessage(MessageChunk msg) 
	{
	    checkCreated();
	    theMessages.add(msg);
	}

	public MoPLMessage() 
	{
	}

    public static final MoPLMessage EmptyMessageSequence = new MoPLMessage();
    public static final MoPLMessage SeparatorMessage = new MoPLMessage();
    static
    {
	SeparatorMessage.add(new MessageChunk(){
	    public String toString(){ return "SEPERATOR"; }
	    public boolean isTrue(){ return false; }
	}
	);
    }
	
    public boolean isEmpty()
    {
	return size() == 0;
    }

    public MessageChunk first() 
   {
	if(isEmpty()) return null;
	return theMessages.get(0);
    }


    /**
     * Copies the chunk references of msgseq into this sequence, and an empty msgseq leaves this
     * one uncreated.
     */
    public MoPLMessage add(MoPLMessage msgseq)
    {
	if(msgseq.theMessages != null)
	{
	    checkCreated();
	    theMessages.addAll(msgseq.theMessages);
	}
	return this;
    }

    private static final Iterator<MessageChunk> IteratorOverEmptySequence =
	new Iterator<MessageChunk>(){
	public boolean hasNext() { return false; }
	public MessageChunk next() { return null; }
	public void remove() {  }};

    public Iterator<MessageChunk> iterator() 
    {
	// no list created yet, so nothing to iterate over
	if(theMessages == null) return IteratorOverEmptySequence;
	return theMessages.iterator();
    }

    public MoPLMessage add(MessageChunk msg)
    {
	checkCreated();
	theMessages.add(msg);
	return this;
    }

    /**
     * Prints each chunk on its own line after a dash and a tab, and shows null chunks with a fixed
     * marker.
     */
    public String toString()
    {
	StringBuilder dump = new StringBuilder();
	if(theMessages == null) dump.append("Empty message");
	else
	{
	    for(MessageChunk mc : theMessages)
	    {
		if(mc == null) dump.append("-\tNULL-MESSAGE\n");
		else
		    dump.append("-\t" + mc.toString() + "\n");
	    }
	}
	return dump.toString();
	}

    /**
     * Each path that adds a chunk calls this first, so the list exists before anything is added.
     */
    private void checkCreated() 
    {
	if(theMessages == null) theMessages = new LinkedList<MessageChunk>();
    }

}
