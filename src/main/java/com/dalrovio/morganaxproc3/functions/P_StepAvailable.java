/*
 * Implements p:step-available. The string argument is parsed into a QName using the static
 * context, and an unparsable name raises XD0015. The result is true when the configuration's
 * visible step libraries know the name. Otherwise the context augmenter is asked for an in-scope
 * declaration, and the result is true only if that declaration is Visible and has a body.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcStepHolders;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class P_StepAvailable extends XProcFunction {

	private static final QName THE_NAME = new QName("http://www.w3.org/ns/xproc","step-available");
	static final String[] THE_LABELS =  { THE_NAME.toString()+"#1"};

	private static final SequenceType[] THE_PARAMS = new SequenceType[] {
		SequenceType.STRING_ONE
	};

	P_StepAvailable(XProcConfiguration conf) {
		super(conf);
	}

	@Override
	public QName getName() {
		return THE_NAME;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return THE_PARAMS;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> staticArgumentType) {
		return SequenceType.BOOLEAN_ONE;
	}
	
	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext xpc) throws XPathException  {
		// The string value is taken from the whole argument sequence, which STRING_ONE limits to a
		// single string.
		String key= arguments.get(0).getStringValue();
		XS_QName qname = XS_QName.makeQName(key, xpc.getStaticContext(), false);
		if (qname == null) {
			// The error code is an xs:QName in the xproc-error namespace, built directly rather
			// than through an error enum.
			throw new XPathException(new XS_QName (new QName("http://www.w3.org/ns/xproc-error", "XD0015")),
					"Key '"+key+"' cannot be made into a QName.", null
					);
		} 
		
		XProcConfiguration conf=getXProcConfiguration();
		// Library steps are checked first, so they answer true without touching the context
		// augmenter.
		if (conf.getVisibleStepsLibraries().isVisibleStep(qname.getValue())) {
			return XS_Boolean.TRUE;
		}
		// This is reached only when the library check fails. The cast assumes an
		// XPathEngine.ContextAugmenter is attached.
		XPathEngine.ContextAugmenter contextAugmenter = (XPathEngine.ContextAugmenter)xpc.getContextAugmenter();
		XProcStepHolders declaration = contextAugmenter.isVisibleStep(qname.getValue());
		// A declaration found in scope still yields false if it is not Visible or has no body.
		if (declaration == null || 
			declaration.getStepVisibility() != VisibleStepResolver.StepVisibility.Visible ||
			!declaration.hasBody()
		) {
			return XS_Boolean.FALSE;
		}
		
		return XS_Boolean.TRUE;
	}
}
