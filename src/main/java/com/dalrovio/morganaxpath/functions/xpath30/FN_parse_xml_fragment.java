/*
 * Implements fn:parse-xml-fragment, which parses a string that may hold several top-level nodes or
 * none. It handles an optional leading text declaration, then wraps the content in an artificial
 * root element so that the parser accepts it. After building that wrapper document, it emits each
 * child of the wrapper, in order, into a new document, and returns that document.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.DocumentNodeTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.StringReader;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FN_parse_xml_fragment implements XPathFunction {

    private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions", "parse-xml-fragment");
    private final static SequenceType[] Par_Type = {
            SequenceType.STRING_ZERO_OR_ONE
    };
    private final static SequenceType Res_Type = SequenceType.makeSequenceType(DocumentNodeTest.DocumentNodeTest);

    public QName getName() {
        return theName;
    }

    public boolean acceptsArity(int arity, float XPathVersion) {
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arg_no, float XPathVersion) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float XPathVersion) {
        return Par_Type;
    }

    public SequenceType getResultType(List<SequenceType> parameters) {
        return Res_Type;
    }

    public XdmSequence call(final List<XdmSequence> parameters, DynamicXQueryContext context) throws XPathException {

        if (parameters.get(0).isEmpty())
            return EmptySequence.EmptySequence;

        String input = parameters.get(0).first().getStringValue();
        String prep;
        // Only input that begins exactly with "<?xml " is treated as a text declaration. Anything
        // else, including a declaration preceded by whitespace, is wrapped unchanged.
        if (input.startsWith("<?xml ")) {

            // Text declaration must carry an encoding and must not carry standalone; it is stripped before parsing
            int declEnd = input.indexOf("?>");
            // When "?>" is absent, the whole input is searched for the encoding and standalone
            // attributes.
            String decl = declEnd < 0 ? input : input.substring(0, declEnd);
            // For example, "<?xml version='1.0' encoding='UTF-8'?><a/>" passes these checks, while
            // "<?xml version='1.0'?><a/>" fails with FODC0006.
            if (! decl.contains(" encoding"))
                throw new XPathException(XPathException.ExceptionCode.FODC0006, "Missing attribute 'encoding' in text declaration.");
            if (decl.contains(" standalone"))
                throw new XPathException(XPathException.ExceptionCode.FODC0006, "Attribute 'standalone' not allowed in text declaration.");

            // Only the text after the closing "?>" is wrapped, so the declaration never reaches
            // the parser inside the wrapper element.
            prep = "<morgana-root-fragment>" + input.substring(input.indexOf("?>") + 2) + "</morgana-root-fragment>";

        } // if
        else {
            // For example, the input "<a/>text<b/>" becomes
            // "<morgana-root-fragment><a/>text<b/></morgana-root-fragment>", which has a single
            // root element as XML requires.
            prep = "<morgana-root-fragment>" + input + "</morgana-root-fragment>";
        }

        // Prepare root document for fragment
        ModelNode fragment_doc;
        // Unlike parse-xml, this build passes no base URI or system ID.
        try {
            // Multiple roots are not allowed, so we emulate using an artificial root and discard it later
            fragment_doc = context.getConfiguration().getNodeModel()
                    .build(null, new InputSource(new StringReader(prep)),
                            null,null,null,false, Map.EmptyMap);

            // Get children of artificial root
            XdmSequence children = fragment_doc.getAxis(ModelNode.NodeAxis.CHILD);
            // The wrapper document's first child is the artificial root element. Its children are
            // the fragment's own top-level nodes: in the example above, the element a, the text
            // "text" and the element b.
            children = ((ModelNode) children.first()).getAxis(ModelNode.NodeAxis.CHILD);

            // Stream the children of the artificial root into a new document and return that document
            ModelNodeEmitter emitter = context.getConfiguration().getNodeModel().newEmitter(null);
            for (XdmItemIterator iterator = children.iterator(); iterator.hasNext(); ) {
                // The nodes are emitted one by one in child order, which keeps the fragment's
                // original sequence in the new document. The artificial root is left behind.
                emitter.emit((ModelNode) iterator.next());
            }

            return emitter.getDocument();

        }
        catch (SAXException e) {
            // Malformed content, such as a stray "<" in the input, surfaces as a SAXException and
            // is reported as FODC0006.
            throw new XPathException(XPathException.ExceptionCode.FODC0006, e.getMessage());
        }
        catch (Exception e) {
            if (e instanceof XPathException)
                throw (XPathException) e;
            else
                throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, e.getMessage());
        }

    }

}
