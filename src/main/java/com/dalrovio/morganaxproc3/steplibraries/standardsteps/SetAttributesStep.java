package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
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

import java.util.HashSet;

import javax.xml.namespace.QName;

public class SetAttributesStep extends AtomicXProcStep {
  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "set-attributes");
  private static final QName Option_Attributes = new QName("attributes");
  /**
   * Passed to getOptionValue as the fallback for the match option.
   */
  private static final XS_String Match_Default = new XS_String("/*");

  final StepSignature theSignature = new StepSignature();

  {
    theSignature.setType(theStepName);
    theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
    theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
    theSignature.addDynamicOption(new OptionDeclaration(Option_Match, false, SequenceType.STRING_ONE));
    // The attributes option has a QName-keyed map type, which the casts of its keys to XS_QName in
    // matchedElement depend on.
    theSignature.addDynamicOption(new OptionDeclaration(Option_Attributes, true, XProcCompiler.QNameAnyAtomicMap));
  }

  SetAttributesStep() {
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
        final XMLDocument theSource = this.getXMLDocument(controller, "source");
        final Map attributes = (Map)this.getOptionValue(controller, Option_Attributes);
        final String thePattern = this.getOptionValue(controller, Option_Match, Match_Default).getStringValue();
        final XPathMatcher thePatternMatcher;
        try {
          // Compiled against the namespace bindings in scope for the match option; a syntax error
          // is reported as XD0030 and run stops.
          thePatternMatcher = this.getXPathEngine(controller).compilePattern(thePattern, null, null, this.getStaticContext(controller).getNamespaceContext(Option_Match));;
        } catch (XPathException xppe) {
          this.raiseError(controller, DynamicXProcError.makeError(
                                                                  XProcRuntimeException.DynamicErrors.XD0030,
                                                                  theSignature.getType(),
                                                                  this.getStepName(controller),
                                                                  this.getLocator(controller),
                                                                  "Error in match XPath expression '"+thePattern+"': "+xppe.getMessage(),
                                                                  this.getDynamicContext(controller).getNodeModel()));
          return;
        }
        final XPathMatchProcessor theProcessor = new XPathMatchProcessor(thePatternMatcher, theSource.getValidURI(), new MatchAdapter() {
          @Override
          public boolean matchedElement(XPathMatchProcessor theProcessor, ModelNode theNode) throws DynamicXProcError {
            try {
              // Every attribute and namespace below is added after this start call, so the map's
              // attributes are emitted before the element's original ones.
              theProcessor.getEmitter().startElement(theNode.getNodeName(), theNode.getBaseURI());

              // Records the plain QName of each attribute written from the map, so the copy loop
              // below can skip originals with the same namespace and local name.
              final HashSet set = new HashSet<QName>();
              for (XdmItem item : attributes.keys()) {
                XS_QName theName = (XS_QName)item;
                // A key whose local name is xmlns, or whose namespace is the XMLNS namespace, is
                // rejected with XC0059; keys handled earlier in the loop have already been added
                // by then.
                if ("xmlns".equals(theName.getValue().getLocalPart())
                    || "http://www.w3.org/2000/xmlns/".equals(theName.getValue().getNamespaceURI())) {
                  throw DynamicXProcError.makeError(
                                                    XProcRuntimeException.DynamicErrors.XC0059,
                                                    theSignature.getType(),
                                                    getStepName(controller),
                                                    getLocator(controller),
                                                    "Attribute name must not be 'xmlns' or resolve to namespace 'http://www.w3.org/2000/xmlns/'.",
                                                    getDynamicContext(controller).getNodeModel());
                }
                // Each value is reduced to its string value, so an integer 5 becomes the attribute
                // text "5".
                XS_String theValue = new XS_String(attributes.get(theName).getStringValue());
                theProcessor.getEmitter().addAttribute(theName, theValue);
                set.add(theName.getValue());
              }

              // Keep the element's own attributes unless they were replaced above
              for (XdmItem item : theNode.getAxis(ModelNode.NodeAxis.ATTRIBUTE)) {
                ModelNode theAttribute = (ModelNode)item;
                XS_QName theName = theAttribute.getNodeName();
                // Example: for <e a="1" b="2"/> with map {a: "9", c: 5}, the map loop emits a="9"
                // and c="5", then this loop adds only b="2", because a is already in the set.
                if (!set.contains(theName.getValue())) {
                  theProcessor.getEmitter().addAttribute(theName, theAttribute.<XS_String>getXS_StringValue());
                }
              }
              // The matched element's namespace nodes are carried over after all attributes.
              theProcessor.getEmitter().addNamespaces(theNode.getNamespaceNodes());
              return true;
            } catch (XPathException xppe) {
            }
            // Reached when reading the attribute axis or a value throws XPathException; the method
            // then returns false instead of true.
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
                                              "set-attributes requires element, but found '"+theNode.getNodeKind().toString()+"'.",
                                              getDynamicContext(controller).getNodeModel());
          }
        });
        try {
          // The match result is written directly; dynamic errors pass through unchanged, and any
          // other exception becomes XD0030 naming its class.
          this.putXMLDocument(controller, "result", theSource.getProperties(), theProcessor.match(theSource));
        } catch (DynamicXProcError dxpe) {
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
