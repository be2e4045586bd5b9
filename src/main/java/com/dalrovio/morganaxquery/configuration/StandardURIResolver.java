package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.Iterator;

import org.xml.sax.InputSource;

/**
 * The default resolver of documents, collections and texts: it reads the resource from its URI.
 * Documents are parsed through the node model of the configuration, collections are the
 * documents of the URIs configured for them (XQueryConfiguration.setURICollection).
 */
public class StandardURIResolver implements DocumentURIResolver, CollectionURIResolver, TextURIResolver {

	@Override
	public boolean isAvailable(URI absoluteURI, XQueryConfiguration config) {
		try {
			return resolve(absoluteURI, config) != null;
		} catch (XPathException ex) {
			return false;
		}
	}

	@Override
	public ModelNode resolve(URI absoluteURI, XQueryConfiguration config) throws XPathException {
		try {
			// The parser opens the URI itself; the URI is also the base and document URI.
			InputSource input = new InputSource(absoluteURI.toString());
			XS_AnyURI theURI = new XS_AnyURI(absoluteURI);
			return config.getNodeModel().build(null, input, null, theURI, theURI, false, Map.EmptyMap);
		} catch (Exception ex) {
			throw new XPathException(XPathException.ExceptionCode.FODC0002, "Cannot retrieve document at '" + absoluteURI + "': " + ex.getMessage());
		}
	}

	/**
	 * A null URI stands for the default collection.
	 */
	@Override
	public XdmSequence resolveCollection(URI href, XQueryConfiguration theConfig) throws XPathException {
		XdmSequence theURIs = theConfig.getURICollection(href);
		if (theURIs == null)
			throw new XPathException(XPathException.ExceptionCode.FODC0002, href == null ? "No default collection." : "Unknown collection '" + href + "'.");
		NodeList theDocuments = new NodeList();
		for (Iterator<XdmItem> it = theURIs.iterator(); it.hasNext();) {
			theDocuments.add(theConfig.getDocumentURIResolver().resolve(URI.create(it.next().getStringValue()), theConfig));
		}
		return XdmSequence.wrap(theDocuments);
	}

	/**
	 * @param encoding the encoding, UTF-8 if null or blank.
	 */
	@Override
	public String resolveText(URI absoluteURI, String encoding) throws XPathException {
		String enc = encoding;
		if (enc == null || enc.trim().length() == 0)
			enc = "UTF-8";
		try (InputStream in = absoluteURI.toURL().openStream(); Reader reader = new InputStreamReader(in, enc)) {
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[8192];
			int n;
			while ((n = reader.read(buffer)) != -1)
				sb.append(buffer, 0, n);
			return sb.toString();
		} catch (Exception ex) {
			throw new XPathException(XPathException.ExceptionCode.FOUT1170, "Cannot read text at '" + absoluteURI + "': " + ex.getMessage());
		}
	}
}
