/*
 * Declares the p:validate-with-json-schema step and runs it. The constructor builds a signature
 * with source and schema JSON inputs, result and report outputs and four options.
 * getImplementation wraps an execute callback that reads those inputs and options, hands them to
 * the context's JSON schema validation adapter and fills a ValidationReport. The source document
 * is passed through unchanged on result, and the report is emitted as an XML document. Exceptions
 * from the adapter are mapped to XProc error codes by their message prefixes.
 */
package com.dalrovio.morganaxproc3.steplibraries.validationsteps;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.InstallableStepException;
import com.dalrovio.morganaxproc3.steplibraries.InstallableStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.WrappedStepImplementation;
import com.dalrovio.morganaxproc3.validation.JsonSchemaValidationAdapter;
import com.dalrovio.morganaxproc3.validation.ValidationReport;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

public class ValidateWithJsonSchemaStep extends AtomicXProcStep {

	/**
	 * Message prefix that the catch block in execute strips off to build the XC0164 error text.
	 */
	public static String ErrorInSchemaException = "Error in Json schema:";
	public static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "validate-with-json-schema");
	private final StepSignature theSignature = new StepSignature();
	
	public static final String SchemaPort = "schema";
	public static final String ReportPort = "report";
	
	public static final QName OptionAssertValid = new QName("assert-valid");
	public static final QName OptionReportFormat = new QName("report-format");
	public static final QName OptionDefaultVersion = new QName("default-version");
	
	public ValidateWithJsonSchemaStep() {
		super();
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.JSON_MediatypeChecker));
		theSignature.addInputPort(new PortDeclaration(SchemaPort, true, false, MediatypeChecker.JSON_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.JSON_Mediatype));
		theSignature.addOutputPort(new PortDeclaration(ReportPort, true, false, MediatypeChecker.XML_JSON_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(OptionAssertValid, false, SequenceType.BOOLEAN_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(AtomicXProcStep.Option_Parameters, false, XProcCompiler.Optional_QNameMap));
		theSignature.addDynamicOption(new OptionDeclaration(OptionDefaultVersion, false, SequenceType.STRING_ZERO_OR_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(ValidateWithXMLSchemaStep.OptionReportFormat, false, SequenceType.STRING_ONE));
	}
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}
	
	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new WrappedStepImplementation(theSignature, new InstallableStepImplementation() {
			
			@Override
			public Map<String, List<XProcDocument>> execute(final Map<String, List<XProcDocument>> inputs, final Map<QName, XdmSequence> options,
					final DynamicXProcContext dContext, final String stepName, final MoPLLocator locator) throws InstallableStepException {

				final Map<String, List<XProcDocument>> result = new HashMap<>();
				
				// Only the first document on each input port is used, and each is cast to
				// JSONDocument.
				final JSONDocument doc = (JSONDocument) inputs.get("source").get(0);
				final JSONDocument schema = (JSONDocument) inputs.get(ValidateWithJsonSchemaStep.SchemaPort).get(0);
				
				// assert-valid defaults to true when the option sequence is empty; a false value
				// lets an invalid document still produce the result and report outputs.
				boolean assertValid = true;
				final XdmSequence assertValidSequence = options.get(OptionAssertValid);
				if (!assertValidSequence.isEmpty()) {
					assertValid = ((XS_Boolean) assertValidSequence.first()).getBooleanValue();
				}
				
				final NodeModel nodeModel = dContext.getNodeModel();
				final ValidationReport report = new ValidationReport(nodeModel);
				
				// Collects the adapter's options. Only the parameters map is added, keyed by the
				// option QName, and only when that option is given.
				final Properties owops = new Properties();
				final XdmSequence docVersionSequence = options.get(ValidateWithJsonSchemaStep.OptionDefaultVersion);
				final String defaultVersion;
				// An absent default-version is passed to the adapter as null.
				if (docVersionSequence.isEmpty()) {
					defaultVersion = null;
				} else {
					defaultVersion = docVersionSequence.first().getStringValue();
				}
				
				final XdmSequence optionSequence = options.get(AtomicXProcStep.Option_Parameters);
				if (!optionSequence.isEmpty()) {
					final com.dalrovio.morganaxdm.Map parameters = (com.dalrovio.morganaxdm.Map) optionSequence.first();
					owops.put(AtomicXProcStep.Option_Parameters, parameters);
				}
				// parameters
				
				// only XVRL is supported as report format
				final XMLValidationAdapter.ReportFormats reportFormat = XMLValidationAdapter.ReportFormats.XVRL;
				final XdmSequence reportFormatSequence = options.get(OptionReportFormat);
				if (!reportFormatSequence.isEmpty()) {
					final String rf = reportFormatSequence.first().getStringValue();
					// The value is trimmed and upper-cased before comparison, so " xvrl " is
					// accepted; any other value raises XC0117 before validation starts.
					if (!"XVRL".equals(rf.trim().toUpperCase())) {
						throw new InstallableStepException(XProcRuntimeException.makeQName(XProcRuntimeException.DynamicErrors.XC0117), "Unsupported report format '" + rf + "'.");
					}
				} // report format
				
				// When the dynamic context has no JSON schema adapter, the step cannot validate
				// and raises XC0163.
				final JsonSchemaValidationAdapter adapter = dContext.getJsonSchemaValidator();
				if (adapter == null) {
					throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XC0163, "No connector for Jsonschema validation found.");
				}
				
				try {
					final boolean valid = adapter.validate(schema, doc, owops, assertValid, defaultVersion, dContext, locator, reportFormat, report);
					// An invalid document with assert-valid true raises XC0165 carrying the report
					// document. The catch below rethrows InstallableStepExceptions unless their
					// message starts with the unknown-version text.
					if (!valid) {
						if (assertValid) {
							throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XC0165, report.getReportDocument());
						}
					}
					result.put("result", InstallableStepImplementation.makeSingletonList(doc));
					// The report is always wrapped as application/xml with empty properties, since
					// XVRL is the only format produced.
					final XProcDocument reportDoc = XMLDocument.makeXProcDocument("application/xml", com.dalrovio.morganaxdm.Map.EmptyMap, report.getReportDocument(), null, null);
					result.put(ReportPort, InstallableStepImplementation.makeSingletonList(reportDoc));
				} catch (Exception e) {
					// Order matters here. The unknown-version message also starts with
					// ErrorInSchemaException, so it is tested first to yield XC0163 rather than
					// XC0164. InstallableStepExceptions thrown inside the try are passed through
					// before the generic checks.
					if (e.getMessage() != null && e.getMessage().startsWith("Error in Json schema:Unknown/unsupported Json schema version:")) {
						throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XC0163, e.getMessage());
					} else if (e instanceof InstallableStepException) {
						throw (InstallableStepException) e;
					} else if (e.getMessage() != null && e.getMessage().startsWith(ErrorInSchemaException)) {
						// Strips the prefix, so "Error in Json schema:bad type" becomes XC0164
						// with the text "bad type".
						throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XC0164, e.getMessage().substring(ErrorInSchemaException.length()));
					} else {
						// Every other failure becomes XD0030 with the original message.
						throw new InstallableStepException(XProcRuntimeException.makeQName(XProcRuntimeException.DynamicErrors.XD0030), e.getMessage());
					}
				}
				return result;
			}
		});
	}

}
