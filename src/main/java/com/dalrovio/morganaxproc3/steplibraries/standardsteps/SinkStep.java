/*
 * Implements the XProc sink step: it declares one source input of any media type and no outputs,
 * and its run returns at once without reading the input, so whatever arrives on source is
 * discarded.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import javax.xml.namespace.QName;

public class SinkStep extends AtomicXProcStep {
  private final StepSignature theSignature = new StepSignature();
  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "sink");

  {
    theSignature.setType(theStepName);
    theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.Any_Mediatype));
  }

  SinkStep() {
    super();
  }

  @Override
  public StepSignature getSignature() {
    return theSignature;
  }

  @Override
  public AtomicXProcStepImplementation getImplementation() {
    return new AtomicXProcStepImplementation() {
      @Override
      public void run(MessageSupplier controller) throws SuspendExecution {
        // Nothing is written, because the signature declares no output port.
        return;
      }
    };
  }
}
