/*
 * Implements the XProc filter step. It compiles the select option as an XPath expression,
 * evaluates it with the single source XML document as context, and turns each selected item into
 * its own document on the result port. Maps, arrays and atomic values become JSON documents. Nodes
 * are copied into fresh documents through an emitter. Compile errors, evaluation errors and
 * disallowed item kinds each raise a dynamic error and stop the step before the collected list is
 * handed to the result port.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class FilterStep extends AtomicXProcStep {
   private final StepSignature theSignature = new StepSignature();

   static final QName theStepName = new QName("http://www.w3.org/ns/xproc","filter");
   private static final QName Option_Select = new QName("select");

   FilterStep() {
      theSignature.setType(theStepName);
      theSignature.addInputPort(new PortDeclaration("source",false,true,MediatypeChecker.XML_HTML_MediatypeChecker));
      theSignature.addOutputPort(new PortDeclaration("result",true,true,MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
      // Typed as exactly one string, which run reads with getStringValue as the expression text.
      theSignature.addDynamicOption(new OptionDeclaration(Option_Select,true, SequenceType.STRING_ONE));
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
            XMLDocument source = getXMLDocument(controller,"source");
            String xpath = getOptionValue(controller,Option_Select).getStringValue();

            DynamicXProcContext context = getDynamicContext(controller);
            MoPLLocator locator = getLocator(controller);
            // Prefixes in the expression resolve against the static namespace context recorded for
            // the select option, not against the source document's namespaces.
            final NamespaceContext nsContext = getStaticContext(controller).getNamespaceContext(Option_Select);
            // The anonymous NamespaceResolver adapts the javax NamespaceContext to the resolver
            // the engine expects by delegating each prefix lookup. The option's base URI is passed
            // as well.
            XPathEngine.XPathSelectorCapsule selector =
                    getXPathEngine(controller).compile(null,
                            new XProcEventSourcePosition(locator.getStepURI(),locator.getLineNumber(),locator.getColumnNumber()),
                            xpath,null,getBaseURI(controller,Option_Select),
                            null,null,null,
                            new NamespaceResolver() {
                               public String getNamespaceForPrefix(String s) {
                                  return nsContext.getNamespaceURI(s);
                               }
                            },null);
            // Compilation failures are reported on the returned capsule rather than thrown, so
            // they must be checked here before evaluate is called; they map to XD0030.
            if (selector.hasException()) {
               raiseError(controller,theStepName, XProcRuntimeException.DynamicErrors.XD0030,
                       "Error compiling XPath expression '" + selector.getExpression() + "': " + selector.getException().getMessage(),
                       context.getNodeModel());
               return;
            }

            try {
               // The source's document node is the context item, so a relative expression such as
               // "*" selects the root element.
               XdmSequence seq = selector.evaluate(source.getDocumentNode(), null, 1, 1);

               // Documents accumulate in selection order and are written only once every item has
               // been converted, so an error on a later item discards the earlier ones.
               List<XProcDocument> documents = new LinkedList<>();
               for (XdmItem item : seq) {
                  // Non-node items are wrapped as JSON documents whose content-type property is
                  // the JSON mimetype.
                  if (item instanceof Map || item instanceof Array || item instanceof XS_AnyAtomicType) {
                     Map props = new Map(Map.EmptyMap,XProcDocument.TheContentTypeProperty,JSONDocument.JSON_Mimetype);
                     documents.add(JSONDocument.makeJSONDocument(JSONDocument.JSON_Mimetype.getStringValue(),getNodeModel(controller),props,item));
                  } else if (item instanceof ModelNode) {
                     ModelNode node = (ModelNode) item;
                     // Nodes normally inherit the source's content type. Text nodes are switched
                     // to text/plain, so selecting "//text()" yields one text/plain document per
                     // text node.
                     String contentType = source.getContentType();

                     if (node.getNodeKind() == ModelNode.NodeKinds.TEXT) {
                        contentType = "text/plain";
                     } else if (node.getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE) {
                        // An attribute cannot stand alone as a document, so it fails the whole
                        // step with XD0016 instead of being skipped.
                        raiseError(controller,theStepName, XProcRuntimeException.DynamicErrors.XD0016,
                                "Error evaluating XPath expression '" + selector.getExpression() + "': Result must not be an attribute node."
                                ,context.getNodeModel());
                        return;
                     }

                     // The emitter is created with the node's own base URI, so each copied node
                     // keeps its base URI in the new document.
                     ModelNodeEmitter emitter = getNodeModel(controller).newEmitter(node.getBaseURI());

                     emitter.emit(node);
                     documents.add(XProcDocument.makeXProcDocument(contentType, Map.EmptyMap, emitter.getDocument(), null, null));
                  } else {
                     // Any item that is neither a map, array, atomic value nor model node ends the
                     // step with XD0016, naming the item's class in the message.
                     raiseError(controller,theStepName, XProcRuntimeException.DynamicErrors.XD0016,
                             "Select results contain '" + item.getClass().getSimpleName() + "'."
                             ,context.getNodeModel());
                     return;
                  }
               }

               putXProcDocuments(controller,"result",documents);
            } catch (XPathException e) {
               raiseError(controller,theStepName, XProcRuntimeException.DynamicErrors.XD0030,
                       "Error evaluating XPath expression '" + selector.getExpression() + "': " + e.getMessage()
                       ,context.getNodeModel());
               return;
            } catch (XProcRuntimeException e) {
               raiseError(controller,theStepName,e.getErrorCode(),e.getErrorText(),context.getNodeModel());
            }
         }
      };
   }
}
