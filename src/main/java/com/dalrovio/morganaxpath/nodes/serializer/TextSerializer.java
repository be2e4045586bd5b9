/*
 * Writes only the character data of a SAX event stream as plain text, with optional Unicode
 * normalization and per-character replacement taken from SerializerOptions. The caller sets the
 * output stream and the TextWriter first. startDocument then builds the PrintWriter with the
 * TextWriter's charset, picks the normalization form and writes any byte order mark. characters
 * prints through that writer, and endDocument flushes it. setTextWriter must come before
 * startDocument, because its charset and encoding are read there; the handlers for markup,
 * comments, DTD and entities do nothing.
 */
package com.dalrovio.morganaxpath.nodes.serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.Normalizer;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Serializes a stream of SAX events with the method 'text': only the character content is
 * written, without any escaping. Markup, comments and processing instructions are dropped.
 */
public class TextSerializer implements SerializationHandler {

    /**
     * Created in startDocument and used by characters and endDocument, so neither may run before
     * startDocument.
     */
    protected PrintWriter writer = null;
    /**
     * Null means startDocument falls back to System.out.
     */
    private OutputStream theOutputStream = null;
    private TextWriter theTextWriter = null;
    protected final SerializerOptions theOptions;
    // Unicode normalizer
    protected Normalizer.Form theNormalizer = null;

    /**
     * The options are only stored here; they are read in startDocument and characters.
     */
    public TextSerializer(SerializerOptions options) {
        theOptions = options;
    }

    @Override
    public void setOutputStream(OutputStream stream) {
        // Only the stream set before startDocument is used, since the writer wraps it there.
        theOutputStream = stream;
    }

    @Override
    public void setTextWriter(TextWriter textWriter) {
        theTextWriter = textWriter;
    }

    @Override
    public void startDocument() throws SAXException {
        // Without an output stream, output goes to System.out.
        if (theOutputStream == null) {
            theOutputStream = System.out;
        }
        // The TextWriter's charset decides how chars become bytes, which is why setTextWriter has
        // to be called first.
        writer = new PrintWriter(new OutputStreamWriter(theOutputStream, theTextWriter.getCharSet()));
        // Any value other than "none" must name a Normalizer.Form constant such as NFC, or valueOf
        // throws IllegalArgumentException.
        String t = theOptions.getNormalizationForm();
        if (!t.equals("none")) {
            theNormalizer = Normalizer.Form.valueOf(t);
        }
        // The BOM depends on the TextWriter's encoding; a null result means no BOM is written.
        byte[] BOM = theOptions.getBOM(theTextWriter.getEncoding());
        // Written straight to the stream before the writer has flushed anything.
        if (BOM != null) {
            try {
                theOutputStream.write(BOM);
            } catch (IOException ex) {
                // Only the message is kept; the IOException is not attached as the cause.
                throw new SAXException("Unable to write BOM: " + ex.getMessage());
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Flushed but not closed, so the underlying stream, which may be System.out, stays open
        // for the caller.
        writer.flush();
    }

    /**
     * Writes the text as it stands, after normalization and character mapping.
     */
    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // Normalization runs on this chunk before the replacement lookup, so replacements see the
        // normalized text.
        String stringRep = new String(chars, start, length);
        if (theNormalizer != null) {
            stringRep = Normalizer.normalize(stringRep, theNormalizer);
        }
        // Each UTF-16 char is looked up on its own: a non-null replacement is printed in its
        // place, otherwise the char goes out unescaped. For example, with a mapping from 'é' to
        // "e", "café" is written as "cafe".
        for (int i = 0; i < stringRep.length(); i++) {
            char c = stringRep.charAt(i);
            String charRef = theOptions.getCharacterReplacement(c);
            if (charRef != null) {
                writer.print(charRef);
            } else {
                writer.write(c);
            }
        }
    }

    /**
     * Comments are not part of the text output.
     */
    @Override
    public void comment(char chars[], int start, int length) {
        // NOP
    }

    /**
     * Like the other non-text events below, processing instructions produce no output and change
     * no state.
     */
    @Override
    public void processingInstruction(String target, String body) throws SAXException {
        // NOP
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // NOP
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // NOP
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // NOP
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        // NOP
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // NOP
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // NOP
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        // NOP
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // NOP
    }

    @Override
    public void endDTD() throws SAXException {
        // NOP
    }

    @Override
    public void startEntity(String name) throws SAXException {
        // NOP
    }

    @Override
    public void endEntity(String name) throws SAXException {
        // NOP
    }

    @Override
    public void startCDATA() throws SAXException {
        // NOP
    }

    @Override
    public void endCDATA() throws SAXException {
        // NOP
    }
}
