/*
 * Name tokens in three forms: prefix:local, a bare local name, or the braced form Q{uri}local.
 * Equality, hashing and ordering all use the text built by getAsName. The boolean overrides let
 * the parser classify a token as a keyword, an axis or a function name. The makeTo methods turn a
 * token into a QName. They resolve prefixes against either the static context or a NamespaceList.
 * An unresolvable prefix does not throw; an XPST0081 is added to the caller's error list and a
 * placeholder QName is returned so that compilation can go on.
 */
package com.dalrovio.morganaxquery.lexer;

import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.internal.NamespaceList;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;

import java.util.ArrayList;

import javax.xml.namespace.QName;

public class LexedName extends LexedSymbol implements Comparable<LexedName> {
    private final String theName;
    private final String thePrefix;
    private final String theNamespaceURI;
  
    /**
     * Prefixed name; the namespace URI stays null, so getAsName renders it as prefix:local.
     */
    protected LexedName(String prefix, String name, int line, int col, int charPos) {
        super(Symbols.Name, line, col, charPos);
        theName = name;
        thePrefix = prefix;
        theNamespaceURI = null;
    }

    /**
     * Braced form. The URI is whitespace-collapsed before character references are expanded, so a
     * space written as a character reference survives the collapse. handleCharRef may throw on a
     * bad reference. An empty local part makes this token a bare braced URI literal.
     */
    public LexedName(StringBuilder name, StringBuilder namespaceUri, int line, int col, int charPos) throws XPathException {
        super(Symbols.Name, line, col, charPos);
        theName = name.toString();
        thePrefix = null;
        // whitespace collapse is used for uri strings, and then, character references are replaced
        theNamespaceURI = Lexer.handleCharRef(SchemaTypeTools.handleWhitespace(namespaceUri.toString(), 
                SchemaTypeTools.WhitespaceRestriction.COLLAPSE), line, col);
        
        // The reserved xmlns namespace may not be named in a braced URI; this is reported as
        // XQST0070 at the token's position.
        if ("http://www.w3.org/2000/xmlns/".equals(theNamespaceURI)) {
            throw new XPathException(XPathException.ExceptionCode.XQST0070, "http://www.w3.org/2000/xmlns/ not allowed in braced uri literals", line, col);
        }
    }

