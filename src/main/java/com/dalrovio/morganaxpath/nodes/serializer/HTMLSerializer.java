/*
 * Adapts the XML serializer to the HTML output method by overriding its hooks. It writes no XML
 * declaration, emits HTML doctypes, leaves script and style content unescaped, writes empty or
 * void elements without end tags, minimizes boolean attributes and injects a content-type meta
 * element into head. shouldHTMLSerialize decides which elements get HTML treatment: those with no
 * namespace, plus the XHTML namespace from version 5 on. The noEscaping flag set in startElement
 * is read by characters and writeAttributeValue until a script or style end clears it.
 * removeMetaContentType links writeContentType to discardElement, so an existing content-type meta
 * is dropped once one has been written.
 */
package com.dalrovio.morganaxpath.nodes.serializer;

import com.dalrovio.morganaxquery.XPathException;

import java.io.PrintWriter;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Serializes output using the HTML output method.
 */
public class HTMLSerializer extends XMLSerializer{

    private static final String XML_URI = "https://www.w3.org/XML/1998/namespace";
    /**
     * Elements and declarations in these namespaces get special handling in prefix mapping and
     * element naming.
     */
    private static final String SVG_URI = "http://www.w3.org/2000/svg";
    private static final String MATH_ML_URI = "http://www.w3.org/1998/Math/MathML";

    //within script, style elements
    private boolean noEscaping = false;

	/**
	 * Set once writeContentType has written its own content-type meta; the next meta element seen
	 * by discardElement clears it.
	 */
	private boolean removeMetaContentType = false;

    /**
     * ignoreROP is passed straight to the XML serializer.
     */
    HTMLSerializer(SerializerOptions options, QName rootQName, boolean ignoreROP){
        super(options, rootQName, ignoreROP);
    }

    /**
     * The HTML method never writes an XML declaration.
     */
    void writeXMLDeclaration() {
        //do nothing
    }

