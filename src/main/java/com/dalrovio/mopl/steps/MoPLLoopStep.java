/*
 * A compound step configured with a thread count and a chunk-marking flag. createActor passes the
 * step and the flag to a LoopActor. fixRecipes forwards an inbox replacement to each direct child
 * rather than applying it to the loop itself.
 */
package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.LoopActor;

public class MoPLLoopStep extends MoPLCompoundStep {  
  public static final String AnonymousInputBox = "!anonymous-in";
  public static final String CurrentInputBox = "current";
  
  /* fields */
  private final boolean doMarkChunks;
  private final int numberOfThreads;
    
  /* constructors */
  public MoPLLoopStep(String stepname, int expectedMessages, boolean markMessages, int numberOfThreads, StaticMoPLContext theStaticContext, Iterable<StartupHook> startupHooks) {
    super(stepname, expectedMessages, theStaticContext, startupHooks);
    this.numberOfThreads = numberOfThreads;    
    this.doMarkChunks = markMessages;
  }
  
  /* methods */  
  public int getNumberOfThreads() {
    return this.numberOfThreads;
  }
  
  public boolean markChunks() {
    return doMarkChunks;
  }
  
  @Override
  public AbstractActor createActor(DynamicMoPLContext environment) {
    return new LoopActor(this, environment, doMarkChunks);
  }

  @Override
  public void fixRecipes(String inbox, String replacement) {
    for (MoPLSimpleStep aStep : this.getStepSequence()) {
      // Every child receives the same inbox and replacement, visited in sequence order.
      aStep.fixRecipes(inbox, replacement);      
    }
  }
}
