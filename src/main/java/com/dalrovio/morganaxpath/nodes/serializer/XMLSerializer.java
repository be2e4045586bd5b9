/*
 * Turns a stream of SAX events into XML text on an output stream, shaped by SerializerOptions.
 * startDocument must run first: it builds the PrintWriter over the stream (System.out if none was
 * set) using the TextWriter's charset, then writes any BOM, the XML declaration and the DOCTYPE.
 * Each startElement pushes an entry on an inner environment stack holding the element's
 * "{uri}local" name, whether indenting is allowed, and the prefixes declared on it; endElement
 * pops it, and startPrefixMapping queues mappings for the next start tag. A start tag is left
 * open, so the next content event closes it with ">" or endElement closes it with "/>". The fields
 * tabCounter, trailingTextNode and isFirstElement are shared by all handlers to decide where
 * newlines and indentation go.
 */
package com.dalrovio.morganaxpath.nodes.serializer;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Serializes a stream of SAX events.
 */
public class XMLSerializer implements SerializationHandler {

    /**
     * Default indentation string.
     */
    private static final String DEFAULT_INDENT_STRING = "   ";
    /**
     * Null until startDocument creates it; every write method dereferences it, so no content event
     * may arrive before startDocument.
     */
    protected PrintWriter writer = null;
    /**
     * Left null to mean System.out, which startDocument substitutes.
     */
    private OutputStream theOutputStream = null;
    /**
     * Supplies the charset and encoding name used in startDocument and decides which characters
     * need numeric references; startDocument dereferences it, so it must be set first.
     */
    private TextWriter theTextWriter = null;
    protected final SerializerOptions theOptions;
    // Prefix mappings pending processing.
    private final ArrayList<String[]> pendingMappings = new ArrayList<String[]>();
    // An environment stack to keep track of namespace prefix bindings.
    protected final EnvironmentStack envStack = new EnvironmentStack();
    // True if you need to add a '>'. This might not yet be done due to the fact
    // that there might be an xmlns: attribute pending.
    protected boolean pendingElementStart = false;
    // True if the next element is the root document element.
    private boolean nextElementIsRoot = false;
    // True if the next element end should be ignored (element was discarded)
    private boolean ignoreElementEnd = false;
    // Unicode normalizer
    protected Normalizer.Form theNormalizer = null;
    /**
     * Depth of the current element, used as the number of indent strings; it starts at -1 so the
     * root's startElement raises it to 0 and the root is not indented, while a child of the root
     * gets one indent string.
     */
    protected int tabCounter = -1;
    /**
     * True when the last output was text; writeIndent and startElement then add no newline, so
     * mixed content is not altered. It starts true and is cleared by writeXMLDeclaration, start
     * and end tags, and processing instructions.
     */
    protected boolean trailingTextNode = true;
    /**
     * Cleared by the first startElement, which always takes the no-indent branch, so the root
     * never gets a leading indent.
     */
    private boolean isFirstElement = true;
    /**
     * Set when a comment or processing instruction comes before the first element, so that element
     * starts on a new line when indenting.
     */
    private boolean trailingNonTexts = false;
    /**
     * Name used in the DOCTYPE; when null, startDocument writes no DOCTYPE at all.
     */
    private final QName theElementName;
    private final boolean isValidXML;
    /**
     * Indent unit repeated tabCounter times on each indented line.
     */
    protected final String theIndentString;
    /**
     * Unparsed entities and notations are written into the DOCTYPE internal subset by
     * makeDocTypeExtras.
     */
    private final XdmSequence theUnparsedEntities;
    private final XdmSequence theNotations;

    /**
     * Passes empty sequences, so this form never yields an internal subset.
     */
    XMLSerializer(SerializerOptions options, QName elementName, boolean isValidXML) {
        this(options, elementName, isValidXML, EmptySequence.EmptySequence, EmptySequence.EmptySequence);
    }

    /**
     * The indent unit comes from mox_indent_spaces when that option is set; otherwise the
     * three-space default is used.
     */
    XMLSerializer(SerializerOptions options, QName elementName, boolean isValidXML, XdmSequence unparsedEntities, XdmSequence notations) {
        theOptions = options;
        theElementName = elementName;
        this.isValidXML = isValidXML;
        String spaces = theOptions.get(SerializerOptions.Options.mox_indent_spaces);
        if (spaces != null) {
            theIndentString = makeIndentString(spaces);
        } else {
            theIndentString = DEFAULT_INDENT_STRING;
        }
        theUnparsedEntities = unparsedEntities;
        theNotations = notations;
    }

