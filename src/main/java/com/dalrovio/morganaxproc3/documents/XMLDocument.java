/*
 * Builds XProc documents whose content is an XML or HTML node tree, and converts them to other
 * media types. Factory methods parse a string or stream into a ModelNode tree through a NodeModel.
 * HTML content goes through an HtmlParser feeding a ModelNodeReceiver, and XML content goes
 * through NodeModel.build with an optional validating SAX reader. A URI fragment may then narrow
 * the result to one element chosen by its xml:id. cast picks a conversion path from the document's
 * own content-type property, and the XML path can turn the tree into JSON, text or binary data,
 * starting from the element found by getRootElement.
 */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath31.FN_parse_json;
import com.dalrovio.morganaxpath.functions.xpath31.FN_xml_to_json;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxpath.serialization.Serializer;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem.ResourceDescriptor;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.Serialization;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException.DynamicErrors;
import com.dalrovio.morganaxquery.CompilerCommons.CompilerMode;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XQueryEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import nu.validator.htmlparser.common.XmlViolationPolicy;
import nu.validator.htmlparser.sax.HtmlParser;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * An XProc document that is itself the node tree: the content type, properties and document node
 * go to the superclass, and the instance serves as its own representation.
 */
public class XMLDocument extends XProcDocument {
	public XMLDocument(final String contentType, final Map properties, final ModelNode documentNode) {
		super(contentType, properties, documentNode);
	}
	
	/**
	 * The document is its own ModelNode, so callers that want the tree get this object back.
	 */
	@Override
	public ModelNode getRepresentation() {
		return this;
	}
				
	
	/**
	 * Serializes the whole document with a default Serializer.
	 */
	@Override
	public String getStringRepresentation(boolean indented) throws XPathException {		
		return new Serializer().serialize(this);
	}
	
	@Override
	public String toString() {
		// A failed serialization yields the exception message as the string instead of
		// propagating.
		try { 
			return getStringRepresentation(false);
		} catch (XPathException e) {
			return e.getMessage();
		}
	}
	
	/**
	 * Shortcut for the string parser with no base URI and empty properties.
	 */
	public static XMLDocument makeXMLDocument(final NodeModel model, 
			final String contentType,
			final String content) throws IOException, SAXException {
		return makeXMLDocument(model, contentType, content, null, com.dalrovio.morganaxdm.Map.EmptyMap);
	}
		
	/**
	 * Parses a complete document held in a string. The parser is chosen by the content type: HTML
	 * media types use the HTML5 parser, and everything else is parsed as XML.
	 */
	public static XMLDocument makeXMLDocument(final NodeModel model, 
			final String contentType,
			final String content, final XS_AnyURI baseURI, final com.dalrovio.morganaxdm.Map properties) throws IOException, SAXException {
		ModelNode documentNode;
		// ALTER_INFOSET makes the HTML parser adjust content that cannot be expressed as XML
		// instead of failing on it.
		if (MediatypeChecker.HTML_MediatypeChecker.contains(contentType)) {
			InputSource is = new InputSource(new StringReader(content));
			HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALTER_INFOSET);
			
        	try {
				// The receiver collects the SAX and lexical events into a tree under the base URI,
				// with no extra options.
				ModelNodeReceiver receiver = model.newReceiver(baseURI, false, com.dalrovio.morganaxdm.Map.EmptyMap);			
		        parser.setContentHandler(receiver);
		        parser.setLexicalHandler(receiver);
	            parser.parse(is);
	            // The first item the receiver returns is used as the document node.
	            documentNode = receiver.getResult().get(0);
	            return new XMLDocument(contentType, properties, documentNode);
        	} catch (TransformerException e) {
				// TransformerException from the receiver is rethrown as IOException so callers
				// deal only with the declared exception types.
				throw new IOException(e.getMessage());
			}
		}

