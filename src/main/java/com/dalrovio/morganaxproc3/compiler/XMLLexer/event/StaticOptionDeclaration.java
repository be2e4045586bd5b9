/*
 * Holds an option declaration that also carries a use-when expression string, a
 * VisibleStepResolver and a visibility state. The state starts as Unknown and changes only through
 * setStepVisibility, so callers read the expression and resolver and then record the result here.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer.event;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcParser;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;

import javax.xml.namespace.QName;

public class StaticOptionDeclaration extends OptionDeclaration {
    /**
     * Holds a StepVisibility, not a boolean, despite its name; it stays Unknown until
     * setStepVisibility records a result.
     */
    private VisibleStepResolver.StepVisibility isUsed = VisibleStepResolver.StepVisibility.Unknown;
    private final String theUseWhenExpr;
    private final VisibleStepResolver theVisibleStepResolver;

    /**
     * Passes the first eight arguments to OptionDeclaration unchanged; only the use-when
     * expression and the resolver are stored in this subclass.
     */
    public StaticOptionDeclaration(StepDeclaration theParentStepDeclaration, QName theName, boolean theRequired, boolean theGlobal, SequenceType theSequenceType, XdmSequence theOptionValue, XPathEngine.XPathSelectorCapsule theXPathSelectorCapsule, XProcParser.Visibility theVisibility, String theUseWhenExpr, VisibleStepResolver theVisibleStepResolver) {
        super(theParentStepDeclaration, theName, theRequired, theGlobal, theSequenceType, theOptionValue, theXPathSelectorCapsule, theVisibility);
        this.theUseWhenExpr = theUseWhenExpr;
        this.theVisibleStepResolver = theVisibleStepResolver;
    }

    public VisibleStepResolver getVisibleStepResolver() {
        return theVisibleStepResolver;
    }

    public VisibleStepResolver.StepVisibility getStepVisibility() {
        return isUsed;
    }

    public void setStepVisibility(VisibleStepResolver.StepVisibility theIsUsed) {
        isUsed = theIsUsed;
    }

    /**
     * Returns the expression text as it was given to the constructor; nothing here evaluates it.
     */
    public String getUseWhenExpr() {
        return theUseWhenExpr;
    }
}
