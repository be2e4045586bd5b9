/*
 * Static helpers that create and convert XDM atomic values. They parse numeric literals, convert a
 * sequence against a SequenceType, cast a zero-or-one sequence to a target class, and build a
 * value from a type QName and lexical string. cast atomizes and then delegates to castSingleValue.
 * castSingleValue handles identity, string, untypedAtomic and QName targets itself and passes
 * every other target to newInstance. newInstance reflectively calls the target class's static
 * newInstance(XdmValue) and maps the failures it raises to XPathException codes.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.instructions.FunctionCall;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.namespace.QName;

public class ValueFactory {
    /**
     * All members are static, and the private constructor prevents instances.
     */
    private ValueFactory() {
    }

    /**
     * E is tested before the dot, so "1.5E3" becomes a double and "1.5" a decimal. An E in
     * either case selects double; "12" becomes an integer.
     */
    public static XdmValue makeNumericValue(String aValue) throws XPathException {
        if (aValue.contains("E") || aValue.contains("e"))
            return XS_Double.makeXS_Double(aValue);
        else if (aValue.contains("."))
            return XS_Decimal.makeXS_Decimal(aValue);
        else
            return XS_Integer.makeXS_Integer(aValue, false);
    }

    public static XdmSequence convertSequence(XdmSequence aValue, SequenceType aSequenceType,
                                              StaticXQueryContext aStaticContext) throws XPathException {
        // convertParameters applies the function-conversion rules for the configured XPath
        // version. The matches check then rejects any result that still does not fit the type, and
        // the error message shows the types of the original, unconverted value.
        XdmSequence converted = FunctionCall.convertParameters(aValue, aSequenceType,
                aStaticContext.getConfiguration().getXPathVersion());
        if (!aSequenceType.matches(converted))
            throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                    "Cannot convert '" + aValue.typeDump() + "' to '" + aSequenceType.toString() + "'.");
        return converted;
    }


    public static XdmSequence cast(XdmSequence aValue,
                                   Class<? extends XS_AnyType> aClass,
                                   SequenceType.OccurrenceIndicator anOccurrence,
                                   StaticXQueryContext aContext)  throws XPathException {
        // Atomizing first means nodes take part through their atomized values. The two hasNext
        // checks then separate the empty, single and multiple cases.
        AtomizingIterator members = aValue.atomize();
        if (!members.hasNext()) {
            // An empty input is an error only when exactly one item is required. For any other
            // occurrence indicator, the empty sequence is returned.
            if (anOccurrence == SequenceType.OccurrenceIndicator.ONE)
                throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                        "No empty sequence allowed for casting here.");
            else
                return EmptySequence.EmptySequence;
        } else {
            XdmValue member = members.next();

            // A second atomized item is rejected with XPTY0004, whatever the occurrence indicator.
            if (members.hasNext())
                throw new XPathException(XPathException.ExceptionCode.XPTY0004,
                        "Sequence with zero or one items expected for casting");
            // NMTOKENS is built by its own newInstance and returned directly as the sequence
            // result, instead of going through castSingleValue, which yields a single simple
            // value.
            if (aClass == XS_NMTOKENS.class)
                return XS_NMTOKENS.newInstance(member);
            else
                return ValueFactory.castSingleValue(member, aClass, aContext);
        }
    }

    /**
     * This overload passes a null context, so a QName target reaches XS_QName.newInstance with no
     * static context.
     */
    public static XS_AnySimpleType castSingleValue(XdmValue aValue, Class<? extends XS_AnyType> anExpectedClass) throws XPathException {
        return castSingleValue(aValue, anExpectedClass, null);
    }


    public static XS_AnySimpleType castSingleValue(XdmValue aValue, Class<? extends XS_AnyType> anExpectedClass, StaticXQueryContext aContext) throws XPathException {
        // The check is exact class equality, so a value whose class is a subclass of the target
        // does not match here and goes on to the later branches. A match returns the same object.
        if (aValue.getClass() == anExpectedClass)
            return (XS_AnySimpleType) aValue;
        if (anExpectedClass == XS_String.class)
            return new XS_String(aValue.getStringValue());
        if (anExpectedClass == XS_UntypedAtomic.class)
            return new XS_UntypedAtomic(aValue.getStringValue());
        // QName is the only target in this method that receives the static context.
        if (anExpectedClass == XS_QName.class)
            return XS_QName.newInstance(aValue, aContext);
        return newInstance(anExpectedClass, aValue);

    }

    public static XS_AnyAtomicType makeValue(QName aType, String aValue) throws XPathException {
        // A type name with no mapped class yields null, which is reported as INTERFACE_ERROR.
        Class aClass = StaticDefinitions.atomicClassForQName(aType);
        if (aClass == null)
            throw new XPathException(XPathException.ExceptionCode.INTERFACE_ERROR, "Cannot find class for " + aType.toString());
        // The lexical form is wrapped as XS_String, so the target's newInstance sees a cast from
        // string. For a type name that maps to XS_Boolean, "1" goes through XS_Boolean.newInstance
        // and yields TRUE.
        return newInstance(aClass, new XS_String(aValue));
    }


    // Use reflection to call the static newInstance method of the expected type,
    // that accepts the given input value.
    public static XS_AnyAtomicType newInstance(Class<? extends XS_AnyType> anExpectedClass,
                                               XdmValue aValue) throws XPathException {
        // The target is matched by simple name. For anyAtomicType, the input is returned with only
        // a Java cast and no conversion.
        if (anExpectedClass.getSimpleName().equals("XS_AnyAtomicType"))
            return (XS_AnyAtomicType) aValue;
        Method method = null;
        try {
            // getMethod finds only a public static method with exactly one XdmValue parameter. Any
            // lookup failure is reported as INTERNAL_ERROR.
            method = anExpectedClass.getMethod("newInstance", new Class[]{XdmValue.class});
        } catch (Exception e) {
            // No newInstance method for the expected type available
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                    "Class '" + anExpectedClass.getSimpleName() + "' doesnt support static method 'newInstance'.");
        }
        try {
            // The method is static, so it is invoked with a null target.
            XS_AnyAtomicType result = (XS_AnyAtomicType) method.invoke(null, new Object[]{aValue});
            return result;
        } catch (InvocationTargetException e) {
            // An XPathException from the target is rethrown unchanged, so codes such as FORG0001
            // from XS_Boolean.newInstance reach the caller. A NumberFormatException becomes
            // FODT0002, and any other cause is printed and reported as INTERNAL_ERROR.
            if (e.getCause() instanceof XPathException)
                throw (XPathException) e.getCause();
            else if (e.getCause() instanceof NumberFormatException)
                throw new XPathException(XPathException.ExceptionCode.FODT0002, e.getCause().getMessage());
            else {
                e.printStackTrace(System.err);
                throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                        e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        } catch (Exception e) {
            // The newInstance method could not be invoked for the given value
            throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                    "Class '" + anExpectedClass.getSimpleName() +
                            "' doesnt support static method 'newInstance' for '" + aValue.getClass().getSimpleName() + "'.");
        }
    }
}
