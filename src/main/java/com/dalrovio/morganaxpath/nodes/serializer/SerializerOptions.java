package com.dalrovio.morganaxpath.nodes.serializer;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.FunctionCall;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.nodes.serializer.XdmSerializer.SUPPORTED_ENCODING;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.HashMap;
import java.util.HashSet;

import javax.xml.namespace.QName;

/**
 * A class collecting all options for serialization.
 * <p>
 * All options are stored as strings (the way they are usually serialized anyway).
 */
public class SerializerOptions {
  
  public static final String OUTPUT_NAMESPACE = "http://www.w3.org/2010/xslt-xquery-serialization";
  public static final SerializerOptions DEFAULT_VALUES;

  public static final XS_String allow_duplicate_names_key = new XS_String("allow-duplicate-names");
  public static final XS_String byte_order_mark_key = new XS_String("byte-order-mark");
  public static final XS_String cdata_section_elements_key = new XS_String("cdata-section-elements");
  public static final XS_String doctype_public_key = new XS_String("doctype-public");
  public static final XS_String doctype_system_key = new XS_String("doctype-system");
  public static final XS_String encoding_key = new XS_String("encoding");
  public static final XS_String escape_uri_attributes_key = new XS_String("escape-uri-attributes");
  public static final XS_String html_version_key = new XS_String("html-version");
  public static final XS_String include_content_type_key = new XS_String("include-content-type");
  public static final XS_String indent_key = new XS_String("indent");
  public static final XS_String item_separator_key = new XS_String("item-separator");
  public static final XS_String json_node_output_method_key = new XS_String("json-node-output-method");
  public static final XS_String media_type_key = new XS_String("media-type");
  public static final XS_String method_key = new XS_String("method");
  public static final XS_String normalization_form_key = new XS_String("normalization-form");
  public static final XS_String omit_xml_declaration_key = new XS_String("omit-xml-declaration");
  public static final XS_String standalone_key = new XS_String("standalone");
  public static final XS_String suppress_indentation_key = new XS_String("suppress-indentation");
  public static final XS_String undeclare_prefixes_key = new XS_String("undeclare-prefixes");
  public static final XS_String use_character_maps_key = new XS_String("use-character-maps");
  public static final XS_String version_key = new XS_String("version");
  /**
   * The proprietary keys are QNames in their own namespace, so they cannot collide with the plain
   * string keys of the standard parameters.
   */
  public static final XS_QName mox_indent_spaces_key = new XS_QName(new QName("http://www.xml-project.com/morganaxproc","indent-spaces"));
  public static final XS_QName mox_indent_arrays_key = new XS_QName(new QName("http://www.xml-project.com/morganaxproc","indent-arrays"));
  public static final XS_QName mox_write_dtd_subset_key = new XS_QName(new QName("http://www.xml-project.com/morganaxproc","write-dtd-subset"));
  public static final XS_QName mox_sort_attributes_key = new XS_QName(new QName("http://www.xml-project.com/morganaxproc","sort-attributes"));
  
  private boolean isChecked = false;
  
  private HashMap<String, String> theCharacterMap = new HashMap<>();
  private final HashMap<Options, String> theMap = new HashMap<>();

	static {
		DEFAULT_VALUES = new SerializerOptions();
		DEFAULT_VALUES.put(Options.allow_duplicate_names, "false");
		// The empty string here means "no choice" to getBOM, which is different from an explicit
		// "false".
		DEFAULT_VALUES.put(Options.byte_order_mark, "");
		DEFAULT_VALUES.put(Options.cdata_section_elements, "");
		DEFAULT_VALUES.put(Options.doctype_public, "");
		DEFAULT_VALUES.put(Options.doctype_system, "");
		DEFAULT_VALUES.put(Options.encoding, "UTF-8");
		DEFAULT_VALUES.put(Options.escape_uri_attributes, "false");
		// An explicit null keeps html-version and item-separator unset even after default lookup.
		DEFAULT_VALUES.put(Options.html_version, null);
		DEFAULT_VALUES.put(Options.include_content_type, "false");
		DEFAULT_VALUES.put(Options.item_separator, null);
		DEFAULT_VALUES.put(Options.indent, "false");
		DEFAULT_VALUES.put(Options.json_node_output_method, "xml");
		DEFAULT_VALUES.put(Options.media_type, "application/xml");
		DEFAULT_VALUES.put(Options.method, "xml");
		DEFAULT_VALUES.put(Options.normalization_form, "none");
		DEFAULT_VALUES.put(Options.omit_xml_declaration, "false");
		DEFAULT_VALUES.put(Options.standalone, "omit");
		DEFAULT_VALUES.put(Options.undeclare_prefixes, "false");
		DEFAULT_VALUES.put(Options.version, "1.0");
		// The defaults count as already validated, so calling check() on them returns at once.
		DEFAULT_VALUES.isChecked = true;
	}
	
	/**
	 * Copies all options set in this <code>SerializerOption</code> to another one.
	 * 
	 * @return the copied options
	 */
	public SerializerOptions copy() {
		// Both maps are copied entry by entry, so later puts on the copy do not touch the
		// original.
		SerializerOptions theCopy = new SerializerOptions();
		theCopy.isChecked = this.isChecked;
		theCopy.theMap.putAll(this.theMap);
		theCopy.theCharacterMap.putAll(this.theCharacterMap);
		return theCopy;
	}

  /**
   * Adds an option to the internal list of options.
   * 
   * @param pKey the option
   * @param pValue the value
   */
  public void put(Options pKey, String pValue) {
    theMap.put(pKey, pValue);
  }
  