    /**
     * Parses the option as a count of spaces: "2" gives two spaces, while "0", "-1" or a
     * non-number such as "abc" fall back to the three-space default.
     */
    private String makeIndentString(String spaces) {
        StringBuilder sb = new StringBuilder();
        try {
            int s = Integer.parseInt(spaces);
            if (s < 1) {
                return DEFAULT_INDENT_STRING;
            }
            for (int i = 0; i < s; i++) {
                sb.append(" ");
            }
            return sb.toString();
        } catch (NumberFormatException e) {
            return DEFAULT_INDENT_STRING;
        }
    }

    protected PrintWriter getPrintWriter() {
        return writer;
    }

    @Override
    public void setOutputStream(OutputStream stream) {
        theOutputStream = stream;
    }

    @Override
    public void setTextWriter(TextWriter textWriter) {
        theTextWriter = textWriter;
    }

    /**
     * Output a comment made up of the content of the current character buffer
     */
    @Override
    public void comment(char chars[], int start, int length) {
        // Only a comment before the root marks trailingNonTexts; later ones do not change it.
        if (isFirstElement) {
            trailingNonTexts = true;
        }
        // A comment is content, so any open start tag must be closed with ">" first.
        outputElementStart();
        // The comment is indented one level deeper than the enclosing element and the depth is
        // restored afterwards; inside the root (depth 0) it gets one indent string.
        tabCounter++;
        writeIndent();
        writer.write("<!--");
        // The comment text is written as given, without escaping or character mapping.
        writer.write(chars, start, length);
        writer.write("-->");
        tabCounter--;
    }

