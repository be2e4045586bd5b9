/*
 * Implements fn:QName. It builds an xs:QName from an optional namespace string and a lexical name
 * that may carry a prefix, and rejects malformed names with FOCA0002.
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

public class FN_QName implements XPathFunction {
    private static final SequenceType[] ParType = new SequenceType[] {
        SequenceType.STRING_ZERO_OR_ONE,
        SequenceType.STRING_ONE
    };
    
    private static final SequenceType ResultType = 
        SequenceType.makeSequenceType(XS_QName.class);

    private static final QName name =
        new QName("http://www.w3.org/2005/xpath-functions","QName");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int num, float version) {
        return (num==2);
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }
    
    public SequenceType[] getParameterDefinitions(final float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> inputs) {
        return ResultType;
    }

    @Override
    public XdmSequence call(
        List<XdmSequence> params,
        DynamicXQueryContext context
    ) throws XPathException {
        // An empty first argument means no namespace, which is held as the empty string.
        String ns="";
        if (! params.get(0).isEmpty()) {
            ns = params.get(0).first().getStringValue();
        }
        // The second argument is declared as exactly one string, so first() is read with no empty
        // check.
        String qn = params.get(1).first().getStringValue();
        // A leading or trailing colon and an empty name are rejected before splitting, since split
        // would drop a trailing empty part.
        if (    qn.startsWith(":") 
            || qn.endsWith(":")
            || qn.equals("")) {
            throw new XPathException(
                    XPathException.ExceptionCode.FOCA0002,
                    "NamespaceURI required for QName '"+qn+"'"
                    );
        }
        String temp[]=params.get(1).first().getStringValue().split(":");
        // A prefix needs a namespace, and more than one colon fails: ('', 'p:x') throws, and so
        // does ('ns', 'a::b'), which splits into three parts.
        if ( (temp.length == 2 && ns.equals("")) || temp.length > 2) {
            throw new XPathException(
                    XPathException.ExceptionCode.FOCA0002,
                    "NamespaceURI required for QName '"+qn+"'"
                    );
        }
        QName qname = null;
        if (temp.length == 2) {
             // The QName constructor takes the namespace, then the local part, then the prefix, so
             // the split parts are passed in reverse order.
             qname = new QName(ns, temp[1], temp[0]);
        }
        else {
            qname = new QName(ns, temp[0]);
        }
        // Only the first character of the local part, and then of any prefix, is checked, and only
        // ASCII letters and underscore pass: '1x' fails while '_x' is accepted.
        char ch = qname.getLocalPart().charAt(0);
        if ( (ch >= 'A' && ch <= 'Z') || ch=='_' || (ch >= 'a' && ch <= 'z') ) {
            if (!qname.getPrefix().equals("")) {
                ch = qname.getPrefix().charAt(0);
                if ( !( (ch >= 'A' && ch <= 'Z') || ch=='_' || (ch >= 'a' && ch <= 'z') ) ) {
                    throw new XPathException(
                            XPathException.ExceptionCode.FOCA0002,
                            "Illegal QName '"+qn+"'"
                            );
                }
            }
            return new XS_QName(qname);
        }
        throw new XPathException(
                XPathException.ExceptionCode.FOCA0002,
                "Illegal QName '"+qn+"'"
                );
    }
}