  /**
   * Checks if the options are correct and values are between defined options (lists).
   * 
   * @throws XPathException if something is wrong
   */
  public void check() throws XPathException {
	// check() runs at most once per object. put() does not clear isChecked, so values stored after
	// a successful check are not validated again. copy() carries the flag over.
	if (this.isChecked)
		return;
	  
	String theMethod = this.get(Options.method);
  	if (!("xml".equals(theMethod) || "xhtml".equals(theMethod) || "html".equals(theMethod) || "text".equals(theMethod) || "mox:binary".equals(theMethod) || "json".equals(theMethod))) {
  		throw new XPathException(ExceptionCode.SENR0001, "Unknown method for serialization: '"+theMethod+"'.");
  	}
  	if ("xml".equals(theMethod)) {
  		if (this.isTrue(Options.omit_xml_declaration) && (
  				!(this.get(Options.standalone).equals("omit")) ||
				!(this.get(Options.version).equals("1.0")) && !this.get(Options.doctype_system).equals("")
				))
  			throw new XPathException(ExceptionCode.SEPM0009, "It is an error if the omit-xml-declaration parameter has the value yes, and the standalone attribute has a value other than omit; or the version parameter has a value other than 1.0 and the doctype-system parameter is specified.");
  		// Only XML 1.0 is supported for the xml method.
  		if (!"1.0".equals(this.get(Options.version)))
  			throw new XPathException(ExceptionCode.SESU0013, "XML-version not supported: "+this.get(Options.version));
  	}
  	// The encoding is compared upper-cased, so "utf-8" passes; the stored value keeps its original
  	// case.
  	String theEncoding = this.getEncoding().toUpperCase();
  	if (!(theEncoding.equals("BASE64") || theEncoding.equals("UTF-8") ||
  		theEncoding.equals("UTF-16BE") || theEncoding.equals("UTF-16LE") ||
  		theEncoding.equals("US-ASCII") || theEncoding.equals("ISO-8859-1")) )
  		throw new XPathException(ExceptionCode.SESU0007, "It is an error if an output encoding other than "
  				+ "UTF-8, UTF-16, US-ASCII, ISO-8859-1 and Base64 is requested and the serializer does not support that encoding. "
  				+ "Unsupported: "+theEncoding);
  	// theMethod is known to be non-null here because it already passed the method list above.
  	if (theEncoding.equals("BASE64") && !theMethod.equals("mox:binary"))
  		throw new XPathException(ExceptionCode.SESU0007, "Encoding 'BASE64' is only supported with method='mox:binary'");
  	String theNormalizationForm = this.getNormalizationForm();
  	// The normalization-form names are compared case-sensitively; "nfc" is rejected.
  	if (!("none".equals(theNormalizationForm) || "NFC".equals(theNormalizationForm) || "NFD".equals(theNormalizationForm) ||
  			"NFKC".equals(theNormalizationForm) || "NFKD".equals(theNormalizationForm)) )
  		throw new XPathException(ExceptionCode.SESU0011, "It is an error if the value of the normalization-form parameter specifies a normalization form "
  				+ "that is not supported by the serializer. "
  				+ "Not supported: "+theNormalizationForm);
  	if ("html".equals(theMethod)) {
  		String version = this.get(Options.version);
  		if (!("4.0".equals(version) || "4.01".equals(version) || "5.0".equals(version)))
  			throw new XPathException(ExceptionCode.SESU0013, "Unsupported HTML version '"+version+"'. Only 4.0, 4.01, an 5.0 are supported.");
  		// html-version may be null (not chosen), "5" or "5.0"; any other value is rejected for
  		// html and xhtml.
  		if (this.get(Options.html_version) != null && !("5.0".equals(this.get(Options.html_version)) || "5".equals(this.get(Options.html_version))))
			throw new XPathException(ExceptionCode.SESU0013, "Unsupported value for html-version '"+this.get(Options.html_version)+"'. Only 5.0 is supported.");
  	}
  	if ("xhtml".equals(theMethod)) {
  		String version = this.get(Options.version);
  		if (!("1.0".equals(version) || "1.1".equals(version)))
  			throw new XPathException(ExceptionCode.SESU0013, "Unsupported XHTML version '"+version+"'. Only 1.0, and 1.1 are supported.");
  		if (this.get(Options.html_version) != null && !("5.0".equals(this.get(Options.html_version)) || "5".equals(this.get(Options.html_version))))
  			throw new XPathException(ExceptionCode.SESU0013, "Unsupported value for html-version '"+this.get(Options.html_version)+"'. Only 5.0 is supported.");
  	}
  	this.isChecked = true;
  }

  /**
   * Returns a serialization option. If it is not set specifically it will return the default. If the default is not
   * set, <code>null</code> will be returned.
   * 
   * @param pKey the exact key
   * @return the value or <code>null</code>
   */
  public String get(Options pKey) {
    String theValue = theMap.get(pKey);
    // The identity check stops the recursion: DEFAULT_VALUES answers from its own map only. A
    // stored null counts as unset, so it also falls back to the defaults.
    if (theValue == null && this != DEFAULT_VALUES)
      return DEFAULT_VALUES.get(pKey);
    else
      return theValue;
  }
  
  /**
   * Returns the setting for 'key' and evaluates, if it is 'true'. If no setting exists, 'false'
   * will be returned.
   * 
   * @param pKey the key
   * @return 'true' and '1' evaluate to true, all other values to 'false'
   */
  public boolean isTrue(Options pKey) {
	  // Only "true" and "1" count as true, in any case and after trimming; null and "yes" are both
	  // false.
	  String v = this.get(pKey);
	  if (v == null) 
		  return false;
	  else {
		  v = v.toLowerCase().trim();
		  return (v.equals("true") || v.equals("1"));
	  }
  }

  /**
   * Get encoding
   * 
   * @return String with name of encoding
   */
  public String getEncoding() {
    // Unlike get(), this treats an empty string as unset. For example, an encoding of "" reads
    // back as "UTF-8".
    String v = theMap.get(Options.encoding);
    if (v == null || v.equals("")) 
      return DEFAULT_VALUES.get(Options.encoding);
    else
      return v;
  }

  /**
   * Get normalization-form.
   * 
   * @return String with name of Normalization form
   */
  public String getNormalizationForm() {
    // An empty normalization-form likewise falls back to "none".
    String v = theMap.get(Options.normalization_form);
    if (v == null || v.equals("")) 
      return DEFAULT_VALUES.get(Options.normalization_form);
    else
      return v;
  }
  
