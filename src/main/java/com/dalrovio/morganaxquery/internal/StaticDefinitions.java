/*
 * Holds the compiler's fixed lookup tables and the checks built on them: schema type local names
 * to data-model classes, axis names to axes, node-test names to node kinds, plus one shared
 * function library. A static initializer fills all four once when the class loads, and the public
 * static methods only read them afterwards. Type lookups go through classForQName, which filters
 * on the XML Schema namespace before classForName looks up the local part. getNodekind feeds
 * isReservedFunctionName, so its version rule on node kinds also decides which function names are
 * reserved.
 */
package com.dalrovio.morganaxquery.internal;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnySimpleType;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Byte;
import com.dalrovio.morganaxdm.XS_Date;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Duration;
import com.dalrovio.morganaxdm.XS_ENTITIES;
import com.dalrovio.morganaxdm.XS_ENTITY;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XS_ID;
import com.dalrovio.morganaxdm.XS_IDREF;
import com.dalrovio.morganaxdm.XS_IDREFS;
import com.dalrovio.morganaxdm.XS_Int;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Long;
import com.dalrovio.morganaxdm.XS_NCName;
import com.dalrovio.morganaxdm.XS_NMTOKEN;
import com.dalrovio.morganaxdm.XS_NMTOKENS;
import com.dalrovio.morganaxdm.XS_NOTATION;
import com.dalrovio.morganaxdm.XS_Name;
import com.dalrovio.morganaxdm.XS_NormalizedString;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_Short;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XS_Token;
import com.dalrovio.morganaxdm.XS_Untyped;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XS_gDay;
import com.dalrovio.morganaxdm.XS_gMonth;
import com.dalrovio.morganaxdm.XS_gMonthDay;
import com.dalrovio.morganaxdm.XS_gYear;
import com.dalrovio.morganaxdm.XS_gYearMonth;
import com.dalrovio.morganaxdm.XS_hexBinary;
import com.dalrovio.morganaxdm.XS_language;
import com.dalrovio.morganaxdm.XS_negativeInteger;
import com.dalrovio.morganaxdm.XS_nonNegativeInteger;
import com.dalrovio.morganaxdm.XS_nonPositiveInteger;
import com.dalrovio.morganaxdm.XS_positiveInteger;
import com.dalrovio.morganaxdm.XS_unsignedByte;
import com.dalrovio.morganaxdm.XS_unsignedInt;
import com.dalrovio.morganaxdm.XS_unsignedLong;
import com.dalrovio.morganaxdm.XS_unsignedShort;
import com.dalrovio.morganaxdm.XS_yearMonthDuration;
import com.dalrovio.morganaxpath.functions.StandardFunctionLibrary;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxquery.CompilerCommons.CompilerMode;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.HashMap;

import javax.xml.namespace.QName;

public final class StaticDefinitions {

	public static final String theVersion = "MorganaXQuery - 0.8";

	public static final String XMLNamespace = "http://www.w3.org/XML/1998/namespace";
	public static final String XMLNSNamespace = "http://www.w3.org/2000/xmlns/";
	public static final String XMLSchemaNamespace = "http://www.w3.org/2001/XMLSchema";
	public static final String XMLSchemaInstanceNamespace = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XQueryLocalFunctionsNamespace = "http://www.w3.org/2005/xquery-local-functions";
	public static final String XQueryErrorNamespace = "http://www.w3.org/2005/xqt-errors";

	public static final String XPathFunctionsNamespace = "http://www.w3.org/2005/xpath-functions";
	public static final String MapFunctionsNamespace = "http://www.w3.org/2005/xpath-functions/map";
	public static final String ArrayFunctionsNamespace = "http://www.w3.org/2005/xpath-functions/array";
	public static final String MathFunctionsNamespace = "http://www.w3.org/2005/xpath-functions/math";

	public static final String XQueryErrorPrefix = "err";

	/**
	 * Package names of the function implementations; the static block pairs each with a namespace,
	 * a prefix string and a version number.
	 */
	public static final String STANDARD_FUNCTION_LIBRARY = "com.dalrovio.morganaxpath.functions.xpath";
	public static final String STANDARD_FUNCTION_LIBRARY30 = "com.dalrovio.morganaxpath.functions.xpath30";
	public static final String STANDARD_FUNCTION_LIBRARY31 = "com.dalrovio.morganaxpath.functions.xpath31";
	public static final String STANDARD_FUNCTION_LIBRARY40 = "com.dalrovio.morganaxpath.functions.xpath40";
	public static final String MATH_FUNCTION_LIBRARY = "com.dalrovio.morganaxpath.functions.xpath.math";
	public static final String MAP_FUNCTION_LIBRARY = "com.dalrovio.morganaxpath.functions.xpath.map";
	public static final String MAP_FUNCTION_LIBRARY40 = "com.dalrovio.morganaxpath.functions.xpath.map40";
	public static final String ARRAY_FUNCTION_LIBRARY = "com.dalrovio.morganaxpath.functions.xpath.array";

