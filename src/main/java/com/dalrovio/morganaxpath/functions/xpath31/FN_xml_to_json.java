/*
 * Implements fn:xml-to-json: an element in the XPath functions namespace, or a document whose only
 * child is such an element, is turned into a JSON string, and an empty argument gives an empty
 * sequence. call picks the root element and hands it to convertXMLtoJSON, which runs checkElement
 * on each element before writing its JSON form into one shared StringBuilder, recursing into array
 * and map children. checkElement validates element names, attributes, text content, number and
 * boolean forms, escape sequences and key uniqueness, raising FOJS0006 or FOJS0007 on the first
 * rule broken. convertText does the character escaping for both string values and keys, and
 * normalizeKey reuses it so that differently escaped keys compare equal.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class FN_xml_to_json implements XPathFunction {

	/**
	 * Attribute names in no namespace, looked up through getAttribute.
	 */
	final static XS_QName KeyAttribute = new XS_QName(new QName("key"));
	final static XS_QName EscapedAttribute = new XS_QName(new QName("escaped"));
	final static XS_QName EscapedKeyAttribute = new XS_QName(new QName("escaped-key"));
	/**
	 * xml:space is in the XML namespace, so checkAttributes, which only restricts no-namespace and
	 * functions-namespace attributes, lets it through for getPreserveXMLSpace to read.
	 */
	final static XS_QName XMLSpace = new XS_QName(new QName("http://www.w3.org/XML/1998/namespace", "space"));
	/**
	 * Key of the options-map entry read by call in the two-argument form.
	 */
	final static XS_String JSONLabel_Indent = new XS_String("indent");

	/**
	 * Local names of the six element kinds in the functions namespace; checkElement rejects any
	 * other local name.
	 */
	final static String NullElementName = "null";
	final static String BooleanElementName = "boolean";
	final static String NumberElementName = "number";
	final static String StringElementName = "string";
	final static String ArrayElementName = "array";
	/**
	 * Canonical boolean spellings, compared against XS_Boolean string values and written as JSON
	 * literals.
	 */
	final static String ConstTrue = "true";
	final static String ConstFalse = "false";
	final static String MapElementName = "map";


	private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "xml-to-json");
	/**
	 * The first argument is an optional node and the second an options map; acceptsArity lets the
	 * map be left out.
	 */
	private static final SequenceType[] ParType = { SequenceType.NODE_ZERO_OR_ONE, SequenceType.ANY_MAP, };

	public FN_xml_to_json() {
		super();
	}

	@Override
	public QName getName() {
		return TheName;
	}

	@Override
	public boolean acceptsArity(int i, float version) {
		return (i == 1) || (i == 2);
	}

	@Override
	public boolean dependsOnContextItem(int i, float version) {
		// The node is always passed as an argument, so the context item is never consulted.
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> params) {
		// An empty first argument gives an empty sequence, otherwise a single string.
		return SequenceType.STRING_ZERO_OR_ONE;
	}

	@Override
	public XdmSequence call(final List<XdmSequence> params, final DynamicXQueryContext context) throws XPathException {
		XdmSequence ir = params.get(0);
		boolean idt = false;
		// The options map is only read when it was supplied; without it the flag stays false.
		if (params.size() == 2) {
			idt = FN_parse_json.getBooleanValue((Map)params.get(1).first(), JSONLabel_Indent, false);
		}

		// An empty first argument returns before any node is inspected.
		if (ir.isEmpty()) {
			return EmptySequence.EmptySequence;
		}
		ModelNode node = (ModelNode)ir.first();
		NodeKinds kind = node.getNodeKind();
		ModelNode element = node;
		// A document node must wrap exactly one element child, as getChildElement enforces;
		// element nodes are used directly and all other node kinds are rejected.
		if (kind == NodeKinds.DOCUMENT_NODE) {
			element = getChildElement(node);
		}
		else if (kind != NodeKinds.ELEMENT) {
				throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
		}

		final StringBuilder sb = new StringBuilder();
		// The root is written without a key and starts with xml:space not preserved; all output
		// goes into this one builder.
		convertXMLtoJSON(sb, element, idt, false, false);

		return new XS_String(sb.toString());
	}

	/**
	 * Writes the JSON text for one element into sb. checkElement runs first, so a malformed
	 * subtree throws before this element's text is appended; earlier output may remain in sb, but
	 * call discards the builder on a throw. withKey is true only for map entries, and
	 * preserveXMLSpace is the inherited xml:space state passed on to children.
	 */
	public static void convertXMLtoJSON(final StringBuilder sb, final ModelNode node, final boolean indent, final boolean withKey, final boolean preserveXMLSpace) throws XPathException {
		checkElement(node);

		final QName name = node.getNodeName().getValue();
		if (name == null || !"http://www.w3.org/2005/xpath-functions".equals(name.getNamespaceURI())) {
			throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
		}
		final String elemName = name.getLocalPart();
		// Absent escaped-key yields false. Otherwise only a trimmed "true" or "1" yields true.
		final boolean escaped = getEscapedKeys(node);
		// getKey returns the first attribute whose local name is key; for key a"b with no
		// escaped-key, the prefix "a\"b": is written before the value.
		if (withKey) {
			String key = getKey(node);
			if (key != null) {
				append(sb, "\"" + convertText(key, escaped) + "\":");
			}
		}
		if (NullElementName.equals(elemName)) {
			append(sb, "null");
		}
		else if (BooleanElementName.equals(elemName)) {
			// Trimmed, lowercased text is parsed as xs:boolean, and only a string value of true or
			// false is written. An element with no children throws inside getTextChildren, because
			// the text is not optional here.
			final String str = getTextChildren(node, false, true).toLowerCase();
			XS_Boolean bln = XS_Boolean.makeXS_Boolean(str);
			String sval = bln.getStringValue();
			if (ConstTrue.equals(sval)) {
				append(sb, ConstTrue);
			}
			else if (ConstFalse.equals(sval)) {
				append(sb, ConstFalse);
			}
			else {
				throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
			}
		}
		else if (NumberElementName.equals(elemName)) {
			// Parse failures are rethrown as FOJS0006 so that one error code covers all bad
			// content; the written value is the xs:double string form, not the source text.
			try {
				final String str = getTextChildren(node, false, true);
				final XS_Double sv = XS_Double.makeXS_Double(str);
				append(sb, sv.getStringValue());
			} catch(XPathException e) {
				throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
			}
		}
		else if (StringElementName.equals(elemName)) {
			// Only an escaped attribute whose trimmed value is true or 1 keeps backslash escapes
			// from the source; otherwise every backslash is escaped itself.
			boolean isEscaped = false;
			final ModelNode attr = node.getAttribute(EscapedAttribute);
			if (attr != null) {
				final String str = attr.getStringValue().trim();
				isEscaped = ConstTrue.equals(str) || "1".equals(str);
			}
			// The text is optional and untrimmed, so <string/> gives "" and surrounding spaces are
			// kept.
			final String sval = getTextChildren(node, true, false);
			append(sb, "\"" + convertText(sval, isEscaped) + "\"");
		}
		else if (ArrayElementName.equals(elemName)) {
			// An element's own xml:space wins; without one, the parent's setting is inherited.
			final boolean space = getPreserveXMLSpace(node, preserveXMLSpace);
			append(sb, "[");
			// All children are walked, not only elements, so checkChild can reject non-whitespace
			// text between members.
			XdmSequence seq = node.getAxis(NodeAxis.CHILD);
			// A comma goes before every member except the first; three element children separated
			// by whitespace text give [a,b,c].
			boolean iscomma = false;
			for(int i = 1; i <= seq.size(); i++) {
				final ModelNode el = (ModelNode)seq.get(i);
				NodeKinds type = el.getNodeKind();
				if (type == NodeKinds.ELEMENT) {
					if (iscomma) {
						append(sb, ",");
					}
					else {
						iscomma = true;
					}
					// Array members are written without keys, even if they carry a key attribute.
					convertXMLtoJSON(sb, el, indent, false, space);
				}
				else {
					checkChild(el, type);
				}
			}
			append(sb, "]");

		}
		else if (MapElementName.equals(elemName)) {
			final boolean space = getPreserveXMLSpace(node, preserveXMLSpace);
			append(sb, "{");
			// Only element children are selected here, and the comma test against seq.size()
			// relies on that: every entry except the last is followed by a comma.
			XdmSequence seq = node.getAxis(NodeAxis.CHILD, ElementTest.ElementTest);
			for(int i = 1; i <= seq.size(); i++) {
				final ModelNode el = (ModelNode)seq.get(i);
				NodeKinds type = el.getNodeKind();
				if (type == NodeKinds.ELEMENT) {
					// Map entries are written with their key prefix.
					convertXMLtoJSON(sb, el, indent, true, space);
					if (i != seq.size()) {
						append(sb, ",");
					}
				}
				else {
					checkChild(el, type);
				}
			}
			append(sb, "}");
		}

	}

	/**
	 * checkElement also uses this on each map entry, so key uniqueness follows the same escaping
	 * rule as the output.
	 */
	private static boolean getEscapedKeys(final ModelNode node) {
		boolean isEscaped = true;
		final ModelNode attr = node.getAttribute(EscapedKeyAttribute);
		if (attr == null) {
			return false;
		}
		final String str = attr.getStringValue().trim();
		isEscaped = ((str.equals("true") || str.equals("1")));
		return isEscaped;
	}
	/**
	 * Returns the inherited value when xml:space is absent; otherwise only the exact, untrimmed
	 * value preserve gives true.
	 */
	private static boolean getPreserveXMLSpace(final ModelNode node, boolean pxs) {
		boolean preserveXMLSpace = pxs;
		final ModelNode attr = node.getAttribute(XMLSpace);
		if (attr == null) {
			return pxs;
		}
		preserveXMLSpace = ("preserve".equals(attr.getStringValue()));
		return preserveXMLSpace;
	}


	private static String toHex(final char c) {
		String hex = Integer.toHexString(c).toUpperCase();
		while (hex.length() != 4) {
			hex = "0" + hex;
		}
		return "\\u" + hex;
	}

	/**
	 * Only text children are judged: whitespace-only text passes, and comments and other
	 * non-element kinds pass without a check.
	 */
	private static void checkChild(final ModelNode node, NodeKinds type) throws XPathException {
		if (type == NodeKinds.TEXT) {
			if (node.getStringValue().trim().length() != 0) {
				throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
			}
		}
	}


	/**
	 * Joins all text children in order; any element child throws and other kinds are skipped. With
	 * no children at all, optional chooses between an empty string and FOJS0006, and trim applies
	 * to the joined result, not to each piece.
	 */
	private static String getTextChildren(final ModelNode node, final boolean optional, final boolean trim) throws XPathException {
		XdmSequence seq = node.getAxis(NodeAxis.CHILD);
		if (seq.isEmpty()) {
			if (optional) {
				return "";
			}
			else {
				throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
			}
		}
		final StringBuilder sb = new StringBuilder();
		XdmItemIterator iter = seq.iterator();
		while (iter.hasNext()) {
			final ModelNode el = (ModelNode)iter.next();
			NodeKinds type = el.getNodeKind();
			if (type == NodeKinds.TEXT) {
				sb.append(el.getStringValue());
			}
			else if (type == NodeKinds.ELEMENT) {
				throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
			}
		}
		if (trim) {
			return sb.toString().trim();
		}
		else {
			return sb.toString();
		}
	}

	/**
	 * Matches on local name only, so a key attribute in any namespace counts and the first one in
	 * attribute order wins; null means no key was found.
	 */
	private static String getKey(final ModelNode node) throws XPathException {
		XdmSequence seq = node.getAxis(NodeAxis.ATTRIBUTE);
		XdmItemIterator iter = seq.iterator();
		while (iter.hasNext()) {
			final ModelNode attr = (ModelNode)iter.next();
			QName name = attr.getNodeName().getValue();
			if (name.getLocalPart().equals("key")) {
				return attr.getStringValue();
			}
		}
		return null;
	}

	private static void append(final StringBuilder sb, final String str) {
		sb.append(str);
	}

	/**
	 * The document must have exactly one child of any kind, and it must be an element; a comment
	 * or whitespace text beside the root element makes the count two and throws.
	 */
	private static ModelNode getChildElement(final ModelNode node) throws XPathException {
		XdmSequence seq = node.getAxis(NodeAxis.CHILD);
		if (seq.size() != 1) {
			throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
		}
		ModelNode elem = (ModelNode)seq.first();
		if (elem.getNodeKind() != NodeKinds.ELEMENT) {
			throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains.");
		}
		return elem;
	}


	/**
	 * Validates one element and, for array and map, every descendant element by recursion,
	 * throwing on the first rule broken. It writes nothing; convertXMLtoJSON calls it before
	 * emitting each element.
	 */
	public static void checkElement(final ModelNode node) throws XPathException {
		final QName name = node.getNodeName().getValue();

		if (!"http://www.w3.org/2005/xpath-functions".equals(name.getNamespaceURI())) {
			throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains: Unexpected namespace.");
		}

		final String elemName = name.getLocalPart();

		// null may carry only the allowed attributes, no child elements and only whitespace text.
		if (NullElementName.equals(elemName)) {
			checkNoContent(node);
			XdmSequence seq = node.getAxis(NodeAxis.CHILD);
			Iterator<XdmItem> iter = seq.iterator();
			while (iter.hasNext()) {
				ModelNode el = (ModelNode)iter.next();
				if (el.getNodeKind() == NodeKinds.TEXT) {
					if (el.getStringValue().trim().length() != 0) {
						throw new XPathException(ExceptionCode.FOJS0006, "No text allowed as child of 'null',  but found: " + node.getStringValue());
					}
				}
			}
		}
		else if (BooleanElementName.equals(elemName)) {
			checkNoContent(node);
			XdmSequence seq = node.getAxis(NodeAxis.CHILD);
			// found marks the first non-blank text node; any text node after it, blank or not,
			// throws, so the value must sit in the last text child.
			boolean found = false;
			Iterator<XdmItem> iter = seq.iterator();
			while (iter.hasNext()) {
				ModelNode el = (ModelNode)iter.next();
				if (el.getNodeKind() == NodeKinds.TEXT) {
					if (found) {
						throw new XPathException(ExceptionCode.FOJS0006, "Instance of xs:boolean expected as value of element 'boolean'.");
					}
					String str = el.getStringValue().trim();
					if (str.length() != 0) {
						found = true;
						// After trimming, the accepted forms are true, false, 1 and 0, and the
						// match is case-sensitive.
						if (!ConstTrue.equals(str) && !ConstFalse.equals(str) && !"1".equals(str) && !"0".equals(str)) {
							throw new XPathException(ExceptionCode.FOJS0006, "Instance of xs:boolean expected as value of element 'boolean'.");
						}
					}
				}
			}
		}
		else if (NumberElementName.equals(elemName)) {
			checkNoContent(node);
			// The string value covers all descendant text. Double.parseDouble tolerates
			// surrounding whitespace and accepts forms such as Infinity or 1e3, and it also
			// accepts NaN, which is rejected explicitly below.
			String val = node.getStringValue();
			try {
				Double.parseDouble(val);
			}
			catch(NumberFormatException e) {
				throw new XPathException(ExceptionCode.FOJS0006, "Value '" + val + "' not allowed on element 'number'.");
			}
			if ("NaN".equals(val.trim())) {
				throw new XPathException(ExceptionCode.FOJS0006, "Value '" + "NaN" + "' not allowed on element 'number'.");
			}
		}
		else if (StringElementName.equals(elemName)) {
			// Only attributes in no namespace or the functions namespace are checked, and others
			// are ignored. escaped and escaped-key must be true, false, 1 or 0 after trimming, key
			// may hold any value, and any other name throws.
			boolean escaped = false;
			XdmSequence seq = node.getAxis(NodeAxis.ATTRIBUTE);
			Iterator<XdmItem> iter = seq.iterator();
			while (iter.hasNext()) {
				ModelNode el = (ModelNode)iter.next();
				QName aname = el.getNodeName().getValue();
				if ("".equals(aname.getNamespaceURI()) || "http://www.w3.org/2005/xpath-functions".equals(aname.getNamespaceURI())) {
					if ("escaped".equals(aname.getLocalPart())) {
						String str = el.getStringValue().trim();
						if (ConstTrue.equals(str) || ConstFalse.equals(str) || "1".equals(str) || "0".equals(str)) {
							escaped= (ConstTrue.equals(str) || "1".equals(str));
						}
						else {
							throw new XPathException(ExceptionCode.FOJS0006, "Attribute 'escaped' expected xs:boolean.");
						}
					}
					else if ("escaped-key".equals(aname.getLocalPart())) {
						String str = el.getStringValue().trim();
						if (ConstTrue.equals(str) || ConstFalse.equals(str) || "1".equals(str) || "0".equals(str)) {
						}
						else {
							throw new XPathException(ExceptionCode.FOJS0006, "Attribute 'escaped-key' expected xs:boolean.");
						}
					}
					else if ("key".equals(aname.getLocalPart())) {
						// OK
					}
					else {
						throw new XPathException(ExceptionCode.FOJS0006, "Attribute '" + aname.toString() + "'not allowed '" + node.getNodeName().toString());
					}
				}
			}
			checkNoChildElements(node);
			// Only escaped strings must contain valid JSON escape sequences; unescaped text needs
			// no such check because convertText doubles every backslash.
			if (escaped) {
				checkText(node.getStringValue());
			}

		}
		else if (ArrayElementName.equals(elemName)) {
			checkAttributes(node);
			XdmItemIterator iter = node.getChildElements().iterator();
			while (iter.hasNext()) {
				ModelNode el = (ModelNode)iter.next();
				checkElement(el);
			}
		}
		else if (MapElementName.equals(elemName)) {
			checkAttributes(node);
			Set<String> keys = new HashSet<String>(); // Values of @key must be uniquely used
			XdmItemIterator iter = node.getChildElements().iterator();
			while (iter.hasNext()) {
				ModelNode el = (ModelNode)iter.next();
				checkElement(el);
				final ModelNode attr = el.getAttribute(KeyAttribute);
				if (attr == null) {
					throw new XPathException(ExceptionCode.FOJS0006, "Attribute @key required for map entries.");
				}
				boolean isEscaped = getEscapedKeys(el);
				String key = normalizeKey(attr.getStringValue(), isEscaped);
				if (keys.contains(key)) {
					throw new XPathException(ExceptionCode.FOJS0006, "Values of @key must be unique, but found twice: '" + key + "'.");
				}
				else {
					keys.add(key);
				}
			}
		}
		else {
			throw new XPathException(ExceptionCode.FOJS0006, "Supplied node on fn:xml-to-json does not fulfill constrains: Unexpected name: " + elemName);
		}
	}



	private static String convertText(final String str, final boolean escaped) {
		final StringBuilder filtered = new StringBuilder();

		for (int i = 0; i < str.length(); i++) {
			final char c = str.charAt(i);
			if (escaped) {
				// A trailing backslash fails this test and falls through to the later branches,
				// which copy it unchanged.
				if (c == '\\' && i+1 != str.length()) {
					i++;
					final char next = str.charAt(i);
					if (next == '"' || next == '\\' || next == '/' || next == 'b' || next == 'f' || next == 'n' || next == 'r' || next == 't') {
						filtered.append("\\" + next);
					}
					else if (next == 'u') {
						if (i + 4 < str.length()) {
							String hex = str.substring(i+1, i+5);
							i += 4;
							try {
								Integer.parseInt(hex, 16);
								filtered.append("\\u" + hex);
							}catch(NumberFormatException e) {
								// invalid hex digits: the sequence is dropped
							}
						}
					}
				}
				else if (c == '"') {filtered.append("\\\"");}
				else if (c == '\b') {filtered.append("\\b");}
				else if (c == '\f') {filtered.append("\\f");}
				else if (c == '\n') {filtered.append("\\n");}
				else if (c == '\r') {filtered.append("\\r");}
				else if (c == '\t') {filtered.append("\\t");}
				else if (c == '/') {filtered.append("\\/");}
				else if ((c > 0 && c < 32) || (c>=127 && c<=159)) {
					filtered.append(toHex(c));
				}
				else {
					filtered.append(c);
				}
			}
			else {
				// In plain mode every backslash is doubled, so source text cannot introduce an
				// escape of its own.
				if (c == '\\') {filtered.append("\\\\");}
				else if (c == '"') {filtered.append("\\\"");}
				else if (c == '\b') {filtered.append("\\b");}
				else if (c == '\f') {filtered.append("\\f");}
				else if (c == '\n') {filtered.append("\\n");}
				else if (c == '\r') {filtered.append("\\r");}
				else if (c == '\t') {filtered.append("\\t");}
				else if (c == '/') {filtered.append("\\/");}
				else if ((c > 0 && c < 32) || (c>=127 && c<=159)) {
					filtered.append( toHex(c));
				}
				else {
					filtered.append(c);
				}
			}
		}
		return filtered.toString();
	}

	private static String normalizeKey(final String key, final boolean escaped) {
		String skey = convertText(key, escaped);
		int pos = skey.indexOf("\\u");
		while (pos != -1 && pos + 6 <= skey.length()) {
			String hex = skey.substring(pos+2, pos+6);
			int num = 0;
			try {
				num = Integer.parseInt(hex, 16);
			}catch(NumberFormatException e) {
				// invalid hex digits are treated as 0
			}
			if (num == 8) { // \b
				skey = skey.replace("\\u"+hex, "\\b");
			}
			else if (num == 12) { // \f
				skey = skey.replace("\\u"+hex, "\\f");
			}
			else if (num == 10) { // \n
				skey = skey.replace("\\u"+hex, "\\n");
			}
			else if (num == 13) { // \r
				skey = skey.replace("\\u"+hex, "\\r");
			}
			else if (num == 9) { // \t
				skey = skey.replace("\\u"+hex, "\\t");
			}
			else if (num == 47) { // \/
				skey = skey.replace("\\u"+hex, "\\/");
			}
			else {
				skey = skey.replace("\\u"+hex, ""+ (char)num);
			}
			pos = skey.indexOf("\\u");
		}
		return skey;
	}

	/**
	 * Throws FOJS0007 unless every backslash starts a valid JSON escape: one of the quote,
	 * backslash, slash, b, f, n, r or t, or u followed by four hex digits. A trailing backslash
	 * also throws.
	 */
	private static void checkText(final String str) throws XPathException {
		int last = str.indexOf("\\", 0);

		while (last != -1) {
			if (last + 1 == str.length()) {
				throw new XPathException(ExceptionCode.FOJS0007, "Illegal escape sequence. Escape intro must be followed by char.");
			}
			char nchar = str.charAt(last + 1);
			if (nchar == '"' || nchar == '\\' || nchar == '/' || nchar == 'b' || nchar == 'f' || nchar == 'n' || nchar == 'r' || nchar == 't' || nchar == 'u') {
			}
			else {
				throw new XPathException(ExceptionCode.FOJS0007, "Illegal escape sequence '\\" + nchar + "'.");
			}
			if (nchar == 'u') {
				// last + 5 < length ensures that indices last+2 through last+5 exist.
				if (last + 5 < str.length()) {
					String hex = str.substring(last+2, last+6);
					// Moves past the hex digits, so the next search starts after them.
					last += 4;
					try {
						Integer.parseInt(hex, 16);
					}catch(NumberFormatException e) {
						throw new XPathException(ExceptionCode.FOJS0007, "Illegal escape sequence: \\u must be followed by four hex digits.");
					}
				}
				else {
					throw new XPathException(ExceptionCode.FOJS0007, "Illegal escape sequence: \\u must be followed by four hex digits.");
				}
			}
			else if (nchar == '\\') {
				// Skips the second backslash of a doubled pair so it is not read as the start of
				// another escape; an escaped backslash followed by n is therefore not taken as a
				// newline escape.
				last++;
			}
			last = str.indexOf("\\", last + 1);
		}
	}


	/**
	 * Used by null, boolean and number: the attribute rules plus no child elements, while text
	 * content is checked by the caller.
	 */
	private static void checkNoContent(final ModelNode node) throws XPathException {
		checkAttributes(node);

		checkNoChildElements(node);
	}

	/**
	 * Attributes in no namespace or the functions namespace are limited to key and escaped-key, so
	 * escaped on a non-string element throws. escaped-key must be true, false, 1 or 0 after
	 * trimming, and attributes in other namespaces, such as xml:space, always pass.
	 */
	private static void checkAttributes(final ModelNode node) throws XPathException {
		XdmSequence atr = node.getAxis(NodeAxis.ATTRIBUTE);
		Iterator<XdmItem> i = atr.iterator();
		while (i.hasNext()) {
			XdmItem el = i.next();
			QName aname = ((ModelNode)el).getNodeName().getValue();
			if ("http://www.w3.org/2005/xpath-functions".equals(aname.getNamespaceURI()) || aname.getNamespaceURI() == null || aname.getNamespaceURI().trim().length() == 0) {
				if ("escaped-key".equals(aname.getLocalPart())) {
					String str = el.getStringValue().trim();
					if (!str.equals("true") && !str.equals("false") && !str.equals("1") && !str.equals("0")) {
						throw new XPathException(ExceptionCode.FOJS0006, "Value of attribute 'escaped-key' must be either 'true' or 'false', but is '" + el.getStringValue() + "'.");
					}
				}
				else if ("key".equals(aname.getLocalPart())) {
					// OK
				}
				else {
					throw new XPathException(ExceptionCode.FOJS0006, "Attribute '" + aname.toString() + "' not allowed '" + node.getNodeName().toString());
				}
			}
		}
	}

	/**
	 * Throws on element or schema-element children; text, comments and other kinds are left to the
	 * callers.
	 */
	private static void checkNoChildElements(final ModelNode node) throws XPathException {
		XdmSequence seq = node.getAxis(NodeAxis.CHILD);
		Iterator<XdmItem> iter = seq.iterator();
		while (iter.hasNext()) {
			XdmItem child = iter.next();
			NodeKinds k = ((ModelNode)child).getNodeKind();
			if (k == NodeKinds.ELEMENT || k == NodeKinds.SCHEMA_ELEMENT) {
				throw new XPathException(ExceptionCode.FOJS0006, "Node child elements allowed on " + node.getNodeName().toString());
			}
		}
	}
}
