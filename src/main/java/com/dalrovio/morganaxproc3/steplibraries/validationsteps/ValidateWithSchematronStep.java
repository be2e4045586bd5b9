/*
 * Validates one XML document against one Schematron schema by handing the work to the Schematron
 * validation adapter configured in the dynamic context, as an XProc atomic step. The constructor
 * declares the step's ports and options, and getImplementation returns a runner that reads the
 * source and schema, gathers the phase and parameters into a Properties object, and maps the
 * report-format option to SVRL or XVRL. The runner then calls the adapter. On success the source
 * goes to result and the report goes to report; if the adapter returns false, an XC0054 error
 * carrying the report is raised. The static convertSVRLtoXVRL copies the failed asserts and
 * successful reports of an SVRL document into a ValidationReport, reusing one XPath selector held
 * in a static field.
 */
package com.dalrovio.morganaxproc3.steplibraries.validationsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.XProcEngine;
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
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * p:validate-with-schematron - validates an XML document using a Schematron schema.
 *
 * <p>This step outputs, on the <code>result</code> port, the document on the <code>source</code>
 * port and, on the <code>report</code> port, the validation report (SVRL or XVRL). If the
 * validation fails, an error carrying the report is raised.</p>
 */
public class ValidateWithSchematronStep extends AtomicXProcStep {
    /**
     * The XPath selector used to detect the failed asserts and successful reports in an SVRL instance document.
     * <p>Compiled lazily on the first call of {@link #convertSVRLtoXVRL}.
     */
    private static XPathSelector FailDetector = null;