	/**
	 * Keyed by local name only, so classForName alone accepts a bare name such as "int"; the
	 * namespace check lives in classForQName. Initialized at its declaration, so it exists before
	 * the static block fills it.
	 */
	private static final HashMap<String, Class<? extends XS_AnyType>> qnameToTypeMap = new HashMap<String, Class<? extends XS_AnyType>>();

	private static final StandardFunctionLibrary standardFunctionLibrary;
	private static final HashMap<String, NodeAxis> axisMap;
	private static final HashMap<String, NodeKinds> nodekindMap;

	static {
		// Each key is a local name from the XML Schema namespace mapped to its data-model class; a
		// name missing here makes the lookups return null rather than fail.
		qnameToTypeMap.put("numeric", XS_Numeric.class);
		qnameToTypeMap.put("boolean", XS_Boolean.class);
		qnameToTypeMap.put("decimal", XS_Decimal.class);
		qnameToTypeMap.put("double", XS_Double.class);
		qnameToTypeMap.put("float", XS_Float.class);
		qnameToTypeMap.put("integer", XS_Integer.class);
		qnameToTypeMap.put("nonNegativeInteger", XS_nonNegativeInteger.class);
		qnameToTypeMap.put("positiveInteger", XS_positiveInteger.class);
		qnameToTypeMap.put("unsignedLong", XS_unsignedLong.class);
		qnameToTypeMap.put("unsignedInt", XS_unsignedInt.class);
		qnameToTypeMap.put("unsignedShort", XS_unsignedShort.class);
		qnameToTypeMap.put("unsignedByte", XS_unsignedByte.class);
		qnameToTypeMap.put("nonPositiveInteger", XS_nonPositiveInteger.class);
		qnameToTypeMap.put("negativeInteger", XS_negativeInteger.class);
		qnameToTypeMap.put("long", XS_Long.class);
		qnameToTypeMap.put("int", XS_Int.class);
		qnameToTypeMap.put("short", XS_Short.class);
		qnameToTypeMap.put("byte", XS_Byte.class);
		qnameToTypeMap.put("string", XS_String.class);
		qnameToTypeMap.put("QName", XS_QName.class);
		qnameToTypeMap.put("untypedAtomic", XS_UntypedAtomic.class);
		qnameToTypeMap.put("untyped", XS_Untyped.class);
		qnameToTypeMap.put("anyAtomicType", XS_AnyAtomicType.class);
		qnameToTypeMap.put("anyType", XS_AnyType.class);
		qnameToTypeMap.put("anyURI", XS_AnyURI.class);
		qnameToTypeMap.put("Name", XS_Name.class);
		qnameToTypeMap.put("normalizedString", XS_NormalizedString.class);
		qnameToTypeMap.put("token", XS_Token.class);
		qnameToTypeMap.put("language", XS_language.class);
		qnameToTypeMap.put("NMTOKEN", XS_NMTOKEN.class);
		qnameToTypeMap.put("NMTOKENS", XS_NMTOKENS.class);
		qnameToTypeMap.put("NCName", XS_NCName.class);
		qnameToTypeMap.put("ID", XS_ID.class);
		qnameToTypeMap.put("IDREF", XS_IDREF.class);
		qnameToTypeMap.put("IDREFS", XS_IDREFS.class);
		qnameToTypeMap.put("ENTITY", XS_ENTITY.class);
		qnameToTypeMap.put("ENTITIES", XS_ENTITIES.class);
		qnameToTypeMap.put("time", XS_Time.class);
		qnameToTypeMap.put("date", XS_Date.class);
		qnameToTypeMap.put("dateTime", XS_DateTime.class);
		qnameToTypeMap.put("gDay", XS_gDay.class);
		qnameToTypeMap.put("gMonth", XS_gMonth.class);
		qnameToTypeMap.put("gYear", XS_gYear.class);
		qnameToTypeMap.put("gMonthDay", XS_gMonthDay.class);
		qnameToTypeMap.put("gYearMonth", XS_gYearMonth.class);
		qnameToTypeMap.put("duration", XS_Duration.class);
		qnameToTypeMap.put("yearMonthDuration", XS_yearMonthDuration.class);
		qnameToTypeMap.put("dayTimeDuration", XS_dayTimeDuration.class);
		qnameToTypeMap.put("hexBinary", XS_hexBinary.class);
		qnameToTypeMap.put("NOTATION", XS_NOTATION.class);
		qnameToTypeMap.put("base64Binary", XS_base64Binary.class);
		qnameToTypeMap.put("anySimpleType", XS_AnySimpleType.class);

		// The fn namespace gets four packages, at versions 1.0, 3.0, 3.1 and 4.0, all with the
		// prefix "FN_"; the map namespace gets two, at 3.1 and 4.0. getFunction later passes the
		// caller's version along with the namespace and name, so the library receives the version
		// to choose among these registrations.
		standardFunctionLibrary = new StandardFunctionLibrary();
		standardFunctionLibrary.registerFunctionLibrary(XPathFunctionsNamespace, STANDARD_FUNCTION_LIBRARY, "FN_", 1.0f);
		standardFunctionLibrary.registerFunctionLibrary(XPathFunctionsNamespace, STANDARD_FUNCTION_LIBRARY30, "FN_", 3.0f);
		standardFunctionLibrary.registerFunctionLibrary(XPathFunctionsNamespace, STANDARD_FUNCTION_LIBRARY31, "FN_", 3.1f);

		standardFunctionLibrary.registerFunctionLibrary(MathFunctionsNamespace, MATH_FUNCTION_LIBRARY, "MATH_", 3.0f);
		standardFunctionLibrary.registerFunctionLibrary(MapFunctionsNamespace, MAP_FUNCTION_LIBRARY, "MAP_", 3.1f);
		standardFunctionLibrary.registerFunctionLibrary(ArrayFunctionsNamespace, ARRAY_FUNCTION_LIBRARY, "ARRAY_", 3.1f);

		// The 4.0 packages reuse the same namespaces and prefixes as the earlier fn and map
		// registrations.
		standardFunctionLibrary.registerFunctionLibrary(XPathFunctionsNamespace, STANDARD_FUNCTION_LIBRARY40, "FN_", 4.0f);
		standardFunctionLibrary.registerFunctionLibrary(MapFunctionsNamespace, MAP_FUNCTION_LIBRARY40, "MAP_", 4.0f);

		// Axis names as written in a path step, hyphenated forms included; a name not listed, such
		// as a misspelled axis, makes getAxis return null.
		axisMap = new HashMap<String, NodeAxis>();
		axisMap.put("child", NodeAxis.CHILD);
		axisMap.put("descendant", NodeAxis.DESCENDANT);
		axisMap.put("attribute", NodeAxis.ATTRIBUTE);
		axisMap.put("self", NodeAxis.SELF);
		axisMap.put("descendant-or-self", NodeAxis.DESCENDANT_OR_SELF);
		axisMap.put("self", NodeAxis.SELF);
		axisMap.put("following-sibling", NodeAxis.FOLLOWING_SIBLING);
		axisMap.put("following", NodeAxis.FOLLOWING);
		axisMap.put("namespace", NodeAxis.NAMESPACE);
		axisMap.put("parent", NodeAxis.PARENT);
		axisMap.put("ancestor", NodeAxis.ANCESTOR);
		axisMap.put("preceding-sibling", NodeAxis.PRECEDING_SIBLING);
		axisMap.put("preceding", NodeAxis.PRECEDING);
		axisMap.put("ancestor-or-self", NodeAxis.ANCESTOR_OR_SELF);

		// "namespace-node" maps to NAMESPACE, which getNodekind withholds in older language
		// versions.
		nodekindMap = new HashMap<String, NodeKinds>();
		nodekindMap.put("attribute", NodeKinds.ATTRIBUTE);
		nodekindMap.put("comment", NodeKinds.COMMENT);
		nodekindMap.put("document-node", NodeKinds.DOCUMENT_NODE);
		nodekindMap.put("element", NodeKinds.ELEMENT);
		nodekindMap.put("node", NodeKinds.NODE);
		nodekindMap.put("processing-instruction", NodeKinds.PROCESSING_INSTRUCTION);
		nodekindMap.put("schema-attribute", NodeKinds.SCHEMA_ATTRIBUTE);
		nodekindMap.put("schema-element", NodeKinds.SCHEMA_ELEMENT);
		nodekindMap.put("text", NodeKinds.TEXT);
		nodekindMap.put("namespace-node", NodeKinds.NAMESPACE);
	}

