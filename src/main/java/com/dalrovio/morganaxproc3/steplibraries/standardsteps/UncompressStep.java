/*
 * Decompresses a single binary document with the CompressorEngine taken from the dynamic context
 * and emits one result document. The format comes from the format option, or is guessed from the
 * source's content type, and the optional parameters map is passed to the engine. Output goes to a
 * temporary file and is labelled with the content-type option, application/octet-stream by
 * default. XML, HTML, text and JSON types are built as parsed documents through
 * FileResourceDescriptor; any other type becomes a BinaryDocument backed by the temporary file.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.connectors.CompressorEngine;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Unlike unarchive, exactly one result document is produced, and the source is checked for being
 * binary only after the format has been settled.
 */
public class UncompressStep extends AtomicXProcStep {

    private final StepSignature theSignature = new StepSignature();

    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "uncompress");
    private static final QName Option_Format = new QName("format");
    private static final QName Option_Parameters = new QName("parameters");
    private static final QName Option_Content_Type = new QName("content-type");
    /**
     * Used when the content-type option is absent, so uncompressed data is binary unless the
     * caller says otherwise.
     */
    private static final XS_String Default_Content_Type = new XS_String("application/octet-stream");

    UncompressStep() {
        super();
        theSignature.setType(theStepName);
        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Any_Mediatype));
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Any_Mediatype));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Format, false, XProcCompiler.OneOrZeroXSQName));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Content_Type, false, SequenceType.STRING_ONE));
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

                QName format = null;
                XdmSequence data_format = getOptionValue(inbox, Option_Format);
                // An empty sequence for format counts as absent, which leads to format guessing
                // further down.
                if (data_format != null && !data_format.isEmpty()) {
                    format = ((XS_QName) data_format).getValue();
                }
                Map parameters = Map.EmptyMap;
                // Only the first item of the parameters sequence is used, and it must be a Map;
                // when the option is empty, EmptyMap is passed to the engine.
                XdmSequence data_parameters = getOptionValues(inbox, Option_Parameters);
                if (!data_parameters.isEmpty()) {
                    parameters = (Map) data_parameters.first();
                }

                String content_type = getOptionValue(inbox, Option_Content_Type, Default_Content_Type).getStringValue();
                // A malformed content type fails with XD0079 before any decompression work is
                // done.
                MediatypeChecker checker = MediatypeChecker.makeMediatypeChecker(content_type);
                if (!checker.isCorrect()) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0079, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Mediatype '" + content_type + "' is not correct.",
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }

                CompressorEngine mc = getDynamicContext(inbox).getCompressorEngine();
                // An explicit format must be supported by the engine. Without one, the engine
                // guesses from the source's content type, and a null guess is caught just below.
                if (format != null) {
                    if (!mc.supports(format)) {
                        raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0202, theSignature.getType(),
                                getStepName(inbox), getLocator(inbox),
                                "Compression format '" + format + "' not supported by this CompressorEngine.",
                                getDynamicContext(inbox).getNodeModel()));
                        return;
                    }
                } else {
                    format = mc.guessFormat(doc.getContentType());
                }

                if (format == null) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0202, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Compression format for '" + doc.getContentType() + "' could not be determined by this CompressorEngine.",
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }

                // A non-binary source is reported as XC0202 here, after the format checks, so an
                // unsupported format wins over a wrong source type.
                if (!(doc instanceof BinaryDocument)) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0202, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Uncompression with format '" + format + "' failed: source is not a binary document.",
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }

                try {
                    // The temporary file is given an empty suffix; deleteOnExit stays the fallback
                    // cleanup for the binary branch, which keeps the file as the document's
                    // content.
                    File uncompressedContent = File.createTempFile("Morgana_Binary_Document", "");
                    uncompressedContent.deleteOnExit();
                    // Both streams are closed by the try-with-resources before the temporary file
                    // is read again, so all decompressed bytes are written before the result is
                    // built.
                    try (FileOutputStream fos = new FileOutputStream(uncompressedContent);
                            FileInputStream fis = new FileInputStream(((BinaryDocument) doc).getContentAsFile())) {
                        try {
                            mc.uncompress(fis, format, fos, parameters);
                        } catch (Exception e) {
                            raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0202, theSignature.getType(),
                                    getStepName(inbox), getLocator(inbox),
                                    "Uncompression with format '" + format + "' failed: " + e.getMessage(),
                                    getDynamicContext(inbox).getNodeModel()));
                            return;
                        }
                    }

                    XProcDocument resultDoc = null;

                    // The result keeps the source's properties, except that the content-type entry
                    // is set to the chosen type.
                    Map properties = (Map) doc.getProperties().put(XProcCompiler.ContentTypeKey, new XS_String(content_type));
                    // Textual, XML, HTML and JSON types are built through a descriptor over the
                    // temporary file, and the file is deleted right after; only the binary branch
                    // keeps the file as content.
                    if (MediatypeChecker.TEXT_XML_HTML_MediatypeChecker.contains(content_type)
                            || MediatypeChecker.JSON_MediatypeChecker.contains(content_type)) {
                        resultDoc = XProcDocument.makeXProcDocument(getNodeModel(inbox), null, content_type,
                                doc.getDocumentBaseURI(), null, properties,
                                Map.EmptyMap, new FileResourceDescriptor(uncompressedContent, doc.getDocumentBaseURI(), content_type), getLocator(inbox),
                                false);
                        uncompressedContent.delete();
                    } else {
                        // The binary result takes its URI from the source's getValidURI, while the
                        // parsed branch uses getDocumentBaseURI.
                        resultDoc = BinaryDocument.makeBinaryDocument(content_type, getNodeModel(inbox), uncompressedContent,
                                properties, doc.getValidURI());
                    }

                    putXProcDocument(inbox, "result", resultDoc);

                } catch (IOException el) {
                    // Only an IOException with exactly this message is reported as XC0202; every
                    // other I/O failure becomes XD0030.
                    if ("Uncompression with format 'gzip' failed: Not in GZIP format".equals(el.getMessage())) {
                        raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0202, theSignature.getType(),
                                getStepName(inbox), getLocator(inbox),
                                "Uncompression with format '" + format + "' failed: " + el.getMessage(),
                                getDynamicContext(inbox).getNodeModel()));
                    } else {
                        raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(),
                                getStepName(inbox), getLocator(inbox),
                                "IO-Exception: " + el.getMessage(),
                                getDynamicContext(inbox).getNodeModel()));
                    }
                    return;
                } catch (XPathException | SAXException e) {
                    raiseError(inbox, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0201, theSignature.getType(),
                            getStepName(inbox), getLocator(inbox),
                            "Error: " + e.getMessage(),
                            getDynamicContext(inbox).getNodeModel()));
                    return;
                }
            }
        };
    }

    /**
     * Serves a file under a fixed URI and content type for document construction. getInputStream
     * remembers only the last stream it opened, and close shuts that one stream without deleting
     * the file.
     */
    class FileResourceDescriptor implements XProcFilesystem.ResourceDescriptor {

        private final File theFile;
        private final XS_AnyURI theURI;
        private final String theContentType;
        private FileInputStream fis = null;

        FileResourceDescriptor(final File theFile, final XS_AnyURI theURI, final String theContentType) {
            this.theFile = theFile;
            this.theURI = theURI;
            this.theContentType = theContentType;
        }

        @Override
        public XS_AnyURI getURI() {
            return theURI;
        }

        @Override
        public XS_AnyURI getResolvedURI() {
            return this.theURI;
        }

        @Override
        public boolean isAvailable() {
            return theFile.exists();
        }

        @Override
        public String getContentType() throws IOException {
            return theContentType;
        }

        @Override
        public String getCharset() throws IOException {
            return "UTF-8";
        }

        @Override
        public InputStream getInputStream() throws IOException {
            fis = new FileInputStream(theFile);
            return fis;
        }

        @Override
        public XS_DateTime getLastModified() throws IOException {
            // The last-modified time is the moment of each call, not the file's own timestamp.
            return XS_DateTime.getCurrentDateTime();
        }

        @Override
        public void close() {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ioe) {

            }
        }
    }
}
