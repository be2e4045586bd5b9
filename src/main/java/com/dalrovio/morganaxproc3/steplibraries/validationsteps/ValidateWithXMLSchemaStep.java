/*
 * Validates an XML document against one or more W3C XML Schema documents by handing the work to
 * the XML Schema validation adapter configured in the dynamic context, as an XProc atomic step.
 * Only the XVRL report format is accepted. The constructor declares the ports and options,
 * including a mode option limited to strict or lax. The runner turns the options into a Properties
 * object, lets the adapter write the validated document into a ModelNodeReceiver, and emits that
 * document on result and the XVRL report on report. A false result raises XC0156 with the report,
 * and exceptions are mapped by their message to XC0152, XC0011 or XD0030. The public option QNames
 * and the "xvrl" constant are shared with ValidateWithSchematronStep.
 */
package com.dalrovio.morganaxproc3.steplibraries.validationsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.validation.ValidationReport;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Implements the <code>p:validate-with-xml-schema</code> step
 *
 */
public class ValidateWithXMLSchemaStep extends AtomicXProcStep {
    /**
     * Step type QName held in the signature and read back by getType() when errors are raised.
     */
    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "validate-with-xml-schema");
    public static final XS_String XMLSchemaNamespace = new XS_String("http://www.w3.org/2001/XMLSchema");
    /**
     * Filled by the constructor and returned as is by getSignature.
     */
    private StepSignature theSignature = new StepSignature();
    public final static String SchemaPort = "schema";
    public final static String ReportPort = "report";
    public final static QName OptionUseLocationHints = new QName("use-location-hints");
    public final static QName OptionTryNamespaces = new QName("try-namespaces");
    public final static QName OptionAssertValid = new QName("assert-valid");
    public final static QName OptionMode = new QName("mode");
    public final static QName OptionVersion = new QName("version");
    public final static QName OptionReportFormat = new QName("report-format");
    /**
     * Compared with equals against the exception message, so only a message that is exactly this
     * text maps to XC0011.
     */
    public final static String UnsupportedVersionException = "Unsupported version";
    /**
     * Compared with startsWith, so any message that begins with this text maps to XC0152 and keeps
     * its full text.
     */
    public final static String InvalidSchemaException = "Schema not valid";
    public final static String UnableToInitializeFactory = "Unable to initialize XML schema factory.";
    /**
     * Lowercase "xvrl" is the only report format this step accepts. The Schematron step also
     * compares against it to select XVRL.
     */
    public static final XS_String ReportFormatDefault = new XS_String("xvrl");
    /**
     * A mode equal to this value is passed to the adapter as true; any other value is passed as
     * false.
     */
    private static final XS_String ModeDefault = new XS_String("strict");

    ValidateWithXMLSchemaStep() {
        theSignature.setType(theStepName);
        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
        // Read in run with getXProcDocuments, so every document on this port goes to the adapter
        // as one list.
        theSignature.addInputPort(new PortDeclaration(SchemaPort, true, false, MediatypeChecker.XML_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration(ReportPort, true, false, MediatypeChecker.XML_JSON_MediatypeChecker));
        theSignature.addDynamicOption(new OptionDeclaration(OptionUseLocationHints, false, SequenceType.BOOLEAN_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(OptionTryNamespaces, false, SequenceType.BOOLEAN_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(OptionAssertValid, false, SequenceType.BOOLEAN_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
        theSignature.addDynamicOption(new OptionDeclaration(OptionVersion, false, SequenceType.STRING_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(OptionReportFormat, false, SequenceType.STRING_ONE));
        // The mode option is declared with the allowed values strict and lax. If building that
        // sequence throws, the exception is ignored and the option is left undeclared.
        try {
            XdmSequence seq = new XS_String("strict").concat(new XS_String("lax"));
            theSignature.addDynamicOption(new OptionDeclaration(OptionMode, false, SequenceType.ANY_SEQUENCE, seq));
        } catch (XPathException err) { //just to be on the safe side
        }
    }

    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {
        return new AtomicXProcStepImplementation() {
            @Override
            public void run(MessageSupplier aOutput) throws SuspendExecution {
                NodeModel nodeModel = getNodeModel(aOutput);
                XMLDocument source = getXMLDocument(aOutput, "source");
                // Every document on the schema port is passed to the adapter together.
                List<XProcDocument> schemas = getXProcDocuments(aOutput, SchemaPort);
                boolean assertValid = ((XS_Boolean) getOptionValue(aOutput, ValidateWithXMLSchemaStep.OptionAssertValid, XS_Boolean.TRUE)).getBooleanValue();
                // Lowercased before the check, so "XVRL" is accepted; any other value raises
                // XC0117 before the adapter is looked up.
                String reportFormat = getOptionValue(aOutput, ValidateWithXMLSchemaStep.OptionReportFormat, ReportFormatDefault).getStringValue().toLowerCase();

                // only XVRL is supported as report format
                if (!ReportFormatDefault.getStringValue().equals(reportFormat)) {
                    raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0117, ValidateWithXMLSchemaStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                            "Report format '" + reportFormat + "' is not supported for p:validate-with-xml-schema.", nodeModel));
                    return;
                }

                Properties validateOptions = new Properties();
                // The use-location-hints and try-namespaces options default to false and are
                // stored as plain Boolean values.
                validateOptions.put(OptionUseLocationHints, ((XS_Boolean) getOptionValue(aOutput, ValidateWithXMLSchemaStep.OptionUseLocationHints, XS_Boolean.FALSE)).getBooleanValue());
                validateOptions.put(OptionTryNamespaces, ((XS_Boolean) getOptionValue(aOutput, ValidateWithXMLSchemaStep.OptionTryNamespaces, XS_Boolean.FALSE)).getBooleanValue());
                // Mode is reduced to a Boolean: "strict" (the default) gives true and "lax" gives
                // false.
                validateOptions.put(OptionMode, getOptionValue(aOutput, ValidateWithXMLSchemaStep.OptionMode, ModeDefault).getStringValue().equals(ModeDefault.getStringValue()));
                // A missing version becomes an empty string. It is kept in a local variable so the
                // XC0011 message in the catch block can quote it.
                String version = (getOptionValue(aOutput, ValidateWithXMLSchemaStep.OptionVersion, XS_String.EMPTY_STRING).getStringValue());
                validateOptions.put(OptionVersion, version);
                // A missing parameters option becomes an empty map, so the adapter always finds a
                // Map under Option_Parameters.
                Map parms = (Map) getOptionValue(aOutput, Option_Parameters);
                if (parms == null) {
                    parms = Map.EmptyMap;
                }
                validateOptions.put(Option_Parameters, parms);

                try {
                    ValidationReport report = new ValidationReport(nodeModel);
                    // The receiver carries the source's unparsed entities and notations; the
                    // adapter writes the validated document into it, and that document, not the
                    // input node, is emitted on result.
                    ModelNodeReceiver nodeReceiver = nodeModel.newReceiver(null, false, source.getUnparsedEntities(), source.getNotations());
                    DynamicXProcContext context = getDynamicContext(aOutput);
                    XMLValidationAdapter validator = context.getXMLValidationAdapter(XMLValidationAdapter.SchemaTypes.XMLSchema);
                    // This check sits inside the try block, but raiseError is followed by return,
                    // so the catch block is not involved.
                    if (validator == null) {
                        raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, ValidateWithXMLSchemaStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                                "No adapter for XMLSchema validation found. Please check your configuration.", nodeModel));
                        return;
                    }

                    // Unlike the Schematron step, a false result always attaches the XVRL report
                    // document to the XC0156 error.
                    if (!validator.validate(source, schemas, XMLValidationAdapter.SchemaTypes.XMLSchema, validateOptions, assertValid, context, getLocator(aOutput), XMLValidationAdapter.ReportFormats.XVRL, nodeReceiver, report, context.getEntityResolver())) {
                        raiseError(aOutput, new DynamicXProcError(new QName("http://www.w3.org/ns/xproc-error", XProcRuntimeException.DynamicErrors.XC0156.name(), "err"), ValidateWithXMLSchemaStep.this.theSignature.getType(),
                                getStepName(aOutput), getLocator(aOutput), report.getReportDocument(), nodeModel));
                        return;
                    }
                    // Only the first node received is emitted; document properties are still taken
                    // from the original source.
                    ModelNode doc = nodeReceiver.getResult().get(0);
                    putXMLDocument(aOutput, "result", source.getProperties(), doc);
                    putXMLDocument(aOutput, ReportPort, Map.EmptyMap, report.getReportDocument());
                } catch (Exception e) {
                    // For example, "Schema not valid: no root" gives XC0152 with that text,
                    // exactly "Unsupported version" gives XC0011 naming the requested version, and
                    // anything else, including a null message, gives XD0030 with the message and
                    // the exception class name.
                    if (e.getMessage() != null && e.getMessage().startsWith(InvalidSchemaException)) {
                        raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0152, ValidateWithXMLSchemaStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                                e.getMessage(), nodeModel));
                    } else if (UnsupportedVersionException.equals(e.getMessage())) {
                        raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0011, ValidateWithXMLSchemaStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                                "Requested XML schema version '" + version + "' is not supported by choosen ValidationAdapter and/or configuration.", nodeModel));
                    } else {
                        raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, ValidateWithXMLSchemaStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                                "Error occurred: " + e.getMessage() + " [" + e.getClass().getName() + "]", nodeModel));
                    }
                }
            }
        };
    }
}
