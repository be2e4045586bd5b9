/*
 * Gives a pipeline run one context that mostly forwards to the configuration and its file system:
 * messages, warnings, XPath, XSLT, XQuery and Invisible XML engines, validators, file operations,
 * HTTP requests and entity and source resolution. The XSLT, XQuery and Invisible XML connectors
 * are fetched once from the configuration and then cached. The real logic is in loadDocument. The
 * binding overload turns missing maps into empty maps and delegates to the full overload. That
 * overload checks the href and maps, resolves the URI, settles the base-uri, opens a resource
 * descriptor and builds the document, turning each failure kind into an XProc dynamic error code.
 */
package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.Serializer;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.XProcInterfaceException;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.StaticDocumentBinding;
import com.dalrovio.morganaxproc3.connectors.CompressorEngine;
import com.dalrovio.morganaxproc3.connectors.WarningReceiver;
import com.dalrovio.morganaxproc3.connectors.XQueryConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.FSEntry;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem.ProtectedResourceException;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem.ResourceDescriptor;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem.UnknownSchemeException;
import com.dalrovio.morganaxproc3.filesystem.XProcHttpException;
import com.dalrovio.morganaxproc3.filesystem.XProcRequest;
import com.dalrovio.morganaxproc3.filesystem.XProcResponse;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG.UriSpaces;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException.DynamicErrors;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLConnector;
import com.dalrovio.morganaxproc3.validation.JsonSchemaValidationAdapter;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.FileTime;

import javax.xml.transform.Source;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;

/**
 * Implements the resolver and warning interfaces so parsers and steps can be handed this context
 * directly; each of those implementations forwards to the configuration or its file system.
 */
public class DynamicXProcContext extends DynamicMoPLContext implements ResourceResolver, WarningReceiver, EntityResolver, SaxSourceResolver {
	private final StaticXQueryContext theStaticContext;
	private final XProcConfiguration theConfiguration;
	/**
	 * The three connector fields start null and are filled on first request; after that the cached
	 * connector is returned whatever version argument a later call passes.
	 */
	private XSLTConnector theXSLTConnector = null;
	private XQueryConnector theXQueryConnector = null;
	private InvisibleXMLConnector theInvisibleXMLConnector = null; 

	public DynamicXProcContext (StaticXQueryContext pStaticContext, XProcConfiguration pConfiguration) {
		super( );
		
	    theStaticContext = pStaticContext;
	    theConfiguration = pConfiguration;
	    // Every construction, including each one made by copy, clears the cookies of the
	    // configuration's file system, so HTTP cookies do not carry over into a new context.
	    theConfiguration.getFileSystem().resetCookies();
	}
	
	@Override
	protected DynamicXProcContext copy () {
		// The copy shares the static context and configuration but starts with empty connector
		// caches, and its constructor resets the file-system cookies again.
		return new DynamicXProcContext(this.theStaticContext, this.theConfiguration );
	}
	
	public Serializer newSerializer (SerializerOptions pOptions) {
		return this.theConfiguration.newSerializer(pOptions);
	}
	
	public StaticXQueryContext getStaticXQueryContext () {
		return this.theStaticContext;
	}
	
	/**
	 * 
	 * @return true if trace messages should not be printed to the message stream
	 */
	public boolean shouldRunSilently () {
		return this.theConfiguration.shouldRunSilently();
	}
	
	public PrintStream getMessageStream () {
		return this.theConfiguration.getMessageStream();
	}
	
	public String getXSLTMessagePrefix () {
		// A missing prefix becomes the empty string so callers can prepend it to messages without
		// a null check.
		String vMessagePrefix = this.theConfiguration.getXSLTMessagePrefix();
		if ( vMessagePrefix == null )
			return "";
		return vMessagePrefix;
	}
	
	public void writeMessage (String pMessage) {
		this.theConfiguration.writeMessage(pMessage);
	}
	
	public boolean isDebugMode () {
		return this.theConfiguration.isDebugMode();
	}
	
