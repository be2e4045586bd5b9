/*
 * Defines the shared contract for holders of step declarations, such as XProcLibraryEvent, and for
 * XProcDeclaringEvent children. Implementations collect imports, options and child holders, look
 * up declared steps, track import-head status and visibility, and run use-when resolution through
 * fixUseWhen. XProcImportingEvent relies on makeLexer symbols implementing this interface so it
 * can attach imported holders.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer.event;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcStartEvent;
import com.dalrovio.morganaxproc3.compiler.XProcLexerException;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;

import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

public interface XProcStepHolders  extends VisibleStepResolver {
    void addImport(XProcImportingEvent theImportingEvent);
    void addOption(StaticOptionDeclaration theStaticOptionDeclaration);
    void addChild(XProcStepHolders aStepHolder);
    XProcStepHolders getParentDeclaration();


    boolean isImportHead();
    void setToImportHead();

    XProcDeclaringEvent findStep(QName theStepName);
    List<XProcDeclaringEvent> getDeclaredSteps();
    List<XProcImportingEvent> getImports();
    List<StaticOptionDeclaration> getDeclaredOptions();
    StepVisibility getStepVisibility();
    void setVisible();
    boolean hasBody();

    XProcStartEvent getEvent();

    /**
     * Checks the imports of the holder passed in, which need not be the receiver.
     */
    boolean unresolvedImports(XProcStepHolders aStepHolder);

    List<XProcLibraryEvent> getLibraries();

    void fixUseWhen(final CompilationContext theContext, HashSet<XS_AnyURI> theWaitingList) throws  XProcDeclaringEvent.XPathInUseWhenException, XProcLexerException;

}
