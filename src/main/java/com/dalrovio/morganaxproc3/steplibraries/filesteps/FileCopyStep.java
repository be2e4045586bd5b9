/*
 * Implements the p:file-copy step as an atomic step. The constructor fills a shared signature with
 * one XML 'result' output port and four dynamic options. getImplementation returns a new runnable
 * whose run method reads the options and checks that both URIs are absolute. It then asks the
 * dynamic context to copy the resource and writes a c:result document holding the target URI. Copy
 * failures are mapped onto XProc error codes: scheme, access-restriction and folder-to-file
 * failures are always raised. Missing-file and other I/O failures are raised when fail-on-error is
 * true, and otherwise written to 'result' as an error document built by FileTouchStep.emitError.
 */
package com.dalrovio.morganaxproc3.steplibraries.filesteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;

import javax.xml.namespace.QName;

/**
 * Implementation of the &lt;p:file-copy&gt; step. 
 * 
 * <br /><br /> Regarding 'href' and 'target' processing:
 * <ol>
 * <li>both 'href' and 'target' must be absolute URIs, otherwise an error
 *     is raised;</li>
 * <li>if either of the URIs is a scheme that is not supported, an error is
 *     raised.</li>
 * </ol>
 */
public class FileCopyStep  extends AtomicXProcStep  {

  
  // The step type.
  final static QName theStepName = new QName("http://www.w3.org/ns/xproc", "file-copy");

  /*
   * Constructor -- declare signature. 
   */
  FileCopyStep () {
    
    // Set type. 
    theSignature.setType(theStepName);
    
    // Declare inputs (NONE).
    
    // Declare outputs. 
    theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
   
    // Declare variable options (NONE).
    
    // Declare statically known options - none. 
    
    // Declare statically unknown options. 
    theSignature.addDynamicOption(new OptionDeclaration(Option_HRef,true,SequenceType.ANYURI_ONE));
    // target takes the same single-anyURI type as href, while fail-on-error and overwrite take
    // exactly one boolean; the defaults for the two booleans are not set here but supplied in run
    // when the option has no value.
    theSignature.addDynamicOption(new OptionDeclaration(Option_Target,true,SequenceType.ANYURI_ONE));
    theSignature.addDynamicOption(new OptionDeclaration(Option_FailOnError,false,SequenceType.BOOLEAN_ONE));
    theSignature.addDynamicOption(new OptionDeclaration(Option_Overwrite,false,SequenceType.BOOLEAN_ONE));

  }
  
  
  /*=========================== IMPLEMENTATION DECLARATION -------------------*/  
  
  
  /**
   * Get the signature corresponding to the step. 
   */
  @Override
  public StepSignature getSignature () { return (theSignature); }

