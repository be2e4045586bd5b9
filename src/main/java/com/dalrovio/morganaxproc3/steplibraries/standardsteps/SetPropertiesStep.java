/*
 * Implements the XProc set-properties step, which replaces or merges the document properties of a
 * source document of any media type. run first normalises a 'serialization' entry into a
 * QName-keyed map, then rejects a content-type key and checks any base-uri entry. It then either
 * merges the new map over the source's properties or uses the new map alone with the source's
 * content type added back. The document is rebuilt by kind: binary and JSON documents are
 * recreated with the new properties, and every other kind is rebased as XML onto the chosen base
 * URI.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.functions.P_ForceQName_Keys;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.Rebaser;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class SetPropertiesStep extends AtomicXProcStep {
  static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "set-properties");
  private static final QName Option_Properties = new QName("properties");
  private static final QName Option_Merge = new QName("merge");

  private final StepSignature theSignature = new StepSignature();

  {
    theSignature.setType(theStepName);
    theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Any_Mediatype));
    theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Any_Mediatype));
    // properties must be a QName-keyed map; merge is one boolean, which run reads with true as its
    // fallback.
    theSignature.addDynamicOption(new OptionDeclaration(Option_Properties, true, XProcCompiler.QNameMap));
    theSignature.addDynamicOption(new OptionDeclaration(Option_Merge, false, SequenceType.BOOLEAN_ONE));
  }

  SetPropertiesStep() {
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
        final XProcDocument theSource = this.getXProcDocument(controller, "source");
        // Not final, because the serialization fix-up and the merge below replace it with new
        // maps.
        Map properties = (Map)this.getOptionValue(controller, Option_Properties);
        if (properties.contains(XProcCompiler.SerializationKey)) {
          try {
            XdmSequence serializationMap = properties.get(XProcCompiler.SerializationKey);
            if (serializationMap instanceof Map) {
              Map theMap = (Map)serializationMap;
              // A serialization map whose keys already match is kept as is; otherwise its keys are
              // forced to QNames through the step's static namespace resolver, and the forced map
              // is checked again.
              if (!XProcCompiler.QNameMap.matches(theMap)) {
                Map forcedMap = P_ForceQName_Keys.forceQNameKeys(theMap, this.getStaticContext(controller).asNamespaceResolver(), this.getDynamicContext(controller).getStaticXQueryContext());
                if (!XProcCompiler.QNameMap.matches(forcedMap)) {
                  this.raiseError(controller, DynamicXProcError.makeError(
                                                                          XProcRuntimeException.DynamicErrors.XD0070,
                                                                          theSignature.getType(),
                                                                          this.getStepName(controller),
                                                                          this.getLocator(controller),
                                                                          "Value for key 'serialization' cannot be made into map{xs:QName, item()*).",
                                                                          this.getDynamicContext(controller).getNodeModel()));
                  return;
                }
                // The result of put is reassigned, so everything below sees the forced
                // serialization entry.
                properties = (Map)properties.put(XProcCompiler.SerializationKey, forcedMap);
              }
            } else {
              // A serialization value that is not a map fails with the same XD0070 error.
              this.raiseError(controller, DynamicXProcError.makeError(
                                                                      XProcRuntimeException.DynamicErrors.XD0070,
                                                                      theSignature.getType(),
                                                                      this.getStepName(controller),
                                                                      this.getLocator(controller),
                                                                      "Value for key 'serialization' cannot be made into map{xs:QName, item()*).",
                                                                      this.getDynamicContext(controller).getNodeModel()));
              return;
            }
          } catch (XPathException | XProcRuntimeException rte) {
            this.raiseError(controller, DynamicXProcError.makeError(
                                                                    XProcRuntimeException.DynamicErrors.XD0070,
                                                                    theSignature.getType(),
                                                                    this.getStepName(controller),
                                                                    this.getLocator(controller),
                                                                    "Value for key 'serialization' cannot be made into map{xs:QName, item()*).",
                                                                    this.getDynamicContext(controller).getNodeModel()));
            return;
          }
        }
        final boolean merge = ((XS_Boolean)this.getOptionValue(controller, Option_Merge, XS_Boolean.TRUE)).getBooleanValue();
        // The check fails only when the content-type lookup yields a non-empty value; the step
        // sets the content type itself below.
        if (!properties.get(XProcCompiler.ContentTypeKey).isEmpty()) {
          this.raiseError(controller, DynamicXProcError.makeError(
                                                                  XProcRuntimeException.DynamicErrors.XC0069,
                                                                  theSignature.getType(),
                                                                  this.getStepName(controller),
                                                                  this.getLocator(controller),
                                                                  "Map 'properties' must not have a key 'content-type'.",
                                                                  this.getDynamicContext(controller).getNodeModel()));
          return;
        }
        XS_AnyURI baseURI = null;
        if (properties.contains(XProcCompiler.BaseURIKey)) {
          // A supplied base-uri must parse as an absolute URI: "docs/a.xml" is relative and raises
          // XD0064, while "file:/tmp/a.xml" is accepted.
          baseURI = XS_AnyURI.makeXS_AnyURI(properties.get(XProcCompiler.BaseURIKey).getStringValue());
          if (!baseURI.isValidAbsoluteURI()) {
            this.raiseError(controller, DynamicXProcError.makeError(
                                                                    XProcRuntimeException.DynamicErrors.XD0064,
                                                                    theSignature.getType(),
                                                                    this.getStepName(controller),
                                                                    this.getLocator(controller),
                                                                    "Value provided for 'base-uri' in 'properties' is not a valid absolute uri, but: '"+baseURI.getStringValue()+"'.",
                                                                    this.getDynamicContext(controller).getNodeModel()));
            return;
          }
        } else {
          // Without a base-uri entry, the source's base URI is reused only when merging; when
          // merge is false, baseURI stays null when it is passed to the Rebaser.
          if (merge) {
            baseURI = theSource.getBaseURI();
          }
        }
        try {
          // Example: source properties {content-type: "application/xml", x: 1} merged with {x: 2,
          // y: 3} keep the content type and give x 2 and y 3.
          if (merge) {
            // Later entries (the new properties) win over the document's existing ones
            properties = new Map(theSource.getProperties().concat(properties), MAP_merge.MergeStrategy.UseLast);
          } else {
            // Without merging, the new map alone becomes the properties, with the source's content
            // type added back so the document keeps its media type.
            properties = (Map)properties.put(XProcCompiler.ContentTypeKey, new XS_String(theSource.getContentType()));
          }
        } catch (XPathException xppe) {
          // If the new map cannot be built, run ends with no result and no error raised.
          return;
        }
        // The output kind follows the source's class: binary and JSON documents get the new
        // properties but keep their content and content type; baseURI is used only in the last
        // branch.
        if (theSource instanceof BinaryDocument) {
          this.putXProcDocument(controller, "result", BinaryDocument.makeBinaryDocument(theSource.getContentType(), properties, (BinaryDocument)theSource));
        } else if (theSource instanceof JSONDocument) {
          this.putXProcDocument(controller, "result", JSONDocument.makeJSONDocument(theSource.getContentType(), properties, getNodeModel(controller), ((JSONDocument)theSource).getRepresentation()));
        } else {
          // Every other document kind reaches this branch, goes through Rebaser with the chosen
          // base URI, and is written as XML with the new properties.
          this.putXMLDocument(controller, "result", properties, new Rebaser(theSource, baseURI).rebase());
        }
      }
    };
  }
}
