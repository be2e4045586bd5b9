/*
 * Turns XQuery source text into instruction lists for RunnableXQuery or XQueryModule. Both entry
 * points go through compileTwice, which runs compilePass first as a prolog-only pass and then as a
 * full pass. The function library, the predeclared variables and the compiled modules carry over
 * from the first pass into the second. Everything else is cleared at the start of each pass.
 * Parsing is recursive descent over the inherited lexer, and direct constructors are read char by
 * char. Errors either go through reportError or are collected in the two exception lists, which
 * finishCompilation throws from.
 */
package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.XQueryFunction;
import com.dalrovio.morganaxpath.functions.XQueryFunctionLibrary;
import com.dalrovio.morganaxpath.instructions.And2Instruction;
import com.dalrovio.morganaxpath.instructions.BlockInstruction;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.PushInstruction;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.kindtest.AttributeTest;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.StaticXQueryContext.Modes;
import com.dalrovio.morganaxquery.StaticXQueryContext.OrderingModes;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.instructions.AttributeConstructorInstruction;
import com.dalrovio.morganaxquery.instructions.CDataSectionInstruction;
import com.dalrovio.morganaxquery.instructions.DocumentConstructorInstruction;
import com.dalrovio.morganaxquery.instructions.ElementConstructorInstruction;
import com.dalrovio.morganaxquery.instructions.FLOWRInstruction;
import com.dalrovio.morganaxquery.instructions.LiteralStringValueInstruction;
import com.dalrovio.morganaxquery.instructions.PIConstructorInstruction;
import com.dalrovio.morganaxquery.instructions.TextAndCommentConstructorInstruction;
import com.dalrovio.morganaxquery.instructions.TypeSwitchInstruction;
import com.dalrovio.morganaxquery.internal.DependencyChecker;
import com.dalrovio.morganaxquery.internal.ModuleContainer;
import com.dalrovio.morganaxquery.internal.NamespaceList;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;
import com.dalrovio.morganaxquery.lexer.LexedLiteral;
import com.dalrovio.morganaxquery.lexer.LexedName;
import com.dalrovio.morganaxquery.lexer.LexedSymbol;
import com.dalrovio.morganaxquery.lexer.Lexer;
import com.dalrovio.morganaxquery.lexer.Symbols;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Compiler for XQuery main and library modules. The XPath part of the grammar is compiled by
 * CompilerCommons; this class adds the prolog, the FLWOR expression, typeswitch and the direct and
 * computed constructors.
 * <br/>
 * A module is compiled twice. The first pass reads the prolog only, to learn the functions and the
 * global variables it declares, so the second pass can resolve references to functions and
 * variables declared further down (needed for recursion between functions and for finding
 * circular variables, XQST0054).
 */
public class XQueryCompiler extends CompilerCommons {

	/**
	 * Namespace of the compiler's own variables (the groups of a group by clause).
	 */
	private static final String INTERNAL_NAMESPACE = "http://www.xml-project.com/morganaxquery/internal";

	/**
	 * True while the first pass reads the prolog.
	 */
	private boolean isPrepass = false;
	/**
	 * Set by the boundary-space declaration. While false, addText drops literal text of direct
	 * element content that is whitespace only.
	 */
	private boolean preserveBoundarySpace = false;
	/**
	 * The default for order by specs that have no empty clause of their own. 'declare default
	 * order empty greatest' sets it to false.
	 */
	private boolean emptyLeast = true;
	/**
	 * The URI of the module declaration, or null for a main module. It is passed to XQueryModule,
	 * and importers compare it with the namespace they asked for.
	 */
	private String theTargetNamespace = null;
	/**
	 * Numbers the internal group variables so that each group by clause gets its own name, e.g.
	 * group0 and then group1. It is never reset, not even between the two passes.
	 */
	private int theGroupCounter = 0;

	/**
	 * Functions are created in the first pass and get their bodies in the second.
	 */
	private XQueryFunctionLibrary theFunctionLibrary = new XQueryFunctionLibrary();
	/**
	 * Global variables found by the first pass, used for references to a variable declared later.
	 */
	private final HashMap<QName, VariableDeclaration> thePredeclaredVariables = new HashMap<QName, VariableDeclaration>();
	/**
	 * Global variables declared so far in the current pass.
	 */
	private final HashMap<QName, VariableDeclaration> theDeclaredVariables = new HashMap<QName, VariableDeclaration>();
	/**
	 * Variable groups of the imported modules, as RunnableXQuery and XQueryModule take them.
	 */
	private final List<List<VariableDeclaration>> theImportedVariables = new ArrayList<List<VariableDeclaration>>();
	/**
	 * Holds one container per imported namespace, and each container holds one child per module. A
	 * key present here also means that namespace was already imported in this pass.
	 */
	private final HashMap<String, ModuleContainer> theModuleContainers = new HashMap<String, ModuleContainer>();
	/**
	 * Modules compiled in the first pass are kept for the second.
	 */
	private final HashMap<String, List<XQueryModule>> theCompiledModules = new HashMap<String, List<XQueryModule>>();
	/**
	 * Namespaces of the modules being compiled, shared with the compilers of imported modules.
	 */
	private Set<String> theModulesInProgress = new HashSet<String>();

	/**
	 * Gets a block for every variable value and function body, plus every reference made inside
	 * them. Its check runs after the prolog, in the second pass only.
	 */
	private final DependencyChecker theDependencyChecker = new DependencyChecker();
	/**
	 * The same dependencies as in theDependencyChecker, kept to order the global variables.
	 */
	private final HashMap<String, List<String>> theDependencies = new HashMap<String, List<String>>();
	/**
	 * The name of the variable or function block being compiled, or null outside one. It is a
	 * single slot, not a stack. addDependance records references only while it is set.
	 */
	private String theOpenBlock = null;

	/**
	 * Create an XQueryCompiler object.
	 * @param config        The used configuration.
	 */
	protected XQueryCompiler(XQueryConfiguration config) {
		// importModule also creates compilers this way, one per module source, each with a copied
		// configuration.
		super(config);
	}

	/**
	 * Compile a main module to a RunnableXQuery.
	 * @param query     The query.
	 * @return          The compiled query.
	 */
	public RunnableXQuery compileXQuery(String query) throws XPathException {
		// Without a base URI, relative module locations are resolved as file paths against the
		// working directory.
		return compileXQuery(query, null);
	}

	/**
	 * Compile a main module to a RunnableXQuery.
	 * @param query     The query.
	 * @param baseURI   The base URI, used for module locations.
	 * @return          The compiled query.
	 */
	public RunnableXQuery compileXQuery(String query, XS_AnyURI baseURI) throws XPathException {
		// The imported variable groups are copied into a new list. A later compilation with this
		// compiler clears its own list, and the copy keeps the result unaffected.
		InstructionList body = compileTwice(query, baseURI, false);
		RunnableXQuery result = new RunnableXQuery(body, staticContext,
				new ArrayList<List<VariableDeclaration>>(theImportedVariables), theFunctionLibrary);
		if (getConfiguration().getDumpMode()) {
			result.dump();
		}
		return result;
	}

	/**
	 * Compile a library module.
	 * @param source    The source of the module.
	 * @param baseURI   The base URI, used for module locations.
	 * @return          The module with its functions and variables.
	 */
	public XQueryModule compileModule(String source, XS_AnyURI baseURI) throws XPathException {
		// The returned body is empty for a library module and is dropped. The module is built from
		// the static context with its ordered globals, the target namespace, the imported groups
		// and the function library.
		compileTwice(source, baseURI, true);
		return new XQueryModule(staticContext, theTargetNamespace,
				new ArrayList<List<VariableDeclaration>>(theImportedVariables), theFunctionLibrary);
	}

	/**
	 * Runs the prolog pass and then the full pass. Only syntax errors and duplicate declarations
	 * of the first pass are reported; the second pass reports everything else.
	 */
	private InstructionList compileTwice(String source, XS_AnyURI baseURI, boolean isLibrary) throws XPathException {
		// A fresh library for each compilation, so a reused compiler does not keep functions from
		// an older source. The predeclared variables and the cached modules are cleared for the
		// same reason, and the first pass refills them.
		theFunctionLibrary = new XQueryFunctionLibrary();
		thePredeclaredVariables.clear();
		theCompiledModules.clear();
		// While this is set, variable and function declarations register themselves, and
		// compilePass returns right after the prolog.
		isPrepass = true;
		try {
			compilePass(source, baseURI, isLibrary);
		} catch (XPathException e) {
			// Any other XPathException from the first pass is dropped. The second pass compiles
			// the whole source again, with all declarations now known, and reports whatever error
			// remains.
			if (e.is(ExceptionCode.XPST0003) || e.is(ExceptionCode.XQST0031) || e.is(ExceptionCode.XQST0034)
					|| e.is(ExceptionCode.XQST0039) || e.is(ExceptionCode.XQST0049) || e.is(ExceptionCode.XQST0059)
					|| e.is(ExceptionCode.XQST0118)) {
				throw e;
			}
		} finally {
			// Reset in finally, so the second pass runs in full mode even when the first pass
			// threw.
			isPrepass = false;
		}
		return compilePass(source, baseURI, isLibrary);
	}

