/*
 * Holds an ordered list of addresses whose backing list is created only on first use, so an
 * instance with no entries keeps theList null and reports size 0 with an empty iterator. Adds can
 * skip addresses already present with the same step and box name. filter narrows the list to one
 * step and returns the shared empty instance when nothing matches.
 */
package com.dalrovio.mopl.addresses;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AddressList implements Iterable<Address> 
{
  
  private List<Address> theList = null;
  public static final AddressList EmptyAddressList = new AddressList();
  private static final Iterator<Address> EmptyIterator = new Iterator<Address>(){
    public boolean hasNext() { return false; }
    public Address next() { return null; }
    public void remove() { }
  };
  
  private AddressList() { }
  
  public AddressList(AddressList al) 
  {
      createList(al);
  }
  
  public AddressList(Address a)
  {
      createList(a);
  }

    public int size()
    {
	if(theList == null) return 0;
	return theList.size();
    }
  
  /**
   * When checkForDup is false the address is appended even if an equal one is present, and the
   * first add always creates the list without checking.
   */
  public AddressList add(Address a, boolean checkForDup)
  {
    if(theList == null)
      createList(a);
    else if(checkForDup)
      addToList(a);
    else
      theList.add(a);
    return this;
  }

  /**
   * Merging checks each address against current entries, but when this list is still uncreated it
   * copies al as is, duplicates included.
   */
  public AddressList add(AddressList al)
  {
    if(theList == null)
      createList(al);
    else
    for (Address a : al) 
    {
      addToList(a);
    }
    return this;
  }
  
  /**
   * A linear scan, so each checked add costs time in proportion to the list length.
   */
  private void addToList(Address a)
  {
      for (Address old : theList)
      {
          if(old.equals(a)) return;
      }
      theList.add(a);
  }
  
  private void createList(AddressList al) 
  {
      theList = new LinkedList<Address>();
      if(al.theList != null) theList.addAll(al.theList);
  }
    
  private void createList(Address a) 
  {
      theList = new LinkedList<Address>();
      theList.add(a);
  }
  
  public Iterator<Address> iterator()
  {
    if(theList == null) return EmptyIterator; // will get empty List if called
    return theList.iterator();
  }
  
  /**
   * A null or blank stepName, or an uncreated list, returns this list itself rather than a copy.
   * Step names must match exactly, without trimming.
   */
  public AddressList filter(String stepName)
  {
    if(theList == null || stepName == null || stepName.trim().length() == 0) return this;
    AddressList af = new AddressList();
    for (Address a : theList)
	{
	    if(!a.getStepName().equals(stepName)) continue;
	    af.add(a, true);
	}
    if(af.theList == null || af.theList.size() == 0) return AddressList.EmptyAddressList;
    return af;
  }
  

}
