/*
 * Implements the XPath starts-with function. It reports its name, accepts two or three arguments,
 * and at call time tests whether the first string begins with the second under a collation. The
 * collation is the static context's default unless a third argument names one, and an unknown name
 * raises FOCH0002. An empty-sequence argument is treated as a zero-length string before the
 * comparison.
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

public class FN_starts_with implements  XPathFunction {

    /**
     * Three optional strings: the two operands and the collation name; both arities use this same
     * array.
     */
    private final static SequenceType ParType[] = {
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.STRING_ZERO_OR_ONE
    };

    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "starts-with");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int n, float version) {
        return ( n == 2 || n == 3 );
    }

    @Override
    public boolean dependsOnContextItem(int n, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.BOOLEAN_ONE;
    }


    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        XdmSequence arg0 = args.get(0);
        XdmSequence arg1 = args.get(1);

        // The default collation is looked up first so the two-argument form has one to use; a
        // third argument replaces it.
        Collation collation = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());
        if ( args.size() == 3 ) {
            String cname = args.get(2).getStringValue();
            collation = context.getStaticContext().getCollation(cname);
            if ( collation == null )
                throw new XPathException(XPathException.ExceptionCode.FOCH0002,"Unsuppored Collation '"+cname+"' in fn:starts-with");
        }

        // Starting from the empty string lets an empty-sequence argument fall through to the
        // length checks below.
        XS_String a0  = XS_String.EMPTY_STRING;
        XS_String a1  = XS_String.EMPTY_STRING;

        if ( ! arg0.isEmpty() )
            a0 = (XS_String)arg0.first();

        if ( ! arg1.isEmpty() )
            a1 = (XS_String)arg1.first();

        // An empty prefix matches any string, so ("abc", "") yields true before any collation is
        // used; a nonempty prefix against an empty string, ("", "a"), yields false.
        if (a1.getStringLength() == 0 ) {
            return XS_Boolean.TRUE;
        } else if ( a0.getStringLength() == 0 ) {
            return XS_Boolean.FALSE;
        }

        return XS_Boolean.makeXS_Boolean(collation.startswith(a0, a1));

    }
}
