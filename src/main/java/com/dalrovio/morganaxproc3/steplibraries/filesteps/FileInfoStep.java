/*
 * Implements the XProc p:file-info step by looking up filesystem information for the href option
 * and writing it as an XML document on the result port. Before touching the filesystem, run parses
 * the optional override-content-types value into a ContentTypeReplacer and validates href. The
 * entry returned by the dynamic context's getFileInfo is serialised by
 * DirectoryListStep.emitFSEntry, which receives the same replacer. Scheme and access errors are
 * always raised. I/O errors are raised or emitted as an error document depending on fail-on-error,
 * which defaults to true.
 */
package com.dalrovio.morganaxproc3.steplibraries.filesteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.filesystem.FSEntry;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.UnarchiveStep;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.util.ContentTypeReplacer;

import java.io.IOException;
import java.net.URI;

import javax.xml.namespace.QName;

public class FileInfoStep extends AtomicXProcStep {

  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "file-info");

  /**
   * Qualified name c:error in the XProc step namespace, exposed publicly.
   */
  public static final XS_QName ErrorElement = new XS_QName(new QName(
          "http://www.w3.org/ns/xproc-step", "error", "c"));


  private final static QName Option_HRef                  = new QName("href");
  private final static QName Option_FailOnError           = new QName("fail-on-error");

  private final StepSignature theSignature = new StepSignature();

    /**
     * Registers one result port and three options; the content-type override reuses the option
     * name declared by UnarchiveStep and is typed as an array of arrays of strings.
     */
    FileInfoStep() {
      theSignature.setType(theStepName);
      theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
      theSignature.addDynamicOption(new OptionDeclaration(Option_HRef,       true,  SequenceType.ANYURI_ONE));
      theSignature.addDynamicOption(new OptionDeclaration(Option_FailOnError, false, SequenceType.BOOLEAN_ONE));
      theSignature.addDynamicOption(new OptionDeclaration(UnarchiveStep.Option_Override_Content_Types, false,
              XProcCompiler.ARRAY_OF_ARRAY_OF_STRINGS));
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
        final Map OutputDocumentProperties = new Map(XProcCompiler.ContentTypeKey, new XS_String("application/xml"));

        XS_AnyURI href = getAbsoluteURI(m, Option_HRef);

        boolean fail = ((XS_Boolean)getOptionValue(m, Option_FailOnError, XS_Boolean.TRUE)).getBooleanValue();

        // The replacer is created even when no override is given, so emitFSEntry always receives a
        // non-null replacer.
        ContentTypeReplacer replacer = new ContentTypeReplacer();
        XdmItem contentTypeArray = getOptionValue(m, UnarchiveStep.Option_Override_Content_Types);
        // A null value means the option was not supplied; only then are content types left unset
        // on the replacer.
        if (contentTypeArray != null) {
          try {
            replacer.setContentTypes(contentTypeArray);
          }
          catch (ContentTypeReplacer.ContentTypeReplacerException ex) {
            // The replacer exception supplies its own error code and message, so a malformed
            // override array is reported before href is even validated.
            this.raiseError(m, DynamicXProcError.makeError(ex.getErrorCode(),
              theSignature.getType(),
              getStepName(m),
              getLocator(m),
              ex.getErrorMessage(),
              this.getDynamicContext(m).getNodeModel()));
            return;
          }
        }

        // Invalid absolute URIs stop the run with XD0064 before getFileInfo is called.
        if (!href.isValidAbsoluteURI()) {
          this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064,
                  theSignature.getType(),
                  getStepName(m),
                  this.getLocator(m),
                  "Value supplied for 'href' is not a valid URI: " + href.getStringValue(),
                  this.getDynamicContext(m).getNodeModel()));
          return;
        }

        // Unlike p:file-delete, no catalog lookup happens here: getFileInfo receives the URI
        // exactly as given.
        URI fileURI = href.getAsURI();
        try {
          FSEntry FSE = getDynamicContext(m).getFileInfo(fileURI);

          ModelNodeEmitter emitter = getDynamicContext(m).getNodeModel().newEmitter(null);
          // The remaining emitFSEntry arguments, null and true, are passed as literals rather than
          // taken from any option.
          DirectoryListStep.emitFSEntry(emitter, FSE, null, replacer, true);

          putXMLDocument(m, "result", OutputDocumentProperties, emitter.getDocument());
          return;
        }
        catch (XProcFilesystem.UnknownSchemeException ex) {
          // XC0134 for an unsupported scheme and XC0135 for access restrictions are raised even
          // when fail-on-error is false.
          this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0134,
                  theSignature.getType(),
                  getStepName(m),
                  getLocator(m),
                  "Scheme '" + fileURI.getScheme() + "' is not supported by p:file-info.",
                  getDynamicContext(m).getNodeModel()));
          return;
        }
        catch (XProcFilesystem.ProtectedResourceException ex) {
          this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0135,
                  theSignature.getType(),
                  getStepName(m),
                  getLocator(m),
                  "Cannot perform a p:file-info on '" + fileURI.toString() + "' due to access restrictions: " + ex.getMessage(),
                  getDynamicContext(m).getNodeModel()));
          return;
        }
        catch (IOException ex) {
          // Only here does fail-on-error matter: true raises XD0011, false writes an err:XD0011
          // error document built by FileTouchStep.emitError to result, using the same message
          // text.
          if (fail) {
            this.raiseError(m, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0011,
                    theSignature.getType(),
                    getStepName(m),
                    getLocator(m),
                    "Attempt to access uri '" + fileURI.toString() + "' raises exception: " + ex.getMessage(),
                    getDynamicContext(m).getNodeModel()));
          }
          else {
            putXMLDocument(m, "result", OutputDocumentProperties, FileTouchStep.emitError(
                    getDynamicContext(m).getNodeModel(),
                    new QName("http://www.w3.org/ns/xproc-error", "XD0011", "err"),
                    theSignature.getType(),
                    getStepName(m),
                    getLocator(m),
                    "Attempt to access uri '" + fileURI.toString() + "' raises exception: " + ex.getMessage()));

          }
          return;
        }
      }
    };
  }

}