  /**
   * Returns the character map String for a character if it does exist. If it does not
   * exist <code>null</code> will be returned.
   * 
   * @param pKey the character
   * @return the character map string or <code>null</code>
   */
  public String getCharacterReplacement(char pKey) {
    String theKey = "" + pKey;
    return theCharacterMap.get(theKey);
  }  

  /**
   * Checks, if the QName+ns is part of the 'cdata-section-elements' parameter.
   * 
   * @param pName the QName in clark notation ("{ns}localname")
   */
  public boolean isCDATASection(String pName) {
    // Lists are stored as "|{ns}local|" entries joined back to back, e.g. "|{}b||{}pre|". Matching
    // with the pipes on both sides keeps "{}p" from matching inside "{}pre".
    String theList = this.get(Options.cdata_section_elements);
    if (theList == null)
  	  return false;
    else
  	  return theList.contains("|"+pName+"|");
  }

	/**
	 * Returns the exact html-version selected. If none selected, <code>null</code> will be returned.
	 * 
	 * @return the html-version selected, <code>null</code> if no selection was done
	 */
	public String getSelectedHTMLVersion() {
		// This reads the stored value directly, without default fallback, so it tells "not chosen"
		// apart from any value.
		return this.theMap.get(Options.html_version);
	}
  
  /**
   * Returns the numerical HTML version. First it checks for 'html-version', if the parameter is not set it returns
   * the value of 'version'.
   * 
   * @return the HTML version as floating point number
   */
  public double getHTMLVersion() {
	  // html-version wins over version. For example, html-version "5" gives 5.0, and with no
	  // html-version a version of "4.01" gives 4.01. Other values are handed to Double.parseDouble
	  // unchanged.
	  String s = this.get(Options.html_version);
	  if (s == null)
		  s = this.get(Options.version);
	  if (s == null)
		  return 5.0;
	  else
		  return Double.parseDouble(s);
  }

	/**
	 * Checks if the Indentation needs to be suppressed for this element.
	 * 
	 * @param pName the name of the QName element in clark notation
	 * @return <code>true</code> if suppression is needed, <code>false</code> otherwise
	 */
	public boolean isSuppressIndentElement(String pName) {
		String theList = this.get(Options.suppress_indentation);
		if (theList == null)
			return false;
		if ("xml".equals(this.get(Options.method)))
			return theList.contains("|"+pName+"|");
		else if ("html".equals(this.get(Options.method))) {
			if (theList.contains("|"+pName+"|"))
				return true;
			// For no-namespace HTML names, a second pass compares in lower case, so "{}PRE"
			// matches an entry "|{}pre|".
			if (pName.startsWith("{}") && theList.toLowerCase().contains("|"+pName.toLowerCase()+"|"))
				return true;
			// html-version "5" and "5.0" both parse to 5.0 here. Only then are XHTML-namespace and
			// no-namespace spellings treated as equal.
			if (this.getHTMLVersion() == 5.0)
				return extendedNameCheck(pName, theList);
			else
				return false;
		} else if ("xhtml".equals(this.get(Options.method))) {
			if (theList.contains("|"+pName+"|"))
				return true;
			if (pName.startsWith("{}") && theList.toLowerCase().contains("|"+pName.toLowerCase()+"|"))
				return true;
			// XHTML asks html-version directly because its version option holds the XHTML version
			// (1.0 or 1.1), not the HTML one.
			if ("5".equals(this.get(Options.html_version)) || "5.0".equals(this.get(Options.html_version)))
				return extendedNameCheck(pName, theList);
			else
				return false;
		} else
			return false;
	}

	/**
	 * Checks, if the 'extended string comparison' of the element name is true.
	 * 
	 * @param pName the name of the structural element in clark notation
	 * @param pList the list of elements (pipe-separated)
	 * @return <code>true</code> if found, <code>false</code> otherwise
	 */
	private boolean extendedNameCheck(String pName, String pList) {
		// 'pList' already contains the elements (pipe-separated),
		// so we need to check only the name of the element
		String theElementName;
		if (pName.startsWith("{}")) {
			theElementName = pName.substring(2).toLowerCase();
			return pList.toLowerCase().contains("|{http://www.w3.org/1999/xhtml}"+theElementName+"|");
		}
		// The reverse case: an XHTML-namespace name matches a no-namespace entry with the same
		// lower-cased local name.
		if (pName.startsWith("{http://www.w3.org/1999/xhtml}")) {
			theElementName = pName.substring(pName.indexOf('}')+1).toLowerCase();
			return pList.toLowerCase().contains("|{}"+theElementName+"|");
		} else
			return false;
	}

	/**
	 * This returns the live map, so changes by the caller affect these options.
	 */
	public HashMap<String, String> getCharacterMap() {
		return theCharacterMap;
	}

	public byte[] getBOM(SUPPORTED_ENCODING pEncoding) {
		String theChoice = this.get(Options.byte_order_mark);
		boolean theNoneChoice = (theChoice == null || theChoice.equals("")) ? true : false;
		boolean theValue = (theNoneChoice ? false : this.isTrue(Options.byte_order_mark));
		// A null or empty byte-order-mark counts as "no choice". The default is the empty string,
		// so an unset option always lands here. The map-based parser stores "false" when the key
		// is absent, while the XML-based parser leaves it unset; the two sources therefore give
		// different UTF-16 results.
		switch (pEncoding) {
		// UTF-8 gets the EF BB BF mark only when byte-order-mark is explicitly true; no choice
		// means no mark.
		case UTF8:
			if (theNoneChoice || !theValue)
				return null;
			else {
				byte[] theBOM = new byte[3];
		        theBOM[0] = (byte) 0xEF;
		        theBOM[1] = (byte) 0xBB;
		        theBOM[2] = (byte) 0xBF;
				return theBOM;
			}
		// UTF-16 differs from UTF-8: the mark is written unless the option was explicitly set to
		// false, so no choice still yields FE FF.
		case UTF16BE: 
			if (!theNoneChoice && theValue == false)
				return null;
			else {
				byte[] theBOM = new byte[2];
		        theBOM[0] = (byte) 0xFE;
		        theBOM[1] = (byte) 0xFF;
				return theBOM;
			}
		// Same rule as big-endian, with the bytes swapped to FF FE.
		case UTF16LE:
			if (!theNoneChoice && theValue == false)
				return null;
			else {
				byte[] theBOM = new byte[2];
		        theBOM[0] = (byte) 0xFF;
		        theBOM[1] = (byte) 0xFE;
				return theBOM;
			}
		default:
			return null;
		}
	}
	 
  
  /*------------------------------------------------------------------------------*
   *  STATIC METHODES
   *------------------------------------------------------------------------------*/