	@Override
	public void receiveWarning (String pWarning) {
		this.theConfiguration.receiveWarning(pWarning);
	}
	
	public String getMoPLMode () throws XProcInterfaceException {
		return this.theConfiguration.getMoPLMode();
	}
	
	public boolean doLazyEvaluation () {
		return this.theConfiguration.doLazyEvaluation();
	}
	
	public XPathEngine getXPathEngine (XS_Decimal pXPathVersion) {
		// A new engine is built on every call, unlike the connectors below, so each caller gets an
		// engine bound to the XPath version it asks for.
		return new XPathEngine(this.theConfiguration, pXPathVersion);
	}
	
	public InvisibleXMLConnector getInvisibleXMLConnector () {
		if ( this.theInvisibleXMLConnector == null ) {
			this.theInvisibleXMLConnector = this.theConfiguration.getInvisibleXMLConnector();
		}
		return this.theInvisibleXMLConnector;
	}
		
	/**
	 * The version is only used when the cache is empty: if a later call asks for a different
	 * version, it still gets the connector created by the first call.
	 */
	public XSLTConnector getXSLTConnector (XSLTConnector.KnownXSLTVersion pVersion) {
		if ( this.theXSLTConnector == null ) {
			this.theXSLTConnector = this.theConfiguration.getXSLTConnector(pVersion);
		}
		return this.theXSLTConnector;
	}
	
	public XQueryConnector getXQueryConnector (XQueryConnector.KnownXQueryVersion pVersion ) {
		if ( this.theXQueryConnector == null ) {
			this.theXQueryConnector = this.theConfiguration.getXQueryConnector(pVersion);
		}
		return this.theXQueryConnector;
	}
	
	public NodeModel getNodeModel () {
		return this.theConfiguration.getNodeModel();
	}
	
	public XMLValidationAdapter getXMLValidationAdapter ( XMLValidationAdapter.SchemaTypes pType ) {
		return this.theConfiguration.getXMLValidationConnector(pType);
	}
	
	public JsonSchemaValidationAdapter getJsonSchemaValidator () {
		return this.theConfiguration.getJsonSchemaValidator();
	}
	
	public CompressorEngine getCompressorEngine() {
		return this.theConfiguration.getCompressorEngine();
	}
	
	public Object getProperty (String pName ) {
		return this.theConfiguration.getProperty(pName);
	}
	
	public URI getPathFromProperties (String pProperty) {
		// A missing property, or one whose string form is not a URI, yields null rather than an
		// exception.
		Object vObj = this.theConfiguration.getProperty(pProperty);
		if ( vObj == null ) 
			return null;
		try {
			String vString = vObj.toString();
			URI vURI = new URI(vString);
			if ( vURI.isAbsolute() )
				return vURI;
			// Relative values are resolved against the configured base-uri property, and an
			// absolute value is returned unchanged.
			return makeAbsolute(vURI);
		} catch (URISyntaxException exc ) {
			return null;
		}
	}
	
	private URI makeAbsolute(URI pURI) throws URISyntaxException {
		// The base-uri property must hold an XS_AnyURI or be absent; when it is absent the
		// relative URI is returned as it is, so the result can still be relative.
		XS_AnyURI vXSAnyURI = (XS_AnyURI) this.theConfiguration.getProperty( "Q{http://www.xml-project.com/morganaxproc}base-uri" );
		if ( vXSAnyURI != null ) {
			return vXSAnyURI.resolve(pURI.toASCIIString()).getAsURI();
		}
		return pURI;	
	}
	
	/**
	 * Accessing HTTP resources
	 * @param pRequest HTTP request to be performed
	 * @param pCredentials Credentials
	 * @param pAllowRedirect redirect handling
	 * @throws XProcHttpException
	 */
	public XProcResponse doHttpRequest (XProcRequest pRequest, com.dalrovio.morganaxdm.Map pCredentials, int pAllowRedirect ) throws XProcHttpException {
		return this.theConfiguration.getFileSystem().doHttpRequest(pRequest, pCredentials, pAllowRedirect);
	}
	
