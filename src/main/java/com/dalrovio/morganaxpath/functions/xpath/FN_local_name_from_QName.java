/*
 * Returns the local part of an xs:QName as an xs:NCName: call unwraps the argument's javax QName
 * and hands its local part, as an XS_String, to ValueFactory.newInstance to build the NCName; an
 * empty argument passes through as the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_NCName;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/** $fn:local-name-from-QName$ function definition. */
public class FN_local_name_from_QName implements XPathFunction {
	/** Definition of parameters for function. */
	static private final SequenceType[] ParType = {SequenceType.makeSequenceType(XS_QName.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)};
	/** Definition of result type of function. */
	static private final SequenceType ResultType = SequenceType.makeSequenceType(XS_NCName.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	/** Name of function. */
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "local-name-from-QName");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(final int arity,final float xpathVersion) {
		return arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(final int arity,final float xpathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(final float xpathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> paramTypes) {
		// The result stays zero-or-one whatever the argument types, as an empty argument yields no
		// item.
		return ResultType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {
		final XdmSequence qnameSeq = params.get(0);
		// An empty argument ends here with the empty sequence, so the cast below only sees one
		// item.
		if (qnameSeq.isEmpty())
			return EmptySequence.EmptySequence;
		// The cast relies on the declared xs:QName parameter type; prefix and namespace URI are
		// dropped, so {urn:x}x:item yields item.
		QName qname = (QName) qnameSeq.first().getValue();
		// The local part is always present, so the result is an xs:NCName whenever the argument is.
		return ValueFactory.newInstance(XS_NCName.class, new XS_String(qname.getLocalPart()));
	}
}
