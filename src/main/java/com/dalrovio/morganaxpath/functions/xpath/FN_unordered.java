/*
 * Implements fn:unordered, which returns its single argument sequence as it is and keeps the
 * original order. It implements NonRuntimeFunction alongside the usual XPathFunction methods.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.NonRuntimeFunction;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_unordered implements XPathFunction,NonRuntimeFunction
{	
	private static final SequenceType[] ParType = new SequenceType[]{SequenceType.ANY_SEQUENCE};
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "unordered");
	
	public FN_unordered()
	{
		
	}
	
	public QName getName()
	{
		return name;
	}	
	
	public boolean acceptsArity(int arity, float version)
	{
		return (arity == 1);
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
	
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException		
	{
		// The argument sequence object is returned without reordering. Any order is a valid result
		// for this function, so keeping the input order satisfies it.
		return args.get(0);
	}
}
