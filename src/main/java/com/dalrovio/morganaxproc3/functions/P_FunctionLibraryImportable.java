/*
 * Implements the XProc function p:function-library-importable. It takes one string and answers
 * with an xs:boolean taken from the configuration's functionImportable check. The signature
 * methods declare arity 1 only, no dependence on the context item, and a single xs:boolean result.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class P_FunctionLibraryImportable extends XProcFunction {
	private static final SequenceType[] ParType = new SequenceType[] {
		SequenceType.STRING_ONE
	};

	private static final QName THE_NAME = new QName("http://www.w3.org/ns/xproc", "function-library-importable"); 

	/**
	 * A label is the QName's string form followed by "#" and the arity, here "#1".
	 */
	static final String[] THE_LABELS =  { THE_NAME.toString()+"#1"};


	P_FunctionLibraryImportable(XProcConfiguration conf) {
		super(conf);
	}

	@Override
	public QName getName() {
		return THE_NAME;
	}

	@Override
	public boolean acceptsArity(int arity, float xprocVersion) {
		return arity==1;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float xprocVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float xprocVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> staticArgumentType) {
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext context) throws XPathException {
		// The configuration is read from the running evaluation's context augmenter rather than
		// from the one passed to the constructor. The cast requires the augmenter to be an
		// XPathEngine.ContextAugmenter.
		XProcConfiguration conf=((XPathEngine.ContextAugmenter)context.getContextAugmenter()).getConfiguration();
		// The STRING_ONE parameter type means the argument holds exactly one item, so first()
		// reads the library name.
		if (conf.functionImportable(arguments.get(0).first().getStringValue())) {
			return XS_Boolean.TRUE;
		}
		return XS_Boolean.FALSE;
	}
}
