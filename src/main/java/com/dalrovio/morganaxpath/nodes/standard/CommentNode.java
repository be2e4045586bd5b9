/*
 * A comment node that holds its text as one XS_String, shared by the string value and the typed
 * value. It has no name, no type name, no children, no attributes and no namespace nodes.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.nodes.ModelNode;

/**
 * Represents an {@link NodeKinds#COMMENT comment} node in the document model
 */
public class CommentNode extends StandardNode {

	
	private final XS_String theContent; 
	
	CommentNode(XS_String theContent){
		// The reference is stored as given; nothing checks for null.
		this.theContent=theContent;		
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
		return NodeKinds.COMMENT;
	}

	@Override
	public XS_QName getNodeName() {
		// Comments are unnamed, so the shared NoName constant is returned.
		return StandardNode.NoName;
	}

	@Override
	public XS_String getXS_StringValue() {
		return theContent;
	}

	@Override
	public XS_QName getTypeName() {
		// The type name is null rather than an untyped name, unlike attributes and elements.
		return null;
	}


	@Override
	public XdmValue getTypedValue() {
		// Returns the same object as getXS_StringValue.
		return theContent;
	}
		
}
