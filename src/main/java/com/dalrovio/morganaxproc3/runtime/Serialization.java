/*
 * Turns XDM maps of serialization parameters, keyed by QNames, into SerializerOptions and fills in
 * defaults for each output method. parseSerializationParameters walks every known key in a fixed
 * order, checks the value's type and stores a string form in a fresh SerializerOptions, using
 * parse helpers inherited from SerializerOptions. checkSerializationMap picks an output method
 * from the media type or from the map's own method entry, and places that method's default map
 * beneath the caller's entries. The five default maps are built once by the static initializer,
 * and getMethodForContentType and getDefaultSerializationMap link media types to them.
 */
package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class Serialization extends SerializerOptions {
	
	/**
	 * Both media types are matched with exact string equality, not through a MediatypeChecker, so
	 * parameters or different casing will not match.
	 */
	public static final String XHTML_mediatype = "application/xhtml+xml";
	public static final String HTML_mediatype = "text/html";
	
	/**
	 * Keys in no namespace; each is looked up in the caller's map by parseSerializationParameters
	 * or checkSerializationMap.
	 */
	public static final XS_QName allow_duplicate_names_key = new XS_QName(new QName("allow-duplicate-names"));
	public static final XS_QName byte_order_mark_key = new XS_QName(new QName("byte-order-mark"));
	public static final XS_QName cdata_section_elements_key = new XS_QName(new QName("cdata-section-elements"));
	public static final XS_QName doctype_public_key = new XS_QName(new QName("doctype-public"));
	public static final XS_QName doctype_system_key = new XS_QName(new QName("doctype-system"));
	public static final XS_QName encoding_key = new XS_QName(new QName("encoding"));
	public static final XS_QName escape_uri_attributes_key = new XS_QName(new QName("escape-uri-attributes"));
	public static final XS_QName html_version_key = new XS_QName(new QName("html-version"));
	public static final XS_QName include_content_type_key = new XS_QName(new QName("include-content-type"));
	public static final XS_QName indent_key = new XS_QName(new QName("indent"));
	public static final XS_QName item_separator_key = new XS_QName(new QName("item-separator"));
	public static final XS_QName json_node_output_method_key = new XS_QName(new QName("json-node-output-method"));
	public static final XS_QName media_type_key = new XS_QName(new QName("media-type"));
	public static final XS_QName method_key = new XS_QName(new QName("method"));
	public static final XS_QName normalization_form_key = new XS_QName(new QName("normalization-form"));
	public static final XS_QName omit_xml_declaration_key = new XS_QName(new QName("omit-xml-declaration"));
	public static final XS_QName standalone_key = new XS_QName(new QName("standalone"));
	public static final XS_QName suppress_indentation_key = new XS_QName(new QName("suppress-indentation"));
	public static final XS_QName undeclare_prefixes_key = new XS_QName(new QName("undeclare-prefixes"));
	public static final XS_QName use_character_maps_key = new XS_QName(new QName("use-character-maps"));
	public static final XS_QName version_key = new XS_QName(new QName("version"));

	/**
	 * Extension keys live in their own namespace, so they cannot clash with the standard parameter
	 * names above.
	 */
	public static final XS_QName mox_indent_key = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "indent-spaces"));
	
	public static final XS_QName mox_indent_arrays_key = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "indent-arrays"));

	public static final XS_QName mox_write_dtd_subset_key = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "write-dtd-subset"));
	
	// Static Class Members
	private static Map DefaultJSONSerialization = Map.EmptyMap;
	/**
	 * Each default starts as the empty map and is replaced by the static initializer; the result
	 * of every put is cast and stored back, so the field holds the map built up so far.
	 */
	private static Map DefaultXMLSerialization = Map.EmptyMap;
	private static Map DefaultXHTMLSerialization = Map.EmptyMap;
	private static Map DefaultHTMLSerialization = Map.EmptyMap;
	private static Map DefaultTEXTSerialization = Map.EmptyMap;
	
	static {
		// Map.put declares XPathException, so all default building sits inside one try block.
		try {
			DefaultXMLSerialization = (Map) DefaultXMLSerialization.put(method_key, new XS_String("xml"));
			DefaultXMLSerialization = (Map) DefaultXMLSerialization.put(version_key, new XS_String("1.0"));
			DefaultXMLSerialization = (Map) DefaultXMLSerialization.put(encoding_key, new XS_String("UTF-8"));
			DefaultXMLSerialization = (Map) DefaultXMLSerialization.put(omit_xml_declaration_key, XS_Boolean.FALSE);
			
			
			DefaultXHTMLSerialization = (Map) DefaultXHTMLSerialization.put(method_key, new XS_String("xhtml"));
			DefaultXHTMLSerialization = (Map) DefaultXHTMLSerialization.put(version_key, new XS_String("1.0"));
			DefaultXHTMLSerialization = (Map) DefaultXHTMLSerialization.put(encoding_key, new XS_String("UTF-8"));
			DefaultXHTMLSerialization = (Map) DefaultXHTMLSerialization.put(omit_xml_declaration_key, XS_Boolean.FALSE);
			
			// The HTML default has no version entry, so parseSerializationParameters falls back to
			// "5.0" once the method is html.
			DefaultHTMLSerialization = (Map) DefaultHTMLSerialization.put(method_key, new XS_String("html"));
			DefaultHTMLSerialization = (Map) DefaultHTMLSerialization.put(encoding_key, new XS_String("UTF-8"));
			DefaultHTMLSerialization = (Map) DefaultHTMLSerialization.put(omit_xml_declaration_key, XS_Boolean.FALSE);
			// The content type meta of HTML output names text/html, not the serializer's default.
			DefaultHTMLSerialization = (Map) DefaultHTMLSerialization.put(media_type_key, new XS_String("text/html"));
			
			// The JSON and text defaults carry only the method, so all their other parameters come
			// from the caller or the parse fallbacks.
			DefaultJSONSerialization = (Map) DefaultJSONSerialization.put(method_key, new XS_String("json"));
			
			DefaultTEXTSerialization = (Map) DefaultTEXTSerialization.put(method_key, new XS_String("text"));
			
		} catch (XPathException e) {
		}
		
		
		
	}
	
	
	
	/**
	 * The calls run in a fixed order because version handling reads the parsed method, so method
	 * must be stored first. Type errors raise XPTY0004, a character-map key that is not exactly
	 * one character raises SEPM0016, and a character already present in the result's character map
	 * raises SEPM0018.
	 */
	public static SerializerOptions parseSerializationParameters(final Map theSerializationMap) throws XPathException {
		
		final SerializerOptions theResult = new SerializerOptions();
		
		parseBooleanOption(theResult, theSerializationMap, allow_duplicate_names_key, Options.allow_duplicate_names, "false", null);
		parseBooleanOption(theResult, theSerializationMap, byte_order_mark_key, Options.byte_order_mark, "false", null);
		parseQNameMap(theResult, theSerializationMap, cdata_section_elements_key, Options.cdata_section_elements);
		parseStringOption(theResult, theSerializationMap, doctype_public_key, Options.doctype_public, null, true);
		parseStringOption(theResult, theSerializationMap, doctype_system_key, Options.doctype_system, null, true);
		parseStringOption(theResult, theSerializationMap, encoding_key, Options.encoding, "UTF-8", false);
		parseBooleanOption(theResult, theSerializationMap, escape_uri_attributes_key, Options.escape_uri_attributes, "true", null);
		// special parsing in case html-version is empty
		if (theSerializationMap.contains(html_version_key)) {
			// An html-version key with an empty sequence gives "5.0"; one xs:decimal or xs:integer
			// is stored as its string value, so 5 gives "5"; two items or any other type raises
			// XPTY0004; an absent key sets nothing here.
			final XdmSequence theSequence = theSerializationMap.get(html_version_key);
			if (theSequence.isEmpty()) {
				theResult.put(Options.html_version, "5.0");
			} else {
				final XdmItem theItem = theSequence.first();
				if ((theItem instanceof XS_Decimal || theItem instanceof XS_Integer) && theSequence.size() == 1) {
					theResult.put(Options.html_version, theItem.getStringValue());
				} else {
					throw new XPathException(XPathException.ExceptionCode.XPTY0004, "xs:decimal? expected as value for serialization parameter 'html-version'.");
				}
			}
		}
		parseBooleanOption(theResult, theSerializationMap, include_content_type_key, Options.include_content_type, "true", null);
		parseBooleanOption(theResult, theSerializationMap, indent_key, Options.indent, "false", null);
		parseStringOption(theResult, theSerializationMap, item_separator_key, Options.item_separator, null, true);
		parseStringOrQNameMap(theResult, theSerializationMap, json_node_output_method_key, Options.json_node_output_method, "xml");
		parseStringOption(theResult, theSerializationMap, media_type_key, Options.media_type, null, false);
		parseStringOrQNameMap(theResult, theSerializationMap, method_key, Options.method, "xml");
		parseStringOption(theResult, theSerializationMap, normalization_form_key, Options.normalization_form, "none", false);
		parseBooleanOption(theResult, theSerializationMap, omit_xml_declaration_key, Options.omit_xml_declaration, "true", null);
		parseBooleanOption(theResult, theSerializationMap, standalone_key, Options.standalone, "omit", "omit");
		parseQNameMap(theResult, theSerializationMap, suppress_indentation_key, Options.suppress_indentation);
		parseBooleanOption(theResult, theSerializationMap, undeclare_prefixes_key, Options.undeclare_prefixes, "false", null);
		// Value of map key 'use-character-maps' must be map(xs:string, xs:string)?
		if (theSerializationMap.contains(use_character_maps_key)) {
			// An empty sequence leaves the character map as it is; otherwise the value must be
			// exactly one map.
			final XdmSequence theSequence = theSerializationMap.get(use_character_maps_key);
			if (!theSequence.isEmpty()) {
				if (theSequence.size() != 1 || !(theSequence.first() instanceof Map)) {
					throw new XPathException(XPathException.ExceptionCode.XPTY0004, "map(xs:string, xs:string)? expected as value for serialization parameter '" + use_character_maps_key + "'.");
				}
				final Map theMap = (Map)theSequence.first();
				// Every entry is checked in turn, and entries stored before a failing one stay in
				// the result's character map.
				final XdmItemIterator keyIter = theMap.keys().iterator();
				while (keyIter.hasNext()) {
					final XdmItem key = keyIter.next();
					if (!(key instanceof XS_String)) {
						throw new XPathException(XPathException.ExceptionCode.XPTY0004, "map(xs:string, xs:string)? expected as value for serialization parameter '" + use_character_maps_key + "'.");
					}
					final XS_String theString = (XS_String)key;
					final XdmSequence theValue = theMap.get(theString);
					// Each value must be exactly one xs:string, so a map entry such as "a" → ("b",
					// "c") fails here before the key length is checked.
					if (theValue.size() != 1 || !(theValue.first() instanceof XS_String)) {
						throw new XPathException(XPathException.ExceptionCode.XPTY0004, "map(xs:string, xs:string)? expected as value for serialization parameter '" + use_character_maps_key + "'.");
					}
					// The key is the character being replaced, so "&" passes while "ab" raises
					// SEPM0016.
					if (theString.getStringLength() != 1) {
						throw new XPathException(XPathException.ExceptionCode.SEPM0016, "Value of attribute 'character' must be one character, but is '" + theString + "'.");
					}
					if (theResult.getCharacterMap().containsKey(theString.getStringValue())) {
						throw new XPathException(XPathException.ExceptionCode.SEPM0018, "Double value for '" + theString.getStringValue() + "' found in <use-character-map/>.");
					}
					theResult.getCharacterMap().put(theString.getStringValue(), theValue.first().getStringValue());
				}
			}
		}
		// The version fallback depends on the method parsed above: html gets "5.0", and every
		// other method, including an absent one, gets "1.0".
		if ("html".equals(theResult.get(Options.method))) {
			parseStringOption(theResult, theSerializationMap, version_key, Options.version, "5.0", false);
		} else {
			parseStringOption(theResult, theSerializationMap, version_key, Options.version, "1.0", false);
		}
		
		if (theSerializationMap.contains(mox_indent_key)) {
			// indent-spaces accepts one xs:integer, stored as its string form, so 4 gives "4"; an
			// empty sequence sets nothing, and two items or another type raise XPTY0004.
			final XdmSequence theSequence = theSerializationMap.get(mox_indent_key);
			if (!theSequence.isEmpty()) {
				final XdmItem theItem = theSequence.first();
				if (theItem instanceof XS_Integer && theSequence.size() == 1) {
					theResult.put(Options.mox_indent_spaces, theItem.getStringValue());
				} else {
					throw new XPathException(XPathException.ExceptionCode.XPTY0004, "xs:integer? expected as value for serialization parameter 'mox:indent'.");
				}
			}
		}
		
		parseBooleanOption(theResult, theSerializationMap, mox_indent_arrays_key, Options.mox_indent_arrays, "true", null);
		parseBooleanOption(theResult, theSerializationMap, mox_write_dtd_subset_key, Options.mox_write_dtd_subset, "false", null);
		parseBooleanOption(theResult, theSerializationMap, mox_sort_attributes_key, Options.mox_sort_attributes, "false", null);
		
		return theResult;
	}
	
	/**
	 * Example: media type "text/html" with an empty map gives method html, so the result is the
	 * HTML defaults. The same media type with a map whose method is "xml" gives the XML defaults
	 * under the caller's entries. If no method can be found, or the merge throws, the caller's map
	 * comes back unchanged.
	 */
	public static final Map checkSerializationMap(final Map theSerializationMap, final String mediaType) {
		
		//first get the method from the MediaType
		String theMethod = getMethodForContentType(mediaType);
		
		//if a serialization map is specified, take the method from this map
		if (theSerializationMap.length() != 0 && theSerializationMap.contains(method_key)) {
			// The map's own method takes precedence over the one derived from the media type.
			theMethod = theSerializationMap.get(method_key).getStringValue();
		}
		
		// and if no method is specified in the Content-Type or the serialization parameters, 
		// don't touch the serialization map
		if (theMethod == null) {
			return theSerializationMap;
		}
		
		//merge the defaults for this method with the given parameters, the given ones taking precedence

		try {
			// The defaults come first in the concatenation, so UseLast lets the caller's value win
			// on a clash; for example, a caller encoding of "ISO-8859-1" replaces the default
			// "UTF-8".
			return new Map(getDefaultSerializationMap(theMethod).concat(theSerializationMap), MAP_merge.MergeStrategy.UseLast);
		} catch (Exception e) {
			return theSerializationMap;
		}
	}
	
	/**
	 * The order of checks matters: XHTML is tested before the XML checker, so
	 * application/xhtml+xml gives "xhtml" even if the XML checker would also accept it. mediaType
	 * must not be null, because equals is called on it.
	 */
	private static final String getMethodForContentType(final String mediaType) {
		
		if (mediaType.equals(XHTML_mediatype)) return "xhtml";
		
		if (MediatypeChecker.XML_MediatypeChecker.contains(mediaType)) return "xml";
		
		if (MediatypeChecker.JSON_MediatypeChecker.contains(mediaType)) return "json";
		
		if (mediaType.equals(HTML_mediatype)) return "html";
		
		if (MediatypeChecker.Text_MediatypeChecker.contains(mediaType)) return "text";
		
		//unknown media types have no method
		return null;
	}
	
	/**
	 * Any other method name gives the empty map, so checkSerializationMap then returns just the
	 * caller's entries.
	 */
	private static final Map getDefaultSerializationMap(final String theMethod) {
		
		if ("xhtml".equals(theMethod)) return DefaultXHTMLSerialization;
		if ("xml".equals(theMethod)) return DefaultXMLSerialization;
		if ("html".equals(theMethod)) return DefaultHTMLSerialization;
		if ("json".equals(theMethod)) return DefaultJSONSerialization;
		if ("text".equals(theMethod)) return DefaultTEXTSerialization;
		return Map.EmptyMap;
	}
	
	
}
