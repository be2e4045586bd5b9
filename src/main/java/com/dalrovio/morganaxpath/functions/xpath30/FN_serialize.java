/*
 * Implements fn:serialize with one or two arguments. call turns the optional second argument into
 * SerializerOptions and passes the first argument to the static serialize, which chooses JSON
 * output or the sequence's own serialization. In any version the options may come as an element
 * with the expected name; from XPath 3.1 they may also come as a map. An absent or empty second
 * argument gives default options. Any failure during serialization that is not already an
 * XPathException is rethrown as SENR0001.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxpath.nodes.serializer.XdmSerializer;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * XPath function "fn:serialize" Implements the standard fn:serialize function.
 *
 */
public class FN_serialize implements XPathFunction {

    /**
     * Qualified name that an element passed as the second argument must carry; call compares the
     * node's name with it.
     */
    private static final javax.xml.namespace.QName ElementName = new javax.xml.namespace.QName("http://www.w3.org/2010/xslt-xquery-serialization", "serialization-parameters");
    private static final javax.xml.namespace.QName FunctionName = new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "serialize");
    /**
     * The second parameter only limits the argument to at most one item; call checks whether that
     * item is an element or a map.
     */
    private static final SequenceType[] ParamDefinitions = {SequenceType.ANY_SEQUENCE, SequenceType.ITEM_ZERO_OR_ONE};

    public FN_serialize() {
    }

    @Override
    public QName getName() {
        return FunctionName;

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
        return ParamDefinitions;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.STRING_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        SerializerOptions options;
        // An explicit empty sequence as the second argument is handled like an omitted one, so
        // both fall through to default options.
        if (args.size() > 1 && !args.get(1).isEmpty()) {
            if (args.get(1).first() instanceof ModelNode) {
                ModelNode mNode = (ModelNode) args.get(1).first();
                // A node with any other name is rejected with XPTY0004 before its contents are
                // parsed as options.
                if (!mNode.getNodeName().getValue().equals(ElementName)) {
                    throw new XPathException(ExceptionCode.XPTY0004, "Element as second argument in fn:serialize() must be named '" + ElementName.toString() + "'");
                }
                options = SerializerOptions.parseSerializationParameters(mNode);
            } else {
                // A second argument that is not a node is always an error below version 3.1 (for
                // example 3.0); from 3.1 on, a map is accepted and anything else still fails.
                if (context.getConfiguration().getXPathVersion() < 3.1f) {
                    // error in 3.0 if not element named....
                    throw new XPathException(ExceptionCode.XPTY0004, "Second argument of fn:serialize must be element named '" + ElementName.toString() + "' in XPath 3.0.");
                }
                if (args.get(1).first() instanceof Map) {
                    options = SerializerOptions.parseSerializationParameters((Map) args.get(1).first());
                } else {
                    throw new XPathException(ExceptionCode.XPTY0004, "Second argument of fn:serialize must be either Map() or element.");
                }
            }
        } else {
            options = new SerializerOptions();
        }
        return serialize(args.get(0), options);
    }

    /**
     * The input sequence and the already parsed options are both required; the result is always a
     * single string.
     */
    public static XS_String serialize(XdmSequence in, SerializerOptions options) throws XPathException {
        // check if Array or JSON...
        try {
            // JSON is used when the method option is "json" or when the input itself is a Map or
            // an Array, even if another method is set. Every other input goes through the
            // sequence's own serialize.
            if (options.get(SerializerOptions.Options.method).equals("json") || in instanceof Map || in instanceof Array) {
                 // JSON is written as bytes to an in-memory stream, and out.toString() then
                 // decodes those bytes with the platform's default charset.
                 ByteArrayOutputStream out = new ByteArrayOutputStream();
                 XdmSerializer.serializeJSON(out, in, options);
                 out.flush();
                 return new XS_String(out.toString());
            } else {
                return new XS_String(in.serialize(options));
            }
        } catch (Exception ex) {
            // An XPathException is rethrown unchanged so that its error code survives; any other
            // exception is wrapped as SENR0001 and keeps its message.
            if (ex instanceof XPathException) {
                throw (XPathException) ex;
            } else {
                throw new XPathException(ExceptionCode.SENR0001, "Unable to perform fn:serialize: '" + ex.getMessage());
            }
        }
    }
}
