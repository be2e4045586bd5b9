/*
 * A wrapper step that holds an ordered list of alternative compound branches (the 'when' steps),
 * an optional 'otherwise' branch and the names of its outboxes. Builder methods return the step
 * itself so that calls can be chained. checkWrapper is the static check for this step. It counts
 * the incoming addresses that name each branch and compares that count with the number of messages
 * the branch expects. It then recurses into each branch's sub-pipeline.
 */
package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.ChooseActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

// This is a special subclass of StepWrapper, allowing choice among a set of sub pipelines.
public class MoPLChooseStep extends MoPLStepWrapper {
  // message box name used for the special selector value
  public static final String BooleanSelector = "!!booleanSelector";
  
  /* fields */
  private final List<MoPLCompoundStep> whenSteps = new LinkedList<MoPLCompoundStep>();
  /**
   * Remains null until addOtherwise is called, and a later call replaces the earlier branch;
   * checkWrapper skips the branch while it is null.
   */
  private MoPLCompoundStep otherwise = null;
  private final Iterable<String> theOutboxNames;

  /* constructors */
  public MoPLChooseStep(String moDLName, int expectedMessage, Iterable<String> outboxNames,   
      StaticMoPLContext theStaticContext, Iterable<StartupHook> startupHooks) {
    super(moDLName, expectedMessage, theStaticContext, startupHooks);
    this.theOutboxNames = outboxNames;
  }
  
  /* methods */
  public MoPLChooseStep addWhen(MoPLCompoundStep when) {
    whenSteps.add(when);
    return this;
  }
  
  public MoPLChooseStep addOtherwise(MoPLCompoundStep otherwise) {
    this.otherwise = otherwise;
    return this;
  }
  
  @Override
  public MoPLChooseStep addIncoming(String inboxName, Address to) {
    super.addIncoming(inboxName, to);
    return this;
  }
  
  public MoPLChooseStep addOutgoing(String outboxName, String inboxName) {
    super.addOutgoing(outboxName, inboxName);
    return this;
  }
  
  public MoPLChooseStep addTarget(String outboxName, Address target) {
    super.addTarget(outboxName, target);
    return this;
  }
  
  
  public int getNumberOfWhens() {
    return whenSteps.size();
  }
  
  public Iterable<String> getOutboxNames() {
    return this.theOutboxNames;
  }
  
  public MoPLCompoundStep getWhen(int index) {
    // An index outside the list gives null instead of an exception: with two whens, getWhen(2) and
    // getWhen(-1) both return null.
    return index < 0 || index >= whenSteps.size() ? null  : whenSteps.get(index);
  }
  
  public MoPLCompoundStep getOtherwise() {
    return otherwise;
  }
  
  public AbstractActor createActor(DynamicMoPLContext environment) {
    return new ChooseActor(this, environment);
  }

  @Override
  public boolean checkWrapper(URI baseURI, Writer log) throws IOException {
    // A fresh map on each call, so counts never carry over between checks.
    CheckMap delivery = new CheckMap();
    boolean problemFound = false;
    // entry bookkeeping
    for (String inboxName : this.getIncomingBoxNames()) {
      for (Address from : this.getIncomings(inboxName)) {
        // The count is keyed by the step name on each incoming address. A branch named B is
        // credited once for every incoming address naming B, including duplicates.
        delivery.enter(from.getStepName(), this.getStepName());
      }
    }

    for (MoPLCompoundStep aStep : this.whenSteps) {
      int numberDelivered = delivery.getDeliveredMessages(aStep.getStepName());
      // Example: a branch that expects 2 messages with only one incoming address naming it gives 2
      // > 1, so a problem is logged.
      if (aStep.getExpectedMessages() > numberDelivered) {
        problemFound = true;      
        log.write("Problem found checking '" + baseURI.toString() + "' subpipeline '" + this.getStepName() 
            + "' with step '" + aStep.getStepName() + "'.  " + aStep.getExpectedMessages() + " expected, but '" + numberDelivered + "' delivered.\n");
      }
      // The |= keeps earlier failures, and the branch's own sub-pipeline is checked even when its
      // delivery check already failed, so every problem gets logged.
      problemFound |= aStep.checkSubPipeline(baseURI,  log);
    }
    
    if (this.otherwise != null) {
      int numberDelivered = delivery.getDeliveredMessages(this.otherwise.getStepName());
      if (this.otherwise.getExpectedMessages() > numberDelivered) {
        problemFound = true;      
        log.write("Problem found checking '" + baseURI.toString() + "' subpipeline '" + this.getStepName() 
            + "' with step '" + this.otherwise.getStepName() + "'.  " + this.otherwise.getExpectedMessages() + " expected, but '" + numberDelivered + "' delivered.\n");
      }
      problemFound |= this.otherwise.checkSubPipeline(baseURI, log);
    }
    return problemFound;
  }
}
