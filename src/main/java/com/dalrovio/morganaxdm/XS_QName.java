package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import javax.xml.namespace.QName;

/** 
 * This class representing a QName Atom that has a namespace and a local part.
 * A prefix exists too but this has no semantic nor syntax meaning!
 * 
 */
public class XS_QName extends XS_AnyAtomicType {
    public static final QName TypeName =
            new QName("http://www.w3.org/2001/XMLSchema", "QName");
    
    private final QName theValue;

    /** Create a new QName with the given namespace and name.
     *
     * @param ns the namespace for the new QName
     * @param name the local part of the QName. This string may include Double Points. So
     *             Strings like foo:bar is possible and results in
     *             a QName with prefix foo and localPart bar.
     */
    public XS_QName(String ns, String name)
    {
        // The namespace is taken as given, with no prefix lookup. "foo:bar" gives prefix foo and
        // local part bar. Only the first two pieces of the split are used.
        if(name.contains(":"))
        {
            final String[] tmpName = name.split(":");
            this.theValue = new QName(ns, tmpName[1], tmpName[0]);
        }
        else
            this.theValue = new QName(ns, name);
    }

    /**
     * Copy this QName Object.
     * @param cpy
     */
    public XS_QName(XS_QName cpy)
    {
        // Shares the same QName object, which javax.xml.namespace.QName keeps immutable.
        this.theValue = cpy.theValue;
    }
    
    public XS_QName(QName cpy)
    {
        this.theValue = cpy;
    }
    
    @Override
    public QName getTypeName()
    {
        return TypeName;
    }

    /**
     * The String-Value will returned in two parts separated by a Double Point.
     * The left part are the prefix, the right part are the local part. The '{}'-brackets 
     * that signal the namespace URI are omitted.
     * <br/>An example for foo-prefix'ed namespace is foo:bar
     */
    @Override
    public String getStringValue()
    {
        // An empty prefix gives only the local part. The namespace URI is never part of the string
        // value.
        if("".equals(theValue.getPrefix()))
            return theValue.getLocalPart();
        else
            return theValue.getPrefix() + ":" + theValue.getLocalPart();
    }
    
    /**
     * Like {@link #getStringValue()} but the namespace is included.
     * The namespace is enclosed in '{}'-brackets on the left, followed by the
     * local part.
     * 
     * @return the QName representation in the 'QName' Notation like "{foo}bar".
     */
    public String getClarkName()
    {
        // The prefix is dropped. A name without a namespace gives "{}bar".
        return "{" + theValue.getNamespaceURI() + "}" + theValue.getLocalPart();
    }
    
    /**
     * This getXPathQName method returns the Clark name with the 'Q' prefix.
     * This String should work in all Contexts where a QName is expected in descripted as
     * "Q{...}".
     */
    public String getXPathQName()
    {
        // For example, namespace foo and local part bar give "Q{foo}bar".
        return "Q"+getClarkName();
    }
    
    /**
     * Return true if the given QName has the same value as this object.
     * @param other the QName to compare with
     * @return true if this is the same QName as given in other.
     */
    public boolean equals(XS_QName other)
    {
        // This overloads equals with an XS_QName parameter. QName.equals compares namespace URI
        // and local part and ignores the prefix.
        return getValue().equals(other.getValue());
    }
    
    @Override
    public String toString()
    {
        return getValue().toString();
    }
    
    @Override
    public boolean isOrdered()
    {
        // QNames support equality only, not ordering.
        return false;
    }
    
    @Override
    public QName getValue()
    {
        return theValue;
    }

    /**
     * @return the most basic class from witch the XS_AnySimpleType is derrived.
     */
    public static Class<? extends XS_AnyType> getRestrictionBase()
    {
        return XS_AnyAtomicType.class;
    }
    
    @Override
    public int compareValues(XS_AnySimpleType other, Collation c,
            XS_dayTimeDuration i)
    {
        // Gives 0 when equal, ignoring the prefix, and -1 otherwise, never 1. A non-QName argument
        // raises ClassCastException from the cast.
        return theValue.equals(((XS_QName)other).theValue) ? 0 : -1;
    }
    