    /**
     * Unprefixed, unqualified name; neither prefix nor URI is set.
     */
    protected LexedName(String name, int line, int col, int charPos) {
        super(Symbols.Name, line, col, charPos);
        theName = name;
        thePrefix = null;
        theNamespaceURI = null;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LexedName)) {
            return false;
        }
        // The comparison uses the rendered text and does not resolve prefixes, so "a:b" and
        // "Q{u}b" are unequal even if prefix a is bound to u.
        return getAsName().equals(((LexedName)obj).getAsName());
    }

    @Override
    public int hashCode() {
        return getAsName().hashCode();
    }

    @Override
    public int compareTo(LexedName other) {
        return this.getAsName().compareTo(other.getAsName());
    }

    @Override
    public boolean isBracedURILiteral() {
        // True only for "Q{uri}" with nothing after the closing brace, that is, a URI with an
        // empty local part.
        return theNamespaceURI != null && theName.length() == 0;    
    }

    public String getPrefix() {
        return thePrefix;
    }
    
    public String getLocalPart() {
        return theName;
    }
        
    public String getNamespaceURI() {
        return theNamespaceURI;
    }
    
    public String getAsName() {
        // The URI form takes precedence over the prefix form, although no constructor here sets
        // both. For example, prefix "x" with name "y" gives "x:y", and URI u with name "y" gives
        // "Q{u}y".
        if (theNamespaceURI != null) {
            return "Q{" + theNamespaceURI + "}" + theName;
        }
        else if (thePrefix != null) {
            return thePrefix+":"+theName;
        }
        else {
            return theName;
        }
    }

    @Override
    public boolean isKeyword(String keyword) {
        // Only bare names can be keywords, so a prefixed or braced "for" never matches the keyword
        // "for".
        return thePrefix == null && theNamespaceURI == null && theName.equals(keyword);
    }

    @Override
    public boolean isAxis() {
        return thePrefix == null && theNamespaceURI == null &&
                StaticDefinitions.getAxis(theName) != null;
    }

    @Override
    public boolean isFunctionName(CompilerCommons.CompilerMode mode, XQueryConfiguration configuration) {
        // Any prefixed or braced name qualifies. A bare name qualifies unless it is reserved,
        // which depends on the compiler mode and the configuration.
        return thePrefix != null || theNamespaceURI != null || !StaticDefinitions.isReservedFunctionName(theName, mode, configuration);
    }

    @Override
    public boolean isName() {
        // False for an empty local part, as with a bare braced URI literal, so such a token does
        // not count as a name.
        return theName.length() != 0;
    }

    public boolean hasPrefix() {
        return thePrefix != null;
    }

    // resolves the prefix against the statically known namespaces; an unknown prefix yields an error QName
    private QName resolveQNameWithPrefix(StaticXQueryContext context, ArrayList<XPathException> errors) {
        String uri = context.getStaticallyKnownNamespaces().getNamespaceForPrefix(getPrefix());
        if (uri == null) {
            errors.add(new XPathException(XPathException.ExceptionCode.XPST0081, "Cannot resolve prefix for '" + getAsName() + "'.", getPosition()));
            // The placeholder keeps the local part and prefix but uses a fixed error namespace, so
            // later steps still get a QName while the error sits in the list.
            return new QName("http://www.xml-project.com/xquery-error", getLocalPart(), getPrefix());
        }
        else {
            return new QName(uri, getLocalPart(), getPrefix());
        }
    }

    /**
     * Variable names get no default namespace: a bare name always becomes a no-namespace QName.
     */
    public QName makeToVarQName(StaticXQueryContext context, ArrayList<XPathException> errors) {    
        if (theNamespaceURI != null) {
            return new QName(theNamespaceURI, getLocalPart());
        }
        else if (hasPrefix()) {
            return resolveQNameWithPrefix(context, errors);
        }
        else {
            return new QName(getLocalPart());
        }
    }
    
    // unprefixed function names fall back to the default function namespace, or the fn namespace
    public QName makeToFunctionQName(StaticXQueryContext context, ArrayList<XPathException> errors) {
        if (theNamespaceURI != null) {
            return new QName(theNamespaceURI, getLocalPart());
        }
        else if (hasPrefix()) {
            return resolveQNameWithPrefix(context, errors);
        }
        else {
            String ns = context.getDefaultFunctionNamespace();
            
            // A default of "none" is treated like a missing default.
            if (ns != null && !ns.equals("none")) {
                return new QName(ns, getLocalPart());
            }
            else {
                return new QName("http://www.w3.org/2005/xpath-functions", getLocalPart());
            }
        }
    }

    
    // unprefixed names are resolved, if requested, against the default namespace of the nesting,
    // then against the given default function namespace
    public QName makeToQName(NamespaceList theNesting, String theDefaultFunctionNamespace, boolean namespaceIsToBeResolved, ArrayList<XPathException> errors) {
        // Unlike resolveQNameWithPrefix, this uses the given NamespaceList. A prefix bound to the
        // empty string also counts as unresolved here.
        if (theNamespaceURI != null) {
            return new QName(theNamespaceURI, getLocalPart());
        }
        else {
            String namespace = null;
            
            if (hasPrefix()) {
                // We have a prefix; we need to try to resolve the namespace
                namespace = theNesting.getNamespaceForPrefix(getPrefix());
                
                if (namespace == null || namespace.equals("")) {
                    // we cannot resolve the prefix, thus, the resulting QName will be invalid
                    errors.add(new XPathException(XPathException.ExceptionCode.XPST0081, "Cannot resolve prefix for '" + getAsName() + "'.", getPosition()));
                    return new QName("http://www.xml-project.com/xquery-error", getLocalPart(), getPrefix());
                }
                
                return new QName(namespace, getLocalPart(), getPrefix());    
            }
            else if (namespaceIsToBeResolved) {
                namespace = theNesting.getNamespaceForPrefix(null);
                // A default namespace of null or "none" in the nesting falls through to the
                // default function namespace. For example, nesting default "none" with
                // theDefaultFunctionNamespace "none" yields a no-namespace QName.
                if (namespace == null || namespace.equals("none")) {
                    if (theDefaultFunctionNamespace != null  && !theDefaultFunctionNamespace.equals("none")) {
                        return new QName(theDefaultFunctionNamespace, getLocalPart());
                    }
                    else {
                        return new QName(getLocalPart());
                    }
                }
                else {
                    return new QName(namespace, getLocalPart());
                }
            }
            else {
                // Resolution not requested: a bare name stays in no namespace.
                return new QName(getLocalPart());
            }
        }
    }    
}
