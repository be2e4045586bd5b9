/*
 * Implements string-to-codepoints, which turns one optional string into a sequence of integers,
 * one per code point, in string order. An empty argument or a zero-length string gives the empty
 * sequence rather than an empty list.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ValueList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_string_to_codepoints implements XPathFunction {

    private final static SequenceType ParType[] = {
            SequenceType.STRING_ZERO_OR_ONE
    };
    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "string-to-codepoints");
    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int n, float version) {
        // Only the single-argument form exists.
        return ( n == 1 );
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
        return SequenceType.INTEGER_ZERO_OR_MORE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        // The empty-sequence check and the zero-length check both return the empty sequence, so an
        // empty ValueList is never wrapped.
        if ( args.get(0).isEmpty() )
            return EmptySequence.EmptySequence;

        // The cast expects the item to be an xs:string, as the parameter definition declares.
        XS_String sv = (XS_String)args.get(0).first();

        if ( sv.getStringValue().length()== 0) {
            return EmptySequence.EmptySequence;
        }

        Integer cps[] = XS_String.toCodepoints(sv);
        ValueList res = new ValueList();
        // Each code point becomes one XS_Integer, so "AB" yields (65, 66) in that order.
        for ( int i=0; i<cps.length; i++ ) {

            XS_Integer icp = XS_Integer.makeXS_Integer(cps[i].intValue());
            res.add(icp);
        }
        return XdmSequence.wrap(res);
    }
}
