/*
 * Validates XML documents with the Jing library against RELAX NG or NVDL schemas and records
 * findings in a ValidationReport. validate sends RelaxNG to validateRelaxNG and every other
 * language to validateNVDL. Both paths build a fresh property map, load the first schema from a
 * string, open a report, validate a serialized copy of the document and close the report. An inner
 * SAX error handler forwards each warning, error and fatal error into the report and keeps the
 * last error text for exception messages. A static flag makes the library notice print only for
 * the first instance created.
 */
package com.dalrovio.morganaxproc3.validation.support;

import com.thaiopensource.util.PropertyMapBuilder;
import com.thaiopensource.validate.SchemaReader;
import com.thaiopensource.validate.ValidateProperty;
import com.thaiopensource.validate.ValidationDriver;
import com.thaiopensource.validate.prop.rng.RngProperty;
import com.thaiopensource.validate.rng.CompactSchemaReader;
import com.thaiopensource.validate.rng.SAXSchemaReader;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.steplibraries.validationsteps.ValidateWithRelaxNGStep;
import com.dalrovio.morganaxproc3.validation.ValidationReport;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;

import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validator that delegates to Jing.
 */
public class JingValidator implements XMLValidationAdapter {

    /**
     * Content type that marks a RELAX NG schema in compact syntax; it is compared exactly, case
     * included.
     */
    private static final String CompactSyntaxType = "application/relax-ng-compact-syntax";

    /**
     * Written as the schema type namespace in the report metadata for NVDL runs.
     */
    public static final XS_String NVDLNamespace =
        new XS_String("http://purl.oclc.org/dsdl/nvdl/ns/structure/1.0");

    /**
     * Prefix of the exception message thrown when an NVDL schema cannot be loaded.
     */
    public static final String InvalidNVDLException = "NVDL document is not valid";
 
    /**
     * Replaced at the start of each validation, so properties set in one call never carry into the
     * next on this instance.
     */
    private PropertyMapBuilder prop;
    /**
     * Static, so the notice is printed once across all instances, not once per instance.
     */
    private static boolean messageWritten = false;

    public JingValidator() {
        prop = new PropertyMapBuilder();
        if (!messageWritten) {
            XProcEngine.writeMessage("Using Jing. Copyright © 2001, 2002, 2003, 2008 Thai Open Source Software Center Ltd.");
            messageWritten = true;
        }
    }


    @Override
    public boolean canValidateWith(SchemaTypes language) {
        // Accepts only these two languages; validate itself does not check this and treats
        // anything other than RelaxNG as NVDL.
        return (language == XMLValidationAdapter.SchemaTypes.RelaxNG ||
                language == SchemaTypes.NVDL);
    }

    @Override
    public boolean validate(XMLDocument theDocument,
                            List<XProcDocument> theSchemas,
                            SchemaTypes language,
                            Properties options,
                            boolean returnValidationResults,
                            DynamicXProcContext theContext,
                            MoPLLocator inLocation,
                            ReportFormats reportStyle,
                            ModelNodeReceiver messages,
                            ValidationReport theReport,
                            EntityResolver theEntityResolver) throws Exception {

        // Any language other than RelaxNG, null included, goes to the NVDL path.
        if (language == SchemaTypes.RelaxNG) {
            return validateRelaxNG(theDocument,
                                   theSchemas,
                                   options,
                                   returnValidationResults,
                                   theContext,
                                   inLocation,
                                   messages,
                                   theReport,
                                   theEntityResolver); 
        } else {
            return validateNVDL(theDocument,
                                   theSchemas,
                                   options,
                                   returnValidationResults,
                                   theContext,
                                   inLocation,
                                   messages,
                                   theReport,
                                   theEntityResolver);
        }
    }

