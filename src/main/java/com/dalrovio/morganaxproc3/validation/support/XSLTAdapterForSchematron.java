/*
 * Validates an XML document against a Schematron schema by turning the schema into an XSLT
 * stylesheet through three chained stage stylesheets, then running that stylesheet over the
 * document. The XSLT version comes from the queryBinding attribute on the schema's first element
 * child, and defaults to XSLT 1 when it is absent or blank. The stage stylesheets for each version
 * are compiled once under a class-wide lock, from URIs that subclasses give through
 * getStylesheetURIs, and are then shared by every instance. The SVRL output of the final run is
 * converted into the detailed report, and the conversion's error flag decides the result when
 * validity is checked.
 */
package com.dalrovio.morganaxproc3.validation.support;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector.KnownXSLTVersion;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.steplibraries.validationsteps.ValidateWithSchematronStep;
import com.dalrovio.morganaxproc3.validation.ValidationReport;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;
import com.dalrovio.morganaxquery.XPathException;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;

/**
 * This verifier uses one of two possible XSLT based implementations of Schematron.
 * From the root tree of the documents to be validated, it will select the Schematron to be used by
 * the presence of the queryBinding attribute on the schema element. If no queryBinding is present, 
 * XSLT version 1 is assumed to be used. 
 */
public abstract class XSLTAdapterForSchematron implements XMLValidationAdapter {
	/* (non-Javadoc)
	 * @see com.dalrovio.morganaxproc3.validation.XMLValidationAdapter#canValidateWith(com.dalrovio.morganaxproc3.validation.XMLValidationAdapter.SchemaTypes)
	 */
	@Override
	public boolean canValidateWith(SchemaTypes pSchemaType) {
		// Returns false for every schema type other than Schematron.
		return (pSchemaType == SchemaTypes.Schematron);
	}

	/**
	 * Compiled stages held in slots 0 to 2, in the order validate applies them; the fields are
	 * static, so every instance and every subclass shares them.
	 */
	private static final XSLTStylesheet[] TheCompiledTemplatesForXSLT1 = new XSLTStylesheet[3];
	private static final XSLTStylesheet[] TheCompiledTemplatesForXSLT2 = new XSLTStylesheet[3];
	/**
	 * Each flag is set only after all three slots of its array are filled; once it is true, later
	 * calls never reload the stylesheets, even if getStylesheetURIs would now return other URIs.
	 */
	private static boolean xslt1Initialized = false;
	private static boolean xslt2Initialized = false;

	/**
	 * Passed to the SVRL-to-XVRL conversion as the name of the validator.
	 */
	protected abstract String getValidatorName();

	/**
	 * Finds the first element child of pRoot, skipping comments, text and processing instructions,
	 * and returns its queryBinding attribute node, or null when pRoot has no element child.
	 */
	private ModelNode getQueryBinding(ModelNode pRoot) throws XPathException {
		ModelNode lSchematronElement = null;
		XdmItemIterator itsChildren=pRoot.getAxis(NodeAxis.CHILD).iterator();
		// The loop ends at the first element found, so later element children are never checked.
		while ((lSchematronElement == null)&&itsChildren.hasNext()) {
			XdmItem it=itsChildren.next();
			if (it instanceof ModelNode) {
				ModelNode tocheck=(ModelNode)it;
				if (tocheck.getNodeKind()==NodeKinds.ELEMENT) {
					lSchematronElement=tocheck;
				}
			}	
		}
		if (lSchematronElement!=null) {
		    return lSchematronElement.getAttribute(ValidateWithSchematronStep.QueryBinding);	
		} else {
			return null;
		}
	}

