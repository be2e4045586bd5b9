/*
 * Pairs a URI with an optional input stream and yields the content as a stream: the given stream
 * when one was supplied, or else a stream opened through a URL connection to the URI.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.morganaxdm.XS_AnyURI;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

/**
 * A source given by a URI, optionally with an input stream for its content.
 * 
 *
 */
public class XProcSource  { 
	
	private final InputStream theInputStream;
	private final XS_AnyURI theURI;
	
	public XProcSource(URI uri) {
		theURI = new XS_AnyURI(uri);
		theInputStream = null;
	}
	
	public XProcSource(XS_AnyURI anyURI) {
		theURI = anyURI;
		theInputStream = null;
	}
	
	public XProcSource(InputStream is, URI uri) {
		theURI = new XS_AnyURI(uri);
		theInputStream = is;
	}
	
	public XProcSource(InputStream is, XS_AnyURI uri) {
		theURI = uri;
		theInputStream = is;
	}
	
	public XS_AnyURI getURI() {
		return theURI;
	}
	
	public boolean hasContent() {
		return theInputStream != null;
	}
	
	/**
	 * A supplied stream is returned as is on every call, while without one each call opens a new
	 * connection; a URI that getAsURI cannot convert raises an IOException.
	 */
	public InputStream getInputStream() throws IOException {
		if(theInputStream != null) {
			return theInputStream;
		} else {
			URI u = theURI.getAsURI();
			if(u == null) {
				throw new IOException("URI '" + theURI.getStringValue() + "' is not valid.");
			}
			URLConnection uc = u.toURL().openConnection();
			String encoding = uc.getContentEncoding();
			if(encoding == null) {
				encoding = "UTF-8";
			}
			return uc.getInputStream();
		}
	}
}
