/*
 * A namespace node whose name is the prefix and whose string value and typed value are both the
 * namespace URI object. It has no type name, children, attributes or nested namespace nodes.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.nodes.ModelNode;

/**
 * Represents a {@link NodeKinds#NAMESPACE namespace} node in the document model
 */
public class NamespaceNode extends StandardNode {
	

	private final XS_QName thePrefix; 
	private final XS_String theURI; 
	
	
	/**
	 * Both references are stored as given; ElementNode.addNamespace later sets the parent.
	 */
	NamespaceNode(XS_QName thePrefix, XS_String theURI){
		this.thePrefix=thePrefix;
		this.theURI=theURI;
	
		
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
	public Iterable<ModelNode> getNamespaceNodes() {
		return EmptyNodeList;
	}

	@Override
	public boolean isNilled() {
		return false;
	}

	@Override
	public NodeKinds getNodeKind() {
		return NodeKinds.NAMESPACE;
	}

	@Override
	public XS_QName getNodeName() {
		// The prefix QName is returned as the node name, not a rebuilt copy.
		return thePrefix;
	}

	@Override
	public XS_String getXS_StringValue() {
		return theURI;
	}
	@Override
	public XS_QName getTypeName() {
		// Null, like comments and processing instructions, rather than the untyped name.
		return null;
	}

	@Override
	public XdmValue getTypedValue() {
		// Returns the same object as getXS_StringValue.
		return theURI;
	}
	
	
}
