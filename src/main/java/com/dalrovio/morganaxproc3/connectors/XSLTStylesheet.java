/*
 * Abstract compiled stylesheet. applyTemplates runs a transformation over documents using
 * parameters, an output base URI, an initial mode or template and a dynamic context. It returns an
 * XSLTResult instead of throwing. callFunction invokes one of the functions listed by
 * getFunctionDescriptors.
 */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public abstract class XSLTStylesheet {
	public enum XSLTErrors {
		Error1
	}

	public static final XS_QName SourceValidationKey = new XS_QName("http://www.xml-project.com/morganaxproc", "validate-sources");
	
	public abstract List<FunctionDescriptor> getFunctionDescriptors();
	
	public abstract XSLTResult applyTemplates(List<XProcDocument> theDocuments, XdmItem theGlobalContextItem,
	                                          boolean populateDefaultCollection, XSLTConnector.KnownXSLTVersion theVersion,
	                                          Map theParameters, XS_AnyURI theOutputBaseURI, XS_QName theInitialMode,
	                                          XS_QName theInitialTemplate, DynamicXProcContext theContext,
	                                          boolean resetState);

	public abstract XdmSequence callFunction(QName name, List<XdmSequence> parameters, NodeModel theNodeModel) throws XPathException;

	/**
	 * This is an inner, non-static class, so each result needs an enclosing stylesheet instance.
	 * Every field starts as null or false, so each getter returns null or false until its setter
	 * runs.
	 */
	public class XSLTResult {
		private List<XProcDocument> thePrimaryResults = null;
		private List<XProcDocument> theSecondaryResults = null;
		private XSLTException theErrors = null;
		private boolean unknownModeError = false;

		public void setUnknownModeError() {
			this.unknownModeError = true;
		}

		public void setError(XSLTException theException) {
			this.theErrors = theException;
		}

		/**
		 * Returns true when an exception was stored or the unknown-mode flag was set. In the
		 * flag-only case getErrors still returns null, so check hasUnknownModeError before reading
		 * getErrors.
		 */
		public boolean hasErrors() {
			return theErrors != null || unknownModeError;
		}

		public boolean hasUnknownModeError() {
			return unknownModeError;
		}

		public XSLTException getErrors() {
			return theErrors;
		}

		public List<XProcDocument> getPrimaryResult() {
			return thePrimaryResults;
		}

		public List<XProcDocument> getSecondaryResults() {
			return theSecondaryResults;
		}

		public void setPrimaryResult(List<XProcDocument> theResults) {
			this.thePrimaryResults = theResults;
		}

		/**
		 * The first list passed in is kept by reference, and later lists are appended to it. From
		 * the second call on, that list must therefore be modifiable, and the caller sees the
		 * additions.
		 */
		public void addSecondaryResult(List<XProcDocument> theNewResults) {
			if (theSecondaryResults == null) {
				theSecondaryResults = theNewResults;
			} else {
				theSecondaryResults.addAll(theNewResults);
			}
		}
	}
}