    /**
     * Create a new QName based upon the given datas.
     * If the NamespaceResolver if existing know a default Element namespace
     * then this namespace will use, otherwise an undnamespaced Element will be produced.
     * @param v the value to create the QName from.
     * @param c the static context for me to resolv the QName to an Namespace
     * @return a new XS_QNAmae instance based on the given data.
     * @throws XPathException if the value will not comply the Datamodel V1.0
     *                          Lexical Representation of an QName. 
     */
    public static XS_QName newInstance(XdmValue v, StaticXQueryContext c) throws XPathException
    {
        if(v instanceof XS_QName)
            return new XS_QName((XS_QName)v);
        // Only xs:string is accepted, plus xs:untypedAtomic when a context with XPath version
        // above 2.0 is given. With a null context only strings pass.
        if(
            !(v instanceof XS_String || 
                c != null && 
                c.getConfiguration().getXPathVersion()>2.0f && //v > xpath 2.0
                v instanceof XS_UntypedAtomic  // v is untyped
            )
            )
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot cast '"+v.getClass().getSimpleName()+"' to xs:QName");
        
        // Surrounding whitespace is trimmed, so a string made only of whitespace is rejected as
        // empty with FORG0001.
        final String vs = v.getStringValue().trim();
        if(vs.length()==0)
            throw new XPathException(XPathException.ExceptionCode.FORG0001, "QName may not be an empty string.");
        
        // Passes true, so unprefixed names take the default or default element namespace.
        final XS_QName name = makeQName(vs, c, true);
        if(name == null)
        {
            // An unprefixed name under XPath above 2.0 fails with FORG0001. Prefixed names,
            // version 2.0 or below, and a null context give FONS0004.
            if(!vs.contains(":") && c != null && !(c.getConfiguration().getXPathVersion()<=2.0f))
                throw new XPathException(XPathException.ExceptionCode.FORG0001, "Cannot make '"+vs+"' to xs:QName. Possible unknown prefix.");
            else
                throw new XPathException(XPathException.ExceptionCode.FONS0004, "Cannot make '"+vs+"' to xs:QName. Possible unknown prefix.");
        }
        return name;
    }
    
    /**
     * Create a new QName based upon the given datas.
     * @param qname the value to create the QName from.
     * @param c the static context for me to resolv the QName to an Namespace
     * @param useDefaultNamespace if true, then the default Namespace (or the
     *                      default element namespace) will used as namespace for
     *                      an undefined/non prefixed name. If false, the Element
     *                      will produce without Namespace.
     * @return a new XS_QNAmae instance based on the given data, or null if it
     *                      is no valid QName.
     */
    public static XS_QName makeQName(final String qname, final StaticXQueryContext c, boolean useDefaultNamespace)
    {
        // A null context also means a null resolver, so prefixed names cannot be resolved and
        // yield null.
        return makeQName(qname, c, c == null ? null : c.getStaticallyKnownNamespaces(), useDefaultNamespace);
    }
    
    /**
     * Create a new QName based upon the given datas.
     * If the NamespaceResolver if existing know a default Element namespace
     * then this namespace will use, otherwise an undnamespaced Element will be produced.
     * @param qname the value to create the QName from.
     * @param c the static context for me to resolv the QName to an Namespace
     * @param useDefaultNamespace if true, then the default Namespace (or the
     *                      default element namespace) will used as namespace for
     *                      an undefined/non prefixed name. If false, the Element
     *                      will produce without Namespace.
     * @return a new XS_QNAmae instance based on the given data, or null if it
     *                      is no valid QName.
     */
    public static XS_QName makeQName(String qname, final StaticXQueryContext c,  
                                     final NamespaceResolver res,
                                     final boolean useDefaultNamespace)
    {
        // The Q{uri}local form is recognized only with a context above XPath 2.0. Otherwise the
        // string goes down the prefix path. For example, "Q{urn:x}a" gives namespace "urn:x" and
        // local part "a", both trimmed.
        if(c != null && c.getConfiguration().getXPathVersion()>2.0f && qname.startsWith("Q{"))
        {
            //Check for Q{namespaceURI}local-name notation.
            int i = qname.indexOf('}', 2);
            // A missing closing brace yields null.
            if(i==-1) return null;
            String ns = qname.substring(2,i).trim();
            String name = qname.substring(i+1).trim();
            if(!Verifier.isNCName(name)) return null;
            return new XS_QName(new QName(ns, name));
        }
        else
        {   //Check for the prefix:local and local-name notation.
            // Two or more colons give more than two pieces and end in null. "a:" splits to ["a"],
            // and then fails the NCName check on the whole string.
            final String[] tmp = qname.split(":");
            String ns = null;
            if(tmp.length == 2) //prefix:local
            {
                if(!Verifier.isNCName(tmp[0]) || !Verifier.isNCName(tmp[1])) return null;
                if(res != null)
                    ns = res.getNamespaceForPrefix(tmp[0]);
                // An unknown prefix, or no resolver, yields null. newInstance turns that into an
                // error.
                if(ns==null) return null; //check for exception after all.
                return new XS_QName(new QName(ns, tmp[1], tmp[0]));
            }
            else if(tmp.length == 1)//No prefix
            {
                if(!Verifier.isNCName(qname)) return null;
                // With useDefaultNamespace false, unprefixed names never get a namespace, whatever
                // the resolver holds.
                if(!useDefaultNamespace)
                    return new XS_QName(new QName(qname));
                // The resolver is asked for the null prefix first. The context's default element
                // namespace is only the fallback.
                if(res != null) ns = res.getNamespaceForPrefix(null);
                if(ns == null && c != null)  //not defined or no resolver exist
                    ns = c.getDefaultElementNamespace(); //so add the default element/function ns
                // A null namespace or the literal "none" both give a name without a namespace.
                if(ns == null || ns.equals("none")) 
                    return new XS_QName(new QName(qname));
                else
                    return new XS_QName(new QName(ns, qname));
            }
            else
                return null;
        }
    }
 
}
