package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;

import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Definition of XProc 'p:when'.
 * 
 * WhenStep is a helper step that keeps track of the attributes of a p:when element.
 * It cannot be compiled (and never enters the final pipeline).
 */
public class WhenStep extends NonStepWrapper {

	/** The signature of this step */
	private final StepSignature theSignature = new StepSignature();
	/** The expression to test */
	private final XPathEngine.XPathSelectorCapsule theTestExpression;
	/** The 'collection' option */
	private final CollectionSetting theCollectionSetting;
	/** The XPath binding */
	public BindingSequence theXPathBinding = null;

	
	public WhenStep(MultiContainerStep theOwner, CommonAttributes theCommonAtts,
			String theDisplayName, XProcEventSourcePosition thePosition,
			StaticXProcContext theContext,
			XPathEngine.XPathSelectorCapsule testCapsule,
			CollectionSetting theCollection, XProcConfiguration config) {
		super(theOwner, theCommonAtts, theDisplayName, thePosition, theContext, config);
		// Set the signature of the step
		theSignature.setType(new QName("http://www.w3.org/ns/xproc", "when", "p"));
		// Set the expression and the collection option
		theTestExpression = testCapsule;
		theCollectionSetting = theCollection;
	}

	/**
	 * This signature belongs to this class and is not the owner's. Its type is set to p:when in
	 * the constructor.
	 */
	@Override
	// The signature of this step
	public StepSignature getSignature() {
		return theSignature;
	}

	// Set the XPath binding
	public void setXPathBinding(BindingSequence theBinding) {
		// The binding stays null until it is set here. The field is also public, so it can be
		// assigned directly.
		theXPathBinding = theBinding;
	}
	
	// Get the xpath binding
	public BindingSequence getXPathBinding() {
		return theXPathBinding;
	}
	
	// Get the test expression
	public XPathEngine.XPathSelectorCapsule getTestExpression() {
		return theTestExpression;
	}

	/**
	 * May return null when the step was built without a collection setting.
	 */
	public CollectionSetting getCollection() {
		return theCollectionSetting;
	}
	
	/**
	 * Get any variables on the collection option
	 * 
	 * @return The variables supplying values to the collection option
	 */
	public Iterable<VarOrOptionDeclaration> getCollectionVariables() {
		// Only a non-static collection setting has variables
		if (theCollectionSetting != null && !theCollectionSetting.hasStaticValue()) {
			return theCollectionSetting.getEvaluator().getValueSuppliers();
		} else {
			return new LinkedList<VarOrOptionDeclaration>();
		}
	}

	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext theContext,
			MoPLPipeline thePipeline) {
		// Always returns null, because a p:when never yields MoPL steps of its own.
		return null;
	}
}
