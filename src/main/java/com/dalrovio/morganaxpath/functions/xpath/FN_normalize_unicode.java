/*
 * Implements fn:normalize-unicode with java.text.Normalizer. The first argument is the text and
 * the optional second one names the normalization form, which defaults to NFC. An empty first
 * argument returns the empty string, and a zero-length form name returns the input unchanged.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.text.Normalizer;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_normalize_unicode implements XPathFunction {

	private static final SequenceType[] ParType = new SequenceType[]{
		SequenceType.STRING_ZERO_OR_ONE,
		SequenceType.STRING_ONE
		};

	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "normalize-unicode");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(int arity, float xpathVersion) {
		return arity == 1 || arity == 2;
	}
	
	@Override
	public boolean dependsOnContextItem(int arity, float xpathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float xpathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> args) {
		return SequenceType.STRING_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		if (args.get(0).isEmpty()) {
			return XS_String.EMPTY_STRING;
		}
		Normalizer.Form nf = Normalizer.Form.NFC;
		if (args.size() == 2) {
			if (args.get(1).first().getStringValue().length() == 0) {
				return args.get(0);
			}
			// The form name is trimmed and upper-cased before lookup, so " nfkd " selects NFKD.
			// Any name that is not a Normalizer.Form constant, such as FULLY-NORMALIZED, raises
			// FOCH0003.
			String f = args.get(1).getStringValue().trim().toUpperCase();
			try {
				nf = Normalizer.Form.valueOf(f);
			} catch (IllegalArgumentException e) {
				throw new XPathException(XPathException.ExceptionCode.FOCH0003, "Normalization form '" + f + "' not supported");
			}
		}
		return new XS_String(Normalizer.normalize(args.get(0).first().getStringValue(), nf));
	}
	
	
	
}
