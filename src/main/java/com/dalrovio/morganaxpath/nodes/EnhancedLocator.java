package com.dalrovio.morganaxpath.nodes;

import com.dalrovio.morganaxpath.functions.xpath30.FN_path;
import com.dalrovio.morganaxquery.XPathException;

import org.xml.sax.helpers.LocatorImpl;

/**
 * Version of Locator class that is enhanced with
 *
 *  (1) The node we're looking at
 *  (2) A method to output the node's XPath
 *
 * 
 *
 */
public class EnhancedLocator extends LocatorImpl {
    /**
     * The node stays null until setNode is called, and getNodePath then returns null.
     */
    private ModelNode theNode = null;

    public void setNode(ModelNode node) {
        theNode = node;
    }

    public String getNodePath() {
        if (theNode == null) {
            return null;
        } else {
            try {
                // A failing path lookup yields null, the same result as having no node.
                return FN_path.getNodePath(theNode);
            } catch (XPathException e) {
                return null;
            }
        }
    }
}
