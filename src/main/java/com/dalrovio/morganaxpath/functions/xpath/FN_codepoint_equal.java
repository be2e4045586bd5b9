/*
 * Implements fn:codepoint-equal, comparing two optional strings and returning an optional boolean.
 * When either argument is empty the result is the empty sequence. Otherwise both strings go
 * through XS_String.compareValues with the collation registered under the codepoint collation URI,
 * and only a comparison result of zero means equal.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_codepoint_equal implements XPathFunction {

    private static final SequenceType[] ParType = new SequenceType[2];

    static {
        ParType[0] = SequenceType.STRING_ZERO_OR_ONE;
        ParType[1] = SequenceType.STRING_ZERO_OR_ONE;
    }


    private static final SequenceType ResultType = SequenceType.BOOLEAN_ZERO_OR_ONE;

    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "codepoint-equal");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity == 2;
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> argumentTypes) {
        return ResultType;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        // Either empty argument wins before any cast, so ("a", ()) gives the empty sequence, not
        // false.
        if (arguments.get(0).isEmpty() || arguments.get(1).isEmpty()) return EmptySequence.EmptySequence;
        // The collation is looked up by its fixed codepoint URI on every call instead of taken
        // from the default collation, so a different default collation has no effect here.
        if (((XS_String) arguments.get(0).first()).compareValues((XS_String) arguments.get(1).first(), context.getStaticContext().getCollation("http://www.w3.org/2005/xpath-functions/collation/codepoint"), context.getImplicitTimezone()) == 0)
            return XS_Boolean.TRUE;
        return XS_Boolean.FALSE;
    }
}
