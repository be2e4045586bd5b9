/*
 * Implements the XProc p:file-delete step by deleting the resource named by the href option and
 * reporting the outcome as an XML document on the single result port. The constructor fills one
 * StepSignature with the port and three options, and getSignature returns it. Each run of the
 * implementation reads the options, rejects an invalid href, resolves it through the catalog,
 * deletes, and writes a result element. Filesystem exceptions become XProc errors. Only
 * IOException failures honour fail-on-error, which lets them be written to the result port as an
 * error document instead.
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

public class FileDeleteStep extends AtomicXProcStep {

  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "file-delete");

  private final static QName Option_HRef                  = new QName("href");
  private final static QName Option_Recursive             = new QName("recursive");
  private final static QName Option_FailOnError           = new QName("fail-on-error");

  /**
   * Attribute in the mox namespace that carries the boolean returned by deleteResource as the text
   * "true" or "false".
   */
  private final static XS_QName ResourceDeleted = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "resource-deleted", "mox"));

  /**
   * Built once in the constructor and handed out unchanged by getSignature, so the port and option
   * declarations are shared by every run of this step instance.
   */
  private final StepSignature theSignature = new StepSignature();

  FileDeleteStep() {
    theSignature.setType(theStepName);
    theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
    theSignature.addDynamicOption(new OptionDeclaration(Option_HRef,       true,  SequenceType.ANYURI_ONE));
    theSignature.addDynamicOption(new OptionDeclaration(Option_Recursive,  false, SequenceType.BOOLEAN_ONE));
    theSignature.addDynamicOption(new OptionDeclaration(Option_FailOnError, false, SequenceType.BOOLEAN_ONE));

  }

  @Override
  public StepSignature getSignature() {
    return theSignature;
  }

  @Override
  public AtomicXProcStepImplementation getImplementation() {
    // A fresh implementation object is returned on each call; all per-run data (options, context,
    // locator) is fetched through the MessageSupplier, so no run state lives in fields.
    return new AtomicXProcStepImplementation() {
      @Override
      public void run(MessageSupplier m) throws SuspendExecution {
        // Content-type property attached to every document this run writes to result, whether it
        // is the success element or the error document produced when fail-on-error is false.
        final Map OutputDocumentProperties = new Map(XProcCompiler.ContentTypeKey, new XS_String("application/xml"));

        XS_AnyURI href = getAbsoluteURI(m, Option_HRef);

        // Option defaults apply when a value is not supplied: fail-on-error is true and recursive
        // is false.
        boolean fail = ((XS_Boolean)getOptionValue(m, Option_FailOnError, XS_Boolean.TRUE)).getBooleanValue();

        boolean deleteRecursive = ((XS_Boolean)getOptionValue(m, Option_Recursive, XS_Boolean.FALSE)).getBooleanValue();

        // Checked before any filesystem access; the return ensures nothing is deleted and no
        // result is written after the XD0064 error.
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
        // The catalog-resolved URI is what gets deleted, while the unresolved fileURI is what
        // appears in the result text and in every error message.
        URI resolved = getDynamicContext(m).catalogLookup(fileURI);

        try {
          boolean resourceDeleted = getDynamicContext(m).deleteResource(resolved, deleteRecursive);
          ModelNodeEmitter emitter = getDynamicContext(m).getNodeModel().newEmitter(null);
          emitter.startElement(XProcCompiler.C_ResultElement, null);
          emitter.addAttribute(ResourceDeleted, new XS_String("" + resourceDeleted));
          emitter.addText(new XS_String(fileURI.toASCIIString()));
          emitter.endElement();

          putXMLDocument(m, "result", OutputDocumentProperties, emitter.getDocument());
        }
        catch (XProcFilesystem.UnknownSchemeException ex) {
          this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0142,
                  theSignature.getType(),
                  getStepName(m),
                  getLocator(m),
                  "Scheme '" + fileURI.getScheme() + "' is not supported by p:file-delete.",
                  getDynamicContext(m).getNodeModel()));
          return;
        }
        catch (XProcFilesystem.ProtectedResourceException ex) {
          this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0143,
                  theSignature.getType(),
                  getStepName(m),
                  getLocator(m),
                  "Cannot perform a p:file-delete on '" + fileURI.toString() + "' due to access restrictions: " + ex.getMessage(),
                  getDynamicContext(m).getNodeModel()));
          return;
        }
        catch (IOException ex) {
          // A non-empty directory is recognised only by this exact message text; any other
          // IOException message falls through to the generic XD0011 branch.
          if (ex.getMessage().equals("Not empty.")) {
            if (fail) {
              this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0113,
                      theSignature.getType(),
                      getStepName(m),
                      getLocator(m),
                      "Unable to delete non empty directory '" + fileURI.toString() + "'. Set @recursive to true().",
                      getDynamicContext(m).getNodeModel()));
            }
            else {
              // With fail-on-error false, the same message goes to the result port as an error
              // document carrying the err:XC0113 code instead of being raised, so downstream steps
              // still receive one document.
              putXMLDocument(m, "result", OutputDocumentProperties, FileTouchStep.emitError(
                      getDynamicContext(m).getNodeModel(),
                      new QName("http://www.w3.org/ns/xproc-error", "XC0113", "err"),
                      theSignature.getType(),
                      getStepName(m),
                      getLocator(m),
                      "Unable to delete non empty directory '" + fileURI.toString() + "'. Set @recursive to true()."));
            }
          }
          else {
            // All remaining I/O failures map to XD0011, raised or written to result by the same
            // fail-on-error rule as the non-empty case.
            if (fail) {
              this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0011,
                      theSignature.getType(),
                      getStepName(m),
                      getLocator(m),
                      "Unable to delete '" + fileURI.toString() + "': " + ex.getMessage(),
                      getDynamicContext(m).getNodeModel()));
            }
            else {
              putXMLDocument(m, "result", OutputDocumentProperties, FileTouchStep.emitError(
                      getDynamicContext(m).getNodeModel(),
                      new QName("http://www.w3.org/ns/xproc-error", "XD0011", "err"),
                      theSignature.getType(),
                      getStepName(m),
                      getLocator(m),
                      "Unable to delete '" + fileURI.toString() + "': " + ex.getMessage()));
            }
          }
          return;
        }
      }
    };
  }

}
