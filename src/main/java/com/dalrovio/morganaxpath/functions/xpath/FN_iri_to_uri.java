package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:iri-to-uri by calling the shared encoder with the characters a URI allows besides
 * letters and digits as keep list.
 */
public class FN_iri_to_uri implements XPathFunction
{
    private static final SequenceType[] ParType = { SequenceType.STRING_ZERO_OR_ONE };
    private static final SequenceType ResultType = SequenceType.STRING_ONE;
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "iri-to-uri");

    /**
     * Printable ASCII except space and the characters " &lt; &gt; \ ^ ` { | }.
     */
    private static final String NonEscapeList = "-_.~!#$%&'()*+,/:;=?@[]";

    public QName getName() { return name; }

    public boolean acceptsArity(int arity, float version) {
        return arity == 1;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        return ResultType;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context)
            throws XPathException {
        // An empty argument gives the empty string.
        String arg1 = "";
        if (!arguments.get(0).isEmpty())
            arg1 = arguments.get(0).first().getStringValue();
        // "%" is kept, so existing escapes stay as they are; "a b" becomes "a%20b" and 'é' %C3%A9.
        return new XS_String(FN_encode_for_uri.encodeToURI(arg1, NonEscapeList));
    }
}
