/*
 * Implements fn:doc-available by asking the configuration's document URI resolver through
 * isAvailable, without reading or writing the dynamic context's document cache. An empty argument
 * gives false, and so does a relative URI with no usable base URI. For an invalid URI, the result
 * is false when the configured XPath or XQuery version is 3.1 or later, and an error otherwise.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_doc_available implements XPathFunction {
	private static final SequenceType[] ParType = new SequenceType[]{SequenceType.STRING_ZERO_OR_ONE};
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions","doc-available");

	public FN_doc_available() {
		super();
	}

	@Override
	public QName getName() {
		return FN_doc_available.name;
	}

	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity==1;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}
	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return FN_doc_available.ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> args) {
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence param = args.get(0);
		if (param.isEmpty()) return XS_Boolean.FALSE;
		
		String href = ((XdmValue) param.first()).getStringValue();
		XQueryConfiguration config = context.getConfiguration();
		URI uri = null;
		// A backslash is treated like a parse failure, with the same version test, but the error
		// raised is FODC0002 rather than FODC0005.
		if (href.indexOf('\\')!=-1) {
			//from version 3.1 on an invalid uri yields false instead of an error
			if (config.getXPathVersion()>=3.1f ||
					config.getXQueryVersion()>=3.1f) return XS_Boolean.FALSE;
			throw new XPathException(XPathException.ExceptionCode.FODC0002,"URI '"+href+"' is not a valid uri. Contains '', use '/' instead.");
		}
	
		try {
			uri = new URI(href);
		}
		catch (URISyntaxException ex) {
			//from version 3.1 on an invalid uri yields false instead of an error
			if (context.getConfiguration().getXPathVersion()>=3.1f ||
					context.getConfiguration().getXQueryVersion()>=3.1f) return XS_Boolean.FALSE;
			throw new XPathException(XPathException.ExceptionCode.FODC0005,"Invalid argument to 'fn:doc-available':"+href+":");
		}
		// A relative URI gives false here both when no base URI is set and when the base URI fails
		// to parse.
		if (!uri.isAbsolute()) {
			URI baseURI = null;
			if (context.getStaticContext().getBaseURI() != null) {
				try {
					baseURI = new URI(context.getStaticContext().getBaseURI().getStringValue());
				}
				catch (URISyntaxException ex) {
					baseURI = null;
				}
			}
			if (baseURI == null) 
				return XS_Boolean.FALSE;
			uri = baseURI.resolve(uri);
		}
		// The resolved absolute URI, or the original one if it was already absolute, is what the
		// resolver checks.
		boolean ret = config.getDocumentURIResolver().isAvailable(uri, config);
		return XS_Boolean.makeXS_Boolean(ret);
	}
}
