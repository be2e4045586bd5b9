/*
 * Implements fn:doc, which turns a URI string into a document node through the configuration's
 * document URI resolver and caches the result in the dynamic context. A call first checks the
 * cache under the raw argument string. It then rejects backslashes, parses the URI, resolves a
 * relative URI against the static base URI when one is set, and asks the resolver. The node it
 * gets back is stored under the same raw string. An empty argument gives the empty sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.DocumentNodeTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_doc implements XPathFunction {
	private static final SequenceType[] ParType = new SequenceType[] {SequenceType.STRING_ZERO_OR_ONE};
	private static final QName name=new QName("http://www.w3.org/2005/xpath-functions","doc");
	
	public FN_doc() {
		super();
	}
	
	@Override
	public QName getName() {
		return FN_doc.name;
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
		return FN_doc.ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> args) {
		//note rule, if arg=() then expected=empty-sequence so result is ()
		return SequenceType.makeSequenceType(DocumentNodeTest.DocumentNodeTest);
	}
	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		XdmSequence param = args.get(0);
		if (param.isEmpty()) return EmptySequence.EmptySequence;
		
		String href = ((XdmValue) param.first()).getStringValue();
		//first: get from cache:
		ModelNode cached = context.getResolvedDocument(href);
		// The cache key is the argument string as written, before resolution, so a repeat call
		// with the same string returns the same node, while a relative and an absolute spelling of
		// one document are cached separately.
		if (cached!=null) return cached;
		
		XQueryConfiguration config = context.getConfiguration();
		// A backslash anywhere in the argument is rejected with FODC0002 before URI parsing is
		// tried.
		if (href.indexOf('\\')!=-1)
			throw new XPathException(XPathException.ExceptionCode.FODC0002,"URI '"+href+"' is not a valid uri. Contains '', use '/' instead.");
		URI uri = null;
		try {
			uri = new URI(href);
		}
		catch (URISyntaxException ex) {
			throw new XPathException(XPathException.ExceptionCode.FODC0005,"Invalid uri provided to 'fn:doc':"+href+":");
		}
		if (!uri.isAbsolute()) {
			// When no base URI is set, a relative URI is passed to the resolver as it is.
			if (context.getStaticContext().getBaseURI() != null) {
				URI baseURI = null;
				try {
					baseURI = new URI(context.getStaticContext().getBaseURI().getStringValue());
				}
				catch (URISyntaxException ex) {
					baseURI = null;
				}
				// A base URI that is set but fails to parse ends in FODC0002 here.
				if (baseURI == null) 
					throw new XPathException(XPathException.ExceptionCode.FODC0002,"URI '"+uri.toString()+"' is relative and no baseURI provided.");
				// Uses java.net.URI resolution: base /d/q.xq with a.xml gives /d/a.xml.
				uri = baseURI.resolve(uri);
			}
		}
		ModelNode md = config.getDocumentURIResolver().resolve(uri, config);
		// A null result from the resolver becomes FODC0002, so nothing is cached for a document
		// that could not be retrieved.
		if (md==null) throw new XPathException(XPathException.ExceptionCode.FODC0002,"Cannot retrieve document at '"+uri.toString()+
				"': Doesnt exists or is not accessable? ");
		context.setResolvedDocument(href, md);
		return md;
	}
}
