/*
 * Implements string-join, which joins the string values of a sequence's items with a separator
 * placed only between neighbouring items. The separator is empty when only one argument is given,
 * and that one-argument form is accepted only from version 3.0. Parameter types depend on the
 * version: before 3.1 the first argument must be strings, and from 3.1 on it may be any atomic
 * values.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_string_join implements XPathFunction {

    private final static SequenceType ParType20[] = {
            SequenceType.STRING_ZERO_OR_MORE,
            SequenceType.STRING_ONE
    };

    private final static SequenceType ParType31[] = {
            SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_MORE),
            SequenceType.STRING_ONE
    };

    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "string-join");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int n, float version) {
        // Two arguments are allowed at any version; a single argument only at 3.0 or later.
        return (version >= 3.0f && n ==1 ) || n == 2;
    }

    @Override
    public boolean dependsOnContextItem(int n, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        if ( version < 3.1f ) {
            return ParType20;
        } else {
            return ParType31;
        }
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.STRING_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {

        StringBuilder sb = new StringBuilder();
        // The empty default separator makes the one-argument form a plain concatenation.
        String sep = "";

        if ( args.size() == 2 ) {
            sep = args.get(1).getStringValue();
        }

        XdmItemIterator iter = args.get(0).iterator();
        while ( iter.hasNext() ) {
            XdmItem item = iter.next();
            sb.append(item.getStringValue());
            // Checking hasNext after appending keeps the separator off the end: items "a", "b",
            // "c" with "-" give "a-b-c", and an empty sequence gives "".
            if ( iter.hasNext() ) {
                sb.append(sep);
            }
        }

        return new XS_String(sb.toString());
    }
}
