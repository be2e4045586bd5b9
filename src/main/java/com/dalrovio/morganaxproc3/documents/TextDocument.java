/*
 * Wraps plain text as an XProc document whose node tree is a document node holding one text node.
 * The static factories build that tree from a string, a byte stream, or an existing node that may
 * carry base64 content. cast converts the text into XML, HTML, JSON or another text document by
 * reparsing its string value. normalizeString and splitLines are helpers for line-oriented
 * handling of the text.
 */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XQueryAddingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;

public class TextDocument extends XProcDocument {
    public TextDocument(String ct, Map ps, ModelNode doc) {
        super(ct, ps, doc);
    }

    public ModelNode getRepresentation() {
        return this;
    }

    /**
     * With base64 set, the string value is first encoded to UTF-8 bytes and then base64-encoded;
     * otherwise the raw string value is returned.
     */
    public String getStringRepresentation(boolean base64) {
        if (base64) {
            try {
                return encodeBase64(getStringValue().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException thrown) {
                // UTF-8 is always available in Java, so this branch only exists to satisfy the
                // checked exception and falls back to the platform default charset.
                return encodeBase64(getStringValue().getBytes());
            }
        }
        return getStringValue();
    }

    public String toString() {
        return getStringValue();
    }

    /**
     * Builds a document node with a single text child holding doc, so getStringValue later returns
     * exactly doc.
     */
    public static TextDocument makeTextDocument(String ct, NodeModel model, String doc, Map ps, XS_AnyURI base) {
        List kids = new ArrayList();
        kids.add(model.makeTextNode(doc));
        return new TextDocument(ct, makeProps(ps, ct, base), model.makeDocument(kids, base));
    }

    public static TextDocument makeTextDocument(String ct, NodeModel model, ByteArrayOutputStream doc, Map ps, XS_AnyURI base, String encoding) throws UnsupportedEncodingException {
        // Decodes the buffered bytes with the given encoding before wrapping them; an unknown
        // encoding surfaces as UnsupportedEncodingException from toString.
        return makeTextDocument(ct, model, doc.toString(encoding), ps, base);
    }

    /**
     * Only whether charset is null matters here: a non-null charset means the node's text must be
     * base64, which is decoded with encoding (UTF-8 when encoding is null); a null charset takes
     * the node's text as is.
     */
    public static TextDocument makeTextDocument(String contentType, Map properties, ModelNode rawDocument, String charset, String encoding) throws XProcRuntimeException {
        String theContent;
        List kids = new ArrayList();
        if (charset != null) {
            String base64Content = makeNodeToString(rawDocument);
            // Content that is not valid base64 cannot be decoded, so it is reported as XD0040
            // rather than kept as plain text.
            if (BinaryDocument.isBase64Encoded(base64Content)) {
                byte[] binaryContent = BinaryDocument.decodeBase64(base64Content);
                if (encoding != null) {
                    try {
                        theContent = new String(binaryContent, encoding);
                    } catch (UnsupportedEncodingException thrown) {
                        // An encoding name the JVM does not know is reported as XD0039.
                        throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0039);
                    }
                } else {
                    try {
                        theContent = new String(binaryContent, "UTF-8");
                    } catch (UnsupportedEncodingException thrown2) {
                        theContent = new String(binaryContent);
                    }
                }
            } else {
                throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0040);
            }
        } else {
            theContent = makeNodeToString(rawDocument);
        }
        kids.add(rawDocument.getNodeModel().makeTextNode(theContent));
        // The new document reuses the raw node's node model and takes its base URI from the
        // supplied properties.
        return new TextDocument(contentType, properties, rawDocument.getNodeModel().makeDocument(kids, getBaseURI(properties)));
    }

    /**
     * Accepts a text node, or a document node whose children are all text nodes, and returns the
     * concatenated text; a document node with no children yields an empty string, and any other
     * node or child kind raises XD0063.
     */
    public static String makeNodeToString(ModelNode doc) throws XProcRuntimeException {
        if (doc.getNodeKind() == ModelNode.NodeKinds.TEXT) {
            return doc.getStringValue();
        } else if (doc.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE) {
            StringBuilder result = new StringBuilder();
            try {
                XdmItemIterator kids = doc.getAxis(ModelNode.NodeAxis.CHILD).iterator();
                while (kids.hasNext()) {
                    XdmItem child = kids.next();
                    ModelNode node = (ModelNode) child;
                    if (node.getNodeKind() == ModelNode.NodeKinds.TEXT) {
                        result = result.append(child.getStringValue());
                    } else {
                        throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0063);
                    }
                }
            } catch (XPathException thrown) {
            }
            return result.toString();
        } else {
            throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0063);
        }
    }

    /**
     * Dispatches on the target content type, with the first matching checker winning; each branch
     * copies this document's properties with the content type replaced by the new one.
     */
    public XProcDocument cast(DynamicXProcContext context, XS_String contentType, Map properties) throws IllegalArgumentException, XPathException, UnsupportedEncodingException, IOException, XQueryAddingException, DynamicXProcError {
        if (MediatypeChecker.XML_MediatypeChecker.contains(contentType.getStringValue())) {
            Map xmlProps = new Map(this.getProperties(), XProcDocument.TheContentTypeProperty, contentType);
            // The serialization entry is removed from the copy before the text is parsed, so it is
            // not carried over to the parsed document.
            xmlProps = (Map) xmlProps.remove(XProcCompiler.SerializationKey);
            try {
                return XMLDocument.makeXMLDocument(context.getNodeModel(), contentType.getStringValue(), this.getStringValue(), this.getBaseURI(), xmlProps);
            } catch (SAXException thrown) {
                // A parse failure while casting to an XML type becomes XD0049, with the parser
                // message attached.
                throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0049, "Cannot cast text document to '" + contentType.getStringValue() + "': " + thrown.getMessage(), context.getNodeModel());
            }
        } else if (MediatypeChecker.HTML_MediatypeChecker.contains(contentType.getStringValue())) {
            Map xmlProps = new Map(this.getProperties(), XProcDocument.TheContentTypeProperty, contentType);
            xmlProps = (Map) xmlProps.remove(XProcCompiler.SerializationKey);
            try {
                return XMLDocument.makeXMLDocument(context.getNodeModel(), contentType.getStringValue(), this.getStringValue(), this.getBaseURI(), xmlProps);
            } catch (SAXException thrown2) {
                // Same parse as the XML branch, but a failure is reported as XD0060.
                throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0060, "Cannot cast text document to '" + contentType.getStringValue() + "': " + thrown2.getMessage(), context.getNodeModel());
            }
        } else if (MediatypeChecker.Text_MediatypeChecker.contains(contentType.getStringValue())) {
            Map txtProps = new Map(this.getProperties(), XProcDocument.TheContentTypeProperty, contentType);
            ByteArrayOutputStream txtContent = new ByteArrayOutputStream();
            // The text is round-tripped through UTF-8 bytes so the same stream-based factory can
            // be used; the base URI passed is null.
            txtContent.write(getStringRepresentation(false).getBytes("UTF-8"));
            return makeTextDocument(contentType.getStringValue(), context.getNodeModel(), txtContent, txtProps, null, "UTF-8");
        } else if (MediatypeChecker.JSON_MediatypeChecker.contains(contentType.getStringValue())) {
            ByteArrayOutputStream jsonContent = new ByteArrayOutputStream();
            jsonContent.write(getStringRepresentation(false).getBytes("UTF-8"));
            Map jsonProps = new Map(this.getProperties(), XProcDocument.TheContentTypeProperty, contentType);
            jsonProps = (Map) jsonProps.remove(XProcCompiler.SerializationKey);
            try {
                // The caller's properties are passed on along with the adjusted copy and this
                // document's URI.
                return JSONDocument.makeJSONDocument(contentType.getStringValue(), context.getNodeModel(), jsonContent, jsonProps, this.getValidURI(), properties);
            } catch (XPathException xpe) {
                // JSON parse errors are translated into XProc codes: FOJS0001 (syntax) becomes
                // XD0057, FOJS0003 (duplicate key) XD0058, FOJS0005 XD0059; any other code is
                // rethrown unchanged.
                switch (xpe.getExceptionCode()) {
                    case FOJS0001:
                        throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0057, "Cannot parse '" + getStringRepresentation(false) + " to JSON: " + xpe.getMessage(), context.getNodeModel());
                    case FOJS0003:
                        throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0058, "Duplicate key in '" + getStringRepresentation(false) + " to JSON: " + xpe.getMessage(), context.getNodeModel());
                    case FOJS0005:
                        throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0059, xpe.getMessage(), context.getNodeModel());
                    default:
                        throw xpe;
                }
            }
        } else {
            // A content type matched by none of the checkers cannot be cast.
            throw new IllegalArgumentException();
        }
    }

    public static String normalizeString(String document) {
        // CRLF pairs must be replaced before lone CRs; in the other order "a\r\nb" would become
        // "a\n\nb" instead of "a\nb". Example: "a\r\nb\rc" becomes "a\nb\nc".
        return document.replaceAll("\\x0D\\x0A", "\n").replaceAll("\\x0D", "\n");
    }

    /**
     * Only '\n' separates lines, so carriage returns stay inside lines unless normalizeString ran
     * first. A trailing newline produces a final empty line: "a\nb\n" gives ["a","b",""], "\n"
     * gives ["",""], and "" gives an empty array.
     */
    public static String[] splitLines(String document) {
        List lines = new LinkedList();
        int startPtr = 0;
        while (startPtr < document.length()) {
            int nlPtr = document.indexOf('\n', startPtr);
            if (nlPtr == -1) {
                lines.add(document.substring(startPtr));
                startPtr = document.length();
            } else {
                lines.add(document.substring(startPtr, nlPtr));
                startPtr = nlPtr + 1;
            }
        }
        // The loop stops once startPtr reaches the end, so the empty line after a final '\n' has
        // to be added here.
        if (document.endsWith("\n")) {
            lines.add(new String(""));
        }
        return (String[]) lines.toArray(new String[0]);
    }
}
