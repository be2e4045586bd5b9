/*
 * Declares the p:validate-with-relax-ng step and runs it on an XML or HTML source against a single
 * schema document. run reads ports and options from the message supplier, fills a Properties bag
 * with the DTD flags and parameters, and hands everything to the context's RelaxNG validation
 * adapter, which fills a ValidationReport. On success the source is passed through on result with
 * its properties, and the report goes on report. Failures are raised as DynamicXProcErrors through
 * raiseError.
 */
package com.dalrovio.morganaxproc3.steplibraries.validationsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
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

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

public class ValidateWithRelaxNGStep extends AtomicXProcStep {

	public static final XS_String RelaxNGNamespace = new XS_String("http://relaxng.org/ns/structure/1.0");
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "validate-with-relax-ng");
	public static final QName OptionDTDAttributeValues = new QName("dtd-attribute-values");
	public static final QName OptionDTD_ID_IDREF_Warning = new QName("dtd-id-idref-warnings");
	
	/**
	 * Message prefix by which the catch block in run recognises a schema error from the adapter
	 * and reports XC0153 instead of XD0030.
	 */
	public static final String InvalidSchema = "Invalid grammar";
	
	private StepSignature theSignature = new StepSignature();
	
	ValidateWithRelaxNGStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addInputPort(new PortDeclaration("schema", false, false, MediatypeChecker.TEXT_XML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("report", true, false, MediatypeChecker.XML_JSON_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(OptionDTDAttributeValues, false, SequenceType.BOOLEAN_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(OptionDTD_ID_IDREF_Warning, false, SequenceType.BOOLEAN_ONE));
		// assert-valid and report-format reuse ValidateWithXMLSchemaStep's option names, and run
		// reads them through the same constants.
		theSignature.addDynamicOption(new OptionDeclaration(ValidateWithXMLSchemaStep.OptionAssertValid, false, SequenceType.BOOLEAN_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(ValidateWithXMLSchemaStep.OptionReportFormat, false, SequenceType.STRING_ONE));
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
			public void run(final MessageSupplier supplier) throws SuspendExecution {
				final NodeModel nodeModel = getNodeModel(supplier);
				final XMLDocument toBeValidated = getXMLDocument(supplier, "source");
				final List<XProcDocument> schemas = new LinkedList<>();
				// The adapter takes a list of schemas; this step always supplies exactly one,
				// taken from the schema port.
				schemas.add(getXProcDocument(supplier, "schema"));

				// assert-valid defaults to true when not set.
				final XS_Boolean assertValid = (XS_Boolean) getOptionValue(supplier, ValidateWithXMLSchemaStep.OptionAssertValid, XS_Boolean.TRUE);
				
				// Lower-cased, then compared with the string value of
				// ValidateWithXMLSchemaStep.ReportFormatDefault. Any other value raises XC0117 and
				// returns, so no validation runs and no outputs are written.
				final String format = getOptionValue(supplier, ValidateWithXMLSchemaStep.OptionReportFormat, ValidateWithXMLSchemaStep.ReportFormatDefault).getStringValue().toLowerCase();
				
				if (!ValidateWithXMLSchemaStep.ReportFormatDefault.getStringValue().equals(format)) {
					raiseError(supplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0117, theSignature.getType(), getStepName(supplier), getLocator(supplier), "Report format '" + format + "' is not supported for p:validate-with-relax-ng.", nodeModel)); 
					return;
				}
				
				final ValidationReport report = new ValidationReport(getNodeModel(supplier));
				
				// Properties passed to the adapter. Both DTD flags default to false and are stored
				// as Boolean values, keyed by their option QNames.
				final Properties owops = new Properties();

				final boolean dtdAttrValues = ((XS_Boolean) getOptionValue(supplier, OptionDTDAttributeValues, XS_Boolean.FALSE)).getValue();
				owops.put(OptionDTDAttributeValues, Boolean.valueOf(dtdAttrValues));
				
				final boolean dtdIDIDREFWarning = ((XS_Boolean) getOptionValue(supplier, OptionDTD_ID_IDREF_Warning, XS_Boolean.FALSE)).getValue();
				owops.put(OptionDTD_ID_IDREF_Warning, Boolean.valueOf(dtdIDIDREFWarning));
				
				// A missing parameters option is replaced with the empty map, so the adapter
				// always finds a map under Option_Parameters.
				Map parameters = (Map) getOptionValue(supplier, AtomicXProcStep.Option_Parameters);
				if (parameters == null) {
					parameters = Map.EmptyMap;
				}
				owops.put(AtomicXProcStep.Option_Parameters, parameters);
				
				final DynamicXProcContext context = getDynamicContext(supplier);
				// The adapter is looked up by schema type. A null result means none is configured,
				// which raises XD0030 and ends run.
				final XMLValidationAdapter adapter = context.getXMLValidationAdapter(XMLValidationAdapter.SchemaTypes.RelaxNG);
				
				if (adapter == null) {
					raiseError(supplier, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, 
																	 theSignature.getType(), 
																	 getStepName(supplier), 
																	 getLocator(supplier), 
																	 "No adapter for RelaxNG validation found. Please check your configuration.", 
																	 nodeModel));
					return;
				}

				try {
					// assertValid is handed to the adapter, the report format is fixed to XVRL,
					// and the entity resolver comes from the dynamic context; the adapter fills
					// the report object.
					final boolean success = adapter.validate(toBeValidated, schemas, XMLValidationAdapter.SchemaTypes.RelaxNG, owops, assertValid.getValue(), context, getLocator(supplier), XMLValidationAdapter.ReportFormats.XVRL, null, report, 
													 context.getEntityResolver());
					// A false result raises XC0155 under the err prefix with the report document
					// as its detail, and returns before either output is written.
					if (!success) {
						final DynamicXProcError e = new DynamicXProcError(new QName("http://www.w3.org/ns/xproc-error", XProcRuntimeException.DynamicErrors.XC0155.name(), "err"),
																		  theSignature.getType(), 
																		  getStepName(supplier), 
																		  getLocator(supplier), report.getReportDocument(), nodeModel);
						raiseError(supplier, e);
						return;
					}
					
					// The result keeps the source's document properties, while the report gets an
					// empty property map.
					putXMLDocument(supplier, "result", toBeValidated.getProperties(), toBeValidated);
					putXMLDocument(supplier, "report", Map.EmptyMap, report.getReportDocument());
				} catch (Exception e) {
					// An exception whose message starts with InvalidSchema, such as "Invalid
					// grammar: ...", becomes XC0153. All others become XD0030, with the message
					// and the exception's class name in the text.
					if (e.getMessage() != null && e.getMessage().startsWith(InvalidSchema)) {
						final DynamicXProcError err = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0153, 
																			theSignature.getType(), 
																			getStepName(supplier), 
																			getLocator(supplier), 
																			e.getMessage(), 
																			nodeModel);
						raiseError(supplier, err);
					} else {
						final DynamicXProcError err = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, 
																			theSignature.getType(), 
																			getStepName(supplier), 
																			getLocator(supplier), 
																			"Error occurred: " + e.getMessage() + " [" + e.getClass().getName() +"]", 
																			nodeModel);
						raiseError(supplier, err);
					}
				}
			}
		};
	}
	
}
