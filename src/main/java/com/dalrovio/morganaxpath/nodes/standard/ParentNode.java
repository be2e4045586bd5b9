/*
 * Shared child handling for document and element nodes. Children are first collected in a growable
 * list through addChild, and then shrink moves them into a fixed array. getChildren and
 * getChildNumber read whichever form is present, and the string value is built from the children.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Before shrink, only construction is set; after it, only theChildren is set; with no children,
 * both stay null.
 */
public abstract class ParentNode extends StandardNode{

	private ModelNode[] theChildren =null;	
	private ArrayList<ModelNode> construction=null;
	
	
	@Override
	public Iterable<ModelNode> getChildren() {
		// Before shrink, the live construction list is returned, so it reflects later addChild
		// calls.
		if (theChildren ==null){ 
			if (construction==null){
				return EmptyNodeList;
			}else{
				return construction;
			}
		}else{
			return Arrays.asList(theChildren );
		}
	}
	
	/**
	 * Sets the parent first, then appends. Duplicates are not checked. All calls must come before
	 * shrink, since getChildren ignores the list once the array exists.
	 */
	void addChild(StandardNode aNode){
		
		aNode.setParent(this);
		
		if (construction==null) construction=new ArrayList<ModelNode>();		
		construction.add(aNode);
	}
	
	/**
	 * Uses equals to find a child's zero-based position; -1 means not a child or no children at
	 * all.
	 */
	int getChildNumber(StandardNode node){
		if ( theChildren==null){
			if (construction==null) return -1;
			return construction.indexOf(node);
		}
		for (int i=0; i< theChildren.length; i++)
			if (theChildren[i].equals(node)) return i;
		
		return -1;
	}
	
	/**
	 * Concatenates the string values of the children in order, leaving out comments and
	 * processing instructions. A node with no children yields an empty string.
	 */
	@Override
	public XS_String getXS_StringValue() throws XPathException {
		StringBuilder content=new StringBuilder();
		XdmItemIterator children=getAxis(NodeAxis.CHILD).iterator();
		while (children.hasNext()) {
			StandardNode child = (StandardNode) children.next();
			// For example, children of text "a", a comment "x" and an element whose text is "b"
			// give "ab".
			if (child.getNodeKind() != NodeKinds.COMMENT && child.getNodeKind() != NodeKinds.PROCESSING_INSTRUCTION)
				content.append(child.getXS_StringValue().getStringValue());
		}
		
		return new XS_String(content.toString());		
	}
	
	
	@Override
	public XdmValue getTypedValue() {
		return new XS_UntypedAtomic(getStringValue());		
	}

	
	/**
	 * Does nothing if no child was ever added, so both fields stay null.
	 */
	void shrink(){
		if (construction!=null){
			this.theChildren =construction.toArray(new ModelNode[0]);
			construction=null;			
		}
	}

	
	
}
