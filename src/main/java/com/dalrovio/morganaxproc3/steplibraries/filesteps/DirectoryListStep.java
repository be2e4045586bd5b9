/*
 * Implements the directory-list step: it reads and checks its options (path, detailed, max-depth,
 * include and exclude regex filters, content-type overrides), gets a tree of FSEntry objects for
 * the path from the dynamic context, then prunes that tree in place and writes it out as one XML
 * document of c:directory, c:file and c:other elements on the "result" port. Option and filesystem
 * failures raise a dynamic error and return before any output is written. Pruning runs in two
 * passes: filterFiles first, then filterDirectories. Filter paths are always taken relative to the
 * listed root.
 */
package com.dalrovio.morganaxproc3.steplibraries.filesteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.regex.RegexSyntaxException;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.filesystem.FSEntry;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.UnarchiveStep;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.util.ContentTypeReplacer;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.util.RegexFilter;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.xml.namespace.QName;

public class DirectoryListStep extends AtomicXProcStep {

	/**
	 * Package-private, unlike the option names below that are only used here.
	 */
	final static QName theStepName = new QName("http://www.w3.org/ns/xproc", "directory-list");
    private final static QName Option_Path = new QName("path");
    private final static QName Option_Detailed = new QName("detailed");
    private final static QName Option_Max_Depth = new QName("max-depth");
    final static QName Option_Include_Filter = new QName("include-filter");
    final static QName Option_Exclude_Filter = new QName("exclude-filter");

    /**
     * Element names in the c: namespace, one per kind of entry emitted by emitFSEntry.
     */
    private final static XS_QName DirectoryElement = new XS_QName(new QName("http://www.w3.org/ns/xproc-step", "directory", "c"));
    private final static XS_QName FileElement = new XS_QName(new QName("http://www.w3.org/ns/xproc-step", "file", "c"));
    private final static XS_QName OtherElement = new XS_QName(new QName("http://www.w3.org/ns/xproc-step", "other", "c"));

