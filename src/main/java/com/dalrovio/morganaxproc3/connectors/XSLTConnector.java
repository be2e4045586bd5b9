/*
 * Abstract base for pluggable XSLT engines. makeXSLTConnector instantiates a subclass named by the
 * first array element and hands the whole array and an XProc URI to its constructor. Callers then
 * compile stylesheets from a Source or an XMLDocument into XSLTStylesheet objects. The nested enum
 * maps version text and binding names to versions, and versions to XDM levels.
 */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Properties;

import javax.xml.transform.Source;

public abstract class XSLTConnector {

	public enum KnownXSLTVersion {
		XSLT_1("1.0"), XSLT_2("2.0"), XSLT_3("3.0");

		private KnownXSLTVersion(final String theText) {
			this.theText = theText;
		}

		public String toString() {
			return theText;
		}

		public static KnownXSLTVersion getVersion(final String theText) {
			for (KnownXSLTVersion v : values()) {
				if (v.theText.equals(theText))
					return v;
			}

			return null;
		}
		
		
		/**
		 * Both "xslt" and "xslt1" give 1.0, "xslt2" gives 2.0 and "xslt3" gives 3.0. Anything else
		 * gives null.
		 */
		public static KnownXSLTVersion getBindingVersion( final String xsltVersion )
		{
			if ( "xslt".equals( xsltVersion ) || "xslt1".equals( xsltVersion ) ) return XSLT_1;
			else if ( "xslt2".equals( xsltVersion ) ) return XSLT_2;
			else if ( "xslt3".equals( xsltVersion ) ) return XSLT_3;
			else return null;
		}

		/**
		 * XSLT 1.0 maps to PRE_XDM and 2.0 to XDM, while 3.0 maps to XDM_3_1 rather than XDM_3.
		 * Null gives null.
		 */
		public static XQueryConnector.KnownXDMVersion getXDMVersion( KnownXSLTVersion xsltVersion ) {
			if ( xsltVersion == KnownXSLTVersion.XSLT_1 ) return XQueryConnector.KnownXDMVersion.PRE_XDM;
			if ( xsltVersion == KnownXSLTVersion.XSLT_2 ) return XQueryConnector.KnownXDMVersion.XDM;
			if ( xsltVersion == KnownXSLTVersion.XSLT_3 ) return XQueryConnector.KnownXDMVersion.XDM_3_1;
			return null;
		}
		
		private final String theText;
	}

	public abstract Properties getLicenseInformation();

	/**
	 * This method is final and has an empty body, so calling it has no effect and subclasses
	 * cannot override it.
	 */
	public final void setConfiguration(URI theURI) {

	}

	// use after call makeXSLTConnector
	public abstract String getConnectorInfo() throws XSLTException;
	
	/**
	 * The named class must declare a constructor taking a String array and a URI, and the array
	 * needs at least one element. Unlike makeXQueryConnector, reflection failures pass through
	 * unwrapped.
	 */
	public static XSLTConnector makeXSLTConnector( String[] connector, URI xproc ) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException, ClassNotFoundException, XSLTException
	{
		try {
			return (XSLTConnector) XSLTConnector.class.getClassLoader().loadClass(connector[0]).getDeclaredConstructor( String[].class, URI.class).newInstance( connector, xproc );
		} 
		catch ( NoClassDefFoundError th ) {
			// A NoClassDefFoundError naming the resolver class, for a connector name ending in
			// that suffix, becomes an XSLTException; any other is rethrown.
			if ( "net/sf/saxon/lib/ResourceResolver".equals( th.getMessage() ) && connector[0].endsWith( "Saxon11XSLTConnector" ) ) {
				throw new XSLTException( "Found Saxon version (either 9.x or 10.x) is not compatible with this Saxon11XSLTConnector." );
			} 
			else 
				throw th;
		}
	}
	

	public abstract XSLTStylesheet compile(Source theSource, KnownXSLTVersion theXSLTVersion, Map theOptions, SaxSourceResolver theXMLResolver) throws XSLTException;

	/**
	 * Unlike the Source overload, this one also takes a receiver for warnings.
	 */
	public abstract XSLTStylesheet compile(XMLDocument theStylesheet, KnownXSLTVersion theXSLTVersion, Map theOptions,
	                                       SaxSourceResolver theXMLResolver, WarningReceiver theWarningReceiver) throws XSLTException;

	public abstract KnownXSLTVersion getDefaultVersion();
	
	public abstract boolean isSupportedVersion(KnownXSLTVersion theVersion);
}