		// The string is passed as a character stream, so the parser does not decode it from bytes.
		documentNode = model.build(getXMLReader(ParseMode.XML),
				new InputSource(new StringReader(content)),
				null, baseURI, baseURI, false, com.dalrovio.morganaxdm.Map.EmptyMap);				
        // On the XML path getXMLReader(ParseMode.XML) yields null, and that null reader is what
        // model.build receives.
        return new XMLDocument(contentType, properties, documentNode);
	}
		
	/**
	 * Parses an HTML resource stream into a document, taking the character encoding from the
	 * charset that getCharset derives from the content type.
	 */
	public static XMLDocument makeHTMLDocument(final NodeModel model, 
			final String contentType,
			final XS_AnyURI documentURI,
			final EntityResolver resolver, 
			final ResourceDescriptor resource,
			final Map properties, 
			final Map options ) throws IOException, SAXException {
		final InputStream resourceStream = resource.getInputStream();
		InputSource source = new InputSource(resourceStream);
		source.setEncoding(XMLDocument.getCharset(contentType, null));
		HtmlParser parser = new HtmlParser(XmlViolationPolicy.ALTER_INFOSET);

		// The resolver is set on the parser so external entities are looked up through it.
		parser.setEntityResolver(resolver);
        
		// The receiver only gets a document URI when the resource URI is absolute; relative URIs
		// leave it null.
		XS_AnyURI docURI = null;
		if (resource.getURI().isAbsolute()) {
        	docURI = resource.getURI();
        }
		
		com.dalrovio.morganaxdm.Map forwardOptions = options;
		// For any content type other than exactly text/html, the USE_XHTML_NAMESPACE option is
		// dropped before it reaches the receiver. If the removal throws, the original options are
		// forwarded unchanged.
		if (!"text/html".equals(contentType)) {			
			try {
				forwardOptions = (com.dalrovio.morganaxdm.Map) options.remove(ModelNodeReceiver.USE_XHTML_NAMESPACE);
			} catch (XPathException e) {
				// no-op 
			}
		}		
		
		try {
			ModelNodeReceiver receiver = model.newReceiver(docURI, false, forwardOptions);
			parser.setContentHandler(receiver);
	        parser.setLexicalHandler(receiver);
            parser.parse(source);
            ModelNode documentNode = receiver.getResult().get(0);

            // Document properties are built by makeProps from the given properties, the content
            // type and the resource URI.
            return new XMLDocument(contentType, XMLDocument.makeProps(properties, contentType, resource.getURI()), documentNode);
		} catch (IllegalArgumentException | TransformerException e) {
			// Both catch blocks close the resource stream before leaving. IllegalArgumentException
			// and TransformerException are wrapped as IOException, and other I/O, SAX and runtime
			// failures are rethrown as they are.
			resourceStream.close();
			throw new IOException(e.getMessage());
		} catch (IOException | SAXException | RuntimeException e) {
			resourceStream.close();
			throw e;
		}		
	}

	
	/**
	 * Parses an XML stream into a document, optionally with a validating reader, then applies any
	 * fragment of the input base URI as an element selector.
	 */
	public static XMLDocument makeXMLDocument(final NodeModel model, 
			final String contentType,
			final XS_AnyURI inputBaseURI,
			final EntityResolver resolver,
			final InputStream isStream, 
			final XS_AnyURI documentURI,
			final Map properties, 
			final boolean validateXInclude,
			final boolean processXInclude,
			final Map options ) throws IOException, SAXException, SAXParseException {

		XMLReader reader = null;
		// In validating mode every warning, error and fatal error is rethrown, so the first
		// diagnostic ends the parse. The resolver is set on the reader as well as passed to build.
		if (validateXInclude) {
			reader = getXMLReader(ParseMode.XML_VALIDATE);
			reader.setErrorHandler(new ErrorHandler() {

				@Override
				public void warning(SAXParseException exception) throws SAXException {
					throw exception;
				}

				@Override
				public void error(SAXParseException exception) throws SAXException {
					throw exception;
				}

				@Override
				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}
			});
			reader.setEntityResolver(resolver);
		} else {		
			reader = getXMLReader(ParseMode.XML);
		}
		
		
		// The charset is computed once, so the anonymous InputSource below can return it from
		// getEncoding.
		final String charsetEncoding = getCharset(contentType, null);
		
		try {
			// The InputSource overrides its getters instead of using setters: it returns the
			// caller's stream, the computed charset, and the input base URI as system id, or null
			// when there is none.
			ModelNode documentNode = model.build(reader,
					new InputSource() {
				        public InputStream getByteStream() { 
				        	return isStream;
				        }
				        public String getEncoding() { 
				            return charsetEncoding;
				        }
	                    public String getSystemId() { 
	                       if (inputBaseURI != null)  {
	                        return inputBaseURI.getStringValue();
	                       }
	                       return null;
	
                        }
                     },
					resolver,
					inputBaseURI,
					inputBaseURI,
					validateXInclude && processXInclude,
					options);
        
			
			// A fragment on the input base URI, for example doc.xml#intro, replaces the tree with
			// a new document holding just the element selected by execFragmentSelector.
			if (inputBaseURI != null && inputBaseURI.getAsURI().getFragment() != null) {
				documentNode = execFragmentSelector(documentNode, inputBaseURI.getAsURI().getFragment(), documentURI);
			}
			
			return new XMLDocument(contentType, XMLDocument.makeProps(properties, contentType, documentURI), documentNode);
		} catch (Exception e) {
			// Any failure closes the input stream before rethrowing. On success the stream is not
			// closed in this method.
			isStream.close();
			throw e;
		}
	}
	
	/**
	 * Resolves a shorthand fragment identifier against xml:id attributes and returns a new
	 * document holding the first matching element, under documentURI.
	 */
	private static ModelNode execFragmentSelector(ModelNode documentNode, final String fragmentId, final XS_AnyURI documentURI) throws IOException {
		// A blank or whitespace-only fragment selects nothing and keeps the whole document.
		if (fragmentId.trim().length() == 0) {
			return documentNode;
		}
		
		// Fragments in the XPointer element() and xpointer() schemes end in IOException.
		if (fragmentId.startsWith("element(")) {
			throw new IOException("XPointer's element()-schema is not supported yet: '" + fragmentId + "'.");
		}
		
		if (fragmentId.startsWith("xpointer(")) {
			throw new IOException("XPointer's xpointer()-schema is not supported yet: '" + fragmentId + "'.");
		}

		try {
			// quotes are doubled so the id stays inside the string literal
			final XdmSequence result = new XQueryEngine().
					newXPathCompiler(CompilerMode.HOST_MODE).
					compileXPath("//*[@xml:id='" + fragmentId.replace("'", "''") + "']").
					select(documentNode);

			// No match is an IOException rather than an empty document.
			if (result.isEmpty()) {
				throw new IOException("Unable to locate fragment identifier '" + fragmentId + "'.");
			}

			// Only the first match in the result is kept, even when several elements share the id.
			List<ModelNode> v = new ArrayList<ModelNode>(1);
			v.add((ModelNode) result.first());
			
			return documentNode.getNodeModel().makeDocument(v, documentURI);
		} catch (XPathException e) {
			// XPath compile or evaluation errors are reported as IOException naming the fragment.
			throw new IOException("Unable to evaluate fragment identifier '" + fragmentId +  "'.");
		}
	}
	
	/**
	 * Returns a SAX reader for the given mode. ParseMode.XML returns null, so the caller passes no
	 * reader on. ParseMode.XML_VALIDATE creates a JAXP reader with DTD validation, namespace
	 * processing and namespace-prefix reporting switched on.
	 */
	public static final XMLReader getXMLReader(final ParseMode parseMode) throws SAXException {
		final boolean validate = parseMode != ParseMode.XML;
		
		if (!validate) 
			return null;
		
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();		
			final SAXParser parser = factory.newSAXParser();
			final XMLReader reader = parser.getXMLReader();

			reader.setFeature("http://xml.org/sax/features/validation", true);
			reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			
			return reader;
		} catch (ParserConfigurationException e) {	
			// A parser factory configuration error surfaces as SAXException, which callers already
			// handle.
			throw new SAXException(e);
		}
	}
	
	@Override
	public XProcDocument cast(
			final DynamicXProcContext context,
			final XS_String targetContentType,
			final Map options) throws Exception {
		// The path depends on the document's current content-type property: XML media types use
		// the XML conversions, and every other type uses the HTML conversions.
		if (MediatypeChecker.XML_MediatypeChecker.contains(getProperties().get(XProcCompiler.ContentTypeKey).getStringValue())) {
			return castXMLDocument(context, targetContentType, options);
		} else {
			return castHTMLDocument(context, targetContentType, options);
		}
	}

	/**
	 * HTML to XML or HTML keeps the same node tree with the content type replaced. Text serializes
	 * the tree, and any other target fails with XC0071.
	 */
	private XProcDocument castHTMLDocument(final DynamicXProcContext context, 
			final XS_String targetContentType, 
			final Map options) throws Exception {
		if (MediatypeChecker.XML_MediatypeChecker.contains(targetContentType.getStringValue())) {
			Map props = new Map(getProperties(), TheContentTypeProperty, targetContentType);
			// The serialization property is removed when leaving HTML for XML, but kept in the
			// HTML-to-HTML case.
			props = (Map) props.remove(XProcCompiler.SerializationKey);
			
			return XProcDocument.makeXProcDocument(targetContentType.getStringValue(), props, this.getDocumentNode(), null, null);
		}
		
		if (MediatypeChecker.HTML_MediatypeChecker.contains(targetContentType.getStringValue())) {
			Map props = new Map(getProperties(), TheContentTypeProperty, targetContentType);
			return XProcDocument.makeXProcDocument(targetContentType.getStringValue(), props, this.getDocumentNode(), null, null);
		}

		if (MediatypeChecker.Text_MediatypeChecker.contains(targetContentType.getStringValue())) {
			Map props = new Map(getProperties(), TheContentTypeProperty, targetContentType);
			props = (Map) props.remove(XProcCompiler.SerializationKey);
			
			return convertToText(targetContentType, props);
		}
		
		DynamicXProcError err;
		err = DynamicXProcError.makeError(DynamicErrors.XC0071, 
				"Cannot cast HTML document to '" + targetContentType.getStringValue() + "'.", context.getNodeModel());		
		throw err;
	}

	
	/**
	 * Tries the targets in order: XML, HTML, JSON, text, then binary data carried in a c:data
	 * root. A target matching none of these ends in IllegalArgumentException.
	 */
	private XProcDocument castXMLDocument(final DynamicXProcContext context, final XS_String targetContentType, final Map options) throws Exception {
		if (MediatypeChecker.XML_MediatypeChecker.contains(targetContentType.getStringValue())) {
			// XML to XML shares the node tree and keeps the serialization property; only the
			// content type changes.
			final Map props = new Map(getProperties(), TheContentTypeProperty, targetContentType);					
			return XProcDocument.makeXProcDocument(targetContentType.getStringValue(), props, this.getDocumentNode(), null, null);
		}

		// XML to HTML also shares the tree but drops the serialization property.
		if (MediatypeChecker.HTML_MediatypeChecker.contains(targetContentType.getStringValue())) {
			Map props = new Map(getProperties(), TheContentTypeProperty, targetContentType);
			props = (Map) props.remove(XProcCompiler.SerializationKey);			
			return XProcDocument.makeXProcDocument(targetContentType.getStringValue(), props, this.getDocumentNode(), null, null);
		}
		
		if (MediatypeChecker.JSON_MediatypeChecker.contains(targetContentType.getStringValue())) {
			Map props = new Map(getProperties(), TheContentTypeProperty, targetContentType);
			props = (Map) props.remove(XProcCompiler.SerializationKey);
			
			final StringBuilder b = new StringBuilder();
			// JSON conversion looks only at the first element child of the document, or at the
			// document node when there is none.
			final ModelNode rootElement = getRootElement(getDocumentNode());

			final QName rootElementQName = rootElement.getNodeName().getValue();

			XdmSequence result = EmptySequence.EmptySequence;			
			// A root in the XPath functions namespace is first written as JSON text by
			// fn:xml-to-json, then parsed back into an XDM value with fn:parse-json, using the
			// caller's options after removeQNameMagic.
			if ("http://www.w3.org/2005/xpath-functions".equals(rootElementQName.getNamespaceURI())) {
				FN_xml_to_json.convertXMLtoJSON(b, rootElement, false, false, false);
				
				result = FN_parse_json.parseJSON(new XS_String(b.toString()), removeQNameMagic(options));				
			} else if ("http://www.w3.org/ns/xproc-step".equals(rootElementQName.getNamespaceURI()) && "param-set".equals(rootElementQName.getLocalPart())) {
				// A c:param-set root becomes a map from parameter QName to string value; any other
				// root fails with XC0071.
				result = convertFromParamSet(rootElement);
			} else {
				throw DynamicXProcError.makeError(DynamicErrors.XC0071, 
						"Cannot cast XML document with root element '" + rootElementQName.toString() + "' to application/json. Only c:param-set and documents allowed in fn:xml-to-json are supported."
						,context.getNodeModel());
			}
			
			return JSONDocument.makeJSONDocument(targetContentType.getStringValue(), props, context.getNodeModel(), result);
		}
		
		if (MediatypeChecker.Text_MediatypeChecker.contains(targetContentType.getStringValue())) {
			Map props = new Map(getProperties(), TheContentTypeProperty, targetContentType);
			props = (Map) props.remove(XProcCompiler.SerializationKey);
			
			return convertToText(targetContentType, props);
		}
		
		// Targets other than XML, HTML, JSON and text are only reached for a c:data root holding
		// base64 content.
		final ModelNode rootElement = getRootElement(getDocumentNode());
		
		if (isDataName(rootElement.getNodeName().getValue())) {
			ModelNode contentType = rootElement.getAttribute(BinaryDocument.ContentTypeAttribute);
			// Each check has its own error: no content-type attribute gives XC0073, a content-type
			// that differs from the target as a string gives XC0074, and content that is not
			// base64 gives XC0072.
			if (contentType == null) {
				throw DynamicXProcError.makeError(DynamicErrors.XC0073, "No @content-type found.", context.getNodeModel());
			}
			if (!contentType.getStringValue().equals(targetContentType.getStringValue())) {
				throw DynamicXProcError.makeError(DynamicErrors.XC0074, 
						"Content-type '" + contentType.getStringValue() 
						    + "' expected, but found: '" 
						    + targetContentType.getStringValue() + "'.", context.getNodeModel());
			}
			
			if (!(isBase64Encoded(rootElement.getStringValue()))) {
				throw DynamicXProcError.makeError(DynamicErrors.XC0072, "Content is not base64 encoded.", context.getNodeModel());
			}
	        
	        Map props = new Map(getProperties(), TheContentTypeProperty, targetContentType);
			props = (Map) props.remove(XProcCompiler.SerializationKey);
			
	        // The decoded bytes become a binary document with the new content type and without the
	        // serialization property.
	        return BinaryDocument.makeBinaryDocument(
	        		targetContentType.getStringValue(), 
	        		context.getNodeModel(),
	        		decodeBase64(rootElement.getStringValue()), props, null);
		}

		throw new IllegalArgumentException();
	}
	

	/**
	 *  Replaces QName keys without a namespace by string keys holding their local name.
	 *  E.g. a QName of {}null will be returned as the string "null".
	 *  All other keys are kept as they are.
	 */
	public static Map removeQNameMagic(final Map options) throws XPathException {
		// The result map is rebuilt one entry at a time from an empty map. A null or blank
		// namespace URI both count as no namespace, so {}indent becomes the string key indent,
		// while {urn:x}indent stays a QName.
		Map result = Map.EmptyMap;
						
		for (final Iterator<?> it = options.keys().iterator(); it.hasNext(); ) {
			final XdmItem key = (XdmItem) it.next();
			final XdmSequence value = options.get((XS_AnyAtomicType) key);
			
			if (key instanceof XS_QName) {
				final QName kQName = ((XS_QName) key).getValue();
				
				if (kQName.getNamespaceURI() == null || kQName.getNamespaceURI().trim().length() == 0) {					
					result = new Map(result, new XS_String(kQName.getLocalPart()), value);
				} else {
					result = new Map(result, (XS_AnyAtomicType) key, value);					
				}
			} else {
				result = new Map(result, (XS_AnyAtomicType) key, value);
			}
		}
		
		return result;
	}

	/**
	 * Serializes the document to a text document with the given content type and properties,
	 * keeping this document's base URI.
	 */
	private TextDocument convertToText(final XS_String contentType, final Map props) throws Exception {
		final ModelNode rootElement = getRootElement(getDocumentNode());		
		final SerializerOptions so;

		// Serialization options come from this document's serialization property when present,
		// otherwise from default SerializerOptions.
		so = getProperties().contains(XProcCompiler.SerializationKey) ?
				Serialization.parseSerializationParameters((Map) getProperties().get(XProcCompiler.SerializationKey)) : 
					new SerializerOptions();
		
		// The root element's document node is serialized, so comments or processing instructions
		// beside the root element are included too.
		final String rep = rootElement.getDocumentNode().serialize(so);
		
        return TextDocument.makeTextDocument(
        		contentType.getStringValue(), 
        		rootElement.getNodeModel(),
        		rep, props, getBaseURI());
	}
	
	
	/**
	 * Element and attribute names read from c:param-set children: the c:param element in the step
	 * namespace, and its name, value and namespace attributes, which have no namespace.
	 */
	public static QName C_Param = new QName("http://www.w3.org/ns/xproc-step", "param");
	public static XS_QName C_Param_Name = new XS_QName(new QName("name"));
	public static XS_QName C_Param_Value = new XS_QName(new QName("value"));
	public static XS_QName C_Param_Namespace = new XS_QName(new QName("namespace"));
	
	/**
	 * Turns a param-set element into a map from parameter QName to string value. Any child element
	 * that is not c:param, a missing name or value, or an unresolvable or contradictory prefix
	 * fails with XC0071.
	 */
	public static XdmSequence convertFromParamSet(final ModelNode paramSet) throws DynamicXProcError {
		try {
			// Only element children are visited, so text and comments between parameters are
			// skipped.
			final XdmSequence params = paramSet.getAxis(NodeAxis.CHILD, ElementTest.ElementTest);

			Map result = Map.EmptyMap;
			for (final XdmItemIterator it = params.iterator(); it.hasNext(); ) {
				final ModelNode param = (ModelNode) it.next();
				
				if (!C_Param.equals(param.getNodeName().getValue())) {
					throw DynamicXProcError.makeError(DynamicErrors.XC0071, 
							"Error while casting 'p:param-set' to application/json: Element '" + param.getNodeName().getValue().toString() + "' not allowed."
							, paramSet.getNodeModel());
				}
				
				final ModelNode name = param.getAttribute(C_Param_Name);
				final ModelNode value = param.getAttribute(C_Param_Value);
				final ModelNode namespace = param.getAttribute(C_Param_Namespace);
				
				if (name == null) {
					throw DynamicXProcError.makeError(DynamicErrors.XC0071, 
							"Error while casting 'p:param-set' to application/json: Missing @name.", paramSet.getNodeModel());
				}
				
				if (value == null) {
					throw DynamicXProcError.makeError(DynamicErrors.XC0071, 
							"Error while casting 'p:param-set' to application/json: Missing @value.", paramSet.getNodeModel());
				}

				final QName q;
				final String n = name.getStringValue();
				
				// An unprefixed name takes its URI from the namespace attribute, or has no
				// namespace when that attribute is absent.
				if (!n.contains(":")) {
					if (namespace != null) {
						q = new QName(namespace.getStringValue(), n);
					} else {
						q = new QName(n);
					}
				} else {
					// A prefixed name, for example x:foo with x bound to urn:a on the param
					// element, becomes {urn:a}foo. The prefix is resolved against the in-scope
					// namespaces of the param element.
					final String[] parts = n.split("\\:");
					
					final String uri = param.getUriForPrefix(parts[0]);
					if (uri == null) {
						throw DynamicXProcError.makeError(DynamicErrors.XC0071, 
								"Error while casting 'p:param-set' to application/json: Unable to resolve '" + n + "'."
								, paramSet.getNodeModel());
					}

					// A namespace attribute may accompany a prefixed name only if it names the
					// same URI the prefix resolves to.
					if (namespace != null && !namespace.getStringValue().equals(uri)) {
						throw DynamicXProcError.makeError(DynamicErrors.XC0071, 
								"Error while casting 'p:param-set' to application/json: Contradicting URIs for '" + n + "'.", 
								paramSet.getNodeModel());
					}
					
					q = new QName(uri, parts[1]);
				}

				// Values are always stored as strings, whatever their lexical form.
				result = new Map(result, new XS_QName(q), new XS_String(value.getStringValue()));
			}
			
			return result;
		} catch (XPathException e) {
			throw DynamicXProcError.makeError(DynamicErrors.XC0071, 
					"Error while casting 'p:param-set' to application/json: " + e.getMessage(), paramSet.getNodeModel());
		}
	}

	/**
	 * True only for an element named data in the step namespace whose prefix is exactly c; the
	 * same name under another prefix does not match.
	 */
	private boolean isDataName(final QName transferedNode) {
		return ("http://www.w3.org/ns/xproc-step".equals(transferedNode.getNamespaceURI()) && "data".equals(transferedNode.getLocalPart()) 
				&& "c".equals(transferedNode.getPrefix()));
	}

	/**
	 * Returns the first element child of the document node, or the document node itself when it
	 * has no element child, so callers always receive a node.
	 */
	private ModelNode getRootElement(final ModelNode documentNode) throws XPathException {
		final XdmSequence children = documentNode.getAxis(NodeAxis.CHILD);
		
		for (final XdmItemIterator it = children.iterator(); it.hasNext(); ) {
			final ModelNode child = (ModelNode) it.next();
			if (child.getNodeKind() == NodeKinds.ELEMENT) {
				return child;
			}
		}
		
		return documentNode;
	}
	
	/**
	 * Selects the reader returned by getXMLReader: XML yields no reader, and XML_VALIDATE yields a
	 * validating, namespace-aware one.
	 */
	public static enum ParseMode {
		XML, XML_VALIDATE
	};

}
