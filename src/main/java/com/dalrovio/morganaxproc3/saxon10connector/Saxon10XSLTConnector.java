/*
 * Builds one Saxon processor when the connector is made and compiles stylesheets with it. Both
 * public compile methods ignore the requested version and pass the work to the private compile.
 * That method installs an error reporter, a URI resolver backed by the pipeline's resolver, and
 * the static parameters, then compiles the stylesheet. The result is a Saxon10XSLTStylesheet that
 * shares the processor. Failed compiles become an XSLTException built from the first collected
 * static error, or from Saxon's exception when the reporter received none.
 */
package com.dalrovio.morganaxproc3.saxon10connector;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxproc3.connectors.WarningReceiver;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.s9api.XsltCompiler;

/**
 * Connector running XSLT 1.0 (in backwards-compatible mode), 2.0 and 3.0 on Saxon 10 HE. One
 * Saxon processor, built from the Saxon configuration file if one is given, serves every
 * stylesheet this connector compiles.
 */
public class Saxon10XSLTConnector extends XSLTConnector {

	/**
	 * Final, so the configuration chosen in the constructor holds for the connector's whole life.
	 */
	private final Processor theProcessor;

	/**
	 * The arguments hold only the class name. A failing configuration file throws, which the
	 * configuration reports.
	 */
	public Saxon10XSLTConnector(final String[] theParameters, final URI theConfigURI) throws SaxonApiException {
		// theParameters is not read.
		if (theConfigURI == null) {
			theProcessor = new Processor(false);
		} else {
			// Reads the Saxon configuration file; a SaxonApiException from reading it leaves the
			// constructor.
			theProcessor = new Processor(new StreamSource(theConfigURI.toString()));
		}
	}

	@Override
	public String getConnectorInfo() {
		return "Using Saxon " + theProcessor.getSaxonEdition() + " " + theProcessor.getSaxonProductVersion() + " for XSLT 1.0, 2.0 and 3.0 transformations";
	}

	@Override
	public XSLTStylesheet compile(final Source theSource, final KnownXSLTVersion theVersion, final Map theStaticParameters,
	                              final SaxSourceResolver theResolver) throws XSLTException {
		// No warning receiver is available on this path, so compile warnings are dropped.
		return compile(theSource, theStaticParameters, theResolver, null);
	}

	@Override
	public XSLTStylesheet compile(final XMLDocument theStylesheet, final KnownXSLTVersion theVersion, final Map theStaticParameters,
	                              final SaxSourceResolver theResolver, final WarningReceiver theWarningReceiver) throws XSLTException {
		// The version argument is not passed on, so every version yields the same compile.
		return compile(theStylesheet.asSource(), theStaticParameters, theResolver, theWarningReceiver);
	}

	/**
	 * Static errors are collected and the first one becomes the XSLTException, with its code and
	 * location; warnings go to the receiver, if there is one.
	 */
	private XSLTStylesheet compile(final Source theSource, final Map theStaticParameters, final SaxSourceResolver theResolver,
	                               final WarningReceiver theWarningReceiver) throws XSLTException {
		final XsltCompiler theCompiler = theProcessor.newXsltCompiler();
		final List<XmlProcessingError> theErrors = new ArrayList<XmlProcessingError>();
		// Static errors are added in the order Saxon reports them, and only the first is used
		// after a failed compile; warnings never count as errors.
		theCompiler.setErrorReporter(theError -> {
			if (!theError.isWarning()) {
				theErrors.add(theError);
			} else if (theWarningReceiver != null) {
				theWarningReceiver.receiveWarning(theError.getMessage());
			}
		});
		// Without a resolver, Saxon resolves xsl:include and xsl:import itself.
		if (theResolver != null) {
			theCompiler.setURIResolver((theHref, theBase) -> {
				try {
					return theResolver.resolveSource(theHref, theBase, MorganaPKG.UriSpaces.XSLT);
				} catch (Exception e) {
					// Appends the exception's class name to its message, e.g. "not found
					// [java.io.FileNotFoundException]", so the cause's type survives the wrapping.
					throw new TransformerException(e.getMessage() + " [" + e.getClass().getName() + "]");
				}
			});
		}
		try {
			// Static parameters are fixed at compile time, so they must be set on the compiler
			// before compile is called.
			for (final java.util.Map.Entry<QName, XdmValue> theParameter : XdmConverter.toSaxonParameters(theStaticParameters, theProcessor).entrySet()) {
				theCompiler.setParameter(theParameter.getKey(), theParameter.getValue());
			}
			return new Saxon10XSLTStylesheet(theProcessor, theCompiler.compile(theSource));
		} catch (SaxonApiException e) {
			// When Saxon failed without reporting an error to the reporter, the exception itself
			// is converted, with no termination message.
			if (theErrors.isEmpty()) {
				throw Saxon10XSLTStylesheet.makeException(e, null);
			}
			// A missing location gives -1 for line and column and a null system id.
			final XmlProcessingError theError = theErrors.get(0);
			throw new XSLTException(theError.getErrorCode() == null ? null : XdmConverter.fromSaxonName(theError.getErrorCode()),
					false, theError.getMessage(),
					theError.getLocation() == null ? -1 : theError.getLocation().getLineNumber(),
					theError.getLocation() == null ? -1 : theError.getLocation().getColumnNumber(),
					theError.getLocation() == null ? null : theError.getLocation().getSystemId());
		} catch (Exception e) {
			// Other failures, such as an XPTY0004 from converting a parameter value, keep only
			// their message.
			throw new XSLTException(e.getMessage());
		}
	}

	@Override
	public KnownXSLTVersion getDefaultVersion() {
		return KnownXSLTVersion.XSLT_3;
	}

	/**
	 * Null (no version known) is supported too: the default version is used then.
	 */
	@Override
	public boolean isSupportedVersion(final KnownXSLTVersion theVersion) {
		// Gives true for every value.
		return true;
	}

	@Override
	public Properties getLicenseInformation() {
		// An empty set: this connector has no license information.
		return new Properties();
	}
}
