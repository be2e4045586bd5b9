/*
 * Marks a function that can report whether it depends on the focus position.
 */
package com.dalrovio.morganaxpath.functions;

public interface FocusDependedXPathFunction extends XPathFunction {
    public boolean dependsOnFocusPosition();
}