    private final static XS_QName NameAttribute = new XS_QName(new QName("name"));
    private final static XS_QName XMLBaseAttribute = new XS_QName(new QName("http://www.w3.org/XML/1998/namespace", "base", "xml"));
    private final static XS_QName ReadableAttribute = new XS_QName(new QName("readable"));
    private final static XS_QName WritableAttribute = new XS_QName(new QName("writable"));
    /**
     * Unlike the other attributes, this one sits in the Morgana namespace with the mox prefix.
     */
    private final static XS_QName ExecutableAttribute = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "executable", "mox"));
    private final static XS_QName HiddenAttribute = new XS_QName(new QName("hidden"));
    private final static XS_QName LastModifiedAttribute = new XS_QName(new QName("last-modified"));
    private final static XS_QName SizeAttribute = new XS_QName(new QName("size"));
    private final static XS_QName ContentTypeAttribute = new XS_QName(new QName("content-type"));
	
    private final StepSignature theSignature;

    /**
     * Builds the fixed signature once per instance; getSignature hands out this same object.
     */
    DirectoryListStep() {
    	theSignature = new StepSignature();
    	theSignature.setType(theStepName);
    	theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_Mediatype));
    	
    	// Only path is declared required; detailed, max-depth, both filters and the content-type
    	// overrides are optional.
    	theSignature.addDynamicOption(new OptionDeclaration(Option_Path, true, SequenceType.ANYURI_ONE));
    	theSignature.addDynamicOption(new OptionDeclaration(Option_Detailed, false, SequenceType.BOOLEAN_ONE));
    	// Taken as a string rather than an integer so that the word "unbounded" can also be
    	// passed.
    	theSignature.addDynamicOption(new OptionDeclaration(Option_Max_Depth, false, SequenceType.STRING_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Include_Filter, false, SequenceType.STRING_ZERO_OR_MORE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Exclude_Filter, false, SequenceType.STRING_ZERO_OR_MORE));
        
        // Reuses the override-content-types option name declared by UnarchiveStep, typed as an
        // array of arrays of strings.
        theSignature.addDynamicOption(new OptionDeclaration(UnarchiveStep.Option_Override_Content_Types, false, XProcCompiler.ARRAY_OF_ARRAY_OF_STRINGS));
    }
    
    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {
        // Each call returns a new implementation; all per-run values are local to run and read
        // through theOutputSupplier.
        return new AtomicXProcStepImplementation() {

            @Override
            public void run(MessageSupplier theOutputSupplier) throws SuspendExecution {
                // Resolved to an absolute URI first; anything that is still not a valid absolute
                // URI is rejected before any filesystem access.
                XS_AnyURI thePath = getAbsoluteURI(theOutputSupplier, Option_Path);
                if ( ! thePath.isValidAbsoluteURI() ) {
                    raiseError(theOutputSupplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064, theSignature.getType(), getStepName(theOutputSupplier), getLocator(theOutputSupplier),
                            "Value supplied for 'href' is not a valid URI: " + thePath.getStringValue(), getDynamicContext(theOutputSupplier).getNodeModel()));
                    return;
                }

                URI thePathURI = thePath.getAsURI();
                // Defaults to false, which leaves out every detail attribute in emitFSEntry.
                boolean theDetailed = ((XS_Boolean) getOptionValue(theOutputSupplier, Option_Detailed, XS_Boolean.FALSE)).getBooleanValue();
                boolean theMaxDepthUnbounded = false;
                // Depth 1 is used when max-depth is absent or empty; when "unbounded" is given
                // this value stays 1 and the flag carries the meaning.
                int theMaxDepth = 1;
                String theMaxDepthString = getOptionValue(theOutputSupplier, Option_Max_Depth, XS_String.EMPTY_STRING).getStringValue();
                if ( theMaxDepthString.length() != 0 ) {
                    // Compared exactly, with no trimming or case folding, whereas numbers are
                    // trimmed before parsing.
                    if ( theMaxDepthString.contentEquals("unbounded") ) {
                        theMaxDepthUnbounded = true;
                    } else {
                        try {
                            // For example " 3 " parses to 3, while "-1" parses and is then
                            // rejected below.
                            theMaxDepth = Integer.parseInt(theMaxDepthString.trim());
                            // Negative values are routed into the catch block so they get the same
                            // error as non-numeric text.
                            if ( theMaxDepth < 0 )
                                throw new NumberFormatException();
                        } catch ( NumberFormatException nfe ) {
                            raiseError(theOutputSupplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0028, theSignature.getType(), getStepName(theOutputSupplier),
                                    getLocator(theOutputSupplier), "Value of 'max-depth' should be either 'unbounded' or a non-negative integer, but is: '" + theMaxDepthString + "'.",
                                    getDynamicContext(theOutputSupplier).getNodeModel()));
                            return;
                        }
                    }
                }
                
                // An invalid pattern in either filter list stops the step with an error before the
                // listing is read.
                RegexFilter theIncludeFilter = null;
                try {
                    theIncludeFilter = new RegexFilter(getOptionValues(theOutputSupplier, Option_Include_Filter), true);
                } catch (PatternSyntaxException | RegexSyntaxException pse ) {
                    raiseError(theOutputSupplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0147, theSignature.getType(), getStepName(theOutputSupplier),
                            getLocator(theOutputSupplier), "Pattern in 'includeFilter' raises error: " + pse.getMessage(),
                            getDynamicContext(theOutputSupplier).getNodeModel()));
                    return;
                }
                
                RegexFilter theExcludeFilter = null;
                try {
                    theExcludeFilter = new RegexFilter(getOptionValues(theOutputSupplier, Option_Exclude_Filter), false);
                } catch ( PatternSyntaxException | RegexSyntaxException pse ) {
                    raiseError(theOutputSupplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0147, theSignature.getType(), getStepName(theOutputSupplier),
                            getLocator(theOutputSupplier), "Pattern in 'excludeFilter' raises error: " + pse.getMessage(),
                            getDynamicContext(theOutputSupplier).getNodeModel()));
                    return;
                }
                
                // Without the override option the replacer is left as constructed and used as is
                // in emitFSEntry.
                ContentTypeReplacer theContentTypeReplacer = new ContentTypeReplacer();
                XdmItem theOverrideContentTypes = getOptionValue(theOutputSupplier, UnarchiveStep.Option_Override_Content_Types);
                if ( theOverrideContentTypes != null ) {
                    try {
                        theContentTypeReplacer.setContentTypes(theOverrideContentTypes);
                    } catch ( ContentTypeReplacer.ContentTypeReplacerException ctre ) {
                        raiseError(theOutputSupplier, DynamicXProcError.makeError(ctre.getErrorCode(), theSignature.getType(), getStepName(theOutputSupplier),
                                getLocator(theOutputSupplier), ctre.getErrorMessage(), getDynamicContext(theOutputSupplier).getNodeModel()));
                        return;
                    }
                }

                FSEntry theDirectoryList = null;
                try {
                    // Depth, the unbounded flag and the detailed flag are passed down, so the
                    // returned tree is already limited in depth and carries whatever detail data
                    // it holds.
                    theDirectoryList = getDynamicContext(theOutputSupplier).getDirectoryList(thePathURI, theDetailed, theMaxDepth, theMaxDepthUnbounded);
                } catch ( XProcFilesystem.UnknownSchemeException use ) {
                    raiseError(theOutputSupplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0090, theSignature.getType(), getStepName(theOutputSupplier), getLocator(theOutputSupplier),
                            "Scheme '" + thePathURI.getScheme() + "' is not supported by p:directory-list.", getDynamicContext(theOutputSupplier).getNodeModel()));
                    return;
                } catch ( XProcFilesystem.ProtectedResourceException pre ) {
                    raiseError(theOutputSupplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0012, theSignature.getType(), getStepName(theOutputSupplier), getLocator(theOutputSupplier),
                            "Cannot perform a directory listing on '" + thePathURI.toString() + "' due to access restrictions: " + pre.getMessage(),
                            getDynamicContext(theOutputSupplier).getNodeModel()));
                    return;
                } catch ( IOException ioe ) {
                    raiseError(theOutputSupplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0017, theSignature.getType(), getStepName(theOutputSupplier), getLocator(theOutputSupplier),
                            "URI '" + thePathURI.toString() + "' does not represent a directory: " + ioe.getMessage(),
                            getDynamicContext(theOutputSupplier).getNodeModel()));
                    return;
                }
                
                // The listed directory's own URI is the root, so for a root file:/data/ an entry
                // file:/data/sub/a.xml is matched as "sub/a.xml".
                filter(theDirectoryList, theIncludeFilter, theExcludeFilter, theDirectoryList.getURI());
                
                // The emitter is given the listed directory's URI as its base.
                ModelNodeEmitter theEmitter = getNodeModel(theOutputSupplier).newEmitter(new XS_AnyURI(theDirectoryList.getURI()));
                // A null parent URI marks the top entry, which then gets an absolute xml:base.
                emitFSEntry(theEmitter, theDirectoryList, null, theContentTypeReplacer, theDetailed);
                putXMLDocument(theOutputSupplier, "result", new Map(XProcCompiler.ContentTypeKey, new XS_String("application/xml")), theEmitter.getDocument());
            }
        };
    }

    /**
     * Order matters: files are pruned first, so that filterDirectories can then drop directories
     * left empty by that pass.
     */
    private void filter(FSEntry theDirectoryList, RegexFilter theIncludeFilter, RegexFilter theExcludeFilter, URI theRoot) {
        filterFiles(theDirectoryList, theIncludeFilter, theExcludeFilter, theRoot);
        filterDirectories(theDirectoryList, theIncludeFilter, theRoot);
    }

    /**
     * Post-order walk: each subdirectory is pruned before its own test, so a chain of directories
     * emptied bottom-up is removed in one pass. The exclude filter is not needed here, as
     * filterFiles already removed excluded directories.
     */
    private void filterDirectories(FSEntry theDirectoryList, RegexFilter theIncludeFilter, URI theRoot) {
        for ( int i = 0; i < theDirectoryList.getContent().size() ; ) {
            FSEntry fse = theDirectoryList.getContent().get(i);
            if ( fse.isDirectory() ) {
                filterDirectories(fse, theIncludeFilter, theRoot);
                // A directory survives if its relative path matches the include filter, even when
                // it is empty.
                boolean isIncluded = theIncludeFilter.matches(theRoot.relativize(fse.getURI()).toString());
                // Removing the entry shifts the next one into index i, so i is only advanced when
                // the entry is kept.
                if ( !isIncluded && fse.isEmptyDirectory() ) {
                    theDirectoryList.removeFSEntry(fse);                    
                } else {
                    ++i;
                }
            } else {
                ++i;
            }
        }        
    }

    /**
     * Non-directory entries are kept only when the include filter matches their relative path and
     * the exclude filter does not. A subdirectory matched by the exclude filter is removed with
     * its whole subtree; otherwise its contents are filtered recursively.
     */
    private void filterFiles(FSEntry theDirectoryList, RegexFilter theIncludeFilter, RegexFilter theExcludeFilter, URI theRoot) {
        for ( int i = 0 ; i < theDirectoryList.getContent().size() ; ) {
            FSEntry fse = theDirectoryList.getContent().get(i);
            // The relative path is computed once and used for both files and subdirectories.
            String thePath = theRoot.relativize(fse.getURI()).toString();
            if ( ! fse.isDirectory() ) {
                // fse represents a file or other resource
                if ( theIncludeFilter.matches(thePath) && !theExcludeFilter.matches(thePath) ) {
                    ++i;
                } else {
                    theDirectoryList.removeFSEntry(fse);
                }
            } else {
                // fse represents a subdirectory
                if ( theExcludeFilter.matches(thePath) ) {
                    // Removal shifts the following entry into index i, so the loop re-reads that
                    // index instead of incrementing.
                    theDirectoryList.removeFSEntry(fse);                    
                } else {
                    // Only kept subdirectories are descended into; the index moves on after the
                    // subtree has been pruned.
                    filterFiles(fse, theIncludeFilter, theExcludeFilter, theRoot);
                    ++i;
                }
            }
        }
    }

    /**
     * Writes one element per entry, recursing into directory contents with the current directory's
     * URI as the parent. That is how each nested xml:base ends up relative to its enclosing
     * directory, e.g. parent file:/data/ and child file:/data/sub/ give "sub/". All attributes are
     * added after startElement and before any child element is started.
     */
    static void emitFSEntry(ModelNodeEmitter theEmitter, FSEntry theFSE, URI theParentURI, ContentTypeReplacer theContentTypeReplacer, boolean theDetailed) {
        if ( theFSE.isDirectory() ) {
            theEmitter.startElement(DirectoryElement, null);
            // The root directory gets its full URI via toString; nested directories get a relative
            // value that emitXMLBase ends with "/".
            if ( theParentURI == null )
                theEmitter.addAttribute(XMLBaseAttribute, new XS_String(theFSE.getURI().toString()));
            else
                emitXMLBase(theEmitter, theParentURI.relativize(theFSE.getURI()).toString());
        } else if ( theFSE.isFile() ) {
            theEmitter.startElement(FileElement, null);
            // Files and other entries get a relative xml:base under a parent, or their full URI in
            // ASCII form when they are the top entry.
            if ( theParentURI != null )
                theEmitter.addAttribute(XMLBaseAttribute, new XS_String(theParentURI.relativize(theFSE.getURI()).toString()));
            else
                theEmitter.addAttribute(XMLBaseAttribute, new XS_String(theFSE.getURI().toASCIIString()));
        } else {
            theEmitter.startElement(OtherElement, null);
            if ( theParentURI != null )
                theEmitter.addAttribute(XMLBaseAttribute, new XS_String(theParentURI.relativize(theFSE.getURI()).toString()));
            else
                theEmitter.addAttribute(XMLBaseAttribute, new XS_String(theFSE.getURI().toASCIIString()));
        }

        // The name attribute is written for every entry, detailed or not.
        theEmitter.addAttribute(NameAttribute, new XS_String(theFSE.getLocalName()));
        if ( theDetailed ) {
            if ( theFSE.isFile() ) {
                // Content type is emitted for files only; the replacer is given the local name and
                // the detected type and may return an override.
                String theContentType = theContentTypeReplacer.replace(theFSE.getLocalName(), theFSE.getContentType());
                theEmitter.addAttribute(ContentTypeAttribute, new XS_String(theContentType));
            }
            // Each boolean flag is written only when its value is non-null, so an unknown value
            // leaves the attribute out instead of writing a default.
            if ( theFSE.isReadable() != null )
                theEmitter.addAttribute(ReadableAttribute, new XS_String("" + theFSE.isReadable()));
            if ( theFSE.isWriteable() != null )
                theEmitter.addAttribute(WritableAttribute, new XS_String("" + theFSE.isWriteable()));
            if ( theFSE.isExecutable() != null )
                theEmitter.addAttribute(ExecutableAttribute, new XS_String("" + theFSE.isExecutable()));
            if ( theFSE.isHidden() != null )
                theEmitter.addAttribute(HiddenAttribute, new XS_String("" + theFSE.isHidden()));
            if ( theFSE.lastModified() != null )
                theEmitter.addAttribute(LastModifiedAttribute, new XS_String(theFSE.lastModified().getStringValue()));
            // Size is written for every entry in detailed mode, with no null check.
            theEmitter.addAttribute(SizeAttribute, new XS_String("" + theFSE.getSize()));
        }
        // Children are written inside this element, before endElement closes it.
        if ( theFSE.isDirectory() ) {
            for ( FSEntry fse : theFSE.getContent() ) {
                emitFSEntry(theEmitter, fse, theFSE.getURI(), theContentTypeReplacer, theDetailed);
            }
        }
        theEmitter.endElement();
    }

    /**
     * Adds a trailing slash when it is missing, so "sub" and "sub/" both give xml:base="sub/", and
     * nested relative bases resolve inside the directory.
     */
    static final void emitXMLBase(ModelNodeEmitter theEmitter, String theRelativeURI) {
        if ( theRelativeURI.endsWith("/"))
            theEmitter.addAttribute(XMLBaseAttribute, new XS_String(theRelativeURI));
        else
            theEmitter.addAttribute(XMLBaseAttribute, new XS_String(theRelativeURI + "/"));
    }

}
