/*
 * Sets the modification time of the resource at href through the dynamic context's doFileTouch and
 * writes a result element holding the href URI to the XML port "result". The time comes from the
 * timestamp option, or is the current time when that option is absent. run reads href and
 * fail-on-error, rejects a non-absolute href, converts the timestamp, then maps exceptions from
 * the touch. Unknown schemes (XC0136) and access restrictions (XC0137) are always raised; any
 * other I/O failure is XD0011, raised or written as an error document depending on fail-on-error.
 * The static emitError builds that document and is shared with FileMoveStep.
 */
package com.dalrovio.morganaxproc3.steplibraries.filesteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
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
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import javax.xml.namespace.QName;

/**
 * Implementation of the p:file-touch step.
 */
public class FileTouchStep extends AtomicXProcStep {


  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "file-touch");
  private static final QName Option_HRef = new QName("href");
  private static final QName Option_FailOnError = new QName("fail-on-error");
  private static final QName Option_Timestamp = new QName("timestamp");

  private final StepSignature theSignature = new StepSignature();
  FileTouchStep() {
    // Build the signature
    theSignature.setType(theStepName);
    // Output
    theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
    theSignature.addDynamicOption(new OptionDeclaration(Option_HRef, true, SequenceType.ANYURI_ONE));
    // The timestamp type allows zero or one value, so run must cope with an absent timestamp, in
    // which case it uses the current time.
    theSignature.addDynamicOption(new OptionDeclaration(Option_Timestamp, false, XProcCompiler.OneOrZeroXSDatetime));
    theSignature.addDynamicOption(new OptionDeclaration(Option_FailOnError, false, SequenceType.BOOLEAN_ONE));
  }

  public StepSignature getSignature() {
    return theSignature;
  }

  public AtomicXProcStepImplementation getImplementation() {
    return new AtomicXProcStepImplementation() {
      public void run(MessageSupplier msg) throws SuspendExecution {
        XS_AnyURI theHRef;
        XS_DateTime theDatetime;
        Map       metaData;
        boolean   failOnError;
        // Output
        metaData    = new Map(XProcCompiler.ContentTypeKey,new XS_String("application/xml"));
        // Collect all info
        theHRef     = getAbsoluteURI(msg, Option_HRef);
        // fail-on-error is read before href is validated, but an invalid href raises XD0064
        // whatever its value.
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
        // The current time is taken before the option lookup and kept only when no timestamp is
        // supplied.
        Instant theInstant = Instant.now();
        XdmItem tempItem = getOptionValue(msg, Option_Timestamp);
        if (tempItem != null) {
          theDatetime = (XS_DateTime)tempItem;
          // Instant.parse accepts only the UTC form ending in Z, so the value is first adjusted to
          // Z; an input with offset +02:00 is shifted two hours earlier in clock time. The instant
          // is then wrapped as a FileTime for the filesystem.
          theInstant = Instant.parse(theDatetime.adjustToZ().getStringValue());
        }
        // The URI is taken once and reused for the touch, the result text and every error message.
        URI theURI = theHRef.getAsURI();
        try {
          getDynamicContext(msg).doFileTouch(theURI, FileTime.from(theInstant));
          ModelNodeEmitter theEmitter = getDynamicContext(msg).getNodeModel().newEmitter(null);
          theEmitter.startElement(XProcCompiler.C_ResultElement, null);
          // The result text is the href in ASCII form, with non-ASCII characters percent-encoded.
          theEmitter.addText(new XS_String(theURI.toASCIIString()));
          theEmitter.endElement();
          putXMLDocument(msg,"result",metaData,theEmitter.getDocument());
        } catch (XProcFilesystem.UnknownSchemeException ue) {
          DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0136,
                  theSignature.getType(),
                  getStepName(msg),
                  getLocator(msg),
                  "Scheme '"+theURI.getScheme()+"' is not supported by p:file-touch.",
                  getDynamicContext(msg).getNodeModel());
          raiseError(msg, anError);
          return;
        } catch (XProcFilesystem.ProtectedResourceException pre) {
          DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0137,
                  theSignature.getType(),
                  getStepName(msg),
                  getLocator(msg),
                  "Cannot perform a p:file-touch on '" + theURI.toString() + "' due to access restrictions: " + pre.getMessage(),
                  getDynamicContext(msg).getNodeModel());
          raiseError(msg, anError);
          return;
        } catch (IOException e) {
          // Unlike p:file-move, all remaining I/O failures share the single code XD0011; with
          // fail-on-error false the same message is written to "result" as an error document
          // instead.
          if (failOnError) {
            DynamicXProcError anError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0011,
                    theSignature.getType(),
                    getStepName(msg),
                    getLocator(msg),
                    "Attempt to access uri '" + theURI.toString() + "' raises exception: " + e.getMessage(),
                    getDynamicContext(msg).getNodeModel());
            raiseError(msg, anError);
          } else {
            ModelNode theError = FileTouchStep.emitError(getDynamicContext(msg).getNodeModel(),
                    new QName("http://www.w3.org/ns/xproc-error", "XD0011", "err"),
                    theSignature.getType(),
                    getStepName(msg),
                    getLocator(msg),
                    "Attempt to access uri '" + theURI.toString() + "' raises exception: " + e.getMessage());
            putXMLDocument(msg,"result",metaData,theError);
          }
          return;
        }
      }
    };
  }

  /**
   * Builds a standalone error document for the file steps to write to "result" when fail-on-error
   * is false. The name, type and href attributes are added only when their source is non-null.
   * Line and column are written whenever a locator exists, as decimal strings; for example, line
   * 12 becomes "12". The code attribute holds the local part of theCode with the err prefix that
   * is bound on the error element, in the form err:local; the type attribute likewise holds
   * p:local, with p bound to the step's namespace.
   */
  static ModelNode emitError(NodeModel theModel,
                             QName theCode, QName theOffendingStep, String theOffendingName, MoPLLocator theLocator, String theMessage) {
    // Each call starts its own emitter, so every error document is separate from any other output.
    ModelNodeEmitter theEmitter = theModel.newEmitter(null);
    theEmitter.startElement(FileInfoStep.ErrorElement,null);
    // Declaring err on the error element makes the err:local value of the code attribute
    // resolvable inside the document itself.
    theEmitter.addNamespace(new XS_QName(new QName("err")), new XS_String("http://www.w3.org/ns/xproc-error"));
    // Add all sorts of attributes...
    theEmitter.addAttribute(DynamicXProcError.CodeAttribute, new XS_String("err:" + theCode.getLocalPart()));
    if (theOffendingName != null)
      theEmitter.addAttribute(DynamicXProcError.NameAttribute, new XS_String(theOffendingName));
    if (theOffendingStep != null) {
      // p is declared only when a step type is given, and is bound to that step's own namespace
      // rather than a fixed one.
      theEmitter.addNamespace(new XS_QName(new QName("p")), new XS_String(theOffendingStep.getNamespaceURI()));
      theEmitter.addAttribute(DynamicXProcError.TypeAttribute, new XS_String("p:" + theOffendingStep.getLocalPart()));
    }
    if (theLocator != null) {
      if (theLocator.getStepURI() != null) {
        theEmitter.addAttribute(DynamicXProcError.HrefAttribute, new XS_String(theLocator.getStepURI()));
      }
      // Line and column are written even when the locator has no step URI.
      theEmitter.addAttribute(DynamicXProcError.LineAttribute, new XS_String(""+theLocator.getLineNumber()));
      theEmitter.addAttribute(DynamicXProcError.ColumnAttribute, new XS_String(""+theLocator.getColumnNumber()));
    }
    // The message child is a QName with no namespace URI and no prefix.
    theEmitter.startElement(new XS_QName(new QName("message")),null);
    theEmitter.addText(new XS_String(theMessage));
    theEmitter.endElement();
    // The second endElement closes the outer error element, completing the document returned
    // below.
    theEmitter.endElement();
    return theEmitter.getDocument();
  }

}
