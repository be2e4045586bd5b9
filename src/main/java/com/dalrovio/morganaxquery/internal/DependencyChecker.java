package com.dalrovio.morganaxquery.internal;

import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Class to check for circular declaration of XQueryVariables
 * Register last called open block is closed before any new block is opened
 */

public class DependencyChecker {
  /**
   * start a new block
   * @param name name of varialbe to define
   * @param stopdata variable names to ignore
   * @throws com.dalrovio.morganaxquery.XPathException XPathException if the previous block is not closed yet
   */
  public void beginnBlock(String name, List<QName> stopdata) throws XPathException {
    // Only one block may be open at a time. Opening a second block before endBlock throws
    // INTERNAL_ERROR.
    if(blockName==null) {
      blockName=name;
      blockList=new ArrayList<>();
      // Stop names are kept in QName.toString form. Members passed to registerDependance must use
      // the same form to be filtered out.
      if(stopdata!=null) {
        stopList=new ArrayList<>();
        for(int i=0;i<stopdata.size();i++)
          stopList.add(stopdata.get(i).toString());
      }
    } else
      throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,"Cannot set block to "+name+" because block "+blockName+" is not closed yet.");
  }

  public void endBlock(String name) throws XPathException {
    if(blockName==null || !blockName.equals(name))
      throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,"Cannot close block "+name+" because it wasnt opened");
    else {
      // Closing a block under a name already used replaces the earlier dependency list.
      blockMap.put(blockName,blockList);
      blockName=null;
      stopList=null;
    }
  }

  /**
   * Register dependency between two variables
   * Only needed to call if you use beginBlock and/or endBlock
   * @param member variable used in file
   */
  public void registerDependance(String member)
  {
    // Dependencies registered while no block is open are dropped.
    if(blockName==null)
      return;
    if(stopList!=null && stopList.contains(member))
      return;
    // Duplicates are kept; searchFor copes with them through the trail.
    blockList.add(member);
  }

  /**
   * Check dependencies
   * @throws com.dalrovio.morganaxquery.XPathException XQST0054 for circular dependencies
   */
  public void checkDependance() throws XPathException {
    String[] vars=blockMap.keySet().toArray(new String[0]);
    // Check each variable
    for(int i=0;i<vars.length;i++) {
      // Names with "[" are not checked as roots, but they are still followed when another variable
      // depends on them.
      if(vars[i].contains("[")) // Internal variables contain [
        continue;
      // Each root starts with a fresh trail.
      searchFor(vars[i],blockMap.get(vars[i]),new ArrayList<String>());
    }
  }

  /**
   * remove all blocks
   */
  public void clear()
  {
    blockName=null;
    blockMap.clear();
  }

  /**
   * This is a depth-first search for name among its transitive dependencies. The trail doubles as
   * a visited set, so the search ends even on cycles that do not pass through name. For a->b and
   * b->a, checking a reports "Detected in b".
   */
  private void searchFor(String name,List<String> list,List<String> trail) throws XPathException {
    // A name that was never defined as a block has no dependencies.
    if(list==null) {
      return;
    }
    for(int i=0;i<list.size();i++) {
      if(name.equals(list.get(i))) {
        throw new XPathException(XPathException.ExceptionCode.XQST0054,"Variable '"+name+"' depends on itself. Detected in "+getTrail(trail));
      } else if(!trail.contains(list.get(i))) {
        trail.add(list.get(i));
        searchFor(name,blockMap.get(list.get(i)),trail);
      }
    }
  }

  private String getTrail(List<String> trail)
  {
    StringBuilder sb=new StringBuilder();
    for(int i=0;i<trail.size();i++) {
      if(i!=0)
        sb.append("->");
      sb.append(trail.get(i));
    }
    return sb.toString();
  }

  private String blockName=null;
  private ArrayList<String> blockList=null;
  private ArrayList<String> stopList=null;
  private final HashMap<String,ArrayList<String>> blockMap=new HashMap<>();
}
