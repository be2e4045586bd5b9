/*
 * Tests a node's name, with wildcards. A null URI matches any namespace and a null local name
 * matches any local name. test checks the namespace first, then whether the node kind fits the
 * axis, then the local name; a node without a name never matches. dumpText renders the test for
 * debugging output, for example "*:item".
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;

import javax.xml.namespace.QName;

public class NameTestMatrix {
	// if nsUri is null,
	// then matches all namespaces

	private final String theURI;

	// if localname is null
	// then matches all localnames

	private final String theLocalName;

	public NameTestMatrix(String uri, String lname) {
		theURI = uri;
		theLocalName = lname;
	}

	/**
	 * True when either part is a wildcard.
	 */
	boolean hasWildcards() {
		return theURI == null || theLocalName == null;
	}

	/**
	 * Wildcards are lost here: QName stores a null URI as no namespace.
	 */
	public QName makeQName() {
		return new QName(theURI, theLocalName);
	}

	/**
	 * A null fromAxis skips the node-kind check, as MatchStepInstruction does for its direct
	 * match.
	 */
	public boolean test(ModelNode node, ModelNode.NodeAxis fromAxis) {
		final QName qname = node.getNodeName().getValue();

		if (qname == null)
			return false;

		if (theURI != null) {
			if (!theURI.equals(qname.getNamespaceURI()))
				return false;
		}

		// when using qname, need to distinguish namespace,
		// name, and attribute tests

		if (!checkAxis(node, fromAxis))
			return false;

		return theLocalName == null || theLocalName.equals(qname.getLocalPart());
	}

	protected String dumpText() {
		// An empty URI prints the bare local name.
		if (theURI == null && theLocalName == null)
			return "*";
		else if (theURI == null)
			return "*:" + theLocalName;
		else if (theLocalName == null)
			return theURI + ":*";
		else if (theURI.equals(""))
			return theLocalName;
		else
			return theURI + ":" + theLocalName;

	}

	/**
	 * ATTRIBUTE accepts attribute or schema-attribute nodes and NAMESPACE accepts namespace nodes.
	 * Every other axis, including CHILD and SELF, accepts only element or schema-element nodes.
	 */
	private boolean checkAxis(ModelNode Node, NodeAxis fromAxis) {
		if (fromAxis == null)
			return true;

		if (fromAxis == NodeAxis.ATTRIBUTE)
			return Node.getNodeKind() == NodeKinds.ATTRIBUTE || Node.getNodeKind() == NodeKinds.SCHEMA_ATTRIBUTE;
		else if (fromAxis == NodeAxis.NAMESPACE)
			return Node.getNodeKind() == NodeKinds.NAMESPACE;
		else
			return Node.getNodeKind() == NodeKinds.ELEMENT || Node.getNodeKind() == NodeKinds.SCHEMA_ELEMENT;
	}
}
