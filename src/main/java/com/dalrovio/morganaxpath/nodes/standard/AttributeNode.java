/*
 * An attribute node that keeps its namespace and local name as two strings and its value as a
 * plain string, and rebuilds the XDM objects on each request. It never has children, attributes or
 * namespace nodes. Its type name is the untyped-atomic name, and its typed value wraps the string
 * value as an untyped atomic.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.nodes.ModelNode;

/**
 * Represents an {@link NodeKinds#ATTRIBUTE attribute} node in the document model
 */
public class AttributeNode extends StandardNode{
	
	
	/**
	 * Slot 0 of the parsed name is stored as the namespace and slot 1 as the local name.
	 */
	private final String attNamespace;	
	private  final String attName;
	private final String theAttributeValue; 
	
	
	AttributeNode(XS_QName theName, XS_String theValue){
		String[] qualifiedName =  parseQName(theName);
	 
		this.attNamespace=qualifiedName[0];
		this.attName=qualifiedName[1];
		
		// The value is read once here, so theValue must not be null.
		theAttributeValue=theValue.getStringValue();
	}
	
	
	@Override
	public Iterable<ModelNode> getAttributes() {
		return EmptyNodeList;
	}

	@Override
	public Iterable<ModelNode> getChildren() {
		return EmptyNodeList;
	}

	@Override
	public boolean isID() {
		return false;
	}

	@Override
	public boolean isIdrefs() {
		return false;
	}

	@Override
	public Iterable<ModelNode>  getNamespaceNodes() {
		return EmptyNodeList;
	}

	@Override
	public boolean isNilled() {
		return false;
	}

	@Override
	public NodeKinds getNodeKind() {
		return NodeKinds.ATTRIBUTE;
	}

	@Override
	public XS_QName getNodeName() {
		// A new XS_QName is built on each call, so callers get equal but distinct objects.
		return new XS_QName(attNamespace,attName);
	}

	@Override
	public XS_String getXS_StringValue() {
		return new XS_String(theAttributeValue);
	}


	@Override
	public XS_QName getTypeName() {
		return UntypedAtomicName;
	}


	@Override
	public XdmValue getTypedValue() {
		// The typed value is built from the inherited string value, not read from the stored
		// field.
		return new XS_UntypedAtomic(getStringValue());
	}

}
