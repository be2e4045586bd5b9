/*
 * Implements the XProc identity step, which passes the documents read from the source port to the
 * result port in the order they were read.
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

public class IdentityStep extends AtomicXProcStep {
   private final StepSignature theSignature = new StepSignature();

   public static final QName theStepName = new QName("http://www.w3.org/ns/xproc","identity");

   IdentityStep() {
      theSignature.setType(theStepName);
      // Both ports accept any media type, so documents of every content type pass through without
      // a type check failing.
      theSignature.addInputPort(new PortDeclaration("source",true,true, MediatypeChecker.Any_Mediatype));
      theSignature.addOutputPort(new PortDeclaration("result",true,true, MediatypeChecker.Any_Mediatype));
   }

   @Override
   public StepSignature getSignature() {
      return theSignature;
   }

   @Override
   public AtomicXProcStepImplementation getImplementation() {
      return new AtomicXProcStepImplementation() {
         @Override
         public void run(final MessageSupplier controller)
                 throws SuspendExecution {
            // Documents are forwarded as the list read from source, without any conversion or
            // change to their properties.
            putXProcDocuments(controller,"result",getXProcDocuments(controller,"source"));
         }
      };
   }
}