	/**
	 * Options that can be set individually. Not all options are applicable to all output
	 * methods of course.
	 */
	public enum Options {
		allow_duplicate_names,
		byte_order_mark,
		cdata_section_elements,
		doctype_public,
		doctype_system,
		encoding,
		escape_uri_attributes,
		html_version,
		include_content_type,
		indent,
		item_separator,
		json_node_output_method,
		media_type,
		method,
		normalization_form,
		omit_xml_declaration,
		standalone,
		suppress_indentation,
		undeclare_prefixes,
		version,
		// proprietary & custom parameters:
		mox_indent_spaces,	// the number of spaces per indent level, morganaxproc specific
		mox_indent_arrays,	// whether arrays are indented, if parameter 'indent' is set to 'yes'
		mox_write_dtd_subset, // if 'yes', a subset declaration in the form '<!DOCTYPE [...subset...]>' will be written
		mox_sort_attributes; // should the attributes be written in alphabetical order (similar to C14N)
	}
	

	/**
	 * Reads parameter map from file in the architecture of the Serialization-Parameter-File.
	 * 
	 * @param pSerialization the map containing the serialization parameters
	 * @return the Serialization-Parameters
	 * @throws XPathException 
	 */
	public static SerializerOptions parseSerializationParameters(Map pSerialization) throws XPathException {
		SerializerOptions theOptions = new SerializerOptions();
		
		// The method is read first because the media-type and version defaults below depend on it.
		parseStringOrQNameMap(theOptions, pSerialization, method_key, Options.method, "xml");
		// Never null at this point: parseStringOrQNameMap always stores either a value or the
		// "xml" default.
		String theMethod = theOptions.get(Options.method);
		parseBooleanOption(theOptions, pSerialization, allow_duplicate_names_key, Options.allow_duplicate_names, "false", null);
		parseBooleanOption(theOptions, pSerialization, byte_order_mark_key, Options.byte_order_mark, "false", null);
		parseQNameMap(theOptions, pSerialization, cdata_section_elements_key, Options.cdata_section_elements);
		parseStringOption(theOptions, pSerialization, doctype_public_key, Options.doctype_public, null, true);
		parseStringOption(theOptions, pSerialization, doctype_system_key, Options.doctype_system, null, true);
		parseStringOption(theOptions, pSerialization, encoding_key, Options.encoding, "UTF-8", false);
		// Defaults on this path differ from DEFAULT_VALUES. escape-uri-attributes,
		// include-content-type and omit-xml-declaration default to "true" here, and
		// byte-order-mark is stored as "false".
		parseBooleanOption(theOptions, pSerialization, escape_uri_attributes_key, Options.escape_uri_attributes, "true", null);
		if (pSerialization.contains(html_version_key)) {
			XdmSequence theValue = pSerialization.get(html_version_key);
			// An explicit empty html-version means 5.0. An integer such as 5 is stored as "5",
			// which check() also accepts.
			if (theValue.isEmpty()) 
				theOptions.put(Options.html_version, "5.0");
			else {
				XdmItem theItem = theValue.first();
				if ((theItem instanceof XS_Decimal || theItem instanceof XS_Integer) && theValue.size() == 1)
					theOptions.put(Options.html_version, theItem.getStringValue());
				else 
					throw new XPathException(ExceptionCode.XPTY0004, "xs:decimal? expected as value for serialization parameter 'html-version'.");
			}
		}
		parseBooleanOption(theOptions, pSerialization, include_content_type_key, Options.include_content_type, "true", null);
		parseBooleanOption(theOptions, pSerialization, indent_key, Options.indent, "false", null);
		parseStringOption(theOptions, pSerialization, item_separator_key, Options.item_separator, null, true);
		parseStringOrQNameMap(theOptions, pSerialization, json_node_output_method_key, Options.json_node_output_method, "xml");
		String theMediaType = "";
		// An absent or empty media-type is derived from the method. For example, method "json"
		// gives "application/json", and any unlisted method gives "application/octet-stream".
		if (pSerialization.contains(media_type_key)) {
			XdmSequence theValue = pSerialization.get(media_type_key);
			if (theValue.isEmpty()) 
				theMediaType = getMediaTypeForMethod(theMethod);
			else if (theValue.size() == 1)
				theMediaType = theValue.getStringValue();
			else
				throw new XPathException(ExceptionCode.XPTY0004, "xs:string? expected for serialization parameter '"+media_type_key.getStringValue()+"'.");
		} else
			theMediaType = getMediaTypeForMethod(theMethod);
		theOptions.put(Options.media_type, theMediaType);
		parseStringOption(theOptions, pSerialization, normalization_form_key, Options.normalization_form, "none", false);
		parseBooleanOption(theOptions, pSerialization, omit_xml_declaration_key, Options.omit_xml_declaration, "true", null);
		parseStandAloneOption(theOptions, pSerialization, standalone_key, Options.standalone, "omit", "omit");
		parseQNameMap(theOptions, pSerialization, suppress_indentation_key, Options.suppress_indentation);
		parseBooleanOption(theOptions, pSerialization, undeclare_prefixes_key, Options.undeclare_prefixes, "false", null);
		if (pSerialization.contains(use_character_maps_key)) {
			XdmSequence theValue = pSerialization.get(use_character_maps_key);
			if (!theValue.isEmpty()) {
				if (theValue.size() == 1 && theValue.first() instanceof Map) {
					Map theMap = (Map)theValue;
					XdmItemIterator itKeys = theMap.keys().iterator();
					while (itKeys.hasNext()) {
						XdmItem theKey = itKeys.next();
						if (theKey instanceof XS_String) {
							XS_String theRealKey = (XS_String)theKey;
							theValue = theMap.get(theRealKey);
							if (theValue.size() == 1 && theValue.first() instanceof XS_String) {
								// Each key must be exactly one character long, because lookups in
								// getCharacterReplacement use a single char.
								if (theRealKey.getStringLength() == 1) {
									if (!theOptions.theCharacterMap.containsKey(theRealKey.getStringValue()))
										theOptions.theCharacterMap.put(theRealKey.getStringValue(), theValue.first().getStringValue());
									else
										throw new XPathException(ExceptionCode.SEPM0018, "Double value for '"+theRealKey.getStringValue()+"' found in <use-character-map/>.");
								} else
									throw new XPathException(ExceptionCode.SEPM0016, "Value of attribute 'character' must be one character, but is '"+theRealKey+"'.");
							} else
								throw new XPathException(ExceptionCode.XPTY0004, "map(xs:string, xs:string)? expected as value for serialization parameter '"+use_character_maps_key+"'.");
						} else
							throw new XPathException(ExceptionCode.XPTY0004, "map(xs:string, xs:string)? expected as value for serialization parameter '"+use_character_maps_key+"'.");
					}
				} else 
					throw new XPathException(ExceptionCode.XPTY0004, "map(xs:string, xs:string)? expected as value for serialization parameter '"+use_character_maps_key+"'.");
			}
		}
		// The version default depends on the method: "5.0" for html and "1.0" for everything else.
		// The default is stored even when the key is absent.
		if ("html".equals(theMethod))
			parseStringOption(theOptions, pSerialization, version_key, Options.version, "5.0", false);
		else
			parseStringOption(theOptions, pSerialization, version_key, Options.version, "1.0", false);
		// The indent width is kept as the integer's string form; an empty sequence leaves the
		// option unset.
		if (pSerialization.contains(mox_indent_spaces_key)) {
			XdmSequence theValue = pSerialization.get(mox_indent_spaces_key);
			if (!theValue.isEmpty()) {
				XdmItem theItem = theValue.first();
				if (theItem instanceof XS_Integer && theValue.size() == 1)
					theOptions.put(Options.mox_indent_spaces, theItem.getStringValue());
				else 
					throw new XPathException(ExceptionCode.XPTY0004, "xs:integer? expected as value for serialization parameter 'mox:indent-spaces'.");
			}
		}
		parseBooleanOption(theOptions, pSerialization, mox_indent_arrays_key, Options.mox_indent_arrays, "true", null);
		parseBooleanOption(theOptions, pSerialization, mox_write_dtd_subset_key, Options.mox_write_dtd_subset, "false", null);
		parseBooleanOption(theOptions, pSerialization, mox_sort_attributes_key, Options.mox_sort_attributes, "false", null);
		return theOptions;
	}
	
