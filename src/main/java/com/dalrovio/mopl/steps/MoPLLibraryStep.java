/*
 * A simple step that hands its work to a MoPLLibraryInterface implementation. When run, it logs
 * that it has started. If a static error is recorded in staticErrorRaised, it passes that error to
 * the context. Otherwise it checks each message box assertion against the messages in that box and
 * then calls perform. A MoPLRuntimeException thrown inside the try goes to the context's
 * raiseError and is not propagated. createActor passes the step and its exposeError flag to a
 * LibraryStepActor.
 */
package com.dalrovio.mopl.steps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.LibraryStepActor;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.mopl.quasar.MoPLSystem;

import java.util.List;

public class MoPLLibraryStep extends MoPLSimpleStep {
  // fields
  private final MoPLLibraryInterface theLibraryStep;
  private final List<MessageBoxAssertion> theAssertions;
  private final boolean exposeError;
  private final String theBaseURI;
  
  /* constructors */
  public MoPLLibraryStep(String stepName, int expectedMessages, MoPLLibraryInterface theLibraryStep, 
      List<MessageBoxAssertion> assertions, StaticMoPLContext theStaticContext, String base, boolean exposeError) {
    // This shorter form passes null startup hooks on to the superclass.
    this(stepName, expectedMessages, theLibraryStep, assertions, theStaticContext, base, exposeError, null);
  }
  
  public MoPLLibraryStep(String stepName, int expectedMessages, MoPLLibraryInterface theLibraryStep, 
      List<MessageBoxAssertion> assertions,  StaticMoPLContext theStaticContext, String base, boolean exposeError, Iterable<StartupHook> startupHooks) {
    super(stepName, expectedMessages, theStaticContext, startupHooks); 
    this.theLibraryStep = theLibraryStep;
    this.theAssertions = assertions;
    this.exposeError = exposeError;
    this.theBaseURI = base;
  }
  
  /* methods */
  @Override
  public void run(MessageSupplier context) throws SuspendExecution {
    MoPLSystem.log(MoPLSystem.LogTopic.Start_Finish, "LibraryStep '" + this.getStepName() + "' is running");
    // A recorded static error takes precedence: neither the assertions nor perform run.
    if (this.staticErrorRaised != null) {
      context.raiseError(this.staticErrorRaised.getException());
    }
    else {
      try {
        // A null list means no assertions. They run in list order and all finish before perform,
        // so one that throws MoPLRuntimeException stops perform from running.
        if (this.theAssertions != null) {
          for (MessageBoxAssertion assertion : this.theAssertions) {
            assertion.doAssert(context.getMessages(assertion.getBoxName()),
                                   context.getStepName(),
                                   context.getStaticContext().getLocator());
          }
        }
        
        theLibraryStep.perform(context);
      }
      catch (MoPLRuntimeException e) {
        context.raiseError(e);
      }
    }
  }


  public String getLibraryStepName() {
    // Reports the fully qualified class name of the implementation, not the step name.
    return theLibraryStep.getClass().getName();
  }

  
  public boolean exposeError() {
    return exposeError;
  }

  @Override
  public AbstractActor createActor(DynamicMoPLContext environment) {
    return new LibraryStepActor(this, environment, exposeError);
  }

  
}
