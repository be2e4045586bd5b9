package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_NCName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:in-scope-namespaces: maps each in-scope prefix of one element to its namespace
 * URI.
 */
public class FN_in_scope_namespaces implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "in-scope-namespaces");
    private static final SequenceType[] ParType = {SequenceType.Element_ONE};

    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float xpathVersion) {
        return arity == 1;
    }

    /**
     * Return true if the function depends on the context item, that is, if the
     * context item must be supplied as an implicit parameter.
     */

    @Override
    public boolean dependsOnContextItem(int arity, float xpathVersion) {
        return false;
    }

    /**
     * Return the definitions (signatures) of the parameters of this function, in XPath-style syntax.
     *
     * @param xpathVersion
     */

    @Override
    public SequenceType[] getParameterDefinitions(float xpathVersion) {
        return ParType;
    }

    /**
     * Get the result type
     *
     * @param args The argument types. Not currently used.
     * @return the return type.
     */

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.ANY_MAP;
    }


    /**
     * The element's prefixes are turned into map entries one at a time. Prefixes with no URI are
     * left out, so an empty set of bindings gives the empty map.
     */
    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws
            XPathException {
        // The parameter type is exactly one element, so the first item is always present and is a
        // node.
        ModelNode node = (ModelNode) args.get(0).first();
        Map result = Map.EmptyMap;
        Iterator iterator = node.getInscopePrefixes().iterator();
        while (iterator.hasNext()) {
            XdmItem prefixObject = (XdmItem) iterator.next();
            String prefix = prefixObject.getStringValue();
            String uri = node.getUriForPrefix(prefix);
            // A prefix the node cannot resolve to a URI adds no entry.
            if (uri == null) {
                // no action
            } else if ("".equals(prefix)) {
                // The empty prefix is not a valid NCName, so it is keyed by a plain string.
                result = new Map(result, new XS_String(""), XS_AnyURI.makeXS_AnyURI(uri));
            } else {
                // Each entry builds a new map from the previous one, so result must be reassigned
                // on every step.
                result = new Map(result, XS_NCName.newInstance(new XS_String(prefix)), XS_AnyURI.makeXS_AnyURI(uri));
            }
        }
        return result;
    }
}
