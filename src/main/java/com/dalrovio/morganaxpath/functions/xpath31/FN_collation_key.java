/*
 * Computes a collation key as an xs:base64Binary value for one string. The collation URI comes
 * from the second argument when present and otherwise from the configuration's default collation.
 * That URI is resolved through the configuration's collation resolver, and the resolved collation
 * builds the key. Arity 1 or 2 is accepted; the parameter table lists two strings, and a
 * one-argument call uses only the first.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_base64Binary;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Returns the collation key of a string, using the default or the given collation.
 */
public class FN_collation_key implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "collation-key");
    private static final SequenceType[] TheParType =
	    new SequenceType[] { SequenceType.STRING_ONE, SequenceType.STRING_ONE };
    /**
     * The result type is built from the base64Binary item class, so callers see a key typed as
     * binary data rather than as a string.
     */
    private static final SequenceType TheResultType = SequenceType.makeSequenceType(XS_base64Binary.class);

    @Override
    public QName getName() {
	return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
	return arity == 1 || arity == 2;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
	return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
	return TheParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parType) {
	return TheResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> parVal, DynamicXQueryContext dynContext) throws XPathException {
	XS_String str = (XS_String) parVal.get(0).first();
	// The default comes from the configuration here, whereas contains-token takes its default from
	// the static context.
	String collString = dynContext.getConfiguration().getDefaultCollation();
	if (parVal.size() == 2) {
	    // Only the first item's string value is used as the URI; the parameter type allows exactly
	    // one string.
	    collString = parVal.get(1).first().getStringValue();
	}
	return dynContext.getConfiguration().getCollationURIResolver().resolve(collString).getCollationKey(str);
    }
}
