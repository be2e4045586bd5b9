/*
 * Implements p:lookup-uri. The single xs:anyURI argument is passed through the catalog lookup of
 * the configuration's file system, and the answer is returned as a new xs:anyURI. The signature is
 * fixed at arity 1 with no dependence on the context item.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.net.URI;
import java.util.List;

import javax.xml.namespace.QName;

public class P_LookupURI extends XProcFunction {

	private static final QName THE_NAME = new QName("http://www.w3.org/ns/xproc","lookup-uri");

	static final String[] THE_LABELS =  { THE_NAME.toString()+"#1"};

	
	private static final SequenceType[] THE_PARAMS = new SequenceType[] {
		SequenceType.ANYURI_ONE
	};
	
	
	P_LookupURI(XProcConfiguration conf) {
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
		return SequenceType.ANYURI_ONE;
	}
	
	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext xpc) throws XPathException  {
		// The cast relies on the ANYURI_ONE parameter type guaranteeing exactly one xs:anyURI
		// item.
		XS_AnyURI uri = (XS_AnyURI)arguments.get(0).first();
		// This uses the configuration given to the constructor, not one read from the dynamic
		// context. The lookup result is wrapped as returned.
		URI result = getXProcConfiguration().getFileSystem().catalogLookup(uri.getAsURI());
		return new XS_AnyURI(result);
	}
}
