/*
 * Implements the error function, which never returns normally: call always throws an
 * XPathException built from an error code, an optional description and an optional error object.
 * The declared result type is NONE, to match a call that never returns.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_error implements XPathFunction
{
    private static final SequenceType[] ParType = { SequenceType.makeSequenceType(XS_QName.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE), SequenceType.STRING_ONE, SequenceType.ANY_SEQUENCE };
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "error");

    public QName getName() {
        return name;
    }

    public boolean acceptsArity(int arity, float version) {
        // Every arity from 0 to 3 is accepted, and the argument count decides which parts of the
        // exception are filled in.
        return (arity >= 0) && (arity <= 3);
    }

    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        return SequenceType.NONE;
    }

    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context)
            throws XPathException {
        XS_QName errCode = null;
        // With no arguments, the code is FOER0000 in the standard error namespace with the prefix
        // err.
        if (arguments.size() == 0) {
            errCode = new XS_QName(new QName("http://www.w3.org/2005/xqt-errors", XPathException.ExceptionCode.FOER0000.toString(), "err"));
        }
        else if (arguments.get(0).isEmpty()) {
            // An empty code argument becomes XPTY0004 only when the configured XPath version is
            // below 3.1 and no description follows. For example, error(()) under version 3.0 gives
            // XPTY0004, while error((), "msg") gives FOER0000.
            if ((context.getConfiguration().getXPathVersion() < 3.1F) && (arguments.size() < 2))
                errCode = new XS_QName(new QName("http://www.w3.org/2005/xqt-errors", XPathException.ExceptionCode.XPTY0004.toString(), "err"));
            else
                errCode = new XS_QName(new QName("http://www.w3.org/2005/xqt-errors", XPathException.ExceptionCode.FOER0000.toString(), "err"));
        }
        else {
            errCode = (XS_QName)arguments.get(0).first();
        }
        // description and errObject stay null for the arities that do not supply them, and are
        // passed on as null.
        String description = null;
        // A description is taken when two or more arguments are given.
        if (arguments.size() >= 2)
            description = arguments.get(1).first().getStringValue();
        XdmSequence errObject = null;
        if (arguments.size() == 3)
            errObject = arguments.get(2);
        throw new XPathException(errCode, description, errObject);
    }
}
