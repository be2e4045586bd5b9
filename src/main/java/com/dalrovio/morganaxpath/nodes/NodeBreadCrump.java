package com.dalrovio.morganaxpath.nodes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * BreadCrump class to recognize an unique postion of a node in a document at a given moment
 * 
 *
 */
public class NodeBreadCrump {
    /**
     * The steps run from the outermost ancestor below the document down to the node itself.
     */
    private final List<CrumpStep> theBreadCrump;

    private NodeBreadCrump(List<CrumpStep> theBreadCrump) {
        // The list is kept as given and getSteps returns it, so changes made by a caller alter
        // this breadcrump.
        this.theBreadCrump = theBreadCrump;
    }

    /**
     * Make a node-identification (or node-signature) for the given node at the given moment
     *
     * @param theNode the node to make the signature for
     * @return the signature
     */
    public static NodeBreadCrump makeNodeBreadCrump(ModelNode theNode) {
        List<CrumpStep> steps = new ArrayList<>();
        ModelNode curr = theNode;

        // The document node adds no step. A root without a parent that is not a document still
        // adds a step, with position 0.
        while (curr != null && curr.getNodeKind() != ModelNode.NodeKinds.DOCUMENT_NODE) {
            CrumpStep aStep = new CrumpStep(curr);
            // Inserting at index 0 keeps root-first order while the walk goes upward.
            steps.add(0, aStep);
            curr = curr.getParent();
        }
        return new NodeBreadCrump(steps);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(CrumpStep aStep : theBreadCrump) {
            sb.append("/"+aStep.toString());
        }
        // A document node or null has no steps and prints "/".
        if(sb.length() == 0) {
            return "/";
        }
        else {
            return sb.toString();
        }

    }

    public List<CrumpStep> getSteps() {
        return theBreadCrump;
    }

    /**
     * One step of the breadcrump: an attribute name or the position of a child in its parent
     *
     */
    public static class CrumpStep {
        private boolean isAttribute;
        private QName attName;
        private int childPosition;

        private CrumpStep(ModelNode theNode) {
            // Attributes are identified by name, not by position.
            isAttribute = theNode.getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE || theNode.getNodeKind() == ModelNode.NodeKinds.SCHEMA_ATTRIBUTE;
            if (isAttribute) {
                attName = theNode.getNodeName().getValue();
                childPosition = 0;
            } else {
                attName = null;
                ModelNode parent = theNode.getParent();
                if (parent == null) {
                    childPosition = 0;
                } else {
                    // Positions start at 1 and count every child, not just elements. An element
                    // after a text node and a comment is node()[3].
                    childPosition = getElementPosition(parent, theNode);
                }
            }
        }

        private int getElementPosition(ModelNode parent, ModelNode aNode) {
            int pos = 0;
            for (ModelNode child : parent.getChildren()) {
                pos++;
                // Children are matched by identity, not by equality.
                if (child == aNode) {
                    return pos;
                }
            }
            // A node not found among the children gets the child count, the same as the last
            // child.
            return pos;
        }

        public boolean isAttribute() {
            return isAttribute;
        }

        public QName getAttributeName() {
            return attName;
        }

        public int getChildPosition() {
            return childPosition;
        }

        @Override
        public String toString() {
            if(isAttribute) {
                // QName's text form includes the namespace in braces, e.g. "@{urn:x}id".
                return "@"+attName;
            }
            else {
                return "node()["+childPosition+"]";
            }
        }
    }
}
