/*
 * Runs an XSLT transformation as an atomic pipeline step. The constructor declares the ports and
 * options once, and getImplementation returns a runner whose run method does the work in order.
 * That order is: read documents and options, fill in defaults, settle on an XSLT version and a
 * connector for it, compile the stylesheet, check the inputs against version 1.0 or 2.0 rules,
 * apply the stylesheet, and write the primary and secondary results. Every failure along the way
 * is turned into a specific XProc dynamic error through raiseError, and run then returns. The
 * private helpers at the end answer yes/no or version questions for run and share no state with
 * it.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.connectors.AdvancedWarningReceiver;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.connectors.XSLTStylesheet;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class XSLTStep extends AtomicXProcStep {

    /**
     * Built once per step instance by the constructor and returned as is by getSignature; its type
     * also labels every error that run raises.
     */
    private final	StepSignature 	theSignature = new StepSignature();
    /*package*/ static final QName 	theStepName = new QName("http://www.w3.org/ns/xproc", "xslt");

    /**
     * Port names are used both when declaring the signature and when reading or writing documents
     * in run, so the two uses must stay in step.
     */
    private final static String 	theStylesheetPort = "stylesheet",
            theSecondaryPort = "secondary";
    /**
     * Option names carry no namespace; the version name doubles as the attribute name searched for
     * on the stylesheet's root element in getStylesheetVersion.
     */
    private final static QName theGlobalContextItemOption = new QName("global-context-item"),
            thePopulateDefaultCollectionOption = new QName("populate-default-collection"),
            theParametersOption = new QName("parameters"),
            theStaticParametersOption = new QName("static-parameters"),
            theInitialModeOption = new QName("initial-mode"),
            theTemplateNameOption = new QName("template-name"),
            theOutputBaseUriOption = new QName("output-base-uri"),
            theVersionOption = new QName("version");

    /**
     * Error code that, when the connector reports it, run maps to XC0056 together with the
     * requested template name.
     */
    private static final QName UnknownTemplateCode = new QName("http://www.w3.org/2005/xqt-errors", "XTDE0040");
    /**
     * Error code that run maps to XC0008, the same XProc error it raises when the result flags an
     * unknown mode directly.
     */
    private static final QName UnknownModeCode = new QName("http://www.w3.org/2005/xqt-errors", "XTDE0045");

    /*package*/ XSLTStep() {

        super();
        theSignature.setType(theStepName);
        // Only the stylesheet input is restricted to XML media types and passes false for both
        // flags; source and both outputs accept any media type.
        theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.Any_Mediatype));
        theSignature.addInputPort(new PortDeclaration(theStylesheetPort, false, false, MediatypeChecker.XML_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("result", true, true, MediatypeChecker.Any_Mediatype));
        theSignature.addOutputPort(new PortDeclaration(theSecondaryPort, true, false, MediatypeChecker.Any_Mediatype));
        // Each option's declared type matches the cast run applies when reading it, for example
        // the modes as XS_QName and version as XS_String; run handles a missing value for every
        // option.
        theSignature.addDynamicOption(new OptionDeclaration(theGlobalContextItemOption, false, SequenceType.ITEM_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(theParametersOption, false, XProcCompiler.Optional_QNameMap));
        theSignature.addDynamicOption(new OptionDeclaration(thePopulateDefaultCollectionOption, false, SequenceType.BOOLEAN_ZERO_OR_ONE));
        theSignature.addDynamicOption(new OptionDeclaration(theStaticParametersOption, false, XProcCompiler.Optional_QNameMap));
        theSignature.addDynamicOption(new OptionDeclaration(theInitialModeOption, false, XProcCompiler.OneOrZeroXSQName));
        theSignature.addDynamicOption(new OptionDeclaration(theTemplateNameOption, false, XProcCompiler.OneOrZeroXSQName));
        theSignature.addDynamicOption(new OptionDeclaration(theOutputBaseUriOption, false, XProcCompiler.OneOrZeroXSAnyURI));
        theSignature.addDynamicOption(new OptionDeclaration(theVersionOption, false, SequenceType.STRING_ZERO_OR_ONE));
    }

    @Override
    public StepSignature getSignature () {

        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {

        // A fresh runner per call; everything computed during a run lives in local variables, so
        // runs share only the signature and the static constants.
        return new AtomicXProcStepImplementation() {

            @Override
            public void run(MessageSupplier theControlker) throws SuspendExecution {

                // Fetched first because the catch-all handler at the end of run needs it to build
                // its error.
                NodeModel theNodeModel = getNodeModel(theControlker);
                List<XProcDocument> theInputSources = getXProcDocuments(theControlker, "source");
                XMLDocument theStylesheetSource = (XMLDocument) getXProcDocument(theControlker, theStylesheetPort);
                XS_String theVersion = (XS_String) getOptionValue(theControlker, theVersionOption);
                // An explicit option wins; otherwise the context item is set only when there is
                // exactly one source document, so zero or several sources leave it null.
                XdmItem theGlobalContextItem = null;
                if (hasOptionValue(theControlker, theGlobalContextItemOption)) {
                    theGlobalContextItem = getOptionValue(theControlker, theGlobalContextItemOption);
                } else if (theInputSources.size() == 1) {
                    theGlobalContextItem = theInputSources.get(0);
                }
                // A missing option defaults to true.
                boolean populateDefaultCollection = ((XS_Boolean) getOptionValue(theControlker, thePopulateDefaultCollectionOption,
                        XS_Boolean.TRUE)).getBooleanValue();
                XS_QName theInitialMode = (XS_QName) getOptionValue(theControlker, theInitialModeOption);
                XS_QName theTemplateName = (XS_QName) getOptionValue(theControlker, theTemplateNameOption);

                // Missing parameter maps become the empty map, so the version checks and the
                // connector never receive null.
                Map theParameters = (Map) getOptionValue(theControlker, theParametersOption);
                if (theParameters == null) {

                    theParameters = Map.EmptyMap;
                }
                Map theStaticParameters = (Map) getOptionValue(theControlker, theStaticParametersOption);
                if (theStaticParameters == null) {

                    theStaticParameters = Map.EmptyMap;
                }
                // Fallback order for the output base URI: the option resolved to an absolute URI,
                // then the first source's URI, then the stylesheet's URI. With no option and
                // sources a.xml and b.xml, the first source's URI is used.
                XS_AnyURI theOutputBaseUri = getAbsoluteURI(theControlker, theOutputBaseUriOption);
                if (theOutputBaseUri == null) {

                    if (theInputSources.size() != 0) {

                        theOutputBaseUri = theInputSources.get(0).getValidURI();
                    } else {

                        theOutputBaseUri = theStylesheetSource.getValidURI();
                    }
                }
                // Version lookup order: the option, the root element's version attribute, then the
                // source media types. With no option, no version attribute and one JSON source,
                // checkSourcePortForVersion yields 3.0. With all-XML sources the value stays null
                // and the default connector is used below.
                if (theVersion == null) {

                    theVersion = getStylesheetVersion(theStylesheetSource);
                    if (theVersion == null) {

                        theVersion = checkSourcePortForVersion(theInputSources);
                    }
                }
                XSLTConnector theLibrary = null;
                String theVersionString = "unspecified version";
                XSLTConnector.KnownXSLTVersion theLibraryVersion = null;
                if (theVersion == null) {

                    // With no version at all, the connector is looked up with null and its own
                    // default version drives the checks further down.
                    theLibrary = getDynamicContext(theControlker).getXSLTConnector(null);
                    if (theLibrary == null) {

                        // XC0038 is raised here with no version text in the message, because none
                        // was requested.
                        raiseError(theControlker,
                                DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0038,
                                        theSignature.getType(),
                                        getStepName(theControlker),
                                        getLocator(theControlker),
                                        "No requested xslt version found, " +
                                                "no default processor defined in configuration " +
                                                "or XSLTConnector configuration error.",
                                        getDynamicContext(theControlker).getNodeModel()));
                        return;
                    }
                    theLibraryVersion = theLibrary.getDefaultVersion();
                } else {

                    theVersionString = theVersion.getStringValue();
                    // The requested string is converted to a known version enum; when no connector
                    // is available for it, the check below reports XC0038 quoting that string.
                    theLibraryVersion = XSLTConnector.KnownXSLTVersion.getVersion(theVersionString);
                    theLibrary = getDynamicContext(theControlker).getXSLTConnector(theLibraryVersion);
                }
                // Only the explicit-version branch can reach this with a null connector, because
                // the branch above already returned.
                if (theLibrary == null) {

                    raiseError(theControlker,
                            DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0038,
                                    theSignature.getType(),
                                    getStepName(theControlker),
                                    getLocator(theControlker),
                                    "Requested XSLT version '" + theVersionString +
                                            "' is not supported by choosen XSLTConnector " +
                                            "or XSLTConnector configuration error.",
                                    getDynamicContext(theControlker).getNodeModel()));
                    return;
                }
                //  now compile the stylesheet
                XSLTStylesheet theStylesheet = null;
                try {

                    // Static parameters are supplied at compile time, while ordinary parameters
                    // wait until applyTemplates. Compile warnings go through a receiver that
                    // carries this step's type, name and locator.
                    theStylesheet = theLibrary.compile(theStylesheetSource, theLibraryVersion, theStaticParameters, getDynamicContext(theControlker),
                            new AdvancedWarningReceiver(getDynamicContext(theControlker),
                                    theSignature.getType(),
                                    getStepName(theControlker),
                                    getLocator(theControlker)));
                } catch (XSLTException e) {

                    // A compile failure becomes XC0093 but keeps the connector's own error code
                    // alongside it.
                    raiseError(theControlker,
                            DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0093,
                                    e.getErrorCode(),
                                    theSignature.getType(),
                                    getStepName(theControlker),
                                    getLocator(theControlker),
                                    e.toString(),
                                    getDynamicContext(theControlker).getNodeModel()));
                    return;
                }
                // Input and parameter checks run only after a successful compile, so a broken
                // stylesheet is reported before bad inputs. Versions other than 1.0 and 2.0 skip
                // these checks entirely.
                if (XSLTConnector.KnownXSLTVersion.XSLT_2 == theLibraryVersion) {

                    // Version 2.0 rejects any JSON or binary source but accepts any number of
                    // sources, including none.
                    if (!isCorrect20Sequence(theInputSources)) {

                        raiseError(theControlker,
                                DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0094,
                                        theSignature.getType(),
                                        getStepName(theControlker),
                                        getLocator(theControlker),
                                        "Step p:xslt with version '2.0' expects XML, HTML, or text document.",
                                        getDynamicContext(theControlker).getNodeModel()));
                        return;
                    }
                    // Parameter values that are maps or arrays fail here with XC0007.
                    if (!isCorrect20Parameters(theParameters)) {

                        raiseError(theControlker,
                                DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0007,
                                        theSignature.getType(),
                                        getStepName(theControlker),
                                        getLocator(theControlker),
                                        "Step p:xslt with version '2.0' an XDM 3 or 3.1 instance as value on parameters.",
                                        getDynamicContext(theControlker).getNodeModel()));
                        return;
                    }
                }
                if (XSLTConnector.KnownXSLTVersion.XSLT_1 == theLibraryVersion) {

                    // Version 1.0 needs exactly one XML source, so both zero sources and two XML
                    // sources fail with XC0039.
                    if (!isCorrect10Sequence(theInputSources)) {

                        raiseError(theControlker,
                                DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0039,
                                        theSignature.getType(),
                                        getStepName(theControlker),
                                        getLocator(theControlker),
                                        "Step p:xslt with version '1.0' expects XML or HTML document.",
                                        getDynamicContext(theControlker).getNodeModel()));
                        return;
                    }
                    // Same value rule as the 2.0 parameter check, but failure here raises XC0105.
                    if (!isCorrect10Parameters(theParameters)) {

                        raiseError(theControlker,
                                DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0105,
                                        theSignature.getType(),
                                        getStepName(theControlker),
                                        getLocator(theControlker),
                                        "Step p:xslt with version '1.0' expects atomic value or node as value on parameters.",
                                        getDynamicContext(theControlker).getNodeModel()));
                        return;
                    }
                }
                XSLTStylesheet.XSLTResult theResult = null;
                try {

                    // Transformation errors come back inside the result rather than being thrown;
                    // anything thrown falls through to the catch-all below.
                    theResult = theStylesheet.applyTemplates(theInputSources, theGlobalContextItem, populateDefaultCollection,
                            theLibraryVersion, theParameters, theOutputBaseUri, theInitialMode, theTemplateName, getDynamicContext(theControlker), true);
                    // Only one error is raised per run; when errors are present, no documents are
                    // written.
                    if (theResult.hasErrors()) {

                        // The connector's own unknown-mode flag is checked before the error codes
                        // are inspected.
                        if (theResult.hasUnknownModeError()) {

                            raiseError(theControlker,
                                    DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0008,
                                            theSignature.getType(),
                                            getStepName(theControlker),
                                            getLocator(theControlker),
                                            "Initial mode '" + theInitialMode.getClarkName() + "' not found.",
                                            getDynamicContext(theControlker).getNodeModel()));

                        } else {

                            // Codes are checked in this order: unknown mode, unknown template,
                            // user termination (XC0096, keeping the original code), the
                            // compilation-message match (XC0093), and finally XC0095 for
                            // everything else.
                            QName theErrorCode = theResult.getErrors().getErrorCode();
                            if (theErrorCode.equals(UnknownModeCode)) {

                                raiseError(theControlker,
                                        DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0008,
                                                theSignature.getType(),
                                                getStepName(theControlker),
                                                getLocator(theControlker),
                                                "Initial mode '" + theInitialMode.getClarkName() + "' not found.",
                                                getDynamicContext(theControlker).getNodeModel()));

                            } else if (theErrorCode.equals(UnknownTemplateCode)) {

                                // The template name may be absent, in which case the message shows
                                // an empty name.
                                raiseError(theControlker,
                                        DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0056,
                                                theSignature.getType(),
                                                getStepName(theControlker),
                                                getLocator(theControlker),
                                                "Template named '" + (theTemplateName == null ? "" : theTemplateName.getClarkName()) + "' not found.",
                                                getDynamicContext(theControlker).getNodeModel()));
                            } else if (theResult.getErrors().isUserTerminated()) {

                                raiseError(theControlker,
                                        DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0096,
                                                theResult.getErrors().getErrorCode(),
                                                theSignature.getType(),
                                                getStepName(theControlker),
                                                getLocator(theControlker),
                                                theErrorCode + ": " + theResult.getErrors().getErrorMessage(),
                                                getDynamicContext(theControlker).getNodeModel()));
                            } else if (theResult.getErrors().getErrorMessage() != null && theResult.getErrors().getErrorMessage().contains("Errors were reported during stylesheet compilation")) {
                                // This case is recognised only by the message text, so it depends
                                // on the exact wording the underlying processor uses.
                                raiseError(theControlker,
                                        DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0093,
                                                theSignature.getType(),
                                                getStepName(theControlker),
                                                getLocator(theControlker),
                                                theResult.getErrors().toString(),
                                                getDynamicContext(theControlker).getNodeModel()));
                            } else {
                                raiseError(theControlker,
                                        DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0095,
                                                theSignature.getType(),
                                                getStepName(theControlker),
                                                getLocator(theControlker),
                                                theResult.getErrors().toString(),
                                                getDynamicContext(theControlker).getNodeModel()));

                            }
                        }
                    } else {

                        // Every secondary document is validated before anything is written, so a
                        // single base URI that is relative or invalid means neither output port
                        // receives any documents.
                        List<XProcDocument> secondaryResults = theResult.getSecondaryResults();
                        if (null != secondaryResults) {

                            for(XProcDocument document : secondaryResults) {

                                if (!document.getBaseURI().isValidAbsoluteURI()) {

                                    raiseError(theControlker,
                                            DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0121,
                                                    theSignature.getType(),
                                                    getStepName(theControlker),
                                                    getLocator(theControlker),
                                                    "URI '" + document.getBaseURI().getAsURI().toString() + "' of secondary result is not valid or not absolute.",
                                                    getDynamicContext(theControlker).getNodeModel()));
                                    return;
                                }
                            }
                        }
                        // The primary result is written only when it is non-empty, whereas the
                        // secondary list is written whenever it is non-null, even if it is empty.
                        if (theResult.getPrimaryResult().size() != 0) {

                            putXProcDocuments(theControlker, "result", theResult.getPrimaryResult());
                        }
                        if (secondaryResults != null) {

                            putXProcDocuments(theControlker, theSecondaryPort, secondaryResults);
                        }
                    }
                } catch (Exception e) {

                    // Any exception raised in the try block, including one from writing outputs or
                    // from the error branches above, is reported as XD0030. The message shows the
                    // exception's simple class name and text, and the stack trace also goes to
                    // standard error.
                    e.printStackTrace();
                    raiseError(theControlker, theStepName,
                            XProcRuntimeException.DynamicErrors.XD0030,
                            "[" + e.getClass().getSimpleName() + "]" + e.getMessage(),
                            theNodeModel);
                }
            }
        };
    }

    /**
     * Scans the parameter values and returns false at the first map or array; it also returns
     * false if reading the values throws. For example, a map of a to 1 and b to an empty map gives
     * false, and the empty map gives true.
     */
    private boolean isCorrect20Parameters (Map theParameters) {
        try {
            Iterator values = theParameters.values().iterator();
            XdmItem value = null;
            while (values.hasNext()) {
                value = (XdmItem) values.next();
                if (value instanceof Map || value instanceof Array) {

                    return false;
                }
            }
            return true;
        } catch (XPathException e) {

            return false;
        }
    }

    /**
     * Passes atomic values and nodes and fails on maps, arrays, or an XPathException while reading
     * the values; the test is identical to the 2.0 check, and only the error run raises differs.
     */
    private boolean isCorrect10Parameters (Map theParameters) {

        try {
            Iterator values = theParameters.values().iterator();
            XdmItem value = null;
            while (values.hasNext()) {
                value = (XdmItem) values.next();
                if (value instanceof Map || value instanceof Array) {

                    return false;
                }
            }
            return true;
        } catch (XPathException e) {

            return false;
        }
    }

    /**
     * Returns false as soon as any source is JSON or binary; other document kinds, or an empty
     * list, give true.
     */
    private boolean isCorrect20Sequence (List<XProcDocument> theInputSources) {

        for(int i = 0; i < theInputSources.size(); i++) {

            if (theInputSources.get(i) instanceof JSONDocument ||
                theInputSources.get(i) instanceof BinaryDocument) {

                    return false;
            }
        }
        return true;
    }

    /**
     * True only for a list holding exactly one XMLDocument.
     */
    private boolean isCorrect10Sequence (List<XProcDocument> theInputSources) {

        return theInputSources.size() == 1 && theInputSources.get(0) instanceof XMLDocument;
    }

    /**
     * Returns the version attribute of the stylesheet's top-level element as a string, or null
     * when the document has no children, the attribute is missing, or navigation throws.
     */
    private XS_String getStylesheetVersion (XMLDocument theStylesheetSource) {

        try {

            XdmItemIterator theNodes = theStylesheetSource.getAxis(ModelNode.NodeAxis.CHILD).iterator();
            if (!theNodes.hasNext()) {

                return null;
            }
            ModelNode theStylesheetElement = (ModelNode) theNodes.next();
            // Skips leading non-element children such as comments; if no child is an element, the
            // loop stops on the last child and that node's attributes are searched instead.
            while (theStylesheetElement.getNodeKind() != ModelNode.NodeKinds.ELEMENT && theNodes.hasNext()) {

                theStylesheetElement = (ModelNode) theNodes.next();
            }
            theNodes = theStylesheetElement.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
            while (theNodes.hasNext()) {

                ModelNode theNode = (ModelNode) theNodes.next();
                // Matches only an attribute whose name equals the no-namespace name version.
                if (theVersionOption.equals(theNode.getNodeName().getValue())) {

                    return new XS_String(theNode.getStringValue());
                }
            }
            return null;
        } catch (XPathException x) {

        }
        // An XPathException leads to the same null as a missing attribute, so run moves on to
        // checkSourcePortForVersion.
        return null;
    }

    /**
     * Returns 3.0 at the first source whose content type the XML checker does not accept; returns
     * null if every source is XML or the list is empty, which leaves the choice to the connector's
     * default.
     */
    private static XS_String checkSourcePortForVersion (List<XProcDocument> theInputSources) {

        for(XProcDocument doc : theInputSources) {

            if (!MediatypeChecker.XML_MediatypeChecker.contains(doc.getContentType())) {

                return new XS_String("3.0");
            }
        }
        return null;
    }
}
