/*
 * Compresses a single source document into a binary document with the runtime's CompressorEngine,
 * in the requested format, which defaults to gzip. Binary sources are read from their backing file
 * as they are. Any other document is first serialized with options merged from its own
 * serialization property and the serialization option, then encoded to bytes. The compressed bytes
 * go to a temporary file that backs the result, whose properties are copied from the source with
 * the engine's content type put in and the serialization entry removed. Unsupported formats and
 * compression failures raise XC0202, I/O failures raise XD0030 and bad serialization parameters
 * raise XD0020.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.connectors.CompressorEngine;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.Serialization;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;

public class CompressStep extends AtomicXProcStep {

    final private StepSignature theSignature = new StepSignature();
    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "compress");

    private final static QName Option_Format = new QName("format");
    private final static QName Option_Serialization = new QName("serialization");
    private final static QName Option_Parameters = new QName("parameters");

    private final static XS_QName Default_Format = new XS_QName(new QName("gzip"));

    CompressStep() {
        theSignature.setType(theStepName);
        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Any_Mediatype));
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Any_Mediatype));

        theSignature.addDynamicOption(new OptionDeclaration(Option_Format, false, SequenceType.QNAME_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Serialization, false, XProcCompiler.Optional_QNameMap));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
    }

    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {
        return new AtomicXProcStepImplementation() {
            @Override
            public void run(MessageSupplier controller) throws SuspendExecution {
                XProcDocument sourceDoc = getXProcDocument(controller, "source");
                // Default_Format is the fallback when the format option is not given.
                XS_QName format = (XS_QName) getOptionValue(controller, Option_Format, Default_Format);

                Map baseMap = Map.EmptyMap;
                XdmSequence baseSerialization = sourceDoc.getProperties().get(XProcCompiler.SerializationKey);
                // The document's serialization property is used only when its first item is a Map;
                // an empty or non-map value leaves baseMap empty.
                if (!baseSerialization.isEmpty() && baseSerialization.first() instanceof Map) {
                    baseMap = (Map) baseSerialization.first();
                }

                Map serializationOptions = Map.EmptyMap;
                XdmSequence optionSerialization = getOptionValues(controller, Option_Serialization);
                if (!optionSerialization.isEmpty()) {
                    // The option is declared with XProcCompiler.Optional_QNameMap, so a non-empty
                    // value is cast straight to Map. The same holds for parameters below, which
                    // are handed to the engine unchanged.
                    serializationOptions = (Map) optionSerialization.first();
                }

                Map parameters = Map.EmptyMap;
                XdmSequence optionParameters = getOptionValues(controller, Option_Parameters);
                if (!optionParameters.isEmpty()) {
                    parameters = (Map) optionParameters.first();
                }

                NodeModel model = getNodeModel(controller);
                CompressorEngine engine = getDynamicContext(controller).getCompressorEngine();
                // Checked before any serialization or file work, so an unsupported format raises
                // XC0202 without creating a temporary file.
                if (!engine.supports(format.getValue())) {
                    raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0202, theSignature.getType(), getStepName(controller), getLocator(controller),
                            "Compression format '" + format.getStringValue() + "' not supported by this CompressorEngine.", getDynamicContext(controller).getNodeModel()));
                    return;
                }

                String outputContentType = engine.getContentType(format.getValue());
                try {
                    // The document's own options come first and the step option second, and
                    // UseLast keeps the later value for a shared key. For example, a document
                    // property indent=false with an option indent=true yields indent=true.
                    Map serializationParameters = new Map(baseMap.concat(serializationOptions),
                            MAP_merge.MergeStrategy.UseLast);
                    // Validates the merged map against the source's content type; an
                    // XPathException here goes to the XD0020 handler below.
                    serializationParameters = Serialization.checkSerializationMap(serializationParameters, sourceDoc.getContentType());

                    InputStream data = null;
                    // Binary content is compressed directly from its file bytes, so the
                    // serialization parameters have no effect on it.
                    if (sourceDoc instanceof BinaryDocument) {
                        data = new FileInputStream(((BinaryDocument) sourceDoc).getContentAsFile());
                    } else {
                        // The serialized string is encoded with the encoding parameter, or UTF-8
                        // if none is set. An encoding name Java does not know throws
                        // UnsupportedEncodingException, which is an IOException and so ends in
                        // XD0030.
                        String encoding = "UTF-8";
                        final XdmSequence encodingSequence = serializationParameters.get(Serialization.encoding_key);
                        if (!encodingSequence.isEmpty()) {
                            encoding = encodingSequence.first().getStringValue();
                        }
                        String dataString = sourceDoc.getRepresentation().serialize(Serialization.parseSerializationParameters(serializationParameters));
                        data = new ByteArrayInputStream(dataString.getBytes(encoding));
                    }
                    // The temporary file has to outlive this run because it backs the result
                    // document; deleteOnExit removes it only when the JVM shuts down.
                    File targetFile = File.createTempFile("Morgana_Binary_Document", "");
                    targetFile.deleteOnExit();

                    FileOutputStream target = new FileOutputStream(targetFile);
                    try {
                        engine.compress(data, format.getValue(), target, parameters);
                    } catch (Exception e) {
                        // Any exception from the engine, checked or unchecked, is reported as
                        // XC0202 with its message, and no result is written.
                        raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0202, theSignature.getType(), getStepName(controller), getLocator(controller),
                                "Compression with format '" + format.getStringValue() + "' failed: " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
                        return;
                    }

                    // Copying the source properties keeps all metadata except two entries. The
                    // content type is overwritten with the engine's type, and the serialization
                    // entry is removed because it describes the uncompressed form. The source's
                    // base URI is carried over.
                    putXProcDocument(controller, "result",
                            BinaryDocument.makeBinaryDocument(outputContentType, model, targetFile,
                                    (Map) new Map(sourceDoc.getProperties(), XProcCompiler.ContentTypeKey, new XS_String(outputContentType))
                                            .remove(XProcCompiler.SerializationKey),
                                    sourceDoc.getValidURI()));
                } catch (IOException e) {
                    // Covers creating the temporary file, reading a binary source and encoding the
                    // serialized text.
                    raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), getLocator(controller),
                            "IO-Exception: " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
                } catch (XPathException e) {
                    raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0020, theSignature.getType(), getStepName(controller), getLocator(controller),
                            "Error in serialization parameters (" + e.getErrorName().toString() + "): " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
                }
            }
        };
    }
}
