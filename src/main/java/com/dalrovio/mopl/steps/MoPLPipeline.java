/*
 * A compound step for a named pipeline with an optional parent, a type name and a table of nested
 * pipeline declarations created on first use. getPipeline looks a name up in that table and falls
 * back to the pipeline's own type name, so a search that climbs the parent chain can also find an
 * enclosing pipeline itself. checkPipeline is the entry point for the static delivery check. It
 * adds a separator to the log when problems were found.
 */
package com.dalrovio.mopl.steps;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.quasar.AbstractActor;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;

/**
 * A pipeline of steps that may declare nested pipelines, which are looked up by name
 * here and in the enclosing pipelines.
 */
public class MoPLPipeline extends MoPLCompoundStep {  
  /* fields */
  private HashMap<String, MoPLPipeline> theDeclaredPipelines = null;
  private final MoPLPipeline theParent;
  private final String theTypeName;

  /* constructors */
  public MoPLPipeline(String localName, String typeName, MoPLPipeline parent, StaticMoPLContext theStaticContext, 
      Iterable<StartupHook> startupHooks) {
    // The expected message count is fixed at zero, so a parent's delivery check never flags a
    // pipeline step.
    super(localName, 0, theStaticContext, startupHooks);
    this.theParent = parent;
    this.theTypeName = typeName;
  }
  
  /* methods */  

  public MoPLPipeline getParent() {
    return this.theParent;
  }
  
  public MoPLPipeline addStep(MoPLSimpleStep aStep) {
    super.addStep(aStep);
    return this;
  }
  
  public MoPLPipeline addIncoming(String inboxName, Address from) {
    super.addIncoming(inboxName, from);
    return this;
  }
  
  public MoPLPipeline addIncoming(AddressMap from) {
    super.addIncoming(from);
    return this;
  }
  
  public MoPLPipeline addIncoming(QName aBoxName, AddressList froms) {
    super.addIncoming(aBoxName, froms);
    return this;
  }

  public MoPLPipeline addIncoming(String inboxName, AddressList from) {
    super.addIncoming(inboxName, from);
    return this;
  }
  
  public MoPLPipeline addPipeline(String pipelineName, MoPLPipeline pipeline) {
    if (this.theDeclaredPipelines == null) {
      this.theDeclaredPipelines = new HashMap<String, MoPLPipeline>();
    }
    // Declaring the same name again replaces the earlier pipeline.
    this.theDeclaredPipelines.put(pipelineName, pipeline);
    return this;
  }
  
  public Iterable<MoPLPipeline> getPipelines() {
    if (this.theDeclaredPipelines == null) {
      // When nothing has been declared, an empty list is returned so that callers can iterate
      // without a null check.
      return new ArrayList<MoPLPipeline>(0);
    }
    return this.theDeclaredPipelines.values();
  }
  
  public MoPLPipeline getPipeline(String id) {
    MoPLPipeline declaredPipeline = null;
    if (this.theDeclaredPipelines != null) {
      declaredPipeline = this.theDeclaredPipelines.get(id);
    }
    // Declared names win over the type name: a pipeline of type 'T' that also declares a nested
    // 'T' returns the nested one. id must not be null when no declaration matches, since equals is
    // called on it.
    if (declaredPipeline == null && id.equals(this.theTypeName)) {
      declaredPipeline = this;
    }
    return declaredPipeline;
  }
    
  public AbstractActor createActor(DynamicMoPLContext environment) {
    return null;
  }

  public boolean checkPipeline(URI baseURI, Writer log) throws IOException {
    boolean problemFound = this.checkSubPipeline(baseURI, log);
    // The separator is written only after at least one problem, so a clean check adds nothing to
    // the log at this level.
    if (log != null && problemFound) {
      log.write("===================================\n");
    }
    return problemFound;
  }
}
