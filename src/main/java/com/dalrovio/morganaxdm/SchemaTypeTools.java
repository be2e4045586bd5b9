package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxquery.XPathException;

import java.lang.reflect.Method;

/**
 * A helper class with methods for determining whether an object is a subtype of another
 * or is derived from some basic typem and so on
 *
 */
public class SchemaTypeTools {
	
	public static enum WhitespaceRestriction {
		PRESERVE,
		REPLACE,
		COLLAPSE		
	};
	
	private SchemaTypeTools() {
		// Private do-nothing constructor
	}
	
	/**
	 * PRESERVE returns the input unchanged. REPLACE turns each tab, LF and CR into a space, so the
	 * length stays the same. COLLAPSE also squeezes runs of spaces and trims, so "\ta\n\nb "
	 * becomes " a  b " and then "a b".
	 */
	public static String handleWhitespace(String value, WhitespaceRestriction wsRestriction) {
		if (wsRestriction == WhitespaceRestriction.PRESERVE) {
			return value;
		}
		value = value.replaceAll("\t", " ");
		value = value.replaceAll("\n", " ");
		value = value.replaceAll("\r", " ");
		if (wsRestriction == WhitespaceRestriction.REPLACE) {
			return value;
		}
		value = value.replaceAll(" +", " ");
		value = value.trim();
		return value;
	}
	
	/**
	 * Does the given instance of the most detailed subclass of XS_AnyType
	 * represent the class supplied as documentedType? This method
	 * iterates up the hierarchy to check against basic types
	 * raising an error if a step does not have a getRestrictionBase
	 * method
	 * @param extendedType An instantiable subclass of XS_AnyType (XS_Int, XS_String, CW_ImportedType])
	 * @param documentedType An instantiable subclass of XS_AnyType (XS_Int, XS_String, CW_ImportedType])
	 * @return true or false
	 * @throws XPathException An Internal Error if a class does not have a getRestrictionBase method
	 */
	public static boolean isInstanceOf(XS_AnyType extendedType, Class<? extends XS_AnyType> documentedType) throws XPathException {
		// Java subclassing is tried first; the restriction chain is consulted only when that
		// fails.
		if (documentedType.isInstance(extendedType)) {
			return true;
		}
		else {
			return isRestrictionBase(extendedType.getClass(), documentedType);
		}
	}
	
	/**
	 * Is the second class supplied derived from the first?
	 * @param documentedType
	 * @param extendedType
	 * @return true or false
	 * @throws XPathException An Internal Error if a class does not have a getRestrictionBase method
	 */
	public static boolean isDerivedFrom(Class<? extends XS_AnyType> documentedType, Class<? extends XS_AnyType> extendedType) throws XPathException {
		// Argument order is ancestor first, descendant second. A class counts as derived from
		// itself.
		Class<? extends XS_AnyType> subType = extendedType;
		// Check direct
		while (subType != null) {
			if (subType == documentedType) {
				return true;
			}
			else {
				subType = getRestrictionBase(subType);
			}
		}
		return false;
	}
	
	/**
	 * Returns true if and only if subType and superType are the same class
	 * or superType is in the restriction base chain of subType
	 * @param subType
	 * @param superType
	 * @return true or false
	 * @throws XPathException An Internal Error if a class does not have a getRestrictionBase method
	 */
	public static boolean isRestrictionBase(Class <? extends XS_AnyType> subType, Class<? extends XS_AnyType> superType) throws XPathException {		
		// Gives the same result as isDerivedFrom with the arguments swapped.
		if (subType == superType) {
			return true;
		}
		Class<? extends XS_AnyType> newSuper = getRestrictionBase(subType);
		while (newSuper != null) {
			if (newSuper == superType) {
				return true;
			}
			else {
				newSuper = getRestrictionBase(newSuper);
			}
		}
		return false;
	}
	
		
	/**
	 * Get the primitive base type for the supplied class
	 * @param extendedType
	 * @return The primitive base class of extendedType, or extendedType itself if already primitive
	 * @throws XPathException An Internal Error if a class does not have a getRestrictionBase method
	 */
	public static Class<? extends XS_AnyType> getPrimitiveBase(Class<? extends XS_AnyType> extendedType) throws XPathException {
		// extendedType must lie on a chain that reaches XS_AnyAtomicType. The type just below
		// XS_AnyAtomicType is returned: for a chain A → B → XS_AnyAtomicType, B is returned.
		Class<? extends XS_AnyType> subType = extendedType;
		Class<? extends XS_AnyType> parent = getRestrictionBase(subType);
		// Check direct
		while (parent != XS_AnyAtomicType.class) {
			subType = parent;
			parent = getRestrictionBase(subType);
		}
		return subType;
	}
		
	/**
	 * Helper static method for getting the restriction base of a type by invoking
	 * its static getRestrictionBase method (or that of its superclass)
	 * @param type The type whose restriction base is to be retrieved
	 * @return The restriction base class of type
	 * @throws XPathException An Internal Error if a class does not have a getRestrictionBase method
	 */
	@SuppressWarnings("unchecked")
	private static Class<? extends XS_AnyType> getRestrictionBase(Class<? extends XS_AnyType> type) throws XPathException {
		// Classes are matched by name. XS_AnyType is the root, and its null result ends every loop
		// above; XS_Untyped and XS_NMTOKENS link straight to it.
		if (type.getName().equals(XS_AnyType.class.getName())) {
			// The type of Item, AnyNode etc is not defined, so return null
			return null;
		}
		else if (type.getName().equals(XS_Untyped.class.getName())) {
			return XS_AnyType.class;
		}
		else if (type.getName().equals(XS_NMTOKENS.class.getName())) {
			return XS_AnyType.class;
		}
		else {
			try {
				Method meth;
				// getDeclaredMethod finds only methods declared on this class itself, hence the
				// fallback to the direct superclass only. invoke(null) needs the method to be
				// static.
				meth = type.getDeclaredMethod("getRestrictionBase");
				if (meth != null || meth != null) {
					return (Class<? extends XS_AnyType>) meth.invoke(null);
				}
				else {
					throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Class '" + type.getName() + "' doesnt implemented static method 'getRestrictionBase'.");
				}
			}
			catch (NoSuchMethodException e) {
				try {
					Method meth = null;
					if (type.getSuperclass() != null) {
						meth = type.getSuperclass().getDeclaredMethod("getRestrictionBase");
					}
					if (meth == null) {
						throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "Class '" + type.getName() + "' doesnt implemented static method 'getRestrictionBase'.");
					}
					else {
						return (Class<? extends XS_AnyType>) meth.invoke(null);
					}
				}
				catch (Exception e1) {
					throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "getRestrictionBase of class '" + type + "' raised exception of type '" + e1.getClass().getName() + "': " + e1.getMessage());
				}
			}
			catch (Exception e) {
				throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "getRestrictionBase of class '" + type + "' raised exception of type '" + e.getClass().getName() + "': " + e.getMessage());
			}
		}		
	}
}