	private static String getMediaTypeForMethod(String pMethod) {
		if ("xml".equals(pMethod))
			return "application/xml";
		else if ("json".equals(pMethod))
			return "application/json";
		else if ("html".equals(pMethod))
			return "text/html";
		else if ("xhtml".equals(pMethod))
			return "text/html";
		else
			return "application/octet-stream";
	}

	/**
	 * Reads the serializer parameters from an XML document with a
	 * <code>&lt;serialization-parameters/&gt;</code> element.
	 * 
	 * @param pModel the Model containing the serialization parameters
	 * @return the serialization parameters
	 * @throws XPathException during parsing
	 */
	public static SerializerOptions parseSerializationParameters(ModelNode pModel) throws XPathException {
		SerializerOptions theOptions = new SerializerOptions();
		HashSet<QName> thePreviouslyDefined = new HashSet<>();

		// check for "namespace-less" or suspicious attributes (no serial params are allowed!)
		XdmItemIterator it = pModel.getAxis(NodeAxis.ATTRIBUTE).iterator();
		while (it.hasNext()) {
			QName theElem = ((ModelNode)it.next()).getNodeName().getValue();
			String theNS = theElem.getNamespaceURI();
			if ("".equals(theNS) || "http://www.w3.org/2010/xslt-xquery-serialization".equals(theNS)) {
				throw new XPathException(ExceptionCode.SEPM0017, "Illegal attribute'"+theElem.getLocalPart()+"' on '<serialization-parameters/>.");
			}
		}
		// check elements
		it = pModel.getAxis(NodeAxis.CHILD).iterator();
		while (it.hasNext()) {
			XdmItem theTest = it.next();
			// Only nodes are inspected; atomic values are skipped before the cast to ModelNode.
			if (!theTest.isValue()) {
				ModelNode m = (ModelNode)theTest;
				if (m.getNodeKind() == NodeKinds.ELEMENT) {
					QName thePelement = m.getNodeName().getValue();
					// Duplicates are detected by full QName, so this also covers elements in
					// foreign namespaces, which are otherwise ignored.
					if (thePreviouslyDefined.contains(thePelement))
						throw new XPathException(ExceptionCode.SEPM0019, "Duplicate element '"+thePelement.toString()+"' found in <serialization-parameters/>.");
					thePreviouslyDefined.add(thePelement);
					String theNS = thePelement.getNamespaceURI();
					String theLocalName;
					if (OUTPUT_NAMESPACE.equals(theNS)) {
						theLocalName = thePelement.getLocalPart();
						if ("use-character-maps".equals(theLocalName)) {
							setCharacterMap(m, theOptions.theCharacterMap);
						} else {
							String theValue = getAttributeSetting(m, "value");
							try {
								// The element's local name is mapped to the enum constant by
								// lowercasing and turning "-" into "_". For example,
								// "omit-xml-declaration" becomes omit_xml_declaration. An unknown
								// name makes valueOf throw IllegalArgumentException, reported here
								// as SEPM0017. XPathException from checkOption is not caught here
								// and passes through unchanged.
								Options thePossibleOption = Options.valueOf(theLocalName.toLowerCase().replaceAll("-", "_"));
								theOptions.put(thePossibleOption, checkOption(thePossibleOption, theValue));
							} catch (IllegalArgumentException e) {
								throw new XPathException(ExceptionCode.SEPM0017, "Unknown serializer option '"+theLocalName+"'.");
							}
						}
					} else if ("".equals(thePelement.getNamespaceURI())) {
						throw new XPathException(ExceptionCode.SEPM0017, "Illegal element '"+thePelement.toString()+"' in <serialization-paramaters/>.");
					}
				}
			}
		}
		// derive the media type from the method, if no media type is set
		String theMediaType = theOptions.get(Options.media_type);
		// The media type is derived only when none was given. Only in that case is a missing
		// method also pinned to "xml". Otherwise an unset method still reads as "xml" through the
		// defaults.
		if (theMediaType == null || "".equals(theMediaType)) {
			String theMethod = theOptions.get(Options.method);
			if (theMethod == null || "".equals(theMethod)) {
				theMethod = "xml";
				theOptions.put(Options.method, theMethod);
			}
			theMediaType = getMediaTypeForMethod(theMethod);
			theOptions.put(Options.media_type, theMediaType);
		}
		// the html method defaults to version 5.0, as in the map-based parser
		if ("html".equals(theOptions.get(Options.method)) && theOptions.theMap.get(Options.version) == null)
			theOptions.put(Options.version, "5.0");
		return theOptions;
	}

