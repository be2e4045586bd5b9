/*
 * Abstract base for steps that react to messages: subclasses implement start, stop and
 * handleMessage, the inherited run hook does nothing, and createActor hands the step and its
 * runtime environment to an AtomicActor.
 */
package com.dalrovio.mopl.steps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.AtomicActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.mopl.quasar.MoPLController;

public abstract class MoPLAtomicStep extends MoPLSimpleStep {
  // constructor
  public MoPLAtomicStep(String stepName, int expectedMessages, StaticMoPLContext theStaticContext, boolean externalBoxDefs, Iterable<StartupHook> startupHooks) {
    // The externalBoxDefs argument is not passed to the superclass or stored.
    super(stepName, expectedMessages, theStaticContext, startupHooks);
  }

  public abstract void start();
  public abstract void stop(); 
  public abstract boolean handleMessage(MoPLController controller, String inboxName, SignedMoPLMessage message) throws SuspendExecution;

  public void run(MessageSupplier context) throws SuspendExecution {
    // no action
  }
  
  @Override
  public AbstractActor createActor(DynamicMoPLContext environment) {
    // A new AtomicActor is built on each call, all sharing this step definition.
    return new AtomicActor(this, environment);
  }  
}
