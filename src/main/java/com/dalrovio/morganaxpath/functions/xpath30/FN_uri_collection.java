/*
 * Implements fn:uri-collection with zero or one argument. With no argument or an empty one, it
 * asks the configuration for the default collection by passing a null URI. Otherwise the href is
 * checked for backslashes, parsed, made absolute against the static base URI and then looked up.
 * On both paths a null or empty result from the configuration raises FODC0002, so an empty
 * collection is reported as an error instead of being returned.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * fn:uri-collection(arg)
 */
public class FN_uri_collection implements XPathFunction {

    private static final SequenceType[] ParType = {SequenceType.STRING_ZERO_OR_ONE};
    /**
     * The result is declared as zero or more xs:anyURI items, whatever the configuration returns.
     */
    private static final SequenceType ResType = SequenceType.makeSequenceType(XS_AnyURI.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE);

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "uri-collection");

    public FN_uri_collection() {
    }

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        return arity == 0 || arity == 1;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> par) {
        return ResType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        XdmSequence result;
        URI uri = null;
        // args.isEmpty() covers the zero-argument form; an explicit empty argument takes the same
        // default path.
        if (args.isEmpty() || args.get(0).isEmpty()) { // look for default.
            result = context.getStaticContext().getConfiguration().getURICollection(null);
            if (result != null && !result.isEmpty()) {
                return result;
            } else {
                throw new XPathException(ExceptionCode.FODC0002, "No default URI collection found.");
            }
        } else {
            String hRef = args.get(0).first().getStringValue();
            // A backslash is rejected with FODC0004 before parsing, for example "dir\\file" fails
            // even if it would otherwise parse.
            if (hRef.indexOf('\\')!=-1) { // back slashes are not allowed in the uri
                throw new XPathException(ExceptionCode.FODC0004, "URI '" + hRef + "' is not a valid uri. Contains '', use '/' instead.");
            }
            try {
                uri = new URI(hRef);
            } catch (URISyntaxException ex) { // xpath error if invalid URI.
                throw new XPathException(ExceptionCode.FODC0004, "Invalid argument to 'fn:uri-collection':" + hRef+ ":");
            }
            // A relative URI needs a base. A base that is missing or cannot be parsed gives
            // FODC0002, not FODC0004. For example, base "file:/data/" with "docs" gives
            // "file:/data/docs".
            if (!uri.isAbsolute()) {
                URI rer = null;
                if (context.getStaticContext().getBaseURI()!=null) {
                    try {
                        rer = new URI(context.getStaticContext().getBaseURI().getStringValue());
                    } catch (URISyntaxException ex) {
                        rer = null;
                    }
                }
                if (rer == null) {
                    throw new XPathException(ExceptionCode.FODC0002, "URI '" + uri.toString() + "' is relative and no baseURI provided.");
                }
                uri = rer.resolve(uri);
            }

            // The lookup uses the resolved absolute URI, while the error message below shows the
            // href as written.
            result = context.getStaticContext().getConfiguration().getURICollection(uri);
            if (result != null && !result.isEmpty()) {
                return result;
            } else {
                throw new XPathException(ExceptionCode.FODC0002, "No URI collection found for '" + hRef + "'.");
            }
        }

    }
   

}
