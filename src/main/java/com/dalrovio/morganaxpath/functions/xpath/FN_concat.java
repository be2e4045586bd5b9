/*
 * Implements fn:concat for two or more arguments, each an optional atomic value, joining their
 * string values into one xs:string. The logic sits in the public static concat, which call
 * forwards to. Each argument is atomized, an empty one contributes nothing, and an argument with
 * more than one item raises XPTY0004.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_concat implements XPathFunction {
    /**
     * A zero-or-one atomic value type, declared public and used for both entries of the parameter
     * definitions.
     */
    public final static SequenceType AnyAtomicTypeSequence = SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
    private static final SequenceType[] ParType = new SequenceType[2];

    static {
        ParType[0] = AnyAtomicTypeSequence;
        ParType[1] = AnyAtomicTypeSequence;
    }

    public static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "concat");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        return arity >= 2;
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
        return SequenceType.STRING_ONE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
        return concat(arguments);
    }

    public static XdmSequence concat(List<XdmSequence> arguments) throws XPathException {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < arguments.size(); i++) {
            AtomizingIterator it = arguments.get(i).atomize();
            // An empty argument adds nothing, so concat("a", (), 1) yields "a1".
            if (!it.hasNext()) continue;
            XdmItem ai = it.next();
            // Reading a second item from the atomizing iterator detects multi-item arguments such
            // as ("a", "b") and raises XPTY0004 instead of joining them.
            if (it.hasNext())
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Concat is for individual values. Use string-join for sequences");
            b.append(ai.getStringValue());
        }
        return new XS_String(b.toString());
    }

}