	public void doFileTouch (URI pPath, FileTime pTime) throws UnknownSchemeException, ProtectedResourceException, IOException {
		this.theConfiguration.getFileSystem().doFileTouch(pPath, pTime);
	}
	
	/**
	 * Resolve a resource for access by documents or XProc steps.
	 * @param pHref HREF
	 * @param pBase OPTIONAL xml:base for the location of the resources
	 * @param pUriSpace OPTIONAL URI space applicable for document that refers to the resource
	 * @return Source
	 * @throws URISyntaxException
	 */
	@Override
	public Source resolveSource( String pHref, String pBase, UriSpaces pUriSpace ) throws URISyntaxException, IOException {
		return this.theConfiguration.getFileSystem().resolveSource(pHref, pBase, pUriSpace);
	}
	
	public EntityResolver getEntityResolver() {
		return this.theConfiguration.getFileSystem();
	}
	
	public URI catalogLookup(URI pURI) {
		return this.theConfiguration.getFileSystem().catalogLookup(pURI);
	}
	
	/**
	 * Make directory
	 * @param pURI URI
	 * @throws UnknownSchemeException
	 * @throws ProtectedResourceException
	 * @throws IOException
	 */
	public boolean mkdir(URI pURI) throws UnknownSchemeException, ProtectedResourceException, IOException {
		return this.theConfiguration.getFileSystem().mkdir(pURI);
	}

	/**
	 * Delete a resource
	 * @param pURI URI 
	 * @param pRecursive if true and if the requested resource is a directory then delete descendants
	 * @return true if the requested resource could be deleted, false otherwise.
	 * @throws UnknownSchemeException
	 * @throws ProtectedResourceException
	 * @throws IOException
	 */
	public boolean deleteResource(URI pURI, boolean pRecursive) throws UnknownSchemeException, ProtectedResourceException, IOException {
		return this.theConfiguration.getFileSystem().deleteResource(pURI, pRecursive);
	}
	
	/**
	 * Create temporary file
	 * @param pURI URI
	 * @param pFilePrefix File prefix 
	 * @param pFileExtension File extension
	 * @param pIsFile Flag specifying File or directory
	 * @return URI of created resource
	 * @throws UnknownSchemeException
	 * @throws ProtectedResourceException
	 * @throws IOException
	 */
	public URI createTempFile(URI pURI, String pFilePrefix, String pFileExtension, boolean pIsFile) throws UnknownSchemeException, ProtectedResourceException, IOException {
		return this.theConfiguration.getFileSystem().createTempFile(pURI, pFilePrefix, pFileExtension, pIsFile);
	}
	
	/**
	 * Return entry info
	 * @param pURI URI
	 * @return file-entry info
	 * @throws UnknownSchemeException
	 * @throws ProtectedResourceException
	 * @throws IOException
	 */
	public FSEntry getFileInfo(URI pURI) throws UnknownSchemeException, ProtectedResourceException, IOException {
		return this.theConfiguration.getFileSystem().getFileInfo(pURI);
	}

	/**
	 * Copy a resource
	 * @param pSource Source
	 * @param pTarget Target
	 * @param pOverwrite Overwrite flag
	 * @throws UnknownSchemeException
	 * @throws ProtectedResourceException
	 * @throws IOException
	 */
	public void copyResource(URI pSource, URI pTarget, boolean pOverwrite) throws UnknownSchemeException, ProtectedResourceException, IOException {
		this.theConfiguration.getFileSystem().copyResource(pSource, pTarget, pOverwrite);
	}

	/**
	 * Move a resource
	 * @param pSource Source
	 * @param pTarget Target
	 * @throws UnknownSchemeException
	 * @throws ProtectedResourceException
	 * @throws IOException
	 */
	public void moveResource(URI pSource, URI pTarget) throws UnknownSchemeException, ProtectedResourceException, IOException {
		this.theConfiguration.getFileSystem().moveResource(pSource, pTarget);
	}

