/*
 * Validates an XML document against W3C XML Schema through the JAXP validation API and reports
 * every problem to a ValidationReport. validate gathers schema sources from the supplied schema
 * documents, an optional lookup of the root element's namespace and an optional xsi:schemaLocation
 * hint. It compiles them with a SchemaFactory chosen by schema version or by a configured class
 * name. It then runs a Validator whose MyErrorHandler records problems and whose MyResolver loads
 * included or imported schemas through the XProc context, wrapping them in LSInputImpl. The same
 * MyResolver is given to the factory during compilation and to the validator afterwards, and its
 * import switch is only changed in between.
 */
package com.dalrovio.morganaxproc3.validation.support;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.EnhancedLocator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeModelSource;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.validationsteps.ValidateWithXMLSchemaStep;
import com.dalrovio.morganaxproc3.validation.ValidationReport;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLSchemaValidator implements XMLValidationAdapter {

    /**
     * Qualified name of the xs:schema element; only a schema document with this root element has
     * its targetNamespace compared with the instance's root namespace.
     */
    private static final XS_QName SCHEMA_ROOT = new XS_QName(new QName("http://www.w3.org/2001/XMLSchema", "schema"));
    /**
     * Unqualified targetNamespace attribute, read from the root of each supplied schema document.
     */
    private static final XS_QName TARGET_NAMESPACE = new XS_QName(new QName("targetNamespace"));
    /**
     * The xsi:schemaLocation attribute on the instance root, read only when location hints are
     * enabled.
     */
    private static final XS_QName SCHEMA_LOCATION = new XS_QName(new QName("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation"));
    /**
     * Factory class name set by setValidationConnector; validate turns an empty or blank value
     * into null, which makes the factories come from the default JAXP lookup.
     */
    private String theValidatorClassName = "";
    /**
     * Parameters whose QName has this namespace become validator properties, but only when the
     * chosen factory class name starts with com.saxonica.ee.
     */
    private final static String SaxonFeatureNamespace = "http://saxon.sf.net/feature";

    @Override
    public boolean canValidateWith(SchemaTypes schema) {
        // Only plain XML Schema grammars are handled; every other SchemaTypes value is declined.
        return schema == SchemaTypes.XMLSchema;
    }

    /**
     * An empty or blank name is treated like no name, so the default factory lookup for the
     * selected version is used.
     */
    public void setValidationConnector(String validationConnector) {
        theValidatorClassName = validationConnector;
    }

    @Override
    public boolean validate(
            XMLDocument xmlDoc,
            List<XProcDocument> schemaDocs,
            SchemaTypes grammar,
            Properties options,
            boolean failIfFailIfInvalid,
            DynamicXProcContext theContext,
            MoPLLocator theLocation,
            ReportFormats reportFormat, ModelNodeReceiver nestedReceiver,
            ValidationReport theReport,
            EntityResolver entityResolver
    ) throws Exception {

        // The mode option decides strictness: when it is false, errors about missing element
        // declarations are dropped instead of reported.
        MyErrorHandler errorHandler = new MyErrorHandler(theReport, (Boolean) options.get(ValidateWithXMLSchemaStep.OptionMode));
        MyResolver resolver = new MyResolver(theContext, theLocation);

        // The version string drives factory selection: "1.1" asks for a 1.1 factory, while "" and
        // "1.0" ask for a 1.0 factory.
        final String selectedVersion = options.get(ValidateWithXMLSchemaStep.OptionVersion).toString();

        // First we need to know wether we can handle the document using
        // the dedicated connector. We do this by instantiating a factory
        // and analyzing it's class.

        SchemaFactory factory = null;
        if (theValidatorClassName != null && theValidatorClassName.trim().length() == 0) {
            theValidatorClassName = null;
        }

        String usedValidatorClassName = "";

        // Obtain a schema factory
        if (theValidatorClassName == null) {
            // With no configured class, a factory is created once just to learn its class name,
            // which selects the source style below and is recorded in the report.
            usedValidatorClassName = getSchemaFactoryClass(selectedVersion);
        } else {
            usedValidatorClassName = theValidatorClassName;
        }

        // Decides two things later on: whether schema documents are passed as node-model sources
        // instead of serialized text, and whether feature parameters are copied onto the
        // validator.
        final boolean isSaxon = usedValidatorClassName.startsWith("com.saxonica.ee");

        // The namespace lookup stays enabled only if the option asks for it and the root element
        // has a non-empty namespace; a document without a root element has rootns "", so the
        // lookup is disabled.
        boolean usableForNamespaces = (Boolean) options.get(ValidateWithXMLSchemaStep.OptionTryNamespaces);

        final ModelNode root = xmlDoc.getFirstChildElement();
        String rootns = "";
        if (root != null) rootns = root.getNodeName().getValue().getNamespaceURI();
        if (!usableForNamespaces || "".equals(rootns))
            usableForNamespaces = false;

        List<Source> thesources = new ArrayList<Source>();

        // Each supplied schema becomes one Source; its document base URI is the system id, so
        // relative includes inside it can be resolved.
        for (XProcDocument schemaDoc : schemaDocs) {
            String systemID = null;
            if (schemaDoc.getDocumentBaseURI() != null) {
                systemID = schemaDoc.getDocumentBaseURI().getStringValue();
            }

            if (!isSaxon) {
                // Non-matching factories get the schema as serialized XML text read from a
                // StringReader.
                thesources.add(new StreamSource(new StringReader(schemaDoc.serialize(SerializerOptions.DEFAULT_VALUES)), systemID));
            } else {
                thesources.add(schemaDoc.asSource());
            }

            final ModelNode schemaroot = schemaDoc.getFirstChildElement();
            // check namespaces: a supplied schema for the root namespace makes the lookup unnecessary
            if (schemaroot != null) {
                // A supplied schema whose targetNamespace equals the root namespace switches the
                // lookup off, and it stays off for all later schemas. For example, root namespace
                // "urn:a" and targetNamespace "urn:a" set the flag to false.
                if (schemaroot.getNodeName().equals(SCHEMA_ROOT)) {
                    ModelNode tns = schemaroot.getAttribute(TARGET_NAMESPACE);

                    if (tns != null && usableForNamespaces) {
                        usableForNamespaces = (!rootns.equals(tns.getStringValue()) ? true : false);
                    }
                }
            }

        }

        if (usableForNamespaces) {
            try {
                // The root namespace URI is passed to the entity resolver as a system id; a null
                // result or any exception leaves the sources unchanged.
                InputSource is = entityResolver.resolveEntity(null, rootns);
                if (is != null) {
                    thesources.add(new SAXSource(is));
                }
            } catch (Exception ex) {
            }
        }

        final boolean useLocationHints = (Boolean) options.get(ValidateWithXMLSchemaStep.OptionUseLocationHints);
        if (useLocationHints) {
            final ModelNode theRoot = xmlDoc.getFirstChildElement();
            if (theRoot != null) {
                final ModelNode schemaLocation = theRoot.getAttribute(SCHEMA_LOCATION);
                if (schemaLocation != null) {
                    // Only a value that splits on single spaces into exactly two parts is used, as
                    // one namespace and location pair. "urn:a a.xsd" gives the location "a.xsd",
                    // while extra spaces or several pairs cause the hint to be ignored.
                    final String parts[] = schemaLocation.getStringValue().split(" ");
                    if (parts.length == 2) {
                        // Relative schema locations are resolved against the document's base URI
                        try {
                            boolean absolutize = false;
                            // A relative hint on a document without a base URI is not added; a
                            // malformed URI throws and is swallowed by the catch below.
                            if (!(new URI(parts[1]).isAbsolute())) {
                                if (xmlDoc.getBaseURI() != null) {
                                    absolutize = true;
                                }
                            }
                            // Absolute hints, and relative hints on a document with a base URI,
                            // are added here. For example, base "file:/d/doc.xml" and "s/a.xsd"
                            // give "file:/d/s/a.xsd".
                            if (absolutize || new URI(parts[1]).isAbsolute()) {
                                InputSource is = entityResolver.resolveEntity(null, absolutize ? xmlDoc.getBaseURI().getAsURI().resolve(parts[1]).toASCIIString() : parts[1]);
                                if (is != null) {
                                    thesources.add(new SAXSource(is));
                                }
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        Schema schema = null;
        XS_AnyURI PrimaryURIForSchema = null;
        //Organize sources
        try {
            if (thesources.size() != 0) {
                // The possibly-null class name is passed on, so makeSchema falls back to the
                // default factory lookup exactly when getSchemaFactoryClass was used.
                schema = makeSchema(theValidatorClassName, selectedVersion, resolver, thesources.toArray(new Source[0]));
                if (schemaDocs.size() != 0) {
                    // Only the first supplied schema document names the schema in the report; when
                    // the sources come only from the namespace lookup or a hint, this stays null.
                    PrimaryURIForSchema = schemaDocs.get(0).getBaseURI();
                }
            } else {
                // With no sources at all, the JAXP no-argument schema is built, which takes its
                // schemas from the hints in the instance document itself.
                schema = makeSchema(theValidatorClassName, selectedVersion, resolver, new Source[0]);
            }
        } catch (SAXParseException saxPE) {
            String trailer = "";
            if (saxPE.getSystemId() != null) {
                trailer = " in: " + saxPE.getSystemId() + " at " + saxPE.getLineNumber() + "/" + saxPE.getColumnNumber();
            }
            throw new Exception("Schema not valid: " + saxPE.getMessage() + trailer);
        } catch (SAXException saxE) {
            throw new Exception("Schema not valid: " + saxE.getMessage());
        }


        Validator theValidator = schema.newValidator();
        theValidator.setErrorHandler(errorHandler);

        // The factory held this same resolver while compiling with imports enabled. From here on,
        // for the validator, imports are loaded only if location hints are allowed; otherwise
        // namespaced requests get an empty stub schema.
        resolver.doImport(useLocationHints);
        theValidator.setResourceResolver(resolver);

        // Now set SAXON feature's
        Map theParameters = (Map) options.get(AtomicXProcStep.Option_Parameters);
        if (theParameters == null) {
            theParameters = Map.EmptyMap;
        }

        if (isSaxon) {
            // Copies each feature parameter onto the validator. A key {feature namespace}foo with
            // value "true" sets the property ".../feature/foo" to "true"; keys that are not
            // QNames, keys in other namespaces and empty values are skipped.
            for (XdmItem key : theParameters.keys()) {
                if (key instanceof XS_QName) {
                    QName theQName = ((XS_QName) key).getValue();
                    if (SaxonFeatureNamespace.equals(theQName.getNamespaceURI())) {
                        final XdmSequence theValue = theParameters.get((XS_QName) key);
                        if (!theValue.isEmpty()) {
                            theValidator.setProperty(SaxonFeatureNamespace + "/" + theQName.getLocalPart(), theValue.first().getStringValue());
                        }
                    }
                }
            }
        }

        // Opens a report entry with the document URI, the primary schema URI, the grammar
        // namespace and the factory class name; it is closed after validation.
        theReport.newValidationReport(xmlDoc.getBaseURI(), PrimaryURIForSchema, ValidateWithXMLSchemaStep.XMLSchemaNamespace, usedValidatorClassName);
        Source theDoc = xmlDoc.asSource();
        if (theDoc instanceof NodeModelSource) {
            // Set the location of the original document.
            errorHandler.setLocator(((NodeModelSource) theDoc).getLocator());
        }
        theValidator.validate(theDoc, nestedReceiver);
        theReport.endValidationReport();

        // The handler's verdict counts only when failing on invalid input was requested; otherwise
        // problems are reported but the call returns true.
        if (failIfFailIfInvalid) {
            return errorHandler.wasSuccessfull();
        } else {
            return true;
        }

    }

    /**
     * This returns the name of the factory class that will be used for
     * schema validation. This method exist to determine at runtime wether
     * a request should be routed to e.g. the Saxon validator, instead of using
     * the default validator.
     *
     * This is a hack and should be re-factored.
     */
    private synchronized String getSchemaFactoryClass(String version) {
        // Obtain a schema factory
        SchemaFactory factory = null;

        // Obtain a factory here to retrieve the class for "Software Detection"
        try {
            // Only "1.1" tries the 1.1 factory. Any exception is swallowed, and a failure at this
            // point makes the method return "No schema factory".
            if (version.equals("1.1")) {
                try {
                    factory = SchemaFactory.newInstance("http://www.w3.org/XML/XMLSchema/v1.1");
                } catch (Exception uoe) {
                }
            }
        } catch (Exception ex) {
            //Unable to obtain a XML schema validation 1.1 engine
        } catch (Error err) {
            //Looks like there is an error instantiating the class
        }

        // Only "" and "1.0" reach the 1.0 factory, so any other version string, and a failed
        // "1.1", yield the marker string instead of a class name.
        if (factory == null) {
            if ("".equals(version) || "1.0".equals(version)) {
                factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            } else {
                factory = null;
            }
        }

        if (factory == null) {
            return "No schema factory";
        }
        // The canonical class name is compared by prefix in validate and written into the report.
        return factory.getClass().getCanonicalName();
    }
    
    /**
     * Builds the compiled schema. The version picks the schema language, and a non-null class name
     * forces that implementation through this class's class loader; the resolver is installed
     * before compilation so includes and imports go through it.
     */
    private synchronized Schema makeSchema(String validatorClassName, String version, MyResolver theResolver, Source[] sources) throws Exception {
        // Obtain a schema factory
        SchemaFactory factory = null;

        try {
            // A failed 1.1 factory only prints a stack trace; factory stays null and the version
            // check below then throws "Unsupported version".
            if (version.equals("1.1")) {
                if (validatorClassName == null) {
                    factory = SchemaFactory.newInstance("http://www.w3.org/XML/XMLSchema/v1.1");
                } else {
                    factory = SchemaFactory.newInstance("http://www.w3.org/XML/XMLSchema/v1.1", validatorClassName, this.getClass().getClassLoader());
                }
            }
        } catch (Exception ex) {
            // Unable to obtain a XML schema validation 1.1 engine
            ex.printStackTrace();
        } catch (Error err) {
            // Looks like there is an error instantiating the class
            err.printStackTrace();
        }

        String errorMessage = "";
        if (factory == null) {
            if ("".equals(version) || "1.0".equals(version)) {
                try {
                    if (validatorClassName == null) {
                        factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                    } else {
                        factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema", validatorClassName, this.getClass().getClassLoader());
                    }
                } catch (Exception e) {
                    // Keeps the cause for the final message, for example "no
                    // factory[IllegalArgumentException]".
                    errorMessage = e.getMessage() + "[" + e.getClass().getSimpleName() + "]";
                }
            } else {
                throw new Exception("Unsupported version");
            }
        }


        if (factory == null) {
            throw new Exception("Unable to initialize XML schema factory. Unable to initialize factory. " + errorMessage);
        }

        // Must precede newSchema so that schema includes and imports are loaded through the XProc
        // context.
        factory.setResourceResolver(theResolver);

        if (sources.length != 0) {
            return factory.newSchema(sources);
        } else {
            return factory.newSchema();
        }
    }

    /**
     * Collects validator callbacks into the report and remembers whether any error or fatal error
     * was kept; warnings never make the validation fail.
     */
    private class MyErrorHandler implements ErrorHandler {

        private boolean hasError = false;
        private boolean strictMode = true;
        private final ValidationReport theReport;
        /**
         * Starts as an empty locator so node paths can be asked for even when the document source
         * supplies none.
         */
        private EnhancedLocator theLocator = new EnhancedLocator();

        public MyErrorHandler(ValidationReport reporter, boolean StrictMode) {
            theReport = reporter;
            strictMode = StrictMode;
        }

        public void setLocator(EnhancedLocator loc) {
            // A null locator keeps the default instead of replacing it.
            if (loc != null) {
                theLocator = loc;
            }
        }

        public void warning(SAXParseException exception) throws SAXException {
            theReport.report(ValidationReport.ReportType.Warning, exception, null, theLocator.getNodePath());
        }

        public void error(SAXParseException exception) throws SAXException {
            // In non-strict mode, messages about missing declarations (containing "declaration
            // available", "Cannot find the declaration" or "cvc-elt.1") are neither reported nor
            // counted, so lax validation can succeed.
            if (((exception.getMessage().contains("declaration available")
                    || exception.getMessage().contains("Cannot find the declaration")
                    || exception.getMessage().contains("cvc-elt.1"))
                    && !strictMode)) {
                // do nothing
            } else {
                theReport.report(ValidationReport.ReportType.Error, exception, null, theLocator.getNodePath());
                hasError = true;
            }
        }

        public void fatalError(SAXParseException exception) throws SAXException {
            // Fatal errors are always reported and always fail, whatever the mode.
            theReport.report(ValidationReport.ReportType.Fatal_Error, exception, null, theLocator.getNodePath());
            hasError = true;
        }

        public boolean wasSuccessfull() {
            return !hasError;
        }
    }

    /**
     * Answers schema resource requests from both the schema factory and the validator; the
     * doImport switch is read on every call.
     */
    private class MyResolver implements LSResourceResolver {

        private boolean doImport = true;
        private final DynamicXProcContext theContext;
        private final MoPLLocator theLocation;

        public MyResolver(DynamicXProcContext currentContext, MoPLLocator location) {
            theContext = currentContext;
            theLocation = location;
        }

        public void doImport(boolean imports) {
            doImport = imports;
        }

        public LSInput resolveResource(
                String type,
                String namespaceURI,
                String publicId,
                String systemId,
                String baseURI) {

            // With imports off, a namespaced request gets an empty xs:schema carrying that target
            // namespace, which satisfies the import without loading anything. A request with no
            // namespace gets an input with no content at all.
            if (!doImport) {
                if (namespaceURI != null) {
                    return new LSInputImpl(
                            "<xs:schema"
                            + " xmlns:xs='http://www.w3.org/2001/XMLSchema'"
                            + " targetNamespace='" + namespaceURI + "'"
                            + " />",
                            baseURI);
                } else {
                    return new LSInputImpl(null);
                }
            }

            try {

                URI theURI = null;
                if (systemId != null) {
                    theURI = new URI(systemId);
                }

                // With no systemId the resolver returns null and leaves resolution to the parser's
                // defaults.
                if (theURI == null) {
                    return null;
                }

                if (!(theURI.isAbsolute())) {
                    if (baseURI != null) {
                        // A relative system id is resolved against the requesting schema's base
                        // URI; with no base URI it is passed on relative.
                        theURI = new URI(baseURI).resolve(theURI);
                    }
                }



                // Loads the resource as XML through the XProc context in the XML Schema URI space,
                // so the pipeline's own document loading and mappings apply.
                XProcDocument includedResource = theContext.loadDocument(
                        new XS_AnyURI(theURI),
                        null,
                        "application/xml",
                        null,
                        Map.EmptyMap,
                        Map.EmptyMap,
                        false,
                        theLocation,
                        MorganaPKG.UriSpaces.XMLSCHEMA);

                // Now we need to return a LSInputImpl

                return new LSInputImpl(includedResource);
            } catch (Exception ex) {
                // unable to load document. Validation will continue anyway.
            }

            // A null return here covers any load failure, and the parser then handles the resource
            // itself.
            return null;
        }
    }

    /**
     * Read-only LSInput over either a loaded document or a literal schema string; every setter
     * ignores its argument.
     */
    private class LSInputImpl implements LSInput {

        private final XProcDocument document;
        private final String baseURI;
        private final String schema;

        public LSInputImpl(XProcDocument theDocument) {
            document = theDocument;
            if (document != null) {
                // The system id reported to the parser is this document's base URI, so relative
                // references inside it resolve from its own location.
                baseURI = document.getBaseURI().getStringValue();
            } else {
                baseURI = null;
            }
            schema = null;
        }

        public LSInputImpl(String fakeInputDocument, String baseURIString) {
            document = null;
            baseURI = baseURIString;
            schema = fakeInputDocument;
        }

        public String getBaseURI() {
            return baseURI;
        }

        public InputStream getByteStream() {
            return null;
        }

        public boolean getCertifiedText() {
            return false;
        }

        public Reader getCharacterStream() {
            // The no-namespace stub built without a document or string ends up here and returns
            // null, giving the parser no character content.
            if (document == null) {
                if (schema != null) {
                    return new StringReader(schema);
                }
                return null;
            }
            try {
                // Serializes again on every call; a serialization failure gives null instead of an
                // exception.
                return new StringReader(document.serialize(SerializerOptions.DEFAULT_VALUES));
            } catch (Exception ex) {
                return null;
            }
        }

        public String getEncoding() {
            // Always claims UTF-8, although content is offered only as characters through
            // getCharacterStream.
            return "UTF-8";
        }

        public String getPublicId() {
            return null;
        }

        public String getStringData() {
            return null;
        }

        public String getSystemId() {
            // Mirrors the base URI, so both values are null for the stub without a namespace.
            return getBaseURI();
        }

        public void setBaseURI(String string) {
        }

        public void setByteStream(InputStream inputStream) {
        }

        public void setCertifiedText(boolean bln) {
        }

        public void setCharacterStream(Reader reader) {
        }

        public void setEncoding(String string) {
        }

        public void setPublicId(String string) {
        }

        public void setStringData(String string) {
        }

        public void setSystemId(String string) {
        }
    }
}
