/*
 * Implements fn:default-collation, a function of no arguments that returns the name of the static
 * context's default collation as a single string.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_default_collation implements XPathFunction {
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions","default-collation");

	public FN_default_collation() {
		super();
	}

	@Override
	public QName getName() {
		return FN_default_collation.name;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity==0;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}
	
	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		// No parameter definitions exist, because only arity zero is accepted.
		return null;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> args) {
		return SequenceType.STRING_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		// The collation name itself is wrapped as an XS_String item, not a collation object, and
		// it is read from the static context on each call.
		return new XS_String(context.getStaticContext().getDefaultCollation());
	}

}
