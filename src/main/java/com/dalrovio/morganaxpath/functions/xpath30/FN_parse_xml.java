/*
 * Implements fn:parse-xml, which parses the string value of its argument as a complete XML
 * document through the configured node model and returns the built document node. SAX parse errors
 * become FODC0006. An XPathException passes through unchanged, and any other failure becomes
 * INTERNAL_ERROR.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.DocumentNodeTest;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.StringReader;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FN_parse_xml implements XPathFunction {

    private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions", "parse-xml");
    private final static SequenceType[] Par_Type = {
            SequenceType.STRING_ZERO_OR_ONE
    };
    /**
     * The result type is a single document node, built from DocumentNodeTest.
     */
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

        // An empty argument returns the empty sequence without calling the parser.
        if (parameters.get(0).isEmpty())
            return EmptySequence.EmptySequence;

        // Extract input reader and build document
        try {

            // Expects string value of input parameter
            InputSource input = new InputSource(new StringReader(parameters.get(0).first().getStringValue()));
            // When the static context has a base URI, it is set as the system ID of the SAX
            // InputSource, so the parser resolves relative references against it. When there is no
            // base URI, the system ID is left unset.
            if (context.getStaticContext().getBaseURI() != null)
                input.setSystemId(context.getStaticContext().getBaseURI().getStringValue());

            // The same base URI is also passed to the node model's build call, together with an
            // empty map.
            return context.getConfiguration().getNodeModel().build(null, input,
                    null, null, context.getStaticContext().getBaseURI(), false, Map.EmptyMap);

        }
        catch (SAXException e) {
            throw new XPathException(XPathException.ExceptionCode.FODC0006, e.getMessage());
        }
        catch (Exception e) {
            // An XPathException raised inside build is rethrown as it is, so its original error
            // code is not replaced by INTERNAL_ERROR.
            if (e instanceof XPathException)
                throw (XPathException) e;
            else
                throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, e.getMessage());
        }

    }

}
