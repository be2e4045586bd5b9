/*
 * Implements the p:file-create-tempfile step as an atomic step. The constructor declares one XML
 * 'result' output port and five dynamic options on a shared signature. The runnable from
 * getImplementation resolves an optional href and rejects it if it is not absolute. It then reads
 * the prefix, suffix and two boolean options, applying defaults when they are unset. It asks the
 * dynamic context to create the temporary file and writes its URI as the text of a c:result
 * document. Scheme and access failures are always raised. Other I/O failures become XD0011 or
 * XC0116 depending on the exception message, and are raised or written to 'result' as an error
 * document depending on fail-on-error.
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

import java.io.IOException;
import java.net.URI;

import javax.xml.namespace.QName;

/**
 * Implementation of the &lt;p:file-create-tempfile&gt; step. 
 * 
 * <br /><br /> Regarding 'href' processing:
 * <ol>
 * <li>if 'href' is given, it must be an absolute URI, otherwise an error
 *     is raised;</li>
 * <li>if the URI is a scheme that is not supported, an error is
 *     raised.</li>
 * </ol>
 */
public class FileCreateTempfileStep  extends AtomicXProcStep {
    
  // The step type.
  final static QName theStepName = new QName("http://www.w3.org/ns/xproc", "file-create-tempfile");
  /**
   * Used when no suffix option is supplied, so a call without options asks createTempFile for a
   * name ending in ".tmp".
   */
  private static final XS_String DefaultSuffix = new XS_String(".tmp");
  
