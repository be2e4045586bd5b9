/*
 * Implements fn:true, a zero-argument function that returns the boolean true item and reads
 * nothing from its arguments or context.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_true  implements XPathFunction {
	
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "true");
	
	public FN_true()
	{
		
	}
	
	public QName getName()
	{
		return name;
	}	
	
	public boolean acceptsArity(int arity, float version)
	{
		return arity == 0;
	}
	
	public boolean dependsOnContextItem(int arity, float version)
	{
		return false;
	}
	
	public SequenceType[] getParameterDefinitions(float version)
	{
		// With no parameters there is no definition array; null here matches the zero arity that
		// acceptsArity allows.
		return null;
	}	
	
	public SequenceType getResultType(List<SequenceType> parameterTypes)
	{
		return SequenceType.BOOLEAN_ONE;
	}
	
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		  // The shared TRUE constant is returned on every call, with no new item created.
		  return XS_Boolean.TRUE ;
	  }
}