	private InstructionList compilePass(String source, XS_AnyURI baseURI, boolean isLibrary) throws XPathException {
		// Called at the start of each pass, before this pass uses the static context or the lexer.
		prepareCompilation(CompilerMode.QUERY_MODE);
		// An empty base URI string counts as none, and the static context keeps whatever base URI
		// it already has.
		if ((baseURI != null) && !baseURI.getStringValue().equals("")) {
			staticContext.setBaseURI(baseURI);
		}
		// The prolog gets its own namespace level, so it may redeclare the predeclared prefixes.
		staticContext.getStaticallyKnownNamespaces().newLevel();
		// Per-pass state is reset here. thePredeclaredVariables, theFunctionLibrary and
		// theCompiledModules keep what the first pass found.
		theDeclaredVariables.clear();
		theImportedVariables.clear();
		theModuleContainers.clear();
		theDependencyChecker.clear();
		theDependencies.clear();
		theOpenBlock = null;
		theTargetNamespace = null;
		preserveBoundarySpace = false;
		emptyLeast = true;

		// XQuery sources are line-end normalized.
		lexer = new Lexer(source, true, eqNamesAreAllowed(CompilerMode.QUERY_MODE, theConfiguration));
		// Moves onto the first symbol. Every reader below expects the lexer to be on the symbol it
		// examines.
		lexer.nextSymbol();
		// Built after the lexer. It shares the two exception lists, so errors found in sequence
		// types are collected together with all the others.
		sequenceTypeCompiler = new SequenceTypeCompiler(CompilerMode.QUERY_MODE, staticContext,
				staticContextExceptions, typeCheckingExceptions, theConfiguration.getErrorListener());

		// Read first because it may change the XQuery version, and with it how the rest of the
		// source is lexed.
		compileVersionDeclaration(source);
		if (isLibrary) {
			compileModuleDeclaration();
		} else if (lexer.getSymbol().isKeyword("module") && lexer.lookAHead(1)[0].isKeyword("namespace")) {
			// A library source compiled as a main module fails with XPST0003. Its module
			// declaration is never read as an expression.
			reportError(new XPathException(ExceptionCode.XPST0003, "Main module expected, but a library module was found.",
					lexer.getSymbolPos()), theConfiguration.getErrorListener());
		}
		compileProlog();
		// The first pass stops after the prolog. The dependency check, the ordering of variables
		// and the query body belong to the second pass.
		if (isPrepass) {
			return null;
		}
		// Runs only once every variable value and function body has been compiled as a block,
		// because references may point to declarations further down.
		theDependencyChecker.checkDependance();
		// Reorders the static context's in-scope variable list in place.
		orderGlobalVariables();

		InstructionList body = new InstructionList();
		if (!isLibrary) {
			// The type of the main expression is popped and not used; only the instructions are
			// kept.
			compileExpression(CompilerMode.QUERY_MODE, body);
			theTypeStack.pop();
			body.rewrite();
		}
		// Collected errors are thrown before the end-of-input check. A query with both a type
		// error and trailing text therefore reports the type error.
		finishCompilation();
		// Any symbol left after the body, such as a stray ')', is XPST0003.
		if (!lexer.getSymbol().equals(Symbols.EOF)) {
			reportError(new XPathException(ExceptionCode.XPST0003, "Unexpected symbol beyond end of query: '"
					+ lexer.getSymbol().getSymbol().toString() + "'.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
		}
		return body;
	}

	/**
	 * Throws the first collected error: static-context errors before type-checking errors.
	 */
	private void finishCompilation() throws XPathException {
		// Only the first error of a list is thrown; the rest are dropped.
		if (staticContextExceptions.size() != 0) {
			throw staticContextExceptions.get(0);
		}
		if (typeCheckingExceptions.size() != 0) {
			throw typeCheckingExceptions.get(0);
		}
	}

	///////////////////////////////
	//
	// Prolog
	//

	// VersionDecl ::= "xquery" (("encoding" StringLiteral) | ("version" StringLiteral ("encoding" StringLiteral)?)) Separator
	private void compileVersionDeclaration(String source) throws XPathException {
		// The declaration is optional. An 'xquery' that is not followed by version or encoding is
		// left for the expression parser.
		if (!lexer.getSymbol().isKeyword("xquery")) {
			return;
		}
		LexedSymbol next = lexer.lookAHead(1)[0];
		if (!next.isKeyword("version") && !next.isKeyword("encoding")) {
			return;
		}
		lexer.nextSymbol();
		if (lexer.getSymbol().isKeyword("version")) {
			lexer.nextSymbol();
			String version = readStringLiteral("version number");
			float versionNumber = 0.0f;
			try {
				// An unparsable version such as '3.1a' leaves 0.0 for the support check below.
				versionNumber = Float.parseFloat(version);
			} catch (NumberFormatException e) {
				// reported below
			}
			// reportError with a condition reports only when the condition is true. Afterwards the
			// version is stored in the configuration, and eqNamesAreAllowed reads it when the
			// source is lexed again below.
			reportError(!theConfiguration.isSupportedXQueryVersion(versionNumber), new XPathException(
					ExceptionCode.XQST0031, "XQuery version '" + version + "' is not supported.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			theConfiguration.setXQueryVersion(versionNumber);
		}
		if (lexer.getSymbol().isKeyword("encoding")) {
			lexer.nextSymbol();
			// The encoding is read and ignored, because the source is already a string.
			readStringLiteral("encoding");
		}
		expectSeparator();
		// The version decides whether EQNames are lexed, so the rest of the query is lexed again.
		if (!lexer.getSymbol().equals(Symbols.EOF)) {
			// The char offset of the first symbol after the separator. The new lexer is placed
			// there so the declaration is not read a second time.
			int position = lexer.getSymbol().getCharPos();
			lexer = new Lexer(source, true, eqNamesAreAllowed(CompilerMode.QUERY_MODE, theConfiguration));
			lexer.rewindPosition(position);
		}
	}

	// ModuleDecl ::= "module" "namespace" NCName "=" URILiteral Separator
	private void compileModuleDeclaration() throws XPathException {
		// XPST0003 unless the source starts with 'module namespace'. The two nextSymbol calls then
		// step over those two keywords.
		reportError(!lexer.getSymbol().isKeyword("module") || !lexer.lookAHead(1)[0].isKeyword("namespace"),
				new XPathException(ExceptionCode.XPST0003, "Module declaration expected in library module.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());
		lexer.nextSymbol();
		lexer.nextSymbol();
		String prefix = readNCName();
		expectSymbol(Symbols.Equals, "'=' expected in module declaration.");
		// The URI becomes the target namespace and is also bound to the prefix, so the module's
		// own functions can be named with that prefix.
		theTargetNamespace = readStringLiteral("namespace URI");
		declareNamespace(prefix, theTargetNamespace);
		expectSeparator();
	}

	// Prolog ::= ((DefaultNamespaceDecl | Setter | NamespaceDecl | Import) Separator)* ((VarDecl | FunctionDecl | OptionDecl) Separator)*
	private void compileProlog() throws XPathException {
		// Each iteration reads one declaration and then the separator at the bottom. Variable and
		// function declarations read their own separator and skip the bottom one through continue.
		// The loop ends at the first symbol that starts no declaration, which is either the query
		// body or EOF.
		while (true) {
			LexedSymbol symbol = lexer.getSymbol();
			if (symbol.isKeyword("declare")) {
				// Annotations start with '%', which the lexer does not know; they are skipped here.
				if (skipAnnotations()) {
					compileAnnotatedDeclaration();
					continue;
				}
				// Two symbols of lookahead, e.g. to tell 'default element' from 'default
				// collation' before anything is consumed. An unknown form breaks the loop with
				// 'declare' still unconsumed, leaving it to the query body.
				LexedSymbol[] next = lexer.lookAHead(2);
				if (next[0].isKeyword("boundary-space")) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					// True for 'preserve', false for 'strip'.
					preserveBoundarySpace = readKeyword("preserve", "strip");
				} else if (next[0].isKeyword("default") && (next[1].isKeyword("element") || next[1].isKeyword("function"))) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					// Only 'element' and 'function' get this far, so anything other than 'element'
					// means function.
					boolean isElement = lexer.getSymbol().isKeyword("element");
					lexer.nextSymbol();
					reportError(!lexer.getSymbol().isKeyword("namespace"), new XPathException(ExceptionCode.XPST0003,
							"'namespace' expected in default namespace declaration.", lexer.getSymbolPos()),
							theConfiguration.getErrorListener());
					lexer.nextSymbol();
					String uri = readStringLiteral("namespace URI");
					if (isElement) {
						staticContext.setDefaultElementNamespace(uri);
					} else {
						staticContext.setDefaultFunctionNamespace(uri);
					}
				} else if (next[0].isKeyword("default") && next[1].isKeyword("collation")) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					lexer.nextSymbol();
					String collation = readStringLiteral("collation URI");
					// The URI is resolved first, so an unknown collation raises FOCH0002 before it
					// becomes the configuration's default.
					staticContext.getCollation(collation);
					theConfiguration.setDefaultCollation(collation);
				} else if (next[0].isKeyword("default") && next[1].isKeyword("order")) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					lexer.nextSymbol();
					reportError(!lexer.getSymbol().isKeyword("empty"), new XPathException(ExceptionCode.XPST0003,
							"'empty' expected in empty order declaration.", lexer.getSymbolPos()),
							theConfiguration.getErrorListener());
					lexer.nextSymbol();
					// readKeyword returns true for 'greatest', so 'empty greatest' makes
					// emptyLeast false.
					emptyLeast = !readKeyword("greatest", "least");
				} else if (next[0].isKeyword("base-uri") && next[1].isLiteral(XS_String.class)) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					staticContext.setBaseURI(XS_AnyURI.makeXS_AnyURI(readStringLiteral("base URI")));
				} else if (next[0].isKeyword("construction")) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					// 'preserve' maps to PRESERVE and 'strip' to STRIP.
					staticContext.setConstructionMode(readKeyword("preserve", "strip") ? Modes.PRESERVE : Modes.STRIP);
				} else if (next[0].isKeyword("ordering")) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					staticContext.setOrderingMode(readKeyword("ordered", "unordered") ? OrderingModes.ORDERED : OrderingModes.UNORDERED);
				} else if (next[0].isKeyword("copy-namespaces")) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					boolean preserve = readKeyword("preserve", "no-preserve");
					expectSymbol(Symbols.Comma, "',' expected in copy-namespaces declaration.");
					boolean inherit = readKeyword("inherit", "no-inherit");
					// The two flags are read in a fixed order: preserve or no-preserve first, then
					// inherit or no-inherit.
					staticContext.setCopyNamespacesMode(preserve, inherit);
				} else if (next[0].isKeyword("namespace") && next[1].isName()) {
					lexer.nextSymbol();
					lexer.nextSymbol();
					String prefix = readNCName();
					expectSymbol(Symbols.Equals, "'=' expected in namespace declaration.");
					// The prefix is bound in the prolog's namespace level, which compilePass
					// opened. declareNamespace reports any binding error at the current position.
					declareNamespace(prefix, readStringLiteral("namespace URI"));
				} else if (next[0].isKeyword("option") && next[1].isName()) {
					// Options are read and ignored.
					lexer.nextSymbol();
					// Together with the calls before and after it, steps over 'declare', 'option'
					// and the option's name, which leaves the lexer on the value literal.
					lexer.nextSymbol();
					lexer.nextSymbol();
					readStringLiteral("option value");
				} else if ((next[0].isKeyword("variable") && next[1].equals(Symbols.Dollar))
						|| (next[0].isKeyword("function") && next[1].isName())) {
					// Steps over 'declare' only. compileAnnotatedDeclaration expects the lexer on
					// 'variable' or 'function' and reads the separator itself.
					lexer.nextSymbol();
					compileAnnotatedDeclaration();
					continue;
				} else {
					break;
				}
			} else if (symbol.isKeyword("import") && lexer.lookAHead(1)[0].isKeyword("module")) {
				compileModuleImport();
			} else if (symbol.isKeyword("import") && lexer.lookAHead(1)[0].isKeyword("schema")) {
				// Schema import is reported as not implemented instead of being parsed.
				reportError(new XPathException(ExceptionCode.XQUERY_NOT_IMPLEMENTED, "Schema import is not supported.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());
			} else {
				break;
			}
			// Every setter, namespace declaration and import handled above has to end with ';'.
			expectSeparator();
		}
	}