  /*
   * Constructor -- declare signature. 
   */
  FileCreateTempfileStep () {
    
    // Set type. 
    theSignature.setType(theStepName);
    
    // Declare inputs (NONE).
    
    // Declare outputs. 
    theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
   
    // Declare variable options (NONE).
    
    // Declare statically known options - none. 
    
    // Declare statically unknown options. 
    theSignature.addDynamicOption(new OptionDeclaration(Option_HREF,false,XProcCompiler.OneOrZeroXSAnyURI));
    // suffix and prefix accept zero or one string each; the fallback values are applied in run,
    // not in the declaration.
    theSignature.addDynamicOption(new OptionDeclaration(Option_Suffix,false,SequenceType.STRING_ZERO_OR_ONE));    
    theSignature.addDynamicOption(new OptionDeclaration(Option_Prefix,false,SequenceType.STRING_ZERO_OR_ONE));
    // delete-on-exit and fail-on-error take exactly one boolean; run supplies false and true
    // respectively when they are unset.
    theSignature.addDynamicOption(new OptionDeclaration(Option_Delete_on_exit,false,SequenceType.BOOLEAN_ONE));
    theSignature.addDynamicOption(new OptionDeclaration(Option_Fail_on_error,false,SequenceType.BOOLEAN_ONE));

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
      * Creates the temp file and writes its URI (or an error document)
      * to the 'result' port. 
      */
      @Override
      public void run(MessageSupplier theMessageSupplier) throws SuspendExecution {
        
        // Create the output document.
        // Very simple: just set the contentType on 'result'
        Map theResultInformation = new Map (XProcCompiler.ContentTypeKey,new XS_String("application/xml"));
           
        // href is optional: when getAbsoluteURI returns null, theURI stays null and that null is
        // passed straight to createTempFile.
        XS_AnyURI theHRef = getAbsoluteURI(theMessageSupplier, Option_HREF);
        URI theURI = null;
        if (theHRef != null) {
          // A present but non-absolute href stops the step with XD0064 before any other option is
          // read, and nothing is written to 'result'.
          if (!theHRef.isValidAbsoluteURI()) {
            raiseError(
                    theMessageSupplier,
                    DynamicXProcError.makeError(
                            XProcRuntimeException.DynamicErrors.XD0064,
                            theSignature.getType(),
                            getStepName(theMessageSupplier),
                            getLocator(theMessageSupplier),
                            "Value supplied for 'href' is not a valid URI: " + theHRef.getStringValue(),
                            getDynamicContext(theMessageSupplier).getNodeModel()));
            return;
          } else {
            theURI = theHRef.getAsURI();
          }
        }
        // An unset prefix falls back to XS_String.EMPTY_STRING, so the temp name starts with
        // whatever createTempFile generates.
        String thePrefix = getOptionValue(theMessageSupplier, Option_Prefix, XS_String.EMPTY_STRING).getStringValue();
        String theSuffix = getOptionValue(theMessageSupplier, Option_Suffix, DefaultSuffix).getStringValue();
        boolean theFoE = ((XS_Boolean) getOptionValue(theMessageSupplier, Option_Fail_on_error, XS_Boolean.TRUE)).getBooleanValue();
        // delete-on-exit defaults to false and is passed through unchanged as the last argument of
        // createTempFile.
        boolean theDoE = ((XS_Boolean) getOptionValue(theMessageSupplier, Option_Delete_on_exit, XS_Boolean.FALSE)).getBooleanValue();

        // Carry out the action. 
        try {
          // createTempFile returns the URI of the file it made; that URI, not href, becomes the
          // text of the c:result element, so a directory href yields the full file URI inside it.
          URI resultURI = getDynamicContext(theMessageSupplier).createTempFile(
                  theURI, 
                  thePrefix, 
                  theSuffix, 
                  theDoE);
          // Create the result.
          ModelNodeEmitter theEmitter =  getDynamicContext(theMessageSupplier).getNodeModel().newEmitter(null);
          theEmitter.startElement(XProcCompiler.C_ResultElement, null);
          theEmitter.addText(new XS_String(resultURI.toASCIIString()));
          theEmitter.endElement();
          putXMLDocument(theMessageSupplier, 
                         "result",
                         theResultInformation,
                         theEmitter.getDocument());          
        } catch (XProcFilesystem.UnknownSchemeException e) {
          // Scheme and access failures are raised whether or not fail-on-error is set; the message
          // reads the scheme from theURI, the resolved href.
          raiseError(
                  theMessageSupplier,
                  DynamicXProcError.makeError(
                          XProcRuntimeException.DynamicErrors.XC0138,
                          theSignature.getType(),
                          getStepName(theMessageSupplier),
                          getLocator(theMessageSupplier),
                          "Scheme '" 
                          + theURI.getScheme()
                          + "' is not supported by p:file-create-tempfile.",
                          getDynamicContext(theMessageSupplier).getNodeModel()));
        }  catch (XProcFilesystem.ProtectedResourceException e) {  
          // XC0139 carries the exception message as the reason and, like the scheme case, never
          // produces an error document on 'result'.
          raiseError(
                  theMessageSupplier,
                  DynamicXProcError.makeError(
                          XProcRuntimeException.DynamicErrors.XC0139,
                          theSignature.getType(),
                          getStepName(theMessageSupplier),
                          getLocator(theMessageSupplier),
                          "Cannot perform a p:file-create-tempfile due to access restrictions: " 
                          + e.getMessage(),
                          getDynamicContext(theMessageSupplier).getNodeModel()));
        } catch (IOException e) {
          // A missing or non-directory location is reported as XD0011,
          // everything else as XC0116.
          String mes = e.getMessage();
          // The choice of error code rests on the exact message text from createTempFile: "Not
          // existing." and "Not a directory." select XD0011, and any other message falls through
          // to XC0116, so changing those texts in the filesystem code moves the error to the
          // catch-all.
          if (mes.equals("Not existing.") || mes.equals("Not a directory.")) {
            // With fail-on-error true XD0011 is raised; when false, an err:XD0011 document is
            // written on the same 'result' port that normally carries the c:result URI.
            if (theFoE) {
              raiseError(
                      theMessageSupplier,
                      DynamicXProcError.makeError(
                              XProcRuntimeException.DynamicErrors.XD0011,
                              theSignature.getType(),
                              getStepName(theMessageSupplier),
                              getLocator(theMessageSupplier),
                              "Attempt to access uri '" 
                              + theURI.toString() 
                              + "' raises exception: " 
                              + e.getMessage(),
                              getDynamicContext(theMessageSupplier).getNodeModel()));
            } else {
              // Build error document.
              putXMLDocument(theMessageSupplier, 
                    "result",
                    theResultInformation, 
                    FileTouchStep.emitError(getDynamicContext(theMessageSupplier).getNodeModel(), 
                            new QName ("http://www.w3.org/ns/xproc-error","XD0011", "err"),
                            theSignature.getType(),
                            getStepName(theMessageSupplier),
                            getLocator(theMessageSupplier),
                            "Attempt to access uri '" + theURI.toString() + "' raises exception: " + e.getMessage()));
            }
          } else {
            // Catch-all for every other I/O failure, reported as XC0116 by raising it or, with
            // fail-on-error false, by writing the error document to 'result'.
            if (theFoE) {
              // Catch All
              raiseError(
                      theMessageSupplier,
                      DynamicXProcError.makeError(
                              XProcRuntimeException.DynamicErrors.XC0116,
                              theSignature.getType(),
                              getStepName(theMessageSupplier),
                              getLocator(theMessageSupplier),
                              "Attempt to create temp file raises exception: " + e.getMessage(),
                              getDynamicContext(theMessageSupplier).getNodeModel()));
            } else {
              // Build error document.
              putXMLDocument(theMessageSupplier, 
                    "result",
                    theResultInformation, 
                    FileTouchStep.emitError(getDynamicContext(theMessageSupplier).getNodeModel(), 
                            new QName ("http://www.w3.org/ns/xproc-error","XC0116", "err"),
                            theSignature.getType(),
                            getStepName(theMessageSupplier),
                            getLocator(theMessageSupplier),
                            "Attempt to create temp file raises exception: " + e.getMessage()));
            }
          }
        } 
      }
    });
  }
  
  /**
   * Filled once by the constructor and shared by getSignature and every implementation returned,
   * which reads the step type from it when building errors.
   */
  private final StepSignature theSignature = new StepSignature();
  
  /**
   * Option names are QNames with no namespace; the same instances are used to declare the options
   * and to look up their values in run.
   */
  private final static QName Option_HREF = new QName("href");
  private final static QName Option_Suffix = new QName ("suffix");
  private final static QName Option_Prefix = new QName ("prefix");
  private final static QName Option_Delete_on_exit = new QName("delete-on-exit");
  private final static QName Option_Fail_on_error = new QName("fail-on-error");
  
}
