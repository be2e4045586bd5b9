/*
 * Declares one method for JSON Schema validation: it takes a JSON schema and a JSON document,
 * options, a validity flag, a default schema string, runtime context, locator, report format and a
 * ValidationReport, and returns a boolean.
 */
package com.dalrovio.morganaxproc3.validation;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;

import java.util.Properties;

public interface JsonSchemaValidationAdapter {      
    boolean validate(JSONDocument schema, JSONDocument document, 
            Properties options, boolean returnValidity, 
            String defaultSchema, DynamicXProcContext context, 
            MoPLLocator inLocation, XMLValidationAdapter.ReportFormats reportFormat,
            ValidationReport theValidationReport) throws Exception;

}
