/*
 * An element node with a namespace and local name, an optional own base URI, and arrays of
 * attributes and namespace nodes that grow by one slot per add. Language and base URI are taken
 * from the element itself when present, otherwise from the nearest ancestor. Attributes get
 * negative position numbers so that they stay apart from child positions, which come from
 * ParentNode.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxpath.nodes.ModelNode;

import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Represents an {@link NodeKinds#ELEMENT element} node in the document model
 */
public class ElementNode extends ParentNode{

	/**
	 * The xml:lang name, compared against attribute names in getXMLLang.
	 */
	private static final XS_QName XMLLang=new XS_QName(new QName("http://www.w3.org/XML/1998/namespace","lang","xml"));
	/**
	 * Both arrays stay null until the first add; the getters map null to the empty list.
	 */
	private ModelNode[] theAttributes=null;
	private ModelNode[] theNamespaces =null;
	private final String namespace; 
	private final String name;
	
	/**
	 * Package-visible so that StandardEmitter can set it. Null means the base URI is inherited
	 * from the parent.
	 */
	XS_AnyURI baseURI=null;
	
	
	
	ElementNode(XS_QName theName){
		String[] qualifiedName =  parseQName(theName);
		this.namespace=qualifiedName[0];
		this.name=qualifiedName[1];
		

	}

	
	/**
	 * An attribute whose name equals one already present is dropped, and it does not get this
	 * element as its parent. Each accepted attribute copies the array into one that is one slot
	 * longer.
	 */
	void addAttribute(AttributeNode anAttribute){
		if (theAttributes==null){
			theAttributes=new ModelNode[1];
			theAttributes[0]=anAttribute;
		}else{
			for (ModelNode aNode : this.theAttributes)
				if (((AttributeNode) aNode).getNodeName().equals(anAttribute.getNodeName())) return;

			
			ModelNode[] newAtts= new ModelNode[theAttributes.length+1];
			System.arraycopy(theAttributes, 0, newAtts, 0, theAttributes.length);
			theAttributes=newAtts;
			theAttributes[theAttributes.length-1]=anAttribute;			
		}
		anAttribute.setParent(this);
	}

	/**
	 * Unlike attributes, namespace nodes are not checked for duplicates; each call appends one.
	 */
	void addNamespace(NamespaceNode aNamespace){
		if (theNamespaces ==null){
			theNamespaces =new ModelNode[1];
			theNamespaces [0]=aNamespace;
		}else{
			ModelNode[] newNamespaces= new ModelNode[this.theNamespaces .length+1];
			System.arraycopy(theNamespaces , 0, newNamespaces, 0, theNamespaces .length);
			theNamespaces=newNamespaces;
			theNamespaces [theNamespaces .length-1]=aNamespace;			
		}
		aNamespace.setParent(this);
	}

	
	
	

	/**
	 * A matching xml:lang attribute wins and is trimmed. Otherwise the parent is asked, which
	 * recurses up to the document's null. For example, if the parent has xml:lang=" en " and the
	 * child has none, the child returns "en".
	 */
	@Override
	public String getXMLLang() {
		for (ModelNode anAtt: getAttributes()) {
			if (XMLLang.equals(anAtt.getNodeName())) {
				return anAtt.getStringValue().trim();
			} 
		}
		ModelNode parent=getParent();
		if (parent!=null) return parent.getXMLLang();
		return null;
	}


	/**
	 * The first ancestor-or-self with a non-null base URI supplies the result; null if none has
	 * one.
	 */
	@Override
	public XS_AnyURI getBaseURI() {
		if (baseURI!=null) return baseURI;
		ModelNode parent=getParent();
		if (parent!=null) return parent.getBaseURI();
		return null;
	}


	
	
	
	
	/**
	 * Only this element's own base URI, with no inheritance.
	 */
	@Override
	public XS_AnyURI getRawBaseURI() {
		return baseURI;
	}

	
	/**
	 * The list is a fixed-size view backed by the array, so callers cannot add to it.
	 */
	@Override
	public List<ModelNode>  getAttributes() {
		if (theAttributes==null)
			return EmptyNodeList;
		return Arrays.asList(theAttributes);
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
	public List<ModelNode>  getNamespaceNodes() {
		if (theNamespaces ==null)
			return EmptyNodeList;
		return Arrays.asList(theNamespaces );
	}

	@Override
	public boolean isNilled() {
		return false;
	}

	@Override
	public NodeKinds getNodeKind() {
		return NodeKinds.ELEMENT;
	}

	@Override
	public XS_QName getNodeName() {
		return new XS_QName(namespace,name);
	}
	
		

	@Override
	public XS_QName getTypeName() {
		return UntypedAtomicName;
	}

	
	/**
	 * The attribute at index 0 gives -1 and index 2 gives -3, so attributes never collide with
	 * child indexes, which start at 0. An attribute not found here gives Integer.MIN_VALUE, and
	 * other nodes defer to ParentNode, where "not found" is -1.
	 */
	@Override
	int getChildNumber(StandardNode node) {
		if (node instanceof AttributeNode){

			if (theAttributes!=null)
				for(int i=0;i<theAttributes.length;i++)
					if (theAttributes[i].equals(node)) return -(i+1);
					

			return Integer.MIN_VALUE;
		}else
			return super.getChildNumber(node);
	}
	

	/**
	 * Only the children are frozen; the attribute and namespace arrays are already final in size.
	 */
	void shrink() {
		super.shrink();
	}
	
	
	
}
