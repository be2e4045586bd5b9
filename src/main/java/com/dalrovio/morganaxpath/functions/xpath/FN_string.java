/*
 * Implements the string function, which turns one item, or the context item when there is no
 * argument, into an xs:string. Atomic values are cast through the value factory. Attribute,
 * comment, processing-instruction and text nodes use the string of their typed value. Any other
 * node kind is rebuilt by joining the text of its descendant text nodes in axis order, and items
 * that are neither values nor model nodes raise FOTY0014.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_string implements XPathFunction {

    /**
     * A single optional item of any kind; the zero-argument form has no parameters.
     */
    private final static SequenceType ParType[] = {
            SequenceType.makeSequenceType(AnItem.AnItem, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)
    };

    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "string");

    @Override
    public QName getName() { return name; }

    @Override
    public boolean acceptsArity(int n, float version) {
        return ( n == 0 || n == 1 );
    }

    @Override
    public boolean dependsOnContextItem(int n, float version) {
        // Only the zero-argument form reads the focus, so the caller must supply a context item
        // for it.
        return (n==0);
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.STRING_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        XdmItem item= null;

        // An explicit empty argument returns the zero-length string without touching the context.
        if ( args.size() != 0 ) {
            if (args.get(0).isEmpty()) {
                return XS_String.EMPTY_STRING;
            }
            item = args.get(0).first();
        }
        else {
            item = context.getContextItem();
            // With no argument and no context item, the call fails with XPDY0002.
            if ( item == null ) {
                throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No argument provided for fn:string and no context item found");
            }
        }

        if ( item instanceof XdmValue) {
            return ValueFactory.castSingleValue((XdmValue) item, XS_String.class);
        } else if ( item instanceof ModelNode ) {
            ModelNode node = (ModelNode)item;
            ModelNode.NodeKinds nodeKind = node.getNodeKind();
            // These four kinds hold their own text, so their typed value gives the string without
            // walking any children.
            if ( nodeKind == ModelNode.NodeKinds.ATTRIBUTE ||
                    nodeKind == ModelNode.NodeKinds.COMMENT ||
                    nodeKind == ModelNode.NodeKinds.PROCESSING_INSTRUCTION ||
                    nodeKind == ModelNode.NodeKinds.TEXT) {
                XS_String result = new XS_String(node.getTypedValue().getStringValue());
                return result;
            } else  {
                // Concatenate all descendant text nodes
                XdmSequence desc = node.getAxis(ModelNode.NodeAxis.DESCENDANT);
                StringBuilder sb = new StringBuilder();
                for (XdmItem item1 : desc) {
                    // Each descendant is cast to a model node and only text nodes add to the
                    // result: an element holding text "a", a child element with text "b" and a
                    // comment gives "ab".
                    ModelNode n = (ModelNode)item1;
                    if ( n.getNodeKind() == ModelNode.NodeKinds.TEXT ) {
                        sb.append(item1.getStringValue());
                    }
                }
                return new XS_String(sb.toString());
            }
        }
        else {
            throw new XPathException(XPathException.ExceptionCode.FOTY0014, "Argument to fn:string is function, map or array.");
        }
    }


}
