/*
 * Implements the one-argument XPath function version-available in the XProc namespace. call splits
 * the space-separated list stored under XProcEngine.VersionProp in the engine's system properties
 * map, and returns TRUE only when one entry exactly equals the string value of the argument.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class P_VersionAvailable extends XProcFunction {
	
	private static final SequenceType[] ParType = {SequenceType.STRING_ONE};
	private static final QName THE_NAME = new QName("http://www.w3.org/ns/xproc", "version-available");
	/**
	 * Lookup key in the form the function library rebuilds: QName.toString() ("{namespace}local")
	 * plus '#' and the arity. acceptsArity agrees with this, so the function resolves only for
	 * arity 1.
	 */
	static final String[] THE_LABELS = {THE_NAME.toString() + "#1"};

	P_VersionAvailable(XProcConfiguration config) {
		super(config);
	}

	@Override
	public QName getName() {
		return THE_NAME;
	}

	@Override
	public boolean acceptsArity(int arity, float xPathVersion) {
		return arity == 1;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float xPathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float xPathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> args) {
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext cx) throws XPathException {
		String versions = XProcEngine.TheSystemPropertiesMap.get(XProcEngine.VersionProp);
		// The split is on a single space, so a stored list "a b" gives the entries "a" and "b".
		// The argument "b" matches the second entry and returns TRUE, while "b " or "B" match
		// nothing and return FALSE.
		String[] testVersions = versions.split(" ");
		for (int i = 0; i < testVersions.length; i++) {
			if (testVersions[i].contentEquals(args.get(0).getStringValue())) {
				return XS_Boolean.TRUE;
			}
		}
		return XS_Boolean.FALSE;
	}
}
