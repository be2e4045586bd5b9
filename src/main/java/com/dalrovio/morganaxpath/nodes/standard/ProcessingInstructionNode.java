/*
 * A processing-instruction node whose target is the node name and whose content serves as both the
 * string value and the typed value. It has no children, attributes, namespace nodes, type name or
 * document URI.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Represents a {@link NodeKinds#PROCESSING_INSTRUCTION processing instruction} node in the document model
 */
public class ProcessingInstructionNode extends StandardNode {
	

	private final XS_QName theTarget; 
	private final XS_String theContent; 
	
	/**
	 * Both values are stored as given, without null checks.
	 */
	ProcessingInstructionNode(XS_QName theTarget, XS_String theContent){
		this.theTarget=theTarget;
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

	/**
	 * Always null; this method is declared here and does not override anything.
	 */
	public XS_AnyURI getDocumentURI() {
		return null;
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
		return NodeKinds.PROCESSING_INSTRUCTION;
	}

	@Override
	public XS_QName getNodeName() {
		return theTarget;
	}

	@Override
	public XS_String getXS_StringValue() throws XPathException {		
		// Returns the stored object itself, so the declared XPathException is never thrown here.
		return theContent;
	}

	@Override
	public XS_QName getTypeName() {
		return null;
	}


	@Override
	public XdmValue getTypedValue() {
		return theContent;
	}


		
}