    /**
     * do the validation using relaxNG
     * @return true if valid
     */
    private boolean validateRelaxNG(XProcDocument theDocument,
            List<XProcDocument> theSchemas,
            Properties options,
            boolean returnValidationResults,
            DynamicXProcContext theContext,
            MoPLLocator inLocation,
            ModelNodeReceiver messages,
            ValidationReport theReport,
            EntityResolver theEntityResolver) throws Exception {

        // Both DTD options are read from options as Boolean and must be present. ID/IDREF checking
        // is turned on only when that option is true, and a true dtd-attributes option aborts
        // before any schema is read.
        prop = new PropertyMapBuilder();
        //check for DTD ID and IDREF warnings
        if ((Boolean)options.get(ValidateWithRelaxNGStep.OptionDTD_ID_IDREF_Warning)) {
            RngProperty.CHECK_ID_IDREF.add(prop);
        }
        //check for DTD attribute warnings
        if ((Boolean)options.get(ValidateWithRelaxNGStep.OptionDTDAttributeValues)) {
            throw new Exception("option 'dtd-attributes' not supported by JingValidator. Must be set to 'false'.");
        }

        // XML-syntax reader by default; only the first schema in the list is ever used.
        SchemaReader sr = SAXSchemaReader.getInstance();
        String theSchema = null;
        // Compact syntax is chosen for a text document or an exact compact content type and is
        // read as its string value; an XML schema is instead serialized with default settings.
        if (theSchemas.get(0) instanceof TextDocument ||
                CompactSyntaxType.equals(theSchemas.get(0).getContentType())) {
            sr =  CompactSchemaReader.getInstance();
            theSchema = theSchemas.get(0).getStringValue();
        } else {
            theSchema = theSchemas.get(0).serialize(SerializerOptions.DEFAULT_VALUES);
        }
        //Set entity resolver
        if (theEntityResolver != null) {
            prop.put(ValidateProperty.ENTITY_RESOLVER, theEntityResolver);
        }
        // A new handler for each call sends every message from schema loading and from validation
        // into the report and remembers the last error text.
        MyErrorHandler myErrorHandler = new MyErrorHandler(theReport);
        prop.put(ValidateProperty.ERROR_HANDLER,myErrorHandler);
        
        ValidationDriver validationDriver =
            new ValidationDriver(prop.toPropertyMap(), sr);

        // The schema is parsed from the string copy; the system id gives it a base for resolving
        // relative references and stays unset when the schema has no valid URI.
        InputSource theInputSource = new InputSource(
                            new StringReader(theSchema));
        XS_AnyURI baseURI = theSchemas.get(0).getValidURI();
        if (baseURI != null) {
            theInputSource.setSystemId(baseURI.getStringValue());
        }

        // loadSchema returns false for a faulty grammar; the message is the last error the handler
        // saw, or empty if it saw only warnings.
        if (!validationDriver.loadSchema(theInputSource)) {
            throw new Exception("Invalid grammar: " + 
                myErrorHandler.getMessage());
        }

        // The report is opened only once the schema has loaded, and records the document and
        // schema base URIs, the RELAX NG namespace and the validator name jing.
        theReport.newValidationReport(theDocument.getBaseURI(),
                                   theSchemas.get(0).getBaseURI(),
                                   ValidateWithRelaxNGStep.RelaxNGNamespace,
                                   "jing");
        // Validates a serialized copy of the document; each problem reaches the report through the
        // handler while the report element is open.
        boolean isValid = validationDriver.validate(new InputSource(
                                        new StringReader(
                theDocument.serialize(SerializerOptions.DEFAULT_VALUES))));
        theReport.endValidationReport();
        
        // With returnValidationResults false the result is always true, so an invalid document is
        // reported but not signalled as invalid.
        if (returnValidationResults) {
            return isValid;
        } else {
            return true;
        }
    }

    /**
     * do the validation using NVDL
     * @return true if valid
     */
    private boolean validateNVDL(XProcDocument theDocument,
                                    List<XProcDocument> theSchemas,
                                    Properties options,
                                    boolean returnValidationResults,
                                    DynamicXProcContext theContext,
                                    MoPLLocator inLocation,
                                    ModelNodeReceiver messages,
                                    ValidationReport theReport,
                                    EntityResolver theEntityResolver) throws Exception {

        // ID/IDREF checking is always on here; options is never read on this path.
        prop = new PropertyMapBuilder();
        RngProperty.CHECK_ID_IDREF.add(prop);

        //set the entity resolver
        if (theEntityResolver != null) {
            prop.put(ValidateProperty.ENTITY_RESOLVER, theEntityResolver);
        }
        MyErrorHandler myErrorHandler = new MyErrorHandler(theReport);
        prop.put(ValidateProperty.ERROR_HANDLER, myErrorHandler);

        // No schema reader is passed, so the library's default reader is used instead of being
        // forced to RELAX NG.
        ValidationDriver validationDriver =
            new ValidationDriver(prop.toPropertyMap());

        // Any failure while loading, including the exception thrown inside for a false loadSchema,
        // is rethrown with the InvalidNVDLException prefix, as in "NVDL document is not valid: "
        // followed by the last handler error.
        try {
            InputSource inputSource =
                new InputSource(
                    new StringReader(theSchemas.get(0).serialize(SerializerOptions.DEFAULT_VALUES)));
            XS_AnyURI baseURI = theSchemas.get(0).getValidURI();
            if (baseURI != null) {
                inputSource.setSystemId(baseURI.getStringValue());
            }
            if (!validationDriver.loadSchema(inputSource)) {
                throw new Exception(myErrorHandler.getMessage());
            }
        } catch (Exception e) {
            throw new Exception(InvalidNVDLException + ": " + e.getMessage());
        }

        // Same report layout as the RELAX NG path, with the NVDL namespace as the schema type.
        theReport.newValidationReport(theDocument.getBaseURI(),
                                      theSchemas.get(0).getBaseURI(),
                                      NVDLNamespace,
                                      "jing");
        
        boolean isValid = validationDriver.validate(new InputSource(
            new StringReader(
                theDocument.serialize(SerializerOptions.DEFAULT_VALUES))));
        theReport.endValidationReport();

        // As on the RELAX NG path, validity is passed back only when requested; otherwise the
        // result is true.
        if (returnValidationResults) {
            return isValid;
        } else {
            return true;
        }
    }

    /**
     * Bridges SAX callbacks to the report: warning, error and fatal error map to the matching
     * severities, and each becomes a detection with whatever line and column the exception
     * carries.
     */
    class MyErrorHandler implements ErrorHandler {
        private final ValidationReport theReport;
        /**
         * Starts empty and is overwritten by each error or fatal error, never by a warning, so it
         * holds only the most recent one.
         */
        private String message = "";
        
        MyErrorHandler(ValidationReport theReport) {
            this.theReport = theReport;
        }

     @Override
     public void warning(SAXParseException e) throws SAXException {
         theReport.report(ValidationReport.ReportType.Warning, e);
     }

     @Override
     public void error(SAXParseException e) throws SAXException {
         message = e.getMessage();
         theReport.report(ValidationReport.ReportType.Error, e);
     }

     @Override
     public void fatalError(SAXParseException e) throws SAXException {
         message = e.getMessage();
         theReport.report(ValidationReport.ReportType.Fatal_Error, e);
     }

     /**
      * Read by the validate paths only when a schema fails to load.
      */
     public String getMessage() {
         return message;
     }   
    }
}