	/**
	 * The fn namespace counts at every version; math needs 3.0 or higher, map and array need 3.1
	 * or higher. Example: version 3.0 with the map namespace gives false, while 3.1 gives true.
	 */
	public static boolean isDeclaredFunctionNamespace(String namespace, float version) {
		return XPathFunctionsNamespace.equals(namespace)
				|| (version >= 3.0f && MathFunctionsNamespace.equals(namespace))
				|| (version >= 3.1f && (MapFunctionsNamespace.equals(namespace) || ArrayFunctionsNamespace.equals(namespace)));
	}

	/**
	 * Returns null for an unknown name; no namespace is checked here.
	 */
	public static Class<? extends XS_AnyType> classForName(String localName) {
		return qnameToTypeMap.get(localName);
	}

	public static Class<? extends XS_AnyType> classForQName(QName qname) {
		// Any name outside the XML Schema namespace, including one with no namespace, returns null
		// before its local part is looked up. The qname must not be null, since its namespace is
		// read directly.
		if (!XMLSchemaNamespace.equals(qname.getNamespaceURI())) {
			return null;
		}
		return classForName(qname.getLocalPart());
	}

	/**
	 * Returns null whenever classForQName does; otherwise the class goes through asSubclass
	 * against XS_AnyType before it is returned.
	 */
	public static Class<? extends XS_AnyType> atomicClassForQName(QName qname) {
		try {
			Class<?> typeClass = classForQName(qname);
			if (typeClass == null) {
				return null;
			}
			return typeClass.asSubclass(XS_AnyType.class);
		} catch (ClassCastException e) {
			return null;
		}
	}

