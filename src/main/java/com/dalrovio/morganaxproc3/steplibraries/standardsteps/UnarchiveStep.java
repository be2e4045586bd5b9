/*
 * Unpacks a ZIP archive into one result document per accepted file entry. The run first checks the
 * options in turn, and each failure calls raiseError and returns, so only the first problem is
 * reported. It then builds include and exclude regex filters and a content-type replacer, and
 * walks every archive entry, skipping directories. Each accepted entry is copied by
 * makeResourceDescriptor into a temporary file with a resolved absolute URI. shouldInclude decides
 * which entries pass, and the collected documents are emitted together only after the whole
 * archive has been read.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.regex.RegexSyntaxException;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.functions.P_Urify;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.util.ContentTypeReplacer;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.util.RegexFilter;
import com.dalrovio.morganaxquery.XPathException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * The signature is built once in the constructor and shared by every runner, since
 * getImplementation returns a new anonymous implementation on each call.
 */
public class UnarchiveStep extends AtomicXProcStep {

    private final StepSignature theSignature = new StepSignature();

    /**
     * Option names are unqualified QNames, unlike the step type, which sits in the XProc
     * namespace.
     */
    static final QName Option_Include_Filter = new QName("include-filter");
    static final QName Option_Exclude_Filter = new QName("exclude-filter");
    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "unarchive");
    public static final QName Option_Override_Content_Types = new QName("override-content-types");

    /**
     * Format and relative-to reuse the option names declared by ArchiveManifestStep, so both steps
     * accept the same option spellings.
     */
    UnarchiveStep() {
        super();
        theSignature.setType(theStepName);
        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Any_Mediatype));
        theSignature.addOutputPort(new PortDeclaration("result", true, true, MediatypeChecker.Any_Mediatype));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Include_Filter, false, SequenceType.STRING_ZERO_OR_MORE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Exclude_Filter, false, SequenceType.STRING_ZERO_OR_MORE));
        theSignature.addDynamicOption(new OptionDeclaration(ArchiveManifestStep.Option_Format, false, XProcCompiler.OneOrZeroXSQName));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
        theSignature.addDynamicOption(new OptionDeclaration(ArchiveManifestStep.Option_Relative_To, false, XProcCompiler.OneOrZeroXSAnyURI));
        // Override-content-types is an array of string arrays; its contents are checked by
        // ContentTypeReplacer.setContentTypes, not here.
        theSignature.addDynamicOption(new OptionDeclaration(Option_Override_Content_Types, false, XProcCompiler.ARRAY_OF_ARRAY_OF_STRINGS));
    }

    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {
        return new AtomicXProcStepImplementation() {
            @Override
            public void run(MessageSupplier inbox) throws SuspendExecution {

                XProcDocument doc = getXProcDocument(inbox, "source");

                XS_AnyURI relativeTo = getAbsoluteURI(inbox, ArchiveManifestStep.Option_Relative_To);

                // A relative-to value that is present but not an absolute URI is rejected with
                // XD0064 before the source is looked at.
                if (relativeTo != null && !relativeTo.isValidAbsoluteURI()) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Value '" + relativeTo.getStringValue()
                            + "' supplied for 'relative-to' is not a valid URI.",
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }

                // Entry URIs need some base; without relative-to or a source base URI, no entry
                // could be resolved, so the step fails with XC0120.
                if (relativeTo == null && doc.getBaseURI() == null) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0120, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Option 'relative-to' is not present and source document does not have a base URI.",
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }

                XS_QName formatRequested = (XS_QName) getOptionValue(inbox, ArchiveManifestStep.Option_Format);
                // An absent format is treated as ZIP; any other format QName than the default
                // fails with XC0085.
                if (formatRequested != null
                        && !formatRequested.equals(ArchiveManifestStep.Default_Format)) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0085, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "ZIP archive expected, but '" + formatRequested.toString() + "' found.",
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }

                // The archive is opened from the binary document's backing file further down, so
                // any other kind of document is refused with XC0081.
                if (!(doc instanceof BinaryDocument)) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0081, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Cannot process document with media-type '" + doc.getContentType() + "' as a ZIP archive.",
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }

                RegexFilter include;
                try {
                    // An entry must pass the include filter and fail the exclude filter, as
                    // shouldInclude shows; the boolean arguments differ between the two filters.
                    include = new RegexFilter(getOptionValues(inbox, Option_Include_Filter), true);
                } catch (PatternSyntaxException | RegexSyntaxException e) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0147, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Pattern in 'includeFilter' raises error: " + e.getMessage(),
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }
                RegexFilter exclude;
                try {
                    exclude = new RegexFilter(getOptionValues(inbox, Option_Exclude_Filter), false);
                } catch (PatternSyntaxException | RegexSyntaxException e) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0147, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Pattern in 'excludeFilter' raises error: " + e.getMessage(),
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }

                ContentTypeReplacer replacer = new ContentTypeReplacer();
                // The override table is only loaded here; it is applied per entry after the
                // guessed media type is known.
                XdmItem data_override = getOptionValue(inbox, Option_Override_Content_Types);
                if (data_override != null) {
                    try {
                        replacer.setContentTypes(data_override);
                    } catch (ContentTypeReplacer.ContentTypeReplacerException e) {
                        raiseError(inbox, DynamicXProcError.makeError(e.getErrorCode(), theSignature.getType(),
                                getStepName(inbox), getLocator(inbox),
                                e.getErrorMessage(),
                                getDynamicContext(inbox).getNodeModel()));
                        return;
                    }
                }

                List<XProcDocument> resultDocuments = new ArrayList<XProcDocument>();
                NodeModel nm = getNodeModel(inbox);
                XS_AnyURI documentBaseURI = null;

                // When relative-to is given it wins. Otherwise the source's URI gets a trailing
                // slash, so entries resolve beneath the archive: a base of file:/tmp/a.zip becomes
                // file:/tmp/a.zip/.
                if (relativeTo != null) {
                    documentBaseURI = relativeTo;
                } else if (doc.getBaseURI() != null) {
                    documentBaseURI = XS_AnyURI.makeXS_AnyURI(doc.getDocumentBaseURI().getStringValue() + "/");
                }

                // A file that is not a valid ZIP makes the ZipFile constructor throw a
                // ZipException, an IOException, which ends up as XC0085 below.
                try (ZipFile zf = new ZipFile(((BinaryDocument) doc).getContentAsFile())) {
                    Enumeration entries = zf.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipentry = (ZipEntry) entries.nextElement();
                        if (!zipentry.isDirectory()) {
                            String filename = zipentry.getName();
                            if (shouldInclude(filename, include, exclude)) {
                                // square brackets are escaped so the name can be used in a URI
                                String entryURI = filename.replaceAll("\\[", "%5B").replaceAll("\\]", "%5D");
                                XS_DateTime time = XS_DateTime.create(0);
                                long timevalue = zipentry.getTime();
                                if (timevalue != -1) {
                                    time = XS_DateTime.create(timevalue);
                                }

                                // The entry stream is read in full inside makeResourceDescriptor
                                // while the ZipFile is still open, so the documents do not depend
                                // on the archive after it is closed.
                                XProcFilesystem.ResourceDescriptor descriptor = makeResourceDescriptor(entryURI, relativeTo, documentBaseURI, time, zf.getInputStream(zipentry));

                                // The replacer matches on the raw entry name, not the
                                // bracket-escaped one, and falls back to the type guessed from the
                                // name.
                                String contentType = replacer.replace(zipentry.getName(), descriptor.getContentType());

                                // Each result document carries its own resolved entry URI as its
                                // base URI property.
                                XProcDocument resultDoc = XProcDocument.makeXProcDocument(nm, getDynamicContext(inbox).getEntityResolver(), contentType,
                                        descriptor.getURI(), null, new Map(XProcCompiler.BaseURIKey, new XS_AnyURI(descriptor.getURI())),
                                        Map.EmptyMap, descriptor, getLocator(inbox), false);
                                resultDocuments.add(resultDoc);
                            }
                        }
                    }
                    zf.close();
                    // The results are written only after the loop completes, so a failure on any
                    // entry produces no output documents at all.
                    putXProcDocuments(inbox, "result", resultDocuments);
                } catch (URISyntaxException | IllegalArgumentException use) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Invalid uri: " + use.getMessage(),
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                } catch (IOException | XPathException | SAXException e) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0085, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Error processing ZIP archive: " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]",
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }
            }
        };
    }

    /**
     * Guesses the media type from the entry name and resolves the name against relative-to when
     * present, otherwise against documentBaseURI. It then copies the stream into a temporary file
     * and returns a descriptor that serves that file under the resolved URI.
     */
    private XProcFilesystem.ResourceDescriptor makeResourceDescriptor(final String href, final XS_AnyURI relativeTo, XS_AnyURI documentBaseURI, XS_DateTime time, InputStream stream) throws IOException, URISyntaxException, XPathException {
        final String mediaType = XProcFilesystem.guessContentType(href);
        // Thrown as a URISyntaxException so that the caller reports it as XD0064, the same code
        // used for other URI failures.
        if (documentBaseURI == null) {
            throw new URISyntaxException("", "Archive does not have a base uri");
        }
        XS_AnyURI uriH = null;
        if (relativeTo == null) {
            uriH = XS_AnyURI.makeXS_AnyURI(P_Urify.urify(href, documentBaseURI.getStringValue()));
        } else {
            uriH = XS_AnyURI.makeXS_AnyURI(P_Urify.urify(href, relativeTo.getStringValue()));
        }
        // Resolution can still yield a relative result, for example from an odd entry name; that
        // is reported instead of producing a document without a usable base URI.
        if (!uriH.isValidAbsoluteURI()) {
            throw new URISyntaxException(uriH.getStringValue(), "Unarchived document does not have a valid absolute base-URI.");
        }
        final XS_AnyURI entryURI = uriH;
        final byte[] buf = new byte[2048];
        // deleteOnExit is a fallback; the descriptor's close deletes the file earlier when the
        // document releases it.
        final File tempfile = File.createTempFile("unarchive-", ".tmp");
        tempfile.deleteOnExit();
        // The copy runs in 2048-byte chunks until read returns -1; only the output file is closed
        // here, while the entry stream belongs to the ZipFile.
        try (final FileOutputStream fos = new FileOutputStream(tempfile)) {
            int r = stream.read(buf);
            while (r != -1) {
                fos.write(buf, 0, r);
                r = stream.read(buf);
            }
        }
        // Each getInputStream opens a fresh FileInputStream, so the content can be read several
        // times until close deletes the file, after which isAvailable reports false.
        return new XProcFilesystem.ResourceDescriptor() {

            @Override
            public XS_AnyURI getURI() {
                return entryURI;
            }

            @Override
            public XS_AnyURI getResolvedURI() {
                return entryURI;
            }

            @Override
            public boolean isAvailable() {
                return tempfile.exists();
            }

            @Override
            public String getContentType() throws IOException {
                return mediaType;
            }

            @Override
            public String getCharset() throws IOException {
                // The charset is fixed at UTF-8 whatever the entry holds.
                return "UTF-8";
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return new FileInputStream(tempfile);
            }

            @Override
            public void close() {
                tempfile.delete();
            }

            @Override
            public XS_DateTime getLastModified() throws IOException {
                return time;
            }
        };
    }

    /**
     * An entry is kept only when the include filter matches and the exclude filter does not. With
     * include .*\.xml and exclude tmp/.*, the entry a.xml is kept but tmp/b.xml is dropped.
     */
    private boolean shouldInclude(String filename, RegexFilter includes, RegexFilter excludes) {
        if (includes.matches(filename)) {
            return !excludes.matches(filename);
        }
        return false;
    }
}
