/*
 * Implements fn:unparsed-text. call passes the href and the optional encoding to the static
 * loadString, which FN_unparsed_text_available also calls. loadString makes the href absolute
 * against the static base URI and checks the encoding. It then fetches the text through the
 * configured text resolver, using a per-context cache keyed by URI and encoding. Finally it
 * rejects text whose characters fail CompilerCommons.isValidString.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * fn:unparsed-text Returns a string
 */
public class FN_unparsed_text implements XPathFunction {


    private static final javax.xml.namespace.QName theName = new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "unparsed-text");
    /**
     * The href may be empty or a single string; the encoding, when given, must be exactly one
     * string.
     */
    private static final SequenceType[] Par_Type = {SequenceType.STRING_ZERO_OR_ONE, SequenceType.STRING_ONE};

    public FN_unparsed_text() {
    }

    @Override
    public QName getName() {
        return theName;

    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        return ((arity == 1 || arity == 2));
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }


    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return Par_Type;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> par) {
        return SequenceType.STRING_ZERO_OR_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> par, DynamicXQueryContext context) throws XPathException {
        // With one argument the empty sequence stands for "no encoding", which leaves enc null
        // inside loadString.
        if (par.size() == 2) {
            return loadString(par.get(0), par.get(1), context);
        } else {
            return loadString(par.get(0), EmptySequence.EmptySequence, context);
        }
    }

    /**
     * An empty href returns the empty sequence. A fragment or an unparseable URI gives FOUT1170,
     * and an unsupported encoding or invalid characters give FOUT1190.
     */
    public static XdmSequence loadString(XdmSequence href, XdmSequence encoding, DynamicXQueryContext context) throws XPathException {
        if (href.isEmpty()) {
            return EmptySequence.EmptySequence;
        } else {
            String hRef = href.first().getStringValue();

            // Any '#' in the raw string is rejected before the URI is parsed, wherever it appears.
            if (hRef.contains("#")) {
                throw new XPathException(ExceptionCode.FOUT1170, "Fragment identifier not allowed in href of  'unparsed-text etc.'. Found: '"+hRef+"'");
            }

            URI uri = null;
                try {
                // An empty or whitespace-only href loads the base URI itself.
                if (hRef.trim().length() == 0) {
                    uri = URI.create(context.getStaticContext().getBaseURI().getStringValue());
                } else {
                    
                    uri = new URI(hRef);
                    if (!uri.isAbsolute()) {
                        uri = URI.create(context.getStaticContext().getBaseURI().getStringValue()).resolve(hRef);
                    }
                } } catch (URISyntaxException ex) {
                    throw new XPathException(ExceptionCode.FOUT1170, "href in 'unparsed-text etc.' is no valid uri. Found: '"+hRef+"'");
                }

            // enc stays null when no encoding is passed, and that null is what the resolver
            // receives.
            String enc = null;
            if (!encoding.isEmpty()) {
                enc = encoding.first().getStringValue();

                // The encoding name is checked against the charsets the JVM supports before any
                // resolving or cache lookup.
                if (!Charset.isSupported(enc)) {
                    throw new XPathException(ExceptionCode.FOUT1190, "Encoding not supported in 'unparsed-text etc.'. Found: '"+ enc+"'");
                }
            }
            // do the actual load and resolve
            
            String key = enc == null ? uri.toString() : uri.toString() + " " + enc;
            String txt = context.getResolvedText(key);
            // The cache is keyed by the resolved URI string plus any given encoding. A later call
            // for the same URI and encoding reuses the text instead of calling the resolver again.
            if (txt == null) {
                // not in cache
                txt = context.getConfiguration().getTextURIResolver().resolveText(uri, enc);
                // add to cache
                context.setResolvedText(key, txt);

            }
            // Validity is checked after the text has been cached, so invalid text is refused again
            // on each later call for the same key.
            if (!CompilerCommons.isValidString(txt)) {
                throw new XPathException(ExceptionCode.FOUT1190, "Illegal characters text of 'unparsed-text etc.'");
            }
            
            // The loaded text is returned as a single xs:string.
            return new XS_String(txt);
        }
    }
}