    /**
     * An explicit doctype-public or doctype-system option wins and is written with the root's
     * prefixed name; public takes precedence, with the system id appended when both are set.
     * Otherwise a version 5 root named html in any case gets a bare doctype, and every other case
     * writes nothing.
     */
    protected void writeDocType(QName rootQName, boolean publicOrSystem) {

        String name = rootQName.getLocalPart();
        if (rootQName.getPrefix().length() != 0) {
            name = rootQName.getPrefix() + ":" + name;
        }
        String doctype_public = theOptions.get(SerializerOptions.Options.doctype_public);
        String doctype_system = theOptions.get(SerializerOptions.Options.doctype_system);
        if ((doctype_public != null && !doctype_public.equals("")) ||
            (doctype_system != null && !doctype_system.equals(""))) {
        	writer.print("<!DOCTYPE " + name);
        	if ((doctype_public != null && !doctype_public.equals(""))){
        		writer.print("  PUBLIC \"" + doctype_public + "\"");
        		if (doctype_system != null && !doctype_system.equals("")) {
        			writer.print(" \"" + doctype_system + "\"");
        		}
        	} else {
        		writer.print("  SYSTEM \"" + doctype_system + "\"");        		
        	}
        	writer.print(">\n");
        	return;
        }
            
        if ((theOptions.getHTMLVersion() == 5 ||
             theOptions.get(SerializerOptions.Options.version).equals("5.0")) && 
            rootQName.getLocalPart().toLowerCase().equals("html")) {
            // The root's own case is kept, so a root named HTML gives <!DOCTYPE HTML>.
            writer.print("<!DOCTYPE " + rootQName.getLocalPart() + ">\n");
            return;
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        //the XHTML, SVG and MathML namespaces are not declared
        if ("http://www.w3.org/1999/xhtml".equals(uri) || SVG_URI.equals(uri) || MATH_ML_URI.equals(uri)) {
            return;
        }
        super.startPrefixMapping(prefix, uri);
    }

    public void startElement (String uri, String localName,
                              String qName, Attributes atts)
        throws SAXException
    {
        double version = theOptions.getHTMLVersion();
        
        // HTML-treated elements may be renamed and may switch escaping; others pass through
        // unchanged.
        if (shouldHTMLSerialize(uri)) {
            String namespace = uri;
            String name = qName;
            if (XML_URI.equals(uri)) {
                namespace = "";
            }
            //we cannot serialized SVG AND MathML elements for HTML5 with prefix
            if ((version == 5 && ("http://www.w3.org/1999/xhtml".equals(uri) || SVG_URI.equals(uri))) 
                || MATH_ML_URI.equals(uri)) {
                // Writing only the local name drops the prefix, so svg:rect becomes rect.
                name = localName;
            }
            // The flag is recomputed on every HTML-treated start tag, not only on script or style.
            noEscaping = isNonEscapingElement(namespace, localName);
            super.startElement(namespace, localName, name, atts);
        } 
        else {
                super.startElement(uri, localName, qName, atts);                
        }
            
        outputElementStart();
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException 
    {
        // Elements with an empty content model (before version 5) or a void one (version 5) close
        // through endEmptyContentElement instead of an end tag.
        if (hasEmptyContentModel(uri, localName) ||
            hasVoidContentModel(uri, localName)) {
            super.endEmptyContentElement();
        }
        else {
            double version = theOptions.getHTMLVersion();
            
            if (shouldHTMLSerialize(uri)) {
                String namespace = uri;
                String name = qName;
                if (XML_URI.equals(uri)) {
                    namespace = "";
                }
                //we cannot serialized SVG AND MathML elements with prefix
                if ((version == 5 && ("http://www.w3.org/1999/xhtml".equals(uri) || SVG_URI.equals(uri))) 
                    || MATH_ML_URI.equals(uri)) {
                    name = localName;
                }
                super.endElement(namespace, localName, name);
            } else {
                super.endElement(uri, localName, qName);
            }
        }
        // Leaving script or style turns escaping back on for the text that follows.
        if (isNonEscapingElement(uri, localName)) {
            noEscaping = false;
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        outputElementStart();
        // Text of elements listed as CDATA-section elements is wrapped in a CDATA section;
        // otherwise it is escaped, with <, > and & left raw inside script or style.
        if (theOptions.isCDATASection(envStack.getEnvName())) {
            writer.print("<![CDATA[");
            writeCDATA(ch, start, length);
            writer.print("]]>");
            trailingTextNode = true;
        }
        else {
            try{
            	writeEscaped(ch, start, length, false, !noEscaping, true, true);
            } catch (XPathException e){
            	throw new SAXException(e);
            }
        }
    }

    public void processingInstruction(String target, String data)
        throws SAXException {

        // HTML PIs close with a single '>', so a '>' in the data would end them early; it is
        // rejected with SERE0015.
        if (data.indexOf('>') != -1) {
            throw new SAXException(
                    new XPathException(XPathException.ExceptionCode.SERE0015,
                            "Character > not allowed in processing instruction while HTML serialization."));
        }
        super.processingInstruction(target, data);
    }

    /**
     * HTML processing instructions close with a bare '>'.
     */
    protected void writeProcessingInstructionEnd() {
        writer.print(">");
    }

    /**
     * Matches only script and style, in any letter case, and only for HTML-treated namespaces.
     */
    protected boolean isNonEscapingElement(String uri, String name) {
        if (!shouldHTMLSerialize(uri)) {
            return false;
        }
        String lower= name.toLowerCase();
        return
            "script".equals(lower) || 
            "style".equals(lower);
    }

    /**
     * A null or empty URI always qualifies; the XHTML namespace qualifies only from version 5 on.
     */
    protected boolean shouldHTMLSerialize(String uri) {
        return
            uri == null || 
            "".equals(uri) ||
            (theOptions.getHTMLVersion() >= 5 &&
             "http://www.w3.org/1999/xhtml".equals(uri));
    }

    /**
     * This overload always names the doctype html and ignores isPublic and publicOrSystem,
     * deciding from the doctype options alone; with neither option set, a version 5 root named
     * html gives <!DOCTYPE html>.
     */
    protected void writeDocType(QName rootQName, boolean isPublic, String publicOrSystem) {
        String name = rootQName.getLocalPart();
        String doctype_public = theOptions.get(SerializerOptions.Options.doctype_public);
        String doctype_system = theOptions.get(SerializerOptions.Options.doctype_system);
        if ((doctype_public != null && !doctype_public.equals("")) ||
            (doctype_system != null && !doctype_system.equals(""))) {
            writer.print("<!DOCTYPE html");
            if ((doctype_public != null && !doctype_public.equals(""))){
                writer.print(" PUBLIC \"" + doctype_public + "\"");
                if (doctype_system != null && !doctype_system.equals("")) {
                    writer.print(" \"" + doctype_system + "\"");
                }
            } else {
                writer.print(" SYSTEM \"" + doctype_system + "\"");        		
            }
            writer.print(">\n");
        }
        if (theOptions.getHTMLVersion() == 5 && 
            (doctype_public == null || doctype_public.equals("")) &&
            (doctype_system == null || doctype_system.equals("")) && 
            name.toLowerCase().equals("html")) {
            writer.print("<!DOCTYPE html>\n");
        }
    }

    protected void writeEscaped(char[] ch, int start, int length, boolean inAttribute, boolean escapeLTGTAMP, boolean escapeQuoteForAttr, boolean escapeNewlineForAttr) 
        throws XPathException {
        //control characters cannot be written before HTML 5
        if (theOptions.getHTMLVersion() < 5){
            for (int i = start ; i < start+length; i++) {
                char c = ch[i];
            
                if ((c >= (char)0x01 && c <= (char)0x08) ||
                    (c == (char)0x0B || c == (char)0x0C) ||
                    (c >= (char)0x0E && c <= (char)0x1F) ||
                    (c >= (char)0x7F && c <= (char)0x9F)) {
                    throw new XPathException(XPathException.ExceptionCode.SERE0014,
                          "Control char #'" + (int)c + 
                          "' cannot be represented in HTML serialization for versiosns < 5.0. ");
                }
                
            }
        }

        // The check runs before any output, so a rejected run writes none of its characters.
        super.writeEscaped(ch, start, length, inAttribute, escapeLTGTAMP, escapeQuoteForAttr, escapeNewlineForAttr);
    }


    /**
     * U+00A0 is written as the entity reference &nbsp;.
     */
    protected void writeChar(PrintWriter writer, char ch) {
        if (ch == (char)0x00A0) { // non-breaking space character
            writer.write("&nbsp;"); 
        } else {
            writer.write(ch);
        }
    }

    /**
     * Applies only before version 5; at exactly version 5 the longer list in hasVoidContentModel
     * is used, and any other version of 5 or above matches neither.
     */
    protected boolean hasEmptyContentModel(String uri, String name) {
        if (!shouldHTMLSerialize(uri)) {
            return false;
        }
        if (theOptions.getHTMLVersion() < 5) {
            String lower= name.toLowerCase();
            return
                "area".equals(lower) || 
                "base".equals(lower) || 
                "basefont".equals(lower) || 
                "br".equals(lower) || 
                "col".equals(lower) || 
                "embed".equals(lower) || 
                "frame".equals(lower) || 
                "hr".equals(lower) || 
                "img".equals(lower) || 
                "input".equals(lower) || 
                "isindex".equals(lower) || 
                "link".equals(lower) || 
                "meta".equals(lower) || 
                "param".equals(lower);
        } else {
            return false;
        }

    }

    protected boolean writeContentType(String uri, String localName) {
        // With include-content-type on, head's start tag is closed here and followed by a meta
        // element such as content="text/html; charset=UTF-8", built from the media type and
        // encoding; for other elements the parent decides.
        if (localName.toLowerCase().equals("head")  && theOptions.isTrue(SerializerOptions.Options.include_content_type)) {
            writer.print(">");
            String mediatype = theOptions.get(SerializerOptions.Options.media_type);
            if (theOptions.isTrue(SerializerOptions.Options.indent)) {
                writer.print('\n');
                // Indents one level deeper than tabCounter, placing the meta inside head.
                for (int i = 0; i < tabCounter + 1; i++ ) writer.print(theIndentString);
            }
            writer.print("<meta http-equiv=\"Content-Type\" content=\"" + 
                         mediatype + "; charset=" + theOptions.getEncoding() + 
                         "\">");
            removeMetaContentType = true;
            return false;
        } else {
            return super.writeContentType(uri, localName);
        }
    }

    protected boolean discardElement(String uri, String localName, 
                                     String name, Attributes atts) {
        // Only the first meta after the injected one is examined: the flag is cleared whether or
        // not it matches, and that meta is discarded only if its http-equiv is content-type in any
        // case.
        if (removeMetaContentType && name.equals("meta")) {
            removeMetaContentType = false;
            for (int i = 0; i<  atts.getLength(); i++) {
                if (atts.getLocalName(i).toLowerCase().equals("http-equiv") &&
                    atts.getValue(i).toLowerCase().equals("content-type")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    protected boolean hasVoidContentModel(String uri, String name) {
        if (!shouldHTMLSerialize(uri)) {
            return false;
        }
        // Checked only at exactly version 5; adds keygen, source, track and wbr to the
        // empty-content list.
        if (theOptions.getHTMLVersion() == 5) {
            String lower= name.toLowerCase();
            return
                "area".equals(lower) ||
                "base".equals(lower) ||
                "basefont".equals(lower) ||
                 "br".equals(lower) ||
                "col".equals(lower) ||
                "embed".equals(lower) ||
                "frame".equals(lower) ||
                "hr".equals(lower)  ||
                "img".equals(lower) ||
                "input".equals(lower) ||
                "isindex".equals(lower) ||
                "keygen".equals(lower) ||
                "link".equals(lower) ||
                "meta".equals(lower) ||
                "param".equals(lower) ||
                "source".equals(lower) ||
                "track".equals(lower) ||
                "wbr".equals(lower);
        } else {
            return false;
        }
    }

    protected void writeAttributeValue (String uri, String localName, String name, String value)
        throws XPathException
    {
        // Escaping of the value follows the noEscaping flag set by the current element's start
        // tag.
        writeEscaped(value, true, !noEscaping, false, true);
    }
    
    protected void writeAttribute(String uri, String localName, 
                                  Attributes atts, int i) 
            throws XPathException {
        
        String qname = atts.getQName(i);
        // The bare name is written for a listed boolean attribute under version 5, or, at any
        // version, when the value equals the qualified name, so selected="selected" becomes
        // selected; the list is checked against the qualified name passed as second argument.
        if (theOptions.getHTMLVersion() == 5 && isBooleanAttribute(localName, qname) ||
                qname.contentEquals(atts.getValue(i))) {
            writer.write(qname);
        } else {
            super.writeAttribute(uri, localName, atts, i);
        }
    }

	/**
	 * Exact, case-sensitive match on the second argument; the first is not used.
	 */
	private boolean isBooleanAttribute (String uri, String localName) {
	    return
	            "allowfullscreen".equals(localName) || 
	            "allowpaymentrequest".equals(localName) || 
	            "async".equals(localName) ||
	            "autofocus".equals(localName) ||
	            "autoplay".equals(localName) ||
	            "checked".equals(localName) ||
	            "controls".equals(localName) ||
	            "default".equals(localName) ||
	            "defer".equals(localName) ||
	            "disabled".equals(localName) ||
	            "formnovalidate".equals(localName) ||
	            "hidden".equals(localName) ||
	            "ismap".equals(localName) ||
	            "itemscope".equals(localName) ||
	            "loop".equals(localName) ||
	            "multiple".equals(localName) ||
	            "muted".equals(localName) ||
	            "nomodule".equals(localName) ||
	            "novalidate".equals(localName) ||
	            "open".equals(localName) ||
	            "playsinline".equals(localName) ||
	            "readonly".equals(localName) ||
	            "required".equals(localName) ||
	            "reversed".equals(localName) ||
	            "selected".equals(localName);
	}

}
