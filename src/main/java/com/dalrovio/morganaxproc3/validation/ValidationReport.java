/*
 * Builds an XVRL validation report as a node tree through one emitter. A caller opens a report
 * with newValidationReport, which writes a report element and its metadata, then adds findings
 * with the report overloads. Each overload writes one complete detection element with a severity,
 * an optional code, an optional location and message text. endValidationReport adds an empty
 * digest and closes the report, and getReportDocument ends one more element before handing back
 * the emitter's document. The emitter is the only shared state, so the calls must nest in this
 * order; a separate original report can be kept alongside through addOriginalReport.
 */
package com.dalrovio.morganaxproc3.validation;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ValidationReport {

    /**
     * Unqualified attribute name read from an SVRL input element by report(ModelNode); its value
     * becomes the xpath of the location that is written out.
     */
    private static final XS_QName SVRLLocation = new XS_QName(new QName("location"));
    /**
     * Kept as a plain QName, not wrapped in XS_QName, because report(ModelNode) compares it with
     * the value of each child's node name; only children matching this SVRL text name become
     * messages.
     */
    private static final QName SVRLText = new QName("http://purl.oclc.org/dsdl/svrl", "text");
    
    /**
     * Element names in the XVRL namespace used for the output tree; the attribute names that
     * follow are unqualified.
     */
    private static final XS_QName ReportsElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "reports"));
    private static final XS_QName ReportElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "report"));
    private static final XS_QName MetadataElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "metadata"));
    private static final XS_QName TimestampElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "timestamp"));
    private static final XS_QName DocumentElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "document"));
    private static final XS_QName SchemaElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "schema"));
    private static final XS_QName ValidatorElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "validator"));
    private static final XS_QName DigestElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "digest"));
    private static final XS_QName DetectionElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "detection"));

    private static final XS_QName SeverityAtt = new XS_QName(new QName("severity"));
    private static final XS_QName CodeAtt = new XS_QName(new QName("code"));
    private static final XS_QName NameAtt = new XS_QName(new QName("name"));
    private static final XS_QName SchemaTypeNSAtt = new XS_QName(new QName("schematypens"));
    
    private static final XS_QName MessageElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "message"));
    private static final XS_QName LocationElement = new XS_QName(new QName("http://www.xproc.org/ns/xvrl", "location"));
    private static final XS_QName XPathAtt = new XS_QName(new QName("xpath"));
    private static final XS_QName JsonPathAtt = new XS_QName(new QName("jsonpath"));
    private static final XS_QName HRefAtt = new XS_QName(new QName("href"));
    private static final XS_QName LineAtt = new XS_QName(new QName("line"));
    private static final XS_QName ColumnAtt = new XS_QName(new QName("column"));

    /**
     * Receives every element this object writes; the tree grows in call order, so start and end
     * calls spread across methods must nest correctly.
     */
    private final ModelNodeEmitter theEmitter;
    /**
     * Only stored and returned for callers; nothing in this class writes it into the emitted tree.
     */
    private XProcDocument originalReport = null;
    
    /**
     * The emitter is created once from the given node model, with a null argument, and lives as
     * long as this report.
     */
    public ValidationReport(NodeModel theFactory) {
        this.theEmitter = theFactory.newEmitter(null);
    }

    public void addOriginalReport(XProcDocument theOriginalReport) {
        originalReport = theOriginalReport;
    }

    public XProcDocument getOriginalReport() {
        return originalReport;
    }

    /**
     * Opens a report element and writes its metadata at once, so detections added afterwards come
     * after the metadata inside this report; it must be paired with endValidationReport.
     */
    public void newValidationReport(XS_AnyURI documentURI,
                                    XS_AnyURI schemaURI,
                                    XS_String schemaTypeNs,
                                    String validatorName) {

        theEmitter.startElement(ReportElement,null);

        makeTrailer(documentURI,schemaURI,schemaTypeNs,validatorName);
        
    }

    /**
     * Writes an empty digest as the last child, then closes the report element opened by
     * newValidationReport.
     */
    public void endValidationReport() {

        theEmitter.startElement(DigestElement,null);
        theEmitter.endElement();

        theEmitter.endElement();
    }

    /**
     * get the validation report document
     * @return the document as a ModelNode document
     */
    public ModelNode getReportDocument() {
        // Ends the element open on the emitter at this point, then returns the emitter's document
        // as built so far.
        theEmitter.endElement();
        return theEmitter.getDocument();
    }
    /**
     * One detection for an XPath error: severity from the level, code from the error's name and
     * the exception message as text, with no location element.
     */
    public void report(ReportType level,
                        XPathException e) {

        theEmitter.startElement(DetectionElement,null);
        theEmitter.addAttribute(SeverityAtt,new XS_String(level.toString()));
        theEmitter.addAttribute(CodeAtt, new XS_String(e.getErrorName().toString()));

        theEmitter.startElement(MessageElement,null);
        theEmitter.addText(new XS_String(e.getMessage()));
        theEmitter.endElement();

        theEmitter.endElement();
    }


    /**
     * Same as the four-argument form with no language and no xpath, so the location carries only
     * line and column.
     */
    public void report(ReportType level,
                        SAXParseException e) {
        report(level,e,null,null);
    }
    public void report(ReportType level,
                        SAXParseException e,
                        String language,
                        String xpath) {

        theEmitter.startElement(DetectionElement,null);
        theEmitter.addAttribute(SeverityAtt,new XS_String(level.toString()));

        theEmitter.startElement(LocationElement, null);

        if (e.getLineNumber() > 0)
            theEmitter.addAttribute(LineAtt, new XS_String("" + e.getLineNumber()));
        if (e.getColumnNumber() > 0)
            theEmitter.addAttribute(ColumnAtt, new XS_String("" + e.getColumnNumber()));
        if (xpath != null)
            theEmitter.addAttribute(XPathAtt, new XS_String(xpath));
        theEmitter.endElement();

        theEmitter.startElement(MessageElement,null);

        // A null, empty or whitespace-only language is treated as absent, so no xml:lang attribute
        // is written.
        if (language != null && language.trim().length() != 0)
            theEmitter.addAttribute(new XS_QName(XProcCompiler.XML_LANG), new XS_String(language));
        theEmitter.addText(new XS_String(e.getMessage()));
        theEmitter.endElement();

        theEmitter.endElement();
    }

    /**
     * A plain SAX exception has no position, so this detection has no location; the text is
     * prefixed with the exception's simple class name, as in "SAXException: " followed by the
     * message.
     */
    public void report(ReportType level,
                        SAXException e) {
        theEmitter.startElement(DetectionElement,null);
        theEmitter.addAttribute(SeverityAtt,new XS_String(level.toString()));

        theEmitter.startElement(MessageElement,null);
        theEmitter.addText(new XS_String(e.getClass().getSimpleName() + ": " + e.getMessage()));
        theEmitter.endElement();

        theEmitter.endElement();
    }


    /**
     * Detection for JSON validation: the JSON pointer goes into the jsonpath attribute of the
     * location, alongside the given code and message.
     */
    public void report(ReportType level,
                        String code,
                        String jsonPointer,
                        String message) {

        theEmitter.startElement(DetectionElement,null);
        theEmitter.addAttribute(SeverityAtt,new XS_String(level.toString()));
        theEmitter.addAttribute(CodeAtt, new XS_String(code));

        theEmitter.startElement(LocationElement,null);
        theEmitter.addAttribute(JsonPathAtt, new XS_String(jsonPointer));
        theEmitter.endElement();

        theEmitter.startElement(MessageElement,null);
        theEmitter.addText(new XS_String(message));
        theEmitter.endElement();

        theEmitter.endElement();
    }


    /**
     * Turns one SVRL element into a detection with error severity: its location attribute becomes
     * the xpath of the location, and each child named as SVRL text becomes a separate message in
     * document order, while other children are skipped.
     */
    public void report(ModelNode theError) {
        try {
            theEmitter.startElement(DetectionElement,null);
            theEmitter.addAttribute(SeverityAtt,new XS_String(ReportType.Error.toString()));

            theEmitter.startElement(LocationElement, null);
            theEmitter.addAttribute(XPathAtt, theError.getAttribute(SVRLLocation).getXS_StringValue());
            theEmitter.endElement();

            XdmItemIterator iterate =
                theError.getAxis(ModelNode.NodeAxis.CHILD).iterator();
            while (iterate.hasNext()) {
                ModelNode node = (ModelNode)iterate.next();

                if (node.getNodeName().getValue().equals(SVRLText)) {
                    theEmitter.startElement(MessageElement, null);
                    theEmitter.addText(new XS_String(node.getStringValue()));
                    theEmitter.endElement();
                }
            }

            theEmitter.endElement();

        } catch (XPathException e) {}
    }

    /**
     * Severity levels; toString gives the lower-case form written into the severity attribute, so
     * Fatal_Error becomes "fatal-error".
     */
    public enum ReportType {
        Info,Warning,Error,Fatal_Error;

        @Override
        public String toString() {
            if (this == Warning) return "warning";
            if (this == Error) return "error";
            if (this == Fatal_Error) return "fatal-error";
            // Only Info reaches this line.
            return "info";
        }
    }


    /** start the trailer for the report
     */
    private final void makeTrailer(XS_AnyURI documentURI,
                                    XS_AnyURI schemaURI,
                                    XS_String schemaTypeNs,
                                    String validatorName) {
        // The timestamp is always written and is taken when the report is opened, not when it is
        // ended.
        theEmitter.startElement(MetadataElement,null);

        theEmitter.startElement(TimestampElement, null);
        theEmitter.addText(new XS_String(XS_DateTime.getCurrentDateTime().getStringValue()));
        theEmitter.endElement();

        // A document element is written only for a non-null URI; toASCIIString percent-encodes any
        // non-ASCII characters.
        if (documentURI != null) {
            theEmitter.startElement(DocumentElement, null);
            theEmitter.addAttribute(HRefAtt,
                                    new XS_String(documentURI.getAsURI().toASCIIString()));
            theEmitter.endElement();
        }

        // The schema element needs both the schema URI and its type namespace; if either is
        // missing nothing is written for the schema.
        if (schemaURI != null && schemaTypeNs != null) {
            theEmitter.startElement(SchemaElement, null);
            theEmitter.addAttribute(HRefAtt,
                                    new XS_String(schemaURI.getAsURI().toASCIIString()));

            theEmitter.addAttribute(SchemaTypeNSAtt, schemaTypeNs);
            theEmitter.endElement();
        }

        // The validator element is left out when the name is null or blank.
        if (validatorName != null && validatorName.trim().length() != 0){
            theEmitter.startElement(ValidatorElement, null);
            theEmitter.addAttribute(NameAtt, new XS_String(validatorName));
            theEmitter.endElement();
        }
        
        // Closes the metadata element only; the report element stays open to receive detections.
        theEmitter.endElement();
    }

}
