package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

/**
 * Represent the XDM type xs:ENTITIES
 */
public class XS_ENTITIES extends XS_String {
	public static final QName TypeName = new QName("http://www.w3.org/2001/XMLSchema", "ENTITIES");

	private XS_ENTITIES(String value) {
		super(value);
	}

	/**
	 * Copy Constructor
	 * 
	 * @param another
	 */
	public XS_ENTITIES(XS_ENTITIES another) {
		super(another.getStringValue());
	}

	@Override
	public QName getTypeName() {
		return XS_ENTITIES.TypeName;
	}

	/**
	 * returns the restriction base of this data type
	 * 
	 * @return
	 */
	public static Class<? extends XS_AnyType> getRestrictionBase() {
		return XS_String.class;
	}

	/**
	 * Creates an instance of XS_ENTITIES from the string value of the given
	 * argument
	 * 
	 * @param arg
	 * @return
	 * @throws XPathException
	 */
	public static XS_ENTITIES newInstance(XdmValue arg) throws XPathException {
		if (arg instanceof XS_ENTITIES) {
			// Returns the same instance, not a copy.
			return (XS_ENTITIES) arg;
		} else {
			String value = SchemaTypeTools.handleWhitespace(arg.getStringValue(), SchemaTypeTools.WhitespaceRestriction.COLLAPSE);
			// split string into individual names
			for (String name : value.split(" ")) {
				// check whether it's a valid ENTITY
				XS_ENTITY.newInstance(new XS_String(name));
			}
			// Stores the collapsed string, not rebuilt from the checked names.
			return new XS_ENTITIES(value);
		}
	}
}