	/**
	 * Write a document to a location in the file system that is accessible
	 * @param pContent Text content of the document
	 * @param pURI URI
	 * @param pEncoding Encoding
	 * @throws IOException
	 */
	public void storeDocument(String pContent, URI pURI, String pEncoding) throws IOException {
		this.theConfiguration.getFileSystem().storeDocument(pContent, pURI, pEncoding);
	}

	/**
	 * Store a document to a location in the file system that is accessible
	 * @param pContentFile File holding the content of the document
	 * @param pURI URI
	 * @throws IOException
	 */
	public void storeDocument(File pContentFile, URI pURI) throws IOException {
		this.theConfiguration.getFileSystem().storeDocument(pContentFile, pURI);
	}

	public XdmSequence getDeoptimizedRepresentation( XdmSequence pMapOrArray ) {
		return this.theConfiguration.getDeoptimizedRepresentation(pMapOrArray);
	}
	
	public String guessContentType (String pFileName) {
		return this.theConfiguration.getFileSystem().guessContentType(pFileName);
	}
	
	
	/**
	 * Get directory list as origin of p:directory-list
	 * @param pURI URI
	 * @param pRecursive Recursive flag
	 * @param pDepth Recursion depth
	 * @param pIncludeHidden Hidden resources included
	 * @return directory-entry hierarchy as root
	 * @throws UnknownSchemeException
	 * @throws ProtectedResourceException
	 * @throws IOException
	 */
	public FSEntry getDirectoryList(URI pURI , boolean pRecursive, int pDepth, boolean pIncludeHidden) throws UnknownSchemeException, ProtectedResourceException, IOException {
		return this.theConfiguration.getFileSystem().getDirectoryList(pURI, pRecursive, pDepth, pIncludeHidden);
	}

	@Override
	public ResourceDescriptor getResourceDescriptor(String pHref, String pBase, UriSpaces pUriSpace) throws URISyntaxException {
		URI  vHREF = null;
		// A blank href (empty or whitespace only) means the base itself. Otherwise a relative href
		// is resolved with java.net.URI.resolve, e.g. href "data/in.xml" with base
		// "file:/work/pipe.xpl" gives "file:/work/data/in.xml". A relative href with a null base
		// is passed on still relative.
		if ( pHref.trim().length() == 0 ) {
			vHREF = new URI(pBase);
		} else {
			vHREF = new URI(pHref);
			if ( ! vHREF.isAbsolute() && (pBase != null) ) {
				vHREF = new URI(pBase).resolve(vHREF);
			} 
		}
		return this.theConfiguration.getFileSystem().resolveResource(vHREF, pUriSpace);
	}

	@Override
	public InputSource resolveEntity(String pPublicId, String pSystemId) throws SAXException, IOException {
		return this.theConfiguration.getFileSystem().resolveEntity(pPublicId, pSystemId);
	}

	public XProcDocument loadDocument(StaticDocumentBinding pBinding) throws DynamicXProcError {
		XdmSequence vHREF = null;
		XdmSequence vDocProps = null;
		try {
			// The href is an expression evaluated here; if evaluation fails, the error is reported
			// as XD0064 at the binding's source position.
			vHREF = pBinding.getHRef().getValue();
		} catch (XPathException exc ) {
			throw DynamicXProcError.makeError(DynamicErrors.XD0064, null, null, pBinding.getSourcePosition().asMoPLLocator(), "Value of @href is not valid: " + exc.getMessage(), getNodeModel());
		}
		// Missing document-properties and parameters become empty maps, so the map checks in the
		// full overload pass and first() there yields a Map.
		if ( pBinding.getDocumentProperties() == null ) {
			vDocProps = Map.EmptyMap;
		} else {
			vDocProps = pBinding.getDocumentProperties();
		}
		
		XdmSequence vParameters = null;
		if ( pBinding.getParameters() == null ) {
			vParameters = Map.EmptyMap;
		} else {
			vParameters =  pBinding.getParameters();
		}
		
		// Static bindings never request DTD validation and pass no charset, so the content type
		// and descriptor decide how the resource is read.
		final boolean vDTDValidation = false;
		
		return loadDocument(vHREF, pBinding.getBaseURI(), pBinding.getContentType(), null, vDocProps, vParameters, vDTDValidation, pBinding.getSourcePosition().asMoPLLocator(), pBinding.getUriSpace());
	}
	
