/*
 * Describes a bound option. It carries the option's attribute event, base URI, in-scope variable
 * provider and step resolver, which a later evaluation step reads back through the getters. A
 * binding built from an attribute takes its name from that attribute's QName and counts as a
 * shortcut; the no-argument form leaves every field null.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxproc3.compiler.DynamicVariableAndOptionProvider;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcAttributeEvent;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

public class OptionBinding extends ValueBinding{	
	private final XProcAttributeEvent theAttribute;
	private final XS_AnyURI theBaseURI;
	private final DynamicVariableAndOptionProvider theInscopes;
	private final VisibleStepResolver theStepResolver;
	private boolean isStatic = false;

	public OptionBinding() {
		this.theAttribute = null;
		this.theBaseURI = null;
		this.theInscopes = null;		
		this.theStepResolver = null;
	}
	
	public OptionBinding(XProcAttributeEvent attribute, 
						 XS_AnyURI baseURI, 
						 DynamicVariableAndOptionProvider inscopes, 
						 VisibleStepResolver resolver){
		this.theAttribute = attribute;
		setName(attribute.getQName());
		this.theBaseURI = baseURI;
		this.theInscopes = inscopes;		
		this.theStepResolver = resolver;
	}
	
	/**
	 * True only for bindings made by the attribute constructor.
	 */
	public boolean isShortCut() {
		return theAttribute != null;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}
	
	public boolean isStatic() {
		return this.isStatic;
	}
	
	/**
	 * Returns the raw attribute text, so it has meaning only for shortcut bindings.
	 */
	public String getExpression() {
		return theAttribute.getAttributeValue();
	}
	
	public XS_AnyURI getBaseURI(){
		return theBaseURI;
	}
	
	/**
	 * The attribute event also serves as the namespace resolver for the option's expression.
	 */
	public NamespaceResolver getNamespaceResolver(){
		return theAttribute;
	}
	
	public DynamicVariableAndOptionProvider getInscopes(){
		return theInscopes;
	}

	public VisibleStepResolver getStepResolver(){
		return theStepResolver;
	}
}
