/*
 * Maps each box name to the list of addresses linked with it, creating the map on the first add.
 * Adding to a box name already present merges into that box's AddressList with duplicate checking.
 * get can narrow a box's list to one step through AddressList.filter, and dumpMap prints one
 * attribute line for each box and address pair.
 */
package com.dalrovio.mopl.addresses;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AddressMap 
{
    private static final List<String> EmptyBoxList = new LinkedList<String>(); 
    private HashMap<String, AddressList> theMap = null;
    public static final AddressMap EmptyTargetList = new AddressMap(); 

    public AddressMap() {}
    
    public int size()
    {
	if(theMap == null) return 0;
	return theMap.size();
    }

    public AddressMap(String boxName, Address target)
    {
	createMap(boxName, new AddressList(target));
    }

  public AddressMap(String boxName, AddressList targets)
  {
      createMap(boxName, targets);
  }
  
  public void add(String boxName, Address target)
  {
      add(boxName, new AddressList(target));
  }
  
  /**
   * A new box name stores al itself, so later merges into that box also change al for any other
   * holder of it.
   */
  public void add(String boxName, AddressList al)
  {
      if(theMap == null) createMap(boxName, al);
      else
      {
	  AddressList old = theMap.get(boxName);
	  if(old == null) 
	      theMap.put(boxName, al);
	  else
	      old.add(al);
      }
  }

    public Iterable<String> getBoxNames()
    {
	if(theMap == null) return EmptyBoxList;
	return theMap.keySet();
    }
    
    /**
     * When this map is still uncreated it takes tm's HashMap itself, so both maps share one table.
     * Otherwise boxes from tm replace same-named boxes here instead of merging their lists.
     */
    public void addAll(AddressMap tm)
    {
	if(theMap == null) theMap = tm.theMap;
	else if(tm.theMap != null)
	    theMap.putAll(tm.theMap);
    }
  
  public AddressList get(String boxName)
  {
    return get(boxName, null);
  }
  
  /**
   * A lead ending in "recipe" switches the attribute names from target-step/target-box to
   * step/box. Example: lead "<send" with box "out" and target s|in prints <send mybox="out"
   * target-step="s" target-box="in".
   */
  public void dumpMap(PrintWriter out, String lead)
  {
      boolean isSend = !lead.endsWith("recipe");
      if(theMap == null) return;
      for (String boxName : theMap.keySet()) 
      {
	  for (Address target : get(boxName)) 
	  {
	      if(isSend) out.print(lead + " mybox=\"" + boxName + "\" target-step=\"" + target.getStepName() + "\" target-box=\"" + target.getBoxName() + "\"\n");
	      else out.print(lead + " mybox=\"" + boxName + "\" step=\"" + target.getStepName() + "\" box=\"" + target.getBoxName() + "\"\n");
	  }
      }
  }

  /**
   * A missing map or box name yields the shared empty list, and a null or blank stepName returns
   * the box's full list unfiltered.
   */
  public AddressList get(String boxName, String stepName)
  {
      if(theMap == null) return AddressList.EmptyAddressList;
      AddressList rawList = theMap.get(boxName);
      if(rawList == null) return AddressList.EmptyAddressList;
      return rawList.filter(stepName);
  }

  private void createMap(String boxName, AddressList al) 
  {
      theMap = new HashMap<String, AddressList>();
      theMap.put(boxName, al);
  }
	

}
