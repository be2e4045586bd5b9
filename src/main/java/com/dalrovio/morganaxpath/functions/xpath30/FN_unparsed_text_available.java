/*
 * Reports whether fn:unparsed-text would succeed for the given href and optional encoding. It runs
 * FN_unparsed_text.loadString and maps any exception to false. Because the text is really loaded,
 * a successful check also fills the context's text cache, and a later fn:unparsed-text call for
 * the same URI and encoding reuses that text.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * fn:unparsed-text-available Returns whether the text can be loaded
 */
public class FN_unparsed_text_available implements XPathFunction {


    private static final javax.xml.namespace.QName theName = new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "unparsed-text-available");
    private static final SequenceType[] Par_Type = {SequenceType.STRING_ZERO_OR_ONE, SequenceType.STRING_ONE};

    public FN_unparsed_text_available() {
    }

    @Override
    public QName getName() {
        return theName;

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
        return Par_Type;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> par) {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> par, DynamicXQueryContext context) throws XPathException {
        // An empty href gives false here, while loadString itself would return the empty sequence.
        if (par.get(0).isEmpty()) {
            return XS_Boolean.FALSE;
        }
        // Every exception, XPathException or otherwise, becomes false. The loaded text is
        // discarded, and only the fact that loading succeeded matters.
        try {
            XdmSequence enc = EmptySequence.EmptySequence;
            // An encoding is passed on only for the two-argument form; otherwise the empty
            // sequence means none.
            if (par.size()==2) {
                enc=par.get(1);
            }
            FN_unparsed_text.loadString(par.get(0), enc, context);
            return XS_Boolean.TRUE;
        } catch (Exception ex) {
            return XS_Boolean.FALSE;
        }
    }
}
