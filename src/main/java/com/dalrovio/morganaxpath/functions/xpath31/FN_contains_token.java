/*
 * Tests whether any string in the first argument contains, after splitting at whitespace, a token
 * that compares equal to the second argument under a collation. The search token is trimmed first.
 * An empty input sequence, or a token that is empty after trimming, returns false before any
 * collation is looked up. The collation URI comes from the optional third argument or the static
 * context's default, and is resolved through the static context. The first match returns true at
 * once.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_contains_token implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "contains-token");
    /**
     * The parameters are zero or more strings to search, followed by the token and the collation
     * URI, each exactly one string.
     */
    private static final SequenceType[] ParType = new SequenceType[] { SequenceType.STRING_ZERO_OR_MORE,
	    SequenceType.STRING_ONE, SequenceType.STRING_ONE };

    @Override
    public QName getName() {
	return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
	return arity == 2 || arity == 3;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
	return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
	return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parType) {
	return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> parVal, DynamicXQueryContext dynContext) throws XPathException {
	XdmSequence values = parVal.get(0);
	if (values.size() == 0) {
	    return XS_Boolean.FALSE;
	}
	// Trimming means a token argument of "  a " searches for "a".
	String tokenStr = parVal.get(1).first().getStringValue().trim();
	if (tokenStr.length() == 0) {
	    return XS_Boolean.FALSE;
	}
	XS_String token = new XS_String(tokenStr);
	String collationStr = dynContext.getStaticContext().getDefaultCollation();
	if (parVal.size() == 3) {
	    collationStr = parVal.get(2).first().getStringValue();
	}

	Collation theCollation = dynContext.getStaticContext().getCollation(collationStr);
	XdmItemIterator it = values.iterator();
	while (it.hasNext()) {
	    XdmItem item = it.next();
	    String str = item.getStringValue();
	    // split("\\s") breaks at every single whitespace character, so "a  b" yields "a", "", "b",
	    // and the empty piece is compared like any other.
	    String[] tokens = str.split("\\s");
	    for (String t : tokens) {
		XS_String reflectedStr = new XS_String(t);
		// A comparison result of 0 counts as a match, so equality is whatever the chosen collation
		// treats as equal.
		if (theCollation.compare(reflectedStr, token) == 0) {
		    return XS_Boolean.TRUE;
		}
	    }
	}
	return XS_Boolean.FALSE;
    }
}