	/**
	 * With the lexer on "declare": skips annotations like %private or %rest:path("/x") char by char
	 * and moves to the symbol after them. Returns false, and moves nothing, if there is none.
	 */
	private boolean skipAnnotations() throws XPathException {
		// Works at the char level right behind 'declare', because the lexer cannot produce a
		// symbol for '%'.
		skipWhitespaceChars();
		if (lexer.getChar() != '%') {
			return false;
		}
		while (lexer.getChar() == '%') {
			// Steps over '%' so the following chars are lexed as the annotation's name.
			lexer.advanceChar();
			lexer.nextSymbol(false);
			reportError(!lexer.getSymbol().isName(), new XPathException(ExceptionCode.XPST0003,
					"Name expected after '%' in annotation.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			skipWhitespaceChars();
			if (lexer.getChar() == '(') {
				// The annotation's arguments are skipped as raw text up to the ')'.
				lexer.advanceUntil(')');
			}
			skipWhitespaceChars();
		}
		// Lexes the symbol after the last annotation, which is 'variable' or 'function' in valid
		// input.
		lexer.nextSymbol();
		return true;
	}

	/**
	 * With the lexer on "variable" or "function".
	 */
	private void compileAnnotatedDeclaration() throws XPathException {
		if (lexer.getSymbol().isKeyword("variable")) {
			compileVariableDeclaration();
		} else if (lexer.getSymbol().isKeyword("function")) {
			compileFunctionDeclaration();
		} else {
			reportError(new XPathException(ExceptionCode.XPST0003, "'variable' or 'function' expected after annotations.",
					lexer.getSymbolPos()), theConfiguration.getErrorListener());
		}
		expectSeparator();
	}

	// VarDecl ::= "variable" "$" VarName TypeDeclaration? ((":=" VarValue) | ("external" (":=" VarDefaultValue)?))
	private void compileVariableDeclaration() throws XPathException {
		// Steps over 'variable'.
		lexer.nextSymbol();
		expectSymbol(Symbols.Dollar, "'$' expected in variable declaration.");
		QName name = readVarName();
		SequenceType declaredType = null;
		if (lexer.getSymbol().isKeyword("as")) {
			lexer.nextSymbol();
			declaredType = sequenceTypeCompiler.compileSequenceType(lexer);
		}
		// Without 'as' the type starts as ANY_SEQUENCE. It may be narrowed below from the static
		// type of the value.
		SequenceType type = declaredType == null ? SequenceType.ANY_SEQUENCE : declaredType;
		// The first pass records every global with its declared type, so that references placed
		// above a declaration resolve in the second pass. Declaring the same name twice is
		// XQST0049.
		if (isPrepass) {
			reportError(thePredeclaredVariables.containsKey(name), new XPathException(ExceptionCode.XQST0049,
					"Variable $" + name + " is declared twice.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			thePredeclaredVariables.put(name, new VariableDeclaration(name, type));
		}

		VariableDeclaration declaration = null;
		if (lexer.getSymbol().isKeyword("external")) {
			lexer.nextSymbol();
			if (lexer.getSymbol().equals(Symbols.SetTo)) {
				lexer.nextSymbol();
				// The default value is compiled as a block of the variable, so references inside
				// it count as the variable's dependencies.
				InstructionList defaultValue = compileVariableValue(name.toString());
				theTypeStack.pop();
				InstructionList value = new InstructionList();
				// At run time the provider is asked first, and the compiled default is the
				// fallback.
				value.add(new ExternalVariableInstruction(name, defaultValue));
				declaration = new VariableDeclaration(name, type, value);
			} else {
				declaration = new VariableDeclaration(name, type, true);
			}
		} else {
			expectSymbol(Symbols.SetTo, "':=' or 'external' expected in variable declaration.");
			InstructionList value = compileVariableValue(name.toString());
			SequenceType valueType = theTypeStack.pop();
			// The inferred type is used only when no type was declared and the inferred type is
			// valid.
			if (declaredType == null && valueType.isValid()) {
				type = valueType;
			}
			declaration = new VariableDeclaration(name, type, value);
		}
		// Both passes fill theDeclaredVariables for lookups. Only the second pass adds the
		// declaration to the in-scope list, which orderGlobalVariables later sorts.
		theDeclaredVariables.put(name, declaration);
		if (!isPrepass) {
			staticContext.getInscopeVariables().add(declaration);
		}
	}

	/**
	 * Compiles the value of a global variable as a dependency block of that variable. Leaves the
	 * value's type on the type stack.
	 */
	private InstructionList compileVariableValue(String blockName) throws XPathException {
		InstructionList value = new InstructionList();
		// The block is named after the variable, so references compiled in the value are filed
		// under that name for orderGlobalVariables.
		beginBlock(blockName);
		compileSingleExpression(CompilerMode.QUERY_MODE, value);
		endBlock(blockName);
		value.rewrite();
		return value;
	}

	// FunctionDecl ::= "function" EQName "(" ParamList? ")" ("as" SequenceType)? (FunctionBody | "external")
	private void compileFunctionDeclaration() throws XPathException {
		lexer.nextSymbol();
		reportError(!lexer.getSymbol().isName(), new XPathException(ExceptionCode.XPST0003,
				"Function name expected in function declaration.", lexer.getSymbolPos()),
				theConfiguration.getErrorListener());
		QName name = ((LexedName) lexer.getSymbol()).makeToFunctionQName(staticContext, staticContextExceptions);
		lexer.nextSymbol();
		expectSymbol(Symbols.Bracket_Open, "'(' expected after function name.");

		ArrayList<QName> parameterNames = new ArrayList<QName>();
		ArrayList<SequenceType> parameterTypes = new ArrayList<SequenceType>();
		// Reads '$name (as type)?' entries separated by commas. An empty list ends at once on ')'.
		// After an entry with no following comma the loop breaks, and the ')' is checked below.
		while (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {
			expectSymbol(Symbols.Dollar, "'$' expected before parameter name.");
			parameterNames.add(readVarName());
			SequenceType type = SequenceType.ANY_SEQUENCE;
			if (lexer.getSymbol().isKeyword("as")) {
				lexer.nextSymbol();
				type = sequenceTypeCompiler.compileSequenceType(lexer);
			}
			parameterTypes.add(type);
			if (!lexer.getSymbol().equals(Symbols.Comma)) {
				break;
			}
			lexer.nextSymbol();
		}
		expectSymbol(Symbols.Bracket_Close, "')' expected after parameters of function declaration.");
		SequenceType resultType = SequenceType.ANY_SEQUENCE;
		if (lexer.getSymbol().isKeyword("as")) {
			lexer.nextSymbol();
			resultType = sequenceTypeCompiler.compileSequenceType(lexer);
		}

		// The function is made once, in the first pass; the second pass gives it its body.
		String key = XQueryFunctionLibrary.makeKey(name, parameterNames.size());
		// The key combines name and arity, so functions that differ only in arity are separate. In
		// the second pass this finds the object the first pass registered, which calls resolved
		// earlier in the pass already refer to.
		XQueryFunction function = (XQueryFunction) theFunctionLibrary.getFunction(key);
		// A function is created in the first pass. The second pass creates one only when the first
		// pass stopped before reaching this declaration, so duplicate checks normally run once.
		if (isPrepass || function == null) {
			function = new XQueryFunction(name);
			for (int i = 0; i < parameterNames.size(); i++) {
				// declareParameter returns false for a repeated parameter name, which is XQST0039.
				reportError(!function.declareParameter(parameterNames.get(i), parameterTypes.get(i)), new XPathException(
						ExceptionCode.XQST0039, "Parameter $" + parameterNames.get(i) + " is declared twice.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());
			}
			function.declareResultType(resultType);
			// registerXQueryFunction returns false when the key is already taken, which is
			// XQST0034.
			reportError(!theFunctionLibrary.registerXQueryFunction(function), new XPathException(
					ExceptionCode.XQST0034, "Function " + key + " is declared twice.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
		}

		// An external function has no body; only its signature is registered.
		if (lexer.getSymbol().isKeyword("external")) {
			lexer.nextSymbol();
			return;
		}
		expectSymbol(Symbols.Curly_Bracket_Open, "'{' expected as start of function body.");
		InstructionList body = new InstructionList();
		// The body is a dependency block under the function key. A variable that calls the
		// function therefore depends on the globals the body uses.
		beginBlock(key);
		// Parameters live in a new scope, so registerDependance does not count references to them
		// as global dependencies.
		variableStack.newBlock();
		for (int i = 0; i < parameterNames.size(); i++) {
			variableStack.declare(new VariableDeclaration(parameterNames.get(i), parameterTypes.get(i)));
		}
		if (lexer.getSymbol().equals(Symbols.Curly_Bracket_Close)) {
			// An empty body '{}' yields the empty sequence.
			body.add(new PushInstruction(EmptySequence.EmptySequence));
		} else {
			compileExpression(CompilerMode.QUERY_MODE, body);
			theTypeStack.pop();
		}
		variableStack.endBlock();
		endBlock(key);
		expectSymbol(Symbols.Curly_Bracket_Close, "'}' expected as end of function body.");
		body.rewrite();
		// Runs in both passes, and the body from the second pass replaces the first.
		function.declareInstructionList(body);
	}

	// ModuleImport ::= "import" "module" ("namespace" NCName "=")? URILiteral ("at" URILiteral ("," URILiteral)*)?
	private void compileModuleImport() throws XPathException {
		// Steps over 'import' and 'module'.
		lexer.nextSymbol();
		lexer.nextSymbol();
		String prefix = null;
		if (lexer.getSymbol().isKeyword("namespace")) {
			lexer.nextSymbol();
			prefix = readNCName();
			expectSymbol(Symbols.Equals, "'=' expected in module import.");
		}
		String namespace = readStringLiteral("module namespace");
		ArrayList<String> locations = new ArrayList<String>();
		if (lexer.getSymbol().isKeyword("at")) {
			do {
				lexer.nextSymbol();
				locations.add(readStringLiteral("module location"));
			} while (lexer.getSymbol().equals(Symbols.Comma));
		}
		// The prefix is bound before the modules are loaded.
		if (prefix != null) {
			declareNamespace(prefix, namespace);
		}
		importModule(namespace, locations);
	}

	/**
	 * Takes the modules of the namespace from the configuration, or else from the sources its
	 * ModuleURIResolver gives, or else from the locations resolved against the base URI. Their
	 * functions become visible through the static context, their variables through a
	 * ModuleContainer.
	 */
	private void importModule(String namespace, List<String> locations) throws XPathException {
		// A namespace imported twice in the same module is loaded and registered only once.
		if (theModuleContainers.containsKey(namespace)) {
			return;
		}
		// The second pass reuses the modules the first pass compiled instead of compiling them
		// again.
		List<XQueryModule> modules = theCompiledModules.get(namespace);
		if (modules == null) {
			modules = new ArrayList<XQueryModule>();
			// Modules declared in the configuration take precedence over locations; all of them
			// with a matching namespace are used.
			for (XQueryModule module : theConfiguration.getDeclaredModules()) {
				if (namespace.equals(module.getModuleNamespace())) {
					modules.add(module);
				}
			}
			if (modules.isEmpty()) {
				// A namespace that is still being compiled higher up the import chain is XQST0059,
				// e.g. when A imports B and B imports A.
				reportError(theModulesInProgress.contains(namespace), new XPathException(ExceptionCode.XQST0059,
						"Cyclic import of module '" + namespace + "' is not supported.", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
				// The base URI as a string, or null when none is set.
				String base = staticContext.getBaseURI() == null ? null : staticContext.getBaseURI().getStringValue();
				// A null or empty result from the resolver falls back to resolving the 'at'
				// locations directly.
				List<StreamSource> sources = theConfiguration.getModuleURIResolver().resolveModule(namespace, locations, base);
				if (sources == null || sources.isEmpty()) {
					sources = new ArrayList<StreamSource>();
					for (String location : locations) {
						// With no 'at' locations the list stays empty, and the check below reports
						// the missing module.
						sources.add(new StreamSource(resolveLocation(base, location)));
					}
				}
				// Marked before compiling so that nested imports see it. It is removed in finally,
				// even when compiling fails.
				theModulesInProgress.add(namespace);
				try {
					for (StreamSource source : sources) {
						// Each source gets its own compiler with a copied configuration, so
						// settings such as a default collation in its prolog stay out of this
						// compiler's configuration. The in-progress set is shared by reference.
						XQueryCompiler compiler = new XQueryCompiler(theConfiguration.copy());
						compiler.theModulesInProgress = theModulesInProgress;
						String systemId = source.getSystemId();
						// The source's system ID, when present, becomes the module's base URI for
						// its own imports.
						XQueryModule module = compiler.compileModule(readSource(source, namespace),
								systemId == null ? null : XS_AnyURI.makeXS_AnyURI(systemId));
						// A source whose module declaration names a different namespace is
						// XQST0059.
						reportError(!namespace.equals(module.getModuleNamespace()), new XPathException(ExceptionCode.XQST0059,
								"Module at '" + systemId + "' has namespace '" + module.getModuleNamespace()
										+ "', not '" + namespace + "'.", lexer.getSymbolPos()),
								theConfiguration.getErrorListener());
						modules.add(module);
					}
				} finally {
					theModulesInProgress.remove(namespace);
				}
			}
			// Reached when neither the configuration, the resolver nor the locations supplied a
			// module.
			reportError(modules.isEmpty(), new XPathException(ExceptionCode.XQST0059,
					"Cannot find module for namespace '" + namespace + "'.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			// Cached for the second pass; compileTwice clears the cache.
			theCompiledModules.put(namespace, modules);
		}

		// One container per namespace collects a child for each module. resolveVariableDeclaration
		// asks these containers for imported variables.
		ModuleContainer container = new ModuleContainer(namespace, null);
		for (XQueryModule module : modules) {
			container.add(new ModuleContainer(namespace, null, module.getFunctionLibrary(),
					module.theContext.getInscopeVariables(), module.theContext), null);
			// Adding the module to the static context is what lets getFunction find its functions.
			staticContext.addModule(module);
			// The module's own variables are evaluated after the modules it imports.
			theImportedVariables.add(module.theContext.getInscopeVariables());
			theImportedVariables.add(module.getVariableDeclarations());
		}
		theModuleContainers.put(namespace, container);
	}

	private String resolveLocation(String base, String location) throws XPathException {
		try {
			if (base == null) {
				// Without a base, a location that starts with a scheme of at least two chars is
				// kept as it is. Anything else is treated as a file path made absolute through
				// File. So 'lib/m.xq' becomes a file URI under the working directory, and
				// 'C:/m.xq', with its one-letter prefix, also counts as a path.
				return location.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? location : new java.io.File(location).toURI().toString();
			}
			// Uses java.net.URI resolution: base 'file:/q/main.xq' with 'lib.xq' gives
			// 'file:/q/lib.xq'.
			return new URI(base).resolve(location).toString();
		} catch (Exception e) {
			// Any failure, such as a malformed base URI, becomes XQST0059 without a position.
			throw new XPathException(ExceptionCode.XQST0059, "Cannot resolve module location '" + location + "'.");
		}
	}

	private String readSource(StreamSource source, String namespace) throws XPathException {
		try {
			// A reader takes precedence. It is read to the end in 4096-char chunks and then
			// closed.
			if (source.getReader() != null) {
				StringBuilder text = new StringBuilder();
				Reader reader = source.getReader();
				try {
					char[] buffer = new char[4096];
					for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
						text.append(buffer, 0, n);
					}
				} finally {
					reader.close();
				}
				return text.toString();
			}
			InputStream stream = source.getInputStream();
			if (stream == null) {
				// With neither a reader nor a stream, the system ID is opened as a URL.
				stream = new java.net.URL(source.getSystemId()).openStream();
			}
			try {
				// Byte sources are decoded as UTF-8. The encoding named in a version declaration
				// is read and ignored.
				return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				stream.close();
			}
		} catch (IOException | RuntimeException e) {
			// I/O failures and runtime errors, for example from an unusable system ID, become
			// XQST0059.
			throw new XPathException(ExceptionCode.XQST0059, "Cannot read module for namespace '" + namespace + "' from '"
					+ source.getSystemId() + "': " + e.getMessage());
		}
	}

	/**
	 * Global variables are evaluated in declaration order, except that a variable comes after the
	 * variables it depends on (directly or through functions).
	 */
	private void orderGlobalVariables() {
		// Works on the static context's own list, not on a copy.
		List<VariableDeclaration> variables = staticContext.getInscopeVariables();
		HashMap<String, VariableDeclaration> byName = new HashMap<String, VariableDeclaration>();
		for (VariableDeclaration variable : variables) {
			// Keyed by QName.toString(), the same form compileVariableValue uses as the block
			// name, so dependency entries can be matched against variables.
			byName.put(variable.getName().toString(), variable);
		}
		ArrayList<VariableDeclaration> ordered = new ArrayList<VariableDeclaration>();
		HashSet<String> placed = new HashSet<String>();
		// Visiting in declaration order keeps that order wherever no dependency forces a change.
		// With '$a := $b' declared before '$b := 1', $b is placed first and $a after it.
		for (VariableDeclaration variable : variables) {
			placeVariable(variable.getName().toString(), byName, ordered, placed);
		}
		variables.clear();
		variables.addAll(ordered);
	}

	private void placeVariable(String name, HashMap<String, VariableDeclaration> byName,
			List<VariableDeclaration> ordered, Set<String> placed) {
		// A name that is already placed, or is being placed further up the recursion, is skipped,
		// so a cycle cannot recurse forever.
		if (!placed.add(name)) {
			return;
		}
		ArrayList<String> variables = new ArrayList<String>();
		// Flattens through function blocks: a function key is not a variable name, so its own
		// dependencies are followed in its place.
		collectVariableDependencies(name, byName, new HashSet<String>(), variables);
		for (String variable : variables) {
			placeVariable(variable, byName, ordered, placed);
		}
		// Added only after all of its dependencies.
		ordered.add(byName.get(name));
	}

	private void collectVariableDependencies(String block, HashMap<String, VariableDeclaration> byName,
			Set<String> visited, List<String> result) {
		// A name that has no block records nothing, e.g. an external variable without a default,
		// or a variable from an imported module.
		List<String> dependencies = theDependencies.get(block);
		if (dependencies == null) {
			return;
		}
		for (String dependency : dependencies) {
			// visited stops repeated walks through functions that call each other. A name missing
			// from byName is followed as a block, which finds nothing when it has no block of its
			// own.
			if (visited.add(dependency)) {
				if (byName.containsKey(dependency)) {
					result.add(dependency);
				} else {
					collectVariableDependencies(dependency, byName, visited, result);
				}
			}
		}
	}

	/**
	 * Starts an empty dependency list for the block. A second block with the same name in one pass
	 * replaces the earlier list.
	 */
	private void beginBlock(String name) throws XPathException {
		theDependencyChecker.beginnBlock(name, null);
		theOpenBlock = name;
		theDependencies.put(name, new ArrayList<String>());
	}

	private void endBlock(String name) throws XPathException {
		theDependencyChecker.endBlock(name);
		// Clears the open block, so references outside any declaration, such as in the query body,
		// go to the checker only.
		theOpenBlock = null;
	}

	private void addDependance(String name) {
		// The checker hears of every reference; the map records a reference only while a block is
		// open.
		theDependencyChecker.registerDependance(name);
		if (theOpenBlock != null) {
			theDependencies.get(theOpenBlock).add(name);
		}
	}

	/**
	 * Called for every variable reference; only global variables count as dependencies.
	 */
	@Override
	protected void registerDependance(String paraVariable) throws XPathException {
		// A name on the local variable stack (a parameter, FLWOR or case variable) is not a
		// dependency. QName.valueOf parses the '{uri}local' form.
		if (variableStack.getDeclaration(QName.valueOf(paraVariable), theConfiguration) == null) {
			addDependance(paraVariable);
		}
	}

	/**
	 * Global variables of this module (also those declared further down), then those of the
	 * imported modules.
	 */
	@Override
	protected VariableDeclaration resolveVariableDeclaration(QName paraVariableName) throws XPathException {
		// Declarations of the current pass come first, so a variable declared above is found with
		// its inferred type. Variables declared further down come from the first pass and carry
		// only their declared type.
		VariableDeclaration result = theDeclaredVariables.get(paraVariableName);
		if (result == null) {
			result = thePredeclaredVariables.get(paraVariableName);
		}
		if (result == null) {
			// Imported namespaces are searched in HashMap order, and the first match wins.
			for (ModuleContainer container : theModuleContainers.values()) {
				result = container.getVariableDeclaration(paraVariableName);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Functions declared in this module first, then the static context and the configuration.
	 */
	@Override
	protected XPathFunction resolveFunction(QName paraFunctionName, int paraArity) throws XPathException {
		// Built the same way as the registration key in compileFunctionDeclaration.
		String key = XQueryFunctionLibrary.makeKey(paraFunctionName, paraArity);
		XPathFunction result = theFunctionLibrary.getFunction(key);
		if (result != null) {
			// Calls to this module's own functions are recorded as dependencies, so the checker
			// and orderGlobalVariables follow them.
			addDependance(key);
			return result;
		}
		// Built-in and imported functions are resolved by the superclass and are not recorded as
		// dependencies.
		return super.resolveFunction(paraFunctionName, paraArity);
	}

	///////////////////////////////
	//
	// Expressions
	//

	/**
	 * Compile a XQuery value expression.
	 * @param mode          Compiler mode.
	 * @param instructions  List of compiled instructions.
	 */
	@Override
	protected void compileValueExpression(final CompilerMode mode, InstructionList instructions) throws XPathException {
		compileSimpleMapExpression(mode, instructions);
	}

	// ExprSingle ::= FLWORExpr | QuantifiedExpr | TypeswitchExpr | IfExpr | OrExpr
	@Override
	protected void compileSingleExpression(CompilerMode paraCompilerMode, InstructionList paraInstructionList)
			throws XPathException {
		LexedSymbol symbol = lexer.getSymbol();
		LexedSymbol next = lexer.lookAHead(1)[0];
		// 'for' and 'let' start a FLWOR only when '$' follows. Otherwise they are ordinary names,
		// e.g. an element named 'for' in a path.
		if ((symbol.isKeyword("for") || symbol.isKeyword("let")) && next.equals(Symbols.Dollar)) {
			compileFLWORExpression(paraCompilerMode, paraInstructionList);
		} else if (symbol.isKeyword("typeswitch") && next.equals(Symbols.Bracket_Open)) {
			compileTypeswitchExpression(paraCompilerMode, paraInstructionList);
		} else {
			super.compileSingleExpression(paraCompilerMode, paraInstructionList);
		}
	}

	// FLWORExpr ::= InitialClause IntermediateClause* ReturnClause
	private void compileFLWORExpression(CompilerMode mode, InstructionList instructions) throws XPathException {
		// A group by replaces this FLOWRInstruction with a new outer one that wraps it, so flowr
		// can change inside the loop. The last one is the result.
		FLOWRInstruction flowr = new FLOWRInstruction();
		// The variables bound by the clauses so far, in binding order
		ArrayList<VariableDeclaration> tupleVariables = new ArrayList<VariableDeclaration>();
		InstructionList where = null;
		// Counts the variable scopes the clauses open; they are all closed together after the
		// return expression.
		int blocks = 0;
		while (true) {
			LexedSymbol symbol = lexer.getSymbol();
			LexedSymbol next = lexer.lookAHead(1)[0];
			if (symbol.isKeyword("for") && next.equals(Symbols.Dollar)) {
				blocks += compileForClause(mode, flowr, tupleVariables);
			} else if (symbol.isKeyword("let") && next.equals(Symbols.Dollar)) {
				blocks += compileLetClause(mode, flowr, tupleVariables);
			} else if (symbol.isKeyword("where")) {
				lexer.nextSymbol();
				InstructionList condition = new InstructionList();
				compileSingleExpression(mode, condition);
				theTypeStack.pop();
				// Several where clauses are joined with 'and'; all are tested after the bindings.
				if (where == null) {
					where = condition;
				} else {
					InstructionList both = new InstructionList();
					both.add(new And2Instruction(where, condition));
					where = both;
				}
			} else if (symbol.isKeyword("group") && next.isKeyword("by")) {
				// A where before a group by filters tuples before grouping, so it belongs to the
				// inner FLWOR. A later where goes to the new outer one.
				if (where != null) {
					flowr.setWhereExpression(where);
					where = null;
				}
				flowr = compileGroupByClause(mode, flowr, tupleVariables);
				// compileGroupByClause opens one scope, for the regrouped variables.
				blocks++;
			} else if ((symbol.isKeyword("order") && next.isKeyword("by"))
					|| (symbol.isKeyword("stable") && next.isKeyword("order"))) {
				compileOrderByClause(mode, flowr);
			} else if (symbol.isKeyword("count") && next.equals(Symbols.Dollar)) {
				// The count clause is reported as not implemented.
				reportError(new XPathException(ExceptionCode.XQUERY_NOT_IMPLEMENTED, "The count clause is not supported.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());
			} else {
				break;
			}
		}
		// The first symbol that starts no clause ends the loop, and it has to be 'return'.
		reportError(!lexer.getSymbol().isKeyword("return"), new XPathException(ExceptionCode.XPST0003,
				"'return' expected in FLWOR expression.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		lexer.nextSymbol();
		InstructionList result = new InstructionList();
		compileSingleExpression(mode, result);
		theTypeStack.pop();
		flowr.setReturnExpression(result);
		if (where != null) {
			flowr.setWhereExpression(where);
		}
		for (int i = 0; i < blocks; i++) {
			variableStack.endBlock();
		}
		instructions.add(flowr);
		// The result type is not inferred.
		theTypeStack.push(SequenceType.ANY_SEQUENCE);
	}

	// ForClause ::= "for" "$" VarName TypeDeclaration? PositionalVar? "in" ExprSingle ("," ...)*
	private int compileForClause(CompilerMode mode, FLOWRInstruction flowr, List<VariableDeclaration> tupleVariables)
			throws XPathException {
		int blocks = 0;
		do {
			// Steps over 'for', or over the ',' before the next binding.
			lexer.nextSymbol();
			expectSymbol(Symbols.Dollar, "'$' expected in for clause.");
			QName name = readVarName();
			SequenceType declaredType = null;
			if (lexer.getSymbol().isKeyword("as")) {
				lexer.nextSymbol();
				declaredType = sequenceTypeCompiler.compileSequenceType(lexer);
			}
			// 'allowing empty' is reported and not compiled.
			reportError(lexer.getSymbol().isKeyword("allowing"), new XPathException(ExceptionCode.XQUERY_NOT_IMPLEMENTED,
					"'allowing empty' is not supported.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
			VariableDeclaration position = null;
			if (lexer.getSymbol().isKeyword("at")) {
				lexer.nextSymbol();
				expectSymbol(Symbols.Dollar, "'$' expected after 'at' in for clause.");
				// The positional variable is typed as a single integer.
				position = new VariableDeclaration(readVarName(), SequenceType.INTEGER_ONE);
			}
			reportError(!lexer.getSymbol().isKeyword("in"), new XPathException(ExceptionCode.XPST0003,
					"'in' expected in for clause.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
			lexer.nextSymbol();
			InstructionList source = new InstructionList();
			compileSingleExpression(mode, source);
			// The source's type describes the whole sequence, not one item of it.
			theTypeStack.pop();
			VariableDeclaration variable = new VariableDeclaration(name,
					declaredType != null ? declaredType : SequenceType.ANY_SEQUENCE);
			// The source is compiled before the variable is declared, so in 'for $x in $x' the
			// source refers to an outer $x.
			flowr.addForBinding(variable, position, source);
			// Each binding opens its own scope, so a later binding in the same clause can use the
			// earlier ones and may shadow them.
			variableStack.newBlock();
			blocks++;
			variableStack.declare(variable);
			tupleVariables.add(variable);
			if (position != null) {
				variableStack.declare(position);
				tupleVariables.add(position);
			}
		} while (lexer.getSymbol().equals(Symbols.Comma));
		return blocks;
	}

	// LetClause ::= "let" "$" VarName TypeDeclaration? ":=" ExprSingle ("," ...)*
	private int compileLetClause(CompilerMode mode, FLOWRInstruction flowr, List<VariableDeclaration> tupleVariables)
			throws XPathException {
		int blocks = 0;
		do {
			lexer.nextSymbol();
			expectSymbol(Symbols.Dollar, "'$' expected in let clause.");
			QName name = readVarName();
			SequenceType declaredType = null;
			if (lexer.getSymbol().isKeyword("as")) {
				lexer.nextSymbol();
				declaredType = sequenceTypeCompiler.compileSequenceType(lexer);
			}
			expectSymbol(Symbols.SetTo, "':=' expected in let clause.");
			InstructionList value = new InstructionList();
			compileSingleExpression(mode, value);
			// Unlike a for variable, a let variable binds the whole value, so it may take the
			// value's inferred type.
			SequenceType valueType = theTypeStack.pop();
			VariableDeclaration variable = new VariableDeclaration(name,
					declaredType != null ? declaredType : (valueType.isValid() ? valueType : SequenceType.ANY_SEQUENCE));
			flowr.addLetBinding(variable, value);
			variableStack.newBlock();
			blocks++;
			variableStack.declare(variable);
			tupleVariables.add(variable);
		} while (lexer.getSymbol().equals(Symbols.Comma));
		return blocks;
	}

	// OrderByClause ::= "stable"? "order" "by" OrderSpec ("," OrderSpec)*
	private void compileOrderByClause(CompilerMode mode, FLOWRInstruction flowr) throws XPathException {
		// 'stable' turns on stable sorting. The two steps after this block skip 'order' and 'by'.
		if (lexer.getSymbol().isKeyword("stable")) {
			lexer.nextSymbol();
			flowr.setStableSortMode();
		}
		lexer.nextSymbol();
		lexer.nextSymbol();
		while (true) {
			InstructionList key = new InstructionList();
			compileSingleExpression(mode, key);
			theTypeStack.pop();
			boolean ascending = true;
			if (lexer.getSymbol().isKeyword("ascending")) {
				lexer.nextSymbol();
			} else if (lexer.getSymbol().isKeyword("descending")) {
				lexer.nextSymbol();
				ascending = false;
			}
			// Each spec starts from the prolog's empty ordering and may override it.
			boolean least = emptyLeast;
			if (lexer.getSymbol().isKeyword("empty")) {
				lexer.nextSymbol();
				least = !readKeyword("greatest", "least");
			}
			String collation = staticContext.getDefaultCollation();
			if (lexer.getSymbol().isKeyword("collation")) {
				lexer.nextSymbol();
				collation = readStringLiteral("collation URI");
			}
			// The collation is resolved at compile time, so an unknown URI raises FOCH0002 here.
			flowr.addOrderExpression(key, ascending, least, staticContext.getCollation(collation));
			if (!lexer.getSymbol().equals(Symbols.Comma)) {
				break;
			}
			lexer.nextSymbol();
		}
	}

	/**
	 * GroupByClause ::= "group" "by" GroupingSpec ("," GroupingSpec)*
	 * <br/>
	 * The clauses before the group by become a FLWOR of their own that returns one map per tuple
	 * (TupleCaptureInstruction). GroupByInstruction runs it and makes one map per group, and a new
	 * FLWOR, returned here, binds the variables again from each group for the clauses after the
	 * group by.
	 */
	private FLOWRInstruction compileGroupByClause(CompilerMode mode, FLOWRInstruction flowr,
			List<VariableDeclaration> tupleVariables) throws XPathException {
		lexer.nextSymbol();
		lexer.nextSymbol();
		// The positions in tupleVariables of the grouping keys.
		ArrayList<Integer> keys = new ArrayList<Integer>();
		while (true) {
			expectSymbol(Symbols.Dollar, "'$' expected in group by clause.");
			QName name = readVarName();
			if (lexer.getSymbol().isKeyword("as")) {
				lexer.nextSymbol();
				// A type on a grouping variable is read but not applied.
				sequenceTypeCompiler.compileSequenceType(lexer);
			}
			if (lexer.getSymbol().equals(Symbols.SetTo)) {
				lexer.nextSymbol();
				InstructionList value = new InstructionList();
				compileSingleExpression(mode, value);
				theTypeStack.pop();
				VariableDeclaration variable = new VariableDeclaration(name, SequenceType.ANY_SEQUENCE);
				// A spec with ':=' adds a let binding to the FLWOR before the group by. The new
				// variable takes the last tuple slot, and that slot is the key.
				flowr.addLetBinding(variable, value);
				tupleVariables.add(variable);
				keys.add(tupleVariables.size() - 1);
			} else {
				// A bare '$x' refers to the last binding of that name, e.g. the let after 'for $x
				// ... let $x ...'.
				int index = lastIndexOf(tupleVariables, name);
				if (index < 0) {
					// An unbound name is collected as XPST0008, and parsing goes on.
					staticContextExceptions.add(new XPathException(ExceptionCode.XPST0008, "$" + name
							+ " in group by clause is not bound by the FLWOR expression.", lexer.getSymbolPos()));
				} else {
					keys.add(index);
				}
			}
			if (lexer.getSymbol().isKeyword("collation")) {
				lexer.nextSymbol();
				// The collation is read but not used; keys are compared with Map.isKeyEqual.
				readStringLiteral("collation URI");
			}
			if (!lexer.getSymbol().equals(Symbols.Comma)) {
				break;
			}
			lexer.nextSymbol();
		}

		// Every tuple variable gets a slot, shadowed bindings included, so positions in names
		// match indexes in tupleVariables.
		ArrayList<QName> names = new ArrayList<QName>();
		for (VariableDeclaration variable : tupleVariables) {
			names.add(variable.getName());
		}
		InstructionList capture = new InstructionList();
		capture.add(new TupleCaptureInstruction(names));
		// The inner FLWOR now returns one tuple map per tuple instead of a result.
		flowr.setReturnExpression(capture);

		// A fresh internal variable for each group by clause; it binds one group map per
		// iteration.
		QName group = new QName(INTERNAL_NAMESPACE, "group" + (theGroupCounter++));
		InstructionList groups = new InstructionList();
		groups.add(new GroupByInstruction(flowr, keys, names.size()));
		FLOWRInstruction grouped = new FLOWRInstruction();
		// The outer FLWOR iterates over the group maps that GroupByInstruction produces.
		grouped.addForBinding(new VariableDeclaration(group, SequenceType.ANY_SEQUENCE), null, groups);

		// The regrouped variables go into a new scope that shadows the earlier ones.
		// compileFLWORExpression counts this as one block.
		variableStack.newBlock();
		ArrayList<VariableDeclaration> groupVariables = new ArrayList<VariableDeclaration>();
		for (int i = 0; i < names.size(); i++) {
			// A variable bound twice is taken from its last binding.
			if (lastIndexOf(tupleVariables, names.get(i)) != i) {
				continue;
			}
			// The value of slot i in the current group map: the key for a key variable, otherwise
			// the concatenated values of the whole group.
			InstructionList value = new InstructionList();
			value.add(new TupleValueInstruction(group, i));
			VariableDeclaration variable = new VariableDeclaration(names.get(i), SequenceType.ANY_SEQUENCE);
			grouped.addLetBinding(variable, value);
			variableStack.declare(variable);
			groupVariables.add(variable);
		}
		// Later clauses, and any further group by, see only the regrouped variables, indexed again
		// from 0.
		tupleVariables.clear();
		tupleVariables.addAll(groupVariables);
		return grouped;
	}

	/**
	 * Searches from the end so the latest binding of a name wins; returns -1 when there is none.
	 */
	private static int lastIndexOf(List<VariableDeclaration> variables, QName name) {
		for (int i = variables.size() - 1; i >= 0; i--) {
			if (variables.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	// TypeswitchExpr ::= "typeswitch" "(" Expr ")" CaseClause+ "default" ("$" VarName)? "return" ExprSingle
	private void compileTypeswitchExpression(CompilerMode mode, InstructionList instructions) throws XPathException {
		// Steps over 'typeswitch' and '('.
		lexer.nextSymbol();
		lexer.nextSymbol();
		InstructionList operand = new InstructionList();
		// The operand is a full Expr, so commas are allowed inside the parentheses.
		compileExpression(mode, operand);
		theTypeStack.pop();
		expectSymbol(Symbols.Bracket_Close, "')' expected after typeswitch operand.");
		TypeSwitchInstruction typeswitch = new TypeSwitchInstruction(operand);

		// At least one case clause is required.
		reportError(!lexer.getSymbol().isKeyword("case"), new XPathException(ExceptionCode.XPST0003,
				"'case' expected in typeswitch.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		while (lexer.getSymbol().isKeyword("case")) {
			lexer.nextSymbol();
			QName variable = null;
			if (lexer.getSymbol().equals(Symbols.Dollar)) {
				lexer.nextSymbol();
				variable = readVarName();
				reportError(!lexer.getSymbol().isKeyword("as"), new XPathException(ExceptionCode.XPST0003,
						"'as' expected after variable in case clause.", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
				lexer.nextSymbol();
			}
			// case A | B: the same body is added for each type
			ArrayList<SequenceType> types = new ArrayList<SequenceType>();
			types.add(sequenceTypeCompiler.compileSequenceType(lexer));
			while (lexer.getSymbol().equals(Symbols.Pipe)) {
				lexer.nextSymbol();
				types.add(sequenceTypeCompiler.compileSequenceType(lexer));
			}
			// For 'case A | B' the variable is typed ANY_SEQUENCE, since it may hold either type.
			// A single type gives the variable that type. The body is compiled once and shared by
			// every listed type.
			InstructionList body = compileCaseBody(mode, variable, types.size() == 1 ? types.get(0) : SequenceType.ANY_SEQUENCE);
			for (SequenceType type : types) {
				typeswitch.addCaseClause(variable, type, body);
			}
		}

		reportError(!lexer.getSymbol().isKeyword("default"), new XPathException(ExceptionCode.XPST0003,
				"'default' expected in typeswitch.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		lexer.nextSymbol();
		QName variable = null;
		if (lexer.getSymbol().equals(Symbols.Dollar)) {
			lexer.nextSymbol();
			variable = readVarName();
		}
		typeswitch.addDefaultClause(variable, compileCaseBody(mode, variable, SequenceType.ANY_SEQUENCE));
		instructions.add(typeswitch);
		// The result type is not inferred.
		theTypeStack.push(SequenceType.ANY_SEQUENCE);
	}

	private InstructionList compileCaseBody(CompilerMode mode, QName variable, SequenceType type) throws XPathException {
		reportError(!lexer.getSymbol().isKeyword("return"), new XPathException(ExceptionCode.XPST0003,
				"'return' expected in typeswitch clause.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		lexer.nextSymbol();
		// Each clause's variable exists only in that clause's own scope.
		variableStack.newBlock();
		if (variable != null) {
			variableStack.declare(new VariableDeclaration(variable, type));
		}
		InstructionList body = new InstructionList();
		compileSingleExpression(mode, body);
		theTypeStack.pop();
		variableStack.endBlock();
		return body;
	}

	///////////////////////////////
	//
	// Constructors
	//

	/**
	 * Direct and computed constructors and ordered/unordered expressions start a PostfixExpr too.
	 */
	@Override
	protected boolean isPostfixExpressionStart(CompilerMode paraCompilerMode) throws XPathException {
		return isConstructorStart() || super.isPostfixExpressionStart(paraCompilerMode);
	}

	private boolean isConstructorStart() throws XPathException {
		LexedSymbol symbol = lexer.getSymbol();
		// The symbols for '<', '<!--' and '<?' start the direct constructors.
		if (symbol.equals(Symbols.Less_Then) || symbol.equals(Symbols.DirectCommentConstructorStart)
				|| symbol.equals(Symbols.DirectPIConstructorStart)) {
			return true;
		}
		if (!symbol.isName()) {
			return false;
		}
		LexedSymbol[] next = lexer.lookAHead(2);
		// A computed element, attribute or PI constructor needs '{' right after the keyword
		// (computed name) or right after one name (static name), as in 'element foo {...}'.
		// Otherwise the keyword is an ordinary name or a kind test.
		if (symbol.isKeyword("element") || symbol.isKeyword("attribute") || symbol.isKeyword("processing-instruction")) {
			return next[0].equals(Symbols.Curly_Bracket_Open) || (next[0].isName() && next[1].equals(Symbols.Curly_Bracket_Open));
		}
		// These constructors need '{' directly after the keyword.
		return (symbol.isKeyword("text") || symbol.isKeyword("comment") || symbol.isKeyword("document")
				|| symbol.isKeyword("ordered") || symbol.isKeyword("unordered"))
				&& next[0].equals(Symbols.Curly_Bracket_Open);
	}

	@Override
	protected void compilePostfixExpression(CompilerMode paraCompilerMode, InstructionList paraInstructionList)
			throws XPathException {
		// Anything that is not a constructor is handed to the superclass unchanged.
		if (!isConstructorStart()) {
			super.compilePostfixExpression(paraCompilerMode, paraInstructionList);
			return;
		}
		compileConstructor(paraCompilerMode, paraInstructionList);
		InstructionList postfix = new InstructionList();
		// What compilePalaList reads after the constructor goes into a nested list, which is added
		// only when it is not empty.
		compilePalaList(paraCompilerMode, postfix);
		if (postfix.size() != 0) {
			paraInstructionList.add(postfix);
		}
	}

	private void compileConstructor(CompilerMode mode, InstructionList instructions) throws XPathException {
		LexedSymbol symbol = lexer.getSymbol();
		if (symbol.equals(Symbols.Less_Then)) {
			// compileDirectElement leaves the char position behind the element, and nextSymbol
			// then lexes the symbol that follows.
			instructions.add(compileDirectElement());
			lexer.nextSymbol();
			theTypeStack.push(SequenceType.Element_ONE);
		} else if (symbol.equals(Symbols.DirectCommentConstructorStart)) {
			// A direct comment: the raw text up to '-->' is its content.
			instructions.add(new TextAndCommentConstructorInstruction(readUntil("-->", "comment")));
			lexer.nextSymbol();
			theTypeStack.push(SequenceType.NODE_ONE);
		} else if (symbol.equals(Symbols.DirectPIConstructorStart)) {
			instructions.add(compileDirectPI());
			lexer.nextSymbol();
			theTypeStack.push(SequenceType.NODE_ONE);
		} else if (symbol.isKeyword("element") || symbol.isKeyword("attribute") || symbol.isKeyword("processing-instruction")) {
			lexer.nextSymbol();
			QName name = null;
			String target = null;
			InstructionList nameExpression = null;
			if (lexer.getSymbol().equals(Symbols.Curly_Bracket_Open)) {
				// A computed name '{expr}' is evaluated at run time, and name stays null.
				nameExpression = compileEnclosedExpression(mode);
			} else {
				LexedName lexedName = (LexedName) lexer.getSymbol();
				NamespaceList namespaces = staticContext.getStaticallyKnownNamespaces();
				if (symbol.isKeyword("element")) {
					// Element names take the default element namespace; attribute and PI names
					// take none.
					name = lexedName.makeToQName(namespaces, staticContext.getDefaultElementNamespace(), true, staticContextExceptions);
				} else {
					name = lexedName.makeToQName(namespaces, null, false, staticContextExceptions);
				}
				// For a PI the name as written is the target.
				target = lexedName.getAsName();
				lexer.nextSymbol();
			}
			InstructionList content = compileEnclosedExpression(mode);
			if (symbol.isKeyword("element")) {
				// Uses the static QName when one was read, otherwise the computed name expression.
				instructions.add(name != null ? new ElementConstructorInstruction(name, content)
						: new ElementConstructorInstruction(nameExpression, content));
				theTypeStack.push(SequenceType.Element_ONE);
			} else if (symbol.isKeyword("attribute")) {
				instructions.add(name != null ? new AttributeConstructorInstruction(name, content, false)
						: new AttributeConstructorInstruction(nameExpression, content, false));
				theTypeStack.push(SequenceType.makeSequenceType(AttributeTest.AttributeTest));
			} else {
				instructions.add(new PIConstructorInstruction(nameExpression, target, content));
				theTypeStack.push(SequenceType.NODE_ONE);
			}
		} else {
			lexer.nextSymbol();
			InstructionList content = compileEnclosedExpression(mode);
			// An empty '{}' gives the empty sequence as content.
			if (content == null) {
				content = new InstructionList();
				content.add(new PushInstruction(EmptySequence.EmptySequence));
			}
			if (symbol.isKeyword("text") || symbol.isKeyword("comment")) {
				instructions.add(new TextAndCommentConstructorInstruction(content, symbol.isKeyword("comment")));
				theTypeStack.push(SequenceType.NODE_ZERO_OR_ONE);
			} else if (symbol.isKeyword("document")) {
				instructions.add(new DocumentConstructorInstruction(content));
				theTypeStack.push(SequenceType.DOCUMENT_ONE);
			} else {
				// ordered { ... } and unordered { ... }
				instructions.add(new BlockInstruction(content));
				theTypeStack.push(SequenceType.ANY_SEQUENCE);
			}
		}
	}

	/**
	 * "{" Expr? "}" of a computed constructor, with the lexer on '{'. Leaves the lexer behind the
	 * '}' and returns null for "{}".
	 */
	private InstructionList compileEnclosedExpression(CompilerMode mode) throws XPathException {
		// Consumes the '{'. For '{}' it consumes both braces and returns null, which the element
		// and attribute constructors receive unchanged.
		expectSymbol(Symbols.Curly_Bracket_Open, "'{' expected in constructor.");
		if (lexer.getSymbol().equals(Symbols.Curly_Bracket_Close)) {
			lexer.nextSymbol();
			return null;
		}
		InstructionList content = new InstructionList();
		compileExpression(mode, content);
		theTypeStack.pop();
		expectSymbol(Symbols.Curly_Bracket_Close, "'}' expected in constructor.");
		return content;
	}

	/**
	 * An enclosed expression in direct element content or in an attribute value, with the lexer's
	 * position on '{'. Leaves the position right behind the '}'.
	 */
	private BlockInstruction compileDirectEnclosedExpression() throws XPathException {
		lexer.nextSymbol();
		lexer.nextSymbol();
		InstructionList content = new InstructionList();
		if (lexer.getSymbol().equals(Symbols.Curly_Bracket_Close)) {
			content.add(new PushInstruction(EmptySequence.EmptySequence));
		} else {
			compileExpression(CompilerMode.QUERY_MODE, content);
			theTypeStack.pop();
		}
		reportError(!lexer.getSymbol().equals(Symbols.Curly_Bracket_Close), new XPathException(ExceptionCode.XPST0003,
				"'}' expected to end enclosed expression.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		return new BlockInstruction(content);
	}

	/**
	 * DirElemConstructor, with the lexer's position right behind the '<'. The start tag is read in
	 * the lexer's tag-content mode, attribute values and content char by char. Leaves the position
	 * right behind the element.
	 */
	private ElementConstructorInstruction compileDirectElement() throws XPathException {
		lexer.nextSymbol(false);
		// A braced URI name such as Q{...}x is not accepted as a direct element name.
		reportError(!lexer.getSymbol().isName() || lexer.getSymbol().isBracedURILiteral(), new XPathException(
				ExceptionCode.XPST0003, "Element name expected after '<'.", lexer.getSymbolPos()),
				theConfiguration.getErrorListener());
		LexedName elementName = (LexedName) lexer.getSymbol();
		NamespaceList namespaces = staticContext.getStaticallyKnownNamespaces();
		// Each element gets a namespace level, so its xmlns attributes apply to its own name,
		// attributes and content, and clearLevel removes them afterwards.
		namespaces.newLevel();

		ArrayList<String[]> declaredNamespaces = new ArrayList<String[]>();
		ArrayList<LexedName> attributeNames = new ArrayList<LexedName>();
		ArrayList<InstructionList> attributeValues = new ArrayList<InstructionList>();
		boolean isEmpty = false;
		while (true) {
			lexer.nextSymbol(true, true);
			LexedSymbol symbol = lexer.getSymbol();
			if (symbol.equals(Symbols.Greater_Then)) {
				break;
			}
			// A '/' followed by '>' ends an empty element; the '>' is consumed as a char.
			if (symbol.equals(Symbols.Slash) && lexer.getChar() == '>') {
				lexer.advanceChar();
				isEmpty = true;
				break;
			}
			reportError(!symbol.isName() || symbol.isBracedURILiteral(), new XPathException(ExceptionCode.XPST0003,
					"Attribute name, '>' or '/>' expected in start tag of '" + elementName.getAsName() + "'.",
					lexer.getSymbolPos()), theConfiguration.getErrorListener());
			LexedName attributeName = (LexedName) symbol;
			// Whitespace, the '=' and the value are read char by char, not as symbols.
			skipWhitespaceChars();
			reportError(lexer.getChar() != '=', new XPathException(ExceptionCode.XPST0003,
					"'=' expected after attribute name '" + attributeName.getAsName() + "'.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			lexer.advanceChar();
			skipWhitespaceChars();
			InstructionList value = compileDirectAttributeValue();
			// xmlns and xmlns:p attributes become namespace declarations, not attribute
			// constructors.
			if (attributeName.isKeyword("xmlns") || "xmlns".equals(attributeName.getPrefix())) {
				// Namespace declaration attribute: its value must be a literal.
				StringBuilder uri = new StringBuilder();
				for (int i = 0; i < value.size(); i++) {
					// An enclosed expression in the value is XPST0003.
					reportError(!(value.get(i) instanceof LiteralStringValueInstruction), new XPathException(
							ExceptionCode.XPST0003, "Namespace declaration attribute must have a literal value.",
							lexer.getSymbolPos()), theConfiguration.getErrorListener());
					uri.append(((LiteralStringValueInstruction) value.get(i)).getValue());
				}
				// Doubled braces are undone and character references expanded here, because the
				// URI never passes through AttributeConstructorInstruction.
				String namespace = Lexer.handleCharRef(uri.toString().replace("{{", "{").replace("}}", "}"),
						lexer.getSymbolPos().getLine(), lexer.getSymbolPos().getColumn());
				// For xmlns:p the local part is the prefix. A plain xmlns declares the default
				// namespace, with prefix null.
				String prefix = attributeName.hasPrefix() ? attributeName.getLocalPart() : null;
				try {
					namespaces.declareCheckedNamespace(prefix, namespace);
				} catch (XPathException e) {
					// Declaration errors are passed to reportError.
					reportError(e, theConfiguration.getErrorListener());
				}
				// The node model names the default namespace node by the empty prefix.
				declaredNamespaces.add(new String[] { prefix == null ? "" : prefix, namespace });
			} else {
				attributeNames.add(attributeName);
				attributeValues.add(value);
			}
		}

		// Names are resolved after the whole start tag, so they see its namespace declarations.
		QName name = elementName.makeToQName(namespaces, staticContext.getDefaultElementNamespace(), true,
				staticContextExceptions);
		InstructionList content = new InstructionList();
		// Attributes come first among the content instructions, in source order, and get true as
		// the third argument, where computed attributes get false.
		for (int i = 0; i < attributeNames.size(); i++) {
			content.add(new AttributeConstructorInstruction(
					attributeNames.get(i).makeToQName(namespaces, null, false, staticContextExceptions),
					attributeValues.get(i), true));
		}
		// An element closed with '/>' has only its attributes as content.
		if (!isEmpty) {
			compileDirectElementContent(elementName, content);
		}
		// Drops the element's namespace level before returning, so its declarations do not reach
		// its siblings.
		namespaces.clearLevel();
		// Null rather than an empty array when no namespace was declared.
		return new ElementConstructorInstruction(name,
				declaredNamespaces.isEmpty() ? null : declaredNamespaces.toArray(new String[0][]), content);
	}

	/**
	 * The value of a direct attribute, with the position on its quote. Literal parts are kept as
	 * written (AttributeConstructorInstruction replaces "{{", "}}" and references); a doubled quote
	 * stands for the quote.
	 */
	private InstructionList compileDirectAttributeValue() throws XPathException {
		// The opening quote decides which quote ends the value; the other kind of quote is plain
		// text.
		char quote = lexer.getChar();
		reportError(quote != '"' && quote != '\'', new XPathException(ExceptionCode.XPST0003,
				"Quote expected for attribute value.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		lexer.advanceChar();
		InstructionList value = new InstructionList();
		StringBuilder text = new StringBuilder();
		while (true) {
			char ch = lexer.getChar();
			String next = lexer.peekChars(2);
			// A '\0' char or a '<' inside the value is XPST0003.
			if (ch == '\0' || ch == '<') {
				reportError(new XPathException(ExceptionCode.XPST0003, "Unfinished attribute value.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());
			} else if (ch == quote) {
				lexer.advanceChar();
				// A doubled quote stands for one quote: "a""b" gives the text a"b. A single quote
				// ends the value.
				if (lexer.getChar() != quote) {
					break;
				}
				text.append(quote);
				lexer.advanceChar();
			} else if (next.equals("{{") || next.equals("}}")) {
				text.append(next);
				lexer.advanceChar();
				lexer.advanceChar();
			} else if (ch == '{') {
				// Text collected so far is flushed as a literal before each enclosed expression,
				// so order is kept: 'a{1}b' gives literal a, the block, then literal b.
				if (text.length() != 0) {
					value.add(new LiteralStringValueInstruction(text.toString()));
					text = new StringBuilder();
				}
				value.add(compileDirectEnclosedExpression());
			} else if (ch == '}') {
				reportError(new XPathException(ExceptionCode.XPST0003, "'}' must be written as '}}' in attribute value.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());
			} else {
				text.append(ch);
				lexer.advanceChar();
			}
		}
		if (text.length() != 0) {
			value.add(new LiteralStringValueInstruction(text.toString()));
		}
		return value;
	}

	/**
	 * Element content up to and including the end tag, char by char.
	 */
	private void compileDirectElementContent(LexedName elementName, InstructionList content) throws XPathException {
		StringBuilder text = new StringBuilder();
		while (true) {
			char ch = lexer.getChar();
			// Nine chars of lookahead, the length of '<![CDATA['.
			String next = lexer.peekChars(9);
			if (ch == '\0') {
				reportError(new XPathException(ExceptionCode.XPST0003, "End tag of '" + elementName.getAsName()
						+ "' expected.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
			} else if (next.startsWith("</")) {
				addText(text, content);
				lexer.advanceChar();
				lexer.advanceChar();
				lexer.nextSymbol(false);
				// The end tag has to repeat the start tag's name as written, prefix included; a
				// mismatch is XQST0118.
				reportError(!lexer.getSymbol().isName()
						|| !((LexedName) lexer.getSymbol()).getAsName().equals(elementName.getAsName()),
						new XPathException(ExceptionCode.XQST0118, "End tag of '" + elementName.getAsName()
								+ "' expected.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
				skipWhitespaceChars();
				reportError(lexer.getChar() != '>', new XPathException(ExceptionCode.XPST0003, "'>' expected in end tag.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());
				lexer.advanceChar();
				return;
			} else if (next.startsWith("<!--")) {
				addText(text, content);
				// Skips '<!--'.
				advanceChars(4);
				content.add(new TextAndCommentConstructorInstruction(readUntil("-->", "comment")));
			} else if (next.startsWith("<![CDATA[")) {
				addText(text, content);
				advanceChars(9);
				// CDATA content is kept raw, with no reference expansion.
				content.add(new CDataSectionInstruction(readUntil("]]>", "CDATA section")));
			} else if (next.startsWith("<?")) {
				addText(text, content);
				advanceChars(2);
				content.add(compileDirectPI());
			} else if (ch == '<') {
				// A nested element, which opens and closes its own namespace level.
				addText(text, content);
				lexer.advanceChar();
				content.add(compileDirectElement());
			} else if (next.startsWith("{{") || next.startsWith("}}")) {
				// A doubled brace adds one brace to the text, so '{{' gives '{'.
				text.append(ch);
				advanceChars(2);
			} else if (ch == '{') {
				addText(text, content);
				// The pending text is flushed first, as in attribute values.
				content.add(compileDirectEnclosedExpression());
			} else if (ch == '}') {
				reportError(new XPathException(ExceptionCode.XPST0003, "'}' must be written as '}}' in element content.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());
			} else {
				text.append(ch);
				lexer.advanceChar();
			}
		}
	}

	/**
	 * Adds the text collected so far as literal content. Boundary whitespace is dropped unless
	 * boundary-space is preserve; references are expanded.
	 */
	private void addText(StringBuilder text, InstructionList content) throws XPathException {
		if (text.length() == 0) {
			return;
		}
		// The literal is built first so the whitespace test runs on the raw text.
		LiteralStringValueInstruction literal = new LiteralStringValueInstruction(text.toString());
		text.setLength(0);
		// The test runs before references are expanded, so '&#x20;' written as a reference is kept
		// even when boundary space is stripped.
		if (!preserveBoundarySpace && literal.isPureWhitespace()) {
			return;
		}
		content.add(new LiteralStringValueInstruction(Lexer.handleCharRef(literal.getValue(),
				lexer.getSymbolPos().getLine(), lexer.getSymbolPos().getColumn())));
	}

	/**
	 * DirPIConstructor, with the position behind "<?".
	 */
	private PIConstructorInstruction compileDirectPI() throws XPathException {
		lexer.nextSymbol(false);
		reportError(!lexer.getSymbol().isName(), new XPathException(ExceptionCode.XPST0003,
				"Target name expected in processing instruction.", lexer.getSymbolPos()),
				theConfiguration.getErrorListener());
		// The target is taken as written, and the content starts after the whitespace that follows
		// it.
		String target = ((LexedName) lexer.getSymbol()).getAsName();
		skipWhitespaceChars();
		return new PIConstructorInstruction(target, readUntil("?>", "processing instruction"));
	}

	/**
	 * Reads up to the terminator and returns the text before it.
	 */
	private String readUntil(String terminator, String what) throws XPathException {
		String text = lexer.advanceUntil(terminator);
		// The text read is expected to end with the terminator; if it does not, the construct is
		// unfinished and XPST0003 is reported.
		reportError(!text.endsWith(terminator), new XPathException(ExceptionCode.XPST0003, "Unfinished " + what + ".",
				lexer.getSymbolPos()), theConfiguration.getErrorListener());
		// Cuts off the terminator: for a comment ' hi -->' gives ' hi '.
		return text.substring(0, text.length() - terminator.length());
	}

	private void advanceChars(int count) {
		for (int i = 0; i < count; i++) {
			lexer.advanceChar();
		}
	}

	private void skipWhitespaceChars() {
		char ch = lexer.getChar();
		// Skips only space, tab, newline and carriage return.
		while (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
			lexer.advanceChar();
			ch = lexer.getChar();
		}
	}

	///////////////////////////////
	//
	// Helpers for reading symbols
	//

	private void expectSymbol(Symbols symbol, String message) throws XPathException {
		reportError(!lexer.getSymbol().equals(symbol), new XPathException(ExceptionCode.XPST0003, message,
				lexer.getSymbolPos()), theConfiguration.getErrorListener());
		lexer.nextSymbol();
	}

	private void expectSeparator() throws XPathException {
		expectSymbol(Symbols.Semicolon, "';' expected after declaration.");
	}

	private String readStringLiteral(String what) throws XPathException {
		reportError(!lexer.getSymbol().isLiteral(XS_String.class), new XPathException(ExceptionCode.XPST0003,
				"String literal expected as " + what + ".", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		String result = ((LexedLiteral) lexer.getSymbol()).getValue(true).getStringValue();
		lexer.nextSymbol();
		return result;
	}

	private String readNCName() throws XPathException {
		// An NCName is a name with no prefix that is not a braced URI literal.
		reportError(!lexer.getSymbol().isName() || ((LexedName) lexer.getSymbol()).hasPrefix()
				|| lexer.getSymbol().isBracedURILiteral(), new XPathException(ExceptionCode.XPST0003,
				"NCName expected.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		String result = ((LexedName) lexer.getSymbol()).getLocalPart();
		lexer.nextSymbol();
		return result;
	}

	/**
	 * Reads the name after a '$'.
	 */
	private QName readVarName() throws XPathException {
		reportError(!lexer.getSymbol().isName(), new XPathException(ExceptionCode.XPST0003,
				"Variable name expected after '$'.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		QName result = ((LexedName) lexer.getSymbol()).makeToVarQName(staticContext, staticContextExceptions);
		lexer.nextSymbol();
		return result;
	}

	/**
	 * Reads one of two keywords; true for the first.
	 */
	private boolean readKeyword(String first, String second) throws XPathException {
		// The lexer moves on even when neither keyword matched, after the error is reported.
		boolean isFirst = lexer.getSymbol().isKeyword(first);
		reportError(!isFirst && !lexer.getSymbol().isKeyword(second), new XPathException(ExceptionCode.XPST0003,
				"'" + first + "' or '" + second + "' expected.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
		lexer.nextSymbol();
		return isFirst;
	}

	private void declareNamespace(String prefix, String namespace) throws XPathException {
		try {
			staticContext.getStaticallyKnownNamespaces().declareCheckedNamespace(prefix, namespace);
		} catch (XPathException e) {
			// The error is reported again with the lexer's current position, which the namespace
			// list does not know.
			reportError(new XPathException(e.getExceptionCode(), e.getRawMessage(), lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
		}
	}

	///////////////////////////////////
	//
	//  Auxilliary Instruction classes
	//

	/**
	 * The value of an external variable with a default: the value from the variable provider, or
	 * else the default.
	 */
	static class ExternalVariableInstruction extends Instruction {

		private final QName theName;
		private final InstructionList theDefault;

		ExternalVariableInstruction(QName theName, InstructionList theDefault) {
			this.theName = theName;
			this.theDefault = theDefault;
		}

		@Override
		public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
			// Runs before the variable itself is set, so the lookup reaches the provider.
			XdmSequence value = context.getVariableValue(theName);
			// A null value means the provider has no value, so the default's instructions run in
			// the same context.
			if (value != null) {
				stack.push(value);
			} else {
				theDefault.exec(stack, context);
			}
		}

		@Override
		public void rewrite() {
			theDefault.rewrite();
		}
	}

	/**
	 * Return expression of the FLWOR before a group by: one map per tuple, from the position of a
	 * variable to its value.
	 */
	static class TupleCaptureInstruction extends Instruction {

		private final List<QName> theNames;

		TupleCaptureInstruction(List<QName> theNames) {
			this.theNames = theNames;
		}

		@Override
		public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
			// Slot i holds the value of the i-th name, under the xs:integer key i. For $x and $y
			// this gives the map {0: value of $x, 1: value of $y}.
			XS_AnyAtomicType[] keys = new XS_AnyAtomicType[theNames.size()];
			XdmSequence[] values = new XdmSequence[theNames.size()];
			for (int i = 0; i < theNames.size(); i++) {
				keys[i] = XS_Integer.makeXS_Integer(i);
				values[i] = context.getVariableValue(theNames.get(i));
				// An unset variable is stored as the empty sequence, so every slot is present.
				if (values[i] == null) {
					values[i] = EmptySequence.EmptySequence;
				}
			}
			stack.push(new Map(keys, values));
		}

		@Override
		public void rewrite() {
			// This instruction creates no further operations.
		}
	}

	/**
	 * Runs the FLWOR before a group by and groups its tuple maps by the atomized values at the key
	 * positions. Gives one map per group, in the order the groups first occur: a key position holds
	 * the key, every other position the values of all tuples of the group.
	 */
	static class GroupByInstruction extends Instruction {

		private final FLOWRInstruction theTuples;
		private final List<Integer> theKeys;
		/**
		 * The number of slots in each tuple map, which is the count of captured tuple variables.
		 */
		private final int theSize;

		GroupByInstruction(FLOWRInstruction theTuples, List<Integer> theKeys, int theSize) {
			this.theTuples = theTuples;
			this.theKeys = theKeys;
			this.theSize = theSize;
		}

		@Override
		public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
			ValueStack local = new ValueStack();
			// The inner FLWOR runs on its own stack and leaves one sequence of tuple maps.
			theTuples.exec(local, context);
			ArrayList<XS_AnyAtomicType[]> groupKeys = new ArrayList<XS_AnyAtomicType[]>();
			ArrayList<XdmSequence[]> groupValues = new ArrayList<XdmSequence[]>();
			for (XdmItem item : local.pop()) {
				Map tuple = (Map) item;
				XS_AnyAtomicType[] key = new XS_AnyAtomicType[theKeys.size()];
				for (int k = 0; k < theKeys.size(); k++) {
					// Each key is atomized. Empty gives a null key part, and more than one value
					// is XPTY0004.
					AtomizingIterator values = get(tuple, theKeys.get(k)).atomize();
					if (values.hasNext()) {
						XdmValue value = values.next();
						if (values.hasNext()) {
							throw new XPathException(ExceptionCode.XPTY0004,
									"Grouping key must be empty or a single atomic value.");
						}
						if (value instanceof XS_UntypedAtomic) {
							// Untyped values are turned into strings, so untyped 'a' and the
							// string 'a' land in the same group.
							value = new XS_String(value.getStringValue());
						}
						key[k] = (XS_AnyAtomicType) value;
					}
				}
				// Linear search over the keys seen so far. The first match wins, so groups keep
				// the order in which they first occur.
				int group = 0;
				while (group < groupKeys.size() && !sameKey(groupKeys.get(group), key)) {
					group++;
				}
				if (group == groupKeys.size()) {
					groupKeys.add(key);
					XdmSequence[] values = new XdmSequence[theSize];
					for (int i = 0; i < theSize; i++) {
						// A new group starts with this tuple's values.
						values[i] = get(tuple, i);
					}
					groupValues.add(values);
				} else {
					XdmSequence[] values = groupValues.get(group);
					for (int i = 0; i < theSize; i++) {
						// Otherwise each slot's values are appended in tuple order. Tuples {0:1,
						// 1:'a'} and {0:1, 1:'b'} grouped on slot 0 give slot 1 = ('a','b').
						values[i] = values[i].concat(get(tuple, i));
					}
				}
			}
			ItemList result = new ItemList();
			for (int group = 0; group < groupKeys.size(); group++) {
				XS_AnyAtomicType[] keys = new XS_AnyAtomicType[theSize];
				XdmSequence[] values = groupValues.get(group);
				for (int i = 0; i < theSize; i++) {
					keys[i] = XS_Integer.makeXS_Integer(i);
				}
				for (int k = 0; k < theKeys.size(); k++) {
					XS_AnyAtomicType key = groupKeys.get(group)[k];
					// Key slots are overwritten with the single key value, or with empty for a
					// null key, instead of the concatenation.
					values[theKeys.get(k)] = key == null ? EmptySequence.EmptySequence : key;
				}
				result.add(new Map(keys, values));
			}
			// Pushes one sequence holding one map per group, which the outer FLWOR's for binding
			// iterates over.
			stack.push(XdmSequence.wrap(result));
		}

		private static XdmSequence get(Map tuple, int position) {
			XdmSequence value = tuple.get(XS_Integer.makeXS_Integer(position));
			// A missing position reads as the empty sequence.
			return value == null ? EmptySequence.EmptySequence : value;
		}

		private static boolean sameKey(XS_AnyAtomicType[] first, XS_AnyAtomicType[] second) {
			for (int k = 0; k < first.length; k++) {
				// A null key part, from an empty key, matches only another null part.
				if (first[k] == null || second[k] == null) {
					if (first[k] != second[k]) {
						return false;
					}
				} else if (!Map.isKeyEqual(first[k], second[k])) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void rewrite() {
			theTuples.rewrite();
		}
	}

	/**
	 * The value at a position of the group map bound to a variable.
	 */
	static class TupleValueInstruction extends Instruction {

		private final QName theGroup;
		private final int thePosition;

		TupleValueInstruction(QName theGroup, int thePosition) {
			this.theGroup = theGroup;
			this.thePosition = thePosition;
		}

		@Override
		public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
			// The group variable holds the current group map. first() takes it, and the value at
			// the slot is pushed.
			stack.push(GroupByInstruction.get((Map) context.getVariableValue(theGroup).first(), thePosition));
		}

		@Override
		public void rewrite() {
			// This instruction creates no further operations.
		}
	}
}
