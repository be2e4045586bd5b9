/*
 * Runs a query compiled by Saxon for one pipeline step. evaluate turns the source documents into
 * Saxon values, makes them the default collection (the first also being the context item), binds
 * the options as external variables and turns the result items back into documents. A successful
 * evaluate stores its results and a failed one its error text, which getResults and
 * getErrorMessages then return.
 */
package com.dalrovio.morganaxproc3.saxon10connector;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmValue;

/**
 * A query compiled by Saxon 10. The source documents are the default collection, the first is the
 * context item and the parameters are the external variables; each item of the result becomes a
 * document.
 */
public class Saxon10XQueryExpression implements XQueryExpression {

	private final Processor theProcessor;
	private final XQueryExecutable theExecutable;
	/**
	 * Empty until a successful evaluate; each success replaces the list.
	 */
	private List<XProcDocument> theResults = new ArrayList<XProcDocument>();
	/**
	 * Set only by a failed evaluate; empty until then.
	 */
	private String theErrorMessages = "";

	public Saxon10XQueryExpression(final Processor theProcessor, final XQueryExecutable theExecutable) {
		this.theProcessor = theProcessor;
		this.theExecutable = theExecutable;
	}

	/**
	 * No extension functions are offered; the shared list must not be modified.
	 */
	private final static List<FunctionDescriptor> theFunctions = new ArrayList<FunctionDescriptor>(0);
	@Override
	public List<FunctionDescriptor> getFunctionDescriptors() { return theFunctions; }

	/**
	 * A dynamic error gives false, with its code, text and line in getErrorMessages.
	 */
	@Override
	public boolean evaluate(final List<XProcDocument> theSources, final Map theOptions, final DynamicXProcContext theContext) throws XProcRuntimeException {
		// A fresh evaluator for each call, so one run's context item and external variables never
		// carry over into the next, while the compiled executable is reused.
		final XQueryEvaluator theEvaluator = theExecutable.load();
		// Errors are not passed to a listener; they arrive as the SaxonApiException caught below.
		theEvaluator.setErrorReporter(theError -> { });
		// Documents loaded by the query are resolved by the pipeline in the RESOURCE URI space;
		// any failure is rethrown with the original exception class in its text.
		theEvaluator.setURIResolver((theHref, theBase) -> {
			try {
				return theContext.resolveSource(theHref, theBase, MorganaPKG.UriSpaces.RESOURCE);
			} catch (Exception e) {
				throw new TransformerException(e.getMessage() + " [" + e.getClass().getName() + "]");
			}
		});
		// The processor's finder is put back after the run, so runs do not keep each other's sources.
		final Configuration theConfiguration = theProcessor.getUnderlyingConfiguration();
		final CollectionFinder theFinder = theConfiguration.getCollectionFinder();
		try {
			XdmValue theCollection = XdmEmptySequence.getInstance();
			for (final XProcDocument theSource : theSources) {
				// Source order is kept, so item i of the collection belongs to sources.get(i),
				// which defaultCollectionFinder relies on.
				theCollection = theCollection.append(XdmConverter.toSaxon(theSource, theProcessor));
			}
			// With no sources the query has no context item.
			if (!theSources.isEmpty()) {
				theEvaluator.setContextItem(theCollection.itemAt(0));
			}
			// Set on the processor's Configuration, not on the evaluator; the finder is restored
			// in finally, but the default collection URI stays set.
			theConfiguration.setDefaultCollection(Saxon10XSLTStylesheet.DefaultCollectionURI);
			theConfiguration.setCollectionFinder(Saxon10XSLTStylesheet.defaultCollectionFinder(theFinder, theCollection, theSources));
			for (final java.util.Map.Entry<net.sf.saxon.s9api.QName, XdmValue> theVariable : XdmConverter.toSaxonParameters(theOptions, theProcessor).entrySet()) {
				theEvaluator.setExternalVariable(theVariable.getKey(), theVariable.getValue());
			}
			// Result documents get no base URI here, since null is passed.
			theResults = XdmConverter.toDocuments(theEvaluator.evaluate(), null, theContext.getNodeModel(), theProcessor);
			return true;
		} catch (SaxonApiException e) {
			// The error code prefix is left out when Saxon gives none, and the line suffix when
			// the line is -1.
			theErrorMessages = (e.getErrorCode() == null ? "" : e.getErrorCode().getEQName() + ": ") + e.getMessage()
					+ (e.getLineNumber() == -1 ? "" : " (line " + e.getLineNumber() + ")");
			return false;
		} catch (XProcRuntimeException e) {
			// Rethrown so the step fails instead of reporting false; this catch must precede the
			// generic Exception catch.
			throw e;
		} catch (Exception e) {
			// Any other failure, e.g. from converting a source, keeps only its message, which may
			// be null.
			theErrorMessages = e.getMessage();
			return false;
		} finally {
			theConfiguration.setCollectionFinder(theFinder);
		}
	}

	@Override
	public XdmSequence callFunction(final QName name, final List<XdmSequence> parameters, final NodeModel theNodeModel) throws XPathException {
		// No extension functions are offered, so every call gives the empty sequence.
		return EmptySequence.EmptySequence;
	}

	@Override
	public List<XProcDocument> getResults() {
		return theResults;
	}

	@Override
	public String getErrorMessages() {
		return theErrorMessages;
	}
}
