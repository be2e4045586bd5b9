package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Xpath 2.0 function: data()
 * If applied to a function item or map, dynamic error [err:FOTY0013] is raised.
 */

public class FN_data implements XPathFunction {

    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE);
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.ANY_SEQUENCE};

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "data");

    /**
     * Get the name of the function.
     *
     * @return the name of the function
     */
    @Override
    public QName getName() {
        return name;
    }

    /**
     * Test whether the function accepts the given number of arguments.
     *
     * @param args number of arguments
     * @param langVersion XPath version for which the function is needed
     */
    @Override
    public boolean acceptsArity(int args, float langVersion) {
        // The zero-argument form, which atomizes the context item, is accepted only for language
        // version 3.0 and later.
        return (args == 1)
                || (langVersion >= 3.0f && args == 0); // with one argument or missing arguments
    }

    @Override
    public boolean dependsOnContextItem(int arity, float langVersion) {
        // Only the zero-argument form reads the context item, so only that form reports a
        // dependency on it.
        return arity == 0;
    }

    /**
     * Get the definitions of the declared arguments. Used when checking calls
     * statically. If the function has variable arity, returns the list of argument types
     * for the minimum arity.
     */
    @Override
    public SequenceType[] getParameterDefinitions(float langVersion) {
        return ParType;
    }

    /**
     * Get the result type of the function.
     */
    @Override
    public SequenceType getResultType(List<SequenceType> paramTypes) {
        return ResultType;
    }

    /**
     * Call the function
     *
     * @param arguments the values of the arguments
     * @return a Sequence representing the return value
     */
    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        if (arguments.size() == 0) {
            // Without a context item the zero-argument form raises XPDY0002 instead of returning
            // an empty sequence.
            if (context.getContextItem() == null) {
                throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No context item found for fn:data()");
            }
            return data(context.getContextItem());
        } else {
            return data(arguments.get(0));
        }
    }

    // ========================================================================================

    /**
     * Get the typed value of a table of items. If the table contains complex nodes, all descendant text nodes are
     * concatenated in their order of processing into one string. Arrays are atomized entry by entry.
     * <p>
     *     If a value is a map or function, an error is raised.
     * </p>
     *
     * @param argument original nodes to be atomized
     * @return table of atomic values
     * @throws XPathException in case that the values cannot be atomized (there are functions or maps)
     */
    public static XdmSequence data(XdmSequence argument) throws XPathException {
        // An empty argument is returned as it is, without building a new list.
        if (argument.isEmpty())
            return argument;
        ItemList ret = new ItemList();
        for (XdmItem item : argument) {
            // XdmValue items are added unchanged.
            if (item instanceof XdmValue) {
                ret.add(item);
            } else if (item instanceof Array) {
                Array arr = (Array) item;
                // Array entries are numbered from 1 to length() inclusive; an array of length 3
                // reads entries 1, 2 and 3. The recursive call flattens nested arrays.
                for (int i = 1; i <= arr.length(); i++) { // XPath semantics
                    ret.addAll(data(arr.getEntry(i)));
                }
            } else if (item instanceof ModelNode) {
                // Text, attribute, comment and processing instruction nodes deliver their typed value directly.
                ModelNode node = (ModelNode) item;
                if (node.getNodeKind() == ModelNode.NodeKinds.TEXT || node.getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE ||
                        node.getNodeKind() == ModelNode.NodeKinds.COMMENT || node.getNodeKind() == ModelNode.NodeKinds.PROCESSING_INSTRUCTION) {
                    // For these four node kinds the typed value is added directly, with no walk
                    // over descendants.
                    ret.add(node.getTypedValue());
                } else {
                    // Get all descendant text nodes, concatenate their string value
                    StringBuilder sequenceAsString = new StringBuilder();
                    ModelNode textNode;
                    // Only text nodes on the descendant axis contribute, and comments and
                    // processing instructions are skipped. For <a>x<b>y</b><!--c-->z</a> the
                    // result is the untyped atomic "xyz".
                    XdmSequence axis = node.getAxis(ModelNode.NodeAxis.DESCENDANT);
                    for (XdmItem descNode : axis) {
                        textNode = (ModelNode) descNode;
                        switch (textNode.getNodeKind()) {
                            case TEXT:
                                sequenceAsString.append(textNode.getStringValue());
                        }
                    }
                    ret.add(new XS_UntypedAtomic(sequenceAsString.toString()));
                }
            } else {
                // Any item that is not a value, array or node raises FOTY0013, and the whole call
                // fails.
                throw new XPathException(XPathException.ExceptionCode.FOTY0013, "Argument to fn:data() contains function or map");
            }
        }
        XdmSequence retSeq = XdmSequence.wrap(ret);
        return retSeq;
    }
}
