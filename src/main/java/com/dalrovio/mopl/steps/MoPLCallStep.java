/*
 * Describes a step that refers to another pipeline by name, together with a static message box,
 * assertions on its input boxes and at startup, and a flag for exposing errors. The step itself
 * holds only this configuration. createActor passes the step and the flag to a CallActor.
 * findPipeline resolves a pipeline name starting from the source pipeline given at construction
 * and moving outward through its parents.
 */
package com.dalrovio.mopl.steps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.assertion.StartupAssertion;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.CallActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.MessageSupplier;

import java.util.List;

public class MoPLCallStep extends MoPLSimpleStep {
  // fields
  private final String thePipelineName;
  private final List<MessageBoxAssertion> theInputBoxAssertions;
  private final MessageBox theStaticMessageBox;
  private final boolean exposeError;
  private final MoPLPipeline thePipelineSource;
  private final List<StartupAssertion> theStartupAssertions;
  
  /* constructors */
  public MoPLCallStep(String stepName, MoPLPipeline pipelineSource, int expectedMessages, String pipelineName, MessageBox staticMessageBox, 
      StaticMoPLContext theStaticContext, boolean exposeError, List<MessageBoxAssertion> inboxAssertions, List<StartupAssertion>startupAssertions,
      Iterable<StartupHook> startupHooks) {
    super(stepName, expectedMessages, theStaticContext, startupHooks); 
    this.thePipelineName = pipelineName;
    this.exposeError = exposeError;
    this.theStaticMessageBox = staticMessageBox;    
    this.theInputBoxAssertions = inboxAssertions;
    this.thePipelineSource = pipelineSource;
    this.theStartupAssertions = startupAssertions;
  }
  
  /* methods */
  public List<MessageBoxAssertion> getInputBoxAssertions() {
    return theInputBoxAssertions;
  }

  public List<StartupAssertion> getStartupAssertions() {
    return theStartupAssertions;
  }
  
  public String getPipelineName() {
    return thePipelineName;
  }

  /**
   * Asks the source pipeline first, then each parent in turn, and returns the first non-null
   * getPipeline result, so an inner declaration hides an outer one with the same name. For
   * example, if source P and its parent Q both declare 'x', P's is returned. A pipeline whose type
   * name matches also answers for itself. Returns null when no pipeline in the chain knows the
   * name, or when the source is null.
   */
  public MoPLPipeline findPipeline(String pipelineName) {
    MoPLPipeline startingPoint = thePipelineSource;
    for ( ; startingPoint != null; startingPoint = startingPoint.getParent()) {
      MoPLPipeline pipeline = startingPoint.getPipeline(pipelineName);
      if (pipeline != null) {
        return pipeline;
      }
    }
    return null;
  }
  
  public MessageBox getStaticMessageBox() {
    return theStaticMessageBox;
  }

  public void run(MessageSupplier context) throws SuspendExecution {
  }

  @Override
  public AbstractActor createActor(DynamicMoPLContext environment) {
    // exposeError has no getter here, so this is the only place the flag leaves the step.
    return new CallActor(this, environment, exposeError);
  }
}