  /**
   * Get the implementation corresponding to the step. 
   */
  @Override
  public AtomicXProcStepImplementation getImplementation () {
    
    // Return the implementation. 
    return (new AtomicXProcStepImplementation() {
        
     /**
      * Copies the resource and writes the target URI (or an error
      * document) to the 'result' port. 
      */
      @Override
      public void run(MessageSupplier theMessageSupplier) throws SuspendExecution {
        
        // Create the output document.
        // Very simple: just set the contentType on 'result'
        Map theResultInformation = new Map (XProcCompiler.ContentTypeKey,new XS_String("application/xml"));
           
        // Both URIs come from getAbsoluteURI, but the result can still fail isValidAbsoluteURI, so
        // each is checked below before it is used.
        XS_AnyURI theHRef = getAbsoluteURI(theMessageSupplier, Option_HRef);
        XS_AnyURI theDestination = getAbsoluteURI(theMessageSupplier, Option_Target);
        // Both booleans fall back to true when unset, so by default failures are raised instead of
        // being reported on 'result', and copyResource receives true for overwrite.
        boolean theFoE = ((XS_Boolean) getOptionValue(theMessageSupplier, Option_FailOnError, XS_Boolean.TRUE)).getBooleanValue();
        boolean theOVR = ((XS_Boolean) getOptionValue(theMessageSupplier, Option_Overwrite, XS_Boolean.TRUE)).getBooleanValue();
        
        // Compatibility checks: both required URIs must be absolute.
        if (!theHRef.isValidAbsoluteURI()) {
          // Raise XD0064: invalid URI
          raiseError(
                  theMessageSupplier,
                  DynamicXProcError.makeError(
                          XProcRuntimeException.DynamicErrors.XD0064,
                          theSignature.getType(),
                          getStepName(theMessageSupplier),
                          getLocator(theMessageSupplier),
                          "Value supplied for 'href' is not a valid URI: " + theHRef.getStringValue(),
                          getDynamicContext(theMessageSupplier).getNodeModel()));
          // Returning here skips the copy and leaves 'result' unwritten; target is not examined
          // once href has been rejected.
          return;
        }
        if (!theDestination.isValidAbsoluteURI()) {
          // Raise XD0064: invalid URI
          raiseError(
                  theMessageSupplier,
                  DynamicXProcError.makeError(
                          XProcRuntimeException.DynamicErrors.XD0064,
                          theSignature.getType(),
                          getStepName(theMessageSupplier),
                          getLocator(theMessageSupplier),
                          "Value supplied for 'target' is not a valid URI: " + theDestination.getStringValue(),
                          getDynamicContext(theMessageSupplier).getNodeModel()));
          // As with href, the step stops after raising XD0064 and no copy is attempted.
          return;
        }
        
        // Carry out the copy. 
        try { 
          // Create the copy.
          
          getDynamicContext(theMessageSupplier).copyResource(theHRef.getAsURI(), theDestination.getAsURI(), theOVR);
          
          // Create the result. 
          
          ModelNodeEmitter theEmitter =  getDynamicContext(theMessageSupplier).getNodeModel().newEmitter(null);
          theEmitter.startElement(XProcCompiler.C_ResultElement, null);
          theEmitter.addText(new XS_String(theDestination.getAsURI().toASCIIString()));
          theEmitter.endElement();
          putXMLDocument(theMessageSupplier, 
                         "result",
                         theResultInformation,
                         theEmitter.getDocument());
          
        } catch (XProcFilesystem.UnknownSchemeException e) {
          // The message names both schemes because this handler does not tell which of the two
          // URIs was rejected; XC0144 is raised whatever fail-on-error says.
          raiseError(
                  theMessageSupplier,
                  DynamicXProcError.makeError(
                          XProcRuntimeException.DynamicErrors.XC0144,
                          theSignature.getType(),
                          getStepName(theMessageSupplier),
                          getLocator(theMessageSupplier),
                          "Scheme '" 
                          + theHRef.getAsURI().getScheme() + "' or '"
                          + theDestination.getAsURI().getScheme() + "' "
                          + "is not supported by p:file-copy.",
                          getDynamicContext(theMessageSupplier).getNodeModel()));
        }  catch (XProcFilesystem.ProtectedResourceException e) {  
          // Access-restriction failures become XC0145 and, like the scheme case, are raised
          // regardless of fail-on-error, with the exception message appended as the reason.
          raiseError(
                  theMessageSupplier,
                  DynamicXProcError.makeError(
                          XProcRuntimeException.DynamicErrors.XC0145,
                          theSignature.getType(),
                          getStepName(theMessageSupplier),
                          getLocator(theMessageSupplier),
                          "Cannot perform a p:file-copy from '" 
                          + theHRef.getAsURI().toASCIIString() 
                          + "to '" + theDestination.getAsURI().toASCIIString()
                          + "' due to access restrictions: " + e.getMessage(),
                          getDynamicContext(theMessageSupplier).getNodeModel()));
        } catch (FileNotFoundException e) {
          // FileNotFoundException extends IOException, so it must be caught before the general
          // handler below or the compiler rejects this catch as unreachable; when fail-on-error is
          // false the XD0011 error is written to 'result' in place of the normal c:result
          // document.
          if (theFoE) {
            // Return an error.
            raiseError(
                    theMessageSupplier,
                    DynamicXProcError.makeError(
                            XProcRuntimeException.DynamicErrors.XD0011,
                            theSignature.getType(),
                            getStepName(theMessageSupplier),
                            getLocator(theMessageSupplier),
                            "Unable to copy '" + theHRef.getAsURI().toASCIIString() + "': " + e.getMessage(),
                            getDynamicContext(theMessageSupplier).getNodeModel()));
          } else {
            // Build the error Document and return it as the result. 
            putXMLDocument(theMessageSupplier, 
                    "result",
                    theResultInformation, 
                    FileTouchStep.emitError(getDynamicContext(theMessageSupplier).getNodeModel(), 
                            new QName ("http://www.w3.org/ns/xproc-error","XD0011", "err"),
                            theSignature.getType(),
                            getStepName(theMessageSupplier),
                            getLocator(theMessageSupplier),
                            "Unable to copy '" + theHRef.getAsURI().toASCIIString() + "': " + e.getMessage()));
          }
        } catch (IOException e) {
          // errorReason starts as the raw exception message and is replaced below for three
          // java.nio.file exception types, so the XC0050 message reads as a sentence about the
          // resource.
          String errorReason = e.getMessage();
          if (e.getMessage() == "MESSAGE_C0157_C0158") {
            raiseError(
                    theMessageSupplier,
                    DynamicXProcError.makeError(
                            XProcRuntimeException.DynamicErrors.XC0157,
                            theSignature.getType(),
                            getStepName(theMessageSupplier),
                            getLocator(theMessageSupplier),
                            "Unable to copy '" + theHRef.getStringValue() 
                                    + "' to '" + theDestination.getStringValue() 
                                    + "': Source is a folder but target is a file.",
                            getDynamicContext(theMessageSupplier).getNodeModel()));
            // This return keeps the XC0157 case out of the XC0050 handling below, so it is raised
            // even when fail-on-error is false.
            return;
          } else if (e instanceof FileAlreadyExistsException) {
            // For java.nio.file exceptions getMessage begins with the file path, so the reason
            // embeds that path, for example "Resource '/tmp/out.xml' already exists." when
            // overwrite is false and the target exists.
            errorReason = "Resource '" + e.getMessage() + "' already exists.";
          } else if (e instanceof NoSuchFileException) {
            errorReason = "Resource '" + e.getMessage() + "# does not exists.";
          } else if (e instanceof AccessDeniedException) {
            errorReason = "Resource " + e.getMessage() + "' cannot be accessed.";
          }
          
          // The same errorReason feeds both outcomes: the raised XC0050 message names the target
          // URI, while the error document written to 'result' names the href URI.
          if (theFoE) {
            // Return an error.
            raiseError(
                    theMessageSupplier,
                    DynamicXProcError.makeError(
                            XProcRuntimeException.DynamicErrors.XC0050,
                            theSignature.getType(),
                            getStepName(theMessageSupplier),
                            getLocator(theMessageSupplier),
                            "Unable to copy resource to '" + theDestination.getAsURI().toASCIIString() 
                            + "': " + errorReason,
                            getDynamicContext(theMessageSupplier).getNodeModel()));
          } else {
            // Build the error Document and return it as the result. 
            putXMLDocument(theMessageSupplier, 
                    "result",
                    theResultInformation, 
                    FileTouchStep.emitError(getDynamicContext(theMessageSupplier).getNodeModel(), 
                            new QName ("http://www.w3.org/ns/xproc-error","XC0050", "err"),
                            theSignature.getType(),
                            getStepName(theMessageSupplier),
                            getLocator(theMessageSupplier),
                            "Unable to copy '" + theHRef.getAsURI().toASCIIString() + "': " + errorReason));
          }
        }
        
      }
    });
  }
  
  /**
   * Filled once by the constructor and shared by getSignature and by every implementation returned
   * from getImplementation, which reads the step type from it for each error it builds.
   */
  private final StepSignature theSignature = new StepSignature();
  
  /**
   * Option names are QNames with no namespace; run looks up option values by these same instances.
   */
  private final static QName Option_HRef = new QName("href");
  private final static QName Option_Target = new QName("target");
  private final static QName Option_FailOnError = new QName ("fail-on-error");
  private final static QName Option_Overwrite = new QName ("overwrite");
  
}
