package com.dalrovio.morganaxproc3.saxon10connector;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.connectors.FunctionDescriptor;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector.KnownXSLTVersion;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TerminationException;
import net.sf.saxon.lib.CollectionFinder;
import net.sf.saxon.lib.Resource;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.s9api.AbstractDestination;
import net.sf.saxon.s9api.Destination;
import net.sf.saxon.s9api.MessageListener2;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.RawDestination;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.s9api.XdmEmptySequence;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.Xslt30Transformer;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.serialize.SerializationProperties;

/**
 * A stylesheet compiled by Saxon 10. Every run gets its own transformer, so runs do not share
 * parameters, listeners or results.
 */
public class Saxon10XSLTStylesheet extends XSLTStylesheet {

	private final Processor theProcessor;
	private final XsltExecutable theExecutable;

	public Saxon10XSLTStylesheet(final Processor theProcessor, final XsltExecutable theExecutable) {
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
	 * For 3.0 templates are applied to all sources, for 1.0 and 2.0 to the first one; a template
	 * name calls that template instead. Each item of the principal and secondary results becomes a
	 * document. Failures come back in the result.
	 */
	@Override
	public XSLTResult applyTemplates(
			final List<XProcDocument>	sources,
			final XdmItem				globalContextItem,
			final boolean				populateDefaultCollection,
			final KnownXSLTVersion		version,
			final Map					parameters,
			final XS_AnyURI				outputBaseURI,
			final XS_QName				initialMode,
			final XS_QName				initialTemplate,
			final DynamicXProcContext	ctx,
			final boolean				resetState) {

		final XSLTResult xsltResult = new XSLTResult();
		final NodeModel theModel = ctx.getNodeModel();
		final Xslt30Transformer theTransformer = theExecutable.load30();
		// The last terminating message gives the text of the termination error.
		final String[] theTermination = new String[1];

		theTransformer.setErrorReporter(theError -> { });
		theTransformer.setMessageListener((MessageListener2) (theContent, theCode, isTerminating, theLocator) -> {
			final String theText = messageText(theContent);
			if (isTerminating) {
				theTermination[0] = theText;
			}
			final PrintStream theStream = ctx.getMessageStream();
			if (theStream != null) {
				theStream.println(ctx.getXSLTMessagePrefix() + theText);
			}
		});
		theTransformer.setURIResolver((theHref, theBase) -> {
			try {
				return ctx.resolveSource(theHref, theBase, MorganaPKG.UriSpaces.RESOURCE);
			} catch (Exception e) {
				throw new TransformerException(e.getMessage() + " [" + e.getClass().getName() + "]");
			}
		});
		if (outputBaseURI != null) {
			theTransformer.setBaseOutputURI(outputBaseURI.getStringValue());
		}
		// Secondary results are kept by their URI, in the order they were started.
		final java.util.Map<URI, ResultDestination> theSecondaryResults = new LinkedHashMap<URI, ResultDestination>();
		theTransformer.setResultDocumentHandler(theURI -> {
			final ResultDestination theDestination = new ResultDestination();
			theSecondaryResults.put(theURI, theDestination);
			return theDestination;
		});

		try {
			if (initialMode != null) {
				try {
					theTransformer.setInitialMode(XdmConverter.toSaxonName(initialMode));
				} catch (IllegalArgumentException e) {
					xsltResult.setUnknownModeError();
					return xsltResult;
				}
			}

			// Sources are built once, so a global context item that is one of them is the same
			// Saxon node as the one templates are applied to.
			final IdentityHashMap<XdmItem, XdmValue> theSaxonSources = new IdentityHashMap<XdmItem, XdmValue>();
			XdmValue theAllSources = XdmEmptySequence.getInstance();
			for (final XProcDocument theSource : sources) {
				final XdmValue theSaxonSource = XdmConverter.toSaxon(theSource, theProcessor);
				theSaxonSources.put(theSource, theSaxonSource);
				theAllSources = theAllSources.append(theSaxonSource);
			}
			final XdmValue theSelection = version == KnownXSLTVersion.XSLT_3 || theAllSources.size() == 0 ? theAllSources : theAllSources.itemAt(0);
			if (populateDefaultCollection) {
				final XsltController theController = theTransformer.getUnderlyingController();
				theController.setDefaultCollection(DefaultCollectionURI);
				theController.setCollectionFinder(defaultCollectionFinder(theController.getCollectionFinder(), theAllSources, sources));
			}
			if (globalContextItem != null) {
				XdmValue theItem = theSaxonSources.get(globalContextItem);
				if (theItem == null) {
					theItem = XdmConverter.toSaxon(globalContextItem, theProcessor);
				}
				theTransformer.setGlobalContextItem((net.sf.saxon.s9api.XdmItem) theItem);
			} else if (theAllSources.size() == 1) {
				// As with the JAXP transformers, a single source serves as the global context item;
				// p:xslt passes none for several sources, and then it stays absent.
				theTransformer.setGlobalContextItem(theAllSources.itemAt(0));
			}
			theTransformer.setStylesheetParameters(XdmConverter.toSaxonParameters(parameters, theProcessor));

			final ResultDestination theDestination = new ResultDestination();
			if (initialTemplate != null) {
				theTransformer.callTemplate(XdmConverter.toSaxonName(initialTemplate), theDestination);
			} else {
				theTransformer.applyTemplates(theSelection, theDestination);
			}

			xsltResult.setPrimaryResult(XdmConverter.toDocuments(theDestination.getResult(), null, theModel, theProcessor));
			final List<XProcDocument> theSecondaryDocuments = new ArrayList<XProcDocument>();
			for (final java.util.Map.Entry<URI, ResultDestination> theSecondary : theSecondaryResults.entrySet()) {
				theSecondaryDocuments.addAll(XdmConverter.toDocuments(theSecondary.getValue().getResult(),
						new XS_AnyURI(theSecondary.getKey()), theModel, theProcessor));
			}
			xsltResult.addSecondaryResult(theSecondaryDocuments);
		} catch (SaxonApiException e) {
			xsltResult.setError(makeException(e, theTermination[0]));
		} catch (Exception e) {
			xsltResult.setError(new XSLTException(e.getMessage()));
		}
		return xsltResult;
	}

	/**
	 * Receives a principal or secondary result as its output declaration asks: raw items with
	 * build-tree="no" (or, without build-tree, with the json and adaptive methods), otherwise a
	 * tree. An empty tree gives no item.
	 */
	private static class ResultDestination extends AbstractDestination {

		private Destination theDelegate = null;

		@Override
		public Receiver getReceiver(final PipelineConfiguration thePipe, final SerializationProperties theProperties) throws SaxonApiException {
			final String theBuildTree = theProperties.getProperty("build-tree");
			final String theMethod = theProperties.getProperty("method");
			if (theBuildTree != null ? "no".equals(theBuildTree.trim()) : "json".equals(theMethod) || "adaptive".equals(theMethod)) {
				theDelegate = new RawDestination();
			} else {
				theDelegate = new XdmDestination();
			}
			theDelegate.setDestinationBaseURI(getDestinationBaseURI());
			return theDelegate.getReceiver(thePipe, theProperties);
		}

		@Override
		public void close() throws SaxonApiException {
			if (theDelegate != null) {
				theDelegate.close();
			}
		}

		XdmValue getResult() {
			if (theDelegate instanceof RawDestination) {
				return ((RawDestination) theDelegate).getXdmValue();
			}
			if (theDelegate != null) {
				final XdmNode theTree = ((XdmDestination) theDelegate).getXdmNode();
				if (theTree != null && theTree.children().iterator().hasNext()) {
					return theTree;
				}
			}
			return XdmEmptySequence.getInstance();
		}
	}

	static final String DefaultCollectionURI = "http://www.xml-project.com/morganaxproc/default-collection";

	/**
	 * Gives all sources as the default collection of a run; other collections are still found by
	 * theFinder, Saxon's own finder.
	 */
	static CollectionFinder defaultCollectionFinder(final CollectionFinder theFinder, final XdmValue theCollection, final List<XProcDocument> sources) {
		return (theContext, theURI) -> {
			if (!DefaultCollectionURI.equals(theURI)) {
				return theFinder.findCollection(theContext, theURI);
			}
			final List<Resource> theResources = new ArrayList<Resource>();
			for (int i = 0; i < theCollection.size(); i++) {
				final net.sf.saxon.s9api.XdmItem theItem = theCollection.itemAt(i);
				final XProcDocument theSource = sources.get(i);
				final XS_AnyURI theBaseURI = theSource.getBaseURI();
				theResources.add(new Resource() {
					public String getResourceURI() { return theBaseURI == null ? null : theBaseURI.getStringValue(); }
					public Item getItem(final XPathContext theItemContext) { return theItem.getUnderlyingValue(); }
					public String getContentType() { return theSource.getContentType(); }
				});
			}
			return new ResourceCollection() {
				public String getCollectionURI() { return DefaultCollectionURI; }
				public Iterator<String> getResourceURIs(final XPathContext theItemContext) {
					final List<String> theURIs = new ArrayList<String>();
					for (final Resource theResource : theResources) {
						theURIs.add(theResource.getResourceURI());
					}
					return theURIs.iterator();
				}
				public Iterator<? extends Resource> getResources(final XPathContext theItemContext) { return theResources.iterator(); }
				public boolean isStable(final XPathContext theItemContext) { return true; }
				public boolean stripWhitespace(final SpaceStrippingRule theRules) { return false; }
			};
		};
	}

	/**
	 * A message of text only is its text; any other content is serialized.
	 */
	private static String messageText(final XdmNode theContent) {
		for (final XdmNode theChild : theContent.children()) {
			if (theChild.getNodeKind() != XdmNodeKind.TEXT) {
				return theContent.toString();
			}
		}
		return theContent.getStringValue();
	}

	/**
	 * The Saxon error keeps its code and location. A termination by xsl:message is a user error
	 * whose text is the message (when one was received).
	 */
	static XSLTException makeException(final SaxonApiException e, final String theTerminationMessage) {
		final boolean isTerminated = e.getCause() instanceof TerminationException;
		String theMessage = e.getMessage();
		if (isTerminated && theTerminationMessage != null) {
			theMessage = theTerminationMessage;
		}
		int theColumn = -1;
		if (e.getCause() instanceof net.sf.saxon.trans.XPathException && ((net.sf.saxon.trans.XPathException) e.getCause()).getLocator() != null) {
			theColumn = ((net.sf.saxon.trans.XPathException) e.getCause()).getLocator().getColumnNumber();
		}
		final QName theCode = e.getErrorCode() == null ? null : XdmConverter.fromSaxonName(e.getErrorCode());
		return new XSLTException(theCode, isTerminated, theMessage, e.getLineNumber(), theColumn, e.getSystemId());
	}

	@Override
	public XdmSequence callFunction(final QName name, final List<XdmSequence> params, final NodeModel nodemodel) throws XPathException {
		// No functions are declared, so every call yields the empty sequence.
		return EmptySequence.EmptySequence;
	}
}
