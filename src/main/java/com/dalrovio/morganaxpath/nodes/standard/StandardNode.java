/*
 * Base class for the standard in-memory node tree. Each node keeps a link to its parent, and the
 * XPath axes, base URI and xml:lang lookups, and document order are all worked out by walking that
 * link and the children lists. getAxis picks an axis and gathers candidates through the private
 * traversal helpers. Each candidate is filtered through the KindTest, and the kept nodes are
 * wrapped as a sequence. Document order comes from node numbers built as a path of child positions
 * from the root, which compareTo compares.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_Untyped;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.NodeNumber;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public abstract class StandardNode extends ModelNode  {

	// Cache some QNames
	static final XS_QName UntypedAtomicName = new XS_QName(XS_Untyped.TypeName);
	static final XS_QName NoName = new XS_QName(new QName(""));
	
	//Don't need to make many of these
	static final NodeModel theNodeModel = new StandardNodeModel();
	@Override
	public NodeModel getNodeModel() {		
		return theNodeModel;
	}
	
	/**
	 * Set only through the package-private setParent; it stays null for a root or a node not yet
	 * attached.
	 */
	private StandardNode theParent = null;
	
	void setParent(StandardNode theParent) {
		this.theParent = theParent;
	}
	@Override
	public ModelNode getParent() {
		return theParent;
	}

	@Override
	public XS_AnyURI getDocumentBaseURI() {
		// Walks up the parent links until a DocumentNode answers; a tree whose top node is not a
		// document yields null.
		if (this instanceof DocumentNode){
			DocumentNode myDoc = (DocumentNode) this;
			return myDoc.getDocumentBaseURI();
		}
		StandardNode parent = (StandardNode) getParent();
		if (parent == null){
			return null;
		}
		return parent.getDocumentBaseURI();
	}

	@Override
	public String getXMLLang() {
		// A ParentNode answers through its own override, while text, attribute and other leaf
		// nodes take the value of their nearest ParentNode ancestor.
		if (this instanceof ParentNode){
			ParentNode myDoc = (ParentNode) this;
			return myDoc.getXMLLang();
		}
		StandardNode parent = (StandardNode) getParent();
		if (parent == null){
			return null;
		}
		return parent.getXMLLang();
	}

	@Override
	public XS_AnyURI getBaseURI() {
		if (this instanceof ParentNode){
			ParentNode myDoc = (ParentNode) this;
			return myDoc.getBaseURI();
		}
		StandardNode parent = (StandardNode) getParent();
		if (parent == null){
			return null;
		}
		return parent.getBaseURI();
	}
	
	@Override
	public XS_AnyURI getRawBaseURI() {
		// Unlike getBaseURI, this does not ask the parent: only a ParentNode reports a raw base
		// URI, and every other node returns null.
		if (this instanceof ParentNode){
			ParentNode myDoc = (ParentNode) this;
			return myDoc.getRawBaseURI();
		}
		return null;
	}
	
	/**
	 * Reverse axes (ancestor, ancestor-or-self, preceding, preceding-sibling) come out
	 * nearest-first, and forward axes come out in document order; every candidate goes through
	 * addToResult, so only nodes matching test are kept.
	 */
	@Override
	public XdmSequence getAxis(NodeAxis axis, KindTest test) throws XPathException {
		
		NodeList result = new NodeList();
		switch (axis){
		case SELF:
			addToResult(result, this, test);
			return XdmSequence.wrap(result);
		case CHILD:
			for (ModelNode c : getChildren()){
				addToResult(result, c, test);
			}
			return XdmSequence.wrap(result);
		case ANCESTOR:
			// Both ancestor cases break out of the switch to the parent walk below; every other
			// case returns directly.
			break;
		case ANCESTOR_OR_SELF:
			addToResult(result, this, test);
			break;
		case ATTRIBUTE:
			for (ModelNode a: getAttributes()){
				addToResult(result, a, test);
			}
			return XdmSequence.wrap(result);
		case PARENT:
			ModelNode p = getParent();
			if (p != null){
				addToResult(result, p, test);
			}
			return XdmSequence.wrap(result);
		case DESCENDANT_OR_SELF:
			// There is no break here on purpose: descendant-or-self adds itself and then falls
			// into the descendant case.
			addToResult(result, this, test);
		case DESCENDANT:
			// Only a ParentNode has children, so for a leaf node the result is just itself or
			// nothing.
			if (this instanceof ParentNode){
				getDescendants(result, (ParentNode) this, test);
			}
			return XdmSequence.wrap(result);
		case PRECEDING:
			getPreceding(result, this, test);
			return XdmSequence.wrap(result);
		case PRECEDING_SIBLING:
			NodeKinds kind = getNodeKind();
			if (kind == NodeKinds.ATTRIBUTE || kind == NodeKinds.NAMESPACE){
				//No preceding-sibling axis defined
				return XdmSequence.wrap(result);
			}
			ModelNode parent = getParent();
			if (parent != null){
				boolean findSiblings = false;
				// The siblings are scanned last-to-first, so every sibling seen after this node
				// (found by identity, not equality) comes before it, and they are collected
				// nearest-first.
				for (ModelNode sibling : parent.getChildrenReverse()){
					
					if (findSiblings){
						addToResult(result, sibling, test);
					} else {
						findSiblings = (this == sibling);
					}
				}
			}
			return XdmSequence.wrap(result);
		case FOLLOWING_SIBLING:
			NodeKinds kind2 = getNodeKind();
			if (kind2 == NodeKinds.ATTRIBUTE || kind2 == NodeKinds.NAMESPACE){
				//No following-sibling axis defined
				return XdmSequence.wrap(result);
			}
			ModelNode parent2 = getParent();
			if (parent2 != null){
				boolean findSiblings = false;
				// Same scan as preceding-sibling, but in child order, so the siblings after this
				// node come out in document order.
				for (ModelNode sibling : parent2.getChildren()){
					if (findSiblings){
						addToResult(result, sibling, test);
					} else {
						findSiblings = (this == sibling);
					}
				}
			}
			return XdmSequence.wrap(result);
		case FOLLOWING:
			getFollowing(result, this, test);
			return XdmSequence.wrap(result);
		case NAMESPACE:
			// Prints to standard error and returns the empty sequence rather than throwing.
			System.err.println("Namespace axis is not supported.");
			return EmptySequence.EmptySequence;
		default:
			return EmptySequence.EmptySequence;
		}
	
		//NOTE: When we get here we only want ancestors
		ModelNode n = getParent();
		while (n != null){
			addToResult(result, n, test);
			n = n.getParent();
		}
		
		return XdmSequence.wrap(result);
	}
	
	/**
	 * At each level from node up to the root, adds the whole subtree of every later sibling in
	 * document order; ancestors are never added, because only siblings after the current node are
	 * visited.
	 */
	private void getFollowing(NodeList result, ModelNode node,
			KindTest test) throws XPathException {
				
		// First do all our following peers
		ModelNode parent = node.getParent();
		
		if (parent == null) return;
		
		boolean findSiblings = false;
		for (ModelNode sibling : parent.getChildren()){
			if (findSiblings){				
				traverseToBottom(result, sibling, test);
			} else {
				findSiblings = (node == sibling);
			}
		}
		getFollowing(result, parent, test);
	}

	/**
	 * Pre-order walk: a node is added before its children, which is document order.
	 */
	private void traverseToBottom(NodeList result, ModelNode node,
			KindTest test) throws XPathException {
		addToResult(result, node, test); //this isn't ideal, we are going to have to probably do this another way
		for (ModelNode child : node.getChildren()){
			traverseToBottom(result, child, test);
		}
	}
	
	/**
	 * Mirrors getFollowing: at each level it walks the earlier siblings last-to-first and then
	 * moves up to the parent, so ancestors are skipped and the output runs backwards from the
	 * nearest preceding node.
	 */
	private void getPreceding(NodeList result, ModelNode node, KindTest test)
			throws XPathException {

		// Find all our preceding peers
		ModelNode parent = node.getParent();
		if (parent == null)
			return;
		boolean findSiblings = false;
		for (ModelNode sibling : parent.getChildrenReverse()){
			if (findSiblings) {
				traverseToTop(result, sibling, test);
			} else {
				findSiblings = (node == sibling);
			}
		}
		getPreceding(result, parent, test);		
	}
	
	/**
	 * Reverse pre-order: children are visited last-to-first, and each subtree comes before its own
	 * root node, so a subtree appears in exactly reversed document order.
	 */
	private void traverseToTop(NodeList result, ModelNode node, KindTest test)
			throws XPathException {
		if (!(node instanceof ParentNode)) {
			addToResult(result, node, test);
		} else {
			for (ModelNode child : node.getChildrenReverse()){
				traverseToTop(result, child, test);
			}			
			addToResult(result, node, test); //this isn't ideal, we are going to have to probably do this another way		
		}
	}
	
	private void addToResult(NodeList result, ModelNode addMe, KindTest test) throws XPathException{
		if (test.matches(addMe)){
			result.add(addMe);
		}
	}
	
	/**
	 * Depth-first, with each child added before its own descendants, giving document order.
	 */
	private void getDescendants(NodeList result, ParentNode parent, KindTest test) throws XPathException{
		for (ModelNode child : parent.getChildren()){
			addToResult(result, child, test);
			if (child instanceof ParentNode){
				getDescendants(result, (ParentNode)child, test);
			}
		}
	}
	
	
	@Override
	public Iterable<ModelNode> getChildrenReverse(){
		// Builds a fresh list by inserting each child at index 0, so children A, B, C give C, B,
		// A; a non-parent node gets the shared empty list.
		if (this instanceof ParentNode) {
			ParentNode pn = (ParentNode) this;
			List<ModelNode> copy = new ArrayList<ModelNode>();
			for (ModelNode m : pn.getChildren()){
				copy.add(0, m);
			}
			return copy;
		}
		return ModelNode.EmptyNodeList;
	}

	@Override
	public NodeNumber getNodeNumber() {
		// A DocumentNode, or any node without a parent, starts its number from its own hashCode.
		// Every other node extends its parent's number with its position from getChildNumber, so
		// hash 7, then child 1, then child 2 gives the path 7, 1, 2. The parent is cast to
		// ParentNode, so it must be one.
		if (this instanceof DocumentNode) {
			int thisNumber = this.hashCode();
			return new StandardNodeNumber(thisNumber);
		}
		ParentNode parent = (ParentNode) getParent();
		if (parent == null){
			// parentless node
			return new StandardNodeNumber(this.hashCode());
		}
		return new StandardNodeNumber(parent.getNodeNumber(), parent.getChildNumber(this));
	}
	
	
	@Override
	public int compareTo(ModelNode o) {
		// Both node numbers are rebuilt on every call; for nodes under different roots, the order
		// is decided by the roots' hashCodes.
		return this.getNodeNumber().compareTo(o.getNodeNumber());
	}
	
	/**
	 * Working nasty QName Hack to return the namespace and prefixed local name for an XML Element 
	 */
	static String[] parseQName(XS_QName forParsing){
		QName v = forParsing.getValue();
		//FIXME HACK: Use the QName namespace to send all Namespace information (the prefix)
		String[] nlp = new String[2];
		nlp[0] = v.getNamespaceURI();
		// The first slot always holds the namespace URI; the second holds the bare local part when
		// there is no prefix, and prefix:local otherwise, so prefix x with local a gives "x:a".
		if (v.getPrefix() == null || v.getPrefix().length() == 0) {
			nlp[1] = v.getLocalPart();
		} else {
			nlp[1] = v.getPrefix() + ":" + v.getLocalPart();
		}
		return nlp;
	}

}
