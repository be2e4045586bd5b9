/*
 * Abstract base for steps that contain an ordered sequence of child steps and a map from inbox
 * names to incoming addresses. Chaining builder methods fill both. getStepSequenceSequential
 * returns the children in the reverse of the sequence's iteration order. checkSubPipeline is the
 * recursive static check. It records one delivery for each incoming address and for each outgoing
 * target of every child, and recurses into nested compound and wrapper steps. It then reports each
 * child whose expected message count is larger than the deliveries recorded under its name.
 */
package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.quasar.MessageSupplier;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public abstract class MoPLCompoundStep extends MoPLSimpleStep {  
  /* fields */
  private StepSequence theActorSequence = new StepSequence(); 
  private AddressMap theIncomingMap = new AddressMap();
      
  /* constructors */
  MoPLCompoundStep(String stepName, int expectedMessages, StaticMoPLContext theStaticContext, Iterable<StartupHook> startupHooks) {
    super(stepName, expectedMessages, theStaticContext, startupHooks);
  }
  
  /* methods */
  public MoPLCompoundStep addStep(MoPLSimpleStep aStep) {
    this.theActorSequence.add(aStep);
    return this;
  }

  public MoPLCompoundStep addSteps(List<MoPLSimpleStep> steps) {
    this.theActorSequence.add(steps);
    return this;
  }

  public MoPLCompoundStep addIncoming(AddressMap from) {
    theIncomingMap.addAll(from);
    return this;
  }
  
  public MoPLCompoundStep addIncoming(QName aBoxName, AddressList froms) {
    // A QName box name is turned into its string key by Address.makeToEQName before it is stored.
    return addIncoming(Address.makeToEQName(aBoxName), froms);
  }

  public MoPLCompoundStep addIncoming(String inboxName, AddressList from) {
    theIncomingMap.add(inboxName, from);
    return this;
  }
  
  public MoPLCompoundStep addIncoming(String inboxName, Address from) {
    theIncomingMap.add(inboxName, from);
    return this;
  }
  
  public MoPLCompoundStep addOutgoing(String outboxName, String inboxName) {
    super.addOutgoing(outboxName, inboxName);
    return this;
  }
  
  public MoPLCompoundStep addTarget(String outboxName, Address target) {
    super.addTarget(outboxName, target);
    return this;
  }
  
  public AddressList getIncomings(String inboxName) {
    return theIncomingMap.get(inboxName);
  }
  
  public int getStepSequenceSize() {
    return theActorSequence.size();
  }
  
  public Iterable<MoPLSimpleStep> getStepSequenceSequential() {
    // Inserting each step at index 0 reverses the order, so a sequence that iterates as A, B, C
    // comes back as C, B, A. Each insert shifts the list, so the cost grows quadratically with the
    // number of steps.
    List<MoPLSimpleStep> headsFirst = new ArrayList<MoPLSimpleStep>();
    for (MoPLSimpleStep aStep : this.getStepSequence()) {
      headsFirst.add(0, aStep);
    }
    return headsFirst;
  }
  
  public Iterable<MoPLSimpleStep> getStepSequence() {
    return theActorSequence;
  }

  @Override
  public void run(MessageSupplier context) {
  }

  public void dumpIncomings(PrintWriter out, String prefix) {
    theIncomingMap.dumpMap(out, prefix + "* incoming");
  }

  public boolean checkSubPipeline(URI baseURI, Writer log) throws IOException {
    boolean problemFound = false;
    // A new map on each call; the values it stores are never read, and only how many entries each
    // step name has matters.
    CheckMap delivery = new CheckMap();
    // BookKeeping Marker Routes
    for (String inbox : this.theIncomingMap.getBoxNames()) {
      AddressList froms = theIncomingMap.get(inbox);
      for (Address marker : froms) {
        // Each incoming address credits one delivery to the step it names. For example, an inbox
        // whose address names child S counts toward S.
        delivery.enter(marker.getStepName(), this.getStepName());
      }
    }
    // BookKeeping Regular Routes
    for (MoPLSimpleStep aStep : this.getStepSequenceSequential()) {
      for (String outbox :  aStep.getTargetOutboxNames()) {
        for (Address target : aStep.getTargets(outbox)) {
          // A child's target credits the step named by the target, so sibling-to-sibling routes
          // count as deliveries; a target naming a step outside this sequence adds an entry that
          // is never checked.
          delivery.enter(target.getStepName(), aStep.getStepName());
        }        
      }
      // Recursion happens during the recording pass, so problems in nested steps are written to
      // the log before this level's delivery problems; children of other types are not descended
      // into.
      if (aStep instanceof MoPLCompoundStep) {
        problemFound |= ((MoPLCompoundStep)aStep).checkSubPipeline(baseURI, log);
      } else if (aStep instanceof MoPLStepWrapper) {
        problemFound |= ((MoPLStepWrapper)aStep).checkWrapper(baseURI, log);
      }
    }  
    // Make Sure Everything Is Delivered Properly
    for (MoPLSimpleStep aStep : this.getStepSequenceSequential()) {
      int numberDelivered = delivery.getDeliveredMessages(aStep.getStepName());
      if (aStep.getExpectedMessages() > numberDelivered) {
        problemFound = true;      
        log.write("Problem found checking '" + baseURI.toString() + "' subpipeline '" + this.getStepName() 
            + "' with step '" + aStep.getStepName() + "'.  " + aStep.getExpectedMessages() + " expected, but '" + numberDelivered + "' delivered.\n");
      }
    }
    return problemFound;
  }
  

}
