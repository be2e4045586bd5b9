/*
 * Rebuilds an XDM map so that every key it keeps is an xs:QName, and provides the string-to-QName
 * conversion that this relies on. forceQNameKeys walks the input map's keys and starts from the
 * empty map, replacing the result with a new Map for each kept entry. QName keys pass through
 * unchanged, string-typed and untyped keys go through forceQName, and all other keys are dropped.
 * forceQName can also be called on its own for plain values; its boolean flag only changes the
 * error wording. Malformed names raise XD0061 and unbound prefixes raise XD0069.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_ENTITY;
import com.dalrovio.morganaxdm.XS_ID;
import com.dalrovio.morganaxdm.XS_IDREF;
import com.dalrovio.morganaxdm.XS_NCName;
import com.dalrovio.morganaxdm.XS_NMTOKEN;
import com.dalrovio.morganaxdm.XS_Name;
import com.dalrovio.morganaxdm.XS_NormalizedString;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_Token;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XS_language;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

public class P_ForceQName_Keys {

	public static Map forceQNameKeys(Map map,
				NamespaceResolver namespaceResolver,
				StaticXQueryContext xqueryContext
				) throws XProcRuntimeException, XPathException {
			// The result is rebuilt on every kept key: each pass creates a new Map from the
			// previous m plus one key/value pair.
			Map m = Map.EmptyMap;
			Iterator<XdmItem>i=map.keys().iterator();
			while (i.hasNext()) {
				XdmItem key = i.next();
				if (key instanceof XS_QName) {
					m = new Map(m, (XS_QName)key, map.get((XS_QName)key));
				} else if (isStringOrDerivedFromString(key) || key instanceof XS_UntypedAtomic) {
					// The true flag makes error messages talk about a key. A conversion failure
					// propagates, so no partially converted map is ever returned.
					XS_QName qname = forceQName(key.getStringValue(), namespaceResolver, xqueryContext, true);
					// The value is looked up with the original string-typed key, while the
					// converted QName becomes the new key.
					m = new Map(m,qname,map.get((XS_AnyAtomicType)key));
				}
				// keys of any other type are dropped
			}
			return m;
		}

	/**
	 * Turns a lexical name into an XS_QName or throws; it never returns null. A prefixed name such
	 * as "p:step" is split and resolved here. Anything else, including unprefixed names and
	 * Q{uri}local forms, is handed to XS_QName.makeQName with the static context.
	 */
	public static XS_QName forceQName(String value, 
			NamespaceResolver namespaceResolver, 
			StaticXQueryContext xqueryContext,
			boolean tellAboutKey
			) throws XProcRuntimeException {
		XS_QName qname = null;
		
		if (value.contains(":") && !value.startsWith("Q{")) {
			// Prefixed name: the prefix is resolved here
			String[] parts = value.split(":");

			// For example, "a:b:c" splits into three parts. "a:" also fails, because String.split
			// drops the trailing empty string and leaves one part.
			if (parts.length != 2) {
				if (tellAboutKey) {
					throw new XProcRuntimeException (XProcRuntimeException.DynamicErrors.XD0061,
							"Key '"+value.toString()+"' is not an EQName.");
				} else {
					throw new XProcRuntimeException (XProcRuntimeException.DynamicErrors.XD0061,
							"Value of '"+value.toString()+"' is not an EQName. ");
				}
			}

			
			String nsUri = null;
			// The xml and xmlns prefixes are bound to their fixed namespaces without consulting
			// the resolver, so they work even when namespaceResolver is null.
			if ("xml".equals(parts[0])) {
				nsUri = XMLConstants.XML_NS_URI;
			} else if ("xmlns".equals(parts[0])) {
				nsUri = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
			} else {
				if (namespaceResolver != null) {
					nsUri = namespaceResolver.getNamespaceForPrefix(parts[0]);
				}
			}
			// With a null resolver, every prefix other than xml and xmlns ends up here as unbound.
			if (nsUri == null) {
				throw new XProcRuntimeException (
						XProcRuntimeException.DynamicErrors.XD0069,
						"Prefix in '"+value+"' not bound."
				);
			}
			// The local part must be an NCName, so "p:1x" is rejected with XD0061 even when p is
			// bound.
			if (Verifier.isNCName(parts[1])) {
				// The original prefix is kept in the QName along with the namespace and the local
				// name.
				qname = new XS_QName(new QName(nsUri, parts[1], parts[0]));
			} else {
				if (tellAboutKey) {
					throw new XProcRuntimeException (XProcRuntimeException.DynamicErrors.XD0061,
							"Key '"+value+"' is not an EQName.");
				} else {
					throw new XProcRuntimeException (XProcRuntimeException.DynamicErrors.XD0061,
							"Value of '"+value+"' is not an EQName. ");
				}
			}
			
		} else {
			qname=XS_QName.makeQName(value, xqueryContext, false);
			// might return null, checked below
		}
		// Only the makeQName branch can reach this point with null, because the prefixed branch
		// either assigns qname or throws.
		if (qname == null) {
			if (tellAboutKey) {
				throw new XProcRuntimeException (XProcRuntimeException.DynamicErrors.XD0061,
						"Key '"+value.toString()+"' is not an EQName.");
			} else {
				throw new XProcRuntimeException (XProcRuntimeException.DynamicErrors.XD0061,
						"Value of '"+value.toString()+"' is not an EQName. ");
			}
		}
		return qname;
	}

	
	/**
	 * The instanceof tests also accept subclasses of these classes. xs:untypedAtomic is
	 * deliberately not included, and callers test it separately.
	 */
	public static boolean isStringOrDerivedFromString(XdmItem item) {
		return item instanceof XS_String
		|| item instanceof XS_NormalizedString
		|| item instanceof XS_Token
		|| item instanceof XS_language
		|| item instanceof XS_NMTOKEN
		|| item instanceof XS_Name
		|| item instanceof XS_NCName
		|| item instanceof XS_ID
		|| item instanceof XS_IDREF
		|| item instanceof XS_ENTITY
		;
	}
}
