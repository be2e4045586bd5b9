package com.dalrovio.morganaxproc3.saxon10connector;

import com.dalrovio.morganaxproc3.connectors.XQueryConnector;
import com.dalrovio.morganaxproc3.connectors.XQueryException;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XmlProcessingError;
import net.sf.saxon.trans.XPathException;

/**
 * Connector running XQuery 1.0, 3.0 and 3.1 on Saxon 10 HE, which compiles every query as 3.1.
 */
public class Saxon10XQueryConnector extends XQueryConnector {

	private Processor theProcessor = new Processor(false);

	@Override
	public String getConnectorInfo() {
		return "Using Saxon " + theProcessor.getSaxonEdition() + " " + theProcessor.getSaxonProductVersion() + " for XQuery 1.0, 3.0 and 3.1";
	}

	/**
	 * The Saxon configuration file replaces the processor; a file that cannot be read is reported
	 * and the default processor kept.
	 */
	@Override
	public void setConfiguration(final URI theURI) {
		try {
			theProcessor = new Processor(new StreamSource(theURI.toString()));
		} catch (SaxonApiException e) {
			System.err.println("Cannot read Saxon configuration '" + theURI + "': " + e.getMessage());
		}
	}

	/**
	 * The step hands over the query's base URI and the XQuery version. Static errors are reported
	 * with code, line and column of the first one.
	 */
	@Override
	public XQueryExpression compile(final String theSourceCode, final URI theBaseURI, final String theVersion, final SaxSourceResolver theResolver) throws XQueryException {
		final XQueryCompiler theCompiler = theProcessor.newXQueryCompiler();
		final List<XmlProcessingError> theErrors = new ArrayList<XmlProcessingError>();
		theCompiler.setErrorReporter(theError -> {
			if (!theError.isWarning()) {
				theErrors.add(theError);
			}
		});
		if (theBaseURI != null) {
			theCompiler.setBaseURI(theBaseURI);
		}
		if (theResolver != null) {
			// Each location hint of a module import is resolved by the pipeline's resolver. An
			// import without hints is left to Saxon.
			theCompiler.setModuleURIResolver((theModuleURI, theBase, theLocations) -> {
				if (theLocations.length == 0) {
					return null;
				}
				final StreamSource[] theSources = new StreamSource[theLocations.length];
				try {
					for (int i = 0; i < theLocations.length; i++) {
						theSources[i] = (StreamSource) theResolver.resolveSource(theLocations[i], theBase, MorganaPKG.UriSpaces.XQUERY);
					}
				} catch (Exception e) {
					throw new XPathException(e.getMessage() + " [" + e.getClass().getName() + "]");
				}
				return theSources;
			});
		}
		try {
			return new Saxon10XQueryExpression(theProcessor, theCompiler.compile(theSourceCode));
		} catch (SaxonApiException e) {
			if (theErrors.isEmpty()) {
				throw new XQueryException(e.getMessage());
			}
			final XmlProcessingError theError = theErrors.get(0);
			String theMessage = theError.getMessage();
			if (theError.getErrorCode() != null) {
				theMessage = theError.getErrorCode().getEQName() + ": " + theMessage;
			}
			if (theError.getLocation() != null) {
				theMessage = theMessage + " (" + theError.getLocation().getLineNumber() + "/" + theError.getLocation().getColumnNumber() + ")";
			}
			throw new XQueryException(theMessage);
		}
	}

	@Override
	public KnownXQueryVersion getDefaultVersion() {
		return KnownXQueryVersion.XQUERY_3_1;
	}

	/**
	 * Null (no version known) is supported too: the default version is used then.
	 */
	@Override
	public boolean isSupportedVersion(final KnownXQueryVersion theVersion) {
		return true;
	}
}
