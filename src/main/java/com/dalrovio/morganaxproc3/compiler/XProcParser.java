/*
 * Turns the XML event stream of one XProc document into the compiler's intermediate model: step
 * declarations, libraries, compound steps, atomic step calls, and their port, option and variable
 * bindings. A pull lexer supplies one symbol at a time. Each parseX method expects the lexer on
 * its element's start event, reads the attribute events that follow, then reads its children.
 * State shared across methods includes the static option map and the variable/option provider,
 * both opened and closed in nested scopes, plus the compilation context's name generator and XPath
 * environments. Errors are recorded on the context and parsing continues, so one run can report
 * many problems.
 */
package com.dalrovio.morganaxproc3.compiler;

import static com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcNamedEvent.SubpipelineBreakingNames;
import static com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcNamedEvent.TrySubpipelineBreakingNames;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.DocumentBinding;
import com.dalrovio.morganaxproc3.binding.EmptyBinding;
import com.dalrovio.morganaxproc3.binding.InlineBinding;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.OptionBinding;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.binding.StaticDocumentBinding;
import com.dalrovio.morganaxproc3.binding.StaticInlineBinding;
import com.dalrovio.morganaxproc3.binding.TV_Document;
import com.dalrovio.morganaxproc3.binding.VariableBinding;
import com.dalrovio.morganaxproc3.compiler.LibraryDeclaration.DeclaredStatics;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration.PrimaryValues;
import com.dalrovio.morganaxproc3.compiler.StaticError.ErrorCode;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcAttributeEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcLexer;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcLexer.LexerStatus;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcNamedEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcNamedEvent.XProcAttributeNames;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcNamedEvent.XProcNames;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcPIEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcStartEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcDeclaringEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcStepHolders;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem.ResourceDescriptor;
import com.dalrovio.morganaxproc3.functions.P_ForceQName_Keys;
import com.dalrovio.morganaxproc3.intermediate.AtomicXProcStepCall;
import com.dalrovio.morganaxproc3.intermediate.CatchStep;
import com.dalrovio.morganaxproc3.intermediate.ChooseStep;
import com.dalrovio.morganaxproc3.intermediate.CollectionSetting;
import com.dalrovio.morganaxproc3.intermediate.CommonAttributes;
import com.dalrovio.morganaxproc3.intermediate.FinallyStep;
import com.dalrovio.morganaxproc3.intermediate.ForEachStep;
import com.dalrovio.morganaxproc3.intermediate.GroupStep;
import com.dalrovio.morganaxproc3.intermediate.OtherwiseStep;
import com.dalrovio.morganaxproc3.intermediate.Step;
import com.dalrovio.morganaxproc3.intermediate.StepWithOptions;
import com.dalrovio.morganaxproc3.intermediate.TryStep;
import com.dalrovio.morganaxproc3.intermediate.ViewportStep;
import com.dalrovio.morganaxproc3.intermediate.WhenStep;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG.UriSpaces;
import com.dalrovio.morganaxproc3.runtime.EnhancedStaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathMatcherCapsule;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XdmValueCapsule;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * Each instance parses the single document it was constructed for. p:import creates a separate
 * parser, with its own compilation context, for every imported resource, and close() releases this
 * instance's lexer.
 */
public class XProcParser {

    /**
     * The shared cursor over the document: getSymbol() is the current event and next() advances.
     * The methods here follow one convention. p:empty, p:document, p:pipe, p:inline, atomic
     * p:output, p:import and p:import-functions consume their own end event and return on the
     * following symbol. Most other element parsers stop on their end event and leave the caller to
     * call next().
     */
    protected final XProcLexer theLexer;

    /**
     * Static option values visible at the current point of the document. The same instance is
     * handed to the lexer at construction, so lexer and parser see one map.
     * newScope()/finishScope() bracket each p:declare-step and p:library so options declared
     * inside are dropped on exit, and snapShot() captures the current view for compound-step
     * attributes.
     */
    protected final StaticOptionDeclarationMap theStaticOptionMap = new StaticOptionDeclarationMap();

    /**
     * Receives every static error and hint, and supplies the configuration, document URI, name
     * generator, XPath engine and current XPath version. Errors go to this context rather than
     * being thrown as exceptions.
     */
    protected final CompilationContext theContext;

    /** This map knows about declared variables and dynamic options (the latter only inside p:declare-step)
     * but does not contain static options. **/
    protected DynamicVariableAndOptionProvider theVariableAndOptionProvider = null;

    /**
     * Passed as isStatic when the children of a declared p:input are parsed, so bindings written
     * on an input declaration are evaluated at compile time instead of becoming runtime bindings.
     */
    private final static boolean StaticBinding = true;

    /**
     * Elements allowed at the head of a p:declare-step or p:library body. Both parsers loop over
     * this group first, sending p:import to parseImport and p:import-functions to
     * parseFunctionImport.
     */
    public static XProcNames[] ImportGroup =
            new XProcNames[] { XProcNames.Import, XProcNames.ImportFunctions };

    /**
     * The signature elements of a step declaration. parseStepDeclaration loops over them in any
     * order, after the imports and before nested declarations and the body.
     */
    public static XProcNames[] DeclarationGroup =
            new XProcNames[] { XProcNames.Input, XProcNames.Output, XProcNames.Option };

    private static XProcNames[] LibraryGroup =
            new XProcNames[] { XProcNames.Option, XProcNames.DeclareStep };

    public XProcParser(Reader in, XS_AnyURI theURI, CompilationContext context) throws
            XProcLexerException,
            IOException {
        // The static option map is passed to the lexer factory here. It already exists because
        // field initialisers run before the constructor body.
        theLexer = XProcLexer.makeLexer(in, theURI, context, theStaticOptionMap);
        theContext = context;
        // Primes the lexer so parse() can inspect the root element's symbol immediately, without
        // calling next() first.
        theLexer.next();
    }

    public void close() {
        theLexer.close();
    };

    /**
     * Runs two passes when the root event is an XProcStepHolders. The first pass reads the
     * document so use-when expressions can be resolved; then the lexer is rewound and read again
     * with use-when handling switched on. A root of any other kind goes to phase2 without the
     * first pass. Returns null when the root is not acceptable or a lexer failure ends parsing.
     */
    public CompilationUnit parse(CompilationUnit owner, boolean isImported,
            HashSet<XS_AnyURI> importedURIs) throws
            XMLStreamException,
            XProcLexerException {
        if (theLexer.getSymbol() instanceof XProcStepHolders) {
            final XProcStepHolders e = (XProcStepHolders) theLexer.getSymbol();
            // First pass over the document, starting at the root event; fixUseWhen then evaluates
            // what this pass recorded on the event. isImported and importedURIs are forwarded
            // unchanged.
            XProcDeclaringEvent.parse(e, theLexer, theContext, isImported, importedURIs);
            // now we have parsed the use-when attributes, we can resolve them
            if (e != null && e instanceof XProcDeclaringEvent) {
                final XProcDeclaringEvent ee = (XProcDeclaringEvent) e;
                try {
                    ee.fixUseWhen(theContext, importedURIs);
                } catch (final XProcDeclaringEvent.XPathInUseWhenException ex) {
                    // A failing use-when expression is reported as XS0107, naming the expression
                    // text and the underlying exception. Processing then continues, so later
                    // errors can still be found.
                    theContext.markError(StaticError.ErrorCode.XS0107, ex.getSourcePosition(),
                            "Error in XPath expression '" +
                                    ex.getXPathExpression() + "': " + ex.getException().toString());
                }
            }
            // Rewinds to the start of the document. With use-when handling switched on, the second
            // pass sees the filtered event stream, and next() primes its first symbol again.
            theLexer.reset();
            theLexer.turnUseWhenHandlingOn();
            theLexer.next();
        }

        return phase2(owner, isImported, importedURIs);
    }

    private CompilationUnit phase2(CompilationUnit owner, boolean isImported,
            HashSet<XS_AnyURI> importedURIs) {
        try {
            if (theLexer.getSymbol().getName() == XProcNames.DeclareStep) {
                StepDeclaration or = null;
                if (owner instanceof StepDeclaration) {
                    or = (StepDeclaration) owner;
                }
                return parseStepDeclaration(or, new HashSet<String>(), true, false, true,
                        isImported, false, importedURIs);
            } else if (theLexer.getSymbol().getName() == XProcNames.Library) {
                return parseLibraryDeclaration(owner, importedURIs);
            } else {
                String rd = "";
                // p:pipeline gets its own explanatory message; any other root element is named in
                // a generic one.
                if (theLexer.getSymbol().getQName().getLocalPart().equals("pipeline")) {
                    rd = "p:pipeline is no longer supported in XProc 3.0, use p:declare-step instead.";
                } else {
                    rd =
                            "Element '" + theLexer.getSymbol().getQName().toString() +
                                    "' not allowed as root.";
                }

                // The error code depends on how the document was reached: XS0059 for the document
                // being compiled, XS0052 when the wrong root comes from a p:import.
                ErrorCode c = ErrorCode.XS0059;
                if (isImported) {
                    c = ErrorCode.XS0052;
                }
                markError(c, theLexer.getSymbol()
                        .getSourcePosition(), rd);
            }
        } catch (final XProcLexerException e) {
            theContext.markError(new StaticError(e.getLocation(), e.getMessage()));
        }
        return null;
    }

    /**
     * Raise an error code if a boolean is true
     * 
     * @param isTrue
     *            a boolean that, if true, will raise the error
     * @param code
     *            the error code to be raised if the first argument is true
     * @param sp
     *            the source position where the condition is violated
     * @param message
     *            a free text message describing the reason of the error
     */
    public void markError(boolean isTrue, StaticError.ErrorCode code, XProcEventSourcePosition sp,
            String message) {
        // Delegates to the static form with this parser's context, so subclasses and callers need
        // not pass the context themselves.
        markError(theContext, isTrue, code, sp, message);
    }

    /**
     * Raise an error code
     * 
     * @param code
     *            the XProc error code to be raised
     * @param sp
     *            the source position where the condition is violated
     * @param message
     *            a free text message describing the reason of the error
     */
    public void markError(StaticError.ErrorCode code, XProcEventSourcePosition sp, String message) {
        // Unconditional form; it also delegates to the static method, so every error ends up on
        // theContext.
        markError(theContext, code, sp, message);
    }

    /**
     * Raise an error code if a boolean is true
     * 
     * @param context
     *            the runtime context against which the error has to be raised
     * @param isTrue
     *            a boolean that, if true, will raise the error
     * @param code
     *            the error code to be raised if the second argument is true
     * @param sp
     *            the source position where the condition is violated
     * @param message
     *            a free text message describing the reason of the error
     */
    public static void markError(CompilationContext context, boolean isTrue,
            StaticError.ErrorCode code, XProcEventSourcePosition sp, String message) {
        // The condition form lets each check be written as a single call; nothing is recorded when
        // the condition is false.
        if (isTrue) {
            markError(context, code, sp, message);
        }

    }

    /**
     * Raise an error code
     * 
     * @param context
     *            the runtime context against which the error has to be raised
     * @param code
     *            the XProc error code to be raised
     * @param sp
     *            the source position where the condition is violated
     * @param message
     *            a free text message describing the reason of the error
     */
    public static void markError(CompilationContext context, StaticError.ErrorCode code,
            XProcEventSourcePosition sp, String message) {
        // Every markError overload ends here, on the context's own markError.
        context.markError(code, sp, message);
    }

    /**
     * Raise a hint for the XProc document that is currently compiled
     * 
     * @param sp
     *            the source position the hint refers to
     * @param message
     *            a free text message describing the hint
     */
    public void raiseHint(final XProcEventSourcePosition sp, String message) {
        // Hints are recorded on the context alongside errors; unlike errors, they describe ignored
        // or useless constructs.
        theContext.raiseHint(sp, message);
    }

    /**
     * Accepts the three spellings of a step type. Q{uri}local goes through
     * CompilationContext.convertEQName. prefix:local is resolved against the attribute's in-scope
     * namespaces. A bare local name is built with a null namespace, which
     * javax.xml.namespace.QName stores as the empty string, so parseStepDeclaration then rejects
     * it with XS0025. Example: with prefix my bound to urn:x, 'my:sum' gives namespace urn:x,
     * local part sum and prefix my.
     */
    public static QName makeStepType(final XProcAttributeEvent e) {
        QName stepType = null;
        final String value = e.getAttributeValue();
        if (value.startsWith("Q{")) {
            stepType = CompilationContext.convertEQName(value);
        } else {
            // Splits on ':' to separate the prefix from the local part; a single part means no
            // prefix was written.
            final String[] eqname = value.split("\\:");
            String namespace = null;
            if (eqname.length != 1) {
                namespace = e.getNamespaceForPrefix(eqname[0]);
            }
            if (eqname.length == 1) {
                stepType = new QName(namespace, value);
            } else {
                stepType = new QName(namespace, eqname[1], eqname[0]);
            }
        }
        return stepType;
    }

    /**
     * Reports XS0097 for any attribute in the XProc namespace on an XProc element; elementName is
     * used only in the message.
     */
    private void checkAttributeNamespace(final XProcAttributeEvent e, String elementName) {
        if (e.isInXProcNamespace()) {
            markError(StaticError.ErrorCode.XS0097, e.getSourcePosition(),
                    "Attribute in XProc namespace '" + e.getQName().toString() +
                            "' not allowed on " + elementName + ".");
        }
    }

    /**
     * Parses a step declaration
     * 
     * @param parent
     *            the parent compilation unit
     * @param excludedPrefixes
     *            a set of excluded prefixes. This set can be updated by running this method.
     * @param expandTextDefault
     *            the default value of the expandText attribute if not specified explicitly
     * @param isInLibrary
     *            true if the parsed step is part of a p:library
     * @param requireVersion
     *            true if the version attribute is required
     * @param requireType
     *            true if the type attribute is required (typically true for imported steps)
     * @param defaultPSVIRequired
     *            a default values used if the psviRequired attribute is not found
     * @param importedURIs
     *            the URIs currently being imported
     * @return the parsed step declaration
     * @throws XProcLexerException
     *             if the lexer fails
     */
    private StepDeclaration parseStepDeclaration(final CompilationUnit parent,
            Set<String> excludedPrefixes, boolean expandTextDefault, boolean isInLibrary,
                                                 boolean requireVersion, boolean requireType,
            boolean defaultPSVIRequired, HashSet<XS_AnyURI> importedURIs) throws
            XProcLexerException {

        // Opens the static option scope and the visible function library scope for this
        // declaration. Together with the provider pushed below and the XPath environment opened
        // after the attributes, they are closed in the last lines of the method.
        theStaticOptionMap.newScope();
        theContext.getConfiguration().getVisibleFunctionsLibraries().newScope();

        // Built from the start event before next() moves past it. The element's source position,
        // namespaces and base URI feed the StaticXProcContext. The name generator supplies a
        // unique internal name that is independent of @name.
        final StepDeclaration declaration =
                new StepDeclaration(parent,
                        theContext.getURI(),
                        theContext.getNameGenerator().nextName(),
                        new StaticXProcContext(
                                theLexer.getSymbol().getSourcePosition()
                                        .asMoPLLocator(),
                                theLexer.getSymbol()
                                        .asStartEvent().getNamespaces(),
                                theLexer.getSymbol()
                                        .asStartEvent().getBaseURI(),
                                theContext.getConfiguration().getMessageStream()),
                        theLexer.getSymbol().getSourcePosition());

        // Pushes a provider for this declaration whose parent is the enclosing provider, or null
        // at the top. The parent is restored near the end of the method, so nested declarations
        // form a chain matching the element nesting.
        theVariableAndOptionProvider =
                new DynamicVariableAndOptionProvider(theVariableAndOptionProvider, declaration);

        boolean expandText = expandTextDefault;
        // A copy, so @exclude-inline-prefixes on this element affects only this declaration and
        // its descendants, never the caller's set.
        final Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        // The p:declare-step position is captured now because the lexer will move on; the version,
        // type and import errors below are reported here.
        final XProcEventSourcePosition declareStepSP = theLexer.getSymbol().getSourcePosition();
        final QName importQName = theLexer.getSymbol().getQName();

        // Kept so that setHasBody can be called on it once the subpipeline has been parsed.
        final XProcDeclaringEvent theStepElement =
                (XProcDeclaringEvent) theLexer.getSymbol().asStartEvent();
        theLexer.next();

        boolean versionSeen = false;
        boolean psviRequiredSeen = false;
        XS_Decimal xpathVersion = null;
        // Attributes arrive as separate events after the start event. The loop ends at the first
        // non-attribute symbol, which is the first child or the end event.
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(e, "p:declare-step");
            switch (e.getAttributeName()) {
            case Name:
                // @name must be an NCName. An invalid value is reported and the display name is
                // left unset.
                if (!Verifier.isNCName(e.getAttributeValue())) {
                    markError(ErrorCode.XS0077, e.getSourcePosition(),
                            "'" + e.getAttributeValue() +
                                    "' is not a valid step name: Has to be NCName.");
                } else {
                    declaration.setDisplayName(e.getAttributeValue());
                }
                break;
            case Type:
                // A type with no namespace, or in the XProc namespace, is rejected with XS0025. It
                // is then replaced by a QName in a private error namespace that keeps the local
                // part, so the declaration still has a type and parsing can continue.
                QName stepType = makeStepType(e);
                if ("".equals(stepType.getNamespaceURI()) ||
                        "http://www.w3.org/ns/xproc".equals(stepType.getNamespaceURI())) {
                    markError(ErrorCode.XS0025, e.getSourcePosition(),
                            "'" + e.getAttributeValue() +
                                    "' is not a valid step type: Has to be QName and namespaceURI must not be XProc's namespace ");
                    stepType = new QName("http://morgana-error", stepType.getLocalPart());
                }
                // The local part is checked separately; an invalid one is reported but the type is
                // still stored.
                markError((!Verifier.isNCName(stepType.getLocalPart())), ErrorCode.XS0077, e
                        .getSourcePosition(),
                        "'" + e.getAttributeValue() +
                                "' is not a valid step type: Has to be QName and namespaceURI must not be XProc's namespace ");
                declaration.setType(stepType);
                break;
            case PSVIRequired:
                try {
                    // Marked as seen before the value is converted, so even an invalid literal
                    // stops the library default below from being applied.
                    psviRequiredSeen = true;
                    declaration
                            .setPSVIRequired(CompilationContext.makeBoolean(e.getAttributeValue()));
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0077, e.getSourcePosition(),
                            "Value of @psvi-required has to be a boolean literal, but is '" +
                                    e.getAttributeValue() + "'.");
                }
                break;
            case XPathVersion:
                // Null when the value is not a decimal or not a supported version; the default
                // XPath version is then used when the environment is opened.
                xpathVersion = getXPathVersion(e.getAttributeValue(), e.getSourcePosition());
                break;
            case ExcludeInlinePrefixes:
                // Adds namespace URIs to the inner set only; the caller's set is unchanged.
                parseExcludeInlinePrefixes(e.getAttributeValue(), innerExcludedPrefixes);
                break;
            case Version:
                // Only the presence of @version matters for the XS0062 check below, whether or not
                // the value passes checkXProcVersion.
                versionSeen = true;
                checkXProcVersion(e.getAttributeValue(), e.getSourcePosition());
                break;
            case ExpandText:
                try {
                    // Changes the expand-text default for everything inside this declaration. An
                    // invalid literal keeps the inherited value.
                    expandText = CompilationContext.makeBoolean(e.getAttributeValue());
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0113, e.getSourcePosition(),
                            "Value of @expand-text has to be a boolean literal, but is '" +
                                    e.getAttributeValue() + "'.");
                }
                break;

