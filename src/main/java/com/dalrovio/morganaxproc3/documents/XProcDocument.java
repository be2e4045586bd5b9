/*
 * Wraps a node tree as a pipeline document, pairing it with a content type and a property Map, and
 * forwards almost every node accessor to the wrapped node so the document behaves like the tree it
 * carries. Two static factories pick the concrete subclass from the media type. One builds from an
 * existing node, checking the encoding and charset rules and filling in missing content-type and
 * base-uri properties. The other reads a filesystem resource. Static helpers read a charset from a
 * content type, apply base64 coding and assemble property maps.
 */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.NodeNumber;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxproc3.Serializer;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** 
 * An internal representation of a XProc Document
 *
 */
public abstract class XProcDocument extends ModelNode {
    /**
     * One codec instance is shared by decodeBase64 and encodeBase64.
     */
    private static final Base64 Coder64 = new Base64();
    public static final String DefaultEncoding = "base64";
    /**
     * Only "base64" is listed, so isSupportedEncoding accepts that exact string and nothing else.
     */
    private static final String[] Supported_Encodings = {DefaultEncoding};                    
    public static final XS_String DefaultContentTypeString = new XS_String("application/xml");
    public static final XS_String TextContentTypeString = new XS_String("text/plain");
    /**
     * Both keys have no namespace; makeXProcDocument, getValidURI and getBaseURI look them up.
     */
    public static final XS_QName TheContentTypeProperty = new XS_QName(new QName("content-type"));
    public static final XS_QName TheBaseURIProperty = new XS_QName(new QName("base-uri"));
    /**
     * Read by the resource-based factory only when schema validation is requested.
     */
    public static final XS_QName RemoveIgnorableWhitespace = new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "remove-ignorable-whitespace"));
    private final Map theDocumentProperties;
    private final String theContentType;
    /**
     * Package-private so that subclasses in this package can reach the node they wrap.
     */
    final ModelNode theDocument;

    /**
     * theProps must not be null, because contains is called on it. If it already has a
     * content-type entry, that entry is kept even when it differs from aContentType; otherwise a
     * new Map is built with aContentType added.
     */
    XProcDocument(final String aContentType, final Map theProps, final ModelNode aDoc) {
        theDocument = aDoc;
        theContentType = aContentType;                
        if (!theProps.contains(XProcCompiler.ContentTypeKey))
            theDocumentProperties = new Map(theProps, XProcCompiler.ContentTypeKey, new XS_String(aContentType));
        else
            theDocumentProperties = theProps;
    }
    
    public String getContentType() {
        return theContentType;
    }

    public com.dalrovio.morganaxdm.Map getProperties() {
        return theDocumentProperties;
    }    
    
    /**
     * A base-uri property takes precedence over the wrapped node's document base URI. The
     * property's string value is converted with makeXS_AnyURI, so it need not already be an
     * XS_AnyURI.
     */
    public XS_AnyURI getValidURI() {        
        XS_AnyURI baseUri = null;
        if (theDocumentProperties.contains(TheBaseURIProperty)) {
            baseUri = XS_AnyURI.makeXS_AnyURI(theDocumentProperties.get(TheBaseURIProperty).getStringValue());
        } else {
            baseUri = this.getDocumentBaseURI();
        }
        return baseUri;
    }

    @Override
    public XdmSequence getUnparsedEntities() {
        return theDocument.getUnparsedEntities();
    }

    @Override
    public XdmSequence getNotations() {
        return theDocument.getNotations();        
    }        
    
    /**
     * Binary, text and JSON are decided by runtime class here, while XML and HTML are decided by
     * matching the content type.
     */
    public boolean isBinaryDocument() {
        return this instanceof BinaryDocument;
    }
    
    public boolean isXMLDocument() {
        return MediatypeChecker.XML_MediatypeChecker.contains(theContentType);
    }
    
    public boolean isHTMLDocument() {
        return MediatypeChecker.HTML_MediatypeChecker.contains(theContentType);        
    }

    public boolean isTextDocument() {
        return this instanceof TextDocument;
    }
    
    public boolean isJSONDocument() {
        return this instanceof JSONDocument;
    }

    /**
     * Binary documents return their raw bytes; every other kind is serialized from its
     * representation.
     */
    public byte[] getContentAsBytes() throws IOException, XPathException {
        if (this instanceof BinaryDocument)
            return ((BinaryDocument)this).getContentAsBytes();
        else
            return Serializer.ToBytesSerializer(this.getRepresentation());
    }    
    
    public abstract XProcDocument cast(final DynamicXProcContext aContext, final XS_String aContentType, final Map aProperties) throws Exception;

    public abstract XdmSequence getRepresentation();
    
    public abstract String getStringRepresentation(final boolean doSerialized) throws XPathException;
    
    /**
     * The context produces the deoptimized form; the representation itself is left as it is.
     */
    public final XdmSequence getDeoptimizedRepresentation(final DynamicXProcContext aContext) {
        return aContext.getDeoptimizedRepresentation(getRepresentation());    
    }

    /**
     * Checks run in this order. XD0054 is raised when an XML or HTML type comes with an encoding.
     * XD0056 is raised when an encoding is given but the node is not a single text child. XD0055
     * is raised when a charset is given without an encoding. XD0039 is raised when an encoding is
     * given and the charset is unknown to the JVM. For example, "text/plain; charset=utf-8" with a
     * null encoding fails with XD0055. "text/plain;charset=utf-8" passes, because getCharset only
     * sees the exact "; charset=" form.
     */
    public final static XProcDocument makeXProcDocument(final String aContentType, final Map someProperties, final ModelNode aNode, final Set<String> attrs, 
                                                    final String anEncoding) throws XProcRuntimeException, XPathException {    
        
        final boolean isXMLDocument = MediatypeChecker.XML_MediatypeChecker.contains(aContentType);
        final boolean isHTMLDocument = MediatypeChecker.HTML_MediatypeChecker.contains(aContentType);
        if ((isXMLDocument || isHTMLDocument) && (anEncoding != null)) {
            throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0054);            
        }
        if (anEncoding != null) {
            if (!isSingleTextNode(aNode)) {
                throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0056);            
            }
        }
        
        // A null default makes "no charset parameter" detectable below.
        final String aCharset = getCharset(aContentType, null);        
        
        if (anEncoding == null) {
            if (aCharset != null) {
                throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0055); 
            }
        }        
        if (anEncoding != null) {
            if (aCharset != null) {
                if (!Charset.isSupported(aCharset)) {
                    throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0039);                    
                }
            }
        }       

        // Existing content-type and base-uri entries are never overwritten. The result of put is
        // cast back to Map.
        Map updatedProperties = someProperties;
        if (!updatedProperties.contains(TheContentTypeProperty)) {
            updatedProperties = (Map) updatedProperties.put(TheContentTypeProperty, new XS_String(aContentType));
        }        
        // A base URI is added only when the node has one, so documents without a base URI carry no
        // such property.
        if (!updatedProperties.contains(TheBaseURIProperty) && aNode.getDocumentBaseURI()!=null) {
            updatedProperties = (Map) updatedProperties.put(TheBaseURIProperty, aNode.getDocumentBaseURI());
        }        
        
        // XML and HTML are tested before the text and JSON checkers, so a type matched by either
        // of the first two always becomes an XMLDocument.
        if (isXMLDocument || isHTMLDocument) {
            return new XMLDocument(aContentType, updatedProperties, aNode);
        } else if (MediatypeChecker.Text_MediatypeChecker.contains(aContentType)) {
            
            return TextDocument.makeTextDocument(aContentType, updatedProperties, aNode, anEncoding, aCharset);
            
        } else if (MediatypeChecker.JSON_MediatypeChecker.contains(aContentType)) {
            
            return JSONDocument.makeJSONDocument(aContentType, updatedProperties, aNode, anEncoding, aCharset);
        } else {
            return BinaryDocument.makeBinaryDocument(aContentType, updatedProperties, aNode, anEncoding);
        }
    }          
    
    
    public final static XProcDocument makeXProcDocument(final NodeModel aModel,  
                                                        final EntityResolver aResolver,
                                                        final String aContentType, 
                                                        final XS_AnyURI aBaseURI, 
                                                        final String anEncoding, 
                                                        final Map someProps, 
                                                        final Map someExtensionAttributes,
                                                        final XProcFilesystem.ResourceDescriptor aResource,
                                                        final MoPLLocator thePipeInfo,
                                                        final boolean doValidateSchemas) throws IOException, XPathException, SAXParseException, SAXException {
                        
        // Parameters are cut off at the first ';' before matching, so "text/plain; charset=utf-8"
        // is tested as "text/plain". The XML, HTML and JSON branches still pass the full
        // aContentType on, while the text and binary branches get the bare type.
        String type = aContentType;
        int semi = type.indexOf(';');
        if (semi != -1) {            
            type = aContentType.substring(0, semi);
        }

        if (MediatypeChecker.XML_MediatypeChecker.contains(type)) {
            // The flag becomes true only when validation is on, extension attributes are present
            // and the first item of the attribute is an XS_Boolean holding true. Any other item
            // type leaves it false.
            boolean removeIgnorableWhitespace = false;
            if (doValidateSchemas) {
                if (someExtensionAttributes != null) {                    
                    XdmSequence ignoreWsAttr = someExtensionAttributes.get(RemoveIgnorableWhitespace);
                    if (!ignoreWsAttr.isEmpty()) {
                        XdmItem firstItem = ignoreWsAttr.first();
                        if (firstItem instanceof XS_Boolean) {
                            removeIgnorableWhitespace = ((XS_Boolean)firstItem).getBooleanValue();
                        }
                    }
                }
            }
            return XMLDocument.makeXMLDocument(aModel, aContentType, aBaseURI, aResolver, aResource.getInputStream(), aResource.getURI(), 
                                               someProps, doValidateSchemas, removeIgnorableWhitespace, someExtensionAttributes);
        } else if (MediatypeChecker.HTML_MediatypeChecker.contains(type)) {
            return XMLDocument.makeHTMLDocument(aModel, aContentType, aBaseURI, aResolver, aResource, someProps, someExtensionAttributes);
        } else if (MediatypeChecker.Text_MediatypeChecker.contains(type)) {            
            // The charset is chosen by precedence: a charset in the content type first, then an
            // explicit anEncoding, then the resource's own charset. With "text/plain;
            // charset=latin1" and anEncoding "utf-8", the result is "latin1".
            String encoding = aResource.getCharset();
            if (anEncoding != null) {
                encoding = anEncoding;
            }
            final String charset = getCharset(aContentType, encoding);
            // The whole stream is buffered in memory before the text document is built.
            return TextDocument.makeTextDocument(type, aModel, readInputStream(aResource.getInputStream()), someProps, aBaseURI, charset);
        }  else if (MediatypeChecker.JSON_MediatypeChecker.contains(type)) {
            return JSONDocument.makeJSONDocument(aContentType, aModel, readInputStream(aResource.getInputStream()), someProps, aBaseURI, someExtensionAttributes);
        } else {
            return BinaryDocument.makeBinaryDocument(type, aModel, aResource, someProps, aBaseURI);
        }
    }
    
    /**
     * Splits on the literal "; charset=" and returns the piece after the first occurrence
     * unchanged. "text/plain; charset=utf-8" yields "utf-8". Any other spacing, such as
     * ";charset=", is not recognised, and defaultCharset is returned instead, as it is for a null
     * content type.
     */
    public static String getCharset(final String aContentType, final String defaultCharset) {
        if (aContentType != null) {
            if (aContentType.contains("; charset=")) {
                final String charset = aContentType.split("; charset=")[1];
                return charset;
            }
        }
        return defaultCharset;
    }

    /**
     * The match is exact and case-sensitive; a null argument yields false.
     */
    public static boolean isSupportedEncoding(final String anEncoding) {
        boolean isSupported = false;
        for (String aSupportedEncoding : Supported_Encodings) {
            if (aSupportedEncoding.equals(anEncoding)) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }
    
    /**
     * Returns true only when the node has exactly one child and that child is a text node. A null
     * child sequence, an XPathException or any other child count all give false.
     */
    public static boolean isSingleTextNode(final ModelNode aNode) {
        try {
         final XdmSequence childs = aNode.getAxis(NodeAxis.CHILD);
         if (childs == null)
             return false;
         if (childs.size()==1) {
             final ModelNode child = (ModelNode)childs.get(1);
             return child.getNodeKind()== ModelNode.NodeKinds.TEXT;
         }
        } catch (XPathException e) {
            return false;
        }
        return false;
    }
      
    /**
     * Copies the stream in 1024-byte chunks until read returns -1. The finally block closes the
     * stream even when a read fails.
     */
    private static final ByteArrayOutputStream readInputStream(final InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int n = 0;
        try {
            while ((n = in.read(buf)) != -1) {
                output.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return output;                
    }       
    
    /**
     * A null map is treated as empty. The content type and the base URI are added under the
     * XProcCompiler keys only when those keys are absent, and the base URI only when it is
     * non-null.
     */
    public static Map makeProps(Map someProps, final String aContentType, final XS_AnyURI aBaseURI) {
        if (someProps == null) {
            someProps = Map.EmptyMap;
        }
        if (!someProps.contains(XProcCompiler.ContentTypeKey)) {
            someProps = new Map(someProps, XProcCompiler.ContentTypeKey, new XS_String(aContentType));
        }
        if ((!someProps.contains(XProcCompiler.BaseURIKey)) && (aBaseURI!=null)) {
            someProps = new Map(someProps, XProcCompiler.BaseURIKey, aBaseURI);
        }
        return someProps;
    }
    
    /**
     * Returns null for a null map, a missing or empty entry, or a string that makeXS_AnyURI
     * rejects with a RuntimeException. An entry that is already an XS_AnyURI is returned as it is.
     */
    static XS_AnyURI getBaseURI(final Map props) {
        if (props == null) {
            return null;
        }
        final XdmSequence baseURI = props.get(TheBaseURIProperty);
        if (baseURI == null) {
            return null;
        } else if (baseURI.isEmpty()) {
            return null;
        } else {
            if (baseURI.first() instanceof XS_AnyURI) {
                return (XS_AnyURI)baseURI.first();
            } else {
                try {
                    return XS_AnyURI.makeXS_AnyURI(baseURI.first().getStringValue());
                } catch(RuntimeException x) {
                    return null;
                }                
            }
        }
    }
    
    public static byte[] decodeBase64(final String aValue) {
        return Coder64.decode(aValue);
    }
    
    public static String encodeBase64(final byte[] aValue) {
        return Coder64.encodeAsString(aValue);
    }    
    
    /**
     * Base64.isBase64 tests only whether the characters belong to the base64 alphabet, with
     * whitespace allowed. It does not check that the padding or length would decode cleanly.
     */
    public static boolean isBase64Encoded(final String aValue) {
        return Base64.isBase64(aValue);
    }
    
    /**
     * This override and all those below delegate to the wrapped node, so node identity, navigation
     * and values come from theDocument.
     */
    @Override
    public NodeModel getNodeModel() {
        return theDocument.getNodeModel();
    }
    
    @Override
    public Iterable<ModelNode> getAttributes() {
        return theDocument.getAttributes();
    }
    
    @Override
    public Iterable<ModelNode> getChildren() {
        return theDocument.getChildren();        
    }
    
    @Override
    public NodeNumber getNodeNumber() {
        return theDocument.getNodeNumber();
    }
    
    @Override
    public XS_AnyURI getDocumentBaseURI() {
        return theDocument.getDocumentBaseURI();
    }
    
    @Override
    public XS_AnyURI getBaseURI() {
        return theDocument.getBaseURI();
    }
    
    @Override
    public XS_AnyURI getRawBaseURI() {
        return theDocument.getRawBaseURI();
    }   
    
    @Override
    public String getXMLLang() {
        return theDocument.getXMLLang();
    }
    
    @Override
    public boolean isID() {
        return theDocument.isID();
    }
    
    @Override
    public boolean isIdrefs() {
        return theDocument.isIdrefs();
    }
    
    @Override
    public Iterable<ModelNode> getNamespaceNodes() {
        return theDocument.getNamespaceNodes();
    }
    
    @Override
    public boolean isNilled() {
        return theDocument.isNilled();
    }

    @Override
    public NodeKinds getNodeKind() {
        return theDocument.getNodeKind();
    }
    
    @Override
    public XS_QName getNodeName() {
        return theDocument.getNodeName();        
    }
    
    @Override
    public ModelNode getParent() {
        return theDocument.getParent();        
    }
    
    @Override
    public XS_String getXS_StringValue() throws XPathException {
        return theDocument.getXS_StringValue();        
    }
    
    @Override
    public XS_QName getTypeName() {
        return theDocument.getTypeName();        
    }
    
    @Override
    public XdmValue getTypedValue() {
        return theDocument.getTypedValue();        
    }

    @Override
    public XdmSequence getAxis(final NodeAxis anAxis, final KindTest aTest) throws XPathException {
        return theDocument.getAxis(anAxis, aTest);
    }

    @Override
    public Iterable<ModelNode> getChildrenReverse() {
        return theDocument.getChildrenReverse();
    }

    /**
     * Ordering follows the wrapped node, so a document sorts wherever its tree does.
     */
    @Override
    public int compareTo(final ModelNode other) {
        return theDocument.compareTo(other);        
    } 
    
}
