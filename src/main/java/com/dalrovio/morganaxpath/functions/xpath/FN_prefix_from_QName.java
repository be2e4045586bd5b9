/*
 * Implements fn:prefix-from-QName. It reads the javax.xml.namespace.QName held by an xs:QName
 * argument and returns that name's prefix as an xs:NCName. An empty argument and a name without a
 * prefix both give the empty sequence.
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

public class FN_prefix_from_QName implements XPathFunction {
	
	private static final SequenceType[] ParType = new SequenceType[]{
			SequenceType.makeSequenceType(XS_QName.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)
	};

	private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_NCName.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);

	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "prefix-from-QName");
	
	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(int arity, float xpathVersion) {
		return arity == 1;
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
		return ResultType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence in = args.get(0);
		if (in.isEmpty()) {
			return EmptySequence.EmptySequence;
		}
		// The parameter is declared as zero or one xs:QName, so its value is cast to QName.
		// QName.getPrefix returns the empty string, not null, when no prefix was given.
		QName qname = (QName) in.first().getValue();
		String prefix = qname.getPrefix();
		if (prefix.equals("")) {
			return EmptySequence.EmptySequence;
		} 
		// The prefix is first wrapped as an xs:string and then turned into an xs:NCName by
		// ValueFactory; for example, a name written my:item yields the NCName my.
		return ValueFactory.newInstance(XS_NCName.class, new XS_String(prefix));
	}

}
