/*
 * Represents an import in the event stream. Once it has a URI, it loads the referenced XProc
 * resource, lexes it under a new compilation context and attaches the resulting step holder to a
 * parent holder as an import head before parsing its declarations. A shared waiting list of URIs
 * stops an import chain from re-entering a resource that is still being resolved. The visibility
 * state starts as Unknown and is set from outside; XProcLibraryEvent.unresolvedImports treats
 * Unknown as not yet resolved.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer.event;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcLexer;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcStartEvent;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.compiler.XProcLexerException;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class XProcImportingEvent extends XProcStartEvent {
    private VisibleStepResolver.StepVisibility isUsed = VisibleStepResolver.StepVisibility.Unknown;
    /**
     * Stays null until setURI is called; while it is null, resolveStep does nothing and hasURI
     * returns false.
     */
    private URI theURI = null;

    public XProcImportingEvent(QName theName, XS_AnyURI theValidHref, XProcEventSourcePosition theSourcePosition, XProcStartEvent theParentEvent, NamespaceContext theNamespaceContext, Map<String, String> theVisibleVariables) {
        super(theName, theValidHref, theSourcePosition, theParentEvent, theNamespaceContext, theVisibleVariables);

    }

    public void setURI(URI theURI) {
        this.theURI = theURI;
    }
    public boolean hasURI() {return theURI != null;}


    public URI getURI() {
        return theURI;
    }

    public VisibleStepResolver.StepVisibility getStepVisibility() {
        return isUsed;
    }

    public void setStepVisibility(VisibleStepResolver.StepVisibility theIsUsed) {
        isUsed = theIsUsed;
    }


    /**
     * Does nothing unless a URI is set and that URI is not already on theWaitingList. The static
     * option declaration map goes to the new lexer, not to the copied context.
     */
    public void resolveStep(XProcStepHolders theParentStepHolder, CompilationContext theCompilationContext, HashSet<XS_AnyURI> theWaitingList, StaticOptionDeclarationMap theStaticOptionDeclarationMap) throws XProcLexerException {
        //Now read the file into a sequence of XProc now...and merge in.

        if(this.theURI != null && !theWaitingList.contains(new XS_AnyURI(theURI))) {
            // The URI is listed before lexing starts, so a nested resolveStep that shares this
            // list skips it. For example, if A imports B and B imports A, B's import of A is
            // ignored.
            XS_AnyURI selfURI = new XS_AnyURI(theURI);
            theWaitingList.add(selfURI);

            // Resolve the imported resource in the XProc URI space.
            XProcFilesystem.ResourceDescriptor theResource = theCompilationContext.getConfiguration().getFileSystem().resolveResource( getURI(),  MorganaPKG.UriSpaces.XPROC);

            //Now we can start to create a new Compilation Context for our parse Id

            //Default is to recreate the context from config, except options and variables are copied over (if we have them)
            CompilationContext theImportedContext = new CompilationContext(theCompilationContext.getConfiguration().copy(theCompilationContext.getConfiguration().getEpisode()), theCompilationContext.getStaticOptionValueMap() );

            // The imported context is built from a copy of the configuration for the same episode,
            // and it reuses the caller's static option value map.
            try {
                // Reads the stream as UTF-8 and uses the resolved resource's own URI, which may
                // differ from the import's URI.
                XProcLexer theImportingLexer = XProcLexer.makeLexer(new InputStreamReader(theResource.getInputStream(), "UTF-8"), theResource.getURI(), theImportedContext, theStaticOptionDeclarationMap);
                // Advances once so that getSymbol returns the first event of the imported
                // document.
                theImportingLexer.next();


                // If the first symbol is not a step holder, nothing is attached and no error is
                // raised.
                if(theImportingLexer.getSymbol() instanceof  XProcStepHolders) {
                    XProcStepHolders anImportHeadPipeline = (XProcStepHolders)theImportingLexer.getSymbol();
                    // The holder is marked as an import head before it is attached and parsed.
                    anImportHeadPipeline.setToImportHead();

                    theParentStepHolder.addChild(anImportHeadPipeline);
                    // Passes true and the same waiting list, so imports nested inside this
                    // resource are checked against the whole chain.
                    XProcDeclaringEvent.parse(anImportHeadPipeline, theImportingLexer,theImportedContext, true,theWaitingList);
                }
            } catch (IOException e) {
                // An unreadable import is skipped.
            }
            // This is reached after a normal finish or a caught IOException. Because the URI is
            // removed here, a later sibling import of the same URI is loaded again.
            theWaitingList.remove(selfURI);

        }

    }

}
