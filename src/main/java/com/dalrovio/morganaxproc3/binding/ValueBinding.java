/*
 * Holds the parts of a variable or option binding: a name, a declared type, an XPath selector or a
 * static value, an optional collection setting, and the sequence of bindings that supply its
 * inputs. The selector and the static value are exclusive, because setSelect clears the static
 * value and setStaticValue clears the selector. So at most one of hasSelector and hasStaticValue
 * is true at a time.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.intermediate.CollectionSetting;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;

import java.util.LinkedList;

import javax.xml.namespace.QName;

public abstract class ValueBinding {

	private final BindingSequence theBindings = new BindingSequence();

	/**
	 * The type stays ANY_SEQUENCE until setType replaces it.
	 */
	private SequenceType theType = SequenceType.ANY_SEQUENCE;
	private XPathEngine.XPathSelectorCapsule theSelector = null;
	private XdmSequence theStaticValue = null;
	
	private CollectionSetting isCollection = null;
	private QName theName = null;
	
	public ValueBinding() {
		
	}
	
	public void setName(QName name) {
		theName = name;
	}
	
	public boolean hasName() {
		return theName != null;
	}

	/**
	 * Falls back to OptionDeclaration.unknownOptionName when no name was set, so this never
	 * returns null. Use hasName to tell the two cases apart.
	 */
	public QName getName() {
		if (theName != null)
			return theName;
		
		return OptionDeclaration.unknownOptionName;
	}	
	
	public void setCollection (CollectionSetting isCollection) {
		this.isCollection = isCollection;		
	}


	/*
	 * Get whether this binding is a collection, or null if unspecified
	 */
	public CollectionSetting getCollection() {
		return isCollection;
	}
	
	/**
	 * Only a collection setting without a static value has an evaluator whose value suppliers must
	 * be wired in. No setting, or a static one, yields an empty list.
	 */
	public Iterable<VarOrOptionDeclaration> getCollectionVariables() {
		if (isCollection == null || isCollection.hasStaticValue())
			return new LinkedList<>();
		
		return isCollection.getEvaluator().getValueSuppliers();
	}

	
	public void setType(SequenceType type) {
		this.theType = type;
	}

	public SequenceType getType() {
		return theType;
	}

	public void setSelect(XPathEngine.XPathSelectorCapsule selector) {
		this.theSelector = selector;
		this.theStaticValue  = null;
	}

	public boolean hasSelector() {
		return this.theSelector != null;
	}
	
	public boolean hasStaticValue() {
		return this.theStaticValue != null;
	}
	
	public XPathEngine.XPathSelectorCapsule getSelect () {
		return theSelector;
	}
	
	public void setStaticValue(XdmSequence value) {
		this.theSelector = null;
		this.theStaticValue  = value;
	}

	public XdmSequence getValue() {
		return theStaticValue;
	}

	
	public BindingSequence getBinding() {
		return theBindings;
	}
}
