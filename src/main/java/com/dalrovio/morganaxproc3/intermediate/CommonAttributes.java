/*
 * Collects the attributes that steps share (name, depends, message, timeout, expand-text, and
 * extension attributes in one fixed namespace) while a step is compiled. The constructor captures
 * the static context, which is the base URI, static options, in-scope provider and the two
 * resolvers, and every XPath compile call here reuses it. The compiler feeds attributes one by one
 * to addAttribute, which reports whether it consumed each one. Afterwards the getters supply the
 * parsed values to steps such as ComplexStep, which reads the timeout and the message.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.DynamicVariableAndOptionProvider;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.ValueTemplateElement;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcAttributeEvent;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class CommonAttributes {

	// Common base URI for all static XPath expressions in this step
	private final XS_AnyURI theBaseURI;

	// Static options visible to the XPath expressions in this step
	private final StaticOptionDeclarationMap theStaticOptionMap;

	// The in-scope variables and options for dynamic expressions
	private final DynamicVariableAndOptionProvider theInscopes;

	/**
	 * Passed unchanged into every XPath compile call made here.
	 */
	private final NamespaceResolver theNamespaceResolver;

	/**
	 * Passed unchanged into every XPath compile call made here.
	 */
	private final VisibleStepResolver theVisibleStepResolver;

	// The step name, if specified.
	private String theStepName = null;

	// The expand-text attribute, if specified.
	private Boolean theExpandStepAttribute = null;

	private XS_String theStaticMessageAttribute = null;

	private XPathEngine.XPathSelectorCapsule theStaticMessageSelector = null;

	private String theDependAttribute = null;
	
	private long theTimeoutAttribute = 0 ;
	
	private final boolean dependsAllowed ;
	
	/**
	 * Created lazily on the first extension attribute, so getExtentionAttribute must handle a null
	 * map.
	 */
	private Map<QName,XProcAttributeEvent> theExtentionAttributeMap = null ;

	public CommonAttributes(XS_AnyURI theBaseURI, StaticOptionDeclarationMap theStaticOptionMap,
			DynamicVariableAndOptionProvider inscopes, NamespaceResolver theNamespaceResolver,
			VisibleStepResolver theVisibleStepResolver, boolean dependsAllowed) {
		super();
		this.theBaseURI = theBaseURI;
		this.theStaticOptionMap = theStaticOptionMap;
		theInscopes = inscopes;
		this.theNamespaceResolver = theNamespaceResolver;
		this.theVisibleStepResolver = theVisibleStepResolver;
		this.dependsAllowed = dependsAllowed ;
	}

	/**
	 * Copies only the static context and dependsAllowed; step name, message, timeout, expand-text,
	 * depends and extension attributes start again at their defaults.
	 */
	public CommonAttributes(CommonAttributes copyMe) {
		theBaseURI = copyMe.theBaseURI;
		theStaticOptionMap = copyMe.theStaticOptionMap;
		theInscopes = copyMe.theInscopes;
		theNamespaceResolver = copyMe.theNamespaceResolver;
		theVisibleStepResolver = copyMe.theVisibleStepResolver;
		this.dependsAllowed = copyMe.dependsAllowed ;
	}

	public XS_AnyURI getBaseURI() {
		return theBaseURI;
	}

	public XS_String getStaticMessageAttribute() {
		return theStaticMessageAttribute;
	}

	public XPathEngine.XPathSelectorCapsule getStaticMessageExpression() {
		return theStaticMessageSelector;
	}
	
	/**
	 * Returns null both when no extension attribute was recorded and when none matches the key.
	 */
	public XProcAttributeEvent getExtentionAttribute(QName key){
		if(theExtentionAttributeMap == null)
			return null ;
		return theExtentionAttributeMap.get(key) ;
	}

	/**
	 * Parses the value as a value template. A single literal segment such as "abc" becomes the
	 * string "abc" without XPath. Anything else, such as "{$x}", is compiled with no dynamic
	 * in-scope provider and evaluated at once.
	 */
	public XdmSequence evaluateStaticAttribute(XProcAttributeEvent attribute, CompilationContext context)
			throws XPathException {
		List<ValueTemplateElement> valueTemplate = ValueTemplateElement.parse(context,
				attribute.getAttributeValue(), attribute.getSourcePosition());

		if (valueTemplate.size() == 1 && !valueTemplate.get(0).isVariablePart()) {
			return new XS_String(valueTemplate.get(0).getSegment());
		} else {
			XPathEngine.XPathSelectorCapsule selector = context.getXPathEngine().compile(context,
					attribute.getSourcePosition(), attribute.getAttributeValue(),
					valueTemplate, theBaseURI, theStaticOptionMap, null, context, theNamespaceResolver,
					theVisibleStepResolver, true);

			return selector.evaluate(true);
		}
	}

	// Consume attribute. If it's not a common attribute, return false.
	public boolean addAttribute(XProcAttributeEvent attribute, CompilationContext context) {
		// Each recognised case returns true even when it marks an error, so the caller treats the
		// attribute as consumed either way.
		switch (attribute.getAttributeName()) {
		case Name:
			// An invalid name is reported but leaves theStepName unchanged, which is null unless
			// it was set earlier.
			if (Verifier.isNCName(attribute.getAttributeValue())) {
				theStepName = attribute.getAttributeValue();
			} else {
				context.markError(StaticError.ErrorCode.XS0077, attribute.getSourcePosition(), 
						new StringBuilder().append("'").append(attribute.getAttributeValue())
						.append("' is not a valid step name: Has to be NCName.").toString());
			}
			return true;

		case Depends:
			if(dependsAllowed){
				theDependAttribute = attribute.getAttributeValue() ;
				return true ;
			}
			return false;
			
		case Message:
			List<ValueTemplateElement> valueTemplate = ValueTemplateElement.parse(
					context, attribute.getAttributeValue(), attribute.getSourcePosition());
			// Same literal-versus-template split as evaluateStaticAttribute, but the template is
			// only compiled here and evaluated later.
			if (valueTemplate.size() == 1 && !valueTemplate.get(0).isVariablePart()) {
				theStaticMessageAttribute = new XS_String(valueTemplate.get(0).getSegment());
			} else {
				// Unlike evaluateStaticAttribute, this passes theInscopes, so the message
				// expression can refer to in-scope variables and options.
				theStaticMessageSelector = context.getXPathEngine().compile(context,
						attribute.getSourcePosition(), attribute.getAttributeValue(),
						valueTemplate, theBaseURI, theStaticOptionMap, theInscopes,
						context, theNamespaceResolver, theVisibleStepResolver);
			}

			return true;
			
		case TimeOut:
			try{
				theTimeoutAttribute = Long.parseLong(attribute.getAttributeValue()) ;
			} catch (NumberFormatException nex){
				context.markError(StaticError.ErrorCode.XS0077, attribute.getSourcePosition(), 
						new StringBuilder().append("Value of @timeout has to be a nonNegativeInteger, but is '")
						.append(attribute.getAttributeValue()).append("'.").toString());
			}
			if(theTimeoutAttribute < 0){
				context.markError(StaticError.ErrorCode.XS0077, attribute.getSourcePosition(), 
						new StringBuilder().append("Value of @timeout has to be a nonNegativeInteger, but is '")
						.append(attribute.getAttributeValue()).append("'.").toString());
			}
			return true ;
			
		case ExpandText:
			try{
				// Reset to null on failure, so getExpandText falls back to the caller's default
				// instead of keeping an earlier value.
				theExpandStepAttribute = CompilationContext.makeBoolean(attribute.getAttributeValue()) ;
			} catch (IllegalArgumentException argex){
				theExpandStepAttribute = null ;
				context.markError(StaticError.ErrorCode.XS0077, attribute.getSourcePosition(), 
						new StringBuilder().append("Value of @expand-text has to be a boolean literal, but is '")
						.append(attribute.getAttributeValue()).append("'.").toString());
			}
			return true ;
			
		default:
			// Only attributes in this namespace are kept; a later attribute with the same QName
			// replaces the earlier map entry.
			if("http://www.xml-project.com/morganaxproc".equals(attribute.getQName().getNamespaceURI())){
				if(theExtentionAttributeMap == null)
					theExtentionAttributeMap = new HashMap<QName, XProcAttributeEvent>() ;
				theExtentionAttributeMap.put(attribute.getQName(), attribute) ;
				return true ;
			} else {
				return false ;
			}			
		}
	}
	
	public long getTimeout(){
		return theTimeoutAttribute ;
	}
	
	public void setStepName(String stepName){
		theStepName = stepName ;
	}

	public String getStepName() {
		return theStepName;
	}

	public boolean getExpandText(boolean defaultValue) {
		if (theExpandStepAttribute == null)
			return defaultValue;
		return theExpandStepAttribute.booleanValue();
	}

	public String getDependAttribute() {
		return theDependAttribute;
	}
}