	/**
	 * Reads a value that might either be a QName or a string into the serialization parameters.
	 * For instance: 'method' or 'json-node-output-method'.
	 * 
	 * @param pOptions the <code>SerializerOptions</code> to write the result into
	 * @param pMap the current serialization parameter map
	 * @param pKey the type of option to be read
	 * @param pConfig the config for which we have to store it
	 * @param pDefault the default value, if none was set
	 * @throws XPathException
	 */
	public static void parseStringOrQNameMap(SerializerOptions pOptions, Map pMap, XS_AnyAtomicType pKey, Options pConfig, String pDefault) throws XPathException {
		if (pMap.contains(pKey)) {
			XdmSequence theValue = pMap.get(pKey);
			// An explicit empty sequence is treated the same as an absent key: the default is
			// stored.
			if (theValue.isEmpty()) {
				pOptions.put(pConfig, pDefault);
			} else {
				XdmItem theItem = theValue.first();
				// Exactly one xs:string or xs:QName is accepted. A string is stored verbatim, and
				// a QName is stored in Clark notation "{ns}local".
				if (!(theValue.size() == 1 && (theItem instanceof XS_String || theItem instanceof XS_QName)))
					throw new XPathException(ExceptionCode.XPTY0004, "union(xs:string, xs:QName)? expected as value for serialization parameter '"+pKey.getStringValue()+"'.");
				else {
					if (theItem instanceof XS_String)
						pOptions.put(pConfig, theItem.getStringValue());
					else
						pOptions.put(pConfig, ((XS_QName)theItem).getClarkName());
				}
			}
		} else 
			pOptions.put(pConfig, pDefault);
	}

	/**
	 * Reads a QName-set as map into the serialization paramters. Result is a pipe separated
	 * list of elements in Clark notation. For instance: 'cdata-section-elements'.
	 * 
	 * @param pOptions the serialization options
	 * @param pMap the current serialization parameter map
	 * @param pKey the type of option to be read
	 * @param pConfig the config for which we have to store it
	 * @throws XPathException
	 */
	public static void parseQNameMap(SerializerOptions pOptions, Map pMap, XS_AnyAtomicType pKey, Options pConfig) throws XPathException {
		if (pMap.contains(pKey)) {
			XdmSequence theValueTop = pMap.get(pKey);
			XdmItemIterator itTop = theValueTop.iterator();
			StringBuilder theResult = new StringBuilder();
			// Each QName item adds one "|{ns}local|" entry, the format that isCDATASection and
			// isSuppressIndentElement search.
			while (itTop.hasNext()) {
				XdmItem theItemTop = itTop.next();
				if (!(theItemTop instanceof Array)) {
					if (theItemTop instanceof XS_QName)
						theResult.append("|"+((XS_QName)theItemTop).getClarkName()+"|");
					else
						throw new XPathException(ExceptionCode.XPTY0004, "xs:qname* expected for serialization parameter '"+pKey+"'.");
				} else {
					Array array = (Array)theItemTop;
					// XDM arrays are indexed from 1, hence the 1..length bounds; empty members are
					// skipped.
					for (int i=1; i<=array.length(); i++) {
						XdmSequence theValue = array.getEntry(i);
						if (!theValue.isEmpty()) {
							if (!(theValue.first() instanceof XS_QName))
								throw new XPathException(ExceptionCode.XPTY0004, "xs:qname[] expected for serialization parameter '"+pKey+"'.");
							else {
								theResult.append("|"+(XS_QName)theValue.first()+"|");
							}
						}
					}
					break;
				}
			}
			// If no name was collected, nothing is stored, so the option stays null and the list
			// lookups return false.
			if (theResult.length()!=0)
				pOptions.put(pConfig, theResult.toString());
		}
	}
	
