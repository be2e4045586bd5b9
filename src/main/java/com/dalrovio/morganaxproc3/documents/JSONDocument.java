/*
 * Represents a JSON XProc document: the parsed value is held as an XDM sequence next to an empty
 * document node that carries the base URI. Factories either accept an already parsed value or
 * parse JSON from node text (optionally base64) or from a byte stream decoded in a charset taken
 * from the content type. getRepresentation exposes the first item, wrapped so that it carries the
 * document properties. cast turns the value into an XML, text or JSON document by way of its
 * serialized JSON text.
 */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath31.FN_json_to_xml;
import com.dalrovio.morganaxpath.functions.xpath31.FN_parse_json;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions.Options;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.Serialization;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class JSONDocument extends XProcDocument{

	public static final String JSON_MimetypeString = "application/json";
	public static final XS_String JSON_Mimetype = new XS_String(JSON_MimetypeString);

 	/**
 	 * A copy of a JSON map that also answers getProperties with the owning document's properties,
 	 * so the value from getRepresentation keeps its metadata.
 	 */
 	class MapWithProperties extends Map implements XdmItemWithProperties {
  		private final Map theProperties;
  		public MapWithProperties (Map json,  Map props) {
  			super(json);
  			theProperties = props;
  		}
		public Map getProperties() {
			return theProperties;
		}
	}
 	/**
 	 * Pairs a JSON array with the document properties in the same way.
 	 */
 	class ArrayWithProperties extends Array implements XdmItemWithProperties {
  		private final Map theProperties;
  		public ArrayWithProperties (Array json,  Map props) {
  			super(json);
  			theProperties = props;
  		}
		public Map getProperties() {
			return theProperties;
		}
	}

 	/**
 	 * Fixed compact JSON settings used by getStringRepresentation, which takes no caller
 	 * serialization options.
 	 */
 	public static final SerializerOptions serOption;
	static {
		serOption = new SerializerOptions();
		serOption.put(Options.method, "json");
		serOption.put(Options.indent, "false");
	}

	public static final JSONValueFactory theValueFactory = new JSONValueFactory();

	/**
	 * The parsed value; the empty-sequence singleton marks an empty document.
	 */
	private final XdmSequence parsedJSON;


	JSONDocument (String mediatype, Map props, ModelNode jsonDocumentNode, XdmSequence json) {
    	super(mediatype, props, jsonDocumentNode);
    	parsedJSON = json;
	}


	@Override
	public XProcDocument cast(DynamicXProcContext dc, XS_String type, Map serOptions) throws XPathException, XProcRuntimeException, RuntimeException, UnsupportedEncodingException, IOException {
		String mediatype = type.getStringValue();
		if (MediatypeChecker.XML_MediatypeChecker.contains(mediatype)) {
			// json -> x, from 1st item
			ModelNodeEmitter jsonEmitter = dc.getNodeModel().newEmitter(this.getValidURI());
			// The value is serialized with the caller's options and re-parsed by json-to-xml into
			// the emitter, producing the standard XML form of JSON; the first item of the result
			// becomes the new document.
			XdmSequence xml = FN_json_to_xml.parseJSON(new XS_String(serialize(serOptions, dc.getNodeModel())), serOptions, jsonEmitter);
			// Serialization settings are dropped because they applied to the JSON form.
			Map props = (Map)(new Map(getProperties(), TheContentTypeProperty, type)).remove(XProcCompiler.SerializationKey);
			return XMLDocument.makeXProcDocument(type.getStringValue(), props, (ModelNode)xml.first(), null, null);
		} 
 		else if (MediatypeChecker.Text_MediatypeChecker.contains(type.toString())) {
			Map props = (Map)(new Map(getProperties(), TheContentTypeProperty, type)).remove(XProcCompiler.SerializationKey);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The JSON text is encoded as UTF-8, and UTF-8 is passed along as the charset for
			// those bytes.
			out.write(serialize(serOptions, dc.getNodeModel()).getBytes("UTF-8"));
			return TextDocument.makeTextDocument(type.getStringValue(), dc.getNodeModel(), out, props, null, "UTF-8");
		} 
		else if (MediatypeChecker.JSON_MediatypeChecker.contains(type.getStringValue())) {
			// json -> json, only the content type property changes
			Map props = new Map (getProperties(), TheContentTypeProperty, type);
			// Shares the parsed value and the document node, so only the content-type property
			// differs; e.g. application/json cast to another JSON media type.
			return new JSONDocument(type.getStringValue(), props, getDocumentNode(), parsedJSON);
		} else 
			throw new IllegalArgumentException();
	}

    @Override
    public XdmSequence getRepresentation() {
    	// An empty document yields an empty sequence. Otherwise only the first item is used: maps
    	// and arrays are wrapped, atomic values go through the value factory together with the
    	// properties, and anything else is returned unwrapped.
    	if (parsedJSON == EmptySequence.EmptySequence)
    		return EmptySequence.EmptySequence;
    	XdmItem jsonItem = parsedJSON.first();
    	if (jsonItem instanceof Map)
    		return new MapWithProperties((Map)jsonItem, getProperties());
    	if (jsonItem instanceof Array)
    		return new ArrayWithProperties((Array)jsonItem, getProperties());
    	if (jsonItem instanceof XS_AnyAtomicType)   		
    		return theValueFactory.makeValue((XS_AnyAtomicType)jsonItem, getProperties());
    	return parsedJSON.first();
    }


	public String serialize(Map options, NodeModel model) throws XPathException {
	        // Caller options are parsed first and the method is then forced to json, so a supplied
	        // method such as xml is overridden.
	        SerializerOptions serOptions = Serialization.parseSerializationParameters(options);
	        serOptions.put(Options.method, "json");
	        return parsedJSON.serialize(serOptions);
	}

	public String toString(NodeModel model){
 		try {
			// Failures come back as text prefixed with "Error: " instead of being thrown.
			return serialize(Map.EmptyMap, model);
		} catch (XPathException e) {
			return "Error: "+e.getMessage();
		}
	}

    @Override
    public String getStringRepresentation (boolean base64) throws XPathException {
    	// Uses the fixed compact options; base64 output encodes the UTF-8 bytes, falling back to
    	// the platform default charset.
    	String jsonStringValue = parsedJSON.serialize(serOption);
    	if (base64) {
	    	try {
				return encodeBase64(jsonStringValue.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				return encodeBase64(jsonStringValue.getBytes());
			}
    	}
    	return jsonStringValue;
    }


    /**
     * The base URI comes from the base-URI property when it is non-empty; otherwise the document
     * node has none.
     */
    public static final JSONDocument makeJSONDocument (String mediatype, Map props, NodeModel model, XdmSequence json) {
    	XS_AnyURI baseURI = null;
    	final XdmSequence uri = props.get(TheBaseURIProperty);
    	if (!uri.isEmpty())
    		baseURI = XS_AnyURI.makeXS_AnyURI(props.get(TheBaseURIProperty).getStringValue());

		ModelNode jsonDocumentNode = model.makeDocument(null, baseURI);
    	return new JSONDocument(mediatype, props, jsonDocumentNode, json);
    }

    /**
     * Accepts an already parsed single item, with the base URI derived by getBaseURI.
     */
    public static final JSONDocument makeJSONDocument (String contentType, NodeModel model, Map props, XdmItem json) {
		XS_AnyURI validURI = getBaseURI(props);
		ModelNode jsonDocumentNode = model.makeDocument(null, validURI);
		return new JSONDocument(contentType, props, jsonDocumentNode, json);
    }

    /**
     * Parses JSON from node text. With a non-null encoding the text must pass the base64 check
     * (else XD0040), and the decoded bytes are read with the given charset, with XD0039 for an
     * unsupported one and the platform default when none is given. Parsing uses empty options.
     */
    public static final JSONDocument makeJSONDocument (String contentType, Map props, ModelNode json, String encoding, String charset) throws XPathException, XProcRuntimeException {
    	XdmSequence parsedJSON = null;
    	String jsonString;
    	if (encoding != null) {
    		String stringRepresentation = TextDocument.makeNodeToString(json);
    		if (BinaryDocument.isBase64Encoded(stringRepresentation)) {
    			byte[] bytes = BinaryDocument.decodeBase64(stringRepresentation);
    			if (charset != null) {
		    		try {
						jsonString = new String(bytes, charset);
					} catch (UnsupportedEncodingException e) {
						throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0039);
					}
    			} else
    				jsonString = new String(bytes);
    		}
    		else 
        		throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0040);
    	} else 
    		jsonString = TextDocument.makeNodeToString(json);
    	XS_AnyURI validURI = getBaseURI(props);
    	// The document node is built from the input node's model, not from a separately supplied
    	// one.
    	ModelNode jsonDocumentNode = json.getNodeModel().makeDocument(null, validURI);
    	parsedJSON = FN_parse_json.parseJSON(new XS_String(jsonString), Map.EmptyMap);
		return new JSONDocument(contentType, props, jsonDocumentNode, parsedJSON);
    }

    public static final JSONDocument makeJSONDocument (String contentType, NodeModel model, ByteArrayOutputStream out, Map props, XS_AnyURI xmlBase, Map options) throws XPathException {
    	// Options go through removeQNameMagic before parsing, and a null result is treated as no
    	// options.
    	Map opt = XMLDocument.removeQNameMagic(options);
    	if (opt == null)
    		opt = Map.EmptyMap;
    	// The document node gets a copy of xmlBase, while makeProps receives the original value.
    	XS_AnyURI newXmlBase = null;
    	if (xmlBase != null)
    		newXmlBase = new XS_AnyURI(xmlBase);
		ModelNode jsonDocumentNode;
		final XdmSequence parsedJSON;
		// The charset is derived from the content type with UTF-8 as the default; if the JVM
		// rejects it, the bytes are decoded with the platform default charset instead.
		String charset = getCharset(contentType, "UTF-8");
		String jsonString = null;
		try {
			jsonString = new String(out.toString(charset));
		} catch (UnsupportedEncodingException e) {
			jsonString = new String(out.toString());
		}
		jsonDocumentNode = model.makeDocument(null, newXmlBase);
		parsedJSON = FN_parse_json.parseJSON(new XS_String(jsonString), opt);
		Map actualProps = makeProps(props, contentType, xmlBase);
		return new JSONDocument(contentType, actualProps, jsonDocumentNode, parsedJSON);
    }
}
