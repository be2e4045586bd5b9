/*
 * Base of the instruction tree. exec works on a shared ValueStack; subclasses pop their operands
 * and push results. rewrite is a per-instruction hook, dump prints the tree to standard output one
 * tab per indent level, and the error helpers forward exceptions to the configuration's error
 * listener.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

public abstract class Instruction {
    public abstract void exec(ValueStack stack, DynamicXQueryContext dc) throws XPathException;

    public abstract void rewrite();

    public void dump(int ntab) {
        tab(ntab);
        System.out.println(getClass().getSimpleName());
    }

    /**
     * Reports err only when exc is true; otherwise it does nothing.
     */
    public void error(boolean exc, XPathException err, XQueryConfiguration config) throws XPathException {
        if (exc) error(err, config);
    }

    public void error(XPathException err, XQueryConfiguration config) throws XPathException {
        config.getErrorListener().error(err);
    }

    protected void tab(int n) {
        for (int i = 0; i < n; i++)
            System.out.print("\t");
    }

}