	/**
	 * Reads an <code>xs:string?</code>. For instance: 'doctype-public'
	 *  
	 * @param pOptions the serialization options
	 * @param pMap the map
	 * @param pKey the key to the item
	 * @param pConfig the config for which we have to store it
	 * @param pDefault the default value
	 * @param pDefaultIfNot if <code>true</code>, nothing is set if the <code>xs:string</code> is the empty string /<code>()</code>
	 * @throws XPathException
	 */
	public static void parseStringOption(SerializerOptions pOptions, Map pMap, XS_AnyAtomicType pKey, Options pConfig, String pDefault, boolean pDefaultIfNot) throws XPathException {
		if (pMap.contains(pKey)) {
			XdmSequence theValue = pMap.get(pKey);
			if (theValue.isEmpty()) {
				// pDefaultIfNot makes both an empty sequence and an empty string leave the option
				// untouched. Otherwise an empty string is stored as "" and an empty sequence
				// stores the default, if there is one.
				if (!pDefaultIfNot && pDefault != null)
					pOptions.put(pConfig, pDefault);
			} else if (theValue.size() == 1) {
				// A single item that is not yet xs:string goes through the function-call
				// conversion first. Anything that is still not an xs:string after that is
				// rejected.
				if (!SequenceType.STRING_ONE.matches(theValue)) {
					theValue = FunctionCall.convertParameters(theValue, SequenceType.STRING_ONE, 3.1F);
				}
				if (theValue.first() instanceof XS_String) {
					String theS = theValue.first().getStringValue();
					if (theS.length() == 0) {
						if (!pDefaultIfNot)
							pOptions.put(pConfig, "");
					} else {
						pOptions.put(pConfig, theS);
					}
				} else
					throw new XPathException(ExceptionCode.XPTY0004, "xs:string? expected for serialization parameter '"+pKey.getStringValue()+"'.");
			} else 
				throw new XPathException(ExceptionCode.XPTY0004, "xs:string? expected for serialization parameter '"+pKey.getStringValue()+"'.");
		} else if (pDefault != null)
			pOptions.put(pConfig, pDefault);
	}
	
	/**
	 * Reads in a standalone option.
	 * 
	 * @param pOptions the options
	 * @param pMap the current serialization parameter map
	 * @param pKey the key of the serialization parameter
	 * @param pConfig the config for which we have to store it
	 * @param pEmptyDefault the default value in case it is an empty sequence or not defined at all
	 * @param pDefault unused
	 * @throws XPathException 
	 */
	public static void parseStandAloneOption(SerializerOptions pOptions, Map pMap, XS_AnyAtomicType pKey, Options pConfig, String pEmptyDefault, String pDefault) throws XPathException {
		if (pMap.contains(pKey)) {
			XdmSequence theValue = pMap.get(pKey);
			if (theValue.isEmpty()) {
				if (pEmptyDefault != null)
					pOptions.put(pConfig, pEmptyDefault);	// default if it is defined explicitly => defined as empty sequence
			} else if (theValue.size() == 1) {
				String theStringS = "";
				// String values are compared case-sensitively. Only "true", "1", "false", "0" and
				// "omit" are accepted, and they are normalised to "true", "false" or "omit".
				if (theValue.first() instanceof XS_String)
					theStringS = theValue.first().getStringValue();
				else if (theValue.first() instanceof XS_Boolean) {
					if (((XS_Boolean)theValue.first()).getBooleanValue())
						pOptions.put(pConfig, "true");
					else
						pOptions.put(pConfig, "false");
					return;
				} else 
					return;
				if ("true".equals(theStringS) || "1".equals(theStringS)) 
					pOptions.put(pConfig, "true");
				else if ("false".equals(theStringS) || "0".equals(theStringS))
					pOptions.put(pConfig, "false");
				else if ("omit".equals(theStringS))
					pOptions.put(pConfig, "omit");
				else 
					throw new XPathException(ExceptionCode.XPTY0004, "Either boolean or 'omit' expected for serialization parameter '"+pKey.getStringValue()+"'.");
			} else 
				throw new XPathException(ExceptionCode.XPTY0004, "xs:string? or xs:boolean? expected for serialization parameter '"+pKey.getStringValue()+"'.");
		} else // default condition
			pOptions.put(pConfig, pEmptyDefault);
	}

	
	/**
	 * Reads an <code>xs:boolean?</code>. For instance: 'byte-order-mark'
	 *  
	 * @param pOptions the options
	 * @param pMap the current serialization parameter map
	 * @param pKey the key of the serialization parameter
	 * @param pConfig the config for which we have to store it
	 * @param pDefault the default value
	 * @param pDefaultIfEmpty the default value in case it is the empty sequence
	 * 
	 * @throws XPathException 
	 */
	public static void parseBooleanOption(SerializerOptions pOptions, Map pMap, XS_AnyAtomicType pKey, Options pConfig, String pDefault, String pDefaultIfEmpty) throws XPathException {
		if (pMap.contains(pKey)) {
			XdmSequence theValue = pMap.get(pKey);
			if (theValue.isEmpty()) {
				// An empty sequence takes pDefaultIfEmpty if one is given, else pDefault. Every
				// caller in this class passes null, so both cases store pDefault.
				if (pDefaultIfEmpty != null)
					pOptions.put(pConfig, pDefaultIfEmpty);	// default if it is defined explicitly => defined as empty sequence
				else
					pOptions.put(pConfig, pDefault);
			} else if (theValue.size() == 1) {
				// A value that is not yet xs:boolean is converted first; the result is checked
				// again because conversion may still fail to produce one.
				if (!SequenceType.BOOLEAN_ONE.matches(theValue)) 
					theValue = FunctionCall.convertParameters(theValue, SequenceType.BOOLEAN_ONE, 3.1F);
				if (SequenceType.BOOLEAN_ONE.matches(theValue)) {
					if (((XS_Boolean)theValue.first()).getBooleanValue()) 
						pOptions.put(pConfig, "true");
					else
						pOptions.put(pConfig, "false");
				} else 
					throw new XPathException(ExceptionCode.XPTY0004, "Boolean value expected for serialization parameter '"+pKey.getStringValue()+"'.");
			} else 
				throw new XPathException(ExceptionCode.XPTY0004, "xs:boolean? expected for serialization parameter '"+pKey.getStringValue()+"'.");
		} else 
			pOptions.put(pConfig, pDefault);	
	}
	
