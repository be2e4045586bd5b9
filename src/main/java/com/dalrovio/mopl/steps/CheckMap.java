package com.dalrovio.mopl.steps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that is used to hold a map of outboxes to a list of stepNames.  This is used by the 
 * checkPipeline method to see that all steps that have expected messages has dependencies
 * with the required delivery (or at least the potential for that delivery.)
 */
class CheckMap {
  /**
   * Keyed by the step receiving a delivery. Each value holds one entry per route, so the same
   * route entered twice counts twice.
   */
  private final HashMap<String, List<String>> theMap = new HashMap<String, List<String>>();
  
  /* methods */
  public int getDeliveredMessages(String stepName) {
    List<String> theList = theMap.get(stepName);
    return theList == null ? 0 : theList.size();  // null return here naturally means 0
  }
  
  /**
   * Records one route into stepName, coming from targetName. The list for a step is created on its
   * first route.
   */
  public void enter(String stepName, String targetName) {
    List<String> current = theMap.get(stepName);
    if (current == null) {
      current = new ArrayList<String>();
      theMap.put(stepName, current);
    }
    current.add(targetName);
  }
}
