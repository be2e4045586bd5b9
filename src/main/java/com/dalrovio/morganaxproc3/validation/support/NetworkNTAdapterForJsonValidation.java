/*
 * Validates a JSON document against a JSON Schema using the networknt json-schema-validator
 * library. The public validate opens a report, converts the schema and the instance from their XDM
 * map/array representation into Jackson trees, runs the private validate, then closes the report.
 * The private validate picks the schema draft from the schema's "$schema" member, or from the
 * caller's default, or from DefaultVersion, in that order. It builds a schema whose referenced
 * schemas are loaded through the XProc context. Each validation message becomes an Error entry in
 * the report.
 */
package com.dalrovio.morganaxproc3.validation.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaException;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;
import com.networknt.schema.uri.URIFetcher;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.steplibraries.validationsteps.ValidateWithJsonSchemaStep;
import com.dalrovio.morganaxproc3.validation.JsonSchemaValidationAdapter;
import com.dalrovio.morganaxproc3.validation.ValidationReport;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;
import com.dalrovio.morganaxquery.XPathException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class NetworkNTAdapterForJsonValidation implements JsonSchemaValidationAdapter {
    /**
     * Static, so it is shared by every instance; once the first construction sets it, later
     * constructions skip the library notice.
     */
    private static boolean noteWritten;

    /**
     * Used only when neither the schema's "$schema" member nor the caller's default_schema
     * supplies a URL; it is public and can be reassigned.
     */
    public static SpecVersion.VersionFlag DefaultVersion = SpecVersion.VersionFlag.V202012;

    public NetworkNTAdapterForJsonValidation() {
        super();

        if (!noteWritten) {
            XProcEngine.writeMessage("Json schema validation using networknt/json-schema-validator. Copyright (c) Network New Technologies Inc.");
            noteWritten = true;
        }
    }

    /**
     * Returns the validation outcome only when terminate_on_error is true, otherwise true even if
     * errors were reported. Errors in the schema are thrown as an Exception prefixed with
     * ErrorInSchemaException, while errors in the instance go into the report.
     */
    @Override
    public boolean validate(final JSONDocument sch, final JSONDocument doc, Properties options, final boolean terminate_on_error,
                            final String default_schema, final DynamicXProcContext xprocContext, final MoPLLocator locator,
                            XMLValidationAdapter.ReportFormats reportFormat, ValidationReport report) throws Exception {
        // Both representations are XDM sequences whose first item is the JSON value (a map, an
        // array or an atomic value).
        final XdmSequence schema = sch.getRepresentation();
        final XdmSequence instance = doc.getRepresentation();
        // TODO handle report format !

        report.newValidationReport(doc.getBaseURI(), sch.getBaseURI(), new XS_String("JsonSchema"),"networknt/json-schema-validator");

        final com.fasterxml.jackson.databind.JsonNode sch_node;
        final com.fasterxml.jackson.databind.JsonNode instance_node;
        final boolean result;

        try {
            sch_node = convertToJackson(schema);
        } catch (XPathException e) {
            // A schema that cannot be converted, for example one with duplicate or non-string
            // keys, is treated as a schema error and thrown rather than reported.
            throw new Exception(ValidateWithJsonSchemaStep.ErrorInSchemaException + e.getMessage());
        }

        try {
            instance_node = convertToJackson(instance);
        } catch (XPathException e) {
            // An instance that cannot be converted is recorded as a fatal error, and false is
            // returned here whatever terminate_on_error says.
            report.report(ValidationReport.ReportType.Fatal_Error, e);
            report.endValidationReport();
            return false;
        }

        try {
            // The schema's base URI is passed on so the library can resolve relative "$ref" values
            // against it.
            result = validate(sch_node, sch.getBaseURI().getAsURI(), instance_node, default_schema, xprocContext, report);
        } catch (JsonSchemaException e) {
            throw new Exception(ValidateWithJsonSchemaStep.ErrorInSchemaException + e.getMessage());
        }

        report.endValidationReport();

        if (terminate_on_error) {
            return result;
        } else {
            return true;
        }
    }

    private SpecVersion.VersionFlag getDraftVersion(String schemaUrl) {
        if (schemaUrl.startsWith("http:")) {
            schemaUrl = schemaUrl.replace("http:", "https:");
        }

        if ("https://json-schema.org/draft/2020-12/schema".equals(schemaUrl)) {
            return SpecVersion.VersionFlag.V202012;
        } else if ("https://json-schema.org/draft/2019-09/schema".equals(schemaUrl)) {
            return SpecVersion.VersionFlag.V201909;
        } else if ("https://json-schema.org/draft-07/schema#".equals(schemaUrl)) {
            return SpecVersion.VersionFlag.V7;
        } else if ("https://json-schema.org/draft-06/schema#".equals(schemaUrl)) {
            return SpecVersion.VersionFlag.V6;
        } else if ("https://json-schema.org/draft-04/schema#".equals(schemaUrl)) {
            return SpecVersion.VersionFlag.V4;
        }
        return null;

    }

    private boolean validate(JsonNode sch, final URI schemaURI, final JsonNode instance,
                             final String default_schema, final DynamicXProcContext xprocContext,
                             ValidationReport reporter) throws JsonSchemaException {

        String schemaUrl = null;

        SpecVersion.VersionFlag version = DefaultVersion;

        // Returns null when the member is absent, so a schema without "$schema" falls through to
        // default_schema.
        final com.fasterxml.jackson.databind.JsonNode schemaElement = sch.get("$schema");

        // A non-text "$schema", such as a number, is ignored in the same way as a missing one.
        if (schemaElement != null && schemaElement instanceof TextNode) {
            schemaUrl = schemaElement.asText();
        } else {
            schemaUrl = default_schema;
        }

        // With no URL from either source, version keeps DefaultVersion.
        if (schemaUrl != null) {
            version = getDraftVersion(schemaUrl);

            if (version == null) {
                // The public validate catches this and rethrows it as a schema error.
                throw new JsonSchemaException("Unknown/unsupported Json schema version: " + schemaUrl);
            }
        }


        // A new factory is built on every call for the chosen draft. The fetcher is registered for
        // the file, http and https schemes, so schemas referenced from this one are read as
        // RESOURCE-space resources of the XProc context instead of being opened directly.
        final JsonSchema schema = JsonSchemaFactory
                .builder(JsonSchemaFactory.getInstance(version))
                .uriFetcher(new URIFetcher() {

                    @Override
                    public InputStream fetch(URI uri) throws IOException {
                        try {
                            XProcFilesystem.ResourceDescriptor desc = xprocContext.getResourceDescriptor(uri.toString(), null, MorganaPKG.UriSpaces.RESOURCE);
                            if (desc.isAvailable()) {
                                return desc.getInputStream();
                            } else {
                                // FileNotFoundException is an IOException, which keeps the fetch
                                // contract of the library.
                                throw new FileNotFoundException(uri.toString());
                            }
                        } catch (URISyntaxException moxex) {
                            // URISyntaxException is wrapped because fetch may only throw
                            // IOException.
                            throw new IOException(moxex.getMessage());
                        }
                    }
                }, "file", "http", "https")
                .build().getSchema(schemaURI, sch);

        final Set<ValidationMessage> validationMessage = schema.validate(instance);

        // An empty message set means the instance is valid.
        if (validationMessage.size() == 0) {
            return true;
        } else {
            for (ValidationMessage m : validationMessage) {
                // Each message is reported with its code, its instance path and its text.
                reporter.report(ValidationReport.ReportType.Error, m.getCode(), m.getPath(), m.getMessage());
            }
            return false;
        }

    }

    /**
     * Convert a sequence with a Json Datamodel item to a Jackson Json tree.
     */
    private JsonNode convertToJackson(final XdmSequence sequence) throws XPathException {
        // The same factory is passed down the whole recursion, so every node of the tree is
        // created by it.
        return convertToJackson(sequence, JsonNodeFactory.withExactBigDecimals(false));
    }

    /**
     * Convert a sequence with a Json Datamodel item to a Jackson Json tree.
     *
     * @param factory  JsonNodeFactory
     */
    private JsonNode convertToJackson(final XdmSequence sequence, final JsonNodeFactory factory) throws XPathException {
        // An empty sequence is how a JSON null is held in XDM, for example a map entry whose value
        // is ().
        if (sequence.isEmpty()) {
            return factory.nullNode();
        }

        // Only the first item is converted, and any further items in the sequence are ignored.
        final XdmItem item = sequence.first();

        if (item instanceof XS_String) {
            return factory.textNode(item.getStringValue());
        } else if (item instanceof XS_Boolean) {
            return factory.booleanNode(((XS_Boolean) item).getBooleanValue());
        } else if (item instanceof Map) {
            final Map x = ((Map) item);
            final ObjectNode map = factory.objectNode();
            // Records the key strings already set so that a repeated key is rejected instead of
            // silently overwriting the earlier entry.
            final Set<String> keys = new HashSet<String>();
            for (final XdmItem xkey : x.keys()) {
                if (xkey instanceof XS_String) {
                    final String key = xkey.getStringValue();
                    if (!keys.contains(key)) {
                        // Map values are converted recursively with the same factory.
                        map.set(key, convertToJackson(x.get((XS_String) xkey), factory));
                        keys.add(key);
                    } else {
                        // Raised for a key string that occurs twice, error FOJS0003.
                        throw new XPathException(XPathException.ExceptionCode.FOJS0003,
                                "Duplicate key '" + key + "' in JSON object.");
                    }
                } else {
                    // Any non-string key, for example an integer, is rejected with FOJS0001.
                    throw new XPathException(XPathException.ExceptionCode.FOJS0001,
                            "Keys in JSON objects have to be strings, but '" + xkey.getStringValue() +
                                    "' is '" + xkey.getClass().getSimpleName() + "'.");
                }
            }
            return map;
        } else if (item instanceof Array) {
            final Array x = ((Array) item);
            final ArrayNode re = factory.arrayNode();
            // XDM arrays are indexed from 1, so a length of 3 reads positions 1, 2 and 3 and
            // appends them as Jackson indices 0, 1 and 2.
            for (int i = 1; i <= x.length(); ++i) {
                re.add(convertToJackson(x.get(XS_Integer.makeXS_Integer(i)), factory));
            }
            return re;
        } else if (item instanceof XS_Integer) {
            return factory.numberNode(((XS_Integer) item).getValue());
        } else if (item instanceof XS_Double) {
            final Double d = ((XS_Double) item).getValue();
            // Whole-valued doubles become integer nodes. For example, 3.0 gives the long 3 and so
            // satisfies "type": "integer", while 2.5 stays a double node.
            if (d == d.intValue()) {
                return factory.numberNode(d.longValue());
            } else {
                return factory.numberNode(d);
            }
        } else if (item instanceof FunctionItem) {
            // Not allowed
            throw new XPathException(XPathException.ExceptionCode.USER_DEFINED_ERROR, "Unexpected functionitem ");
        } else {
            // Any other item type is written as a JSON string holding its string value.
            return factory.textNode(item.getStringValue());
        }
    }

}