	/**
	 * Load a document
	 * @param pHREF href
	 * @param pBaseURI OPTIONAL location
	 * @param pContentType string for content type
	 * @param pCharsetEncoding OPTIONAL encoding
	 * @param pDocumentProperties OPTIONAL map containing document-properties
	 * @param pParameters OPTIONAL parameters
	 * @param pValidateDTD flag for DTD validation
	 * @param pLocation location 
	 * @param pUriSpace URI space
	 * @return loaded document
	 * @throws DynamicXProcError
	 * 
	 */
	public XProcDocument loadDocument(XdmSequence pHREF, XS_AnyURI pBaseURI, String pContentType , String pCharsetEncoding, XdmSequence pDocumentProperties, XdmSequence pParameters, boolean pValidateDTD, MoPLLocator pLocation, UriSpaces pUriSpace) throws DynamicXProcError {
		try {
			// The href must be exactly one item; an empty or multi-item sequence is XD0064. If
			// size() itself throws, the same error is raised.
			if ( pHREF.size() != 1 ) {
				throw DynamicXProcError.makeError(DynamicErrors.XD0064, null, null, pLocation, "Value @href is not valid xs:anyURI, but: '" + pHREF.getStringValue() + "'.", getNodeModel());
			}
		} catch (XPathException exc ) {
			throw DynamicXProcError.makeError(DynamicErrors.XD0064, null, null, pLocation, "Value @href is not valid xs:anyURI, but: '" + pHREF.getStringValue() + "'.", getNodeModel());
		}
		try {
			// Both maps must match map(*) or XD0028 is raised; the casts of first() to Map further
			// down depend on these checks.
			if ( ! SequenceType.ANY_MAP.matches(pDocumentProperties) )
				throw DynamicXProcError.makeError(DynamicErrors.XD0028, null, null, pLocation, "Value of @document-properties is not value map(), but: " + pDocumentProperties.getStringValue(), getNodeModel());
		} catch (XPathException exc ) {
			throw DynamicXProcError.makeError(DynamicErrors.XD0028, null, null, pLocation, "Value of @document-properties is not value map(), but: " + pDocumentProperties.getStringValue(), getNodeModel());
		}
		try {
			if ( ! SequenceType.ANY_MAP.matches(pParameters) )
				throw DynamicXProcError.makeError(DynamicErrors.XD0028, null, null, pLocation, "Value of @parameters is not value map(), but: " + pParameters.getStringValue(), getNodeModel());
		} catch (XPathException exc ) {
			throw DynamicXProcError.makeError(DynamicErrors.XD0028, null, null, pLocation, "Value of @parameters is not value map(), but: " + pParameters.getStringValue(), getNodeModel());
		}
		
		Map vDocProps = (Map) pDocumentProperties.first();
		
		// check properties for conflict
		checkProperties(vDocProps, pContentType,pLocation,getNodeModel());
		
		// A relative href is resolved against the given base URI. Without a base it stays relative
		// and then fails the absolute-URI check below with XD0064.
		XS_AnyURI vURIValue = XS_AnyURI.makeXS_AnyURI(pHREF.getStringValue());
		if ( ! vURIValue.isAbsolute() && (pBaseURI != null) ) {
			vURIValue = pBaseURI.resolve(vURIValue);
		} 
		if ( ! vURIValue.isValidAbsoluteURI() ) {
			throw DynamicXProcError.makeError(DynamicErrors.XD0064, null, null, pLocation, "Value @href is not valid, but: '" + pHREF.getStringValue() + "'.", getNodeModel());
		}		
		// The document's base URI defaults to the resolved href.
		XS_AnyURI vBaseURI = vURIValue;
		
		// An explicit base-uri property must itself be a valid absolute URI. Otherwise the
		// resolved href is added under the base-uri key, so in both branches the properties passed
		// on hold a base-uri.
		if ( vDocProps.contains(XProcCompiler.BaseURIKey) ) {
			// base-uri from document-properties overrides
			vBaseURI = XS_AnyURI.makeXS_AnyURI(vDocProps.get(XProcCompiler.BaseURIKey).getStringValue());
			if ( ! vBaseURI.isValidAbsoluteURI() )
				throw DynamicXProcError.makeError(DynamicErrors.XD0064, null, null, pLocation, "Value for 'base-uri' in 'document-properties' is not a valid URI: '" + vBaseURI.getStringValue() + "'.", getNodeModel());
		} else {
			vDocProps = new Map(vDocProps,XProcCompiler.BaseURIKey, vBaseURI);
		}
		
		// The resource is located by the resolved href, not by any overriding base-uri, so the
		// bytes come from the href while the document reports the property's base URI.
		ResourceDescriptor descriptor = this.theConfiguration.getFileSystem().resolveResource(vURIValue.getAsURI(), pUriSpace);
		
		String contentType = null;
		try {
			// An explicit content type wins over the one the descriptor reports for the resource.
			if ( pContentType != null ) {
				contentType = pContentType;
			} else {
				contentType = descriptor.getContentType();
			}
			
			return XProcDocument.makeXProcDocument(getNodeModel(), this.theConfiguration.getFileSystem(), contentType, vBaseURI, pCharsetEncoding, vDocProps, 
					(Map) pParameters.first(),
					descriptor, pLocation,pValidateDTD);
		} catch ( XPathException  exc ) {
			// XPath failures while building the document are mapped by code: FOJS0003 becomes
			// XD0058, FOJS0005 becomes XD0059, and any other code becomes XD0057, each message
			// prefixed with the resource URI.
			if ( exc.getExceptionCode() == ExceptionCode.FOJS0003 ) {
				throw DynamicXProcError.makeError(DynamicErrors.XD0058, null, null, pLocation, descriptor.getURI().toString() + ": " + exc.getMessage(), getNodeModel());
			}
			if ( exc.getExceptionCode() == ExceptionCode.FOJS0005 ) {
				throw DynamicXProcError.makeError(DynamicErrors.XD0059, null, null, pLocation, descriptor.getURI().toString() + ": " + exc.getMessage(), getNodeModel());
			}
			throw DynamicXProcError.makeError(DynamicErrors.XD0057, null, null, pLocation, descriptor.getURI().toString() + ": " + exc.getMessage(), getNodeModel());
		} catch ( UnsupportedEncodingException exc ) {
			// An unsupported charset encoding is reported as XD0060.
			throw DynamicXProcError.makeError(DynamicErrors.XD0060, null, null, pLocation, descriptor.getURI().toString() + ": " + exc.getMessage(), getNodeModel());
		} catch ( SAXParseException exc ) {
			// A parse error counts as a validation failure (XD0023) only when DTD validation was
			// requested; otherwise it is a well-formedness error (XD0049). Both messages carry the
			// system id and line/column.
			if ( pValidateDTD ) {
				throw DynamicXProcError.makeError(DynamicErrors.XD0023, null, null, pLocation, "Error raised for " + exc.getSystemId() + " at " + 
					exc.getLineNumber() + "/" + exc.getColumnNumber() + ": " + exc.getMessage(), getNodeModel());
			} else {
				throw DynamicXProcError.makeError(DynamicErrors.XD0049, null, null, pLocation, "Error raised for " + exc.getSystemId() + " at " +
					exc.getLineNumber() + "/" + exc.getColumnNumber() + ": " + exc.getMessage(), getNodeModel());
			}
		} catch (SAXNotRecognizedException exc) {
			// SAXParseException and SAXNotRecognizedException are subclasses of SAXException, so
			// they must be caught before the general SAXException handler; Java would reject the
			// reverse order.
			throw DynamicXProcError.makeError(DynamicErrors.XD0049, null, null, pLocation, "Error raised for dtd reference: " + exc.getMessage(), getNodeModel());
		} catch (SAXException exc ) {
			// something from the SAX parser not foreseen
			DynamicErrors vError = DynamicErrors.XD0011;
			// Unexpected parser errors are XD0011, except for HTML media types, which get XD0078.
			if ( MediatypeChecker.HTML_MediatypeChecker.contains(contentType)) {
				vError = DynamicErrors.XD0078;
			}
			throw DynamicXProcError.makeError(vError,null,null, pLocation, exc.getMessage(), getNodeModel());
		} catch (java.io.FileNotFoundException | NoSuchFileException exc ) {
			// The missing-file exceptions and ClientProtocolException are IOException subclasses,
			// so they are caught before the general IOException. All of them map to XD0011 and
			// differ only in message.
			throw DynamicXProcError.makeError(DynamicErrors.XD0011, null, null, pLocation, "Error while loading. Resource not found: " + exc.getMessage(), getNodeModel());
		} catch (ClientProtocolException exc) {
			// The helper is used here because such exceptions may carry their message only in
			// their cause.
			throw DynamicXProcError.makeError(DynamicErrors.XD0011, null, null, pLocation, "Error while loading: " + getMessage(exc), getNodeModel());
		} catch (IOException exc ) {
			throw DynamicXProcError.makeError(DynamicErrors.XD0011, null, null, pLocation, "Error while loading: " + exc.getMessage(), getNodeModel());
		} finally {
			// The descriptor is closed whether the document is built or any of the errors above is
			// thrown.
			descriptor.close();
		}
	}
	
