package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxquery.configuration.MessageListener;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

/**
 * This class is responsible for creating the XQuery compiler as well as the XPath compiler.
 * <br/>
 * The XQuery engine holds an instance of the product <code>XQueryConfiguration</code>, with a default
 * configuration constructed if no other is provided.
 *
 */
public class XQueryEngine {

	/**
	 * The product name of this XQuery implementation.
	 */
	public static final String PRODUCT_NAME = "MorganaXQuery";

	/**
	 * The product version identifier.
	 */
	public static final String PRODUCT_VERSION = "0.98 (public beta)";

	/**
	 * A string identifying the product name and version.
	 */
	public static final String PRODUCT_INFO = "Using " + PRODUCT_NAME +
			" - The XQuery and XPath Processor from xml-project.com " + PRODUCT_VERSION;

	/**
	 * This value specifies which unicode version this processor complies to.
	 */
	public static final Double SUPPORTED_UNICODE = Double.valueOf(4.0);

	/**
	 * This string returns the namespace for our processor extension functions.
	 */
	public static final String MorganaNamespace = "http://www.xml-project.com/morganaxproc";

	/**
	 * Never null: every constructor and setConfiguration leave a configuration here, so the copy()
	 * calls below need no null check.
	 */
	private XQueryConfiguration theConfiguration;


	/**
	 * Constructs an XQueryEngine with the specified configuration.
	 * If the configuration argument is null, a default is created and used.
	 * @param theConfiguration configuration for the engine
	 */
	public XQueryEngine(XQueryConfiguration theConfiguration) {
		// A null argument falls back to a default configuration, so callers may pass null.
		if( theConfiguration == null ) this.theConfiguration = new XQueryConfiguration();
		else this.theConfiguration = theConfiguration;
	}

	/**
	 * Constructs an XQueryEngine with a default configuration using the supplied message listener.
	 * @param messageListener the listener receiving messages
	 */
	public XQueryEngine(MessageListener messageListener) {
		theConfiguration = new XQueryConfiguration(messageListener);
	}

	/**
	 * Constructs an XQueryEngine with a default configuration.
	 */
	public XQueryEngine() {
		theConfiguration = new XQueryConfiguration();
	}

	/**
	 * Replace the configuration object for this engine with the supplied configuration.
	 * A null argument is ignored.
	 * @param theConfiguration the configuration object to use
	 */
	public void setConfiguration(XQueryConfiguration theConfiguration) {
		// Ignoring null keeps the non-null rule for theConfiguration.
		if( theConfiguration != null ) this.theConfiguration = theConfiguration;
	}

	/**
	 * Get the configuration object for this engine.
	 * @return the configuration object
	 */
	public XQueryConfiguration getConfiguration() {
		// Returns the engine's own instance, not a copy. Changes to it show up in the copies
		// handed to compilers created afterwards.
		return theConfiguration;
	}

	/**
	 * Create an XPath compiler for this engine with a copy of the
	 * configuration in this engine, and compiling Xpath Select expressions.
	 *
 	 * @return an XPath compiler.
	 */
	public XPathCompiler newXPathCompiler() {
		// Each compiler gets theConfiguration.copy() rather than the engine's instance.
		return newXPathCompiler(theConfiguration.copy(), CompilerCommons.CompilerMode.XPATH_SELECT_MODE);
	}

	/**
	 * Create an XPath compiler for this engine, with a copy of the configuration
	 * in this engine, and used for the compiling specified expression type.
	 *
	 * @param theMode the compiler mode of the localized XPath compiler.
	 * @return an XPath compiler
	 */
	public XPathCompiler newXPathCompiler(CompilerCommons.CompilerMode theMode) {
		return newXPathCompiler(theConfiguration.copy(), theMode);
	}

    /**
     * Create an XPath compiler for this engine with the supplied configuration, and used to compile
     * the specified expressions type.
     *
     * @param theConfiguration the configuration to be used by the (new) Xpath compiler.
     * @param theMode the compiler mode of the localized XPath compiler.
     * @return an XPath compiler with the supplied configuration.
     */
	public XPathCompiler newXPathCompiler(XQueryConfiguration theConfiguration, CompilerCommons.CompilerMode theMode) {
		// A null configuration falls back to a copy of the engine's configuration. A non-null one
		// is passed on as is, without copying, so the caller and the compiler share that object.
		if (null == theConfiguration) return new XPathCompiler(this.theConfiguration.copy(), theMode);
		return new XPathCompiler(theConfiguration, theMode);
	}

    /**
     * Create a plain XQuery compiler using a copy of the configuration in this engine.
     *
     * @return an XQuery compiler with the configuration from this engine.
     */
	public XQueryCompiler newXQueryCompiler() {
		return newXQueryCompiler(theConfiguration.copy());
	}

    /**
     * Create a plain XQuery compiler using the supplied configuration and used for compile XQuery
     * expressions.
     *
     * @param theConfiguration the configuration to be supplied to the new XQuery compiler.
     * @return a new XQuery compiler with the supplied configuration.
     */
	public XQueryCompiler newXQueryCompiler(XQueryConfiguration theConfiguration) {
		// Same null rule as for XPath compilers: null means a copy of the engine's configuration,
		// otherwise the argument itself.
		if (null == theConfiguration) return new XQueryCompiler(this.theConfiguration.copy());
		return new XQueryCompiler(theConfiguration);
	}
}