	/**
	 * Reads the information of a character map and stores it in the <code>HashMap</code> as key/value pair.
	 * 
	 * @param pParent the element above
	 * @param pMap the map to store the results
	 * @throws XPathException 
	 */
	private static void setCharacterMap(ModelNode pParent, HashMap<String, String> pMap) throws XPathException {
		// check for "namespace-less" attributes (they are not allowed!)
		XdmItemIterator it = pParent.getAxis(NodeAxis.ATTRIBUTE).iterator();
		while (it.hasNext()) {
			QName theElem = ((ModelNode)it.next()).getNodeName().getValue();
			String theNS = theElem.getNamespaceURI();
			// The same attribute rule as on serialization-parameters applies: no-namespace and
			// serialization-namespace attributes are errors.
			if ("".equals(theNS) || "http://www.w3.org/2010/xslt-xquery-serialization".equals(theNS)) {	// attributes on <use-character-maps>
				throw new XPathException(ExceptionCode.SEPM0017, "Illegal attribute '"+theElem.toString()+"' on element '<use-character-maps/>'.");
			}
		}

		// check elements
		it = pParent.getAxis(NodeAxis.CHILD).iterator();
		while (it.hasNext()) {
			ModelNode m = (ModelNode)it.next();
			if (m.getNodeKind() == NodeKinds.ELEMENT) {
				QName thePelement = m.getNodeName().getValue();
				String theNS = thePelement.getNamespaceURI();
				String theLocalName;
				if (OUTPUT_NAMESPACE.equals(theNS)) {
					theLocalName = thePelement.getLocalPart();
					if (!theLocalName.equals("character-map"))
						throw new XPathException(ExceptionCode.SEPM0017, "Illegal element '"+thePelement.toString()+"' in element '<use-character-maps/>'.");
					String theChar = null, theString = null;
					// read attributes
					XdmItemIterator it2 = m.getAxis(NodeAxis.ATTRIBUTE).iterator();
					while (it2.hasNext()) {
						ModelNode theA = (ModelNode)it2.next();
						QName theAElem = theA.getNodeName().getValue();
						String theANS = theAElem.getNamespaceURI();
						String theALocalName;
						// Only no-namespace or serialization-namespace attributes are read here;
						// attributes in other namespaces are ignored.
						if ("".equals(theANS) || "http://www.w3.org/2010/xslt-xquery-serialization".equals(theANS)) {	// attributes on <character-map>
							theALocalName = theAElem.getLocalPart();
							if (theALocalName.equals("character"))
								theChar = theA.getStringValue();
							else if (theALocalName.equals("map-string"))
								theString = theA.getStringValue();
							else
								throw new XPathException(ExceptionCode.SEPM0017, "Illegal attribute '"+theAElem.toString()+"' on element <character-amp/>.");
						}
					}
					if (theChar == null)
						throw new XPathException(ExceptionCode.SEPM0017, "Missing attribute 'character' on element <character-map/>.");
					if (theString == null)
						throw new XPathException(ExceptionCode.SEPM0017, "Missing attribute 'map-string' on element <character-map/>.");
					// Length is counted in Java chars, matching the single-char key used by
					// getCharacterReplacement.
					if (theChar.length() != 1)
						throw new XPathException(ExceptionCode.SEPM0017, "Value of attribute 'character' must be one character, but is '"+theChar+"'.");
					// Each character may be mapped only once; a second mapping is SEPM0018.
					if (!pMap.containsKey(theChar))
						pMap.put(theChar, theString);
					else
						throw new XPathException(ExceptionCode.SEPM0018, "Double value for '"+theChar+"' found in <use-character-map/>.");
				}
			}
		}
	}
	
	private static String getAttributeSetting(ModelNode pParent, String pAttribute) throws XPathException {
		// only the requested attribute is allowed without namespace
		XdmItemIterator it = pParent.getAxis(NodeAxis.ATTRIBUTE).iterator();
		String theValue = null;
		while (it.hasNext()) {
			ModelNode theA = (ModelNode)it.next();
			QName theElem = theA.getNodeName().getValue();
			// Only the named attribute is allowed without a namespace. Namespaced attributes are
			// ignored, and a missing value attribute is an error.
			if ("".equals(theElem.getNamespaceURI())) {
				if (theElem.getLocalPart().equals(pAttribute))
					theValue = theA.getStringValue();
				else
					throw new XPathException(ExceptionCode.SEPM0017, "Illegal attribute '"+theElem.getLocalPart()+"' on serializer option '"+pParent.getNodeName().getValue().getLocalPart()+"'.");
			}
		}
		if (theValue == null)
			throw new XPathException(ExceptionCode.SEPM0017, "Missing attribute 'value' on serializer option '"+pParent.getNodeName().getValue().getLocalPart()+"'.");
		return theValue;
	}
	
	/**
	 * Options not listed in either branch are stored verbatim, without validation.
	 */
	private static String checkOption(Options pKey, String pValue) throws XPathException {
		if (pKey == Options.allow_duplicate_names || pKey == Options.byte_order_mark || pKey == Options.escape_uri_attributes || 
				pKey == Options.include_content_type || pKey == Options.indent || pKey == Options.omit_xml_declaration || 
				pKey == Options.undeclare_prefixes ) {
			// Boolean options from the XML form accept "yes"/"no" in any case and with surrounding
			// blanks. They are stored as "true"/"false" because isTrue() recognises only "true"
			// and "1".
			String theS = pValue.trim().toLowerCase();
			if (theS.equals("yes"))
				return "true";
			else if (theS.equals("no"))
				return "false";
			else throw new XPathException(ExceptionCode.SEPM0017, "Illegal value for serializer option '"+pKey.toString()+"': 'yes'/'no' expected, but found: '"+pValue+"'.");
		} else if (pKey == Options.standalone) {
			String theS = pValue.trim().toLowerCase();
			if (theS.equals("yes"))
				return "true";
			else if (theS.equals("no"))
				return "false";
			else if (theS.equals("omit"))
				return theS;
			else throw new XPathException(ExceptionCode.SEPM0017, "Illegal value for serializer option 'standalone': 'yes'/'no'/'omit'"
					+ " expected, but found: '"+pValue+"'.");
		} else 
			return pValue;
	}
}
