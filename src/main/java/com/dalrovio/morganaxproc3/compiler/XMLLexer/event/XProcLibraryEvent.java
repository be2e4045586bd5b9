/*
 * Acts as a library-level step holder that collects declared steps, imports, nested libraries and
 * static option declarations. It always reports itself as Visible, has no body and returns null as
 * its parent declaration. fixUseWhen runs a progress loop: it resolves one step of unknown
 * usability at a time through XProcDeclaringEvent, and when none can be resolved it re-evaluates
 * options here and in nested libraries. It stops when every step is known or nothing changes, and
 * reports any steps left over as a dead-lock. The option map passed to those calls comes from
 * setOptionMap and stays null until that is called.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer.event;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcStartEvent;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.compiler.XProcLexerException;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class XProcLibraryEvent extends XProcStartEvent implements  XProcStepHolders {
    private List<XProcDeclaringEvent> theChildren = new ArrayList<XProcDeclaringEvent>(0);
    private List<XProcImportingEvent> theImports = new ArrayList<XProcImportingEvent>(0);
    private List<XProcLibraryEvent> theLibraries = new ArrayList<XProcLibraryEvent>(0);
    private List<StaticOptionDeclaration> theOptions = new ArrayList<StaticOptionDeclaration>(0);
    /**
     * Passed to XProcDeclaringEvent.evaluateOption and fixUnknownUsability; it remains null until
     * setOptionMap is called.
     */
    private StaticOptionDeclarationMap declaredOptions = null;
    /**
     * Set by setToImportHead, for example from XProcImportingEvent.resolveStep for an imported
     * library.
     */
    private boolean isImportHead = false;



    @Override
    public boolean isImportHead() {
        return isImportHead;
    }

    @Override
    public void setToImportHead() {
        isImportHead = true;
    }

    public XProcLibraryEvent(QName theName, XS_AnyURI theValidHref, XProcEventSourcePosition theSourcePosition, XProcStartEvent theParentEvent, NamespaceContext theNamespaceContext, Map<String, String> theVisibleVariables) {
        super(theName, theValidHref, theSourcePosition, theParentEvent, theNamespaceContext, theVisibleVariables);
    }

    /**
     * Returns the live list; no method in this class adds to it, so callers fill it through this
     * reference.
     */
    @Override
    public List<XProcLibraryEvent> getLibraries() {
        return theLibraries;
    }

    /**
     * Always returns Visible whatever happens, which is why setVisible below does nothing.
     */
    @Override
    public VisibleStepResolver.StepVisibility getStepVisibility() {
        return VisibleStepResolver.StepVisibility.Visible;
    }

    @Override
    public void setVisible() {

    }

    @Override
    public boolean hasBody() {return false;}
    @Override
    public void addImport(XProcImportingEvent theImportingEvent) {
        theImports.add(theImportingEvent);
    }

    @Override
    public void addOption(StaticOptionDeclaration theStaticOptionDeclaration) {
        theOptions.add(theStaticOptionDeclaration);
    }
    @Override
    public XProcStartEvent getEvent() {
        return this;
    }

    public void setOptionMap(StaticOptionDeclarationMap theOptionDeclarationMap) {
        declaredOptions = theOptionDeclarationMap;
    }

    public StaticOptionDeclarationMap getOptionMap() {
        return declaredOptions;
    }

    /**
     * Keeps only XProcDeclaringEvent children and sets this library as their parent; any other
     * holder, including a library, is silently dropped.
     */
    @Override
    public void addChild(XProcStepHolders aStepHolder) {

            if (aStepHolder instanceof XProcDeclaringEvent) {
                XProcDeclaringEvent xProcDeclaringEvent = (XProcDeclaringEvent)aStepHolder;
                theChildren.add(xProcDeclaringEvent);
                xProcDeclaringEvent.setParentDeclaration(this);
             }

    }

    @Override
    public XProcStepHolders getParentDeclaration() {
        return null;
    }

    @Override
    public List<XProcDeclaringEvent> getDeclaredSteps() {
        return theChildren;
    }

    @Override
    public List<StaticOptionDeclaration> getDeclaredOptions() {
        return theOptions;
    }
    /**
     * Checks the imports of the given holder, not of this library. It returns true at the first
     * import still marked Unknown and false for an empty import list.
     */
    @Override
    public boolean unresolvedImports(XProcStepHolders theStepHolder) {
        for(XProcImportingEvent anImporting: theStepHolder.getImports()) {
            if(anImporting.getStepVisibility()== VisibleStepResolver.StepVisibility.Unknown) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches only direct children by getType. The first match wins if names repeat, and null
     * means no match.
     */
    public XProcDeclaringEvent findStep(QName theName) {

        for (XProcDeclaringEvent anEvent : theChildren) {
            if (theName.equals(anEvent.getType())) {
                return anEvent;
            }

        }
        return null;

    }
    /**
     * Looks up a step declared in this library or, failing that, in one of its libraries.
     */
    @Override
    public XProcDeclaringEvent isVisibleStep(QName theName, boolean hasDynamic) {
        // Ignores hasDynamic. When this library has no match, it looks one level down in each
        // nested library in order and returns the first hit or null.
        XProcDeclaringEvent likelyCandidate = findStep(theName);
        if(likelyCandidate == null) {
            for (XProcLibraryEvent library:theLibraries) {
                likelyCandidate = library.findStep(theName);
                if (likelyCandidate != null) {
                    break;
                }
            }
        }
        return likelyCandidate;
    }

    /**
     * The short-circuit || stops evaluation at the first change. With options a, b and c, if a
     * reports a change then b, c and every nested library are skipped in that call.
     */
    public boolean evaluateOptions(final CompilationContext theContext) {
        boolean hasChanged = false;
        for (StaticOptionDeclaration aDecl : this.theOptions) {
            hasChanged = hasChanged || XProcDeclaringEvent.evaluateOption(aDecl, theContext, declaredOptions);
        }
        for (XProcLibraryEvent aChild: theLibraries) {
            hasChanged = hasChanged || aChild.evaluateOptions(theContext);
        }

        return hasChanged;

    }
    @Override
    public List<XProcImportingEvent> getImports() {return theImports;}

    public void fixUseWhen(final CompilationContext theContext, HashSet<XS_AnyURI> theWaitingList) throws XProcLexerException, XProcDeclaringEvent.XPathInUseWhenException {

        Set<XProcDeclaringEvent> theUnknownSteps = new HashSet<XProcDeclaringEvent>();
        // Fills theUnknownSteps with child steps whose use-when usability has not yet been
        // determined.
        XProcDeclaringEvent.findUnknownUsabilityOnChildren(theUnknownSteps, this);
        if (theUnknownSteps.size() != 0) {

            XProcDeclaringEvent solved = null;
            boolean madeProgress = false;
            // Each pass either removes one solved step or re-evaluates options. For example, if
            // step S depends on option O, the first pass solves nothing, evaluateOptions computes
            // O and returns true, and the next pass solves S.
            do {
                solved = XProcDeclaringEvent.fixUnknownUsability(this, theContext, declaredOptions, theUnknownSteps);
                if (solved != null) {
                    theUnknownSteps.remove(solved);
                    madeProgress = true;
                } else {
                    madeProgress = evaluateOptions(theContext);
                }
            } while (madeProgress && theUnknownSteps.size() > 0);
            // Steps remain but neither solving nor option evaluation changed anything.
            if (theUnknownSteps.size() != 0) { // Deadlock
                XProcDeclaringEvent[] theUnknownArray = theUnknownSteps.toArray(new XProcDeclaringEvent[0]);
                StringBuilder builder = new StringBuilder();
                // Joins the step types with ", " and ends with ".", for example "a, b.".
                for (int i = 0; i < theUnknownArray.length; i++) {
                    builder.append(theUnknownArray[i].getType().toString());
                    if (i + 1 != theUnknownArray.length) {
                        builder.append(", ");
                    }

                }
                builder.append(".");
                // The position comes from the first array element, and since the array is taken
                // from a HashSet, which step that is has no fixed order.
                theContext.markError(StaticError.ErrorCode.XS0115, theUnknownArray[0].getSourcePosition(), "[p:]use-when on " + theUnknownArray.length + " steps interfere and produce dead-lock. Please inspect @use-when on: " + builder.toString());
            }
        }
    }
}
