/*
 * Implements fn:trace, which returns its first argument unchanged after passing its string value
 * and a label to the context's trace method.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_trace implements XPathFunction  {
	
	private static final SequenceType[] ParType = new SequenceType[]{SequenceType.ANY_SEQUENCE,SequenceType.STRING_ONE,};
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "trace");
	
	public FN_trace()
	{
		
	}
	
	public QName getName()
	{
		return name;
	}	
	
	public boolean acceptsArity(int arity, float version)
	{
		// Only a version exactly equal to 3.1 accepts the one-argument form; any other version
		// needs the label.
		if(version == 3.1f)
			return (arity == 1 || arity == 2);
		else
			return (arity == 2);
	}
	
	public boolean dependsOnContextItem(int arity, float version)
	{
		return false;
	}
	
	public SequenceType[] getParameterDefinitions(float version)
	{
		return ParType;
	}	
	
	public SequenceType getResultType(List<SequenceType> parameterTypes)
	{
		return SequenceType.ANY_SEQUENCE;
	}
	
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence seq0 = args.get(0);
		// Without a label, the empty string is passed as the key.
		String key = "";
		if(args.size() == 2)
			key = args.get(1).first().getStringValue();
		
		// The whole sequence is traced as a single string value, and the same sequence object is
		// then returned to the caller.
		context.trace(seq0.getStringValue(), key);
		return seq0;
	}
}
