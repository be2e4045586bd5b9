/*
 * Implements the XProc sleep step, which blocks for the duration option and then forwards the
 * source documents unchanged to the result port. The wait happens on the current thread before
 * anything is written, so the result appears only after the delay.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_nonNegativeInteger;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import javax.xml.namespace.QName;

public class SleepStep extends AtomicXProcStep {
  private final StepSignature theSignature = new StepSignature();
  private static final QName Option_Duration = new QName("duration");
  public static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "sleep");

  {
    theSignature.setType(theStepName);
    theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.Any_Mediatype));
    theSignature.addOutputPort(new PortDeclaration("result", true, true, MediatypeChecker.Any_Mediatype));
    theSignature.addDynamicOption(new OptionDeclaration(Option_Duration, true, SequenceType.makeSequenceType(XS_nonNegativeInteger.class)));
  }

  SleepStep() {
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
        // The non-negative integer is narrowed to int and passed to Thread.sleep as milliseconds,
        // so duration 1500 pauses about 1.5 seconds and 0 returns at once.
        int duration = ((XS_nonNegativeInteger)this.getOptionValue(controller, Option_Duration)).getValue().intValue();
        try {
          Thread.sleep(duration);
	} catch (InterruptedException ie) {
          // The interrupt flag is restored for callers, and run returns without writing any
          // result.
          Thread.currentThread().interrupt();
          return;
        }
        // The documents read from source are handed to result without any transformation.
        this.putXProcDocuments(controller, "result", this.getXProcDocuments(controller, "source"));
      }
    };
  }
}
