/*
 * Models a p:option declaration and parses one from the lexer. parseOptionDeclaration reads the
 * attributes of the current p:option element and reports invalid ones through
 * XProcParser.markError. It then compiles the select expression, evaluates @values, and builds
 * either a plain OptionDeclaration or, on the static pass, a StaticOptionDeclaration. After
 * construction, registerConsumer records which steps read the option, routing the value through
 * each enclosing subpipeline owner until it reaches the step that declares the option.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcAttributeEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcLexer;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcNamedEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcStartEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.StaticOptionDeclaration;
import com.dalrovio.morganaxproc3.intermediate.MultiContainerStep;
import com.dalrovio.morganaxproc3.intermediate.NonStepWrapper;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class OptionDeclaration implements VarOrOptionDeclaration {

	/**
	 * Returned by getConsumers for static options, which keep no consumer list. It is shared, so
	 * callers must not add to it.
	 */
	private static final List<String> EmptyComsumerList = new ArrayList<String>(0);
	/**
	 * Used as the name when the main constructor receives null, so getName never returns null for
	 * declarations built that way.
	 */
	public static final QName unknownOptionName = new QName("http://unknown", "option-name");

	private final StepDeclaration theParent;
    private final QName theName;
    private final SequenceType theType;
    private final boolean isRequired;
    private final boolean isStatic;
    private final XPathEngine.XPathSelectorCapsule theDefaultValue;
    private final XProcParser.Visibility theVisibility;
    private final List<String> theConsumers;
	private final XdmSequence theValues;
    
    public OptionDeclaration (StepDeclaration parent, QName name, boolean required, boolean staticOption, SequenceType type, XdmSequence values, XPathEngine.XPathSelectorCapsule defaultValue, XProcParser.Visibility visibility) {
		theParent=parent;
		if (name!=null) {
			theName=name;
		}
		else {
			theName=unknownOptionName;
		}
		isRequired = required;
		isStatic = staticOption;
		theType = type;
		theValues=values;
		theDefaultValue=defaultValue;
		theVisibility=visibility;
		// Only non-static options get a consumer list; static options report their consumers
		// through the shared empty list.
		if (!staticOption) {
			theConsumers = new ArrayList<String>();
		}
		else {
			theConsumers=null;
		}
    }

    public OptionDeclaration(QName name, boolean required, SequenceType type) {
        this(name,required,type,null);
    }    
    
    /**
     * Builds a public, non-static option with no parent and no default expression. Unlike the main
     * constructor, it keeps a null name as null.
     */
    public OptionDeclaration(QName name, boolean required, SequenceType type, XdmSequence values) {
        theParent=null;
        theName= name;
        isRequired = required;
        isStatic = false;
        theType = type;
        theValues=values;
        theDefaultValue=null;
        theVisibility=XProcParser.Visibility.Public;
        theConsumers = new ArrayList<String>();
    }


	@Override
	public StepDeclaration getParent() {
		return theParent;
	}

	
    public boolean isDeclaredAsStatic () {
    	return isStatic;
    }
	public QName getName() {
		return theName;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public boolean isStatic() {
		return isStatic;
	}
	
	public boolean isPublic () {
		// Any visibility other than Private counts as public, so a null visibility is public too.
		return theVisibility!=XProcParser.Visibility.Private;
	}
	public SequenceType getType() { return theType; }

	public XdmSequence getValues () {
		return theValues;
	}
	
	public XPathEngine.XPathSelectorCapsule getDefaultValue () {
		return theDefaultValue;
	}

	@Override
	public void registerConsumer(SubpipelineOwner owner, String stepName) {
		if (owner==null) {
			throw new RuntimeException("Internal error: Cannot register consumer for option '" + getName() + "'.");
		}
		
		// Recursion ends when the owner is the declaring step. Otherwise the option's EQName is
		// added as an incoming port on this owner, and the owner is then registered as a consumer
		// one scope further out. Example: a step s inside owner O1, whose outer scope is the
		// declaring step P, gives O1 an incoming port and then adds O1's display name to P's
		// consumers. If the outer-scope chain runs out before reaching the parent, the null owner
		// raises the RuntimeException above.
		if (theParent==owner) {
			theConsumers.add(stepName);
		}
		else {
			String qName=Address.makeToEQName(getName());
			owner.addIncoming(qName,stepName, qName);
			owner.registerVariableOrOptionConnection(qName);
			// A NonStepWrapper is bridged to its parent MultiContainerStep. The parent also gets
			// the incoming port, fed from the wrapper, and the parent's display name is what gets
			// registered further out.
			if (owner instanceof NonStepWrapper) {
				NonStepWrapper wrapper=(NonStepWrapper)owner;
				MultiContainerStep newOwner=wrapper.getParent();
				newOwner.addIncoming(qName,owner.getDisplayName(),qName);
				registerConsumer(owner.getOuterScope(), newOwner.getDisplayName());
			}
			else {
				registerConsumer(owner.getOuterScope(), owner.getDisplayName());
			}
		}
	}

	public Iterable<String> getConsumers () {
		if (theConsumers!=null) {
			return theConsumers;
		}
		else {
			return EmptyComsumerList;
		}
	}

	public static OptionDeclaration parseOptionDeclaration (XProcLexer lexer, StepDeclaration parent, boolean inLibrary, CompilationContext context, StaticOptionDeclarationMap staticOptions, DynamicVariableAndOptionProvider map, boolean isStatic, boolean errorRecoveryMode) throws XProcLexerException {

		String staticFilterExpression= null;
		// The lexer must be on the p:option start event. That event is kept as twin for its
		// namespaces, base URI and source position.
		XProcStartEvent twin=lexer.getSymbol().asStartEvent();
		
		// use-when is kept only on the static pass, where it becomes the filter of the
		// StaticOptionDeclaration.
		if (isStatic && twin.hasUseWhenExpr()) {
			staticFilterExpression=twin.getUseWhenExpr();
		}
		
		lexer.next();

		String name = null;
		boolean required = false;
		boolean staticOption =false;
		XProcParser.Visibility visibility=XProcParser.Visibility.Public;
		// These defaults apply when an attribute is absent. type also stays as any sequence when
		// @as fails to compile.
		SequenceType type = SequenceType.ANY_SEQUENCE;
		String selectString = null;
		String values = null;
		
		//parse option declaration into variables
		while (lexer.getSymbol().isAttributeEvent()) {
			XProcAttributeEvent e=lexer.getSymbol().asAttributeEvent();
			switch (e.getAttributeName()) {
				case Name:
					name=e.getAttributeValue();
				break;
				case As:
					try {
						type=context.getXPathEngine().compileSequenceType(e.getAttributeValue(), twin.getNamespaces(), context.getXPathVersion());
					} catch (XPathException ex) {
						XProcParser.markError(context, !errorRecoveryMode, StaticError.ErrorCode.XS0096, e.getSourcePosition(), "Sequence type expression in @as is not valid: "+ex.getMessage());
					}
					break;
				case Values:
					values = e.getAttributeValue();
					break;
				case Required:
					try {
						required = CompilationContext.makeBoolean(e.getAttributeValue());
					}
					catch (IllegalArgumentException ex) {
						XProcParser.markError(context, !errorRecoveryMode, StaticError.ErrorCode.XS0077, e.getSourcePosition(), "Value of @required has to be a boolean literal, but is '"+e.getAttributeValue()+"'.");
					}
					break;
				case Select:
					selectString = e.getAttributeValue();
					break;
				case ExpandText:
					context.raiseHint(e.getSourcePosition(),"@expand-text on p:option is always ignored.");
					break;
				case Static:
					try {
						staticOption = CompilationContext.makeBoolean(e.getAttributeValue());
					}
					catch (IllegalArgumentException ex) {
						XProcParser.markError(context, !errorRecoveryMode, StaticError.ErrorCode.XS0077, e.getSourcePosition(), "Value of @static has to be a boolean literal, but is '"+e.getAttributeValue()+"'.");
					}
					break;
				case Visibility:
					XProcParser.Visibility v=XProcParser.parseVisibility(e, context);
					// Visibility counts only inside p:library. Elsewhere it is hinted at and
					// dropped, and an unparseable value also leaves the default Public.
					if (!inLibrary) {
						context.raiseHint(e.getSourcePosition(),"Attribute 'visibility' on p:option which are not children of p:library is always ignored.");
					}
					else if (v!=null){
						visibility=v;
					}
					break;
				default:
					if (!XProcParser.isExtensionAttribute(e.getQName()))	{
						XProcParser.markError(context, !errorRecoveryMode, StaticError.ErrorCode.XS0008, e.getSourcePosition(), "Attribute '"+e.getQName().toString()+"' not allowed in p:option.");
					}
					break;
			}
			lexer.next();
		}
		
		// On the static pass a non-static option is skipped without consuming the rest of the
		// element, so the lexer is left on the first symbol after the attributes.
		if (isStatic && !staticOption) {
			return null;
		}
		
		//skip to the end of p:option, reporting any child elements
		while (!lexer.getSymbol().isEndEvent(XProcNamedEvent.XProcNames.Option)) {
			if (lexer.getSymbol().isStartEvent()) {
				XProcParser.markError (context, !errorRecoveryMode, StaticError.ErrorCode.XS0100, lexer.getSymbol().getSourcePosition(), "Element '"+lexer.getSymbol().getQName().toString()+"' not allowed as child of p:option.");
			}
			lexer.next();
		}

		QName eName=null;
		// A missing name passes true to markError regardless of the recovery mode, and eName stays
		// null.
		if (name==null) {
			XProcParser.markError (context, name==null, StaticError.ErrorCode.XS0038, twin.getSourcePosition(), "Attribute 'name' is missing, but required on p:option.");
		}
		else {
			eName=context.makeOptionOrVariableName(name, lexer, twin.getSourcePosition(),true);
			XProcParser.markError(context, !errorRecoveryMode && "http://www.w3.org/ns/xproc".equals(eName.getNamespaceURI()), StaticError.ErrorCode.XS0028, twin.getSourcePosition(), "Options are not allowed to be in XProc namespace.");
			XProcParser.markError(context, !errorRecoveryMode && !Verifier.isNCName(eName.getLocalPart()), StaticError.ErrorCode.XS0077, twin.getSourcePosition(), "Option name must be proper EQName: "+eName.toString());
		}
		XProcParser.markError (context, !errorRecoveryMode && required && selectString!=null, StaticError.ErrorCode.XS0017, twin.getSourcePosition(), "When an option is required @select is not allowed.");
		XProcParser.markError (context, !errorRecoveryMode && required && staticOption, StaticError.ErrorCode.XS0095, twin.getSourcePosition(), "An option cannot be declared as required AND static.");
		
		SequenceType explicitType=null;
		
		// With no @select the default is the XPath empty sequence, so a compiled expression always
		// exists.
		if (selectString==null) {
			selectString="()";
		}	

		// The expression is compiled, not evaluated. Static options and the dynamic scope map are
		// passed so that references in the expression can be resolved.
		XPathEngine.XPathSelectorCapsule selectExpression=context.getXPathEngine().compile(context, twin.getSourcePosition(), selectString, null, twin.getBaseURI(), staticOptions, map, context, twin, lexer.getVisibleStepResolver() ,true);
		if (selectExpression.hasStaticException()) {
			XProcParser.markError(context,!errorRecoveryMode, StaticError.ErrorCode.XS0107,twin.getSourcePosition(), "XPath expression in @select for '"+eName.toString()+"' is not statically valid: "+selectExpression.getException().getMessage());
		}		
		
		XdmSequence evaluatedValues=null;
		
		// @values is evaluated once, at parse time, and every item must be atomic. A failing
		// expression leaves evaluatedValues null, as if @values were absent.
		if (values!=null) {
			XPathEngine.XdmValueCapsule valueExpression=context.getXPathEngine().evaluate(context, twin.getSourcePosition(), values, null, twin.getBaseURI(), null, null, 1, 1, null, twin, lexer.getVisibleStepResolver());
			try {
				evaluatedValues=valueExpression.getValue();
				Iterator<?> iter=evaluatedValues.iterator();
				
				while (iter.hasNext()) {
					XdmItem item = (XdmItem) iter.next();
					if (! (item instanceof XS_AnyAtomicType)) {
						XProcParser.markError(context, !errorRecoveryMode, StaticError.ErrorCode.XS0101, twin.getSourcePosition(), "Entry '"+item.getStringValue()+"' in @values is not an atomic value.");
					}
				}
			} catch (XPathException e1) {
				XProcParser.markError(context, !errorRecoveryMode, StaticError.ErrorCode.XS0101, twin.getSourcePosition(), "Text of @values ('"+values+"') is not valid: "+e1.getMessage());
				evaluatedValues=null;
			}
		}
		
		OptionDeclaration optionStep=null;
		
		// The lexer is left on the p:option end event, not past it.
		if (isStatic) {
			optionStep=new StaticOptionDeclaration(parent, eName, required, staticOption, type, evaluatedValues, selectExpression, visibility, staticFilterExpression, lexer.getVisibleStepResolver());
		}
		else {
			optionStep=new OptionDeclaration(parent, eName, required, staticOption, type, evaluatedValues, selectExpression, visibility);
		}

		
		return optionStep;
	}
}
