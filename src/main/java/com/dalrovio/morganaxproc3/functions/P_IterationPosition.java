/*
 * Implements p:iteration-position, a zero-argument function that returns the current iteration
 * position as an xs:integer. The position comes from the XPathEngine context augmenter of the
 * running evaluation. When no augmenter is present the result is 1.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class P_IterationPosition extends XProcFunction {
	/**
	 * The array is empty because the function only accepts arity 0.
	 */
	private static final SequenceType[] ParType = new SequenceType[] {
	};

	private static final QName THE_NAME = new QName("http://www.w3.org/ns/xproc", "iteration-position"); 

	static final String[] THE_LABELS =  { THE_NAME.toString()+"#0"};


	P_IterationPosition(XProcConfiguration conf) {
		super(conf);
	}

	@Override
	public QName getName() {
		return THE_NAME;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity == 0;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> acutal) {
		return SequenceType.INTEGER_ONE;
	}
	
	
	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext xpc) throws XPathException  {
		XPathEngine.ContextAugmenter contextAugmenter = (XPathEngine.ContextAugmenter)xpc.getContextAugmenter();
		// Without an augmenter there is no loop state to read, so 1 is returned instead of
		// failing.
		if (contextAugmenter == null) {
			return XS_Integer.ONE;
		}
		// The augmenter's position is wrapped as an xs:integer.
		return XS_Integer.makeXS_Integer(contextAugmenter.getIterationPosition());
	}

}
