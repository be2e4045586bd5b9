package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * FN_char implementation: returns the character denoted by an escape ("\n", "\t", "\r"),
 * a hexadecimal ("#x...") or decimal ("#...") code point, or a named entity.
 */
public class FN_char implements XPathFunction {

    private static final XS_String NewLine        = new XS_String(new String(Character.toChars(0x000A)));
    private static final XS_String Tab            = new XS_String(new String(Character.toChars(0x0009)));
    private static final XS_String CariageReturn  = new XS_String(new String(Character.toChars(0x000D)));
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "char");
    private static final SequenceType[] ParType = new SequenceType[] {SequenceType.STRING_ONE};
        

    private static Map<String,String> NamedEntityMap      = null;

    
    /**
     * Returns the qualified name of this function.
     *
     * @return the qualified name.
     */
    @Override
    public QName getName() {
        return TheName;
    }


    @Override
    public boolean acceptsArity(final int i, final float v) {
        // Only arity 1 is accepted, whatever the language version passed in.
        return i==1;
    }


    /**
     * Indicates whether the function implementation depends on the focus (focus, context item,
     * context position).
     *
     * @return false; the function has an explicit argument, so it does not get its input from
     *         the focus.
     */
    @Override
    public boolean dependsOnContextItem(final int arity, final float v) {
        return false;
    }


    /**
     * The defined arguments, that is, a single string.
     *
     * @return the definitions of the arguments.
     */
    @Override
    public SequenceType[] getParameterDefinitions(final float version) {
        return ParType;
    }


    /**
     * @return a string.
     */
    @Override
    public SequenceType getResultType(List<SequenceType> parameters) {
        return SequenceType.STRING_ONE;
    }
    

    
    /**
     * The fn:char function has 1 argument of type xs:string.
     */
    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext xqc) throws XPathException {
        String entCode = arguments.get(0).first().getStringValue();        
                
        // The escapes are matched as two-character strings, a backslash then a letter, so an
        // argument that already holds a real newline falls through to the named-entity lookup.
        if ("\\n".equals(entCode)) {
            return NewLine;
        }
        else if ("\\t".equals(entCode)) {
            return Tab;
        }
        else if ("\\r".equals(entCode)) {
            return CariageReturn;
        }        
        else if (entCode.startsWith("#x")) {
            try {
                // Example: "#x41" gives 0x41 = 65, returned as "A". An empty or non-hex suffix, or
                // one beyond the int range, throws NumberFormatException and is reported as
                // FOCH0005.
                int code = Integer.parseInt(entCode.substring(2).toLowerCase(),16);
                
                // Out-of-range and surrogate code points are rejected.
                if (!Character.isValidCodePoint(code) || (Character.isBmpCodePoint(code)
                        && (Character.isHighSurrogate((char) code) || Character.isLowSurrogate((char) code)))) {
                    // This XPathException is not a NumberFormatException, so the catch below lets
                    // it pass unchanged.
                    throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Invalid codepoint in fn:char:'" + entCode + "'.");
                }
                
                // Code points above 0xFFFF become a two-char surrogate pair in the Java string.
                return new XS_String(new String(Character.toChars(code)));
            }
            catch (NumberFormatException ne) {
                throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Invalid hex numeric in fn:char:'" + entCode + "'.");
            }
        }        
        else if (entCode.startsWith("#")) {
            try {
                // Example: "#65" gives 65. A leading "-" parses, but the negative value then fails
                // the code point check.
                int code = Integer.parseInt(entCode.substring(1));
                
                // Out-of-range and surrogate code points are rejected.
                if (!Character.isValidCodePoint(code) || (Character.isBmpCodePoint(code)
                        && (Character.isHighSurrogate((char) code) || Character.isLowSurrogate((char) code)))) {
                    throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Invalid codepoint in fn:char:'" + entCode + "'.");
                }
                
                return new XS_String(new String(Character.toChars(code)));
            }
            catch (NumberFormatException ne) {
                throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Invalid decimal numeric in fn:char:'" + entCode + "'.");
            }
        }

        // if we got here, it means we have a named entity. We will use the map.        
        if (NamedEntityMap == null)
            initMap();
        
        String entString = NamedEntityMap.get(entCode);
        
        // The empty string and any unlisted name, such as "\\b", end here.
        if (entString == null) {
           throw new XPathException(XPathException.ExceptionCode.FOCH0005,"Unknown entity in fn:char: '" + entCode + "'.");
        }
        
        return new XS_String(entString);
    }


    /**
     * Loads the entity map.
     */
    private static synchronized void initMap() {
        NamedEntityMap = new HashMap<>();
        
        initPart1();
        initPart2();
    }    
}
