/*
 * Adapts a JAXP TransformerFactory to the XSLTConnector contract, for XSLT 1.0 only. getFactory
 * builds the factory lazily and caches it in a field, so getConnectorInfo and both compile methods
 * share one instance per connector. The XMLDocument compile converts the document to a Source and
 * delegates to the Source compile. Compilation yields a JAXPXSLTStylesheet that wraps a single
 * Transformer, and JAXP configuration failures are reported as XSLTException.
 */
package com.dalrovio.morganaxproc3.xslt.jaxpconnector;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxproc3.connectors.WarningReceiver;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

public class JAXPXSLTConnector extends XSLTConnector {

	/**
	 * Cached factory. It stays null until getFactory succeeds, so a failed class load is tried
	 * again on the next call.
	 */
	private 		TransformerFactory 			theTransformerFactory 				= null;
	/**
	 * Connector parameters, of which getFactory reads only index 1, the name of a factory class. A
	 * null array becomes an empty one so getFactory can test the length without a null check.
	 */
	private final	String[]					theParameters;

    public JAXPXSLTConnector(final String[] theParameters, final URI theConfigURI) {
    	if (theParameters == null) {
    		this.theParameters = new String[0];
    	}
    	else {
    		this.theParameters = theParameters;
    	}
    }

    @Override
    public String getConnectorInfo() {
        // getFactory returns null when the named factory class can't be loaded or instantiated,
        // and that case produces the error text instead of an exception.
        theTransformerFactory = getFactory();
        if (theTransformerFactory != null) {
            return "Using JAXP with " + theTransformerFactory.getClass().getName() + " for XSLT 1.0 transformations";
        }
        else {
            return "Error initializing JAXP-XSLTConnector.";
        }
    }

    @Override
    public XSLTStylesheet compile(
    	final Source			source,
    	final KnownXSLTVersion	version,
    	final Map 				staticParameters, 
    	final SaxSourceResolver resolver) throws XSLTException {
        try {
        	
        	// A TransformerFactoryConfigurationError from the default JAXP lookup is not caught
        	// here and propagates to the caller.
        	final	TransformerFactory 		myFactory	= getFactory();
        	
            if (myFactory != null) {
            	// A new TransformErrorListener is set on the factory before each compile, so
            	// messages raised while parsing this stylesheet go to that listener.
            	myFactory.setErrorListener(new TransformErrorListener());
                // newTransformer compiles the stylesheet straight into one Transformer, which the
                // resulting stylesheet object reuses for every run.
                final Transformer 			template 	= myFactory.newTransformer(source);
                if (template == null) {
                    throw new XSLTException("Compilation failed for unknown reason");
                }
                else {
                    return new JAXPXSLTStylesheet(template);
                }

            }
            else {
                throw new XSLTException("Unable to initialize JAXP transformer engine.");
            }

        }
        catch (TransformerConfigurationException tce) {
            // getMessageAndLocation keeps the stylesheet location in the message when JAXP
            // supplies one.
            throw new XSLTException("TransformerConfigurationException: " + tce.getMessageAndLocation());
        }
    }

	@Override
	public XSLTStylesheet compile(
			XMLDocument xslt, 
			KnownXSLTVersion version, 
			Map staticParameters,
			SaxSourceResolver resolver, 
			WarningReceiver warnings) throws XSLTException {
		return compile(xslt.asSource(), version, staticParameters, resolver);
	}

	@Override public KnownXSLTVersion getDefaultVersion() { return KnownXSLTVersion.XSLT_1; }

    @Override
    public boolean isSupportedVersion(final KnownXSLTVersion version) { return (version == KnownXSLTVersion.XSLT_1); }

    @Override
    public Properties getLicenseInformation() { return new Properties(); }

    /**
     * With zero or one parameter, the standard JAXP lookup picks the factory. With two or more,
     * the class named at index 1 is loaded through this class's loader and created through its
     * declared no-argument constructor. Reflection failures return null and leave the cache empty.
     */
    private TransformerFactory getFactory() throws TransformerFactoryConfigurationError {
        if (theTransformerFactory == null) {
            if (this.theParameters.length <= 1) {
                theTransformerFactory = TransformerFactory.newInstance();
            }
            else {
                // The second parameter names the TransformerFactory class to instantiate
                try {
                    Class<?> cl = this.getClass().getClassLoader().loadClass(theParameters[1]);
                    theTransformerFactory = (TransformerFactory) cl.getDeclaredConstructor().newInstance();
                }
                catch (InvocationTargetException | NoSuchMethodException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    return null;
                }
            }
        }
        return theTransformerFactory;
    }
}
