/*
 * Moves the resource at the href option to the target option through the dynamic context and
 * reports the outcome on the single XML output port "result". The constructor fills a signature
 * with that port and three dynamic options. run reads the options, checks that both URIs are
 * absolute, calls moveResource and, on success, writes a result element holding the target URI.
 * Invalid URIs, unsupported schemes, access restrictions and moving a folder onto a file are
 * always raised as errors. A missing source, an existing target and other I/O failures are raised
 * only when fail-on-error is true; otherwise they go to "result" as an error document built by
 * FileTouchStep.emitError.
 */
package com.dalrovio.morganaxproc3.steplibraries.filesteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;

import javax.xml.namespace.QName;

public class FileMoveStep extends AtomicXProcStep {

  /**
   * Package-visible, and also set as the signature type, which every error report below reads back
   * through theSignature.getType().
   */
  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "file-move");
  private static final QName Option_HRef = new QName("href");
  private static final QName Option_Target = new QName("target");
  private static final QName Option_FailOnError = new QName("fail-on-error");

  /**
   * Built once per instance in the constructor and only read afterwards; FileStepsLibrary caches
   * one instance per step name, so all runs of p:file-move share it.
   */
  private final StepSignature theSignature = new StepSignature();
  FileMoveStep() {
    // Build the signature
    theSignature.setType(theStepName);
    // Output
    theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
    theSignature.addDynamicOption(new OptionDeclaration(Option_HRef, true, SequenceType.ANYURI_ONE));
    theSignature.addDynamicOption(new OptionDeclaration(Option_Target, true, SequenceType.ANYURI_ONE));
    // fail-on-error is declared with false where href and target use true; when it is absent at
    // run time, run falls back to XS_Boolean.TRUE, so failures raise errors by default.
    theSignature.addDynamicOption(new OptionDeclaration(Option_FailOnError, false, SequenceType.BOOLEAN_ONE));
  }

  public StepSignature getSignature() {
    return theSignature;
  }

  public AtomicXProcStepImplementation getImplementation() {
    // Each call returns a new anonymous implementation, but it only reads the shared theSignature
    // and keeps no state between runs; everything a run needs comes from msg.
    return new AtomicXProcStepImplementation() {
      public void run(MessageSupplier msg) throws SuspendExecution {
        XS_AnyURI theHRef;
        // The same metadata, with content type application/xml, goes with both the success
        // document and any error document written to "result".
        Map       metaData;
        boolean   failOnError;
        // Output
        metaData    = new Map(XProcCompiler.ContentTypeKey,new XS_String("application/xml"));
        // Collect all info
        theHRef     = getAbsoluteURI(msg, Option_HRef);
        // Both URIs are resolved before either is validated; href is checked first, so when both
        // are invalid only the href error is raised.
        XS_AnyURI theTarget   = getAbsoluteURI(msg, Option_Target);
        // The cast relies on the option's BOOLEAN_ONE type; if the option is absent,
        // XS_Boolean.TRUE is used instead.
        XS_Boolean boolVal     = (XS_Boolean)getOptionValue(msg, Option_FailOnError, XS_Boolean.TRUE);
        failOnError = boolVal.getBooleanValue();
        if (!theHRef.isValidAbsoluteURI()) {
          // Report error, href is not a URI
          DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064,
                  theSignature.getType(),
                  getStepName(msg),
                  getLocator(msg),
                  "Value supplied for 'href' is not a valid URI: "+theHRef.getStringValue(),
                  getDynamicContext(msg).getNodeModel());
          raiseError(msg, anError);
          return;
        }
        if (!theTarget.isValidAbsoluteURI()) {
          // Report error, target is not a URI
          DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064,
                  theSignature.getType(),
                  getStepName(msg),
                  getLocator(msg),
                  "Value supplied for 'target' is not a valid URI: "+theTarget.getStringValue(),
                  getDynamicContext(msg).getNodeModel());
          raiseError(msg, anError);
          return;
        }
        try {
          // The result document is built only after moveResource returns, so a failed move never
          // yields a success document; every catch below ends the run with either a raised error
          // or an error document.
          getDynamicContext(msg).moveResource(theHRef.getAsURI(), theTarget.getAsURI());
          ModelNodeEmitter theEmitter = getDynamicContext(msg).getNodeModel().newEmitter(null);
          theEmitter.startElement(XProcCompiler.C_ResultElement, null);
          // The text is the target in ASCII form, so non-ASCII characters are percent-encoded,
          // e.g. a target ending in ä.xml is written as ending in %C3%A4.xml.
          theEmitter.addText(new XS_String(theTarget.getAsURI().toASCIIString()));
          theEmitter.endElement();
          putXMLDocument(msg,"result",metaData,theEmitter.getDocument());
        } catch (XProcFilesystem.UnknownSchemeException ue) {
          // The exception does not say which URI was rejected, so the message names both schemes;
          // this error is raised whatever fail-on-error says.
          DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0148,
                  theSignature.getType(),
                  getStepName(msg),
                  getLocator(msg),
                  "Scheme '"+theHRef.getAsURI().getScheme()+"' or '"+theTarget.getAsURI().getScheme()+"' is not supported by p:file-move.",
                  getDynamicContext(msg).getNodeModel());
          raiseError(msg, anError);
          return;
        } catch (XProcFilesystem.ProtectedResourceException pre) {
          DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0149,
                  theSignature.getType(),
                  getStepName(msg),
                  getLocator(msg),
                  "Cannot perform a p:file-move from '" + theHRef.getAsURI().toASCIIString()+"' to '"+theTarget.getAsURI().toASCIIString()+"' due to access restrictions: " + pre.getMessage(),
                  getDynamicContext(msg).getNodeModel());
          raiseError(msg, anError);
          return;
        } catch (FileNotFoundException e) {
          // This catch has to come before the general IOException catch, because Java rejects a
          // subclass catch placed after its superclass; a missing source maps to XD0011.
          if (failOnError) {
            DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0011,
                    theSignature.getType(),
                    getStepName(msg),
                    getLocator(msg),
                    "Unable to move '" + theHRef.getAsURI().toASCIIString() + "': Resource not found ",
                    getDynamicContext(msg).getNodeModel());
            raiseError(msg, anError);
          } else {
            // With fail-on-error false, the failure becomes an err:XD0011 error document on
            // "result" instead of a raised error, and the exception's own message is appended.
            ModelNode theError = FileTouchStep.emitError(getDynamicContext(msg).getNodeModel(),
                    new QName("http://www.w3.org/ns/xproc-error", "XD0011", "err"),
                    theSignature.getType(),
                    getStepName(msg),
                    getLocator(msg),
                    "Unable to move '" + theHRef.getAsURI().toASCIIString() + "': "+e.getMessage());
            putXMLDocument(msg,"result",metaData,theError);
          }
          return;
        } catch (IOException e) {
          // theMessage is only assigned and used in the last branch, for failures that match
          // neither message constant nor FileAlreadyExistsException.
          String theMessage;
          // The filesystem signals special cases by identical message constants
          if (e.getMessage() == "MESSAGE_C0157_C0158") {
            // A folder source with a file target is raised as XC0158 even when fail-on-error is
            // false.
            DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0158,
                    theSignature.getType(),
                    getStepName(msg),
                    getLocator(msg),
                    "Unable to move '" + theHRef.getAsURI().toASCIIString() + "' to '"+theTarget.getAsURI().toASCIIString()+"': Source is a folder but target is a file.",
                    getDynamicContext(msg).getNodeModel());
            raiseError(msg, anError);
          } else if (((e instanceof FileAlreadyExistsException) )|| e.getMessage() == "MESSAGE_C115") {
            if (failOnError) {
              DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0115,
                      theSignature.getType(),
                      getStepName(msg),
                      getLocator(msg),
                      "Unable to move '" + theHRef.getAsURI().toASCIIString() + "' to '"+theTarget.getAsURI().toASCIIString() + "': Target file already exists.",
                      getDynamicContext(msg).getNodeModel());
              raiseError(msg, anError);
            } else {
              // Unlike the raised error above, this document's message names only the target.
              ModelNode theError = FileTouchStep.emitError(getDynamicContext(msg).getNodeModel(),
                      new QName("http://www.w3.org/ns/xproc-error", "XC0115", "err"),
                      theSignature.getType(),
                      getStepName(msg),
                      getLocator(msg),
                      "Unable to move resource to '" + theTarget.getAsURI().toASCIIString() + "': Target file already exists.");
              putXMLDocument(msg,"result",metaData,theError);
            }
          }
            else {
            theMessage = e.getMessage();
            // NoSuchFileException is not a FileNotFoundException, so it arrives here rather than
            // in the earlier catch; it still maps to XD0011, and its message, which for NIO file
            // exceptions includes the path, is wrapped into the text.
            if (e instanceof NoSuchFileException) {
              theMessage = "Resource '" + e.getMessage() + " does not exists.";
              if (failOnError) {
                DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0011,
                        theSignature.getType(),
                        getStepName(msg),
                        getLocator(msg),
                        "Unable to move resource to '" + theTarget.getAsURI().toASCIIString() + "': " + theMessage,
                        getDynamicContext(msg).getNodeModel());
                raiseError(msg, anError);
              } else {
                ModelNode theError = FileTouchStep.emitError(getDynamicContext(msg).getNodeModel(),
                        new QName("http://www.w3.org/ns/xproc-error", "XD0011", "err"),
                        theSignature.getType(),
                        getStepName(msg),
                        getLocator(msg),
                        "Unable to move resource to '" + theTarget.getAsURI().toASCIIString() + "': " + theMessage);
                putXMLDocument(msg,"result",metaData,theError);
              }
            } else {
              // Every other I/O failure becomes XC0050, raised or written to "result" according to
              // fail-on-error.
              if (failOnError) {
                DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0050,
                        theSignature.getType(),
                        getStepName(msg),
                        getLocator(msg),
                        "Unable to move resource to '" + theTarget.getAsURI().toASCIIString() + "': " + theMessage,
                        getDynamicContext(msg).getNodeModel());
                raiseError(msg, anError);
              } else {
                ModelNode theError = FileTouchStep.emitError(getDynamicContext(msg).getNodeModel(),
                        new QName("http://www.w3.org/ns/xproc-error", "XC0050", "err"),
                        theSignature.getType(),
                        getStepName(msg),
                        getLocator(msg),
                        "Unable to move resource to '" + theTarget.getAsURI().toASCIIString() + "': " + theMessage);
                putXMLDocument(msg,"result",metaData,theError);
              }
            }
          }
          // All IOException cases end here, so no failure path reaches code after the try.
          return;
        }
      }
    };
  }
}
