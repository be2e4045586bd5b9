/*
 * Stores signed messages grouped by box name, with the map built on the first add and each box
 * keeping its own list. Messages go in under a plain box name or a QName turned into its Q{...}
 * form. They come back either as the signed list or merged into one MoPLMessage, optionally
 * limited to given senders. An instance with no map answers queries with false, null or the empty
 * sequence.
 */
package com.dalrovio.mopl.data;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class MessageBox 
{
    private HashMap<String, List<SignedMoPLMessage>> theBox = null;
    public static final String StartupMessage = "Q{}message";
    public static final MessageBox EmptyMessageBox = new MessageBox();
    private static final List<String> EmptyOutNameList = new ArrayList<String>(0);

    public MessageBox() {}

    /**
     * HashMap.clone is shallow: the per-box lists are shared, so adding to an existing box in
     * either copy is seen by both.
     */
    public MessageBox(MessageBox mb)
    {
	if(mb.theBox != null)
	    theBox = (HashMap<String, List<SignedMoPLMessage>>) mb.theBox.clone();
    }

    /**
     * Drops the whole map, and the next add builds a new one.
     */
    public void clear() 
    {
	theBox = null;
    }
    
    public Iterable<String> getBoxNames()
    {
	if(theBox == null) 
	    return EmptyOutNameList;
	return theBox.keySet();
    }
    
    public boolean hasMessageBox(String name)
    {
	if(theBox == null) return false;
	return theBox.containsKey(name);
    }
    
    public void removeMessageBox(String name)
    {
	if(theBox != null) theBox.remove(name);
    }

  public MoPLMessage getMessages(String printBoxName)
  {
    return getMessages(printBoxName, AddressList.EmptyAddressList);
  }
  public boolean hasMessages(String printBoxName)
  {
      if(theBox == null) return false;
      return theBox.get(printBoxName) != null;
    }
  
    public List<SignedMoPLMessage> getSignedMessages(String printBoxName)
    {
	if(theBox == null) return null;
	return theBox.get(printBoxName);
    }
  /**
   * Only the identity of EmptyAddressList selects the unfiltered path, and any other list is used
   * as a sender filter. With senders a then b, messages come grouped by sender in that order
   * rather than in arrival order. A sender listed twice repeats its messages.
   */
  public MoPLMessage getMessages(String printBoxName, AddressList senders)
  {
	if(theBox == null) return MoPLMessage.EmptyMessageSequence;
	List<SignedMoPLMessage> allMessages = theBox.get(printBoxName);
	if(allMessages == null) return MoPLMessage.EmptyMessageSequence;
	MoPLMessage rmsg = new MoPLMessage();
	
	if(senders == AddressList.EmptyAddressList) 
	{
	    for (SignedMoPLMessage sig : allMessages) 
	    {
		rmsg.add(sig.getMessage());
	    }
	    return rmsg;
	}
	// no shortcut, ugly
	for (Address a : senders) 
	{
	    for (SignedMoPLMessage sig : allMessages) 
	    {
		if(sig.getSender().equals(a)) 
		    rmsg.add(sig.getMessage());
	    }
	}
	return rmsg;
    }
    
    
    public void add(QName qn, SignedMoPLMessage sigmsg)
    {
	add(Address.makeToEQName(qn), sigmsg);
    }
  
  /**
   * Appends to the box's list, so messages within one box keep their arrival order.
   */
  public void add(String boxName, SignedMoPLMessage msg)
  {
    if(theBox == null) 
    {
      theBox = new HashMap<String, List<SignedMoPLMessage>>();
      theBox.put(boxName, makeList(msg));
      return;
    }
    List<SignedMoPLMessage> outMessages = theBox.get(boxName);
    if(outMessages == null) theBox.put(boxName, makeList(msg));
    else
      outMessages.add(msg);
  }
  
  private List<SignedMoPLMessage> makeList(SignedMoPLMessage msg)
  {
    List<SignedMoPLMessage> ret = new LinkedList<SignedMoPLMessage>();
    ret.add(msg);
    return ret;
  }
  
  /**
   * Concatenates the messages of every box with no box labels, and box order follows the HashMap
   * so it is not fixed.
   */
  public String toString()
  {
    StringBuilder dump = new StringBuilder();
    if(theBox == null || theBox.isEmpty()) return "EMPTY";
    Collection< List<SignedMoPLMessage>> boxes = theBox.values();
    Iterator<List<SignedMoPLMessage>> iter = boxes.iterator();
    while (iter.hasNext()) 
    {
      List<SignedMoPLMessage> msgs = iter.next();
      for (SignedMoPLMessage msg : msgs) 
      {
        dump.append(msg.toString());
      }
      
      
    }
    return dump.toString();
    
  }

}
