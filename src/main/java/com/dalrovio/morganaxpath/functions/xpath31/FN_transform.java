/*
 * Declares fn:transform with one map argument and a map result so that the name resolves, but
 * every call ends in FOXT0004.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Note: this implementation does not use a real XSLT processor so the function
 * {@code fn:transform} is not implemented.
 * 
 */
public class FN_transform implements XPathFunction {
	private static final QName TheName = new QName(
			"http://www.w3.org/2005/xpath-functions", "transform");
	private static final SequenceType[] TheParType = new SequenceType[] { SequenceType.ANY_MAP };

	public QName getName() {
		return TheName;
	}

	public boolean acceptsArity(int anArity, float version) {
		return anArity == 1;
	}

	public boolean dependsOnContextItem(int anArity, float version) {
		return true;
	}

	public SequenceType[] getParameterDefinitions(float version) {
		return TheParType;
	}

	public SequenceType getResultType(List<SequenceType> aParameterList) {
		return SequenceType.ANY_MAP;
	}

	public XdmSequence call(List<XdmSequence> aParameterList,
			DynamicXQueryContext aContext) throws XPathException {
		// The error is raised unconditionally, before the options map is read, so no argument
		// value can avoid it.
		throw new XPathException(XPathException.ExceptionCode.FOXT0004,
				"No XSLT processor implemented.");

	}

}
