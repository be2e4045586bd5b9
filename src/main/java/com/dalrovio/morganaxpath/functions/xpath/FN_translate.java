/*
 * Implements fn:translate, which replaces each character of the input that appears in the second
 * string with the character at the same position in the third. Characters with no counterpart
 * position are dropped. The work is done on code point arrays, so characters outside the Basic
 * Multilingual Plane map as single units.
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

public class FN_translate implements XPathFunction {
	
	private static final SequenceType[] ParType = new SequenceType[]{SequenceType.STRING_ZERO_OR_ONE,SequenceType.STRING_ONE,SequenceType.STRING_ONE};
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "translate");
	
	public FN_translate()
	{
		
	}
	
	public QName getName()
	{
		return name;
	}	
	
	public boolean acceptsArity(int arity, float version)
	{
		return arity == 3;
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
		return SequenceType.STRING_ONE;
	}
	
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence input = args.get(0);

		// An empty input yields the zero-length string, not an empty sequence.
		if (input.isEmpty())
		{

			return XS_String.EMPTY_STRING;

		}

		// With an empty map string nothing can change, so the input sequence is returned as given.
		if (args.get(1).first().getStringValue().length() == 0){
			return args.get(0);
		}

		XS_String inputString = (XS_String)input.first();
		Integer[] inputStringArray = XS_String.toCodepoints(inputString);
		XS_String origin = (XS_String)args.get(1).first();
		Integer[] originArray = XS_String.toCodepoints(origin);
		XS_String destin = (XS_String)args.get(2).first();
		Integer[] destinArray = XS_String.toCodepoints(destin);

		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < inputStringArray.length; i++) {
			int inptChar = inputStringArray[i];
			// Example: in translate('abcd', 'abc', 'x'), a is at position 0 and becomes x. b and c
			// are at positions 1 and 2, past the end of the one-character replacement, so they are
			// dropped. d is copied, giving 'xd'.
			int pos = getPosition(originArray, inptChar);
			// characters without a counterpart in the replacement string are dropped
			if (pos != -1) {
				if (destinArray.length > pos) {
					sb.append(new String(new int[]{ destinArray[pos] }, 0, 1));
				}
			} else {
				sb.append(new String(new int[]{ inptChar }, 0, 1));
			}
		}
		return new XS_String(sb.toString());
	}
	
	/**
	 * Linear search that returns the first matching index, or -1. When a character repeats in the
	 * map string, as in 'aa', its first occurrence decides the replacement.
	 */
	private static final int getPosition(Integer[] originArray, int codepoint)
	  {
	    for (int i = 0; i < originArray.length; i++) {
	      if (originArray[i].intValue() == codepoint) {
	        return i;
	      }
	    }
	    return -1;
	  }

}
