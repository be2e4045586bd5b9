/*
 * Abstract base for pluggable XQuery engines. makeXQueryConnector loads a subclass by name through
 * its no-argument constructor; callers then configure it, compile source into XQueryExpression
 * objects and ask about version support. The nested enum maps version text and binding names to
 * versions, and versions to XDM levels.
 */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.net.URI;

public abstract class XQueryConnector {

	public enum KnownXQueryVersion {
		XQUERY_1("1.0"), XQUERY_3("3.0"), XQUERY_3_1("3.1");
		
		private KnownXQueryVersion(final String theText) {
			this.theText = theText;
		}
		
		public String toString() {
			return theText;
		}
		

		public static KnownXQueryVersion getBindingVersion( final String xqueryVersion )
		{
			// Both "xquery" and "xquery1" give 1.0, "xquery3" gives 3.0 and "xquery3.1" gives 3.1.
			// Any other value, including null, gives null.
			if ( "xquery".equals( xqueryVersion ) || "xquery1".equals( xqueryVersion ) ) return XQUERY_1;
			else if ( "xquery3".equals( xqueryVersion ) ) return XQUERY_3;
			else if ( "xquery3.1".equals( xqueryVersion ) ) return XQUERY_3_1;
			else return null;
		}

		/**
		 * This matches the exact version text, so "3.1" gives XQUERY_3_1 while "3" or null gives
		 * null.
		 */
		public static KnownXQueryVersion getVersion(final String theText) {
			for (KnownXQueryVersion v : values()) {
				if (v.theText.equals(theText))
					return v;
			}

			return null;
		}
		
		/**
		 * A null or unlisted version gives null.
		 */
		public static KnownXDMVersion getXDMVersion( KnownXQueryVersion xqVersion ) {
			if ( xqVersion == KnownXQueryVersion.XQUERY_1 ) return KnownXDMVersion.XDM;
			if ( xqVersion == KnownXQueryVersion.XQUERY_3 ) return KnownXDMVersion.XDM_3;
			if ( xqVersion == KnownXQueryVersion.XQUERY_3_1 ) return KnownXDMVersion.XDM_3_1;
			return null;
		}
		
		private final String theText;
	}

	// use after call makeXQueryConnector
	public abstract String getConnectorInfo() throws XSLTException;
	
	/**
	 * Loads the class with this class's own loader. A NoClassDefFoundError naming the resolver
	 * class checked below, for a class name ending in that suffix, becomes a readable
	 * XQueryException; other such errors are rethrown as they are. Every other throwable,
	 * including a failed cast, becomes an XQueryException holding its message and class name.
	 */
	public static XQueryConnector makeXQueryConnector( String connectorClass ) throws XQueryException
	{
		try {
			return (XQueryConnector) XQueryConnector.class.getClassLoader().loadClass(connectorClass).getDeclaredConstructor().newInstance();
		}
		catch ( NoClassDefFoundError th ) {
			if ( "net/sf/saxon/lib/ResourceResolver".equals( th.getMessage() ) && connectorClass.endsWith( "Saxon11XSLTConnector" ) ) {
				throw new XQueryException( "Found Saxon version (either 9.x or 10.x) is not compatible with this Saxon11XSLTConnector." );
			} 
			else 
				throw th;
		}
		catch (Throwable e) {
			throw new XQueryException(e.getMessage() + " from " + e.getClass().getName() + ".");
		}
	}

	public abstract void setConfiguration(URI theURI);
	
	public abstract XQueryExpression compile(String theSourceCode, URI theXProcLocation, String theBaseURI, SaxSourceResolver theXMLResolver) throws XQueryException;

	public enum KnownXDMVersion {PRE_XDM, XDM, XDM_3, XDM_3_1}

	public abstract KnownXQueryVersion getDefaultVersion();
	
	public abstract boolean isSupportedVersion(KnownXQueryVersion theVersion);
	
}
