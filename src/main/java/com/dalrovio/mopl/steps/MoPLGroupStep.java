/*
 * A compound step that carries two flags, one for handling messages transparently and one for
 * detouring them. The flags are exposed through getters, and createActor hands the step to a
 * GroupActor. The builder overrides return MoPLGroupStep, so chained calls keep the subtype.
 */
package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.mopl.quasar.GroupActor;

/**
 * A compound step that groups steps, optionally handling their messages transparently
 * and optionally detouring messages.
 */
public class MoPLGroupStep extends MoPLCompoundStep {
  /* fields */
  private final boolean handleMessagesTransparent;
  private final boolean messagesDetoured;

  /* constructors */
  public MoPLGroupStep(String stepname, int expectedMessages, StaticMoPLContext theStaticContext, Iterable<StartupHook> startupHooks, boolean transparent, boolean betweenPort) {
    super(stepname, expectedMessages, theStaticContext, startupHooks);
    this.handleMessagesTransparent = transparent;
    // The constructor parameter betweenPort is what sets the detour flag.
    this.messagesDetoured = betweenPort;
  }
  
  public MoPLGroupStep(String stepname, int expectedMessages, StaticMoPLContext theStaticContext, Iterable<StartupHook> startupHooks, boolean detoured) {
    // This shorter form always sets transparent handling to true; only the detour flag is chosen
    // by the caller.
    this(stepname, expectedMessages, theStaticContext, startupHooks, true, detoured);
  }
  
  /* methods */  
  public boolean handleMessagesTransparent() {
    return handleMessagesTransparent;
  }
  
  public boolean hasDetouredMessages() {
    return messagesDetoured;
  }
  
  public MoPLGroupStep addStep(MoPLSimpleStep aStep) {
    super.addStep(aStep);
    return this;
  }
  
  public MoPLGroupStep addOutgoing(String outboxName, String inboxName) {
    super.addOutgoing(outboxName, inboxName);
    return this;
  }
    
  public MoPLGroupStep addIncoming(String inboxName, Address from) {
    super.addIncoming(inboxName, from);
    return this;
  }
  
  public AbstractActor createActor(DynamicMoPLContext environment) {
    // The actor receives the whole step, so it can read both flags and the child sequence through
    // the getters.
    return new GroupActor(this, environment);
  }
}
