/*
 * Implements the XProc p:file-mkdir step by creating the directory named by the href option and
 * reporting whether it was created on the result port. The constructor declares one result port
 * and the href and fail-on-error options in a shared StepSignature. Each run validates href,
 * passes the URI unchanged to the dynamic context's mkdir, and emits a result element with a
 * created flag. Scheme and access failures are always raised. Other I/O failures are raised as
 * XC0114 or written as an error document, depending on fail-on-error.
 */
package com.dalrovio.morganaxproc3.steplibraries.filesteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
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

import java.io.IOException;
import java.net.URI;

import javax.xml.namespace.QName;

public class FileMkdirStep extends AtomicXProcStep {

  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "file-mkdir");

  private final static QName Option_HRef                  = new QName("href");
  private final static QName Option_FailOnError           = new QName("fail-on-error");

  /**
   * Attribute in the mox namespace holding the boolean returned by mkdir as the text "true" or
   * "false".
   */
  private final static XS_QName CreatedAttribute = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "directory-created", "mox"));

  private final StepSignature theSignature = new StepSignature();

    /**
     * Declares the same result port and the same href and fail-on-error options as the sibling
     * delete and info steps.
     */
    FileMkdirStep() {
      theSignature.setType(theStepName);
      theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
      theSignature.addDynamicOption(new OptionDeclaration(Option_HRef,       true,  SequenceType.ANYURI_ONE));
      theSignature.addDynamicOption(new OptionDeclaration(Option_FailOnError, false, SequenceType.BOOLEAN_ONE));
    }

  @Override
  public StepSignature getSignature() {
    return theSignature;
  }

  @Override
  public AtomicXProcStepImplementation getImplementation() {
    return new AtomicXProcStepImplementation() {
      @Override
      public void run(MessageSupplier m) throws SuspendExecution {
        // Content-type property used for both documents this run may write to result: the success
        // element and the fail-on-error=false error document.
        final Map OutputDocumentProperties = new Map(XProcCompiler.ContentTypeKey, new XS_String("application/xml"));

        XS_AnyURI href = getAbsoluteURI(m, Option_HRef);

        // Defaults to true when the option is absent, so I/O failures are raised unless the
        // pipeline opts out.
        boolean fail = ((XS_Boolean)getOptionValue(m, Option_FailOnError, XS_Boolean.TRUE)).getBooleanValue();

        // An invalid href raises XD0064 and returns before mkdir, so no directory is attempted.
        if (!href.isValidAbsoluteURI()) {
          this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064,
                  theSignature.getType(),
                  getStepName(m),
                  this.getLocator(m),
                  "Value supplied for 'href' is not a valid URI: " + href.getStringValue(),
                  this.getDynamicContext(m).getNodeModel()));
          return;
        }

        URI fileURI = href.getAsURI();

        try {
          // The href URI goes to mkdir without a catalog lookup; its boolean result is reported
          // as-is in the output element.
          boolean createdDir = getDynamicContext(m).mkdir(fileURI);

          ModelNodeEmitter emitter = getDynamicContext(m).getNodeModel().newEmitter(null);
          emitter.startElement(XProcCompiler.C_ResultElement, null);
          emitter.addAttribute(CreatedAttribute, new XS_String("" + createdDir));
          emitter.addText(new XS_String(fileURI.toASCIIString()));
          emitter.endElement();

          putXMLDocument(m, "result", OutputDocumentProperties, emitter.getDocument());
        }
        catch (XProcFilesystem.UnknownSchemeException ex) {
          // XC0140 (unsupported scheme) and XC0141 (access restriction) ignore fail-on-error and
          // are always raised.
          this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0140,
                  theSignature.getType(),
                  getStepName(m),
                  getLocator(m),
                  "Scheme '" + fileURI.getScheme() + "' is not supported by p:file-mkdir.",
                  getDynamicContext(m).getNodeModel()));
          return;
        }
        catch (XProcFilesystem.ProtectedResourceException ex) {
          this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0141,
                  theSignature.getType(),
                  getStepName(m),
                  getLocator(m),
                  "Cannot perform a p:file-mkdir on '" + fileURI.toString() + "' due to access restrictions: " + ex.getMessage(),
                  getDynamicContext(m).getNodeModel()));
          return;
        }
        catch (IOException ex) {
          // Every other IOException maps to XC0114: it is raised when fail is true, otherwise an
          // err:XC0114 error document with the same message is written to result.
          if (fail) {
            this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0114,
                    theSignature.getType(),
                    getStepName(m),
                    getLocator(m),
                    "Unable to create directory '" + fileURI.toString() + "': " + ex.getMessage(),
                    getDynamicContext(m).getNodeModel()));
          }
          else {
            putXMLDocument(m, "result", OutputDocumentProperties, FileTouchStep.emitError(
                    getDynamicContext(m).getNodeModel(),
                    new QName("http://www.w3.org/ns/xproc-error", "XC0114", "err"),
                    theSignature.getType(),
                    getStepName(m),
                    getLocator(m),
                    "Unable to create directory '" + fileURI.toString() + "': " + ex.getMessage()));
          }
          return;
        }
      }
    };
  }

}
