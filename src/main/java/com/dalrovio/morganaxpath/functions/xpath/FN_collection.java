/*
 * Implements fn:collection, returning the default collection when called without an argument or
 * with an empty one, and otherwise the collection named by the argument string. Results are first
 * looked up in the dynamic context's collection cache. On a miss the string is checked, parsed,
 * made absolute against the static base URI if needed, and handed to the configuration's
 * collection resolver. A non-null result is stored back in the collection cache under the argument
 * string, and every node in it that has a document base URI is also stored in the context as a
 * resolved document.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_collection implements XPathFunction {

    private static final SequenceType[] ParType = new SequenceType[1];

    static {
        ParType[0] = SequenceType.STRING_ZERO_OR_ONE;
    }

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "collection");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity == 0 || arity == 1;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    public SequenceType getResultType(List<SequenceType> argumentTypes) {
        return SequenceType.ANY_SEQUENCE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        URI u = null;
        String surl = null;
        XQueryConfiguration config = (context.getConfiguration());
        if (arguments.size() == 0 || arguments.get(0).isEmpty())        // Default collection
        {
            // The default collection is cached under the null key, and on a miss u stays null, so
            // the resolver receives a null URI for it.
            XdmSequence seq = context.getResolvedCollection(null);
            if (seq != null) return seq;
        } else {
            surl = arguments.get(0).first().getStringValue();
            XdmSequence seq = context.getResolvedCollection(surl);
            // The cache is keyed by the string exactly as given, before validation or resolution,
            // so a relative and an absolute spelling of the same collection are cached separately.
            if (seq != null) return seq;
            // A backslash is rejected with FODC0004 before parsing, and a URISyntaxException from
            // parsing is reported with the same code.
            if (surl.indexOf('\\') != -1)
                throw new XPathException(XPathException.ExceptionCode.FODC0004, "URI '" + surl + "' is not a valid uri. Contains '', use '/' instead.");
            try {
                u = new URI(surl);
            } catch (java.net.URISyntaxException use) {
                throw new XPathException(XPathException.ExceptionCode.FODC0004, "Invalid argument to 'fn:collection':" + surl + ":");
            }
            // A relative URI needs the static base URI; if that is absent or does not parse,
            // refurl stays null and FODC0004 is raised. Otherwise URI.resolve joins them, so
            // relative "c1" against a base ending in "/data/" gives a URI ending in "/data/c1".
            if (!u.isAbsolute()) {
                URI refurl = null;
                if (!(context.getStaticContext().getBaseURI() == null))
                    try {
                        refurl = new URI(context.getStaticContext().getBaseURI().getStringValue());
                    } catch (URISyntaxException e) {
                        refurl = null;
                    }
                if (refurl == null) throw new XPathException(XPathException.ExceptionCode.FODC0004, "URI '" + u.toString() + "' is relative and no baseURI provided.");

                u = refurl.resolve(u);
            }
        }

        XdmSequence seqr = (context.getConfiguration()).getCollectionURIResolver().resolveCollection(u, config);
        // A null from the resolver is returned as it is and nothing is cached.
        if (seqr != null) {
            context.setResolvedCollection(surl, seqr);    // Put it into our collection cache
            Iterator it = seqr.iterator();
            while (it.hasNext()) {                        // All Documents associated to the collection should also get cached
                XdmItem item = (XdmItem) it.next();
                // Non-node items and nodes without a document base URI are skipped, since there is
                // no key to store them under.
                if (!(item instanceof ModelNode)) continue;
                ModelNode node = (ModelNode) item;
                XS_AnyURI base = node.getDocumentBaseURI();
                if (base == null) continue;
                context.setResolvedDocument(base.getStringValue(), node);
            }
        }
        return seqr;
    }
}