    /**
     * Step type QName stored in the signature; the runner reads it back through
     * theSignature.getType() for every error it raises.
     */
    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "validate-with-schematron");

    /**
     * Lowercase "svrl" is both the default for report-format and the value the lowercased option
     * is compared against to select SVRL output.
     */
    public static XS_String SVRL_DefaultFormat = new XS_String("svrl");
    public static final XS_QName C_COMPILE = new XS_QName(new QName("http://www.w3.org/ns/xproc-step", "compile"));
    public static final XS_QName C_XVRL = new XS_QName(new QName("http://www.w3.org/ns/xproc-step", "xvrl"));
    public static final QName OptionPhase = new QName("phase");
    /**
     * Phase value passed to the adapter when the phase option is absent.
     */
    private static final XS_String PhaseDefault = new XS_String("#DEFAULT");
    public static final XS_QName QueryBinding = new XS_QName(new QName("queryBinding"));
    public static final String SVRLNamespace = "http://purl.oclc.org/dsdl/svrl";
    /**
     * Namespace passed as the schema-type argument of newValidationReport in convertSVRLtoXVRL.
     */
    public static final XS_String SchematronNamespace = new XS_String("http://purl.oclc.org/dsdl/schematron");

    /**
     * Filled by the constructor and returned unchanged by getSignature.
     */
    private final StepSignature theSignature = new StepSignature();

    /**
     * The assert-valid and report-format options reuse the QNames declared by
     * ValidateWithXMLSchemaStep, so both steps accept the same option names.
     */
    ValidateWithSchematronStep() {
        theSignature.setType(theStepName);
        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
        theSignature.addInputPort(new PortDeclaration("schema", false, false, MediatypeChecker.XML_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("report", true, false, MediatypeChecker.XML_JSON_MediatypeChecker));
        // Phase may be empty; run replaces a missing value with "#DEFAULT".
        theSignature.addDynamicOption(new OptionDeclaration(OptionPhase, false, SequenceType.STRING_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(ValidateWithXMLSchemaStep.OptionAssertValid, false, SequenceType.BOOLEAN_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
        theSignature.addDynamicOption(new OptionDeclaration(ValidateWithXMLSchemaStep.OptionReportFormat, false, SequenceType.STRING_ONE));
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
                // Every early exit below calls raiseError and returns before any putXMLDocument,
                // so result and report get nothing when an error is raised.
                NodeModel nodeModel = getNodeModel(aOutput);
                XMLDocument source = getXMLDocument(aOutput, "source");
                // The adapter takes a list of schemas, but the schema port is read as a single
                // document, so the list always has exactly one entry.
                List<XProcDocument> schemas = new LinkedList<>();
                schemas.add(getXMLDocument(aOutput, "schema"));
                Properties validateOptions = new Properties();
                validateOptions.put(ValidateWithSchematronStep.OptionPhase, getOptionValue(aOutput, ValidateWithSchematronStep.OptionPhase, PhaseDefault).getStringValue());
                // A missing parameters option becomes an empty map, so the adapter always finds a
                // Map under Option_Parameters.
                Map parms = (Map) getOptionValue(aOutput, Option_Parameters);
                if (parms == null) {
                    parms = Map.EmptyMap;
                }
                validateOptions.put(Option_Parameters, parms);
                // Lowercasing makes the match case-insensitive: "XVRL" becomes "xvrl" and selects
                // XVRL, "SVRL" selects SVRL, and a value such as "html" falls through to XC0117.
                String reportFormat = getOptionValue(aOutput, ValidateWithXMLSchemaStep.OptionReportFormat, SVRL_DefaultFormat).getStringValue().toLowerCase();
                XMLValidationAdapter.ReportFormats internalFormat;
                if (ValidateWithXMLSchemaStep.ReportFormatDefault.getStringValue().equals(reportFormat)) {
                    internalFormat = XMLValidationAdapter.ReportFormats.XVRL;
                } else if (SVRL_DefaultFormat.getStringValue().equals(reportFormat)) {
                    internalFormat = XMLValidationAdapter.ReportFormats.SVRL;
                } else {
                    raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0117, ValidateWithSchematronStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                            "Report format '" + reportFormat + "' is not supported for p:validate-with-schematron.", nodeModel));
                    return;
                }
                // assert-valid defaults to true when the option is not set.
                boolean assertValid = ((XS_Boolean) getOptionValue(aOutput, ValidateWithXMLSchemaStep.OptionAssertValid, XS_Boolean.TRUE)).getValue();
                // Created empty before validation; the adapter fills it, and it is read afterwards
                // both for the error payload and for the report port.
                ValidationReport report = new ValidationReport(getNodeModel(aOutput));
                DynamicXProcContext context = getDynamicContext(aOutput);
                XMLValidationAdapter validator = context.getXMLValidationAdapter(XMLValidationAdapter.SchemaTypes.Schematron);
                // No Schematron adapter is configured, so XD0030 is raised before any validation
                // is attempted.
                if (validator == null) {
                    raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, ValidateWithSchematronStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                            "No adapter for Schematron validation found. Please check your configuration.", nodeModel));
                    return;
                }
                try {
                    // A false result from the adapter means the document did not pass; the report
                    // is then attached to the error instead of being written to the report port.
                    if (!validator.validate(source, schemas, XMLValidationAdapter.SchemaTypes.Schematron, validateOptions, assertValid, context, getLocator(aOutput), internalFormat, null, report, context.getEntityResolver())) {

                        ModelNode representation = null;
                        // For SVRL, the first item of the original report's representation is
                        // used; for XVRL, the converted report document is used. The same choice
                        // is repeated for the report port below.
                        if (internalFormat == XMLValidationAdapter.ReportFormats.SVRL) {
                            representation = (ModelNode) report.getOriginalReport().getRepresentation().first();
                        } else {
                            representation = report.getReportDocument();
                        }
                        // The XC0054 error is built directly with the err-prefixed QName so that
                        // the report node can be passed as the error's content.
                        raiseError(aOutput, new DynamicXProcError(new QName("http://www.w3.org/ns/xproc-error", XProcRuntimeException.DynamicErrors.XC0054.name(), "err"),
                                ValidateWithSchematronStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput), representation, nodeModel));
                        return;
                    }
                    // Document properties are copied from the source so that result carries the
                    // same properties as the input.
                    putXMLDocument(aOutput, "result", source.getProperties(), source);
                    if (internalFormat == XMLValidationAdapter.ReportFormats.SVRL) {
                        putXMLDocument(aOutput, "report", Map.EmptyMap, (ModelNode) report.getOriginalReport().getRepresentation().first());
                    } else {
                        putXMLDocument(aOutput, "report", Map.EmptyMap, report.getReportDocument());
                    }
                } catch (Exception e) {
                    // Messages beginning with "Unsupported version" become a queryBinding error
                    // quoting the rest of the message. For example, "Unsupported version xslt3"
                    // quotes " xslt3", including its leading space. Any other exception, including
                    // one with a null message, becomes XC0151 with the message and the exception
                    // class name.
                    if (e.getMessage() != null && e.getMessage().startsWith(
                            "Unsupported version")) {
                        raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.Pending1, ValidateWithSchematronStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                                "Schema's @queryBinding='" + e.getMessage().substring("Unsupported version".length()) + "' not supported. Please check your configuration.", nodeModel));
                    } else {
                        raiseError(aOutput, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0151, ValidateWithSchematronStep.this.theSignature.getType(), getStepName(aOutput), getLocator(aOutput),
                                "Error occurred: " + e.getMessage() + " [" + e.getClass().getName() + "]", nodeModel));
                    }
                }
            }
        };
    }

    /**
     * Adds the failed asserts and successful reports of an SVRL document to a {@link ValidationReport}.
     *
     * @param report
     *            The {@link ValidationReport} to add the SVRL findings to.
     * @param schemaURI
     *            First URI passed to the new validation report
     * @param source
     *            Second URI passed to the new validation report
     * @param svrl
     *            SVRL {@link XProcDocument} to convert
     * @param descriptor
     *            Not used.
     * @param failuresOnly
     *            If true, the findings are not added to the report; only the result is computed.
     * @param def
     *            The {@link DynamicXProcContext} to be used for XPath evaluation
     * @param validatationStatusPath
     *            The path passed to the new validation report.
     * @return true if svrl contains failures, false otherwise
     * @throws com.dalrovio.morganaxquery.XPathException
     */
    public static boolean convertSVRLtoXVRL(ValidationReport report, XS_AnyURI schemaURI, XS_AnyURI source, XProcDocument svrl, Map descriptor, boolean failuresOnly, DynamicXProcContext def, String validatationStatusPath) throws XPathException {
        // The selector is compiled on the first call, using that call's context XPath engine, and
        // is reused by every later call whatever def is passed. The resolver binds only the prefix
        // svrl; any other prefix resolves to null.
        if (FailDetector == null) {
            FailDetector = def.getXPathEngine(XProcEngine.TheDefaultXPathVersion).compile("//svrl:failed-assert | //svrl:successful-report", null, null, null,
                    new NamespaceResolver() {
                        @Override
                        public String getNamespaceForPrefix(String aPrefix) {
                            if ("svrl".equals(aPrefix)) {
                                return "http://purl.oclc.org/dsdl/svrl";
                            }
                            return null;
                        }
                    });
        }
        // The section is opened before the matches are scanned and closed at endValidationReport,
        // whether or not failuresOnly suppresses the findings.
        report.newValidationReport(schemaURI, source, SchematronNamespace, validatationStatusPath);
        XdmItemIterator failures = FailDetector.select(svrl.getRepresentation(), 1, null).iterator();
        // The result is taken from the iterator before it is consumed. It is therefore true when
        // at least one failed-assert or successful-report exists, even when failuresOnly skips
        // adding them. A successful-report counts as a failure here.
        boolean hasFailed = failures.hasNext();
        if (!failuresOnly) {
            while (failures.hasNext()) {
                // Each match from the union expression is an element node, which is added to the
                // report as it stands.
                report.report((ModelNode) failures.next());
            }
        }
        report.endValidationReport();
        return hasFailed;
    }
}