	/**
	 * Delegates to the shared library with the caller's version; an XPathException from the
	 * library passes through unchanged.
	 */
	public static XPathFunction getFunction(String uri, String localName, float version) throws XPathException {
		return standardFunctionLibrary.getFunction(uri, localName, version);
	}

	/**
	 * Null for a name that is not a known axis.
	 */
	public static NodeAxis getAxis(String localName) {
		return axisMap.get(localName);
	}

	/**
	 * Looks the name up first, then withholds NAMESPACE in old versions: in query mode only when
	 * the XQuery version is exactly 1.0, in other modes when the XPath version is below 3.0.
	 * Example: XPath 2.0 outside query mode turns "namespace-node" into null, while "element"
	 * still gives ELEMENT. Unknown names give null, and con must not be null because a version is
	 * read in both branches.
	 */
	public static final NodeKinds getNodekind(String localName, CompilerMode mode, XQueryConfiguration con) {
		NodeKinds nodeKind = nodekindMap.get(localName);
		if (mode == CompilerMode.QUERY_MODE) {
			if (con.getXQueryVersion() == 1.0f && nodeKind == NodeKinds.NAMESPACE) {
				return null;
			}
			return nodeKind;
		} else {
			if (con.getXPathVersion() < 3.0f && nodeKind == NodeKinds.NAMESPACE) {
				return null;
			}
			return nodeKind;
		}
	}

	/**
	 * True marks a local name that can't be used as a function name in the given mode and
	 * configured versions.
	 */
	public static final boolean isReservedFunctionName(String localName, CompilerMode mode, XQueryConfiguration con) {

		/* Node kinds. */
		if (getNodekind(localName, mode, con) != null) {
			return true;
		}

		/* Names reserved in every version. */
		if ("empty-sequence".equals(localName)
				|| "if".equals(localName)
				|| "item".equals(localName)
				|| "typeswitch".equals(localName)) {
			return true;
		}
		// Reserved in query mode with XQuery above 1.0, or in any mode with XPath above 2.0.
		// Example: query mode with XQuery 1.0 and XPath 2.0 leaves "switch" free, but XPath 3.0
		// reserves it in either mode.
		if (((mode == CompilerMode.QUERY_MODE && con.getXQueryVersion() > 1.0f)
				|| (con.getXPathVersion() > 2.0f))
				&& ("function".equals(localName)
						|| "switch".equals(localName))) {
			return true;
		}
		// Same pattern one step later: "map" and "array" need XQuery above 3.0 in query mode, or
		// XPath above 3.0; with XPath 3.1 both are reserved.
		if (((mode == CompilerMode.QUERY_MODE && con.getXQueryVersion() > 3.0f)
				|| (con.getXPathVersion() > 3.0f))
				&& ("map".equals(localName)
						|| "array".equals(localName))) {
			return true;
		}

		return false;
	}

	/**
	 * True for parent, ancestor, ancestor-or-self, preceding and preceding-sibling; every other
	 * axis gives false, as does null.
	 */
	public static final boolean isReverseAxis(NodeAxis axis) {
		return axis == NodeAxis.PARENT
				|| axis == NodeAxis.ANCESTOR
				|| axis == NodeAxis.ANCESTOR_OR_SELF
				|| axis == NodeAxis.PRECEDING
				|| axis == NodeAxis.PRECEDING_SIBLING;
	}
}