    /**
     * Output characters in buffer (e.g. textContent)
     */
    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {
        // An open start tag is closed before any text is written.
        outputElementStart();
        // CDATA is chosen when the current element's "{uri}local" name is listed in the options;
        // at top level getEnvName returns null.
        if (theOptions.isCDATASection(envStack.getEnvName())) {
            writer.print("<![CDATA[");
            writeCDATA(chars, start, length);
            writer.print("]]>");
            // Marks text as last output so the following end tag or element is not moved to a new
            // line.
            trailingTextNode = true;
        } else {
            // Escaping can fail with XPathException, which is wrapped because the SAX signature
            // only allows SAXException.
            try {
                writeEscaped(chars, start, length);
            } catch (XPathException e) {
                throw new SAXException(e);
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Only flushes; the output stream is left open for the caller.
        writer.flush();
    }

    // Ends the current element environment without writing an end tag.
    public void endEmptyContentElement() {
        // Ends an element without writing any tag: depth and trailingTextNode are reset, and the
        // environment is popped unless the element was discarded and so never pushed.
        tabCounter--;
        trailingTextNode = false;
        if (ignoreElementEnd) {
            ignoreElementEnd = false;
        } else {
            envStack.endEnvironment();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // A discarded element was never pushed and never raised tabCounter, so clearing the flag
        // is all that is undone.
        if (ignoreElementEnd) {
            ignoreElementEnd = false;
            return;
        }
        // A still-open start tag means the element had no content, so it is closed as an empty
        // element "/>".
        if (pendingElementStart) {
            writer.print("/>");
            pendingElementStart = false;
            tabCounter--;
        } else {
            // The end tag goes on its own line only if every enclosing environment, this one
            // included, allows indentation; writeIndent also skips it after text.
            if (envStack.indentAllowed()) {
                writeIndent();
            }
            writer.print("</" + qName + ">");
            tabCounter--;
        }
        // Cleared so that a following sibling may start on a new line.
        trailingTextNode = false;
        // Popping after the tag is written drops every prefix binding made on this element.
        envStack.endEnvironment();
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        // No support for undeclaration of namespaces. All namespaces are
        // written in the start tag, regardless.
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // NOP
    }

    /**
     * Writes "<?target body?>" one level deeper than the enclosing element; the body passes
     * through writeEscaped with markup escaping and character maps off, so its characters are
     * copied as they are.
     */
    @Override
    public void processingInstruction(String target, String body) throws SAXException {
        if (isFirstElement) {
            trailingNonTexts = true;
        }
        outputElementStart();
        tabCounter++;
        writeIndent();
        writer.print("<?" + target);
        // A null body gives just "<?target?>" with no space.
        if (body != null) {
            writer.print(" ");
            try {
                // The body is written without escaping.
                writeEscaped(body, false, false, true, false);
            } catch (XPathException e1) {
                throw new SAXException(e1);
            }
        }
        // The closing sequence goes through an overridable method so subclasses can change it.
        writeProcessingInstructionEnd();
        // A processing instruction is not a text node
        trailingTextNode = false;
        tabCounter--;
    }

    /**
     * Default closing sequence for a processing instruction.
     */
    protected void writeProcessingInstructionEnd() {
        writer.print("?>");
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // NOP
    }

    /**
     * Start/end DTD events are ignored; a DOCTYPE declaration is written
     * in the startDocument method.
     */
    @Override
    public void startDTD(String arg0, String arg1, String arg2) throws SAXException {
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

    @Override
    public void skippedEntity(String name) throws SAXException {
        // NOP
    }

    /**
     * Writes the declaration unless omit_xml_declaration is true; standalone "omit" leaves that
     * pseudo-attribute out, otherwise yes or no is written, e.g. version 1.0, encoding UTF-8,
     * standalone omit gives <?xml version="1.0" encoding="UTF-8"?> followed by a newline.
     */
    void writeXMLDeclaration() {
        if (!theOptions.isTrue(SerializerOptions.Options.omit_xml_declaration)) {
            writer.print("<?xml version=\"" + theOptions.get(SerializerOptions.Options.version)
                    + "\" encoding=\"" + theOptions.get(SerializerOptions.Options.encoding) + "\"");
            if (!theOptions.get(SerializerOptions.Options.standalone).equals("omit")) {
                writer.print(" standalone=\"");
                if (theOptions.isTrue(SerializerOptions.Options.standalone)) {
                    writer.print("yes");
                } else {
                    writer.print("no");
                }
                writer.print("\"");
            }
            writer.print("?>\n");
            // Clearing this lets writeIndent put a following comment or processing instruction on
            // a new line.
            trailingTextNode = false;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        if (theOutputStream == null) {
            theOutputStream = System.out;
        }
        // The writer encodes with the TextWriter's charset, so that charset and any BOM both match
        // the same encoding.
        writer = new PrintWriter(new OutputStreamWriter(theOutputStream, theTextWriter.getCharSet()));
        // Any name other than "none" must match a Normalizer.Form constant such as NFC, since
        // valueOf throws IllegalArgumentException otherwise.
        String t = theOptions.getNormalizationForm();
        if (!t.equals("none")) {
            theNormalizer = Normalizer.Form.valueOf(t);
        }
        // The BOM goes straight to the stream while the new writer still holds no output, so it
        // comes before the declaration.
        byte[] BOM = theOptions.getBOM(theTextWriter.getEncoding());
        if (BOM != null) {
            try {
                theOutputStream.write(BOM);
            } catch (IOException ex) {
                throw new SAXException("Unable to write BOM: " + ex.getMessage());
            }
        }
        writeXMLDeclaration();

        if (theElementName != null) {
            String moreDocTypeInfo = null;
            boolean forceDoctypeDeclaration = false;
            // The xml method with mox_write_dtd_subset "true" and at least one notation or
            // unparsed entity forces a DOCTYPE carrying an internal subset, even without a system
            // identifier.
            if ("xml".equals(theOptions.get(SerializerOptions.Options.method)) && "true".equals(theOptions.get(SerializerOptions.Options.mox_write_dtd_subset))
                    && !(theUnparsedEntities.isEmpty() && theNotations.isEmpty())) {
                moreDocTypeInfo = makeDocTypeExtras();
                forceDoctypeDeclaration = true;
            } else if ("html".equals(theOptions.get(SerializerOptions.Options.method))
                    || ("xhtml".equals(theOptions.get(SerializerOptions.Options.method))
                    && ("5.0".equals(theOptions.get(SerializerOptions.Options.html_version))
                    || "5".equals(theOptions.get(SerializerOptions.Options.html_version))))) {
                // For html, or xhtml with html_version 5 or 5.0, the DOCTYPE is forced, giving a
                // bare <!DOCTYPE name> when no identifiers are set.
                forceDoctypeDeclaration = true;
            }

            writeDocType(theElementName, forceDoctypeDeclaration, moreDocTypeInfo);
        }
        // Tells startElement that no start tag is open yet, so the root skips outputElementStart.
        nextElementIsRoot = true;
    }

    /**
     * Builds the internal subset with notations first, then unparsed entities, each on its own
     * tab-prefixed line; one notation N and one entity E give "\tN\n\tE". Items are cast directly
     * to Notation and UnparsedEntity.
     */
    private String makeDocTypeExtras() {
        StringBuilder result = new StringBuilder();
        Iterator<XdmItem> iter = theNotations.iterator();
        while (iter.hasNext()) {
            XdmItem n = iter.next();
            if (result.length() != 0) {
                result.append("\n");
            }
            result.append("\t" + ((Notation) n).getStringValue());
        }
        iter = theUnparsedEntities.iterator();
        while (iter.hasNext()) {
            XdmItem e = iter.next();
            if (result.length() != 0) {
                result.append("\n");
            }
            result.append("\t" + ((UnparsedEntity) e).getStringValue());
        }
        return result.toString();
    }

    /**
     * Same as the three-argument form with no internal subset.
     */
    protected void writeDocType(QName elementName, boolean forceDoctypeDeclaration) {
        writeDocType(elementName, forceDoctypeDeclaration, null);
    }

    /**
     * A DOCTYPE is written only when forced or when a non-empty system id is set; with public id P
     * and system id S it is <!DOCTYPE name PUBLIC "P" "S">, with only S it is SYSTEM "S", and a
     * non-null extra is wrapped in brackets on its own lines.
     */
    protected void writeDocType(QName elementName, boolean forceDoctypeDeclaration, String extra) {
        String elementNameString = elementName.getLocalPart();
        if (elementName.getPrefix().length() != 0) {
            elementNameString = elementName.getPrefix() + ":" + elementNameString;
        }

        // Public identifier
        String pubId = theOptions.get(SerializerOptions.Options.doctype_public);

        // System identifier.
        String sysId = theOptions.get(SerializerOptions.Options.doctype_system);

        // Write a document type declaration
        if (forceDoctypeDeclaration || (sysId != null && !sysId.equals(""))) {
            writer.print("<!DOCTYPE " + elementNameString);
            if (pubId == null || pubId.equals("")) {
                if (sysId != null && !sysId.equals("")) {
                    writer.print(" SYSTEM \"" + sysId + "\"");
                }
            } else {
                writer.print(" PUBLIC \"" + pubId + "\"");
                if (sysId != null && !sysId.equals("")) {
                    writer.print(" \"" + sysId + "\"");
                }
            }
            if (extra != null) {
                writer.print("[\n" + extra + "\n]");
            }
            writer.print(">\n");
        }
    }

    /**
     * Writes the start tag: indentation, attributes, then the namespace declarations still
     * missing, leaving the tag open for outputElementStart or endElement.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // If we're throwing away this tree, just return...
        if (!envStack.isEmpty() && discardElement(envStack.getEnvName(), namespaceURI, localName, atts)) {
            // discardElement is asked only for elements nested in another one, so the root is
            // never dropped; a dropped element is neither pushed nor counted.
            ignoreElementEnd = true;
            return;
        }
        // Pushed before any output so that indentation checks and prefix lookups below include
        // this element.
        envStack.newEnvironment("{" + namespaceURI + "}" + localName, allowsIndent(namespaceURI, localName, atts));

        // The root has no open start tag before it, so nothing is closed here.
        if (nextElementIsRoot) {
            nextElementIsRoot = false;
        } else {
            outputElementStart();
        }
        tabCounter++;

        // No newline is written for the first element, after text, when indenting is off, or when
        // an ancestor forbids indenting; indentAllowedBefore skips the new element, so
        // xml:space="preserve" on it still lets its own start tag be indented.
        if (isFirstElement || trailingTextNode || !theOptions.isTrue(SerializerOptions.Options.indent) || !envStack.indentAllowedBefore()) {
            // The first element gets a newline only if a comment or processing instruction came
            // before it.
            if (trailingNonTexts && theOptions.isTrue(SerializerOptions.Options.indent)) {
                // only write a newline at the beginning of the first
                // element if there is something before it.
                writer.write("\n");
            }
            isFirstElement = false;
        } else {
            // Otherwise the tag starts a new line indented by tabCounter units.
            writer.print('\n');
            for (int i = 0; i < tabCounter; i++) {
                writer.print(theIndentString);
            }
        }
        writer.print("<" + qName);

        // Continuation lines align attributes after "<qName "; for qName "a" that is three blanks
        // added after the indent strings.
        String blanks = makeBlanks(qName);
        boolean firstAttribute = true;
        // The namespace declarations we still need
        ArrayList<String[]> requiredNses = new ArrayList<String[]>();
        // Attributes may come back sorted, depending on the options.
        Attributes att = makeAttributes(atts, theOptions);
        for (int i = 0; i < att.getLength(); i++) {
            // check if there is a prefix attribute and that its namespace is
            // known ...
            String prefix = getPrefix(att.getQName(i));
            // A prefixed attribute whose prefix is not bound to its URI in scope needs an xmlns
            // declaration; the xml prefix never does.
            if (!prefix.equals("") && !prefix.equals("xml")) {
                String uri = att.getURI(i);
                String prefixUri = envStack.getURIForPrefix(prefix);
                if (prefixUri == null || !prefixUri.equals(uri)) {
                    // Can't write the declaration yet, keep it in a data structure:
                    requiredNses.add(new String[]{prefix, uri});
                }
            }
            // The first attribute is preceded by one space, later ones by a space or an aligned
            // new line.
            if (!firstAttribute) {
                writeAttributeOrNamespaceIndent(blanks);
            } else {
                writer.print(" ");
            }
            firstAttribute = false;
            try {
                writeAttribute(namespaceURI, localName, att, i);
            } catch (XPathException e) {
                throw new SAXException(e);
            }
        }

        // Write out prefix attributes which would otherwise be missing
        for (int i = 0; i < requiredNses.size(); i++) {
            // Checked again because an earlier entry in this loop may already have declared the
            // same prefix, which avoids a duplicate xmlns; firstAttribute is already false
            // whenever this list is non-empty.
            if (!requiredNses.get(i)[1].equals(envStack.getURIForPrefix((requiredNses.get(i))[0]))) {
                String[] prefUri = requiredNses.get(i);
                // Declared on the current environment so descendants see the binding and do not
                // repeat it.
                envStack.declarePrefix(prefUri[0], prefUri[1]);
                if (!firstAttribute) {
                    writeAttributeOrNamespaceIndent(blanks);
                }
                firstAttribute = false;
                writer.print("xmlns");
                if (prefUri[0].length() != 0) {
                    writer.print(":" + prefUri[0]);
                }
                writer.print("=\"" + requiredNses.get(i)[1] + "\"");
            }
        }

        // The element's own namespace is declared when it has one, or when it has none but an
        // in-scope default binding is present and is not that same empty-string object, so
        // xmlns="" resets an inherited default.
        String currentDefNS = envStack.getURIForPrefix("");
        if (!"".equals(namespaceURI)
                || ("".equals(namespaceURI) && !(namespaceURI == currentDefNS || currentDefNS == null))) {
            // The prefix comes from qName; e.g. "p:x" in "urn:a" with p unbound writes
            // xmlns:p="urn:a", and nothing is written if p is already bound to that URI.
            String nsPrefix = getPrefix(qName);
            String prefixNS = envStack.getURIForPrefix(nsPrefix);
            if (prefixNS == null || !prefixNS.equals(namespaceURI)) {
                envStack.declarePrefix(nsPrefix, namespaceURI);
                if (!firstAttribute) {
                    writeAttributeOrNamespaceIndent(blanks);
                } else {
                    writer.print(" ");
                }
                firstAttribute = false;
                if (!nsPrefix.equals("")) {
                    writer.print("xmlns:" + nsPrefix);
                } else {
                    writer.print("xmlns");
                }
                writer.print("=\"" + namespaceURI + "\"");
            }
        }

        // Write the collected namespaces
        for (int i = 0; i < pendingMappings.size(); i++) {
            // Mappings queued by startPrefixMapping are written only for prefixes unbound anywhere
            // in scope; a prefix already bound is skipped, whatever its URI.
            String pref = pendingMappings.get(i)[0];
            if (envStack.getURIForPrefix(pref) == null) {
                envStack.declarePrefix(pref, pendingMappings.get(i)[1]);
                if (!firstAttribute) {
                    writeAttributeOrNamespaceIndent(blanks);
                } else {
                    writer.print(" ");
                }
                firstAttribute = false;
                if (!"".equals(pref)) {
                    writer.print("xmlns:" + pref + "=\"" + pendingMappings.get(i)[1] + "\"");
                } else {
                    writer.print("xmlns=\"" + pendingMappings.get(i)[1] + "\"");
                }
            }
        }

        // Cleared so a following child element may be indented.
        trailingTextNode = false;
        // Queued mappings apply only to this start tag.
        pendingMappings.clear();
        // When writeContentType returns false, outputElementStart adds no ">" later and endElement
        // writes a full end tag instead of "/>".
        pendingElementStart = writeContentType(namespaceURI, localName);
    }

    /**
     * With mox_sort_attributes off the given object is returned as is; otherwise attributes are
     * ordered by namespace URI, then local name, so b and a with no namespace become a, b, and
     * no-namespace attributes come before namespaced ones.
     */
    protected Attributes makeAttributes(Attributes atts, SerializerOptions options) {
        if (!options.isTrue(SerializerOptions.Options.mox_sort_attributes)) {
            return atts;
        }
        String[][] a = new String[atts.getLength()][3];
        for (int i = 0; i < a.length; i++) {
            a[i][0] = atts.getURI(i);
            a[i][1] = atts.getLocalName(i);
            a[i][2] = atts.getQName(i);
        }

        Arrays.sort(a, new Comparator<String[]>() {
            @Override
            public int compare(String[] o1, String[] o2) {
                int c1 = o1[0].compareTo(o2[0]);
                if (c1!=0) {
                    return c1;
                }
                return o1[1].compareTo(o2[1]);
            }
        });

        AttributesImpl result = new AttributesImpl();
        for (int i = 0; i < a.length; i++) {
            String qName = a[i][2];
            // Type and value are fetched again by qualified name from the original list.
            result.addAttribute(a[i][0], a[i][1], qName, atts.getType(qName), atts.getValue(qName));
        }
        return result;
    }

    /**
     * Writes qName="value", escaping the value through writeAttributeValue.
     */
    protected void writeAttribute(String namespaceURI, String localName, Attributes att, int i) throws XPathException {
        writer.print(att.getQName(i) + "=\"");
        writeAttributeValue(localName, namespaceURI, att.getQName(i), att.getValue(i));
        writer.print("\"");
    }

    // Collects prefix mappings; they are declared in the next startElement
    // if the prefix is not yet bound there.
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Only a mapping with both prefix and URI empty is ignored; a null URI is kept as the
        // empty string, which later gives an xmlns="" declaration.
        if (!"".equals(prefix) || !"".equals(uri)) {
            if (uri == null) {
                pendingMappings.add(new String[]{prefix, ""});
            } else {
                pendingMappings.add(new String[]{prefix, uri});
            }
        }
    }

    /**
     * Indenting is allowed unless the element has xml:space="preserve" or its "{uri}local" name is
     * listed for suppressed indentation.
     */
    protected boolean allowsIndent(String namespaceURI, String localName, Attributes atts) {
        // Check for xml:space="preserve" in the Atts
        String attVal = atts.getValue("http://www.w3.org/XML/1998/namespace", "space");
        if (attVal == null) {
            return (!theOptions.isSuppressIndentElement("{" + namespaceURI + "}" + localName));
        } else {
            return (!attVal.equals("preserve") && !theOptions.isSuppressIndentElement("{" + namespaceURI + "}" + localName));
        }
    }

    /**
     * Returns the text before the first colon, or the empty string when the name has no colon.
     */
    private String getPrefix(String qName) {
        String prefix = "";
        int pos;
        if ((pos = qName.indexOf(':')) != -1) {
            prefix = qName.substring(0, pos);
        }
        return prefix;
    }

    /**
     * Closes an open start tag with ">" so content can follow; it does nothing otherwise.
     */
    protected void outputElementStart() {
        if (pendingElementStart) {
            writer.print(">");
            pendingElementStart = false;
        }
    }

    /**
     * Default for text content: not an attribute, with markup, ampersands and character maps all
     * escaped.
     */
    private void writeEscaped(char[] chars, int start, int length) throws XPathException {
        writeEscaped(chars, start, length, false, true, true, true);
    }

    /**
     * Escapes and writes one string; character maps take precedence, then markup escaping, for
     * example "a<b" in text becomes "a&lt;b" and a double quote in an attribute becomes "&#34;".
     */
    protected void writeEscaped(char[] chars, int start, int length, boolean inAtt, boolean escapeMarkup, boolean escapeAmps, boolean escapeCharRefs) throws XPathException {
        String stringRep = new String(chars, start, length);
        // don't output whitespace-only text nodes when indenting
        if (theOptions.isTrue(SerializerOptions.Options.indent) && !inAtt && isWhitespaceOnly(stringRep) && envStack.indentAllowed()) {
            // Whitespace-only text is dropped when indenting outside attributes where indenting is
            // allowed, and clearing the flag lets the next tag start a new line.
            trailingTextNode = false;
        } else {
            // Normalization runs before escaping, so character maps see the normalized characters.
            if (theNormalizer != null) {
                stringRep = Normalizer.normalize(stringRep, theNormalizer);
            }
            for (int i = 0; i < stringRep.length(); i++) {
                char c = stringRep.charAt(i);
                String charRef = theOptions.getCharacterReplacement(c);
                // A character-map replacement is written as given, without further escaping.
                if (escapeCharRefs && charRef != null) {
                    writer.print(charRef);
                } else if (escapeMarkup) {
                    if (c == '&') {
                        // With escapeAmps off, "&{" is kept raw and any other "&" still becomes
                        // "&amp;".
                        if (!escapeAmps) {
                            // With escapeAmps off, "&{" is left raw so an attribute value template
                            // survives, and any other '&' still becomes "&amp;".
                            if (i != stringRep.length() - 1 && stringRep.charAt(i + 1) == '{') {
                                writer.write("&"); // don't escape in attribute template
                            } else {
                                writer.print("&amp;");
                            }
                        } else {
                            writer.print("&amp;");
                        }
                    } else if (c == '<') {
                        // The same escapeAmps flag leaves "<" raw when it is off.
                        if (escapeAmps) {
                            writer.print("&lt;");
                        } else {
                            writer.print("<");
                        }
                    } else if (c == '>') {
                        writer.print("&gt;");
                    } else if (theTextWriter.needsEscaping(c)) {
                        // A valid surrogate pair becomes one reference for the whole code point
                        // and skips its low half, so the pair D83D DE00 gives "&#128512;"; an
                        // unpaired surrogate gets its own reference.
                        if (Character.isHighSurrogate(c) && i + 1 < stringRep.length() && Character.isLowSurrogate(stringRep.charAt(i + 1))) {
                            writer.print("&#" + stringRep.codePointAt(i) + ";");
                            i++;
                        } else {
                            writer.print("&#" + (int) c + ";");
                        }
                    } else if (c == '"' && inAtt) {
                        // Quote, tab and newline are escaped only inside attribute values so that
                        // their values survive attribute normalization; carriage return is escaped
                        // everywhere.
                        writer.print("&#34;");
                    } else if (c == '\t' && inAtt) {
                        writer.print("&#x9;");
                    } else if (c == '\n' && inAtt) {
                        writer.print("&#xA;");
                    } else if (c == '\r') {
                        writer.print("&#xD;");
                    } else {
                        // Other characters go through the overridable writeChar hook.
                        writeChar(writer, c);
                    }
                } else {
                    writer.print(c);
                }
            }
            // Set after anything that was not dropped, including attribute values, though
            // startElement clears it again after the attributes.
            trailingTextNode = true;
        }
    }

    /**
     * Hook for writing a character that needs no escaping; the default writes it unchanged.
     */
    protected void writeChar(PrintWriter w, char c) {
        w.write(c);
    }

    /**
     * String form of writeEscaped; it passes the whole string as one range.
     */
    protected void writeEscaped(String stringRep, boolean inAtt, boolean escapeMarkup, boolean escapeAmps, boolean escapeCharRefs) throws XPathException {
        char[] chars = stringRep.toCharArray();
        writeEscaped(chars, 0, chars.length, inAtt, escapeMarkup, escapeAmps, escapeCharRefs);
    }

    /**
     * Copies the characters raw and splits each "]]>" across two CDATA sections, so "a]]>b"
     * becomes "<![CDATA[a]]]]><![CDATA[>b]]>" once wrapped.
     */
    protected void writeCDATA(char[] chars, int start, int length) {
        int end = start + length;
        for (int i = start; i < end;) {
            if (chars[i] == ']' && i + 1 < end && chars[i + 1] == ']'
                    && i + 2 < end && chars[i + 2] == '>') {
                writer.print("]]]]><![CDATA[>");
                i += 3;
            } else {
                writer.print(chars[i]);
                i++;
            }
        }
    }

    /**
     * Attribute values get every escape, with quotes, tabs and newlines turned into references.
     */
    protected void writeAttributeValue(String localName, String namespace, String prefixedName, String value) throws XPathException {
        writeEscaped(value, true, true, true, true);
    }

    /**
     * Default keeps the start tag open so outputElementStart or endElement can finish it.
     */
    protected boolean writeContentType(String namespaceURI, String localName) {
        return true;
    }

    /**
     * Default keeps every element.
     */
    protected boolean discardElement(String elementName, String namespaceURI, String localName, Attributes atts) {
        return false;
    }

    /**
     * Only space, line feed, carriage return and tab count; an empty string counts as
     * whitespace-only.
     */
    protected boolean isWhitespaceOnly(String stringRep) {
        for (int i = 0; i < stringRep.length(); i++) {
            char c = stringRep.charAt(i);
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') {
                return false;
            }
        }
        return true;
    }

    /**
     * When indenting, the next attribute or xmlns goes on a new line at tabCounter units plus the
     * blanks from makeBlanks; otherwise a single space separates them.
     */
    private void writeAttributeOrNamespaceIndent(String blanks) {
        if (theOptions.isTrue(SerializerOptions.Options.indent) && envStack.indentAllowed()) {
            // Advance to next line before adding attribute or namespace declaration.
            writer.print('\n');
            for (int i = 0; i < tabCounter; i++) {
                writer.print(theIndentString);
            }
            writer.print(blanks);
        } else {
            // Leave one space before next attribute or namespace declaration
            writer.write(" ");
        }
    }

    /**
     * Starts a new line at the current depth, but only when indenting is on, the last output was
     * not text, and every open environment allows it.
     */
    private void writeIndent() {
        if (theOptions.isTrue(SerializerOptions.Options.indent) && !trailingTextNode && envStack.indentAllowed()) {
            writer.print('\n');
            for (int i = 0; i < tabCounter; i++) {
                writer.print(theIndentString);
            }
        }
    }

    /**
     * Make a set of blank characters for indenting
     *
     * @param prefName
     */
    protected String makeBlanks(String prefName) {
        // Two more blanks than the name's length cover "<" and the following space, so "ns:e"
        // gives six.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < prefName.length() + 1 + 1; i++) {
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Keeps one Descriptor per open element; prefix lookups go from the innermost outwards, so
     * inner bindings hide outer ones.
     */
    class EnvironmentStack {

        private final Stack<Descriptor> stack = new Stack<Descriptor>();

        public boolean isEmpty() {
            return stack.isEmpty();
        }

        /**
         * Pushed by startElement for every element that is not discarded.
         */
        public void newEnvironment(String envName, boolean indentAllowed) {
            stack.push(new Descriptor(envName, indentAllowed));
        }

        /**
         * Popped by endElement or endEmptyContentElement.
         */
        public void endEnvironment() {
            stack.pop();
        }

        /**
         * Returns null when no open element binds the prefix.
         */
        public String getURIForPrefix(String pref) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                String namespace = stack.get(i).getURIForPrefix(pref);
                if (namespace != null) {
                    return namespace;
                }
            }
            return null;
        }

        /**
         * Starts one below the top, so it ignores the current element; it returns true for an
         * empty stack or a single entry.
         */
        public boolean indentAllowedBefore() {
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (!stack.get(i).indentAllowed()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * One forbidding entry anywhere, the top included, turns indentation off; an empty stack
         * allows it.
         */
        public boolean indentAllowed() {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (!stack.get(i).indentAllowed()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Binds on the top entry only; Stack.peek throws EmptyStackException when nothing is open,
         * and startElement only calls it after pushing.
         */
        public void declarePrefix(String pref, String namespace) {
            stack.peek().declarePrefix(pref, namespace);
        }

        /**
         * Returns null at top level, before the root or after it is closed.
         */
        public String getEnvName() {
            if (stack.isEmpty()) {
                return null;
            }
            return stack.peek().getEnvName();
        }

        /**
         * Holds one element's "{uri}local" name, its indentation flag and the prefixes declared on
         * that element.
         */
        private class Descriptor {

            private final String envName;
            /**
             * Declaring the same prefix again on one element replaces its earlier URI.
             */
            private final HashMap<String, String> namespaces = new HashMap<String, String>();
            private final boolean indentAllowed;

            public Descriptor(String envName, boolean indentAllowed) {
                this.envName = envName;
                this.indentAllowed = indentAllowed;
            }

            public String getEnvName() {
                return envName;
            }

            public void declarePrefix(String pref, String namespace) {
                namespaces.put(pref, namespace);
            }

            public String getURIForPrefix(String pref) {
                return namespaces.get(pref);
            }

            public boolean indentAllowed() {
                return indentAllowed;
            }
        }
    }
}