	/**
	 * Takes the exception's own message, else its cause's message, else returns "Unknown reason",
	 * so the error text is never "null".
	 */
	private static String getMessage (Exception pExc ) {
		String vMsg = pExc.getMessage();
		if ( vMsg == null ) {
			if ( pExc.getCause() != null ) {
				vMsg = pExc.getCause().getMessage();
			}
		}
		if ( vMsg == null ) {
			return "Unknown reason";
		}
		return vMsg;
	}
	
	/**
	 * Compares the string form of a content-type property with the given content type. When the
	 * properties hold a content-type but the argument is null, equals(null) is false and XD0062 is
	 * raised. Properties without a content-type key always pass.
	 */
	public static void checkProperties (Map pProperties, String pContentType, MoPLLocator pLocator, NodeModel pModel) throws DynamicXProcError {
		// ensure that contentType in document-properties equals value in @content-type
		if ( ( pProperties.contains(XProcCompiler.ContentTypeKey)) && ( ! pProperties.get(XProcCompiler.ContentTypeKey).toString().equals(pContentType)) ) {
			throw DynamicXProcError.makeError(DynamicErrors.XD0062, null, null, pLocator, "Value of key 'content-type' in @document-properties must equals value in @content-type.",pModel);
		}
	}

	/**
	 * Carries a dynamic error code and message without a source location. Inside this class the
	 * simple name refers to this nested class, not java.lang.InternalError.
	 */
	public static class InternalError extends Exception {
		private static final long serialVersionUID = 1L;
		private final DynamicErrors theCode;
		private final String theMessage;
		public InternalError (DynamicErrors pCode, String pMessage) {
			this.theCode = pCode;
			this.theMessage = pMessage;
		}
		
		public DynamicErrors getCode () {
			return this.theCode;
		}
		
		@Override
		public String getMessage() {
			return this.theMessage;
		}
	}
	
}
