/*
 * Implements the XProc http-request step. The constructor declares the ports and options once.
 * Each run of the implementation from getImplementation reads the options, checks the parameters
 * and auth maps, builds headers from the headers option and the properties of a sole source
 * document, and serializes the source documents into request entities. It then sends one request
 * through the dynamic context and tests the response report against the assert expression.
 * Response parts go to the result port and the report map goes to the report port as JSON. A
 * failed check raises a dynamic error through raiseError and ends the run without writing the
 * result or report ports.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.filesystem.XProcHttpException;
import com.dalrovio.morganaxproc3.filesystem.XProcRequest;
import com.dalrovio.morganaxproc3.filesystem.XProcResponse;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.Serialization;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException.DynamicErrors;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The signature is fixed at construction. Each call to getImplementation returns a new
 * implementation object, and every one of them reads the same theSignature.
 */
public class HttpRequestStep extends AtomicXProcStep {

    /**
     * Filled in by the constructor and returned by getSignature. run also takes its type when it
     * builds each dynamic error.
     */
    private final StepSignature theSignature = new StepSignature();
    /**
     * Package-private step type name. The constructor gives it to the signature through setType.
     */
    final static QName theStepName = new QName("http://www.w3.org/ns/xproc", "http-request");
    // ports
    private final static String ReportPort = "report";
    // options
    private final static QName Option_href = new QName("href");
    /**
     * Option names are in no namespace. run looks each one up through getOptionValue or
     * getOptionValues, so a rename here must match the declarations in the constructor.
     */
    private final static QName Option_method = new QName("method");
    private final static QName Option_serialization = new QName("serialization");
    private final static QName Option_headers = new QName("headers");
    private final static QName Option_auth = new QName("auth");
    private final static QName Option_parameters = new QName("parameters");
    private final static QName Option_assert = new QName("assert");
    // parameters
    public final static XS_QName Parameter_override_content_type = new XS_QName(new QName("override-content-type"));
    /**
     * These keys are XS_QName values because the parameters option is declared as a QName-keyed
     * map. The contains and get calls in run and checkParameters only find an entry whose key
     * equals one of these values.
     */
    public final static XS_QName Parameter_http_version = new XS_QName(new QName("http-version"));
    public final static XS_QName Parameter_accept_multipart = new XS_QName(new QName("accept-multipart"));
    public final static XS_QName Parameter_override_content_encoding = new XS_QName(new QName("override-content-encoding"));
    public final static XS_QName Parameter_permit_expired_ssl_certificate = new XS_QName(new QName("permit-expired-ssl-certificate"));
    public final static XS_QName Parameter_permit_untrusted_ssl_certificate = new XS_QName(new QName("permit-untrusted-ssl-certificate"));
    public final static XS_QName Parameter_follow_redirect = new XS_QName(new QName("follow-redirect"));
    public final static XS_QName Parameter_timeout = new XS_QName(new QName("timeout"));
    public final static XS_QName Parameter_fail_on_timeout = new XS_QName(new QName("fail-on-timeout"));
    public final static XS_QName Parameter_status_only = new XS_QName(new QName("status-only"));
    public final static XS_QName Parameter_suppress_cookies = new XS_QName(new QName("suppress-cookies"));
    public final static XS_QName Parameter_send_body_anyway = new XS_QName(new QName("send-body-anyway"));
    /**
     * This is the only parameter key in a non-empty namespace. run reads it as a whole number of
     * seconds to wait before sending.
     */
    public final static XS_QName Parameter_pause_before_request = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "pause-before-request"));
    // auth configuration
    final private static XS_String Auth_username = new XS_String("username");
    /**
     * Auth keys are xs:string values, matching the xs:string key type declared for the auth option
     * in the constructor.
     */
    final private static XS_String Auth_password = new XS_String("password");
    final private static XS_String Auth_auth_method = new XS_String("auth-method");
    final private static XS_String Auth_send_authorization = new XS_String("send-authorization");
    // Defaults
    final private static XS_String Default_method = new XS_String("GET");
    /**
     * The default assertion passes when the report's status-code is below 400. An assert value
     * that is empty or only whitespace turns the assertion off, because run then leaves
     * assertSelector null.
     */
    final private static XS_String Default_assert = new XS_String(".?status-code lt 400");

    /**
     * Declares one input port, source, and two output ports. The report port accepts only the JSON
     * media type. The options declared here are the ones run later reads by the same QNames.
     */
    HttpRequestStep() {
        theSignature.setType(theStepName);
        theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.Any_Mediatype));
        theSignature.addOutputPort(new PortDeclaration("result", true, true, MediatypeChecker.Any_Mediatype));
        theSignature.addOutputPort(new PortDeclaration(ReportPort, false, false, MediatypeChecker.JSON_Mediatype));

        theSignature.addDynamicOption(new OptionDeclaration(Option_href, true, SequenceType.ANYURI_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_method, false, SequenceType.STRING_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(Option_serialization, false, XProcCompiler.Optional_QNameMap));
        // The headers option is an optional map from xs:string to exactly one xs:string, so each
        // header name carries a single value. For example, a map with key 'Accept' and value
        // 'text/plain'.
        theSignature.addDynamicOption(new OptionDeclaration(Option_headers, false,
                SequenceType.makeSequenceType(new MapType(AtomicType.makeAtomicType(XS_String.class), SequenceType.STRING_ONE),
                        SequenceType.OccurrenceIndicator.ZERO_OR_ONE)));
        // The auth option allows one or more items of any type per key. The narrower type of each
        // entry is enforced later in run by checkAuth, so a type mismatch there gives XC0123
        // instead of a failure at option binding.
        theSignature.addDynamicOption(new OptionDeclaration(Option_auth, false,
                SequenceType.makeSequenceType(new MapType(AtomicType.makeAtomicType(XS_String.class),
                        SequenceType.makeSequenceType(AnItem.AnItem, SequenceType.OccurrenceIndicator.ONE_OR_MORE)),
                        SequenceType.OccurrenceIndicator.ZERO_OR_ONE)));
        theSignature.addDynamicOption(new OptionDeclaration(Option_parameters, false, XProcCompiler.Optional_QNameMap));
        // The assert option must be exactly one string. When it is absent, run falls back to
        // Default_assert.
        theSignature.addDynamicOption(new OptionDeclaration(Option_assert, false, SequenceType.STRING_ONE));
    }

    /**
     * Compares without regard to case against the two accepted schemes. For example, 'basic' and
     * 'Digest' give true, while 'bearer' gives false. run calls it only when the auth map holds an
     * auth-method entry, so the argument comes from that entry's string value.
     */
    public static boolean authMethodSupported(String auth_method) {
        if (auth_method.toUpperCase().equals("DIGEST") || auth_method.toUpperCase().equals("BASIC")) {
            return true;
        }
        return false;
    }

    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    /**
     * Checked exception thrown by checkParameters. run turns it into an XD0030 error carrying the
     * exception's message.
     */
    class NotImplementedException extends Exception {

        private static final long serialVersionUID = 1L;

        public NotImplementedException(String message) {
            super(message);
        }
    }

    /**
     * Blocks the calling thread for the given whole number of seconds. For example, 3 sleeps 3000
     * milliseconds. Any exception raised during the sleep is caught here and ends the wait without
     * reaching the caller.
     */
    private void waitForRequest(long seconds) {
      try {
          Thread.sleep(seconds*1000);
      } catch (Exception e) {}
    }
    
    @Override
    public AtomicXProcStepImplementation getImplementation() {
        // Each call builds a fresh anonymous implementation. Its run method performs one full
        // request cycle using only local variables and the controller, so nothing is carried from
        // one run to the next.
        return new AtomicXProcStepImplementation() {

            @Override
            public void run(final MessageSupplier controller) throws SuspendExecution {
                // The node model is used later to build the response documents and the JSON report
                // document.
                NodeModel nm = getNodeModel(controller);
                DynamicXProcContext xProcContext = getDynamicContext(controller);
                // All documents on the source port, possibly none. Their count matters later.
                // Exactly one document lets its properties add headers, and more than one requires
                // a multipart content type.
                List<XProcDocument> source = getXProcDocuments(controller, "source");
                // options
                XS_AnyURI href = getAbsoluteURI(controller, Option_href);
                // get the assert
                XPathSelector assertSelector = null;
                // getOptionValue supplies Default_assert when the option is absent. Trimming makes
                // an expression of only spaces count as empty, which skips both assertion checks
                // later in run.
                String assertExpression = getOptionValue(controller, Option_assert, Default_assert).getStringValue();
                if (assertExpression.trim().length() != 0) {
                    try {
                        // The expression is compiled once per run, before any parameter check or
                        // network activity. A syntax error is therefore reported as XD0030 without
                        // sending anything.
                        assertSelector = getXPathEngine(controller).compile(assertExpression,
                                getStaticContext(controller).getOptionsBaseURI(Option_assert),
                                null,
                                null,
                                new NamespaceResolver() {

                            public String getNamespaceForPrefix(String prefix) {
                                return getStaticContext(controller).getNamespaceContext(Option_assert).getNamespaceURI(prefix);
                            }
                        });
                    } catch (XPathException xe) {
                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(),
                                getStepName(controller), getLocator(controller), "Error in match XPath expression '" +
                                assertExpression + "': " + xe.getMessage(), getDynamicContext(controller).getNodeModel()));
                        return;
                    }
                }

                // When the parameters option is absent, getMap gives the empty map. Every contains
                // test on parameters below then yields false, and checkParameters passes.
                Map parameters = getMap(getOptionValues(controller, Option_parameters));
                try {
                    // Validation runs before the pause and before the request, so a bad parameter
                    // fails without delay. Type or range problems arrive as
                    // IllegalArgumentException and become XC0124. XPath failures and the
                    // NotImplementedException case become XD0030.
                    checkParameters(parameters);
                } catch (IllegalArgumentException iae) {
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0124, theSignature.getType(), getStepName(controller),
                            getLocator(controller), iae.getMessage(), getDynamicContext(controller).getNodeModel()));
                    return;
                } catch (XPathException xpe) {
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
                            getLocator(controller), xpe.getMessage(), getDynamicContext(controller).getNodeModel()));
                    return;
                } catch (NotImplementedException nie) {
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
                            getLocator(controller), nie.getMessage(), getDynamicContext(controller).getNodeModel()));
                    return;
                }
                                
                // The pause happens only when the first item is an xs:integer above zero.
                // checkParameters has already rejected negative values, and zero means no wait.
                // For example, a value of 2 delays the request by two seconds.
                if (parameters.contains(Parameter_pause_before_request)) {
                    XdmSequence parameter = parameters.get(Parameter_pause_before_request);
                    if (!parameter.isEmpty()) {
                        XdmItem it = parameter.first();
                        if (it instanceof XS_Integer) {
                            long toWait = ((XS_Integer)it).getValue().longValue();
                            if (toWait > 0){
                                // This blocks the thread running this step for the whole pause,
                                // after all parameter checks and before the auth map is even read.
                                waitForRequest(toWait);
                            }
                        }
                    }
                }
                
                
                // An absent auth option becomes the empty map. setAuthentications then passes
                // empty credentials and false.
                Map authMap = getMap(getOptionValues(controller, Option_auth));
                try {
                    // A wrong entry type, such as a username that is not a single xs:string,
                    // becomes XC0123. This check comes before the presence and scheme checks
                    // below.
                    checkAuth(authMap);
                } catch (IllegalArgumentException iae) {
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0123, theSignature.getType(), getStepName(controller),
                            getLocator(controller), iae.getMessage(), getDynamicContext(controller).getNodeModel()));
                    return;
                } catch (XPathException xpe) {
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
                            getLocator(controller), xpe.getMessage(), getDynamicContext(controller).getNodeModel()));
                    return;
                }
                // A username or password without an auth-method is refused with XC0003. For
                // example, a map holding only username fails here. A map holding only
                // send-authorization passes.
                if ((authMap.contains(Auth_username) || authMap.contains(Auth_password)) && !(authMap.contains(Auth_auth_method))) {
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0003, theSignature.getType(), getStepName(controller),
                            getLocator(controller), "If you specify 'username' or 'password' in map 'auth' you have to specifiy 'auth-method' too.", getDynamicContext(controller).getNodeModel()));
                    return;
                }
                // Only values that authMethodSupported accepts get past this check. For example,
                // auth-method 'bearer' raises XC0003 and quotes that value in the message.
                if (authMap.contains(Auth_auth_method) && !authMethodSupported(authMap.get(Auth_auth_method).getStringValue())) {
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0003, theSignature.getType(), getStepName(controller),
                            getLocator(controller), "Authentication method '" + authMap.get(Auth_auth_method).getStringValue() + "' is not supported.", getDynamicContext(controller).getNodeModel()));
                    return;
                }
                // The serialization option map is merged per document later in
                // makeSerializationMap. There the document's own serialization property wins on
                // shared keys.
                Map serialization = getMap(getOptionValues(controller, Option_serialization));
                // The method defaults to GET and is upper-cased. 'post' and 'POST' therefore
                // behave the same in isEntityRequest and in the request object.
                String method = getOptionValue(controller, Option_method, Default_method).getStringValue().toUpperCase();
                // Declared outside the try block so that each catch handler can release a response
                // that has already been received.
                XProcResponse response = null;
                try {
                    // headers
                    Map headers = makeHeaders(source, getMap(getOptionValues(controller, Option_headers)));
                    // The lookup ignores case, so 'Content-Type' and 'content-type' are found
                    // alike. A null result means no content-type header was given or derived.
                    String ctHeader = getHttpHeader(headers, XProcCompiler.ContentTypeKey.getStringValue());
                    // A malformed media type in the content-type header is rejected with XD0079
                    // before anything is serialized.
                    if (ctHeader != null && !MediatypeChecker.checkMediatype(ctHeader)) {
                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0079, theSignature.getType(), getStepName(controller),
                                getLocator(controller), "Value for header 'content-type' is not correct: " + ctHeader, getDynamicContext(controller).getNodeModel()));
                        return;
                    }
                    // override-content-type is checked here, before the request, although it only
                    // affects how the response is interpreted later. A malformed value therefore
                    // fails without network traffic.
                    if (parameters.contains(Parameter_override_content_type)) {
                        String enteredCT = parameters.get(Parameter_override_content_type).getStringValue();
                        if (!MediatypeChecker.checkMediatype(enteredCT)) {
                            raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0079, theSignature.getType(), getStepName(controller),
                                    getLocator(controller), "Value for parameters entry 'override-content-type' is not correct: " + enteredCT, getDynamicContext(controller).getNodeModel()));
                            return;
                        }
                    }
                    // If more than one document appears on port source, the Content-Type must be multipart [err:XC0133].
                    if (ctHeader != null && source.size() > 1 && !ctHeader.startsWith("multipart/")) {
                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0133, theSignature.getType(), getStepName(controller),
                                getLocator(controller), "If more than one document appears on port source, header 'Content-Type' must be multipart, but is '" + ctHeader + "'.", getDynamicContext(controller).getNodeModel()));
                        return;
                    }                   
                    
                    
                    
                    
                    // ... otherwise content-type is multipart/mixed
                    if (ctHeader == null && source.size() > 1) {
                        ctHeader = "multipart/mixed";
                        headers = new Map(headers, new XS_String("content-type"), new XS_String("multipart/mixed"));
                    }
                    // A multipart content type must carry a valid "boundary" parameter.
                    if (ctHeader != null && ctHeader.startsWith("multipart/")) {
                        if (!hasValidBoundary(ctHeader)) {
                            raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0203, theSignature.getType(),
                                    getStepName(controller), getLocator(controller), "Value of boundary is not valid: '"
                                    + ctHeader + "'.", getDynamicContext(controller).getNodeModel()));
                            return;
                        }
                    }
                    // The transfer-encoding header MUST be one of the legal values or an error is raised [err:XC0131].
                    String transfertype = getHttpHeader(headers, "transfer-encoding");
                    if (transfertype != null && !transfertype.equals("chunked") && //
                            !transfertype.equals("compress") && !transfertype.equals("deflate") && //
                            !transfertype.equals("gzip") && !transfertype.equals("identity")) {
                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0131, theSignature.getType(), getStepName(controller),
                                getLocator(controller), "Value for header 'transfer-encoding' is not correct: " + transfertype, getDynamicContext(controller).getNodeModel()));
                        return;
                    }
                    // The third argument is true when the content type begins with 'multipart',
                    // which includes the multipart/mixed value set above.
                    XProcRequest request = new XProcRequest(href, method, ctHeader != null && ctHeader.startsWith("multipart"));
                    request.setHeaders(headers);
                    // Always called, even when no auth was given. In that case empty strings and
                    // false are handed to setCredentials.
                    setAuthentications(request, authMap);
                    //Only allow entity if POST or PUT, or send-body-anyway is true  
                    if ((!isEntityRequest(method))) {
                        if (source.size() == 0) {
                            ;
                        } else if (!parameters.contains(Parameter_send_body_anyway) || parameters.get(Parameter_send_body_anyway) != XS_Boolean.TRUE) {
                            ;
                        } else {
                            for (XProcDocument doc : source) {
                                if (doc instanceof BinaryDocument) {
                                    // A binary document is sent as its raw bytes with no encoding.
                                    // Every other kind of document is serialized first, using the
                                    // merged serialization settings.
                                    request.addEntity(((BinaryDocument) doc).getContentAsBytes(), doc.getContentType(), null, doc.getProperties());
                                } else {
                                    // The settings come from the document's serialization property
                                    // merged with the option map. Keys are rewritten to xs:string
                                    // so that the 'encoding' lookup below can find them.
                                    Map serializationProperties = makeSerializationMap(doc, serialization);

                                    // When the merged settings name an encoding, it is passed to
                                    // addEntity together with the serialized bytes. Otherwise null
                                    // is passed.
                                    String encoding = null;
                                    XS_String EncConstant = new XS_String("encoding");
                                    if (serializationProperties.contains(EncConstant)) {
                                        encoding = serializationProperties.get(EncConstant).getStringValue();
                                    }
                                    String contentType = doc.getContentType();
                                    request.addEntity(makeEntity(doc, serializationProperties, xProcContext), contentType, encoding, doc.getProperties());
                                }
                            }
                        }
                    } else {
                        // For POST and PUT, every source document is added in source order,
                        // handled the same way as in the send-body-anyway branch.
                        for (XProcDocument doc : source) {
                            if (doc instanceof BinaryDocument) {
                                request.addEntity(((BinaryDocument) doc).getContentAsBytes(), doc.getContentType(), null, doc.getProperties());
                            } else {
                                Map serializationProperties = makeSerializationMap(doc, serialization);

                                String encoding = null;
                                XS_String EncConstant = new XS_String("encoding");
                                if (serializationProperties.contains(EncConstant)) {
                                    encoding = serializationProperties.get(EncConstant).getStringValue();
                                }
                                String contentType = doc.getContentType();
                                request.addEntity(makeEntity(doc, serializationProperties, xProcContext), contentType, encoding, doc.getProperties());
                            }
                        }
                    }
                    // An XProcHttpException from this call, or from any other call in this try
                    // block, is sorted by its error kind in the first catch below.
                    response = xProcContext.doHttpRequest(request, parameters, 0);
                    // A 408 status becomes XC0078 only when fail-on-timeout is true. Otherwise a
                    // 408 response goes on to the assertion like any other status.
                    if (response.getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT && parameters.contains(Parameter_fail_on_timeout) && parameters.get(Parameter_fail_on_timeout) == XS_Boolean.TRUE) {
                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0078, theSignature.getType(), getStepName(controller),
                                getLocator(controller), "Connection timeout.", getDynamicContext(controller).getNodeModel()));
                        return;
                    }
                    // evaluate assert
                    if (assertSelector != null) {
                        // The report map is passed as the first argument to select, so the default
                        // expression reads status-code from it. With a 404 status, for example,
                        // '404 lt 400' is false.
                        XdmSequence result = assertSelector.select(response.getReport(), null);
                        // The step fails only on an explicit false. An empty or other result lets
                        // it continue. The response's resources are released before raising the
                        // error, because the run returns right after.
                        if (result.first() == XS_Boolean.FALSE) {
                            response.releaseResources();
                            // The JSON report is cast to an XML document so that its document node
                            // can be attached to the XC0126 error as the response transcript.
                            XProcDocument responseContent = JSONDocument.makeJSONDocument("application/json", xProcContext.getNodeModel(), Map.EmptyMap, response.getReport()).cast(xProcContext, new XS_String("application/xml"), Map.EmptyMap);
                            raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0126, theSignature.getType(), getStepName(controller), getLocator(controller),
                                    "Assert expression '" + assertExpression + "' evaluates to false(). See response transcript below:", responseContent.getDocumentNode()));
                            return;
                        }
                    }
                    // we have a multipart response but param accept-multipart was set to false
                    // [err:XC0125]dynamic error
                    if (response.isMultipart() && parameters.contains(Parameter_accept_multipart) && parameters.get(Parameter_accept_multipart).first() == XS_Boolean.FALSE) {
                        response.releaseResources();
                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0125, theSignature.getType(), getStepName(controller), getLocator(controller),
                                "Multipart reponse detected, but parameter 'multi-part' set to false.", getDynamicContext(controller).getNodeModel()));
                        return;
                    }
                    // collect the response documents
                    List<XProcDocument> responseList = new ArrayList<XProcDocument>();
                    // With status-only true, no documents are built and result receives an empty
                    // list. The report is still written.
                    if (!parameters.contains(Parameter_status_only) || parameters.get(Parameter_status_only).first() == XS_Boolean.FALSE) {
                        List<Map> propertyList = response.getPartProperties();
                        List<XProcFilesystem.ResourceDescriptor> result = response.getResult();
                        for (int ix = 0; ix < result.size(); ix++) {
                            XProcFilesystem.ResourceDescriptor descr = result.get(ix);
                            Map properties = Map.EmptyMap;
                            // A single part gets empty properties. When there are several parts,
                            // each one takes the entry with the same index from propertyList, so
                            // that list must have at least as many entries as result.
                            if (result.size() != 1) {
                                properties = propertyList.get(ix);
                            }
                            String contentType = descr.getContentType();
                            // override-content-type applies only to a non-multipart response. For
                            // example, a text/plain body with an override of 'application/json' is
                            // passed to makeXProcDocument as application/json, while the parts of
                            // a multipart response keep their own types.
                            if (!response.isMultipart() && parameters.contains(Parameter_override_content_type)) {
                                contentType = parameters.get(Parameter_override_content_type).getStringValue();
                            }
                            XProcDocument output = XProcDocument.makeXProcDocument(nm,
                                    null, contentType, descr.getURI(), null, properties, Map.EmptyMap,
                                    descr, getLocator(controller), false);
                            responseList.add(output);
                            // Each descriptor is closed right after its document is built.
                            // releaseResources then frees the response as a whole, and the report
                            // is still read from the response afterwards.
                            descr.close();
                        }
                    }
                    response.releaseResources();
                    // Both outputs are written only after every document was built without
                    // exception. A failure part way through therefore leaves both ports unwritten.
                    putXProcDocuments(controller, "result", responseList);
                    putXProcDocument(controller, ReportPort, JSONDocument.makeJSONDocument("application/json", Map.EmptyMap,
                            nm, response.getReport()));

                } catch (XProcHttpException xhe) {
                    // Each error kind the switch names maps to its own XC code, and the default
                    // case maps any other kind to XD0030. Only Connection_Timeout can still
                    // produce outputs.
                    switch (xhe.getError()) {
                        case Scheme_Not_Supported:
                            raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0128, theSignature.getType(),
                                    getStepName(controller), getLocator(controller), xhe.getMessage(),
                                    getDynamicContext(controller).getNodeModel()));
                            break;

                        case Method_Not_Supported:
                            raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0122, theSignature.getType(),
                                    getStepName(controller), getLocator(controller), xhe.getMessage(),
                                    getDynamicContext(controller).getNodeModel()));
                            break;

                        case Header_Used_Twiced:
                            raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0127, theSignature.getType(),
                                    getStepName(controller), getLocator(controller), xhe.getMessage(),
                                    getDynamicContext(controller).getNodeModel()));
                            break;

                        case Connection_Timeout:
                            try {
                                // Builds a report holding only status-code 408, so that the
                                // assertion and the report port see the same status a server
                                // timeout response would give.
                                Map map = new Map(XProcResponse.statusCode, XS_Integer.makeXS_Integer(HttpURLConnection.HTTP_CLIENT_TIMEOUT));
                                if (parameters.contains(Parameter_fail_on_timeout) && parameters.get(Parameter_fail_on_timeout) == XS_Boolean.TRUE) {
                                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0078, theSignature.getType(),
                                            getStepName(controller), getLocator(controller), xhe.getMessage(),
                                            getDynamicContext(controller).getNodeModel()));
                                    return;
                                }

                                // With the default assert, '408 lt 400' is false, so a connection
                                // timeout ends in XC0126 unless the assert option is changed or
                                // left empty.
                                if (assertSelector != null) {
                                    XdmSequence result = assertSelector.select(map, null);
                                    if (result.first() == XS_Boolean.FALSE) {
                                        // raise an error 
                                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0126, theSignature.getType(), getStepName(controller), getLocator(controller),
                                                "Assert expression '" + assertExpression + "' evaluates to false().", getDynamicContext(controller).getNodeModel()));
                                        return;
                                    }
                                }
                                // The report written here pairs the 408 status code with an empty
                                // headers map, and result receives an empty list.
                                Map MapWithHeaders = new Map(map, XProcResponse.headersLabel, Map.EmptyMap);
                                putXProcDocuments(controller, "result", new ArrayList<XProcDocument>(0));
                                putXProcDocument(controller, ReportPort, JSONDocument.makeJSONDocument("application/json", Map.EmptyMap, nm, MapWithHeaders));
                            } catch (XPathException ee) {
                                raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(),
                                        getStepName(controller), getLocator(controller), "Unexpected error: " + ee.getMessage(),
                                        getDynamicContext(controller).getNodeModel()));
                            }
                            break;

                        default:
                            raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(),
                                    getStepName(controller), getLocator(controller), "Unexpected error: " + xhe.getMessage(),
                                    getDynamicContext(controller).getNodeModel()));
                    }
                } catch (SAXParseException ex) {
                    // response is null when the failure happened before doHttpRequest returned,
                    // for example while building headers or serializing an entity.
                    if (response != null) {
                        response.releaseResources();
                    }
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0030, theSignature.getType(), getStepName(controller),
                            getLocator(controller), "Cannot make (one) response entity to XML/HTML: Error raised for "
                            + ex.getSystemId() + " at " + ex.getLineNumber() + "/" + ex.getColumnNumber() + ": " + ex.getMessage(),
                            getDynamicContext(controller).getNodeModel()));
                } catch (SAXException ex) {
                    if (response != null) {
                        response.releaseResources();
                    }
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0030, theSignature.getType(), getStepName(controller),
                            getLocator(controller), "Cannot make (one) response entity to XML/HTML: " + ex.getMessage(),
                            getDynamicContext(controller).getNodeModel()));
                } catch (XPathException ex) {
                    if (response != null) {
                        response.releaseResources();
                    }
                    // FOJS0001 is the JSON syntax error code. Here it means a response body could
                    // not be parsed as JSON and becomes XC0030. Any other XPathException becomes
                    // XD0030.
                    if (ex.getExceptionCode() == XPathException.ExceptionCode.FOJS0001) {
                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XC0030, theSignature.getType(), getStepName(controller),
                                getLocator(controller), "Cannot make (one) response entity JSON: " + ex.getMessage(),
                                getDynamicContext(controller).getNodeModel()));
                    } else {
                        raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(),
                                getStepName(controller), getLocator(controller), "Unexpected error: " + ex.getMessage() + " [" + ex.getClass().getName() + "]",
                                getDynamicContext(controller).getNodeModel()));
                    }
                } catch (IllegalArgumentException ex) {
                    if (response != null) {
                        response.releaseResources();
                    }
                    // Every IllegalArgumentException thrown inside the try block lands here and is
                    // reported as an invalid href with XD0064.
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0064, theSignature.getType(), getStepName(controller),
                            getLocator(controller), "Invalid URI '" + href + "': " + ex.getMessage(), getDynamicContext(controller).getNodeModel()));
                } catch (Exception ex) {
                    if (response != null) {
                        response.releaseResources();
                    }
                    raiseError(controller, DynamicXProcError.makeError(DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
                            getLocator(controller), "Unexpected error: " + ex.getMessage() + " [" + ex.getClass().getName() + "]", getDynamicContext(controller).getNodeModel()));
                }
            }
        }; // end Implementation definition
    }

    /**
     * Looks only at the first parameter after the first ';'. 'multipart/mixed' and
     * 'multipart/mixed; charset=x' give true. 'multipart/mixed; boundary=' gives false, and
     * 'multipart/mixed; boundary=--ab' also gives false. 'multipart/mixed; boundary=ab' gives
     * true.
     */
    private boolean hasValidBoundary(String contentType) {
        int semicolonIX = contentType.indexOf(";");
        if (semicolonIX == -1) {
            return true;
        }
        contentType = contentType.substring(semicolonIX + 1);
        contentType = contentType.trim();
        if (!contentType.startsWith("boundary")) {
            return true;
        }
        // Dropping the eight characters of 'boundary' and trimming allows spaces around '='. For
        // example, 'boundary = ab' leaves '= ab', and the value after '=' is ' ab', which passes.
        contentType = contentType.substring(8).trim();
        int equalIX = contentType.indexOf("=");
        if (equalIX == -1) {
            return false;
        }
        contentType = contentType.substring(equalIX + 1);
        if (contentType.isEmpty()) {
            return false;
        }
        // The value after '=' is refused when it starts with '--', for example 'boundary=--xyz'.
        if (contentType.startsWith("--")) {
            return false;
        }
        return true;
    }

    /**
     * A linear scan that ignores case and returns the value of the first matching key in the map's
     * iteration order, or null when none matches. Every key must be an XS_String, otherwise the
     * cast fails.
     */
    public String getHttpHeader(Map headers, String name) throws XPathException {
        XdmItemIterator keys = headers.keys().iterator();
        while (keys.hasNext()) {
            XS_String key = (XS_String) keys.next();
            if (key.getStringValue().toLowerCase().equals(name.toLowerCase())) {
                return headers.get(key).getStringValue();
            }
        }
        return null;
    }

    /**
     * Absent entries default to empty strings and false. The cast of send-authorization relies on
     * checkAuth having matched it against BOOLEAN_ONE earlier in run.
     */
    private void setAuthentications(XProcRequest request, Map authMap) {
        String username = "";
        if (authMap.contains(Auth_username)) {
            username = authMap.get(Auth_username).getStringValue();
        }
        String password = "";
        if (authMap.contains(Auth_password)) {
            password = authMap.get(Auth_password).getStringValue();
        }
        String authenticationMethod = "";
        if (authMap.contains(Auth_auth_method)) {
            authenticationMethod = authMap.get(Auth_auth_method).getStringValue();
        }
        boolean sendAuthorization = false;
        if (authMap.contains(Auth_send_authorization)) {
            sendAuthorization = ((XS_Boolean) authMap.get(Auth_send_authorization)).getBooleanValue();
        }
        request.setCredentials(username, password, authenticationMethod, sendAuthorization);
    }

    /**
     * Taking the headers given in by the headers option as the base, populate
     * it with entries from the input documents'properties. An http: entry that
     * is present both in the headers attribute and the properties is ignored,
     * while a content-type is only listed in the properties only if it is not
     * present in the headers map.
     *
     * @param content
     * @param headers
     * @return
     * @throws RuntimeException
     */
    private Map makeHeaders(List<XProcDocument> content, Map headers) throws RuntimeException, XPathException {
        // Properties contribute only when there is exactly one source document. With zero or
        // several documents, the result equals the headers option. Property keys are cast to
        // XS_QName, so every key of that document's properties must be a QName.
        Map propertiesMap = Map.EmptyMap;
        if (content.size() == 1) {
            Iterator<? extends XdmItem> keys = content.get(0).getProperties().keys().iterator();
            while (keys.hasNext()) {
                XS_QName key = (XS_QName) keys.next();
                QName keyName = key.getValue();
                if ("http://www.w3.org/ns/xproc-http".equals(keyName.getNamespaceURI())) {
                    XS_String localname = new XS_String(keyName.getLocalPart());
                    if (!inHeadersMap(headers, localname)) {
                        propertiesMap = new Map(propertiesMap, localname, content.get(0).getProperties().get(key));
                    }
                } else if (XProcCompiler.ContentTypeKey.equals(key)) {
                    XS_String localname = new XS_String("content-type");
                    if (!inHeadersMap(headers, localname)) {
                        String contentType = content.get(0).getContentType();
                        // Only XML and text documents get a charset. For example,
                        // 'application/xml' with serialization encoding 'UTF-8' becomes
                        // 'application/xml; charset=UTF-8'. JSON and binary documents keep the
                        // bare type.
                        if (content.get(0) instanceof XMLDocument || content.get(0) instanceof TextDocument) {
                            Map serialisationProperties = Map.EmptyMap;
                            XdmSequence serialisation = content.get(0).getProperties().get(XProcCompiler.SerializationKey);
                            if (!serialisation.isEmpty()) {
                                if (serialisation.first() instanceof Map) {
                                    serialisationProperties = (Map) serialisation.first();
                                }
                            }
                            if (serialisationProperties.contains(Serialization.encoding_key)) {
                                contentType += "; charset=" + serialisationProperties.get(Serialization.encoding_key).getStringValue();
                            }
                        }
                        propertiesMap = new Map(propertiesMap, localname, new XS_String(contentType));
                    }
                }
            }
        }

        // The option headers come last and the merge uses UseLast, so on identical keys the option
        // value wins. Keys that differ only in case were already left out by inHeadersMap, so the
        // merged map does not hold both spellings.
        propertiesMap = new Map(propertiesMap.concat(headers), MAP_merge.MergeStrategy.UseLast);
        return propertiesMap;
    }

    /**
     * Check if the given key already appears in the headers in different
     * captialisations
     *
     * @param headers
     * @param key
     * @return
     * @throws XPathException
     */
    private boolean inHeadersMap(Map headers, XS_String key) throws XPathException {
        // Compares lower-cased key strings. For example, 'accept' matches a header key 'Accept',
        // which keeps a property from adding a second spelling of the same header.
        Iterator<? extends XdmItem> keys = headers.keys().iterator();
        while (keys.hasNext()) {
            XdmItem headerEntry = keys.next();
            String headerValue = headerEntry.getStringValue().toLowerCase();
            if (headerValue.equals(key.getStringValue().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty sequence gives the empty map. Otherwise the first item is cast to Map. The option
     * types allow at most one such item.
     */
    private Map getMap(XdmSequence it) {
        if (it.isEmpty()) {
            return Map.EmptyMap;
        } else {
            return (Map) it.first();
        }
    }

    /**
     * Serialize the document with the given serialisation parameters. In case
     * of error an IllegalStateException is thrown
     *
     * @param doc
     * @param serializationParameters
     * @param xProcContext
     * @return
     */
    public byte[] makeEntity(XProcDocument doc, Map serializationParameters,
            DynamicXProcContext xProcContext) throws UnsupportedEncodingException {
        // A serialization error fails the step. No request is sent for that document set.
        try {
            // A new serializer is built from the given settings on each call and serializes the
            // document's representation into bytes.
            return xProcContext.newSerializer(SerializerOptions.parseSerializationParameters(serializationParameters)).serializeToBytes(doc.getRepresentation());
        } catch (XPathException xe) {
            // Wrapping the error in IllegalStateException sends it to the catch-all in run,
            // reported as XD0030. It does not reach the IllegalArgumentException handler that
            // reports an invalid URI.
            throw new IllegalStateException(xe.getMessage(), xe);
        }
    }

    /**
     * Merge the serialization map from the document's properties with optMap
     * (the document's entries win), check it and return it with xs:string keys.
     *
     * @param doc
     * @param optMap
     * @return
     */
    private Map makeSerializationMap(XProcDocument doc, XdmSequence optMap) {
        // UseFirst lets the document's serialization property win. For example, a document
        // encoding of 'UTF-16' beats an option encoding of 'UTF-8'. Any XPathException from the
        // check returns the empty map, so the document is serialized with no settings and no
        // encoding is passed.
        try {
            Map props = Map.EmptyMap;
            XdmSequence serialisation = doc.getProperties().get(XProcCompiler.SerializationKey);
            if (!serialisation.isEmpty()) {
                if (serialisation.first() instanceof Map) {
                    props = (Map) serialisation.first();
                }
            }
            Map serializationMap = Serialization.checkSerializationMap(new Map(props.concat(optMap), MAP_merge.MergeStrategy.UseFirst), doc.getContentType());

            Map result = Map.EmptyMap;
            XdmItemIterator keys = serializationMap.keys().iterator();
            while (keys.hasNext()) {
                XS_AnyAtomicType key = (XS_AnyAtomicType) keys.next();
                // Rebuilds the map with xs:string keys made from each key's string value, so run
                // can look up 'encoding' with an XS_String.
                result = new Map(result, new XS_String(key.getStringValue()), serializationMap.get(key));
            }
            return result;
        } catch (XPathException xpe) {
            return Map.EmptyMap;
        }
    }

    /**
     * An exact match on upper-case names, which run supplies. For example, 'PUT' gives true, while
     * 'DELETE' or 'PATCH' gives false.
     */
    private final static boolean isEntityRequest(String method) {
        if ("POST".equals(method) || "PUT".equals(method)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check the content of the http-request parameters
     *
     * @param parameters
     * @throws IllegalArgumentException
     * @throws XPathException
     */
    private void checkParameters(Map parameters) throws IllegalArgumentException, XPathException, NotImplementedException {
        // Type checks run first, then the range checks. Every check skips an absent key, so an
        // empty map passes all of them.
        checkParameter(parameters, Parameter_override_content_type, SequenceType.STRING_ONE,
                "Parameter 'override-content-type' must be associated  to an xs:string.");
        checkParameter(parameters, Parameter_http_version, SequenceType.STRING_ONE,
                "Parameter 'http-version' must be associated to an xs:string.");
        checkParameter(parameters, Parameter_accept_multipart, SequenceType.BOOLEAN_ONE,
                "Parameter 'accept-multipart' must be associated to an xs:boolean.");
        checkParameter(parameters, Parameter_override_content_encoding, SequenceType.STRING_ONE,
                "Parameter 'override-content-encoding' must be associated to an xs:string.");
        checkParameter(parameters, Parameter_permit_expired_ssl_certificate, SequenceType.BOOLEAN_ONE,
                "Parameter 'permit-expired-ssl-certificate' must be associated to an xs:boolean.");
        checkParameter(parameters, Parameter_permit_untrusted_ssl_certificate, SequenceType.BOOLEAN_ONE,
                "Parameter 'permit-untrusted-ssl-certificate' must be associated to an xs:boolean.");
        checkParameter(parameters, Parameter_follow_redirect, SequenceType.INTEGER_ONE,
                "Parameter 'follow-redirect' must be associated to an xs:integer.");
        checkParameter(parameters, Parameter_timeout, SequenceType.INTEGER_ONE,
                "Parameter 'timeout' must be associated to an xs:integer.");
        checkParameter(parameters, Parameter_fail_on_timeout, SequenceType.BOOLEAN_ONE,
                "Parameter 'fail-on-timeout' must be associated to an xs:boolean.");
        checkParameter(parameters, Parameter_status_only, SequenceType.BOOLEAN_ONE,
                "Parameter 'status-only' must be associated to an xs:boolean.");
        checkParameter(parameters, Parameter_suppress_cookies, SequenceType.BOOLEAN_ONE,
                "Parameter 'suppress-cookies' must be associated to an xs:boolean.");
        checkParameter(parameters, Parameter_send_body_anyway, SequenceType.BOOLEAN_ONE,
                "Parameter 'send-body-anyway' must be associated to an xs:boolean.");
        checkParameter(parameters, Parameter_pause_before_request, SequenceType.INTEGER_ONE,
                "Parameter 'pause-before-request' must be associated to an xs:integer.");
        
        //[Definition: A legal value for timeout is a non-negative integer. ]
        if (parameters.contains(Parameter_timeout)
                && XS_Integer.newInstance((XdmValue) parameters.get(Parameter_timeout).first()).getValue().signum() == -1) {
            // Reached only for a negative timeout, such as -1. Zero passes. The type check above
            // ensures the first item is an xs:integer before XS_Integer.newInstance reads it.
            throw new IllegalArgumentException("Parameter 'timeout' must be associated to a non-negative xs:integer.");
        }
        if (parameters.contains(Parameter_pause_before_request)
                && XS_Integer.newInstance((XdmValue) parameters.get(Parameter_pause_before_request).first()).getValue().signum() == -1) {
            // The same non-negative rule applies to pause-before-request. For example, -5 fails
            // here, so run's pause never sees a negative value.
            throw new IllegalArgumentException("Parameter 'pause-before-request' must be associated to a non-negative xs:integer.");
        }
        if (parameters.contains(Parameter_override_content_encoding)) {
            throw new NotImplementedException("Parameter 'override-content-encoding' not implemented yet.");
        }
        if (parameters.contains(Parameter_permit_expired_ssl_certificate)
                && parameters.get(Parameter_permit_expired_ssl_certificate) == XS_Boolean.TRUE) {
            throw new NotImplementedException("Handling of expired certificates is not implemented yet.");
        }
        if (parameters.contains(Parameter_permit_untrusted_ssl_certificate)
                && parameters.get(Parameter_permit_untrusted_ssl_certificate) == XS_Boolean.TRUE) {
            throw new NotImplementedException("Handling of untrusted certificates is not implemented yet.");
        }
    }

    /**
     * Checks only the types of entries that are present. The rule that credentials need an
     * auth-method, and the supported-scheme check, come afterwards in run.
     */
    private void checkAuth(Map authMap) throws IllegalArgumentException, XPathException {
        checkParameter(authMap, Auth_username, SequenceType.STRING_ONE,
                "Entry 'username' in 'auth' must be an xs:string.");
        checkParameter(authMap, Auth_password, SequenceType.STRING_ONE,
                "Entry 'password' in 'auth' must be an xs:string.");
        checkParameter(authMap, Auth_auth_method, SequenceType.STRING_ONE,
                "Entry 'method' in 'auth' must be an xs:string.");
        checkParameter(authMap, Auth_send_authorization, SequenceType.BOOLEAN_ONE,
                "Entry 'send-authorization' in 'auth' must be an xs:boolean.");
    }

    /**
     * Generic test for parameters
     *
     * @param parameters
     * @param key
     * @param targetType
     * @param message
     * @throws IllegalArgumentException
     * @throws XPathException
     */
    private void checkParameter(Map parameters, XS_AnyAtomicType key, SequenceType targetType, String message)
            throws IllegalArgumentException, XPathException {

        // An absent key always passes. A present key must match targetType. For example,
        // follow-redirect given as the string '3' fails INTEGER_ONE, and the message passed in is
        // thrown.
        if (parameters.contains(key) && !targetType.matches(parameters.get(key))) {
            throw new IllegalArgumentException(message);
        }
    }
}
