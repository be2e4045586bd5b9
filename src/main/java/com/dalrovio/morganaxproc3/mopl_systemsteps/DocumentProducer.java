/*
 * Produces the document of an inline binding and sends it on port "result". An InlineBinding is
 * evaluated at run time against an optional context document and a document-properties option. A
 * StaticInlineBinding already holds its document, so only its media type is checked. The document
 * then goes through the selector inherited from Selector when one is configured, or is put on
 * "result" unchanged. Every failure becomes a DynamicXProcError sent on "result", and run stops at
 * the first one, so no document is emitted after an error.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.InlineBinding;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.StaticInlineBinding;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException.DynamicErrors;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.List;

import javax.xml.namespace.QName;

public class DocumentProducer extends Selector {
	/**
	 * Option name under which run reads the document properties through getOptionValues.
	 */
	public final static QName TheDocumentProperties = new QName("DocumentProperties");

	/**
	 * Holds either an InlineBinding or a StaticInlineBinding, because the two constructors are the
	 * only places it is set. That is what lets run cast to StaticInlineBinding whenever the
	 * InlineBinding test fails.
	 */
	private final Binding theBinding;
	private final QName   theStepType;

	/**
	 * Binding evaluated at run time. A null capsule means hasSelector is false, and the evaluated
	 * document is emitted as is.
	 */
	public DocumentProducer(InlineBinding binding, XPathSelectorCapsule capsule, QName theStepType) {
		super(capsule);
		theBinding = binding;
		this.theStepType  = theStepType;
	}

	/**
	 * Binding whose document is already built. run only checks its content type before emitting or
	 * selecting it.
	 */
	public DocumentProducer(StaticInlineBinding binding, XPathSelectorCapsule capsule, QName theStepType) {
		super(capsule);
		theBinding = binding;
		this.theStepType  = theStepType;
	}

	@Override
	public void run(MessageSupplier supply) throws SuspendExecution {
		try {
			XProcDocument document = null;
			XProcDocument context = null;
			if (theBinding instanceof InlineBinding) {
				final InlineBinding binding = (InlineBinding) theBinding;

				// No context document leaves context null. Exactly one becomes the evaluation
				// context. Two or more, for example three, send XD0065 quoting the count "3".
				List<XProcDocument> contextDocs = getXProcDocuments(supply, "-context");
				if (!contextDocs.isEmpty()) {
					if (contextDocs.size() != 1) {
						sendError(supply, "result", DynamicXProcError.makeError(DynamicErrors.XD0065, theStepType, getStepName(supply),
								getLocator(supply), "Context item must be one, but " + contextDocs.size() + " items found.", getDynamicContext(supply).getNodeModel()));
						return;
					}
					context = contextDocs.get(0);
				}
				// Starts as the empty map so that the base-URI lookup below works when the option
				// is absent or is an empty sequence.
				Map props = Map.EmptyMap;
				final XdmSequence propOpt = getOptionValues(supply, TheDocumentProperties);
				// Only the first item of the option is used, and it is cast to Map, so a non-map
				// value throws ClassCastException rather than an XProc error.
				if (propOpt != null && !propOpt.isEmpty()) {
					props = checkSerializationInDocumentProperties((Map) propOpt.first(), getStaticContext(supply).asNamespaceResolver(),
					        getDynamicContext(supply).getStaticXQueryContext());
					// A null result means the 'serialization' entry could be neither matched nor
					// coerced to a map keyed by QNames.
					if (props == null) {
						sendError(supply, "result", DynamicXProcError.makeError(DynamicErrors.XD0070, theStepType, getStepName(supply), getLocator(supply),
								"Value for key 'serialization' cannot be converved to a map{xs:QName, item()*).", getDynamicContext(supply).getNodeModel()));
						return;
					}
				}
				if (propOpt != null) {
					if (!propOpt.isEmpty()) {
						// Checked against the raw option map rather than props. The content-type
						// entry is not touched by the serialization coercion, so either map gives
						// the same result here.
						final Map docProps = (Map) propOpt.first();
						// A content-type entry in the properties must equal the binding's content
						// type, when the binding has one, as an exact string. Any difference, even
						// one only in parameters, is XD0062.
						if (docProps.contains(XProcCompiler.ContentTypeKey) && binding.getContentType() != null) {
							if (!binding.getContentType().equals(docProps.get(XProcCompiler.ContentTypeKey).getStringValue())) {
								sendError(supply, "result",
										DynamicXProcError.makeError(DynamicErrors.XD0062, theStepType, getStepName(supply), getLocator(supply),
												"Conflicting content-types: Document is '" + binding.getContentType() +
														"' but document-properties says '" + docProps.get(XProcCompiler.ContentTypeKey).getStringValue() + "'.",
												getDynamicContext(supply).getNodeModel()));
								return;
							}
						}
					}
				}
				// The base URI comes from the properties when they name one; otherwise null is
				// passed to evaluate.
				XS_AnyURI bindingURI = null;
				if (props.contains(XProcCompiler.BaseURIKey)) {
					bindingURI = XS_AnyURI.makeXS_AnyURI(props.get(XProcCompiler.BaseURIKey).getStringValue());
				}
				// Only a content type stated on the binding is validated. A null content type
				// skips the check and is handed to makeXProcDocument as null.
				if (binding.getContentType() != null) {
					if (!MediatypeChecker.checkMediatype(binding.getContentType())) {
						sendError(supply, "result",
								DynamicXProcError.makeError(DynamicErrors.XD0079, theStepType, getStepName(supply), getLocator(supply),
										"Value '" + binding.getContentType() + "' used in attribute 'content-type'  is not a valid media type.",
										getDynamicContext(supply).getNodeModel()));
						return;
					}
				}
				// evaluate receives the context document, the base URI, the variable values and
				// the iteration position and size. Its result is wrapped with the binding's
				// content type, the checked properties and the binding's encoding. An
				// XPathException or XProcRuntimeException thrown here is reported by the catch
				// blocks below.
				document = XProcDocument.makeXProcDocument(binding.getContentType(), props, binding.evaluate(context, bindingURI,  getVariableValueProvider(supply),
						getDynamicContext(supply).getIterationPosition(), getDynamicContext(supply).getIterationSize()), null, binding.getEncoding());
			} else {
				document = ((StaticInlineBinding)theBinding).getDocument();
				// A static document is still checked at run time and answers XD0079 for an invalid
				// media type, the same code the dynamic branch uses.
				if (!MediatypeChecker.checkMediatype(document.getContentType())) {
					sendError(supply, "result", DynamicXProcError.makeError(DynamicErrors.XD0079, theStepType, getStepName(supply), getLocator(supply),
							"Value '" + document.getContentType() + "' used in attribute 'content-type'  is not a valid media type.", getDynamicContext(supply).getNodeModel()));
					return;
				}

				document = ((StaticInlineBinding)theBinding).getDocument();
			}
			// With a selector the one document may turn into several documents or into an error.
			// Without one it is emitted as a single document.
			if (hasSelector()) {
				select(supply, "result", document);
			} else {
				putXProcDocument(supply, "result", document);
			}
		} catch (XPathException xpe) {
			// XPath failures are translated to XProc codes by makeXProcError below.
			sendError(supply, "result", makeXProcError(xpe, theStepType, getStepName(supply), getLocator(supply), getDynamicContext(supply).getNodeModel()));
		} catch (XProcRuntimeException xpre) {
			DynamicErrors error =  xpre.getErrorCode();
			// The listed codes get a fixed explanatory message. Any other code keeps the text
			// carried by the exception.
			switch (error) {
				case XD0039:
					sendError(supply, "result", DynamicXProcError.makeError(error, theStepType, getStepName(supply), getLocator(supply),
							"Charset in 'documentProperties' not supported.", getDynamicContext(supply).getNodeModel()));
					break;
				case XD0040:
					sendError(supply, "result", DynamicXProcError.makeError(error, theStepType, getStepName(supply), getLocator(supply),
							"Base 64 Encoding is not correct.", getDynamicContext(supply).getNodeModel()));
					break;
				case XD0055:
					sendError(supply, "result", DynamicXProcError.makeError(error, theStepType, getStepName(supply), getLocator(supply),
							"Charset in content-type is only allowed, if encoding is specified.", getDynamicContext(supply).getNodeModel()));
					break;
				case XD0054:
					sendError(supply, "result", DynamicXProcError.makeError(error, theStepType, getStepName(supply), getLocator(supply),
							"Encoding must not be specified if the content type is an XML content type.", getDynamicContext(supply).getNodeModel()));
					break;
				case XD0056:
					sendError(supply, "result", DynamicXProcError.makeError(error, theStepType, getStepName(supply), getLocator(supply),
							"Encoding is specified and markup found: Must be a single text node.", getDynamicContext(supply).getNodeModel()));
					break;
				case XD0063:
					sendError(supply, "result", DynamicXProcError.makeError(error, theStepType, getStepName(supply), getLocator(supply),
							"No markup allowed in p:inline for non-XML content-type.", getDynamicContext(supply).getNodeModel()));
					break;
				default:
					sendError(supply, "result", DynamicXProcError.makeError(error, theStepType, getStepName(supply), getLocator(supply),
							xpre.getErrorText(), getDynamicContext(supply).getNodeModel()));
					break;
			}
		}
	}

	/**
	 * Maps XPath error codes to XProc dynamic errors and keeps the XPath message: FOJS0001 becomes
	 * XD0057, FOJS0003 becomes XD0058, FOJS0005 becomes XD0059 and XPTY0004 becomes XD0036. Every
	 * other code, for example FOER0000, becomes XD0011 with the message prefixed by "Unknown error
	 * in XPath: ". It is static and uses only its arguments, so it needs no instance.
	 */
	public static final DynamicXProcError makeXProcError(XPathException xpe, QName theStepType, String stepName, MoPLLocator locator, NodeModel model) {

		final ExceptionCode code = xpe.getExceptionCode();

		if (code == ExceptionCode.FOJS0001) {
			return DynamicXProcError.makeError(DynamicErrors.XD0057, theStepType, stepName, locator, xpe.getMessage(), model);
		}
		if (code == ExceptionCode.FOJS0003) {
			return DynamicXProcError.makeError(DynamicErrors.XD0058, theStepType, stepName, locator, xpe.getMessage(), model);
		}
		if (code == ExceptionCode.FOJS0005) {
			return DynamicXProcError.makeError(DynamicErrors.XD0059, theStepType, stepName, locator, xpe.getMessage(), model);
		}
		if (code== ExceptionCode.XPTY0004) {
			return DynamicXProcError.makeError(DynamicErrors.XD0036, theStepType, stepName, locator, xpe.getMessage(), model);
		}
		return DynamicXProcError.makeError(DynamicErrors.XD0011, theStepType, stepName, locator, "Unknown error in XPath: "+ xpe.getMessage(), model);
	}
}