	@Override
	public boolean validate(XMLDocument pDocumentToBeValidated, List<XProcDocument> pSchemas, SchemaTypes pSchemaType,
			                Properties pParameters, boolean pCheckIsValid, DynamicXProcContext pConfig, MoPLLocator pLocator,
			                ReportFormats pReportFormat, ModelNodeReceiver pReport, ValidationReport pDetailedReport,
			                EntityResolver pResolver) throws Exception {
		// Only the first schema picks the version, so pSchemas must not be empty and its first
		// item must be a ModelNode; otherwise the list access or the cast throws.
		ModelNode lSchemaRoot = ((ModelNode)(pSchemas.get(0).getRepresentation().first())); 
		// The default stays when the binding is blank, e.g. a queryBinding of "  " trims to length
		// 0 and XSLT_1 is kept.
		KnownXSLTVersion lVersion = KnownXSLTVersion.XSLT_1;
		ModelNode lQueryBinding =getQueryBinding(lSchemaRoot);
		if (lQueryBinding != null) {
			String lBinding = lQueryBinding.getStringValue();
			if (lBinding.trim().length()!=0) {
				lVersion = KnownXSLTVersion.getBindingVersion(lBinding);
				// A null from getBindingVersion means the binding text names no known version.
				if (lVersion==null) {
					throw new Exception("Unsupported version"+lBinding);
				}
			}
		}
		XSLTConnector lConnector = pConfig.getXSLTConnector(lVersion);
		if (lConnector==null) {
			throw new Exception("Unsupported version"+lVersion.toString());
		}
		// A failure while loading the stages is rethrown as a new Exception carrying only the
		// message and class name, not the original exception as its cause.
		try {
			initializeTemplates(lConnector,lVersion,pConfig);
		} catch (Exception e) {
			throw new Exception("Unable to initialize schematron templates. Reason: " + e.getMessage() + " [" + e.getClass().getName() + "]");
		}
		//At this point we must do actually apply the templates. First the compile to generate the xsl to
		//execute the schematron. Next we execute this xsl over the document and build the report
		
		//We need to separate the XProcOptions from the native parameters first 
		List<XProcDocument> lNoDocuments = null;
		// The parameter map must be present under Option_Parameters and must hold a Map, or the
		// cast or the following get fails.
		Map lSchematronParameters = (Map)pParameters.get(ValidateWithSchematronStep.Option_Parameters);
		Map lXProcOptions = Map.EmptyMap;
		Map lCompileOptions = Map.EmptyMap;
		// The nested C_COMPILE map is taken out so it drives the three compile stages and is not
		// passed as a runtime parameter to the final stylesheet.
		XdmSequence lValue = lSchematronParameters.get(ValidateWithSchematronStep.C_COMPILE);
		if (!lValue.isEmpty()) {
			lCompileOptions = (Map)lValue.first();
			lSchematronParameters = (Map)lSchematronParameters.remove(ValidateWithSchematronStep.C_COMPILE).first();
		}
		// The nested C_XVRL map likewise goes only to the XVRL conversion and not to the
		// validating stylesheet.
		lValue = lSchematronParameters.get(ValidateWithSchematronStep.C_XVRL);
		if (!(lValue.isEmpty())) {
			lXProcOptions = (Map)lValue.first();
			lSchematronParameters = (Map)lSchematronParameters.remove(ValidateWithSchematronStep.C_XVRL);
		}
		
		// The phase option must be present; "#DEFAULT" leaves the compile options as they are,
		// while any other value, e.g. "strict", is added to them under the phase option's QName.
		String lPhase = pParameters.get(ValidateWithSchematronStep.OptionPhase).toString(); 
		if (!("#DEFAULT".equals(lPhase))) {
			lCompileOptions=new Map(lCompileOptions, new XS_QName(ValidateWithSchematronStep.OptionPhase), new XS_String(lPhase));
		}
		
		// The first schema's base URI is given to each compile stage.
		XS_AnyURI lOrgBaseURI = null;
		if (pSchemas.size()>0) {
			lOrgBaseURI=pSchemas.get(0).getBaseURI();
		}
		XSLTStylesheet lCompiledTemplate;
		// Each stage takes the previous stage's primary result as input, and an error from any
		// stage is thrown at once and stops the chain.
		if (lVersion == KnownXSLTVersion.XSLT_2) {
			XSLTStylesheet.XSLTResult lResult1 = TheCompiledTemplatesForXSLT2[0].applyTemplates(pSchemas,null,true,lVersion,
					                                                                           lCompileOptions,lOrgBaseURI,null,
					                                                                           null,pConfig,false);
			if (lResult1.hasErrors()) {
	    		throw lResult1.getErrors();
			}
			XSLTStylesheet.XSLTResult lResult2 = TheCompiledTemplatesForXSLT2[1].applyTemplates(lResult1.getPrimaryResult(),null,true,lVersion,
					                                                                            lCompileOptions,lOrgBaseURI,null,
					                                                                            null,pConfig,false);
			if (lResult2.hasErrors()) {
	    		throw lResult2.getErrors();
			}
			XSLTStylesheet.XSLTResult lResult3 = TheCompiledTemplatesForXSLT2[2].applyTemplates(lResult2.getPrimaryResult(),null,true,lVersion,
                                                                                                lCompileOptions,lOrgBaseURI,null,
                                                                                                null,pConfig,false);
			if (lResult3.hasErrors()) {
	    		throw lResult3.getErrors();
			}
			// The first document from the third stage is compiled into the stylesheet that does
			// the validating, using the same compile options.
			lCompiledTemplate = lConnector.compile((XMLDocument)lResult3.getPrimaryResult().get(0),lVersion,lCompileOptions,pConfig,null);
		} else if (lVersion == KnownXSLTVersion.XSLT_1) {
			XSLTStylesheet.XSLTResult lResult1 = TheCompiledTemplatesForXSLT1[0].applyTemplates(pSchemas,null,false,lVersion,
					                                                                            lCompileOptions,lOrgBaseURI,null,
					                                                                            null,pConfig,false);
			if (lResult1.hasErrors()) {
	    		throw lResult1.getErrors();
			}
			XSLTStylesheet.XSLTResult lResult2 = TheCompiledTemplatesForXSLT1[1].applyTemplates(lResult1.getPrimaryResult(),null,false,lVersion,
                    lCompileOptions,lOrgBaseURI,null,
                    null,pConfig,false);
			if (lResult2.hasErrors()) {
	    		throw lResult2.getErrors();
			}
			XSLTStylesheet.XSLTResult lResult3 = TheCompiledTemplatesForXSLT1[2].applyTemplates(lResult2.getPrimaryResult(),null,false,lVersion,
                    lCompileOptions,lOrgBaseURI,null,
                    null,pConfig,false);
            if (lResult3.hasErrors()) {
            	throw lResult3.getErrors();
            }
			lCompiledTemplate = lConnector.compile((XMLDocument)lResult3.getPrimaryResult().get(0),lVersion,lCompileOptions,pConfig,null);
		} else {
			// Reached for any version other than XSLT_1 and XSLT_2.
			throw new Exception("Unsupported version"+lVersion.toString());
		}
		// applyTemplates takes a list, so the single document is wrapped in one.
		List<XProcDocument> lDocumentToBeValidated = new ArrayList<XProcDocument>(0);
		lDocumentToBeValidated.add(pDocumentToBeValidated);
		// Runtime parameters are what remains of the Schematron parameters after the compile and
		// XVRL maps were taken out; no base URI is passed here.
		XSLTStylesheet.XSLTResult lResult = lCompiledTemplate.applyTemplates(lDocumentToBeValidated,null,false,lVersion,
				                                                                                        lSchematronParameters,null,null,
				                                                                                        null,pConfig,false);
		// Unlike the compile stages, errors here are rethrown as a plain Exception built from the
		// error's toString.
		if (lResult.hasErrors()) {
			XSLTException lError = lResult.getErrors();
			throw new Exception(lError.toString());
		}
		
		// The first primary result document is treated as the SVRL report.
		List<XProcDocument> lReport = lResult.getPrimaryResult();
		// The raw SVRL is kept only when SVRL output is asked for, and the same condition is
		// passed to the conversion below.
		if (pReportFormat == ReportFormats.SVRL) { 
		    pDetailedReport.addOriginalReport(lReport.get(0));
		}

		// The conversion fills pDetailedReport and returns whether the report holds errors; it
		// uses the base URIs of the validated document and of the first schema.
		boolean lHasErrors = ValidateWithSchematronStep.convertSVRLtoXVRL(pDetailedReport,pDocumentToBeValidated.getBaseURI(),
							pSchemas.get(0).getBaseURI(),lReport.get(0),lXProcOptions, (pReportFormat == ReportFormats.SVRL), 
								pConfig,getValidatorName());
		// With pCheckIsValid false the result is true even when errors were found, so these appear
		// only in the report.
		if (pCheckIsValid) {
			return !lHasErrors;
		} else { 
			return true;
		}
	}

