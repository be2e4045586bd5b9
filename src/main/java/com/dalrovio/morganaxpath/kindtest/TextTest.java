/*
 * Matches only text nodes through a single shared instance with a private constructor; toString
 * gives text() and dump a debug label.
 */
package com.dalrovio.morganaxpath.kindtest;

import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxquery.XPathException;

public class TextTest extends KindTest {
    public static final TextTest TextTest = new TextTest();

    private TextTest() {
    }

    @Override
    public boolean test(ModelNode node) throws XPathException {
        // Element nodes and other kinds fail even when they contain text.
        return (node.getNodeKind() == ModelNode.NodeKinds.TEXT);
    }

    @Override
    public String dump() {
        return "Text-Test";
    }

    @Override
    public String toString() {
        return "text()";
    }
}