            case Visibility:
                // Parsed, and so validated, in every case, but applied only inside a p:library.
                // Elsewhere a hint says it is ignored, and an invalid value is still reported by
                // parseVisibility.
                final Visibility visibility = parseVisibility(e, theContext);
                if (!isInLibrary) {
                    theContext.raiseHint(e.getSourcePosition(),
                            "@visibility is always ignored if p:declare-step is not child of p:library.");
                } else if (visibility != null) {
                    declaration.setVisibility(visibility);
                }
                break;
            default:
                // Attributes in a foreign namespace are kept on the declaration as extension
                // attributes. Anything else, including unqualified unknown attributes, is XS0008.
                if (isExtensionAttribute(e.getQName())) {
                    declaration.addExtensionAttribute(e.getQName(), e.getAttributeValue());
                    break;
                }
                markError(StaticError.ErrorCode.XS0008, e.getSourcePosition(),
                        "Attribute '" + e.getQName().toString() + "' not allowed in p:declare-step.");
            }
            theLexer.next();
        }

        // Only phase2 passes requireVersion true; nested and library declarations do not require
        // @version.
        if (requireVersion) {
            markError((!versionSeen), StaticError.ErrorCode.XS0062, declareStepSP,
                    "Attribute 'version' is required on p:declare-step, but was not found.");
        }
        // Steps in a p:library receive the library's @psvi-required through defaultPSVIRequired
        // unless they set it themselves. Only a true default is applied.
        if (!psviRequiredSeen && defaultPSVIRequired) {
            declaration.setPSVIRequired(true);
        }
        // requireType comes from phase2's isImported, so the top-level declaration of an imported
        // document must have @type; XS0053 otherwise.
        markError(((requireType) && (!declaration.hasStepType())), StaticError.ErrorCode.XS0053,
                declareStepSP, "Imported 'p:declare-step' needs @type.");

        // Opened before imports, options and the body are parsed, so every expression inside is
        // compiled for this XPath version. endXPathEnvironment at the end closes it.
        if (xpathVersion != null) {
            theContext.newXPathEnvironment(xpathVersion);
        } else {
            theContext.newXPathEnvironment(XProcEngine.TheDefaultXPathVersion);
        }

        // Imports and nested declarations make a body mandatory. This is checked against the
        // parsed subpipeline, with XS0100.
        boolean theBodyIsNotEmtpy = false;
        // There is no next() in this loop: parseImport and parseFunctionImport consume their own
        // end events and leave the lexer on the following sibling.
        while (theLexer.getSymbol().isStartEvent(ImportGroup)) {
            theBodyIsNotEmtpy = true;
            if (theLexer.getSymbol().isStartEvent(XProcNames.Import)) {
                // requireType is passed as parseImport's third argument; parseImport inverts it
                // when asking the parent whether the resource was already imported.
                final CompilationUnit imported =
                        parseImport(importedURIs, declaration, requireType);
                if (imported instanceof StepDeclaration) {
                    final StepDeclaration steptype = (StepDeclaration) imported;
                    // Marks the imported step as the head of its document, then registers it as
                    // imported (flag true). declareStep returns false when the type is already
                    // known, which gives XS0036.
                    steptype.setIsImportedHead();
                    if (!declaration.declareStep(steptype, true)) {
                        markError(ErrorCode.XS0036, declareStepSP,
                                "Step type '" + steptype.getType().toString() +
                                        "' (imported from " +
                                        steptype.getBaseURI() +
                                        ") is already declared.");
                    }
                } else if (imported instanceof LibraryDeclaration) {
                    final LibraryDeclaration importedLibrary = (LibraryDeclaration) imported;
                    // Every step of an imported library is registered. Duplicates are reported one
                    // by one and the loop continues.
                    for (final StepDeclaration theLibrarysStep : importedLibrary
                            .getDeclaredSteps()) {
                        if (!declaration.declareStep(theLibrarysStep, true)) {
                            markError(ErrorCode.XS0036, declareStepSP,
                                    "Step type '" + theLibrarysStep.getType().toString() +
                                            "' (imported from " +
                                            theLibrarysStep.getBaseURI() + ") is already declared.");
                        }
                    }
                    // Only public static options of the imported library become visible here, each
                    // with its value already computed in the library. A name already in the map
                    // gives XS0091 and the existing value is kept.
                    for (final DeclaredStatics theStatic : importedLibrary
                            .getDeclaredStatics()) {
                        if (theStatic.isPublic()) {
                            if (theStaticOptionMap.hasEntry(theStatic.getName())) {
                                markError(ErrorCode.XS0091,
                                        declareStepSP,
                                        "Static option '" + theStatic.getName().toString() +
                                                "' cannot be shadowed.");
                            } else {
                                theStaticOptionMap.addEntry(theStatic.getName(), theStatic
                                        .getType(), theStatic.getValue());
                            }
                        }
                    }
                }

            } else {
                parseFunctionImport();
            }
        }

        // Set when any declared output carries a connection. An atomic declaration (empty
        // subpipeline) must not have one, checked with XS0029 after the body.
        boolean sawConnection = false;
        while (theLexer.getSymbol().isStartEvent(DeclarationGroup)) {
            // Position of the element's start event, captured before the child parser moves the
            // lexer; the option errors are reported here.
            final XProcEventSourcePosition theEventsPSVI = theLexer.getSymbol().getSourcePosition();
            switch (theLexer.getSymbol().getName()) {
            case Input:
                // Each signature parser returns with the lexer on the element's end event. The
                // XS0011/XS0030 errors below therefore use that end event's position, and the
                // next() after the switch steps past it.
                final PortDeclaration inputPort =
                        parseInput(innerExcludedPrefixes, expandText);
                // The duplicate-name check comes first, so a duplicate port is reported once with
                // XS0011. A second primary input gives XS0030. In both cases the port is not
                // added.
                if (declaration.hasPort(inputPort.getName())) {
                    markError(StaticError.ErrorCode.XS0011, theLexer.getSymbol()
                            .getSourcePosition(),
                            "Port name '" + inputPort.getName() + "' declared twice.");
                } else if ((declaration.getDeclaredPrimaryInputPort() != null) &&
                        (inputPort.isPrimary())) {
                    markError(StaticError.ErrorCode.XS0030, theLexer.getSymbol()
                            .getSourcePosition(),
                            "Primary input port already declared on '" +
                                    declaration.getDisplayName() + "'.");
                } else {
                    declaration.addInputPort(inputPort);
                }

                break;
            case Output:
                final PortDeclaration outputPort =
                        parseCompoundOutput(innerExcludedPrefixes, expandText, true);
                if (declaration.hasPort(outputPort.getName())) {
                    markError(StaticError.ErrorCode.XS0011, theLexer.getSymbol()
                            .getSourcePosition(),
                            "Port name '" + outputPort.getName() + "' declared twice.");
                } else if ((declaration.getDeclaredPrimaryOutputPort() != null) &&
                        (outputPort.isPrimary())) {
                    markError(StaticError.ErrorCode.XS0014, theLexer.getSymbol()
                            .getSourcePosition(),
                            "Primary output port already declared on '" +
                                    declaration.getDisplayName() + "'.");
                } else {
                    declaration.addOutputPort(outputPort);
                }
                // Evaluated even if the port was rejected above, so a connection on a duplicate
                // output still counts for the XS0029 check.
                if (outputPort.getBinding().hasBinding()) {
                    sawConnection = true;
                }
                break;
            case Option:
                // Option parsing is delegated. isInLibrary is forwarded, and the current static
                // map and provider let the option's expressions resolve names in scope.
                final OptionDeclaration optionDecl =
                        OptionDeclaration.parseOptionDeclaration(theLexer, declaration, isInLibrary,
                                theContext,
                                theStaticOptionMap,
                                theVariableAndOptionProvider, false, false);
                // A name that already has a static value cannot be declared again in any form.
                // XS0088 is reported here and nothing is added.
                if (theStaticOptionMap.hasEntry(optionDecl.getName())) {
                    markError(ErrorCode.XS0088, theEventsPSVI,
                            "Static option '" + optionDecl.getName().toString() +
                                    "' cannot be shadowed.");
                } else if (optionDecl.isDeclaredAsStatic()) {
                    // Static options are evaluated now. The value first comes from the context's
                    // getDefaultOptionValue, which may fail with XS0107. Only if the value is
                    // still null is the option's default expression evaluated, with no context
                    // item, against the static map, at position 1 of size 1.
                    declaration.registerStaticOption(optionDecl.getName());
                    XdmSequence value = null;

                    try {
                        value =
                                theContext.getDefaultOptionValue(optionDecl);
                    } catch (XPathException ex) {
                        markError(ErrorCode.XS0107, theEventsPSVI,
                                "Unable to evaluate XPath expression supplied for static option '" +
                                        optionDecl.getName().toString() + "': " +
                                        ex.getMessage());
                    }
                    if (value == null) {
                        try {
                            value =
                                    optionDecl
                                            .getDefaultValue()
                                            .evaluate(null, theStaticOptionMap, 1, 1);
                        } catch (XPathException e) {
                            // An evaluation failure leaves the empty sequence as the value, so the
                            // map entry below is still added under the option's name.
                            value = EmptySequence.EmptySequence;
                            ErrorCode cd = ErrorCode.XS0107;
                            if (e.getExceptionCode() == XPathException.ExceptionCode.XPDY0002) {
                                cd = ErrorCode.XS0107;
                            }
                            markError(cd, theEventsPSVI,
                                    "Unable to evaluate select expression '" +
                                            optionDecl
                                                    .getDefaultValue().getExpression() +
                                            "': " +
                                            e.getMessage());
                        }
                    }
                    // now we have to check whether the value actually matches the declared type
                    // If not: raise XD0036
                    try {
                        // A value that does not match the declared type is converted with
                        // ValueFactory.convertSequence using the engine's static context. If
                        // conversion fails, XD0036 is reported and the value becomes the empty
                        // sequence.
                        if (!optionDecl.getType().matches(value)) {
                            final XdmSequence av =
                                    ValueFactory.convertSequence(
                                            value, optionDecl.getType(), theContext
                                                    .getXPathEngine().getStaticXQueryContext());
                            value = av;
                        }
                    } catch (XPathException e) {
                        markError(ErrorCode.XD0036, theEventsPSVI,
                                "Value '" + value.getStringValue() +
                                        "' does not match type declared for option '" +
                                        optionDecl.getName().toString() + "': '" +
                                        optionDecl.getType().toString() + "'.");
                        value = EmptySequence.EmptySequence;

                    }
                    // Added whether or not an error occurred above, so later expressions in this
                    // scope can refer to the option.
                    theStaticOptionMap.addEntry(optionDecl.getName(), optionDecl.getType(), value);
                } else {
                    // Dynamic options are kept on the declaration. addDynamicOption returns false
                    // for a duplicate name, which is reported as XS0004.
                    markError(((!declaration.addDynamicOption(optionDecl))), ErrorCode.XS0004,
                            theEventsPSVI,
                            "Option '" + optionDecl.getName().toString() + "' already declared.");
                }
                break;
            default:
                markError(StaticError.ErrorCode.XS0100, theEventsPSVI,
                        "Element '" + theLexer.getSymbol().getQName().toString() +
                                "' not allowed in here.");
            }

            theLexer.next();
        }

        // Nested declarations come after the signature and before the body. They are not in a
        // library, need neither @version nor @type, and do not inherit psvi-required.
        while (theLexer.getSymbol().isStartEvent(XProcNames.DeclareStep)) {
            theBodyIsNotEmtpy = true;
            final XProcEventSourcePosition dsSP = theLexer.getSymbol().getSourcePosition();
            final StepDeclaration theSubdeclaration =
                    parseStepDeclaration(declaration, innerExcludedPrefixes, expandText, false,
                            false, false, false, importedURIs);
            // A local part with this marker is how a declaration without @type shows up, as the
            // hint text states. Such a step cannot be called, but it is only hinted, not rejected.
            if (theSubdeclaration.getType().getLocalPart().startsWith(
                    "!pipeline-without-type-")) {
                theContext.raiseHint(dsSP,
                        "Step declaration without @type is useless, because it cannot be called.");
            }
            // declareStep with false registers a locally declared step. A false result means the
            // type is already in scope, which gives XS0036.
            if (!declaration.declareStep(theSubdeclaration, false)) {
                markError(ErrorCode.XS0036, dsSP,
                        "Step '" + theSubdeclaration.getType().toString() +
                                "' is already inscope.");
            }
            theLexer.next();
        }

        // The body: steps and variables up to this element's end event. The declaration serves
        // both as the enclosing declaration for nested parsers and as the subpipeline owner.
        parseSubpipeline(declaration, SubpipelineBreakingNames, declaration,
                innerExcludedPrefixes, expandText, importQName,
                declareStepSP);
        // Whether there is a body is decided only from the parsed subpipeline; an atomic step
        // declaration has none.
        theStepElement.setHasBody(!declaration.getSubpipeline().isEmpty());
        // Both checks report at the lexer's current position, which is the end event of this
        // p:declare-step.
        markError((declaration.getSubpipeline().isEmpty() && theBodyIsNotEmtpy),
                StaticError.ErrorCode.XS0100, theLexer.getSymbol().getSourcePosition(),
                "A subpipeline is required here because of p:import or p:declare-step elements. Only atomic steps have no subpipeline.");
        markError((declaration.getSubpipeline().isEmpty() && sawConnection),
                StaticError.ErrorCode.XS0029, theLexer.getSymbol().getSourcePosition(),
                "It is an error to specify a connection on p:output in an atomic step declaration. Remove connection or add subpipeline");

        // Unwinds what the start of the method opened, in reverse order. Without it, this
        // declaration's options and variables would stay visible to the following siblings.
        theVariableAndOptionProvider = theVariableAndOptionProvider.getParent();
        theStaticOptionMap.finishScope();
        theContext.getConfiguration().getVisibleFunctionsLibraries().endScope();
        theContext.endXPathEnvironment();
        return declaration;
    }

    /**
     * Parses the @exclude-inline-prefixes attribute
     * 
     * @param attributeValue
     *            the value of the attribute @exclude-inline-prefixes
     * @param excludedPrefixes
     *            the set of excluded prefixes. The set is updated by this method.
     */
    private void parseExcludeInlinePrefixes(final String attributeValue,
            Set<String> excludedPrefixes) {
        // '#all' adds every namespace URI in scope at the current attribute event. The set holds
        // namespace URIs, not prefixes, so later exclusion works by URI.
        if ("#all".equals(attributeValue)) {
            excludedPrefixes.addAll(theLexer.getSymbol().getAllIncopeNamespaceURIs());
        } else {
            // A value made only of whitespace is not a prefix list and is rejected with XS0057.
            if (attributeValue.trim().length() == 0) {
                theContext.markError(StaticError.ErrorCode.XS0057, theLexer.getSymbol()
                        .getSourcePosition(),
                        "Error in @exclude-inline-prefixes: No space separated list of prefixes or #default.");
            } else {
                // Tokens are split on runs of whitespace. Example: 'a b', with a bound to urn:a
                // and b unbound, adds urn:a and reports XS0057 for b.
                final String[] prefixes = attributeValue.trim().split("\\s+");
                for (final String prefix : prefixes) {
                    if ("#default".equals(prefix)) {
                        // '#default' is reported as XS0057 and nothing is added for it.
                        theContext
                                .markError(
                                        StaticError.ErrorCode.XS0057,
                                        theLexer.getSymbol().getSourcePosition(),
                                        "Error in @exclude-inline-prefixes: '#default' not implemented yet.");
                    } else {
                        // Looks up the prefix at the current attribute event. An unbound prefix
                        // (null) is XS0057.
                        final String prefixMapsTo =
                                theLexer.getSymbol().getIncopeNamespaceURI(prefix);
                        if (prefixMapsTo == null) {
                            theContext.markError(StaticError.ErrorCode.XS0057, theLexer.getSymbol()
                                    .getSourcePosition(),
                                    "Error in @exclude-inline-prefixes: No namespace declared for prefix '" +
                                            prefix + "'.");
                        } else {
                            excludedPrefixes.add(prefixMapsTo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses <code>p:if</code> with its optional p:with-input and p:output children and its
     * subpipeline.
     **/
    private Step parseIfStep(final StepDeclaration declaration, final SubpipelineOwner subpipeline,
            Set<String> excludedPrefixes, boolean expandText) throws XProcLexerException {
        // The start event is kept because its base URI, namespaces and position are needed after
        // next() moves on to the attributes.
        final XProcStartEvent thisElement = theLexer.getSymbol().asStartEvent();
        String testAttribute = null;
        final QName iF = theLexer.getSymbol().getQName();
        theLexer.next();
        // A copy, so exclusions declared on children stay local to this step.
        final Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        CollectionSetting isCollection = null;
        // Documents referenced from p:with-input here are resolved in the resource URI space.
        final UriSpaces spaces = UriSpaces.RESOURCE;
        // One generated name serves both the choose wrapper and its single when branch.
        final String stepName = theContext.getNameGenerator().nextName();

        // Snapshots of the static options and dynamic variables, taken at this element as for
        // every compound step, together with the lexer's visible step resolver.
        final CommonAttributes commonAttributes =
                new CommonAttributes(thisElement.getBaseURI(), theStaticOptionMap
                        .snapShot(), theVariableAndOptionProvider.makeSnapShot(), thisElement,
                        theLexer.getVisibleStepResolver(), true);

        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(e, "p:if");
            // addAttribute takes the attributes common to compound steps and returns false for any
            // other attribute, which this switch then handles.
            if (!commonAttributes.addAttribute(e, theContext)) {
                switch (e.getAttributeName()) {
                case Collection:
                    isCollection = parseCollectionAttribute(e, thisElement.getBaseURI());
                    break;
                case Test:
                    testAttribute = e.getAttributeValue();
                    break;
                default:
                    markError(!isExtensionAttribute(e.getQName()),
                            StaticError.ErrorCode.XS0008,
                            e.getSourcePosition(),
                            "Attribute '" + e.getQName().toString() + "' not allowed on p:if.");
                }

            }
            theLexer.next();
        }

        // The inherited expand-text value is used unless the common attributes of this element
        // override it.
        final boolean my_expand_text = commonAttributes.getExpandText(expandText);
        XPathSelectorCapsule selector = null;

        // A missing @test is reported, but the step is still built with a null selector so its
        // content can be parsed and checked.
        if (testAttribute == null) {
            markError(StaticError.ErrorCode.XS0038, thisElement.getSourcePosition(),
                    "'Missing attribute 'test' on p:if.");
        } else {
            // Compiled against the static options and variables in scope, with the p:if element as
            // the namespace resolver.
            selector =
                    theContext.getXPathEngine().compile(theContext,
                            thisElement.getSourcePosition(),
                            testAttribute, null, thisElement.getBaseURI(), theStaticOptionMap,
                            theVariableAndOptionProvider,
                            theContext, thisElement, theLexer
                                    .getVisibleStepResolver());
        }

        // p:if is represented as a p:choose with a single p:when.
        final StaticXProcContext staticXProcContext =
                new StaticXProcContext(thisElement.getSourcePosition()
                        .asMoPLLocator(), thisElement.getNamespaces(),
                        thisElement.getBaseURI(), theContext.getConfiguration()
                                .getMessageStream());

        // The true argument is the only constructor difference from parseChooseStep, which passes
        // false; it marks a choose built from p:if.
        final ChooseStep theChoose =
                new ChooseStep(
                        subpipeline,
                        commonAttributes,
                        stepName,
                        true,
                        thisElement.getSourcePosition(),
                        staticXProcContext,
                        theContext.getConfiguration());

        // A depends attribute on p:if becomes a dependency of the wrapping choose, not of the
        // branch.
        if (commonAttributes.getDependAttribute() != null) {
            theChoose.addDependsConnection(commonAttributes.getDependAttribute(), theContext,
                    thisElement.getSourcePosition());
        }
        // The single branch shares the choose's common attributes and name, and carries the
        // compiled test and the @collection setting.
        final WhenStep theIf =
                new WhenStep(theChoose, commonAttributes, stepName, thisElement.getSourcePosition(),
                        staticXProcContext, selector,
                        isCollection, theContext.getConfiguration());

        theChoose.addWhenStep(theIf);

        boolean foundXPath = false;

        // At most one p:with-input, without @port; its binding is set as the branch's XPath
        // binding. A @port is XS0043, and a second element is XS0086, parsed but not used.
        while (theLexer.getSymbol().isStartEvent(XProcNames.WithInput)) {
            final PortBindingWithName binding =
                    parseWithInput(innerExcludedPrefixes, my_expand_text, spaces);
            if (binding.getPortName() != null) {
                markError(StaticError.ErrorCode.XS0043, theChoose.getPosition(),
                        "Attribute 'port' not allowed on p:with-input as child of p:if.");
            }
            if (foundXPath) {
                markError(StaticError.ErrorCode.XS0086, theChoose.getPosition(),
                        "Only one element p:with-input allowed on p:if.");
            } else {
                foundXPath = true;
                theIf.setXPathBinding(binding.getBinding());
            }
            theLexer.next();
        }

        // Outputs go onto the branch's signature. Duplicate names give XS0011 and a second primary
        // gives XS0014; rejected ports are not added.
        while (theLexer.getSymbol().isStartEvent(XProcNames.Output)) {
            final PortDeclaration outputPort =
                    parseCompoundOutput(innerExcludedPrefixes, my_expand_text, false);
            if (theIf.getSignature().hasPort(outputPort.getName())) {
                markError(StaticError.ErrorCode.XS0011, theChoose.getPosition(),
                        "The port '" + outputPort.getName() + "' is declared twice.");
            } else if ((theIf.getSignature().getDeclaredPrimaryOutputPort() != null) &&
                    (outputPort.isPrimary())) {
                markError(StaticError.ErrorCode.XS0014, theChoose.getPosition(),
                        "Primary output port already declared for p:if.");
            } else {
                theIf.getSignature().addOutputPort(outputPort);
            }
            theLexer.next();
        }

        // Steps of the branch, up to the end event of p:if, which the caller steps past.
        parseSubpipeline(declaration, SubpipelineBreakingNames, theIf, innerExcludedPrefixes,
                my_expand_text, iF,
                thisElement.getSourcePosition());

        // An empty body is XS0015; the step is still returned.
        markError((theIf.getSubpipeline().isEmpty()),
                StaticError.ErrorCode.XS0015,
                thisElement.getSourcePosition(),
                "A p:if without contained steps is not allowed.");

        // Called after the branch has its outputs and steps, as parseChooseStep does after all its
        // branches.
        theChoose.declareOutputPorts(theContext);
        return theChoose;
    }

    /**
     * Parses <code>p:choose</code> with its optional p:with-input, its p:when and p:otherwise
     * children.
     */
    private Step parseChooseStep(final StepDeclaration declaration,
            final SubpipelineOwner subpipeline, Set<String> excludedPrefixes,
            boolean expand_text) throws XProcLexerException {

        final XProcStartEvent thisElement = theLexer.getSymbol().asStartEvent();
        // Despite its name, this holds the QName of the p:choose element itself; it is passed as
        // the breaking element to every branch's subpipeline.
        final QName qWhen = theLexer.getSymbol().getQName();
        theLexer.next();
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        final UriSpaces spaces = UriSpaces.RESOURCE;
        final String stepName = theContext.getNameGenerator().nextName();
        final CommonAttributes commonAttributes =
                new CommonAttributes(thisElement.getBaseURI(), theStaticOptionMap
                        .snapShot(), theVariableAndOptionProvider.makeSnapShot(), thisElement,
                        theLexer.getVisibleStepResolver(), true);

        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(e, "p:choose");
            if (!commonAttributes.addAttribute(e, theContext)) {
                markError(!isExtensionAttribute(e.getQName()), StaticError.ErrorCode.XS0008, e
                        .getSourcePosition(),
                        "Attribute '" + e.getQName().toString() + "' not allowed on p:choose.");
            }
            theLexer.next();
        }

        // Branches inherit this value unless they set their own expand-text.
        final boolean my_expand_text = commonAttributes.getExpandText(expand_text);

        final ChooseStep theChoose =
                new ChooseStep(
                        subpipeline,
                        commonAttributes,
                        stepName,
                        false,
                        thisElement.getSourcePosition(),
                        new StaticXProcContext(thisElement.getSourcePosition()
                                .asMoPLLocator(), thisElement.getNamespaces(),
                                thisElement.getBaseURI(), theContext.getConfiguration()
                                        .getMessageStream()),
                        theContext.getConfiguration());

        if (commonAttributes.getDependAttribute() != null) {
            theChoose.addDependsConnection(commonAttributes.getDependAttribute(), theContext,
                    thisElement.getSourcePosition());
        }
        // A single optional p:with-input without @port gives the global binding of the choose,
        // with the same XS0043/XS0086 rules as p:if.
        boolean foundXPath = false;
        while (theLexer.getSymbol().isStartEvent(XProcNames.WithInput)) {
            final PortBindingWithName binding =
                    parseWithInput(innerExcludedPrefixes, my_expand_text, spaces);
            if (binding.getPortName() != null) {
                markError(StaticError.ErrorCode.XS0043, theChoose.getPosition(),
                        "Attribute 'port' not allowed on p:with-input as child of p:choose");
            }
            if (foundXPath) {
                markError(StaticError.ErrorCode.XS0086, theChoose.getPosition(),
                        "Only one element p:with-input allowed on p:choose.");
            } else {
                foundXPath = true;
                theChoose.setGlobalBinding(binding.getBinding());
            }
            theLexer.next();
        }

        // Branch names are generated in a nested scope, which prevScope closes after the last
        // branch.
        theContext.getNameGenerator().nextScope();

        while (theLexer.getSymbol().isStartEvent(XProcNames.WhenStep)) {
            final XProcStartEvent whenEvent = theLexer.getSymbol().asStartEvent();

            // Moves past the p:when start event to its attributes; the event itself is kept in
            // whenEvent.
            theLexer.next();
            // Each branch starts from the choose's exclusions and expand-text, not from those of a
            // previous branch.
            final Set<String> whenExcludePrefixes = new HashSet<String>(innerExcludedPrefixes);
            final UriSpaces whenSpaces = UriSpaces.RESOURCE;

            final String whenStepName = theContext.getNameGenerator().nextName();
            String test = null;
            CollectionSetting isCollectionLocal = null;

            final CommonAttributes csa =
                    new CommonAttributes(whenEvent.getBaseURI(), theStaticOptionMap
                            .snapShot(), theVariableAndOptionProvider.makeSnapShot(), whenEvent,
                            theLexer.getVisibleStepResolver(), false);

            while (theLexer.getSymbol().isAttributeEvent()) {
                final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
                checkAttributeNamespace(e, "p:when");
                if (!csa.addAttribute(e, theContext)) {
                    switch (e.getAttributeName()) {
                    case Collection:
                        isCollectionLocal = parseCollectionAttribute(e, whenEvent.getBaseURI());
                        break;
                    case Test:
                        test = e.getAttributeValue();
                        break;
                    default:
                        markError(
                                !isExtensionAttribute(e.getQName()),
                                StaticError.ErrorCode.XS0008,
                                e.getSourcePosition(),
                                "Attribute '" + e.getQName().toString() +
                                        "' not allowed on p:when.");
                    }

                }
                theLexer.next();
            }
            final boolean whenExapendText = csa.getExpandText(my_expand_text);
            XPathSelectorCapsule selector = null;
            // A missing @test gives XS0038, and the branch is built with a null selector.
            if (test == null) {
                markError(StaticError.ErrorCode.XS0038, whenEvent.getSourcePosition(),
                        "'Missing attribute 'test' on p:when.");
            } else {
                selector =
                        theContext.getXPathEngine().compile(theContext,
                                whenEvent.getSourcePosition(),
                                test, null, whenEvent.getBaseURI(), theStaticOptionMap,
                                theVariableAndOptionProvider,
                                theContext, whenEvent, theLexer
                                        .getVisibleStepResolver());
            }

            final WhenStep theWhen =
                    new WhenStep(
                            theChoose,
                            csa,
                            whenStepName,
                            whenEvent.getSourcePosition(),
                            new StaticXProcContext(
                                    whenEvent.getSourcePosition().asMoPLLocator(), whenEvent
                                            .getNamespaces(), whenEvent.getBaseURI(),
                                    theContext.getConfiguration().getMessageStream()),
                            selector,
                            isCollectionLocal,
                            theContext.getConfiguration());
            // depends on a p:when is attached to the enclosing choose step.
            if (csa.getDependAttribute() != null) {
                theChoose.addDependsConnection(csa.getDependAttribute(), theContext, whenEvent
                        .getSourcePosition());
            }

            // Each branch has its own single optional p:with-input, set as the XPath binding of
            // that WhenStep.
            boolean foundXPathInIf = false;
            while (theLexer.getSymbol().isStartEvent(XProcNames.WithInput)) {
                final PortBindingWithName binding =
                        parseWithInput(whenExcludePrefixes, whenExapendText, whenSpaces);
                if (binding.getPortName() != null) {
                    markError(StaticError.ErrorCode.XS0043, theWhen.getPosition(),
                            "Attribute 'port' not allowed on p:with-input as child of p:when.");
                }
                if (foundXPathInIf) {
                    markError(StaticError.ErrorCode.XS0086, theWhen.getPosition(),
                            "Only one element p:with-input allowed on p:when.");
                } else {
                    foundXPathInIf = true;
                    theWhen.setXPathBinding(binding.getBinding());
                }
                theLexer.next();
            }

            // Branch outputs are checked for duplicate names and for a second primary, like p:if
            // outputs.
            while (theLexer.getSymbol().isStartEvent(XProcNames.Output)) {
                final PortDeclaration outputPort =
                        parseCompoundOutput(whenExcludePrefixes, whenExapendText, false);
                if (theWhen.getSignature().hasPort(outputPort.getName())) {
                    markError(StaticError.ErrorCode.XS0011, theWhen.getPosition(),
                            "The port '" + outputPort.getName() + "' is declared twice.");
                } else if ((theWhen.getSignature().getDeclaredPrimaryOutputPort() != null) &&
                        (outputPort.isPrimary())) {
                    markError(StaticError.ErrorCode.XS0014, theWhen.getPosition(),
                            "Primary output port already declared for p:when.");
                } else {
                    theWhen.getSignature().addOutputPort(outputPort);
                }
                theLexer.next();
            }
            // Parses the branch body. The lexer ends on the p:when end event, which the next()
            // below steps over.
            parseSubpipeline(declaration, SubpipelineBreakingNames, theWhen,
                    whenExcludePrefixes, whenExapendText,
                    qWhen, whenEvent.getSourcePosition());

            markError((theWhen.getSubpipeline().isEmpty()),
                    StaticError.ErrorCode.XS0015,
                    whenEvent.getSourcePosition(),
                    "A p:when without contained steps is not allowed.");
            // The branch is added only after its subpipeline is complete.
            theChoose.addWhenStep(theWhen);
            theLexer.next();
        }

        boolean foundOtherwise = false;
        while (theLexer.getSymbol().isStartEvent(XProcNames.OtherwiseStep)) {
            final XProcStartEvent ow = theLexer.getSymbol().asStartEvent();
            // A second p:otherwise is reported with XS0100, yet parsed fully so the lexer stays
            // aligned with the document.
            if (foundOtherwise) {
                markError(StaticError.ErrorCode.XS0100, ow.getSourcePosition(),
                        "Only on p:otherwise allowed in p:choose.");
            }
            theLexer.next();
            final Set<String> owExcludedPrefixes = new HashSet<String>(innerExcludedPrefixes);
            final UriSpaces owSpaces = UriSpaces.RESOURCE;
            final String owName = theContext.getNameGenerator().nextName();
            final CommonAttributes csa =
                    new CommonAttributes(ow.getBaseURI(), theStaticOptionMap.snapShot(),
                            theVariableAndOptionProvider.makeSnapShot(), ow, theLexer
                                    .getVisibleStepResolver(), false);

            while (theLexer.getSymbol().isAttributeEvent()) {
                final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
                checkAttributeNamespace(e, "p:otherwise");
                if (!csa.addAttribute(e, theContext)) {
                    markError(!isExtensionAttribute(e.getQName()),
                            StaticError.ErrorCode.XS0008, e
                                    .getSourcePosition(),
                            "Attribute '" + e.getQName().toString() +
                                    "' not allowed on p:otherwise.");
                }
                theLexer.next();
            }
            final boolean owExapendText = csa.getExpandText(my_expand_text);

            // Unlike p:when, p:otherwise has no test and no p:with-input; only outputs and steps
            // follow.
            final OtherwiseStep theOw =
                    new OtherwiseStep(theChoose, csa, owName,
                            ow.getSourcePosition(),
                            new StaticXProcContext(
                                    ow.getSourcePosition()
                                            .asMoPLLocator(), ow.getNamespaces(), ow
                                            .getBaseURI(), theContext.getConfiguration()
                                            .getMessageStream()),
                            theContext.getConfiguration());

            if (csa.getDependAttribute() != null) {
                theChoose.addDependsConnection(csa.getDependAttribute(), theContext, ow
                        .getSourcePosition());
            }

            while (theLexer.getSymbol().isStartEvent(XProcNames.Output)) {
                final PortDeclaration outputPort =
                        parseCompoundOutput(owExcludedPrefixes, owExapendText, false);
                if (theOw.getSignature().hasPort(outputPort.getName())) {
                    markError(StaticError.ErrorCode.XS0011, theOw.getPosition(),
                            "The port '" + outputPort.getName() + "' is declared twice.");
                } else if ((theOw.getSignature().getDeclaredPrimaryOutputPort() != null) &&
                        (outputPort.isPrimary())) {
                    markError(StaticError.ErrorCode.XS0014, theOw.getPosition(),
                            "Primary output port already declared for p:otherwise.");
                } else {
                    theOw.getSignature().addOutputPort(outputPort);
                }
                theLexer.next();
            }
            parseSubpipeline(declaration, SubpipelineBreakingNames, theOw,
                    owExcludedPrefixes, owExapendText,
                    qWhen, ow.getSourcePosition());

            markError((theOw.getSubpipeline().isEmpty()),
                    StaticError.ErrorCode.XS0015,
                    ow.getSourcePosition(),
                    "A p:otherwise without contained steps is not allowed.");

            // foundOtherwise is set after adding, so the check at the top of the loop fires from
            // the second p:otherwise on.
            theChoose.addOtherwiseStep(theOw);
            foundOtherwise = true;
            theLexer.next();
        }
        theContext.getNameGenerator().prevScope();
        // A false result from checkChooseStep is reported as XS0074, whose message says neither
        // p:when nor p:otherwise was found.
        if (!theChoose.checkChooseStep()) {
            markError(StaticError.ErrorCode.XS0074,
                    theChoose.getPosition(),
                    "Neither p:when nor p:otherwise found for p:choose");
        }

        // Output ports are declared only after every branch has been added.
        theChoose.declareOutputPorts(theContext);
        return theChoose;
    }

    /**
     * Parses <code>p:try</code> with its outputs, its initial subpipeline and its p:catch and
     * p:finally children.
     */
    private TryStep parseTryStep(final StepDeclaration declaration,
            final SubpipelineOwner subpipeline, Set<String> excludedPrefixes,
            boolean expand_text) throws XProcLexerException {

        final XProcStartEvent thisElement = theLexer.getSymbol().asStartEvent();
        final QName qTry = theLexer.getSymbol().getQName();
        // The rest of the method works from thisElement, which was captured before this call.
        theLexer.next();
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        final UriSpaces spaces = UriSpaces.RESOURCE;
        final String tryName = theContext.getNameGenerator().nextName();
        final CommonAttributes commonAttributes =
                new CommonAttributes(thisElement.getBaseURI(), theStaticOptionMap
                        .snapShot(), theVariableAndOptionProvider.makeSnapShot(), thisElement,
                        theLexer.getVisibleStepResolver(), true);

        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(e, "p:try");
            if (!commonAttributes.addAttribute(e, theContext)) {
                markError(!isExtensionAttribute(e.getQName()), StaticError.ErrorCode.XS0008, e
                        .getSourcePosition(),
                        "Attribute '" + e.getQName().toString() + "' not allowed on p:try.");
            }
            theLexer.next();
        }

        final boolean my_expand_text = commonAttributes.getExpandText(expand_text);

        // Opens a name scope for the try's parts. The catch name passed to TryStep and each
        // p:catch or p:finally name come from it, and prevScope closes it at the end.
        theContext.getNameGenerator().nextScope();
        final String catchName = theContext.getNameGenerator().nextName();
        final StaticXProcContext staticXProcContext1 =
                new StaticXProcContext(thisElement.getSourcePosition()
                        .asMoPLLocator(), thisElement.getNamespaces(),
                        thisElement.getBaseURI(), theContext.getConfiguration()
                                .getMessageStream());

        // catchName is generated in addition to tryName; each p:catch below still gets a name of
        // its own.
        final TryStep tsd =
                new TryStep(subpipeline, commonAttributes, tryName, catchName,
                        thisElement.getSourcePosition(), staticXProcContext1,
                        theContext.getConfiguration());

        if (commonAttributes.getDependAttribute() != null) {
            tsd.addDependsConnection(commonAttributes.getDependAttribute(), theContext,
                    thisElement.getSourcePosition());
        }

        // Outputs written directly inside p:try belong to its initial subpipeline, not to the try
        // step. They are checked for duplicate names and a second primary.
        while ((theLexer.getSymbol().isStartEvent()) &&
                (theLexer.getSymbol().getName() == XProcNames.Output)) {
            // Captured before parseCompoundOutput, which leaves the lexer on the output's end
            // event.
            final XProcEventSourcePosition outputSP = theLexer.getSymbol().getSourcePosition();

            final PortDeclaration outputPort =
                    parseCompoundOutput(innerExcludedPrefixes, my_expand_text, false);
            if (tsd.getInitialPipeline().getSignature().hasPort(outputPort.getName())) {
                markError(StaticError.ErrorCode.XS0011, outputSP, "The port '" +
                        outputPort.getName() + "' is declared twice.");
            } else if ((tsd.getInitialPipeline().getSignature().getDeclaredPrimaryOutputPort() != null) &&
                    (outputPort.isPrimary())) {
                markError(StaticError.ErrorCode.XS0014, outputSP,
                        "Primary output port already declared for initial pipeline of p:try");
            } else {
                tsd.getInitialPipeline().getSignature().addOutputPort(outputPort);
            }
            theLexer.next();
        }

        // The initial subpipeline uses TrySubpipelineBreakingNames, unlike the other bodies. On
        // return, the loops below expect the lexer on a p:catch or p:finally start event or on the
        // p:try end event.
        parseSubpipeline(declaration, TrySubpipelineBreakingNames, tsd.getInitialPipeline(),
                innerExcludedPrefixes, my_expand_text, qTry, thisElement
                        .getSourcePosition());
        while (theLexer.getSymbol().isStartEvent(XProcNames.CatchStep)) {
            final XProcStartEvent catchEvent = theLexer.getSymbol().asStartEvent();
            final QName qCatch = theLexer.getSymbol().getQName();
            final String catchName2 = theContext.getNameGenerator().nextName();

            // Built before next(), unlike in the other branch loops. It reads only from
            // catchEvent, so the order does not change the result.
            final CommonAttributes commonAttributes1 =
                    new CommonAttributes(catchEvent.getBaseURI(), theStaticOptionMap
                            .snapShot(), theVariableAndOptionProvider.makeSnapShot(), catchEvent,
                            theLexer.getVisibleStepResolver(), false);
            theLexer.next();

            // Stays null when @code is absent. Otherwise the list is parsed with the p:catch
            // element's namespaces, reporting bad names with XS0083.
            List<QName> catchcodes = null;
            while (theLexer.getSymbol().isAttributeEvent()) {
                final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
                checkAttributeNamespace(e, "p:catch");

                if (!commonAttributes1.addAttribute(e, theContext)) {
                    if (e.getAttributeName() == XProcAttributeNames.Code) {
                        catchcodes =
                                parseQNameList(e.getAttributeValue(), catchEvent.getNamespaces(), e
                                        .getSourcePosition());
                    } else {
                        markError(!isExtensionAttribute(e.getQName()),
                                StaticError.ErrorCode.XS0008, e.getSourcePosition(),
                                "Attribute '" + e.getQName().toString() +
                                        "' not allowed on p:catch.");
                    }
                }
                theLexer.next();
            }

            final boolean owExapendText = commonAttributes1.getExpandText(my_expand_text);

            final StaticXProcContext staticXProcContext12 =
                    new StaticXProcContext(catchEvent.getSourcePosition()
                            .asMoPLLocator(), catchEvent.getNamespaces(),
                            catchEvent.getBaseURI(), theContext.getConfiguration()
                                    .getMessageStream());

            final CatchStep theCatch =
                    new CatchStep(tsd, commonAttributes1, catchName2, catchcodes,
                            catchEvent.getSourcePosition(), staticXProcContext12,
                            theContext.getConfiguration());

            // depends on a p:catch becomes a dependency of the whole try step.
            if (commonAttributes1.getDependAttribute() != null) {
                tsd.addDependsConnection(commonAttributes1.getDependAttribute(), theContext,
                        catchEvent.getSourcePosition());
            }

            while ((theLexer.getSymbol().isStartEvent()) &&
                    (theLexer.getSymbol().getName() == XProcNames.Output)) {
                final XProcEventSourcePosition outputSP =
                        theLexer.getSymbol().getSourcePosition();

                final PortDeclaration outputPort =
                        parseCompoundOutput(innerExcludedPrefixes, owExapendText, false);
                // Catch outputs are checked only for duplicate names; there is no primary check.
                if (theCatch.getSignature().hasPort(outputPort.getName())) {
                    markError(StaticError.ErrorCode.XS0011, outputSP, "The port '" +
                            outputPort.getName() + "' us declared twice.");
                } else {
                    theCatch.getSignature().addOutputPort(outputPort);
                }
                theLexer.next();
            }

            // The catch body uses the ordinary breaking names and ends on the p:catch end event.
            parseSubpipeline(declaration, SubpipelineBreakingNames, theCatch,
                    innerExcludedPrefixes, owExapendText, qCatch, catchEvent
                            .getSourcePosition());

            markError((theCatch.getSubpipeline().isEmpty() == true),
                    StaticError.ErrorCode.XS0015, catchEvent.getSourcePosition(),
                    "A p:catch without contained steps is not allowed.");

            tsd.addCatchStep(theCatch);

            // Steps past the p:catch end event left by parseSubpipeline.
            theLexer.next();
        }

        while (theLexer.getSymbol().isStartEvent(XProcNames.FinallyStep)) {
            final XProcStartEvent finallyEvent = theLexer.getSymbol().asStartEvent();
            final QName qFinally = theLexer.getSymbol().getQName();
            final String finallyName = theContext.getNameGenerator().nextName();
            theLexer.next();

            final CommonAttributes commonAttributes13 =
                    new CommonAttributes(finallyEvent.getBaseURI(), theStaticOptionMap
                            .snapShot(), theVariableAndOptionProvider.makeSnapShot(), finallyEvent,
                            theLexer.getVisibleStepResolver(), false);

            while (theLexer.getSymbol().isAttributeEvent()) {
                final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
                checkAttributeNamespace(e, "p:finally");

                if (!commonAttributes13.addAttribute(e, theContext)) {
                    markError(!isExtensionAttribute(e.getQName()),
                            StaticError.ErrorCode.XS0008, e
                                    .getSourcePosition(),
                            "Attribute '" + e.getQName().toString() +
                                    "' not allowed on p:finally.");
                }
                theLexer.next();
            }

            final boolean fExapendText = commonAttributes13.getExpandText(my_expand_text);

            final StaticXProcContext staticXProcContext14 =
                    new StaticXProcContext(finallyEvent.getSourcePosition()
                            .asMoPLLocator(), finallyEvent.getNamespaces(),
                            finallyEvent.getBaseURI(), theContext.getConfiguration()
                                    .getMessageStream());

            final FinallyStep theFinally =
                    new FinallyStep(tsd, commonAttributes13, finallyName, finallyEvent
                            .getSourcePosition(), staticXProcContext14,
                            theContext.getConfiguration());

            // depends on p:finally is likewise attached to the try step.
            if (commonAttributes13.getDependAttribute() != null) {
                tsd.addDependsConnection(commonAttributes13.getDependAttribute(), theContext,
                        finallyEvent.getSourcePosition());
            }

            while ((theLexer.getSymbol().isStartEvent()) &&
                    (theLexer.getSymbol().getName() == XProcNames.Output)) {
                final XProcEventSourcePosition outputSP =
                        theLexer.getSymbol().getSourcePosition();

                final PortDeclaration outputPort =
                        parseCompoundOutput(innerExcludedPrefixes, fExapendText, false);
                if (theFinally.getSignature().hasPort(outputPort.getName())) {
                    markError(StaticError.ErrorCode.XS0011, outputSP, "The port '" +
                            outputPort.getName() + "' us declared twice.");
                } else {
                    theFinally.getSignature().addOutputPort(outputPort);
                }
                theLexer.next();
            }

            parseSubpipeline(declaration, SubpipelineBreakingNames, theFinally,
                    innerExcludedPrefixes, fExapendText, qFinally, finallyEvent
                            .getSourcePosition());

            markError((theFinally.getSubpipeline().isEmpty() == true),
                    StaticError.ErrorCode.XS0015, finallyEvent.getSourcePosition(),
                    "A p:finally without contained steps is not allowed.");

            // addFinallyStep returns false if a finally is already set, which gives XS0075; the
            // second one has still been fully parsed.
            markError((!tsd.addFinallyStep(theFinally)), StaticError.ErrorCode.XS0075,
                    finallyEvent.getSourcePosition(), "Only one 'p:finally' allowed on p:try.");

            theLexer.next();
        }

        // Validates the assembled try step and reports at the p:try position, so it runs only
        // after all parts have been added.
        tsd.checkTry(theContext, thisElement.getSourcePosition());

        tsd.declareOutputPorts(theContext);
        // The name scope opened above closes only after the output ports are declared.
        theContext.getNameGenerator().prevScope();
        return tsd;
    }

    /**
     * Parses <code>p:group</code>.
     */
    private GroupStep parseGroupStep(final StepDeclaration declaration,
            final SubpipelineOwner subpipeline, Set<String> excludedPrefixes,
            boolean expand_text) throws XProcLexerException {

        final XProcStartEvent thisElement = theLexer.getSymbol().asStartEvent();
        final QName groupStepQName = theLexer.getSymbol().getQName();
        theLexer.next();
        // A copy, so exclusions on outputs or nested steps do not reach the caller.
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        final UriSpaces spaces = UriSpaces.RESOURCE;
        final String stepName = theContext.getNameGenerator().nextName();
        final CommonAttributes attribs =
                new CommonAttributes(thisElement.getBaseURI(), theStaticOptionMap
                        .snapShot(), theVariableAndOptionProvider.makeSnapShot(), thisElement,
                        theLexer.getVisibleStepResolver(), true);

        // p:group accepts only the common attributes; a foreign-namespace attribute is tolerated
        // and anything else is XS0008.
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(e, "p:group");

            if (!attribs.addAttribute(e, theContext)) {
                markError(!isExtensionAttribute(e.getQName()), StaticError.ErrorCode.XS0008, e
                        .getSourcePosition(),
                        "Attribute '" + e.getQName().toString() + "' not allowed on p:group.");
            }
            theLexer.next();
        }

        final boolean my_expand_text = attribs.getExpandText(expand_text);

        final StaticXProcContext staticXProcContext2 =
                new StaticXProcContext(thisElement.getSourcePosition()
                        .asMoPLLocator(), thisElement.getNamespaces(),
                        thisElement.getBaseURI(), theContext.getConfiguration()
                                .getMessageStream());

        final GroupStep theGroupStep =
                new GroupStep(subpipeline, attribs, stepName, thisElement
                        .getSourcePosition(), staticXProcContext2, theContext
                        .getConfiguration());

        // depends on p:group becomes a dependency of the group step itself.
        if (attribs.getDependAttribute() != null) {
            theGroupStep.addDependsConnection(attribs.getDependAttribute(), theContext,
                    thisElement.getSourcePosition());
        }

        // Outputs must precede the body. Duplicate names give XS0011; primaries are not checked
        // here.
        while ((theLexer.getSymbol().isStartEvent()) &&
                (theLexer.getSymbol().getName() == XProcNames.Output)) {
            final XProcEventSourcePosition outputSP = theLexer.getSymbol().getSourcePosition();

            final PortDeclaration outputPort =
                    parseCompoundOutput(innerExcludedPrefixes, my_expand_text, false);
            if (theGroupStep.getSignature().hasPort(outputPort.getName())) {
                markError(StaticError.ErrorCode.XS0011, outputSP, "The port '" +
                        outputPort.getName() + "' us declared twice.");
            } else {
                theGroupStep.getSignature().addOutputPort(outputPort);
            }
            theLexer.next();
        }

        // The group body runs up to the p:group end event, which the caller steps past.
        parseSubpipeline(declaration, SubpipelineBreakingNames, theGroupStep,
                innerExcludedPrefixes, my_expand_text, groupStepQName,
                thisElement.getSourcePosition());

        markError((theGroupStep.getSubpipeline().isEmpty() == true),
                StaticError.ErrorCode.XS0015,
                thisElement.getSourcePosition(),
                "A p:group without contained steps is not allowed.");

        return theGroupStep;
    }

    /**
     * Parses <code>p:viewport</code>.
     */
    private ViewportStep parseViewportStep(final StepDeclaration stepDeclaration,
            final SubpipelineOwner parentSubpipeline, Set<String> excludedPrefixes,
            boolean expand_text) throws XProcLexerException {

        final XProcStartEvent viewportEvent = theLexer.getSymbol().asStartEvent();
        final QName qViewportStep = theLexer.getSymbol().getQName();
        theLexer.next();
        // A copy of the exclusions for this viewport's children.
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        final UriSpaces spaces = UriSpaces.RESOURCE;
        final String viewportName = theContext.getNameGenerator().nextName();

        final CommonAttributes commonAttributes =
                new CommonAttributes(viewportEvent.getBaseURI(), theStaticOptionMap
                        .snapShot(), theVariableAndOptionProvider.makeSnapShot(), viewportEvent,
                        theLexer.getVisibleStepResolver(), true);
        // Stays null if @match is absent; XS0038 is then reported and the step gets a null
        // matcher.
        String matchAttribute = null;
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(e, "p:viewport");
            if (!commonAttributes.addAttribute(e, theContext)) {
                if (e.getAttributeName() == XProcAttributeNames.Match) {
                    matchAttribute = e.getAttributeValue();
                } else {
                    markError(!isExtensionAttribute(e.getQName()),
                            StaticError.ErrorCode.XS0008,
                            e.getSourcePosition(),
                            "Attribute '" + e.getQName().toString() +
                                    "' not allowed on p:viewport.");
                }
            }
            theLexer.next();
        }

        final boolean my_expand_text = commonAttributes.getExpandText(expand_text);
        XPathMatcherCapsule matchCapsule = null;

        if (matchAttribute == null) {
            markError(StaticError.ErrorCode.XS0038, viewportEvent.getSourcePosition(),
                    "Missing attribute 'match' on p:viewport.");
        } else {
            // @match is compiled with compilePattern, as a match pattern rather than an
            // expression.
            matchCapsule =
                    theContext.getXPathEngine().compilePattern(theContext,
                            viewportEvent.getSourcePosition(),
                            matchAttribute, viewportEvent.getBaseURI(), theStaticOptionMap,
                            theVariableAndOptionProvider,
                            theContext, viewportEvent);
        }

        final StaticXProcContext staticXProcContext5 =
                new StaticXProcContext(viewportEvent.getSourcePosition().asMoPLLocator(),
                        viewportEvent.getNamespaces(),
                        viewportEvent.getBaseURI(), theContext
                                .getConfiguration().getMessageStream());

        final ViewportStep theViewportStep =
                new ViewportStep(parentSubpipeline,
                        commonAttributes,
                        viewportName,
                        matchCapsule,
                        viewportEvent.getSourcePosition(),
                        staticXProcContext5,
                        theContext.getConfiguration());

        if (commonAttributes.getDependAttribute() != null) {
            theViewportStep.addDependsConnection(commonAttributes.getDependAttribute(),
                    theContext, viewportEvent.getSourcePosition());
        }

        boolean hasInput = false;
        boolean hasOutput = false;

        // p:output and p:with-input may come in any order before the body.
        while ((theLexer.getSymbol().isStartEvent()) &&
                ((theLexer.getSymbol().getName() == XProcNames.Output) || (theLexer.getSymbol()
                        .getName() == XProcNames.WithInput))) {
            final XProcEventSourcePosition outputSP = theLexer.getSymbol().getSourcePosition();
            if (theLexer.getSymbol().getName() == XProcNames.Output) {
                // Output port

                final PortDeclaration output = parseCompoundOutput(innerExcludedPrefixes,
                        my_expand_text, false);
                // A viewport allows exactly one output: a duplicate name gives XS0011, and any
                // second port gives XS0010.
                if (theViewportStep.hasOutputPort(output.getName())) {
                    markError(StaticError.ErrorCode.XS0011, outputSP,
                            "The port '" + output.getName() + "' us declared twice.");
                } else if (hasOutput) {
                    markError(StaticError.ErrorCode.XS0010, outputSP,
                            "A p:viewport may have only one output port.");
                } else {
                    theViewportStep.addOutputPort(output);
                    hasOutput = true;
                }
                theLexer.next();
            } else {
                // input port
                final PortBindingWithName binding =
                        parseWithInput(innerExcludedPrefixes, my_expand_text, spaces);
                // The viewport's only input is anonymous. A @port gives XS0043 and a second
                // p:with-input gives XS0086. The accepted binding goes to the fixed internal port
                // name '!anonymous-in'.
                if (binding.getPortName() != null) {
                    markError(StaticError.ErrorCode.XS0043, outputSP,
                            "Port '" + binding.getPortName() +
                                    "' is not declared on p:viewport. It has a single anonymous input.");
                } else if (hasInput) {
                    markError(StaticError.ErrorCode.XS0086, outputSP,
                            "Input port of 'p:viewport already bound.");
                } else {
                    theViewportStep.addInputPortBinding("!anonymous-in", binding
                            .getBinding());
                    hasInput = true;
                }
                theLexer.next();
            }
        }

        // The body is parsed after the signature; an empty body is XS0015.
        parseSubpipeline(stepDeclaration, SubpipelineBreakingNames, theViewportStep,
                innerExcludedPrefixes, my_expand_text, qViewportStep,
                viewportEvent.getSourcePosition());

        markError((theViewportStep.getSubpipeline().isEmpty()),
                StaticError.ErrorCode.XS0015,
                viewportEvent.getSourcePosition(),
                "A p:viewport without contained steps is not allowed.");

        return theViewportStep;
    }

    /**
     * Parses <code>p:for-each</code>
     */
    private ForEachStep parseForEachStep(final StepDeclaration stepDeclaration,
            final SubpipelineOwner parentSubpipeline, Set<String> excludedPrefixes,
            boolean expand_text) throws XProcLexerException {

        final XProcStartEvent foreachEvent = theLexer.getSymbol().asStartEvent();
        final QName qForEachStep = theLexer.getSymbol().getQName();
        theLexer.next();
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        final UriSpaces spaces = UriSpaces.RESOURCE;
        final String forEachStepName = theContext.getNameGenerator().nextName();

        final CommonAttributes commonAttributes4 =
                new CommonAttributes(foreachEvent.getBaseURI(), theStaticOptionMap
                        .snapShot(), theVariableAndOptionProvider.makeSnapShot(), foreachEvent,
                        theLexer.getVisibleStepResolver(), true);
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(e, "p:for-each");
            if (!commonAttributes4.addAttribute(e, theContext)) {
                markError(!isExtensionAttribute(e.getQName()), StaticError.ErrorCode.XS0008, e
                        .getSourcePosition(),
                        "Attribute '" + e.getQName().toString() + "' not allowed on p:for-each.");
            }
            theLexer.next();
        }

        final boolean my_expand_text = commonAttributes4.getExpandText(expand_text);
        final StaticXProcContext staticXProcContext6 =
                new StaticXProcContext(foreachEvent.getSourcePosition().asMoPLLocator(),
                        foreachEvent.getNamespaces(),
                        foreachEvent.getBaseURI(), theContext
                                .getConfiguration().getMessageStream());

        final ForEachStep theForEachStep =
                new ForEachStep(parentSubpipeline,
                        commonAttributes4,
                        forEachStepName,
                        foreachEvent.getSourcePosition(),
                        staticXProcContext6,
                        theContext.getConfiguration());
        // Runs the for-each's own extension-attribute check right after construction, before any
        // children are parsed.
        theForEachStep.checkExtentionAttributes(theContext);

        if (commonAttributes4.getDependAttribute() != null) {
            theForEachStep.addDependsConnection(commonAttributes4.getDependAttribute(),
                    theContext, foreachEvent.getSourcePosition());
        }
        boolean hasInput = false;
        // As for p:viewport, outputs and the single input may be interleaved before the body.
        while ((theLexer.getSymbol().isStartEvent()) &&
                ((theLexer.getSymbol().getName() == XProcNames.Output) || (theLexer.getSymbol()
                        .getName() == XProcNames.WithInput))) {
            final XProcEventSourcePosition outputSP = theLexer.getSymbol().getSourcePosition();
            if (theLexer.getSymbol().getName() == XProcNames.Output) {

                final PortDeclaration output = parseCompoundOutput(innerExcludedPrefixes,
                        my_expand_text, false);
                // Unlike p:viewport, several outputs are allowed; only duplicate names are
                // rejected.
                if (theForEachStep.getSignature().hasPort(output.getName())) {
                    markError(StaticError.ErrorCode.XS0011, outputSP,
                            "The port '" + output.getName() + "' us declared twice.");
                } else {
                    theForEachStep.getSignature().addOutputPort(output);
                }

                theLexer.next();
            } else {
                // Same anonymous-input rule as p:viewport: no @port, at most one binding, bound to
                // '!anonymous-in'.
                final PortBindingWithName binding =
                        parseWithInput(innerExcludedPrefixes, my_expand_text, spaces);
                if (binding.getPortName() != null) {
                    markError(StaticError.ErrorCode.XS0043, outputSP,
                            "Port '" + binding.getPortName() +
                                    "' is not declared on p:for-each. It has a single anonymous input.");
                } else if (hasInput) {
                    markError(StaticError.ErrorCode.XS0086, outputSP,
                            "Input port of 'p:for-each' already bound.");
                } else {
                    theForEachStep.addInputPortBinding("!anonymous-in", binding
                            .getBinding());
                    hasInput = true;
                }
                theLexer.next();
            }
        }

        // An empty body is XS0015; the step is still returned to the caller.
        parseSubpipeline(stepDeclaration, SubpipelineBreakingNames, theForEachStep,
                innerExcludedPrefixes, my_expand_text, qForEachStep,
                foreachEvent.getSourcePosition());
        markError((theForEachStep.getSubpipeline().isEmpty()),
                StaticError.ErrorCode.XS0015,
                foreachEvent.getSourcePosition(),
                "A p:for-each without contained steps is not allowed.");

        return theForEachStep;
    }

    /**
     * Parses steps and variables into theSubpipeline until an end event, or a symbol whose name is
     * in breakingNames, and leaves the lexer there for the caller. breakingElementSP, the position
     * of the owning element, is where variable shadowing errors are reported.
     */
    private void parseSubpipeline(final StepDeclaration theStepDeclaration,
            final XProcNames[] breakingNames, final SubpipelineOwner theSubpipeline,
            final Set<String> excludePrefixes, boolean expand_text,
            final QName qBreakingElement, final XProcEventSourcePosition breakingElementSP) throws
            XProcLexerException {
        // Nested scopes for generated names and for variables. Variables declared in this body are
        // visible to what is parsed after them here, and clearScope drops them when the body ends.
        theContext.getNameGenerator().nextScope();
        theVariableAndOptionProvider.newScope();

        while (!theLexer.getSymbol().isEndEvent()) {
            // Checked before the start-event test, so a breaking name ends the body whatever kind
            // of event carries it.
            if (isBreakingName(breakingNames, theLexer.getSymbol().getName())) {
                // If the symbol has reached one of the breaking names we want to stop this loop.
                break;
            }
            Step step = null;
            if (theLexer.getSymbol().isStartEvent()) {
                switch (theLexer.getSymbol().getName()) {
                case Variable:
                    // The variable's static context is built from its own start event, which
                    // parseVariable then moves past.
                    final VariableBinding var =
                            parseVariable(theSubpipeline, new StaticXProcContext(theLexer
                                    .getSymbol().asStartEvent()
                                    .getSourcePosition().asMoPLLocator(), theLexer.getSymbol()
                                    .asStartEvent().getNamespaces(), theLexer
                                    .getSymbol().asStartEvent().getBaseURI(), theContext
                                    .getConfiguration().getMessageStream()), false,
                                    excludePrefixes, expand_text, false);
                    // A variable whose name matches a static option is reported with XS0091 but is
                    // still registered.
                    if (theStaticOptionMap.hasEntry(var.getName())) {
                        markError(ErrorCode.XS0091, breakingElementSP,
                                "Static option '" + var.getName().toString() +
                                        "' cannot be shadowed.");
                    }
                    // Registered only after parseVariable returns, so the variable's own select
                    // was compiled before it existed in the provider, while later siblings can
                    // refer to it.
                    theVariableAndOptionProvider.addVariableDeclaration(var);
                    theSubpipeline.getSubpipeline().addVariableBinding(var);
                    break;
                case IfStep:
                    step = parseIfStep(theStepDeclaration, theSubpipeline, excludePrefixes,
                            expand_text);
                    break;
                case ForEachStep:
                    step = parseForEachStep(theStepDeclaration, theSubpipeline, excludePrefixes,
                            expand_text);
                    break;
                case ViewportStep:
                    step = parseViewportStep(theStepDeclaration, theSubpipeline, excludePrefixes,
                            expand_text);
                    break;
                case GroupStep:
                    step = parseGroupStep(theStepDeclaration, theSubpipeline, excludePrefixes,
                            expand_text);
                    break;
                case TryStep:
                    step = parseTryStep(theStepDeclaration, theSubpipeline, excludePrefixes,
                            expand_text);
                    break;
                case ChooseStep:
                    step = parseChooseStep(theStepDeclaration, theSubpipeline, excludePrefixes,
                            expand_text);
                    break;
                case CatchStep:
                // Branch elements out of place fall through to the generic step call, like any
                // foreign or unknown element.
                case WhenStep:
                case OtherwiseStep:
                case FinallyStep:
                default:
                    // Any other start event should be a step call.
                    step =
                            parseStepCall(theLexer.getSymbol().getQName(), excludePrefixes,
                                    expand_text,
                                    theContext.getXPathVersion());
                }
                if (step != null) {
                    // addStep returns false for a step name already present in this subpipeline,
                    // which gives XS0002.
                    if (!theSubpipeline.addStep(step)) {
                        markError(StaticError.ErrorCode.XS0002, theLexer.getSymbol()
                                .getSourcePosition(),
                                "Step '" + step.getDisplayName() +
                                        "' is already declared in this subpipeline.");
                    }
                }
            }
            // Steps past the end event each child parser leaves behind. Text, comments and other
            // non-start events are skipped by the same call.
            theLexer.next();
        }
        // Closes the name scope and drops this body's variables, undoing the two calls at the
        // start.
        theContext.getNameGenerator().prevScope();
        theVariableAndOptionProvider.clearScope();
    }

    /**
     * Parses a <code>p:library</code>.
     * 
     * @param owner
     *            the owning compilation unit
     * @param importedURIs
     *            the URIs currently being imported
     * @return the parsed library declaration
     * @throws XProcLexerException
     *             if the lexer fails
     */
    private CompilationUnit parseLibraryDeclaration(final CompilationUnit owner,
            HashSet<XS_AnyURI> importedURIs) throws XProcLexerException {
        // Moves to the first attribute or child. posInfo therefore starts at that symbol, and it
        // is reassigned to each option and step for later messages.
        theLexer.next();
        boolean psviRequiredLocal = false;
        XProcEventSourcePosition posInfo = theLexer.getSymbol().getSourcePosition();
        theStaticOptionMap.newScope();
        theContext.getConfiguration().getVisibleFunctionsLibraries().newScope();
        // Library defaults: expand-text true, no excluded prefixes, psvi-required false unless the
        // attribute sets it.
        boolean expandText = true;
        HashSet<String> excludedPrefixes = new HashSet<String>();
        boolean versionSeen = false;
        XS_Decimal xpathVersion = null;

        // owner becomes the parent compilation unit of the library.
        final LibraryDeclaration declaration = new LibraryDeclaration(owner);

        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent e = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(e, "p:library");
            switch (e.getAttributeName()) {
            case PSVIRequired:
                try {
                    psviRequiredLocal = CompilationContext.makeBoolean(e.getAttributeValue());

                } catch (final IllegalArgumentException ex) {
                    markError(StaticError.ErrorCode.XS0077, e.getSourcePosition(),
                            "Value of @psvi-required has to be a boolean literal, but is '" +
                                    e.getAttributeValue() + "'.");
                }
                break;
            case XPathVersion:
                xpathVersion = getXPathVersion(e.getAttributeValue(), e.getSourcePosition());
                break;
            case ExcludeInlinePrefixes:
                parseExcludeInlinePrefixes(e.getAttributeValue(), excludedPrefixes);
                break;
            case Version:
                versionSeen = true;
                checkXProcVersion(e.getAttributeValue(), e.getSourcePosition());
                break;
            case ExpandText:
                try {
                    expandText = CompilationContext.makeBoolean(e.getAttributeValue());
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0113, e.getSourcePosition(),
                            "Value of @expand-text has to be a boolean literal, but is '" +
                                    e.getAttributeValue() + "'.");
                }
                break;

            default:
                markError(!isExtensionAttribute(e.getQName()),
                        StaticError.ErrorCode.XS0008,
                        e.getSourcePosition(),
                        "Attribute '" + e.getQName().toString() +
                                "' not allowed on p:library.");
            }
            theLexer.next();
        }

        // Every p:library needs @version, unlike nested step declarations.
        markError((!versionSeen), StaticError.ErrorCode.XS0062,
                posInfo,
                "Attribute 'version' is required on p:library, but was not found.");

        // The XPath environment is opened after the attributes and closed at the end of the
        // method, covering options and steps.
        if (xpathVersion != null) {
            theContext.newXPathEnvironment(xpathVersion);
        } else {
            theContext.newXPathEnvironment(XProcEngine.TheDefaultXPathVersion);
        }

        while (theLexer.getSymbol().isStartEvent(ImportGroup)) {
            if (theLexer.getSymbol().isStartEvent(XProcNames.Import)) {
                final CompilationUnit imported =
                        parseImport(importedURIs, declaration, true);
                if (imported instanceof StepDeclaration) {
                    final StepDeclaration steptype = (StepDeclaration) imported;
                    if (!declaration.declareStep(steptype, true)) {
                        markError(ErrorCode.XS0036, posInfo, "Step type '" +
                                steptype.getType().toString() + "' (imported from " +
                                steptype.getBaseURI() + ") is already declared.");
                    }
                } else if (imported instanceof LibraryDeclaration) {
                    final LibraryDeclaration importedLibrary = (LibraryDeclaration) imported;
                    for (final StepDeclaration theLibrarysStep : importedLibrary
                            .getDeclaredSteps()) {
                        if (!declaration.declareStep(theLibrarysStep, true)) {

                            markError(ErrorCode.XS0036, posInfo, "Step type '" +
                                    theLibrarysStep.getType().toString() +
                                    "' (imported from " + theLibrarysStep.getBaseURI() +
                                    ") is already declared.");
                        }
                    }

                    for (final DeclaredStatics theStatic : importedLibrary
                            .getDeclaredStatics()) {
                        if (theStatic.isPublic()) {
                            if (theStaticOptionMap.hasEntry(theStatic.getName())) {
                                markError(ErrorCode.XS0091,
                                        posInfo,
                                        "Static option '" + theStatic.getName().toString() +
                                                "' cannot be shadowed.");
                            } else {
                                theStaticOptionMap.addEntry(theStatic.getName(), theStatic
                                        .getType(), theStatic.getValue());
                            }
                        }
                    }
                }

            } else {
                parseFunctionImport();
            }
        }

        // Only options come next; each one's position is kept for its messages.
        while (theLexer.getSymbol().isStartEvent(XProcNames.Option)) {
            posInfo = theLexer.getSymbol().getSourcePosition();
            final OptionDeclaration optionDecl = OptionDeclaration.parseOptionDeclaration(theLexer, null,
                    true, theContext, theStaticOptionMap, theVariableAndOptionProvider, false,
                    false);

            // Options at library level must be static (XS0109). A dynamic one is reported and
            // discarded.
            if (!optionDecl.isDeclaredAsStatic()) {
                markError(StaticError.ErrorCode.XS0109, posInfo, "This p:option must be declared as static.");
            } else {
                // Shadowing is reported, but the option is still evaluated and its entry added
                // below.
                if (theStaticOptionMap.hasEntry(optionDecl.getName())) {
                    markError(ErrorCode.XS0091, posInfo, "Static option '" +
                            optionDecl.getName().toString() + "' cannot be shadowed.");
                }
                XdmSequence sq = null;

                try {
                    // Same two-step evaluation as in parseStepDeclaration: the context's value
                    // first, then the default expression with no context item at position 1 of 1.
                    sq = theContext.getDefaultOptionValue(optionDecl);
                } catch (XPathException e) {
                    markError(ErrorCode.XS0107, posInfo,
                            "Unable to evaluate XPath expression supplied for static option '" +
                                    optionDecl.getName().toString() + "': " +
                                    e.getMessage());
                }
                if (sq == null) {
                    try {
                        sq = optionDecl.getDefaultValue().evaluate(null, theStaticOptionMap, 1, 1);
                    } catch (XPathException e) {
                        sq = EmptySequence.EmptySequence;
                        ErrorCode cd = ErrorCode.XS0107;
                        if (e.getExceptionCode() == XPathException.ExceptionCode.XPDY0002) {
                            cd = ErrorCode.XS0107;
                        }
                        markError(cd, posInfo, "Unable to evaluate select expression '" +
                                optionDecl.getDefaultValue()
                                        .getExpression() + "': " + e.getMessage());
                    }
                }

                // now we have to check whether the value actually matches the declared type
                // If not: raise XD0036
                try {
                    // A value that does not match the declared type is converted; a failed
                    // conversion gives XD0036 and the empty sequence.
                    if (!optionDecl.getType().matches(sq)) {
                        final XdmSequence av =
                                ValueFactory.convertSequence(sq, optionDecl.getType(),
                                        theContext.getXPathEngine().getStaticXQueryContext());
                        sq = av;
                    }
                } catch (XPathException e) {
                    markError(ErrorCode.XD0036, posInfo, "Value '" + sq.getStringValue() +
                            "' does not match option's " +
                            "declared type: '" + optionDecl.getType().toString() + "'.");
                    sq = EmptySequence.EmptySequence;

                }

                // Recorded with its visibility on the library, so an importer can take over the
                // public ones, and then made visible to the rest of this library.
                declaration.addStatics(optionDecl.getName(), optionDecl.getType(), optionDecl
                        .isPublic(), sq);
                theStaticOptionMap.addEntry(optionDecl.getName(), optionDecl.getType(), sq);
            }
            theLexer.next();
        }

        while (theLexer.getSymbol().isStartEvent(XProcNames.DeclareStep)) {
            posInfo = theLexer.getSymbol().getSourcePosition();

            // Steps in a library get isInLibrary true, so @visibility applies, and the library's
            // psvi-required as default.
            final StepDeclaration sd =
                    parseStepDeclaration(declaration, excludedPrefixes, expandText, true, false,
                            false, psviRequiredLocal, importedURIs);
            if (!declaration.declareStep(sd, false)) {
                markError(StaticError.ErrorCode.XS0036, posInfo,
                        "Step '" + sd.getType().toString() + "' is already declared.");
            }
            theLexer.next();
        }

        // Anything else before the library ends is out of order. It is reported at posInfo, then
        // skipped up to its end event of the same name and stepped past.
        while (!theLexer.getSymbol().isEndEvent(XProcNames.Library)) {
            markError(StaticError.ErrorCode.XS0100,
                    posInfo,
                    "Element '" + theLexer.getSymbol().getQName().toString() +
                            "' not allowed in here. Order is p:option* p:declare-step*");

            final XProcNames forbiddenStartElement = theLexer.getSymbol().getName();
            theLexer.next();
            while (!theLexer.getSymbol().isEndEvent(forbiddenStartElement)) {
                theLexer.next();
            }
            theLexer.next();
        }
        // Closes the library's scopes in reverse order; the lexer stays on the p:library end
        // event.
        theStaticOptionMap.finishScope();
        theContext.getConfiguration().getVisibleFunctionsLibraries().endScope();
        theContext.endXPathEnvironment();
        return declaration;
    }

    /**
     * Check whether this is an XProc 3.0-version.
     * 
     * @param attributeValue
     *            the value of the @version attribute
     * @param sp
     *            source position of the @version attribute
     */
    private void checkXProcVersion(final String attributeValue, XProcEventSourcePosition sp) {
        XS_Decimal version = null;
        try {
            // Compared as decimals with XProcCompiler.VersionAsDecimal. A valid decimal with
            // another value gives XS0060, and a non-decimal gives XS0063. Example: '2.0' gives
            // XS0060, 'three' gives XS0063.
            version = XS_Decimal.newInstance(new XS_String(attributeValue));
            if (0 != version.compareValues(XProcCompiler.VersionAsDecimal)) {
                markError(ErrorCode.XS0060, sp, "Value of @version '" + attributeValue +
                        "' != 3.0.");
            }
        } catch (XPathException e2) {
            markError(ErrorCode.XS0063, sp, "Value of @version is not an xs:decimal: '" +
                    attributeValue + "'.");
        }

    }

    /**
     * Parse the XPath version
     * 
     * @param attribute
     *            the value of the @xpath-version attribute
     * @param sp
     *            the source position of the @xpath-version attribute
     * @return the parsed XPath version or <code>null</code> if the version cannot be accepted.
     */
    private XS_Decimal getXPathVersion(final String attribute, XProcEventSourcePosition sp) {
        XS_Decimal version = null;
        try {
            version = XS_Decimal.newInstance(new XS_String(attribute));
            // Returns the matching instance from XProcCompiler.XPathVersionsAsDecimal rather than
            // the newly parsed one.
            for (final XS_Decimal p : XProcCompiler.XPathVersionsAsDecimal) {
                if (version.compareValues(p) == 0) {
                    return p;
                }
            }
            // A value below the first listed version gives XS0110. A value above it that is not
            // listed returns null without an error, and the caller then uses the default version.
            if (version.compareValues(XProcCompiler.XPathVersionsAsDecimal[0]) == -1) {
                markError(ErrorCode.XS0110, sp, "Value of @version must be equal or greater than 3.1, but is '" +
                        attribute + "'.");
            }
        } catch (XPathException e2) {
            // A value that is not a decimal at all gives XS0077 and null.
            markError(ErrorCode.XS0077, sp, "Value of @xpath-version is not an xs:decimal:'" +
                    attribute + "'.");
        }
        return null;
    }

    /**
     * Parses p:input in a step signature. The attributes set the port's properties and may add a
     * compile-time document binding or a selector, and the children are parsed as static bindings.
     * Returns with the lexer on the p:input end event.
     */
    private PortDeclaration parseInput(Set<String> excludedPrefixes, boolean expand_text) throws
            XProcLexerException {
        boolean expandText = expand_text;
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        UriSpaces spaces = UriSpaces.RESOURCE;
        final PortDeclaration declaration = new PortDeclaration();

        final XProcEventSourcePosition pInput = theLexer.getSymbol().getSourcePosition();
        XS_AnyURI baseURI = theLexer.getSymbol().asStartEvent().getBaseURI();
        // Set before next(), so the mode is already active for the first symbol inside this
        // element; parseBindingElement resets it to Off when done.
        theLexer.setTransparentMode(LexerStatus.Conditional);

        theLexer.next();
        boolean hrefAttValue = false;
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:input");
            switch (at.getAttributeName()) {
            case ExcludeInlinePrefixes:
                parseExcludeInlinePrefixes(at.getAttributeValue(), innerExcludedPrefixes);
                break;
            case ExpandText:
                try {
                    expandText = CompilationContext.makeBoolean(at.getAttributeValue());
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0113, at.getSourcePosition(),
                            "Value of @expand-text has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case Port:
                if (!Verifier.isNCName(at.getAttributeValue())) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "'" + at.getAttributeValue() +
                                    "' is not a valid port name: Has to be NCName.");
                } else {
                    declaration.setName(at.getAttributeValue());
                }
                break;
            case Sequence:
                try {
                    declaration.setSequence(CompilationContext.makeBoolean(at.getAttributeValue()));
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of @sequence has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case Primary:
                try {
                    declaration.setPrimary(CompilationContext.makeBoolean(at.getAttributeValue()));
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of @primary has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case ContentTypes:
                // MediatypeChecker separates unknown shortcuts (XS0111) from otherwise malformed
                // lists (XS0077); only a correct list is stored.
                final MediatypeChecker mc = MediatypeChecker.makeMediatypeChecker(at.getAttributeValue());
                if (mc.isCorrect()) {
                    declaration.setMediatype(mc);
                } else if (mc.isUnknownShortcut()) {
                    markError(StaticError.ErrorCode.XS0111, at.getSourcePosition(),
                            "Attribute @content-types contains unknown shortcut: '" +
                                    at.getAttributeValue() + "'.");
                } else {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of attribute @content-types is not valid: '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case Href:
                // @href on a declared input is evaluated now as a value template and stored as a
                // StaticDocumentBinding, resolved against the element's base URI.
                hrefAttValue = true;
                declaration.getBinding().addBinding(
                        new StaticDocumentBinding(compileStaticAVT(at.getAttributeValue(), at
                                .getSourcePosition(), at, baseURI), baseURI, pInput,
                                spaces));
                break;

            case Select:
                // @select is compiled now and stored on the port's binding sequence.
                declaration.getBinding().setSelector(
                        theContext.getXPathEngine().compile(
                                theContext, at.getSourcePosition(), at.getAttributeValue(), null,
                                baseURI, theStaticOptionMap, theVariableAndOptionProvider,
                                theContext, at, theLexer.getVisibleStepResolver()));
                break;
            default:
                markError(!isExtensionAttribute(at.getQName()), StaticError.ErrorCode.XS0008, at
                        .getSourcePosition(),
                        "Attribute '" + at.getQName().toString() + "' not allowed on p:input.");
            }
            theLexer.next();
        }
        // Compared by reference with PortDeclaration.UnnamedPortName, so only that constant counts
        // as a missing name, not an equal string.
        markError((declaration.getName() == PortDeclaration.UnnamedPortName),
                StaticError.ErrorCode.XS0038, pInput,
                "Attribute 'port' is required on 'p:input', but was not found.");
        // hrefAttValue makes the binding parser reject child elements when @href is used. pipeAtt
        // is false because p:input has no @pipe case.
        parseBindingElement(StaticBinding, baseURI, XProcNames.Input, pInput, declaration
                .getBinding(), innerExcludedPrefixes, expandText, hrefAttValue, false, spaces, true);
        return declaration;
    }

    /**
     * Evaluates an expression at compile time, with no value-template segments, against the
     * current static options and variables, at context position and size 1. A null expression
     * yields null.
     */
    private XdmValueCapsule compileStaticXPath(final String xpath, XProcEventSourcePosition sp,
            final NamespaceResolver resolver, final XS_AnyURI baseURI) {
        if (xpath == null) {
            return null;
        }
        return theContext.getXPathEngine().evaluate(theContext, sp, xpath, null, baseURI,
                theStaticOptionMap, theVariableAndOptionProvider, 1, 1,
                theContext, resolver, theLexer
                        .getVisibleStepResolver());
    }

    /**
     * Compiles an attribute value template that has already been split into segments, for
     * evaluation at runtime.
     */
    private XPathSelectorCapsule compileAVT(final String xpath,
            List<ValueTemplateElement> avt, XProcEventSourcePosition sp,
            final NamespaceResolver resolver, final XS_AnyURI baseURI) {
        return theContext.getXPathEngine().compile(theContext, sp, xpath, avt, baseURI,
                theStaticOptionMap, theVariableAndOptionProvider, theContext, resolver,
                theLexer.getVisibleStepResolver());

    }

    /**
     * Splits the string into value-template segments and evaluates them at once, returning the
     * value capsule.
     */
    private XdmValueCapsule compileStaticAVT(final String xpath,
            XProcEventSourcePosition sp, final NamespaceResolver resolver,
            final XS_AnyURI baseURI) {
        final List<ValueTemplateElement> avt =
                ValueTemplateElement.parse(theContext, xpath, sp);

        return theContext.getXPathEngine().evaluate(theContext, sp, xpath, avt, baseURI,
                theStaticOptionMap, theVariableAndOptionProvider, 1, 1,
                theContext, resolver, theLexer
                        .getVisibleStepResolver());

    }

    /**
     * Parses p:output of an atomic step signature. Only port, sequence, primary and content-types
     * are accepted, and any child element is reported with XS0100 and skipped. Unlike
     * parseCompoundOutput, it consumes its own end event and resets the lexer mode before
     * returning.
     */
    protected PortDeclaration parseAtomicOutput() throws XProcLexerException {
        PortDeclaration declaration = new PortDeclaration();
        theLexer.setTransparentMode(LexerStatus.Conditional);
        theLexer.next();
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:output");
            switch (at.getAttributeName()) {
                case Port:
                    if (!Verifier.isNCName(at.getAttributeValue())) {
                        markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                                "'" + at.getAttributeValue() +
                                    "' is not a valid port name: Has to be NCName.");
                    } else {
                        declaration.setName(at.getAttributeValue());
                    }
                break;
            case Sequence:
                try {
                    declaration.setSequence(CompilationContext.makeBoolean(at.getAttributeValue()));
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of @sequence has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case Primary:
                try {
                    declaration.setPrimary(CompilationContext.makeBoolean(at.getAttributeValue()));
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of @primary has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case ContentTypes:
                final MediatypeChecker mc = MediatypeChecker.makeMediatypeChecker(at.getAttributeValue());
                if (mc.isCorrect()) {
                    declaration.setMediatype(mc);
                } else if (mc.isUnknownShortcut()) {
                    markError(StaticError.ErrorCode.XS0111, at.getSourcePosition(),
                            "Attribute @content-types contains unknown shortcut: '" +
                                    at.getAttributeValue() + "'.");
                } else {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of attribute @content-types is not valid: '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            default:
                markError(
                    !isExtensionAttribute(at.getQName()),
                    StaticError.ErrorCode.XS0008,
                    at.getSourcePosition(),
                    "Attribute '" + at.getQName().toString() + "' not allowed on atomic p:output.");
            }
            theLexer.next();
        }

        while (!theLexer.getSymbol().isEndEvent(XProcNames.Output)) {
            if (theLexer.getSymbol().isStartEvent()) {
                markError(StaticError.ErrorCode.XS0100,
                    theLexer.getSymbol().getSourcePosition(),
                    "Element '" + theLexer.getSymbol().getQName().toString() +
                        "' not allowed here.");
                // Skips the forbidden element; the next() below moves past its end event.
                skipForbiddenElement(theLexer.getSymbol().getQName());
            }
            theLexer.next();
        }
        theLexer.next();
        theLexer.setTransparentMode(LexerStatus.Off);
        return declaration;
    }

    private PortDeclaration parseCompoundOutput(Set<String> excludedPrefixes, boolean expand_text,
            boolean isDeclaration) throws XProcLexerException {
        boolean expandText = expand_text;
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        UriSpaces spaces = UriSpaces.RESOURCE;
        final XProcStartEvent outputEvent = theLexer.getSymbol().asStartEvent();
        final PortDeclaration declaration = new PortDeclaration();
        theLexer.setTransparentMode(LexerStatus.Conditional);
        theLexer.next();
        boolean hrefAttValue = false;
        boolean pipeAtt = false;

        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:output");
            switch (at.getAttributeName()) {
            case ExcludeInlinePrefixes:
                parseExcludeInlinePrefixes(at.getAttributeValue(), innerExcludedPrefixes);
                break;
            case ExpandText:
                try {
                    expandText = CompilationContext.makeBoolean(at.getAttributeValue());
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0113, at.getSourcePosition(),
                            "Value of @expand-text has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case Port:
                if (!Verifier.isNCName(at.getAttributeValue())) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "'" + at.getAttributeValue() +
                                    "' is not a valid port name: Has to be NCName.");
                } else {
                    declaration.setName(at.getAttributeValue());
                }
                break;
            case Sequence:
                try {
                    declaration.setSequence(CompilationContext.makeBoolean(at.getAttributeValue()));
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of @sequence has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case Primary:
                try {
                    declaration.setPrimary(CompilationContext.makeBoolean(at.getAttributeValue()));
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of @primary has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case ContentTypes:
                final MediatypeChecker mc = MediatypeChecker.makeMediatypeChecker(at.getAttributeValue());
                if (mc.isCorrect()) {
                    declaration.setMediatype(mc);
                } else if (mc.isUnknownShortcut()) {
                    markError(StaticError.ErrorCode.XS0111, at.getSourcePosition(),
                            "Attribute @content-types contains unknown shortcut: '" +
                                    at.getAttributeValue() + "'.");
                } else {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value of attribute @content-types is not valid: '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case Href:
                // @href and @pipe exclude each other. This check sees a @pipe read earlier, and
                // the @pipe case checks for an earlier @href, so either order gives XS0085.
                markError(pipeAtt, StaticError.ErrorCode.XS0085, at.getSourcePosition(),
                        "Attributes '@href' and '@pipe' cannot be used both.");
                declaration.getBinding().addBinding(
                        parseHrefAttribute(at, outputEvent, outputEvent.getBaseURI(), spaces));
                hrefAttValue = true;
                break;
            case Pipe:
                markError(hrefAttValue, StaticError.ErrorCode.XS0085, at.getSourcePosition(),
                        "Attributes '@href' and '@pipe' cannot be used both.");
                // One attribute may name several connections, each added as its own PipeBinding.
                for (final PipeBinding pb : parsePipe(at.getAttributeValue(), at
                        .getSourcePosition(), theContext)) {
                    declaration.getBinding().addBinding(pb);
                }
                pipeAtt = true;
                break;

            case Serialization:
                if (isDeclaration) {
                    // Evaluated at compile time. The result must be a single map, whose keys are
                    // then forced to QNames using the p:output element's namespaces. Any other
                    // result, an evaluation error or a failed key conversion gives XS0077.
                    final XdmValueCapsule serializationExpression =
                            compileStaticXPath(at.getAttributeValue(), at.getSourcePosition(),
                                    outputEvent, outputEvent
                                            .getBaseURI());
                    try {
                        final XdmSequence value = serializationExpression.getValue();
                        if ((value.size() == 1) && (value.first() instanceof Map)) {

                            declaration.setSerializationMap(P_ForceQName_Keys.forceQNameKeys(
                                    (Map) value.first(), outputEvent, theContext
                                            .getXPathEngine().getStaticXQueryContext()));

                        } else {
                            markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                                    "XPath expression in p:output/@serialization '" +
                                            serializationExpression.getExpression() +
                                            "' does not result in map(*).");
                        }

                    } catch (XPathException e) {
                        markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                                "XPath expression in p:output/@serialization '" +
                                        serializationExpression.getExpression() +
                                        "' is not valid: " + e.getMessage());

                    } catch (XProcRuntimeException e) {
                        markError(StaticError.ErrorCode.XS0077,
                                at.getSourcePosition(),
                                "Unable to force XPath expression in p:output/@serialization '" +
                                        serializationExpression.getExpression() +
                                        "' into map(xs:QName, item()*): " +
                                        e.getErrorText());
                    }
                } else {
                    // Outside a step declaration @serialization is XS0008.
                    markError(
                            StaticError.ErrorCode.XS0008,
                            at.getSourcePosition(),
                            "Attribute 'serialization' only allowed on p:output of step declaration.");
                }
                break;
            default:
                markError(
                        !isExtensionAttribute(at.getQName()),
                        StaticError.ErrorCode.XS0008,
                        at.getSourcePosition(),
                        "Attribute '" + at.getQName().toString() + "' not allowed on p:output.");
            }
            theLexer.next();
        }
        // isStatic is true here, so inline content on outputs is evaluated at compile time.
        parseBindingElement(true, outputEvent.getBaseURI(), XProcNames.Output, outputEvent
                .getSourcePosition(), declaration
                .getBinding(), innerExcludedPrefixes, expandText, hrefAttValue, pipeAtt, spaces,
                true);
        return declaration;

    }

    private DocumentBinding parseHrefAttribute(XProcAttributeEvent at,
            final NamespaceResolver resolver, final XS_AnyURI baseURI, UriSpaces spaces) {
        final List<ValueTemplateElement> avt =
                ValueTemplateElement.parse(theContext, at.getAttributeValue(),
                        at.getSourcePosition());
        final DocumentBinding result;
        if ((avt.size() == 1) && !avt.get(0).isVariablePart()) {
            result = new DocumentBinding(
                    new XS_UntypedAtomic(avt.get(0).getSegment()), at.getSourcePosition(), baseURI,
                    spaces);

        } else {
            result = new DocumentBinding(
                    compileAVT(at.getAttributeValue(), avt, at.getSourcePosition(),
                            resolver, baseURI), at.getSourcePosition(), baseURI, spaces);

        }
        return result;
    }

    /**
     * Parses p:variable: name, select, optional type, collection and connection, then the binding
     * children. The select is compiled only after all attributes are read, so attribute order does
     * not matter. Returns on the p:variable end event; the caller registers the variable in scope.
     */
    private VariableBinding parseVariable(final SubpipelineOwner stepDeclaration,
            final StaticXProcContext context,
            final boolean isStatic,
            Set<String> excludedPrefixes,
            boolean expand_text,
            boolean isOption) throws XProcLexerException {
        final VariableBinding variableDeclaration =
                new VariableBinding(stepDeclaration, theLexer.getSymbol().getSourcePosition(),
                        context);
        final XProcStartEvent varEvent = theLexer.getSymbol().asStartEvent();
        UriSpaces spaces = UriSpaces.RESOURCE;
        boolean hrefAttValue = false;
        boolean pipeAtt = false;

        boolean expandText = expand_text;
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        String selectAttVallue = null;

        theLexer.next();
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:variable");
            switch (at.getAttributeName()) {
            case Name:
                // makeOptionOrVariableName resolves the written name against the lexer's
                // namespaces, reporting at the element's position.
                final QName varName = theContext.makeOptionOrVariableName(at.getAttributeValue(),
                        theLexer, varEvent.getSourcePosition(), true);
                variableDeclaration.setName(varName);
                // Names in the XProc namespace give XS0028; the name is stored either way.
                markError("http://www.w3.org/ns/xproc".equals(varName.getNamespaceURI()),
                        StaticError.ErrorCode.XS0028,
                        at.getSourcePosition(),
                        "Variable names must not be in XProc namespace: " + varName.toString());

                markError(!Verifier.isNCName(varName.getLocalPart()),
                        StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                        "Variables names must be EQNames: " + varName.toString());
                break;
            case ExcludeInlinePrefixes:
                parseExcludeInlinePrefixes(at.getAttributeValue(), innerExcludedPrefixes);
                break;
            case ExpandText:
                try {
                    expandText = CompilationContext.makeBoolean(at.getAttributeValue());
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0113, at.getSourcePosition(),
                            "Value of @expand-text has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case Visibility:
                // @visibility belongs to p:option only; here it is always XS0008.
                markError(
                        StaticError.ErrorCode.XS0008,
                        at.getSourcePosition(),
                        "Attribute 'visibility' is not allowed on 'p:variable', only on 'p:option'.");
                break;
            case Collection:
                final CollectionSetting setting = parseCollectionAttribute(at, varEvent.getBaseURI());
                variableDeclaration.setCollection(setting);
                break;

            case Href:
                markError(pipeAtt, StaticError.ErrorCode.XS0085, at.getSourcePosition(),
                        "Attributes '@href' and '@pipe' cannot be used both.");
                variableDeclaration.getBinding().addBinding(
                        parseHrefAttribute(at, varEvent, varEvent.getBaseURI(), spaces));
                hrefAttValue = true;
                break;

            case Select:
                selectAttVallue = at.getAttributeValue();
                break;

            case Pipe:
                markError(hrefAttValue, StaticError.ErrorCode.XS0085, at.getSourcePosition(),
                        "Attributes '@href' and '@pipe' cannot be used both.");
                // A static variable may not use @pipe (XS0098); the pipes are still added to the
                // binding.
                markError(isStatic, StaticError.ErrorCode.XS0098, at.getSourcePosition(),
                        "Attribute '@pipe' not allowed on 'p:variable' if '@static' is true.");

                for (final PipeBinding pbb : parsePipe(at.getAttributeValue(), at
                        .getSourcePosition(), theContext)) {
                    variableDeclaration.getBinding().addBinding(pbb);
                }
                pipeAtt = true;
                break;

            // @as is compiled as a sequence type for the current XPath version, with the element's
            // namespaces; failure gives XS0096.
            case As:
                try {
                    variableDeclaration
                            .setType(theContext.getXPathEngine().compileSequenceType(
                                    at.getAttributeValue(), varEvent.getNamespaces(),
                                    theContext.getXPathVersion()));
                } catch (final XPathException e) {
                    markError(StaticError.ErrorCode.XS0096, at.getSourcePosition(),
                            "Sequence type expression in @as is not valid: " + e.getMessage());
                }
                break;
            default:
                markError(!isExtensionAttribute(at.getQName()), StaticError.ErrorCode.XS0008, at
                        .getSourcePosition(),
                        "Attribute '" + at.getQName().toString() + "' not allowed on 'p:variable'.");
            }
            theLexer.next();
        }
        // name and select are both required (XS0038). Each is checked only after all attributes
        // have been read.
        markError((!variableDeclaration.hasName()),
                StaticError.ErrorCode.XS0038,
                varEvent.getSourcePosition(),
                "Attibute 'name' is required on p:variable but is not present");
        if (selectAttVallue != null) {
            variableDeclaration
                    .setSelect(theContext.getXPathEngine().compile(theContext, varEvent
                            .getSourcePosition(), selectAttVallue, null, varEvent.getBaseURI(),
                            theStaticOptionMap, theVariableAndOptionProvider, theContext,
                            varEvent, theLexer.getVisibleStepResolver()));
        }

        markError((!variableDeclaration.hasSelector()),
                StaticError.ErrorCode.XS0038,
                varEvent.getSourcePosition(),
                "Attibute 'select' is required on p:variable but is not present");

        // isStatic decides whether child bindings are evaluated now; p:pipe children are refused
        // for a static variable there.
        parseBindingElement(isStatic, varEvent.getBaseURI(), XProcNames.Variable, varEvent
                .getSourcePosition(), variableDeclaration.getBinding(),
                innerExcludedPrefixes, expandText, hrefAttValue, pipeAtt, spaces, true);
        return variableDeclaration;
    }

    /**
     * Maps the trimmed xs:boolean lexical forms 'true'/'1' and 'false'/'0'. Anything else gives
     * XS0077 and null. Example: ' 1 ' gives a setting of true.
     */
    private CollectionSetting parseCollectionAttribute(XProcAttributeEvent at, XS_AnyURI baseURI) {
        String value = at.getAttributeValue().trim();

        if (value.equals("true") || value.equals("1")) {
            return new CollectionSetting(true);
        } else if (value.equals("false") || value.equals("0")) {
            return new CollectionSetting(false);
        } else {
            theContext.markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                    "Value of @collection must be xs:boolean, but is '" + value + "'.");
            return null;
        }
    }

    /**
     * Checks whether a QName is an extension attribute. Extension attributes have a namespace
     * different from http://www.w3.org/ns/xproc
     * 
     * @param qNameToBeChecked
     *            the QName that will be checked
     * @return <code>true</code> if the qname is an extension attribute, <code>false</code> if not.
     */
    public static boolean isExtensionAttribute(final QName qNameToBeChecked) {

        // An unqualified attribute is not an extension attribute, so callers report it with
        // XS0008. The namespace is trimmed before it is compared.
        final String namespaceURI = qNameToBeChecked.getNamespaceURI();
        if ((namespaceURI == null) || (namespaceURI.trim().length() == 0)) {
            return false;
        }
        return !"http://www.w3.org/ns/xproc".equals(namespaceURI.trim());
    }

    /**
     * Decides whether expand-text or timeout on a step call is the common attribute or an option.
     * On a step in the XProc namespace the common form is unqualified; on any other step it must
     * be in the XProc namespace. Example: expand-text on p:identity is common; on my:step it is an
     * option, while p:expand-text on my:step is common.
     */
    private boolean isCommonAttribute(QName stepName, QName attName) {
        if ("http://www.w3.org/ns/xproc".equals(stepName.getNamespaceURI())) {
            return "".equals(attName.getNamespaceURI());
        }
        return "http://www.w3.org/ns/xproc".equals(attName.getNamespaceURI());
    }

    /**
     * Parses a call of an atomic step with its options, p:with-input and p:with-option children.
     * 
     * @param name
     *            the step type
     * @param excludedPrefixes
     *            the excluded prefixes in scope
     * @param expand_text
     *            the expand-text setting in scope
     * @param xpathVersionFromScope
     *            the XPath version in scope
     * @return the step call
     * @throws XProcLexerException
     *             if the lexer fails
     */
    protected Step parseStepCall(QName name, Set<String> excludedPrefixes, boolean expand_text,
            XS_Decimal xpathVersionFromScope) throws
            XProcLexerException {
        boolean expandText = expand_text;
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        UriSpaces spaces = UriSpaces.RESOURCE;
        // Stays zero when @timeout is absent or not a number.
        long timeOut = 0;

        final XProcStartEvent st = theLexer.getSymbol().asStartEvent();
        theLexer.next();
        // Internal name from the generator; displayName holds @name if one is given.
        String name1 = theContext.getNameGenerator().nextName();

        String displayName = null;
        List<OptionBinding> options = new ArrayList<OptionBinding>();
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent att = theLexer.getSymbol().asAttributeEvent();
            // Attributes in the XProc namespace are forbidden on steps in that namespace (XS0097).
            // The switch still processes them afterwards.
            if ("http://www.w3.org/ns/xproc".equals(name.getNamespaceURI()) &&
                        "http://www.w3.org/ns/xproc".equals(att.getQName().getNamespaceURI())) {
                markError(StaticError.ErrorCode.XS0097,
                            att.getSourcePosition(),
                            "No attribute in XProc's namespace allowed on step in this namespace.");
            }
            switch (att.getAttributeName()) {
                case Name:
                    if (!Verifier.isNCName(att.getAttributeValue())) {
                        markError(StaticError.ErrorCode.XS0077, att.getSourcePosition(),
                                "'" + att.getAttributeValue() +
                                    "' is not a valid step name: Has to be NCName.");
                    } else {
                        displayName = att.getAttributeValue();
                    }
                    break;

                case ExpandText:
                    if (isCommonAttribute(name, att.getQName())) {
                    	try {
                        expandText = CompilationContext.makeBoolean(att.getAttributeValue());
                        } catch (final IllegalArgumentException e2) {
                            markError(StaticError.ErrorCode.XS0113, att.getSourcePosition(),
                                    "Value of @expand-text has to be a boolean literal, but is '" +
                                            att.getAttributeValue() + "'.");
                        }
                    } else {
                        options.add(new OptionBinding(att, st.getBaseURI(), theVariableAndOptionProvider
                                .makeSnapShot(), theLexer.getVisibleStepResolver()));
                    }
                    break;
                case TimeOut:
                    if (isCommonAttribute(name, att.getQName())) {
                        try {
                            // A value that is not a long gives XS0077 and leaves 0. A negative
                            // value parses, and the check below then reports it. Example: '-5'
                            // gives timeOut -5 and XS0077.
                            timeOut = Long.parseLong(att.getAttributeValue());
                        } catch (NumberFormatException nfe) {
                            markError(StaticError.ErrorCode.XS0077, att.getSourcePosition(),
                                            "Value of @timeout has to be a nonNegativeInteger, but is '" +
                                            att.getAttributeValue() + "'.");
                        }
                        if (timeOut < 0) {
                            markError(StaticError.ErrorCode.XS0077, att.getSourcePosition(),
                                "Value of @timeout has to be a nonNegativeInteger, but is '" + att
                                        .getAttributeValue() + "'.");
                        }
                    } else {
                        options.add(new OptionBinding(att, st.getBaseURI(), theVariableAndOptionProvider
                                .makeSnapShot(), theLexer.getVisibleStepResolver()));
                    }
                    break;
                default:
                    // All other attributes, including depends, are collected as option bindings
                    // with a snapshot of the variables in scope, and sorted out once the step
                    // exists.
                    options.add(new OptionBinding(att, st.getBaseURI(), theVariableAndOptionProvider
                            .makeSnapShot(), theLexer.getVisibleStepResolver()));
            }
            theLexer.next();
        }
        // Unlike the contexts of compound steps, this one carries the current XPath version.
        // parseWithOption also records each option's base URI and namespaces in it.
        final EnhancedStaticXProcContext axpc = 
                new EnhancedStaticXProcContext(st.getSourcePosition().asMoPLLocator(), st.getNamespaces(), st.getBaseURI(),
                theContext.getConfiguration().getMessageStream(), theContext.getXPathVersion());

        // Receives the static option map and provider fields themselves, whereas compound steps
        // get snapshots through CommonAttributes.
        final StepWithOptions pb =
                new AtomicXProcStepCall(displayName, name1, name, st.getSourcePosition(), axpc,
                        this.theStaticOptionMap, this.theVariableAndOptionProvider, theContext.getConfiguration(), timeOut);

        for (OptionBinding xcb : options) {
            // depends counts as a dependency only when its spelling fits the step's namespace:
            // unqualified on XProc steps, p:depends on others. Any other spelling is an ordinary
            // option.
            if ((xcb.getName().equals(XProcNamedEvent.DependsAttribute) && ("http://www.w3.org/ns/xproc"
                    .equals(name.getNamespaceURI()))) ||
                        (xcb.getName().equals(XProcNamedEvent.P_DependsAttribute) && (!"http://www.w3.org/ns/xproc"
                            .equals(name.getNamespaceURI())))) {
                // depends (or p:depends on steps outside the XProc namespace) becomes a dependency, not an option
                pb.addDependsConnection(xcb.getExpression(), theContext, st.getSourcePosition());
            } else {
                pb.addOptionBinding(xcb, theContext, st.getSourcePosition(), false);
            }
        }
        
        // Children are read up to the step's end event. Each child parser leaves the lexer on its
        // own end event, which the next() at the bottom passes.
        while (!theLexer.getSymbol().isEndEvent()) {
            switch (theLexer.getSymbol().getName()) {
            case WithInput:
                final PortBindingWithName bin =
                        parseWithInput(innerExcludedPrefixes, expandText, spaces);
                // addInputPortBinding returns false for a port bound twice. writePortName names an
                // unnamed binding in the message.
                markError(
                        (!pb.addInputPortBinding(bin.getPortName(), bin.getBinding())), 
                        StaticError.ErrorCode.XS0086, theLexer.getSymbol().getSourcePosition(),
                        "Input port '" +
                            bin.writePortName() +
                            "' bound more then once.");
                break;
            case WithOption:
                // The step's context is passed so the option's base URI and namespaces are stored
                // with it.
                pb.addOptionBinding(parseWithOption(innerExcludedPrefixes,
                        XProcNames.WithOption, expandText, axpc), theContext, st.getSourcePosition(), false);
                break;

            default:
                // Any other child is reported with XS0100; a start element is then skipped to its
                // end event.
                theContext.markError(ErrorCode.XS0100,
                        theLexer.getSymbol().getSourcePosition(),
                        "Element " + theLexer.getSymbol().getQName() + " not allowed on '" +
                                name.toString() + "'.");

                if (theLexer.getSymbol().isStartEvent()) {
                    skipForbiddenElement(theLexer.getSymbol().getQName());
                }
             
            }
            theLexer.next();
        }

        return pb;
    }

    /**
     * Advances to the first end event whose QName equals the given one and stops on it; the
     * caller's next() moves past it.
     */
    protected void skipForbiddenElement(QName toBeSkipped) throws XProcLexerException {
        while (!(theLexer.getSymbol().isEndEvent() && theLexer.getSymbol().getQName().equals(
                                                                                             toBeSkipped))) {
            theLexer.next();
        }
    }
    
    /**
     * Result of parsing one p:with-input-like element: an optional port name, a three-state
     * primary flag and the collected bindings.
     */
    public class PortBindingWithName {

        private String boundPort = null;

        private PrimaryValues isPrimary = PrimaryValues.Undefined;

        private final BindingSequence theBinding = new BindingSequence();

        public void setPortName(String port) {
            boundPort = port;
        }

        public String getPortName() {
            return boundPort;
        }

        /**
         * Used in messages, where a missing port name is shown as PortDeclaration.UnnamedPortName.
         */
        public String writePortName() {

            if (boundPort != null) {
                return boundPort;
            } else {
                return PortDeclaration.UnnamedPortName;
            }
        }

        /**
         * False both for False and for Undefined; getPrimary tells them apart.
         */
        public boolean isPrimary() {
            return isPrimary == PrimaryValues.True;
        }

        public PrimaryValues getPrimary() {
            return isPrimary;
        }

        public void setPrimary(boolean primary) {
            if (primary) {
                isPrimary = PrimaryValues.True;
            } else {
                isPrimary = PrimaryValues.False;
            }
        }

        public BindingSequence getBinding() {
            return theBinding;
        }
    }

    /**
     * Parses p:with-input with touchStructure set to true.
     */
    protected PortBindingWithName parseWithInput(Set<String> excludedPrefixes, boolean expand_text,
            UriSpaces spaces) throws XProcLexerException {
        // The end event that closes the binding loop is XProcNames.WithInput.
        return parseWithInput(excludedPrefixes, XProcNames.WithInput, expand_text, spaces, true);
    }

    protected PortBindingWithName parseWithInput(Set<String> excludedPrefixes, XProcNames lookingFor,
            boolean expand_text, UriSpaces spaces, boolean touchStructure) throws
            XProcLexerException {
        boolean expandText = expand_text;
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        final PortBindingWithName portBinding = new PortBindingWithName();

        final XProcStartEvent pWithInput = theLexer.getSymbol().asStartEvent();
        // Set before next(), so it applies from the first attribute onward; parseBindingElement
        // switches it Off.
        theLexer.setTransparentMode(LexerStatus.Conditional);

        theLexer.next();
        UriSpaces thisspaces = spaces;
        boolean hrefAtt = false;
        boolean pipeAtt = false;
        while (theLexer.getSymbol().isAttributeEvent()) {

            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:with-input");
            switch (at.getAttributeName()) {
            case ExcludeInlinePrefixes:
                parseExcludeInlinePrefixes(at.getAttributeValue(), innerExcludedPrefixes);
                break;
            case ExpandText:
                try {
                    expandText = CompilationContext.makeBoolean(at.getAttributeValue());
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0113, at.getSourcePosition(),
                          "Value of @expand-text has to be a boolean literal, but is '" +
                                 at.getAttributeValue() + "'.");
                }
                break;
            case Port:
                if (!Verifier.isNCName(at.getAttributeValue())) {
                        markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "'" +
                                at.getAttributeValue() +
                                "' is not a valid port name: Has to be NCName.");
                } else {
                    portBinding.setPortName(at.getAttributeValue());
                }
                break;
            case Primary:
                if (lookingFor == XProcNames.RunInput) {
                    try {
                        portBinding.setPrimary(CompilationContext.makeBoolean(at.getAttributeValue()));
                    } catch (final IllegalArgumentException e2) {
                        markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                                "Value of @primary has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                    }
                } else {
                    markError(
                            StaticError.ErrorCode.XS0008,
                            at.getSourcePosition(),
                            "Attribute '" +
                                    at.getQName().toString() +
                                    "' not allowed on 'p:with-input'.");
                }
                break;
            case Href:
                markError(pipeAtt, StaticError.ErrorCode.XS0085, at.getSourcePosition(),
                    "Attributes '@href' and '@pipe' cannot be used both.");

                // Uses the element's base URI and the resource URI space passed in by the caller.
                portBinding
                        .getBinding().addBinding(
                                parseHrefAttribute(at, pWithInput, pWithInput
                                        .getBaseURI(), thisspaces));
                hrefAtt = true;
                break;

            case Select:
                // @select is compiled now and stored on the port's binding sequence.
                portBinding
                        .getBinding().setSelector(
                                theContext.getXPathEngine().compile(theContext, at
                                        .getSourcePosition(), at.getAttributeValue(), null,
                                        pWithInput.getBaseURI(), theStaticOptionMap,
                                        theVariableAndOptionProvider, theContext,
                                        at, theLexer.getVisibleStepResolver()));
                break;

            case Pipe:
                markError(hrefAtt, StaticError.ErrorCode.XS0085, at.getSourcePosition(),
                    "Attributes '@href' and '@pipe' cannot be used both.");

                for (final PipeBinding pbb : parsePipe(at.getAttributeValue(), at
                        .getSourcePosition(), theContext)) {
                    portBinding
                            .getBinding().addBinding(pbb);
                }
                pipeAtt = true;
                break;
            default:
                // xml:base is accepted silently. Other unknown attributes are XS0008 unless they
                // are in a foreign namespace.
                if (!isAllowedAttribute(at.getQName())) {
                    markError(
                            (!isExtensionAttribute(at.getQName())),
                            StaticError.ErrorCode.XS0008,
                            at.getSourcePosition(),
                            "Attribute '" +
                                    at.getQName().toString() +
                                    "' not allowed on 'p:with-input'.");
                }
            }
            theLexer.next();
        }
        parseBindingElement(false, pWithInput.getBaseURI(), lookingFor, pWithInput.getSourcePosition(),
                portBinding.getBinding(), innerExcludedPrefixes,
                expandText, hrefAtt, pipeAtt, spaces, touchStructure);
        return portBinding;
    }

    /**
     * Parses p:empty. No children are allowed, expand-text only produces a hint, and xml:base and
     * foreign attributes are accepted. Consumes its end event and returns the shared empty binding
     * instance.
     */
    private EmptyBinding parseEmpty() throws XProcLexerException {
        theLexer.next();
        while (!theLexer.getSymbol().isEndEvent(XProcNames.Empty)) {
            if (theLexer.getSymbol().isAttributeEvent()) {
                checkAttributeNamespace(theLexer.getSymbol().asAttributeEvent(), "p:empty");
                if (theLexer.getSymbol().asAttributeEvent().getAttributeName() == XProcAttributeNames.ExpandText) {
                    raiseHint(theLexer.getSymbol().getSourcePosition(), "@expand-text is always ignored on p:empty.");
                } else if (!isAllowedAttribute(theLexer.getSymbol().asAttributeEvent().getQName())) {
                    markError((!isExtensionAttribute(theLexer.getSymbol().asAttributeEvent().getQName())), 
                            StaticError.ErrorCode.XS0008,
                            theLexer.getSymbol().getSourcePosition(),
                            "Attribute '" + theLexer.getSymbol().getQName().toString() +
                                    "' not allowed on `p:empty");
                }

            } else if (theLexer.getSymbol().isStartEvent()) {
                markError(
                        StaticError.ErrorCode.XS0100,
                        theLexer.getSymbol().getSourcePosition(),
                        "Element '" + theLexer.getSymbol().getQName().toString() +
                                "' not allowed as child of `p:empty");
                skipForbiddenElement(theLexer.getSymbol().getQName());
            }
            theLexer.next();
        }
        theLexer.next();

        return EmptyBinding.TheEmptyBinding;
    }

    private Binding parseDocument(boolean isStatic, UriSpaces spaces) throws XProcLexerException {
        String href = null;
        String documentProperties = null;
        String parameters = null;
        String contentType = null;
        UriSpaces thisSpaces = spaces;
        final XProcStartEvent xpe = theLexer.getSymbol().asStartEvent();
        final XProcEventSourcePosition documentSP = theLexer.getSymbol().getSourcePosition();
        XS_AnyURI baseURI = theLexer.getSymbol().asStartEvent().getBaseURI();

        theLexer.next();
        while (!theLexer.getSymbol().isEndEvent(XProcNames.Document)) {
            if (theLexer.getSymbol().isAttributeEvent()) {
                final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
                checkAttributeNamespace(at, "p:document");
                if (at.getAttributeName() == XProcAttributeNames.ExpandText) {
                    theContext.raiseHint(documentSP, "@expand-text on p:document is always ignored.");
                } else if (at.getAttributeName() == XProcAttributeNames.Href) {
                    href = at.getAttributeValue();
                } else if (at.getAttributeName() == XProcAttributeNames.DocumentProperties) {
                    documentProperties = at.getAttributeValue();
                } else if (at.getAttributeName() == XProcAttributeNames.Parameters) {
                    parameters = at.getAttributeValue();
                } else if (at.getAttributeName() == XProcAttributeNames.ContentType) {
                    contentType = at.getAttributeValue();
                } else if (!isAllowedAttribute(at.getQName())) {
                    markError((!isExtensionAttribute(at.getQName())), StaticError.ErrorCode.XS0008, at
                            .getSourcePosition(),
                            "Attribute '" + at.getQName().toString() + "' not allowed on 'p:document'.");
                }
            } else if (theLexer.getSymbol().isStartEvent()) {
                markError(
                        StaticError.ErrorCode.XS0100,
                        theLexer.getSymbol().getSourcePosition(),
                        "Element '" + theLexer.getSymbol().getQName().toString() +
                                "' not allowed as child of 'p:document'.");
                skipForbiddenElement(theLexer.getSymbol().getQName());
            }
            theLexer.next();
        }
        theLexer.next();
        if (href == null) {
            markError(StaticError.ErrorCode.XS0038, documentSP,
                    "Attribute 'href' is required on p:document, but is missing.");
            return EmptyBinding.TheEmptyBinding;
        }

        if (!isStatic) {

            XPathSelectorCapsule dl = null;
            if (documentProperties != null) {
                dl =
                        theContext.getXPathEngine().compile(theContext, documentSP,
                                documentProperties, null, baseURI, theStaticOptionMap,
                                theVariableAndOptionProvider,
                                theContext, xpe, theLexer
                                        .getVisibleStepResolver());
            }

            XPathSelectorCapsule dp = null;
            if (parameters != null) {
                dp =
                        theContext.getXPathEngine().compile(theContext, documentSP, parameters,
                                null, baseURI, theStaticOptionMap, theVariableAndOptionProvider,
                                theContext, xpe, theLexer.getVisibleStepResolver());
            }

            final List<ValueTemplateElement> segments =
                    ValueTemplateElement.parse(theContext,
                            href, documentSP);
            // A purely literal href becomes a fixed value; otherwise it is compiled as a value
            // template. Example: 'in.xml' is literal, '{$name}.xml' is compiled.
            if ((segments.size() == 1) && !segments.get(0).isVariablePart()) {
                return new DocumentBinding(
                        new XS_UntypedAtomic(segments.get(0).getSegment()), xpe.getSourcePosition(),
                        baseURI, contentType, dl, dp, thisSpaces);

            } else {
                return new DocumentBinding(
                        compileAVT(href, segments, xpe.getSourcePosition(), xpe,
                                baseURI), xpe.getSourcePosition(), baseURI, contentType, dl, dp,
                        thisSpaces);

            }

        } else {

            // Static path: both maps start empty. An invalid expression or a non-map result is
            // reported with XS0077, and the empty map is kept.
            Map dl = Map.EmptyMap;
            if (documentProperties != null) {
                final XdmValueCapsule xdm =
                        compileStaticXPath(documentProperties, documentSP, xpe, baseURI);
                try {
                    XdmSequence value = xdm.getValue();
                    if ((value.size() == 1) && (value.first() instanceof Map)) {

                        dl =
                                P_ForceQName_Keys.forceQNameKeys((Map) value.first(), xpe,
                                         theContext.getXPathEngine().getStaticXQueryContext());
                    } else {
                        markError(StaticError.ErrorCode.XS0077, documentSP,
                                "XPath expression in p:document/@document-properties '" +
                                        documentProperties + "' does not result in map(*).");

                    }
                } catch (XPathException e) {
                    markError(StaticError.ErrorCode.XS0077, documentSP,
                            "XPath expression in p:document/@document-properties '" +
                                    documentProperties + "' is not valid: " +
                                    e.getMessage());

                } catch (XProcRuntimeException e) {
                    markError(StaticError.ErrorCode.XS0077,
                            documentSP,
                            "Unable to force XPath expression in p:document/@document-properties '" +
                                    documentProperties +
                                    "' into map(xs:QName, item()*): " +
                                    e.getErrorText());
                }
            }

            Map dp = Map.EmptyMap;
            if (parameters != null) {
                final XdmValueCapsule xdm = compileStaticXPath(parameters, documentSP, xpe, baseURI);
                try {
                    XdmSequence value = xdm.getValue();
                    if ((value.size() == 1) && (value.first() instanceof Map)) {

                        dp =
                                P_ForceQName_Keys.forceQNameKeys((Map) value.first(), xpe,
                                        theContext.getXPathEngine().getStaticXQueryContext());
                    } else {
                        markError(StaticError.ErrorCode.XS0077, documentSP,
                                "XPath expression in p:document/@parameters '" + parameters +
                                        "' does not result in map(*).");

                    }
                } catch (XPathException e) {
                    markError(StaticError.ErrorCode.XS0077, documentSP,
                            "XPath expression in p:document/@parameters '" + parameters +
                                    "' is not valid: " + e.getMessage());

                } catch (XProcRuntimeException e) {
                    markError(StaticError.ErrorCode.XS0077,
                            documentSP,
                            "Unable to force XPath expression in p:document/@parameters '" +
                                    parameters +
                                    "' into map(xs:QName, item()*): " +
                                    e.getErrorText());
                }
            }

            // href is evaluated here as a value template; the content type stays the raw attribute
            // string.
            return new StaticDocumentBinding(compileStaticAVT(href, documentSP, xpe, baseURI),
                    contentType, baseURI, dl, dp, documentSP, thisSpaces);

        }

    }

    /**
     * The only non-XProc attribute accepted silently on binding elements is the one equal to
     * XProcCompiler.XML_BaseURI.
     */
    private boolean isAllowedAttribute(QName qName) {
        return XProcCompiler.XML_BaseURI.equals(qName);
    }

    private List<PipeBinding> parsePipe(final String attribute, XProcEventSourcePosition sp, CompilationContext context) {
        final List<PipeBinding> pipes = new ArrayList<PipeBinding>();
        if (attribute.trim().length() == 0) {
            pipes.add(new PipeBinding(null, null));
        } else {
            final String[] pipeSpecs = attribute.trim().split("\\s+");
            for (final String pipe : pipeSpecs) {
                String step = null;
                String port = null;
                if (pipe.startsWith("@")) {
                    step = pipe.substring(1);
                } else if (pipe.endsWith("@")) {
                    context.markError(ErrorCode.XS0090, sp, "Defective value of '@pipe': " + attribute);
                } else if (!pipe.contains("@")) {
                    port = pipe;
                } else {
                    // Split on '@': the first part is the port and the second the step.
                    final String[] data = pipe.split("\\@");
                    port = data[0];
                    step = data[1];
                }
                // Names that are not NCNames give XS0099, reported at the lexer's current
                // position.
                markError((step != null) && (!Verifier.isNCName(step)), ErrorCode.XS0099, theLexer
                        .getSymbol().getSourcePosition(), "Value of @step is not a valid NCName: " +
                        step);

                markError((port != null) && (!Verifier.isNCName(port)), ErrorCode.XS0099, theLexer
                        .getSymbol().getSourcePosition(), "Value of @port is not a valid NCName: " +
                        port);

                pipes.add(new PipeBinding(step, port));
            }
        }
        return pipes;
    }

    private PipeBinding parsePipe() throws XProcLexerException {
        theLexer.next();
        String port = null;
        String step = null;
        while (!theLexer.getSymbol().isEndEvent(XProcNames.Pipe)) {
            if (theLexer.getSymbol().isAttributeEvent()) {
                final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
                checkAttributeNamespace(at, "p:pipe");
                if (at.getAttributeName() == XProcAttributeNames.Step) {
                        step = at.getAttributeValue();
                } else if (at.getAttributeName() == XProcAttributeNames.Port) {
                        port = at.getAttributeValue();
                } else if (at.getAttributeName() == XProcAttributeNames.ExpandText) {
                    raiseHint(at.getSourcePosition(), "@expand-text on p:pipe is always ignored.");
                } else if (!isAllowedAttribute(at.getQName())) {
                    markError((!isExtensionAttribute(at.getQName())), StaticError.ErrorCode.XS0008, at
                            .getSourcePosition(),
                            "Attribute '" + at.getQName().toString() + "' not allowed on 'p:pipe'.");
                }

            } else if (theLexer.getSymbol().isStartEvent()) {
                markError(
                        StaticError.ErrorCode.XS0100,
                        theLexer.getSymbol().getSourcePosition(),
                        "Element '" + theLexer.getSymbol().getQName().toString() +
                                "' not allowed as child of 'p:pipe.'");
                skipForbiddenElement(theLexer.getSymbol().getQName());
            }
            theLexer.next();
        }
        theLexer.next();

        markError((step != null) && (!Verifier.isNCName(step)), ErrorCode.XS0099, theLexer
                .getSymbol().getSourcePosition(), "Value of @step is not a valid NCName: " + step);

        markError((port != null) && (!Verifier.isNCName(port)), ErrorCode.XS0099, theLexer
                .getSymbol().getSourcePosition(), "Value of @port is not a valid NCName: " + port);

        return new PipeBinding(step, port);
    }

    /**
     * Parses p:inline into a document model. The lexer runs in Transparent mode, so content
     * arrives as elements, text, comments and processing instructions. Adjacent text events are
     * gathered in one buffer and flushed before each other node and at the end, so they become a
     * single text node. Dynamic inlines become an InlineBinding; static ones are evaluated now.
     */
    private Binding parseInline(boolean isStatic, Set<String> excludedPrefixes,
            boolean expand_text, XS_AnyURI baseURL, boolean touchStructure) throws
            XProcLexerException {
        theLexer.setTransparentMode(LexerStatus.Transparent);
        boolean expandText = expand_text;
        HashSet<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        String charset = null;
        String documentProperties = null;
        final XProcStartEvent pInline = theLexer.getSymbol().asStartEvent();
        theLexer.next();
        // Default content type when @content-type is absent.
        String contentType = "application/xml";
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:inline");
            switch (at.getAttributeName()) {
            case ExcludeInlinePrefixes:
                parseExcludeInlinePrefixes(at.getAttributeValue(), innerExcludedPrefixes);
                break;
            case ExpandText:
                try {
                    expandText = CompilationContext.makeBoolean(at.getAttributeValue());
                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0113, at.getSourcePosition(),
                            "Value of @expand-text has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;
            case DocumentProperties:
                documentProperties = at.getAttributeValue();
                break;
            case ContentType:
                contentType = at.getAttributeValue();
                break;
            case Encoding:
                charset = at.getAttributeValue();
                // @encoding is checked with InlineBinding.isSupportedEncoding; an unsupported one
                // is XS0069.
                markError((!InlineBinding.isSupportedEncoding(charset)), StaticError.ErrorCode.XS0069, at
                        .getSourcePosition(),
                        "Encoding '" + charset + "' is not supported.");
                break;
            default:
                if (!isAllowedAttribute(at.getQName())) {
                    markError((!isExtensionAttribute(at.getQName())), StaticError.ErrorCode.XS0008, at
                            .getSourcePosition(),
                            "Attribute '" + at.getQName().toString() + "' not allowed on 'p:inline'.");
                }
            }
            theLexer.next();
        }
        StringBuilder sb = new StringBuilder();
        // The emitter is created with the p:inline element's base URI.
        final ModelNodeEmitter emb = theContext.getConfiguration().getNodeModel().newEmitter(pInline.asStartEvent().getBaseURI());
        while (!theLexer.getSymbol().isEndEvent(XProcNames.Inline)) {
            if (theLexer.getSymbol().isStartEvent()) {
                if (sb.length() != 0) {
                    emb.addText(new XS_String(sb.toString()));
                    sb = sb.delete(0, sb.length());
                }
                // getForeignElement copies the whole element subtree into the emitter, given the
                // excluded namespace set, and advances the lexer itself, so no next() follows
                // here.
                theLexer.getForeignElement(innerExcludedPrefixes, emb);
            } else if (theLexer.getSymbol().isTextEvent()) {

                sb.append(theLexer.getSymbol().asTextEvent().getText());
                theLexer.next();
            } else if (theLexer.getSymbol().isProcessingInstruction()) {
                if (sb.length() != 0) {
                    emb.addText(new XS_String(sb.toString()));
                    sb = sb.delete(0, sb.length());
                }

                final XProcPIEvent pi = theLexer.getSymbol().asPIEvent();
                emb.addProcessingInstruction(new XS_QName(new QName(pi.getTarget())),
                        new XS_String(pi.getData()));

                theLexer.next();
            } else if (theLexer.getSymbol().isCommentEvent()) {
                if (sb.length() != 0) {
                    emb.addText(new XS_String(sb.toString()));
                    sb = sb.delete(0, sb.length());
                }
                emb.addComment(new XS_String(theLexer.getSymbol().asCommentEvent().getText()));
                theLexer.next();
            } else if (theLexer.getSymbol().isTextEvent()) {
                sb.append(theLexer.getSymbol().asTextEvent().getText());
                theLexer.next();
            } else {
                theLexer.next();
            }
        }
        if (sb.length() != 0) {
            emb.addText(new XS_String(sb.toString()));
            sb.delete(0, sb.length());
        }
        // Transparent mode ends before next(), so the symbol after p:inline is read normally.
        theLexer.setTransparentMode(LexerStatus.Off);
        theLexer.next();

        final ModelNode theRoot = emb.getDocument();
        if (!isStatic) {

            XPathSelectorCapsule dl = null;
            if (documentProperties != null) {
                dl =
                        theContext.getXPathEngine().compile(theContext, pInline
                                .getSourcePosition(), documentProperties, null, baseURL,
                                theStaticOptionMap, theVariableAndOptionProvider, theContext,
                                pInline, theLexer.getVisibleStepResolver());
            }

            // The flag passed to createDocument is expand-text combined with the absence of
            // @encoding, so an inline with an encoding never gets value-template processing.
            return new InlineBinding(
                    TV_Document
                            .createDocument(theContext, theRoot, expandText && (charset == null), pInline
                                    .getSourcePosition(),
                                    theStaticOptionMap, theVariableAndOptionProvider, pInline, theLexer.getVisibleStepResolver(),
                                    touchStructure),
                    contentType,
                    dl,
                    charset);

        } else {
            Map dl = Map.EmptyMap;
            if (documentProperties != null) {
                final XdmValueCapsule xdm =
                        compileStaticXPath(documentProperties, pInline.getSourcePosition(),
                                pInline, pInline
                                        .getBaseURI());

                try {
                    XdmSequence value = xdm.getValue();

                    SequenceType dp_type = SequenceType.ANY_MAP;
                    // Static document-properties must match SequenceType.ANY_MAP, otherwise
                    // XD0036. The keys are then forced to QNames using the expression's own static
                    // context.
                    if (!dp_type.matches(value)) {
                        markError(ErrorCode.XD0036,
                                pInline.getSourcePosition(),
                                "Attribute 'document-properties' cannot be evaluatued to 'map(xs:QName,item()*)'.");
                    } else {
                        dl =
                                P_ForceQName_Keys.forceQNameKeys(
                                        (Map) value.first(),
                                        xdm
                                                .getStaticContext()
                                                .getConfiguration()
                                                .getNamespaceResolver(),
                                        xdm
                                                .getStaticContext());
                    }

                } catch (Exception e) {
                    // Any exception during that evaluation is reported with XS_Pending_0001, and
                    // the empty map is kept.
                    markError(ErrorCode.XS_Pending_0001,
                            pInline.getSourcePosition(),
                            "Attribute 'document-properties' cannot be evaluatued: " +
                                    e.getMessage());
                }
            }

            TV_Document doc =
                    TV_Document.createDocument(theContext, theRoot, expandText &&
                        (charset == null), pInline.getSourcePosition(),
                            theStaticOptionMap, null, pInline, theLexer.getVisibleStepResolver(), true);

            XS_AnyURI baseUriToBeUsed = baseURL;
            // A base-URI entry in document-properties replaces the element's base URI for the
            // evaluated document.
            if (dl.contains(XProcCompiler.BaseURIKey)) {
                baseUriToBeUsed =
                        XS_AnyURI.makeXS_AnyURI(dl.get(XProcCompiler.BaseURIKey)
                                .getStringValue());
            }

            try {
                // The document is evaluated now. Failure gives XD0050 and an empty
                // StaticInlineBinding, so the caller still receives a binding.
                return new StaticInlineBinding(XProcDocument.makeXProcDocument(contentType, dl,
                        doc.evaluate("application/xml", baseUriToBeUsed, null, theStaticOptionMap, 1, 1),
                        innerExcludedPrefixes, charset));

            } catch (XPathException | XProcRuntimeException e) {
                markError(ErrorCode.XD0050, pInline.getSourcePosition(),
                        "Static 'p:inline' cannot be evaluated: " + e.getMessage());
                return new StaticInlineBinding();
            }

        }
    }

    private void parseBindingElement(boolean isStatic, XS_AnyURI baseURI,
            XProcNames lookingFor, XProcEventSourcePosition sourcePositionInfo,
            BindingSequence inputBindings,
            Set<String> excludedPrefixes, boolean expand_text, boolean hrefAtt,
            boolean pipeAtt, UriSpaces spaces, boolean touchStructure) throws
            XProcLexerException {
        boolean pEmptySeen = false;
        boolean pDocumentOrInlineOrPipeSeen = false;
        boolean implicitInlineSeen = false;
        int numberOfCommentsOrProcessingInstructions = 0;
        boolean textEventSeen = false;

        while (!theLexer.getSymbol().isEndEvent(lookingFor)) {
            // Reported for every child element when @href or @pipe was used, but the child is
            // still parsed below.
            if (theLexer.getSymbol().isStartEvent() && hrefAtt) {
                markError(StaticError.ErrorCode.XS0081, theLexer.getSymbol().getSourcePosition(),
                        "Attribute '@href' must not be used with binding element '" + theLexer
                                .getSymbol().asStartEvent().getQName().toString() + "'.");
            }

            if (theLexer.getSymbol().isStartEvent() && pipeAtt) {
                markError(StaticError.ErrorCode.XS0082, theLexer.getSymbol().getSourcePosition(),
                        "Attribute '@pipe' must not be used with binding element '" + theLexer
                                .getSymbol().asStartEvent().getQName().toString() + "'.");
            }

            if (theLexer.getSymbol().isStartEvent() &&
                        theLexer.getSymbol().isStartEvent(XProcNames.Empty)) {
                // p:empty conflicts with anything seen before it, including another p:empty; later
                // siblings check pEmptySeen.
                markError(pDocumentOrInlineOrPipeSeen || implicitInlineSeen || pEmptySeen,
                        StaticError.ErrorCode.XS0089,
                        theLexer.getSymbol().getSourcePosition(), "Element 'p:empty' not allowed here.");

                pEmptySeen = true;
                final EmptyBinding pe = parseEmpty();
                inputBindings.addBinding(pe);

            } else if (theLexer.getSymbol().isStartEvent() && theLexer.getSymbol().isStartEvent(XProcNames.Document)) {
                    markError(pEmptySeen, StaticError.ErrorCode.XS0089,
                        theLexer.getSymbol().getSourcePosition(),
                        "Element 'p:document' not allowed as sibling of 'p:empty'.");
                    markError(implicitInlineSeen, StaticError.ErrorCode.XS0100,
                        theLexer.getSymbol().getSourcePosition(),
                        "Element 'p:document' not allowed as sibling of implicit inline documents.");
                pDocumentOrInlineOrPipeSeen = true;
                final Binding pDocument = parseDocument(isStatic, spaces);
                inputBindings.addBinding(pDocument);

            } else if (theLexer.getSymbol().isStartEvent() && theLexer.getSymbol().isStartEvent(XProcNames.Inline)) {
                markError(pEmptySeen, StaticError.ErrorCode.XS0089, theLexer.getSymbol().getSourcePosition(),
                    "Element 'p:inline' not allowed as sibling of 'p:empty'.");
                markError(implicitInlineSeen, StaticError.ErrorCode.XS0100,
                        theLexer.getSymbol().getSourcePosition(),
                        "Element 'p:inline' not allowed as sibling of implicit inline documents.");
                pDocumentOrInlineOrPipeSeen = true;
                final Binding inline =
                        parseInline(isStatic, excludedPrefixes, expand_text, theLexer
                                .getSymbol().asStartEvent().getBaseURI(), touchStructure);

                inputBindings.addBinding(inline);

            } else if (theLexer.getSymbol().isStartEvent() &&
                    theLexer.getSymbol().isStartEvent(XProcNames.Pipe)) {
                // p:pipe is refused inside a p:input declaration (XS0100) and inside a static
                // p:variable (XS0098), yet it is still parsed and added.
                if (lookingFor == XProcNames.Input) {
                    markError(StaticError.ErrorCode.XS0100, theLexer.getSymbol().getSourcePosition(),
                            "Element 'p:pipe' not allowed as child of 'p:input'.");
                } else if (isStatic && (lookingFor == XProcNames.Variable)) {
                    markError(StaticError.ErrorCode.XS0098,
                            theLexer.getSymbol().getSourcePosition(),
                            "Children 'p:pipe' not allowed on variables declared as static.");

                }
                markError(pEmptySeen, StaticError.ErrorCode.XS0089, theLexer.getSymbol().getSourcePosition(),
                        "Element 'p:pipe' not allowed as sibling of 'p:empty'.");
                markError(implicitInlineSeen, StaticError.ErrorCode.XS0100,
                        theLexer.getSymbol().getSourcePosition(),
                        "Element 'p:pipe' not allowed as sibling of implicit inline documents.");
                pDocumentOrInlineOrPipeSeen = true;
                final PipeBinding pb = parsePipe();

                inputBindings.addBinding(pb);

            } else if (theLexer.getSymbol().isStartEvent() && theLexer.getSymbol().isInXProcNamespace()) {
                final QName unallowedElement = theLexer.getSymbol().getQName();
                markError(StaticError.ErrorCode.XS0100, theLexer.getSymbol().getSourcePosition(),
                        "Element '" + unallowedElement.toString() + "' not allowed here.");
                theLexer.next();
                while (!theLexer.getSymbol().isEndEvent() ||
                        !theLexer.getSymbol().asEndEvent().getQName().equals(unallowedElement)) {
                    theLexer.next();
                }
                theLexer.next();
            } else if (theLexer.getSymbol().isStartEvent()) {
                markError(pEmptySeen, StaticError.ErrorCode.XS0089, theLexer.getSymbol().getSourcePosition(),
                    "Implicit inline document not allowed as sibling of 'p:empty'.");
                implicitInlineSeen = true;
                markError(pDocumentOrInlineOrPipeSeen,
                        StaticError.ErrorCode.XS0100,
                        theLexer.getSymbol().getSourcePosition(),
                        "Implicit inline document is not allowed with other bindings.");

                final XProcStartEvent xpe = theLexer.getSymbol().asStartEvent();

                final ModelNodeEmitter em = theContext.getConfiguration().getNodeModel().newEmitter(baseURI);
                theLexer.getForeignElement(excludedPrefixes, em);
                final ModelNode theRoot = em.getDocument();
                // Static inline: evaluated at once with no base URI. When the expression needs a
                // context item (XPDY0002) the code is XS0107, otherwise XD0050, and no binding is
                // added.
                if (isStatic) {
                    TV_Document doc =
                            TV_Document.createDocument(theContext, theRoot, expand_text,
                                    sourcePositionInfo, theStaticOptionMap,

                                    null, xpe, theLexer.getVisibleStepResolver(), touchStructure);

                    try {
                        XMLDocument bd =
                                new XMLDocument(
                                        "application/xml", Map.EmptyMap, doc
                                                .evaluate("application/xml", null, null, theStaticOptionMap, 1, 1));

                        inputBindings.addBinding(new StaticInlineBinding(bd));
                    } catch (XPathException e) {
                        ErrorCode cd = ErrorCode.XD0050;
                        if (e.getExceptionCode() == XPathException.ExceptionCode.XPDY0002) {
                            cd = ErrorCode.XS0107;
                        }
                        markError(cd, sourcePositionInfo, "Static 'p:inline' cannot be evaluated: " +
                                e.getMessage());
                    }

                } else {
                    // A dynamic inline keeps the current provider, so its value templates can
                    // resolve variables at runtime. Its content type is always application/xml.
                    inputBindings.addBinding(new InlineBinding(

                            TV_Document.createDocument(theContext, theRoot, expand_text,
                                    xpe.getSourcePosition(),
                                    theStaticOptionMap, this.theVariableAndOptionProvider, xpe,
                                    theLexer.getVisibleStepResolver(), touchStructure),
                            "application/xml",
                            null,
                            null));
                }
            } else if (theLexer.getSymbol().isCommentEvent()) {
                // Comments and processing instructions are only counted here; they are allowed
                // only if no implicit inline document is present, which is checked after the loop.
                numberOfCommentsOrProcessingInstructions++;
                theLexer.next();
            } else if (theLexer.getSymbol().isProcessingInstruction()) {
                numberOfCommentsOrProcessingInstructions++;
                theLexer.next();
            } else if (theLexer.getSymbol().isTextEvent()) {
                // Whitespace-only text is ignored.
                if (theLexer.getSymbol().asTextEvent().getText().trim().length() != 0) {
                    textEventSeen = true;
                }
                theLexer.next();
            } else {
                markError(StaticError.ErrorCode.XS0100, sourcePositionInfo,
                        "Unexpected symbol: " + theLexer.getSymbol().getClass().getName());
                theLexer.next();
            }
        }
        // With an implicit inline document, stray comments, processing instructions or text give
        // XS0079. Clearing textEventSeen then prevents a second report as XS0037.
        if (implicitInlineSeen
                && (numberOfCommentsOrProcessingInstructions != 0 || textEventSeen)) {
            markError(StaticError.ErrorCode.XS0079, sourcePositionInfo,
                    "Comments, non-whitespace text or processing-instructions not allowed here.");
            textEventSeen = false;
        }
        markError(textEventSeen, StaticError.ErrorCode.XS0037, sourcePositionInfo,
                "Non whitespace text nodes not allowed as children of elements in XProc's namespace.");
        theLexer.setTransparentMode(LexerStatus.Off);
    }

    protected OptionBinding parseWithOption(Set<String> excludedPrefixes,
            XProcNames lookingFor, boolean expand_text, StaticXProcContext context) throws
            XProcLexerException {
        boolean expandText = expand_text;
        Set<String> innerExcludedPrefixes = new HashSet<String>(excludedPrefixes);
        UriSpaces spaces = UriSpaces.RESOURCE;
        final XProcStartEvent pWithOption = theLexer.getSymbol().asStartEvent();
        XS_AnyURI baseUri = pWithOption.getBaseURI();

        theLexer.next();
        boolean hrefAtt = false;
        boolean pipeAtt = false;
        OptionBinding option = new OptionBinding();
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:with-option");
            switch (at.getAttributeName()) {
            case Name:
                final QName varName = theContext.makeOptionOrVariableName(at.getAttributeValue(),
                        theLexer, pWithOption.getSourcePosition(), true);
                // The option's base URI and the element's namespaces are stored in the step's
                // context under the option name, for use when select is evaluated.
                option.setName(varName);
                context.setOptionBaseURI(option.getName(), baseUri);
                context.addNamespaces(option.getName(), pWithOption.getNamespaces());
                break;
            case ExcludeInlinePrefixes:
                parseExcludeInlinePrefixes(at.getAttributeValue(), innerExcludedPrefixes);
                break;
            case ExpandText:
                try {
                expandText = CompilationContext.makeBoolean(at.getAttributeValue());

                } catch (final IllegalArgumentException e2) {
                    markError(StaticError.ErrorCode.XS0113, at.getSourcePosition(),
                            "Value of @expand-text has to be a boolean literal, but is '" +
                                    at.getAttributeValue() + "'.");
                }
                break;

            case Collection:
                final CollectionSetting setting = parseCollectionAttribute(at, pWithOption.getBaseURI());
                option.setCollection(setting);
                break;
            case Href:
                markError(pipeAtt, StaticError.ErrorCode.XS0085, at.getSourcePosition(),
                    "Attributes '@href' and '@pipe' cannot be used both.");
                option.getBinding().addBinding(
                        parseHrefAttribute(at, pWithOption, baseUri, spaces));
                hrefAtt = true;
                break;
            case Select:
                // @select is compiled at the element's position, against the static options and
                // variables in scope.
                option.setSelect(theContext.getXPathEngine().compile(
                        theContext, pWithOption.getSourcePosition(), at.getAttributeValue(), null,
                        baseUri, theStaticOptionMap, theVariableAndOptionProvider,
                        theContext, at, theLexer.getVisibleStepResolver()));
                break;
            case Pipe:
                markError(hrefAtt, StaticError.ErrorCode.XS0085, at.getSourcePosition(),
                    "Attributes '@href' and '@pipe' cannot be used both.");
                for (final PipeBinding pbb : parsePipe(at.getAttributeValue(), at
                        .getSourcePosition(), theContext)) {
                    option.getBinding().addBinding(pbb);
                }
                pipeAtt = true;
                break;

            case As:
                try {
                    option.setType(theContext.getXPathEngine().compileSequenceType(
                            at.getAttributeValue(), pWithOption.getNamespaces(), theContext
                                    .getXPathVersion()));
                } catch (final XPathException e) {
                    markError(StaticError.ErrorCode.XS0096, pWithOption.getSourcePosition(),
                            "Sequence type expression in @as is not valid: " + e.getMessage());
                }
                break;
            case Static:
                if (lookingFor == XProcNames.RunOption) {
                    try {
                        option.setStatic(CompilationContext.makeBoolean(at.getAttributeValue()));
                    } catch (final IllegalArgumentException e2) {
                        markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                              "Value of @static has to be a boolean literal, but is '" +
                                     at.getAttributeValue() + "'.");
                    }
                } else {
                    markError(!isExtensionAttribute(at.getQName()), StaticError.ErrorCode.XS0008,
                            at.getSourcePosition(),
                            "Attribute '" + at.getQName().toString() + "' not allowed on 'p:with-option'.");
                }
                break;
            default:
                markError(!isExtensionAttribute(at.getQName()), StaticError.ErrorCode.XS0008,
                        at.getSourcePosition(),
                        "Attribute '" + at.getQName().toString() + "' not allowed on 'p:with-option'.");
            }
            theLexer.next();
        }
        // name and select are both required (XS0038).
        markError((!option.hasName()), StaticError.ErrorCode.XS0038, pWithOption
                .getSourcePosition(),
                "Attibute 'name' is required on p:with-option but is not present");

        markError((!option.hasSelector()), StaticError.ErrorCode.XS0038, pWithOption
                .getSourcePosition(),
                "Attibute 'select' is required on p:with-option but is not present");
        // Transparent mode is switched on only after the attributes, just before the children are
        // read.
        theLexer.setTransparentMode(LexerStatus.Conditional);

        parseBindingElement(false, baseUri, lookingFor, pWithOption
                .getSourcePosition(), option.getBinding(), innerExcludedPrefixes, expandText, hrefAtt,
                pipeAtt, UriSpaces.RESOURCE, true);
        return option;
    }

    private CompilationUnit parseImport(HashSet<XS_AnyURI> importedURIs, CompilationUnit parent, boolean librarySP) throws
            XProcLexerException {
        final XProcEventSourcePosition importSP = theLexer.getSymbol().getSourcePosition();
        XS_AnyURI importTarget = null;
        theLexer.next();
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:import");
            switch (at.getAttributeName()) {
            case Href:
                importTarget = XS_AnyURI.makeXS_AnyURI(at.getAttributeValue());
                if (!importTarget.isValidURI()) {
                    markError(StaticError.ErrorCode.XS0077, at.getSourcePosition(),
                            "Value on @href '" + at.getAttributeValue() +
                                    "' is not a valid xs:anyURI.");
                }
                break;
            default:
                markError(StaticError.ErrorCode.XS0008, at.getSourcePosition(),
                        "Attribute '" + at.getQName().toString() +
                                "' not allowed on 'p:import'.");
            }
            theLexer.next();
        }

        CompilationUnit result = null;
        if (importTarget == null) {
            markError(StaticError.ErrorCode.XS0038, importSP,
                    "Valid attribute 'href' is required on p:import.");
        } else {

            InputStreamReader ir = null;
            boolean addedToImports = false;
            try {

                if (!importTarget.isAbsolute()) {
                    // Relative hrefs resolve against the importing document's URI, so the cycle
                    // set holds absolute URIs.
                    importTarget = theContext.getURI().resolve(importTarget);
                }

                // importedURIs holds the documents on the current import path. An entry here means
                // the target imports itself, directly or indirectly, which is recorded on parent
                // instead of recursing.
                if (!importedURIs.contains(importTarget)) {
                    addedToImports = importedURIs.add(importTarget);
                    final ResourceDescriptor rd = theContext.getConfiguration().getFileSystem().resolveResource(importTarget.getAsURI(),
                            UriSpaces.XPROC);
                    // A resource already imported into parent is not parsed again; librarySP,
                    // inverted, is passed as the second argument.
                    if (!parent.isAlreadyImported(rd.getURI(), !librarySP)) {
                        parent.addImportedBaseURI(rd.getURI());
                        // The nested parse gets a copy of the configuration for the same episode
                        // and shares the static option value map. Its errors are collected
                        // separately and copied back below.
                        final CompilationContext newContext =
                                new CompilationContext(theContext.getConfiguration().copy(theContext
                                        .getConfiguration().getEpisode()), theContext
                                        .getStaticOptionValueMap());
                        newContext.setURI(rd.getURI());
                        // Imported documents are read as UTF-8.
                        ir = new InputStreamReader(rd.getInputStream(), "UTF-8");
                        result =
                                theContext.getConfiguration()
                                        .makeParser(ir, rd.getURI(), newContext).parse(parent,
                                                true, importedURIs);
                        if (result != null) {
                            result.setUnitURI(rd.getURI());
                        }
                        if (newContext.hasErrors()) {
                            theContext.markErrors(newContext.getStaticErrors());
                        }
                    }
                    // Leaves the import path again; the finally block repeats this on failure
                    // paths, which has no further effect on a set.
                    importedURIs.remove(importTarget);
                } else {
                    // cycle detected
                    parent.markCircularImport(importTarget);
                }
            } catch (final IOException e) {
                markError(StaticError.ErrorCode.XS0052, importSP, "Unable to retrieve p:import: " +
                        e.getMessage());
            } catch (final XProcLexerException e) {
                markError(StaticError.ErrorCode.XS0052, importSP,
                        "Able to retrieve p:import, but it's not valid: " + e.getMessage());
            } catch (final Exception e) {
                // Other exceptions become InternalError, so a failed import is reported without
                // ending the importing parse.
                markError(StaticError.ErrorCode.InternalError,
                        importSP,
                        "Internal error: " + e.getMessage() +
                                " [" + e.getClass().getName() + "]");
            } finally {
                if (addedToImports) {
                    importedURIs.remove(importTarget);
                }
                if (ir != null) {
                    try {
                        // A failure to close the reader is ignored.
                        ir.close();
                    } catch (final IOException f) {
                        ;
                    }
                }
            }
        }
        // p:import has no children; any are reported and skipped.
        while (!theLexer.getSymbol().isEndEvent(XProcNames.Import)) {
            if (theLexer.getSymbol().isStartEvent()) {
                markError(StaticError.ErrorCode.XS0100, theLexer.getSymbol().getSourcePosition(),
                        "Element '" + theLexer.getSymbol().getQName().toString() +
                                "' not allowed here.");
                skipForbiddenElement(theLexer.getSymbol().getQName());
            }
            theLexer.next();
        }
        theLexer.next();
        return result;
    }

    /**
     * Converts a string into a visibility declaration.
     * 
     * @param e
     *            visibility attribute as parsed before
     * @param context
     *            the context against which errors are raised
     * @return a visibility declaration or <code>null</code> if the value is not valid.
     */
    public static Visibility parseVisibility(final XProcAttributeEvent e, CompilationContext context) {
        // Trimmed before comparing, so ' public ' is accepted; any other value gives XS0077 and
        // null, leaving the caller's visibility unchanged.
        if ("public".equals(e.getAttributeValue().trim())) {
            return Visibility.Public;
        } else if ("private".equals(e.getAttributeValue().trim())) {
            return Visibility.Private;
        } else {
            context.markError(StaticError.ErrorCode.XS0077, e.getSourcePosition(),
                    "Value of @visibility must be either 'public' or 'private', but is: '" +
                            e.getAttributeValue() + "'.");
        }
        return null;
    }

    /**
     * Parses p:import-functions. href is required and resolved against the document URI,
     * content-type must be a valid media type, and namespace is passed through. Children are
     * skipped without any check, the end event is consumed, and importFunctions runs only with a
     * usable href and content type.
     */
    private void parseFunctionImport() throws XProcLexerException {
        XProcEventSourcePosition sp = theLexer.getSymbol().getSourcePosition();
        XProcStartEvent st = theLexer.getSymbol().asStartEvent();
        theLexer.next();
        XS_AnyURI href = null;
        String contentType = null;
        String ns = null;
        while (theLexer.getSymbol().isAttributeEvent()) {
            final XProcAttributeEvent at = theLexer.getSymbol().asAttributeEvent();
            checkAttributeNamespace(at, "p:import-functions");
            switch (at.getAttributeName()) {
                case Href:
                    href = XS_AnyURI.makeXS_AnyURI(at.getAttributeValue());
                    break;
                case ContentType:
                    contentType = at.getAttributeValue();
                    if (!MediatypeChecker.checkMediatype(contentType)) {
                        markError(ErrorCode.XD0069, at.getSourcePosition(),
                            "Value '" + contentType +
                                "' provided for @content-type of p:import-functions is no valid mediatype.");
                        // '!error' marks the content type as rejected, so the import below is
                        // suppressed after the error has been reported.
                        contentType = "!error";
                    }
                    break;
                case Namespace:
                    ns = at.getAttributeValue();
                    break;
                default:
                    markError(!isExtensionAttribute(at.getQName()), StaticError.ErrorCode.XS0008, at
                            .getSourcePosition(),
                            "Attribute '" + at.getQName().toString() +
                                    "' not allowed on p:import-functions.");
            }
            theLexer.next();
        }
        if (href == null) {
            markError(ErrorCode.XS0038, sp, "Missing required attribute 'href' on p:import-functions.");
        } else if (!href.isValidURI()) {
            markError(StaticError.ErrorCode.XS0077,
                    st.getSourcePosition(),
                    "Value on @href '" + href + "' is not a valid xs:anyURI.");
            // An invalid href is cleared after XS0077, which also suppresses the import.
            href = null;
        } else if (href.isAbsolute() == false) {
            href = theContext.getURI().resolve(href);
        }
        while (!theLexer.getSymbol().isEndEvent(XProcNames.ImportFunctions)) {
            theLexer.next();
        }
        theLexer.next();
        // A null content type, meaning the attribute was absent, still allows the import.
        if ((href != null) && (!"!error".equals(contentType))) {
            importFunctions(href, contentType, ns, sp);
        }

    };

    /**
     * Import Functions from a late binding library.
     * 
     * @param href
     *            the URI where the function library is located.
     * @param contentType
     *            the mediatype of the content that is referenced.
     * @param ns
     *            the namespace of the loaded functions
     * @param sp
     *            source position of the import
     */
    protected void importFunctions(XS_AnyURI href, String contentType, String ns,
            XProcEventSourcePosition sp) {
        // This class always reports XS0104; because the method is protected, a subclass can
        // override it.
        theContext.markError(StaticError.ErrorCode.XS0104, sp,
                "Function import not available in this edition.");
    };

    private boolean isBreakingName(final XProcNames[] breaking, final XProcNames lookingFor) {
        // Compares the enum constant against each element of the array and stops at the first
        // match.
        for (final XProcNames b : breaking) {
            if (b.equals(lookingFor)) {
                return true;
            }
        }
        return false;
    }

    public enum Visibility {

        Private, Public
    }

    public List<QName> parseQNameList(String qNameList, NamespaceContext resolver, XProcEventSourcePosition sp) {
        if (qNameList == null) {
            return null;
        }
        List<QName> result = new ArrayList<QName>();
        String[] qNames = qNameList.trim().split("\\ ");
        for (String toBeParsed: qNames) {
            QName toAdd = null;
            if (toBeParsed.startsWith("Q{")) {
                toAdd = CompilationContext.convertEQName(toBeParsed);
            } else if (toBeParsed.contains(":")) {
                String[] nameParts = toBeParsed.split("\\:");
                // A prefixed name must split into exactly two parts; an unbound prefix is reported
                // with XS0083.
                if (nameParts.length != 2) {
                    markError(ErrorCode.XS0083, sp,
                            "cannot make '" + toBeParsed + "' into QName.");
                } else {
                    String ns = resolver.getNamespaceURI(nameParts[0]);
                    if (ns == null) {
                        markError(ErrorCode.XS0083, sp,
                            "cannot make '" + toBeParsed + "' into QName: Prefix not bound.");
                    } else {
                        toAdd = new QName(ns, nameParts[1], nameParts[0]);
                    }
                }
            } else {
                toAdd = new QName(toBeParsed);
            }
            if (toAdd != null && !Verifier.isNCName(toAdd.getLocalPart())) {
                markError(ErrorCode.XS0083, sp, "cannot make '" + toBeParsed + "' into a QName: Not valid QName.");
            } else if (toAdd != null) {
                result.add(toAdd);
            }
        }
        return result;
    }
}
