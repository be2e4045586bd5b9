/*
 * Implements ends-with: call reads two optional strings and an optional collation URI, and treats
 * an empty sequence as the empty string. It then tests the suffix through the collation's endswith
 * method. The collation comes from the static context: the default collation is used unless a
 * third argument names another one.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_ends_with implements XPathFunction
{
    private static final SequenceType[] ParType = { SequenceType.STRING_ZERO_OR_ONE, SequenceType.STRING_ZERO_OR_ONE, SequenceType.STRING_ZERO_OR_ONE };
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "ends-with");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return (arity == 2) || (arity == 3);
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        return SequenceType.BOOLEAN_ONE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context)
            throws XPathException {
        XdmSequence arg1 = arguments.get(0);
        XdmSequence arg2 = arguments.get(1);
        Collation coll = context.getStaticContext().getCollation(
                context.getStaticContext().getDefaultCollation());

        if (arguments.size() == 3) {
            // The string value of the third argument is looked up as a collation URI and replaces
            // the default collation.
            String uri3 = arguments.get(2).getStringValue();
            coll = context.getStaticContext().getCollation(uri3);
        }
        XS_String s1 = XS_String.EMPTY_STRING;
        XS_String s2 = XS_String.EMPTY_STRING;

        if (!arg1.isEmpty()) {
            // The casts rely on the arguments already matching the declared optional-string types.
            s1 = (XS_String)arg1.first();
        }

        if (!arg2.isEmpty()) {
            s2 = (XS_String)arg2.first();
        }

        // An empty suffix always matches, even against an empty first string, so ends-with("", "")
        // is true. Otherwise an empty first string gives false before the collation is used.
        if (s2.getStringLength() == 0)
            return XS_Boolean.TRUE;
        if (s1.getStringLength() == 0)
            return XS_Boolean.FALSE;
        return XS_Boolean.makeXS_Boolean(coll.endswith(s1, s2));
    }
}
