package com.dalrovio.morganaxproc3.validation;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;

import java.util.List;
import java.util.Properties;

import org.xml.sax.EntityResolver;

/**
 * Implementations state the languages they support through canValidateWith. validate should only
 * be called with one of those.
 */
public interface XMLValidationAdapter {
    /***
     * schema languages
     */
    enum SchemaTypes {DTD,RelaxNG,XMLSchema,Schematron,NVDL};

    /**
     * Output style requested from validate. ValidationReport itself always writes XVRL elements.
     */
    enum ReportFormats {SVRL, XVRL}

    /**
     *
     * @param schemaType the type of schema or schema language with which
     * the implementation must validate
     *
     * @return  true if the validator can handle the given type, and
     * false otherwise
     */
    boolean canValidateWith(SchemaTypes schemaType);
    /***
     * validate a document
     * @param theDocument The document to be validated
     * @param theSchemas The schema(s) to validate against
     * @param language the schema language to validate with
     * @param options implementation-specific options to control the validation
     * @param returnValidationResults whether the validation result is to be returned
     * @param reportStyle style of the report if generated "xvrl" or "svrl"
     * @param theReport the report receiving the validation messages
     * @param theEntityResolver resolver for entities, may be null
     * @throws Exception thrown if the validation cannot be performed
     * @return the validation result
     */
    boolean validate(XMLDocument theDocument,
                            List<XProcDocument> theSchemas,
                            SchemaTypes language,
                            Properties options,
                            boolean returnValidationResults,
                            DynamicXProcContext theContext,
                            MoPLLocator inLocation,
                            ReportFormats reportStyle,
                            ModelNodeReceiver messages,
                            ValidationReport theReport,
                            EntityResolver theEntityResolver) throws Exception;

}
