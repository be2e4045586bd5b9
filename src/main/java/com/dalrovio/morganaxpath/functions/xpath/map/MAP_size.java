/*
 * Reports the number of entries in a map as a single integer. call takes the first item of its
 * only argument as the map and wraps Map.length in an integer value.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

//the signature is: map:size($map as map(*)) as xs:integer
public class MAP_size implements XPathFunction {

	private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions/map","size");

	/**
	 * A single parameter: one map of any kind.
	 */
	private final static SequenceType ParType[] = {
			SequenceType.ANY_MAP	};

	@Override
	public QName getName() {
		return theName;
	}

	@Override
	public boolean acceptsArity(int arity, float defaultXPathVersion) {
		return arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float defaultXPathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float defaultXPathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> arguments) {
		// The result is declared as exactly one integer.
		return SequenceType.INTEGER_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dcontext) throws XPathException {
		Map arg = (Map)arguments.get(0).first();
		// Map.length is used as the count, so a map with no entries gives 0.
		return XS_Integer.makeXS_Integer(arg.length());
	}

}