    /**
     * Must give exactly three URIs, in stage order; initializeTemplates rejects null or any other
     * length, and getStreamSource needs each one to point to an existing file.
     */
    abstract URI[] getStylesheetURIs(KnownXSLTVersion pVersion,DynamicXProcContext pConfig);

	/**
	 * Loads the three stages for a version on first use; the lock covers both the flag check and
	 * the filling, so concurrent first calls do not compile twice. Every version other than XSLT_1
	 * goes to the XSLT 2 branch. If a compile throws partway, the flag stays false and the next
	 * call compiles all three again.
	 */
	private void initializeTemplates(XSLTConnector pConnector, KnownXSLTVersion pVersion, DynamicXProcContext pConfig) throws Exception {
		synchronized (XSLTAdapterForSchematron.class) {
		if (pVersion == KnownXSLTVersion.XSLT_1) {
			if (!xslt1Initialized) {
				//Check the configuration settings and initialize with thos xslt documents
				//Check the schematron settings: all 3 files need to be there. 
				URI[] lURIs = getStylesheetURIs(KnownXSLTVersion.XSLT_1,pConfig);
				if ((lURIs==null)||(lURIs.length != 3)) {
					throw new Exception("Required files for XSLT 1.0 based Schematron not found. Please check your config.");
				}
				TheCompiledTemplatesForXSLT1[0] = pConnector.compile(getStreamSource(lURIs[0]),KnownXSLTVersion.XSLT_1,Map.EmptyMap,pConfig);
				TheCompiledTemplatesForXSLT1[1] = pConnector.compile(getStreamSource(lURIs[1]),KnownXSLTVersion.XSLT_1,Map.EmptyMap, pConfig);
				TheCompiledTemplatesForXSLT1[2] = pConnector.compile(getStreamSource(lURIs[2]),KnownXSLTVersion.XSLT_1,Map.EmptyMap, pConfig);
				xslt1Initialized=true;
			}
		} else {
			if (!xslt2Initialized) {
				//Check the configuration settings and initialize with thos xslt documents
				//Check the schematron settings: all 3 files need to be there. 
				URI[] lURIs = getStylesheetURIs(KnownXSLTVersion.XSLT_2,pConfig);
				if ((lURIs==null)||(lURIs.length != 3)) {
					throw new Exception("Required files for XSLT 2.0 based Schematron not found. Please check your config.");
				}
				TheCompiledTemplatesForXSLT2[0] = pConnector.compile(getStreamSource(lURIs[0]),KnownXSLTVersion.XSLT_2,Map.EmptyMap,pConfig);
				TheCompiledTemplatesForXSLT2[1] = pConnector.compile(getStreamSource(lURIs[1]),KnownXSLTVersion.XSLT_2,Map.EmptyMap,pConfig);
				TheCompiledTemplatesForXSLT2[2] = pConnector.compile(getStreamSource(lURIs[2]),KnownXSLTVersion.XSLT_2,Map.EmptyMap,pConfig);
				xslt2Initialized=true;
			}
		}		
		}
	}

  /**
   * new File(URI) needs an absolute file URI, otherwise it throws IllegalArgumentException; a URI
   * to a file that does not exist gives FileNotFoundException naming that file.
   */
  private static StreamSource getStreamSource(URI pURI) throws Exception {
	if (pURI!=null) {
		File lTempFile = new File(pURI);
		if ((lTempFile!=null)&&lTempFile.exists()) {  
			return new StreamSource(lTempFile);
		} else {
			throw new FileNotFoundException("Resource not found: "+lTempFile.getName());		
		}
	} else {
		// Reached when getStylesheetURIs supplied a null entry.
		throw new FileNotFoundException("No path to XSLT based Schematron folder found. Check your configuration.");
	}
}
}
