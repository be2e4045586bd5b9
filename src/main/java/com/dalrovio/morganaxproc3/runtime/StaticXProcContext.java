/*
 * Holds the static context of a step: a locator handed to the superclass, a default namespace
 * context, a base URI and a message stream. Callers can register namespace contexts and base URIs
 * for particular option QNames. Lookups by that QName return the registered value and otherwise
 * fall back to the context-wide default, so registrations must happen before the lookups that
 * should see them.
 */
package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.steps.StaticMoPLContext;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class StaticXProcContext extends StaticMoPLContext {
	private final NamespaceContext theNamespaceContext;
	private final NamespaceResolver theNamespaceResolver;
	/**
	 * Created on the first addNamespaces call; null means no option has its own namespaces.
	 */
	private List<NamespacePair> optionNamespaces = null;
	private final XS_AnyURI theBaseURI;
	/**
	 * Holds only base URIs that differ from theBaseURI; getOptionsBaseURI falls back to theBaseURI
	 * for any name not in this map.
	 */
	private final Map<QName, XS_AnyURI> theOptionBaseURIs = new HashMap<>();
	private final PrintStream theMessageStream;

	public StaticXProcContext(
			final MoPLLocator theLocator,
			final NamespaceContext theNamespaceContext,
			final XS_AnyURI theBaseURI,
			final PrintStream theMessageStream
			)
	{
		super(theLocator);
		this.theNamespaceContext = theNamespaceContext;
	    this.theBaseURI = theBaseURI;
	    this.theMessageStream = theMessageStream;
	    
	    // The resolver always asks the namespace context given at construction and never consults
	    // option-specific namespaces.
	    theNamespaceResolver = new NamespaceResolver() {
			
			@Override
			public String getNamespaceForPrefix(String thePrefix) {
				return theNamespaceContext.getNamespaceURI(thePrefix);
			}
		};
	}
	
	NamespaceContext getNamespaceContext() {
		return theNamespaceContext;
	}
	
	public PrintStream getMessageStream() {
		return theMessageStream;
	}
	
	public NamespaceResolver asNamespaceResolver() {
		return theNamespaceResolver;
	}
	
	/**
	 * A linear scan in insertion order where the first matching pair wins, so a later registration
	 * for the same name is never returned. A null name or no registrations gives the default
	 * context.
	 */
	public NamespaceContext getNamespaceContext(final QName theQName) {
		if (theQName != null && optionNamespaces != null) {
			for (final NamespacePair np : optionNamespaces) {
				if (theQName.equals(np.getAttributeName())) {
					return np.getNamespaces();
				}
			}
		}
		return theNamespaceContext;
	}

	public XS_AnyURI getBaseURI() {
		return theBaseURI;
	}
	
	public void addNamespaces(final QName theAttributeName, final NamespaceContext theNamespaces) {
		if (optionNamespaces == null) {
			optionNamespaces = new LinkedList<NamespacePair>();
		}
		optionNamespaces.add(new NamespacePair(theAttributeName, theNamespaces));
	}
	
	public void setOptionBaseURI(final QName theQName, final XS_AnyURI theBaseURI) {
		// A URI equal to the default is not stored, since lookup would give the same value anyway.
		// A differing entry stored earlier for the same name is therefore kept. theBaseURI must
		// not be null.
		if (!theBaseURI.equals(this.theBaseURI)) {
			theOptionBaseURIs.put(theQName, theBaseURI);
		}
	}
	
	public XS_AnyURI getOptionsBaseURI(final QName theQName) {
		// A name with no stored entry, including null, which HashMap accepts, yields the
		// context-wide base URI.
		XS_AnyURI theResultBaseURI = theOptionBaseURIs.get(theQName);
		if (theResultBaseURI != null) {
			return theResultBaseURI;
		}
		return getBaseURI();
	}
	
	public String getNamespaceForPrefix(final String thePrefix) {
		return theNamespaceContext.getNamespaceURI(thePrefix);
	}
	
	
	/**
	 * Container class for qualified option names and corresponding namespaces.
	 */
	class NamespacePair {
		private final QName theAttributeName;
		private final NamespaceContext theNamespaces;
		
		/**
		 * Constructor for this container.
		 * 
		 * @param theAttributeName
		 * @param theNamespaces
		 */
		public NamespacePair(final QName theAttributeName, final NamespaceContext theNamespaces) {
			this.theAttributeName = theAttributeName;
			this.theNamespaces = theNamespaces;
		}
		
		/**
		 * Return qualified name.
		 * 
		 * @return QName
		 */
		public QName getAttributeName() {
			return theAttributeName;
		}
		
		/**
		 * Return namespace context.
		 * 
		 * @return NamespaceContext
		 */
		public NamespaceContext getNamespaces() {
			return theNamespaces;
		}
	}
}
