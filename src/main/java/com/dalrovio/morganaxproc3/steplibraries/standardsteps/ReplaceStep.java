/*
 * Implements the XProc replace step: each source node that the match pattern selects is replaced
 * by the children of the first item arriving on the replacement port. run reads the source and the
 * replacement, then compiles the pattern against the match option's namespace bindings. Both go to
 * an XPathMatchProcessor, whose adapter emits the replacement children in place of each matched
 * comment, processing instruction, text, element or document node. The rebuilt tree is written to
 * the result port with the source's properties, and compile or match failures become XProc dynamic
 * errors.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import javax.xml.namespace.QName;

public class ReplaceStep extends AtomicXProcStep {
  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "replace");
  private static final String ReplacementPort = "replacement";

  private final StepSignature theSignature = new StepSignature();

  {
    // The instance initializer fills this instance's signature: a source and a replacement input,
    // a result output, and the match option typed as exactly one string.
    theSignature.setType(theStepName);
    theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
    theSignature.addInputPort(new PortDeclaration(ReplacementPort, false, false, MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
    theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
    theSignature.addDynamicOption(new OptionDeclaration(Option_Match, true, SequenceType.STRING_ONE));
  }

  ReplaceStep() {
    super();
  }

  @Override
  public StepSignature getSignature() {
    return theSignature;
  }

  @Override
  public AtomicXProcStepImplementation getImplementation() {
    // A new implementation object is returned on each call; it declares no fields, so all per-run
    // state lives in the locals of run.
    return new AtomicXProcStepImplementation() {
      @Override
      public void run(MessageSupplier controller) throws SuspendExecution {
        final XMLDocument theSource = this.getXMLDocument(controller, "source");
        // Only the first item of the replacement document's representation is used, cast to
        // ModelNode; its children, not the node itself, become the substitute content.
        final ModelNode theDoc = (ModelNode)this.getXProcDocument(controller, ReplacementPort).getRepresentation().first();
        final XdmSequence children;
        try {
          // If the child axis cannot be read, run returns without writing a result or raising an
          // error.
          children = theDoc.getAxis(ModelNode.NodeAxis.CHILD);
        } catch (XPathException xppe) {
          return;
        }
        final String thePattern = this.getOptionValue(controller, Option_Match).getStringValue();
        final XPathMatcher thePatternMatcher;
        try {
          // The pattern is compiled with the namespace context in scope for the match option, so
          // prefixes in it resolve against the step's declarations.
          thePatternMatcher = this.getXPathEngine(controller).compilePattern(thePattern, null, null, this.getStaticContext(controller).getNamespaceContext(Option_Match));
        } catch (XPathException xpee) {
          this.raiseError(controller, DynamicXProcError.makeError(
                                                                  XProcRuntimeException.DynamicErrors.XD0030,
                                                                  theSignature.getType(),
                                                                  this.getStepName(controller),
                                                                  this.getLocator(controller),
                                                                  "Error in match XPath expression '"+thePattern+"': "+xpee.getMessage(),
                                                                  this.getDynamicContext(controller).getNodeModel()));
          // Returning here keeps the step from matching without a compiled pattern.
          return;
        }
        final XPathMatchProcessor theProcessor = new XPathMatchProcessor(thePatternMatcher, theSource.getValidURI(), new MatchAdapter() {
          // Emits the whole child list at every match, so two matches produce two copies; for
          // example, replacement <r><x/>text</r> puts x and the text at each match. An exception
          // stops the loop and is swallowed, so later children of that copy are not emitted.
          private final void copy(ModelNodeEmitter theEmitter) {
            try {
              for (XdmItem item : children) {
                theEmitter.emit((ModelNode)item);
              }
            } catch (Exception e) {
              /* Emission errors are ignored. */
            }
          }

          @Override
          public void matchedComment(XPathMatchProcessor theProcessor, ModelNode theMatch) throws DynamicXProcError {
            copy(theProcessor.getEmitter());
          }
          @Override
          public void matchedProcessingInstruction(XPathMatchProcessor theProcessor, ModelNode theMatch) throws DynamicXProcError {
            copy(theProcessor.getEmitter());
          }
          @Override
          public void matchedText(XPathMatchProcessor theProcessor, ModelNode theMatch) throws DynamicXProcError {
            copy(theProcessor.getEmitter());
          }
          @Override
          public boolean matchedElement(XPathMatchProcessor theProcessor, ModelNode theMatch) throws DynamicXProcError {
            copy(theProcessor.getEmitter());
            // Returns false after emitting the replacement, unlike SetAttributesStep, which
            // returns true after opening its own copy of the element.
            return false;
          }
          @Override
          public boolean matchedDocument(XPathMatchProcessor theProcessor, ModelNode theMatch) throws DynamicXProcError {
            copy(theProcessor.getEmitter());
            return false;
          }
          @Override
          public void unexpectedNode(ModelNode theNode) throws DynamicXProcError {
            // Builds the XC0023 error for a node the processor reports as unexpected, naming its
            // node kind.
            throw DynamicXProcError.makeError(
                                              XProcRuntimeException.DynamicErrors.XC0023,
                                              theSignature.getType(),
                                              getStepName(controller),
                                              getLocator(controller),
                                              "Replace requires document node, element, text, processing-instruction, or comment nodes, but found '"+theNode.getNodeKind().toString()+"'.",
                                              getDynamicContext(controller).getNodeModel());
          }
        });
        try {
          // children was read once, before the processor was built, and is shared by every adapter
          // call during this match pass.
          final ModelNode theResult = theProcessor.match(theSource);
          this.putXMLDocument(controller, "result", theSource.getProperties(), theResult);
        } catch (DynamicXProcError dxpe) {
          // Dynamic errors from the adapter pass through unchanged; any other exception is wrapped
          // as XD0030 with its class name, e.g. "Internal error of type 'ClassCastException':
          // ...".
          this.raiseError(controller, dxpe);
        } catch (Exception e) {
          this.raiseError(controller, DynamicXProcError.makeError(
                                                                  XProcRuntimeException.DynamicErrors.XD0030,
                                                                  theSignature.getType(),
                                                                  getStepName(controller),
                                                                  getLocator(controller),
                                                                  "Internal error of type '"+e.getClass().getSimpleName()+"': "+e.getMessage(),
                                                                  this.getDynamicContext(controller).getNodeModel()));
        }
      }
    };
  }
}
