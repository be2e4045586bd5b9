/*
 * A binding that loads a document either from a fixed value or from an href XPath expression. The
 * two constructor families each fill one of these sources and set the other to null, so exactly
 * one of getStaticValue and getHRef is non-null when a non-null source is passed. Content type,
 * document properties and parameters are optional and null when the shorter constructors are used.
 * The context-item suppliers start as null and are filled only by setContextItem, and only for
 * expressions that depend on the context item.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG.UriSpaces;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;

import java.io.PrintWriter;

public class DocumentBinding implements Binding {

	private final XS_UntypedAtomic theStaticValue;
	private final XS_AnyURI theBaseURI;
	private final String theContentType;
	private final XPathSelectorCapsule theHRefValue;
	private final XPathSelectorCapsule theDocumentProperties;
	private final XPathSelectorCapsule theParameters;
	private final UriSpaces theUriSpace;
	
	private final XProcEventSourcePosition theSourcePosition;

	/**
	 * Stays null unless the href expression depends on the context item when setContextItem is
	 * called.
	 */
	private PipeBinding theContextItemSupplier = null;
	private PipeBinding theDocumentPropertiesSupplier = null;
	
	/**
	 * Fixed-value form, with no content type, properties or parameters; getNumberOfVariables is 0
	 * for it.
	 */
	public DocumentBinding(final XS_UntypedAtomic theStaticValue, final XProcEventSourcePosition theSourcePosition, final XS_AnyURI theBaseURI, final UriSpaces theUriSpace) {
		this(theStaticValue, theSourcePosition, theBaseURI, null, null, null, theUriSpace);
	}
	
	public DocumentBinding(final XS_UntypedAtomic theStaticValue, final XProcEventSourcePosition theSourcePosition, final XS_AnyURI theBaseURI, final String theContentType, final XPathSelectorCapsule theDocumentProperties, final XPathSelectorCapsule theParameters, final UriSpaces theUriSpace) {
		this.theStaticValue = theStaticValue;
		this.theSourcePosition = theSourcePosition;
		this.theHRefValue = null;
		this.theDocumentProperties = theDocumentProperties;
		this.theParameters = theParameters;
		this.theBaseURI = theBaseURI;
		this.theContentType = theContentType;
		this.theUriSpace = theUriSpace;
	}
	
	/**
	 * Expression form, with no content type, properties or parameters.
	 */
	public DocumentBinding(final XPathSelectorCapsule theHRefValue, final XProcEventSourcePosition theSourcePosition, final XS_AnyURI theBaseURI, final UriSpaces theUriSpace) {
		this(theHRefValue, theSourcePosition, theBaseURI, null, null, null, theUriSpace);
	}
	
	public DocumentBinding(final XPathSelectorCapsule theHRefValue, final XProcEventSourcePosition theSourcePosition, final XS_AnyURI theBaseURI, final String theContentType, final XPathSelectorCapsule theDocumentProperties, final XPathSelectorCapsule theParameters, final UriSpaces theUriSpace) {
		this.theHRefValue = theHRefValue;
		this.theSourcePosition = theSourcePosition;
		this.theStaticValue = null;
		this.theBaseURI = theBaseURI;
		this.theContentType = theContentType;
		this.theDocumentProperties = theDocumentProperties;
		this.theParameters = theParameters;
		this.theUriSpace = theUriSpace;
	}
	
	/**
	 * Prints the href expression text when there is one, and otherwise the static value. For
	 * example, it prints "href=$uri [result@step1]" when a context supplier is set.
	 */
	@Override
	public void dump(final PrintWriter pw, NodeModel theNodeModel) {
		
		final StringBuilder result = new StringBuilder();
		result.append("href=");
		if (theHRefValue != null) {
			result.append(theHRefValue.getExpression());
		} else {
			result.append(theStaticValue);
		}
		
		// The supplier is shown as port@step; the document-properties supplier is not printed.
		if (theContextItemSupplier != null) {
			result.append(" [" + theContextItemSupplier.getPortName() + "@" + theContextItemSupplier.getStepName() + "]");
		}
		
		pw.println(result);
	
	}

	public XProcEventSourcePosition getSourcePosition() {
		return theSourcePosition;
	}
	
	public XS_UntypedAtomic getStaticValue() {
		return theStaticValue;
	}
	
	public XS_AnyURI getBaseURI() {
		return theBaseURI;
	}
	
	public String getContentType() {
		return theContentType;
	}

	public XPathSelectorCapsule getHRef() {
		return theHRefValue;
	}
	
	public XPathSelectorCapsule getDocumentProperties() {
		return theDocumentProperties;
	}

	public XPathSelectorCapsule getParameters() {
		return theParameters;
	}

	public UriSpaces getUriSpace() {
		return theUriSpace;
	}
	
	/**
	 * Counts the suppliers of the href expression; a static value never has any, so it gives 0.
	 */
	public int getNumberOfVariables() {
		
		if (theHRefValue == null) {
			return 0;
		} else {
			return theHRefValue.getNumberOfSuppliers();
		}
		
	}
	
	public PipeBinding getContextItemSupplier() {
		return theContextItemSupplier;
	}
	
	public PipeBinding getDocumentPropertiesSupplier() {
		return theDocumentPropertiesSupplier;
	}
	
	/**
	 * The same supplier may be stored in both fields, and each is stored only when its expression
	 * exists and depends on the context item; otherwise the field keeps its earlier value.
	 */
	@Override
	public void setContextItem(final PipeBinding theContextItemSupplier) {
		if (theHRefValue != null && theHRefValue.dependsOnContextItem()) {
			this.theContextItemSupplier = theContextItemSupplier;
		}
		
		if (theDocumentProperties != null && theDocumentProperties.dependsOnContextItem()) {
			theDocumentPropertiesSupplier = theContextItemSupplier;
		}
		
	}
	
}
