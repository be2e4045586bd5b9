/*
 * Translates XPath and XQuery source into trees of Instruction objects by recursive descent, one
 * method per grammar production, from comma expressions at the top down to literals, variable
 * references and function calls. Every compile method reads the current symbol from the lexer,
 * advances past what it consumes and appends instructions to the InstructionList it is given. In
 * parallel, most of them push the static type of what they compiled onto theTypeStack, and callers
 * pop operand types and push result types. prepareCompilation resets the shared state (static
 * context, error lists, variable and type stacks, predicate depth) and must run before compiling.
 * Syntax errors go through reportError, which notifies the listener and then throws, while
 * name-resolution and static type problems are collected in two lists so compilation can continue.
 */
package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.ConstructorFunction;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XS_AnyAtomicType.ValueComparers;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_NOTATION;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_Numeric.Operations;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.FocusDependedXPathFunction;
import com.dalrovio.morganaxpath.functions.NonRuntimeFunction;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_unordered;
import com.dalrovio.morganaxpath.instructions.And2Instruction;
import com.dalrovio.morganaxpath.instructions.ArithmeticInstruction;
import com.dalrovio.morganaxpath.instructions.BlockInstruction;
import com.dalrovio.morganaxpath.instructions.CastAsInstruction;
import com.dalrovio.morganaxpath.instructions.ConditionalInstruction;
import com.dalrovio.morganaxpath.instructions.ConstructorInstruction;
import com.dalrovio.morganaxpath.instructions.CurlyArrayConstrInstruction;
import com.dalrovio.morganaxpath.instructions.CurriedFunctionCreator;
import com.dalrovio.morganaxpath.instructions.DynamicCurriedFunctionCreator;
import com.dalrovio.morganaxpath.instructions.DynamicFunctionCall;
import com.dalrovio.morganaxpath.instructions.ExceptInstruction;
import com.dalrovio.morganaxpath.instructions.FilterInstruction;
import com.dalrovio.morganaxpath.instructions.ForLetInstruction;
import com.dalrovio.morganaxpath.instructions.FunctionCall;
import com.dalrovio.morganaxpath.instructions.InlineFunctionCreator;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.IntersectInstruction;
import com.dalrovio.morganaxpath.instructions.LookUpInstruction;
import com.dalrovio.morganaxpath.instructions.MapConstrInstruction;
import com.dalrovio.morganaxpath.instructions.MapEntryConstructor;
import com.dalrovio.morganaxpath.instructions.MappingSequence;
import com.dalrovio.morganaxpath.instructions.MatchStepInstruction;
import com.dalrovio.morganaxpath.instructions.NameTestMatrix;
import com.dalrovio.morganaxpath.instructions.NamedFunctionGenerator;
import com.dalrovio.morganaxpath.instructions.NodeCompareInstruction;
import com.dalrovio.morganaxpath.instructions.NodeCompareInstruction.NodeComparers;
import com.dalrovio.morganaxpath.instructions.NodeSelectionStep;
import com.dalrovio.morganaxpath.instructions.Or2Instruction;
import com.dalrovio.morganaxpath.instructions.OtherwiseInstruction;
import com.dalrovio.morganaxpath.instructions.PushInstruction;
import com.dalrovio.morganaxpath.instructions.QuantifiedInstruction;
import com.dalrovio.morganaxpath.instructions.QuantifiedInstruction.Quantifier;
import com.dalrovio.morganaxpath.instructions.SelectSequence;
import com.dalrovio.morganaxpath.instructions.SequenceCompareInstruction;
import com.dalrovio.morganaxpath.instructions.SequenceTypeMatcher;
import com.dalrovio.morganaxpath.instructions.SquareArrayConstrInstruction;
import com.dalrovio.morganaxpath.instructions.TreatInstruction;
import com.dalrovio.morganaxpath.instructions.UnaryArithmeticInstruction;
import com.dalrovio.morganaxpath.instructions.ValueCompareInstruction;
import com.dalrovio.morganaxpath.instructions.statics.StaticInstructions;
import com.dalrovio.morganaxpath.kindtest.AttributeTest;
import com.dalrovio.morganaxpath.kindtest.DocumentNodeTest;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.kindtest.NodeTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.ItemType;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator;
import com.dalrovio.morganaxquery.StaticXQueryContext.OrderingModes;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;
import com.dalrovio.morganaxquery.configuration.ErrorListener;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;
import com.dalrovio.morganaxquery.internal.StaticTypeStack;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;
import com.dalrovio.morganaxquery.internal.VariableStack;
import com.dalrovio.morganaxquery.lexer.LexedLiteral;
import com.dalrovio.morganaxquery.lexer.LexedName;
import com.dalrovio.morganaxquery.lexer.LexedSymbol;
import com.dalrovio.morganaxquery.lexer.Lexer;
import com.dalrovio.morganaxquery.lexer.Symbols;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Subclasses provide compileValueExpression and assign the lexer and sequenceTypeCompiler fields,
 * which this class only reads. They may also override the hooks resolveVariableDeclaration,
 * registerDependance and resolveFunction.
 */
public abstract class CompilerCommons {

	/**
	 * Zero-or-more sequence of any atomic value, used in compileSingleTypeExpression to test
	 * whether a type named after 'cast as' is atomic at all, by checking fulfilledBy against a
	 * single-item type of that class.
	 */
	static final SequenceType AnyAtomicType = SequenceType.makeSequenceType(
			XS_AnyAtomicType.class, OccurrenceIndicator.ZERO_OR_MORE);
	/**
	 * One numeric item; together with NODE_ZERO_OR_ONE and AnUntypedAtomic it decides which
	 * operand types a unary '+' or '-' accepts.
	 */
	static final SequenceType ANumeric = SequenceType.makeSequenceType(XS_Numeric.class);
	/**
	 * One untyped atomic item. It is also pushed as the placeholder result type when a function
	 * name cannot be resolved, so later pops still find an entry.
	 */
	static final SequenceType AnUntypedAtomic = SequenceType.makeSequenceType(XS_UntypedAtomic.class);

	/**
	 * Element and document-node types that compileRelativePathExpression accepts as the left
	 * operand of '/' or '//', besides a plain node and the generic item type.
	 */
	static final SequenceType AnElement = SequenceType.makeSequenceType(ElementTest.ElementTest);
	static final SequenceType ADocumentNode = SequenceType.makeSequenceType(DocumentNodeTest.DocumentNodeTest);

	/**
	 * The mode decides which version checkVersion compares (XQuery version in QUERY_MODE, XPath
	 * version otherwise). It also decides whether node tests become NodeSelectionStep
	 * (XPATH_SELECT_MODE, QUERY_MODE) or MatchStepInstruction (the other two modes), and whether
	 * the configuration's namespace resolver and variable provider are installed (every mode
	 * except QUERY_MODE).
	 */
	public enum CompilerMode {
		QUERY_MODE, XPATH_SELECT_MODE, XPATH_MATCH_MODE, HOST_MODE
	}

	public enum PatternVersions {
		XSLT_2, XSLT_3
	}

	/**
	 * Recreated by every prepareCompilation and null before the first one. Compile methods resolve
	 * names, functions and modules through it and record context-item and focus dependencies in
	 * it.
	 */
	StaticXQueryContext staticContext = null;
	/**
	 * Static types kept in step with the emitted instructions. A typical binary operator compiles
	 * both operands (two pushes), pops both and pushes one result type, so a complete expression
	 * leaves one entry.
	 */
	protected final StaticTypeStack theTypeStack = new StaticTypeStack();
	/**
	 * Scopes for variables in sight. for/let, quantified expressions and inline functions open a
	 * block with newBlock and close it with endBlock, so bindings are visible only inside their
	 * expression.
	 */
	protected final VariableStack variableStack = new VariableStack();
	XQueryConfiguration theConfiguration = null;
	/**
	 * Depth of predicate nesting. While it is above zero, path expressions and context-dependent
	 * function calls do not mark a context-item dependency on the static context. It is
	 * incremented and decremented around each predicate with no finally block, so an exception
	 * inside a predicate leaves it raised until the next prepareCompilation.
	 */
	private int filterCount = 0;

	/**
	 * Namespace substituted for an unresolvable prefix in a 'prefix:*' name test, so that
	 * compilation can continue after the XPST0081 is recorded. In compileSingleTypeExpression,
	 * names in this namespace are treated as untyped atomic.
	 */
	public static final String ERROR_NAMESPACE = "http://www.xml-project.com/xquery-error";

	public static final String MORGANAXPROC_NAMESPACE = "http://www.xml-project.com/morganaxproc";

	/**
	 * Not assigned in this class. getSymbol returns the current symbol, nextSymbol consumes it,
	 * and lookAHead(n) returns the next n symbols without consuming them.
	 */
	protected Lexer lexer;

	/**
	 * Parses SequenceType, SingleType and KindTest syntax from the same lexer, leaving the lexer
	 * positioned after the type.
	 */
	SequenceTypeCompiler sequenceTypeCompiler;

	protected CompilerCommons(XQueryConfiguration paraConfiguration) {
		theConfiguration = paraConfiguration;
	}

	/**
	 * A null argument is ignored, so the configuration from the constructor or an earlier call
	 * stays in force.
	 */
	public void setConfiguration(XQueryConfiguration paraConfiguration) {
		if (paraConfiguration != null)
			theConfiguration = paraConfiguration;
	}

	public XQueryConfiguration getConfiguration() {
		return theConfiguration;
	}

	/**
	 * XPST0081, XPST0008, XPST0017 and similar name-resolution problems are added here instead of
	 * being thrown, so one compilation can gather several of them. Both lists are cleared by
	 * prepareCompilation.
	 */
	protected final ArrayList<XPathException> staticContextExceptions = new ArrayList<XPathException>();
	/**
	 * Static type errors (XPTY0004, XPTY0019, XPST0051 and those added by
	 * ArithmeticInstruction.makeOperator and FunctionCall) are collected here rather than thrown.
	 */
	protected final ArrayList<XPathException> typeCheckingExceptions = new ArrayList<XPathException>();

	/**
	 * Has to run before compiling each expression. It resets every piece of per-compilation state
	 * so that nothing from an earlier expression leaks in. This includes the error lists, the
	 * declared modules of the configuration, the variable and type stacks and filterCount.
	 */
	protected void prepareCompilation(CompilerMode paraCompilerMode) throws XPathException {

		staticContextExceptions.clear();
		typeCheckingExceptions.clear();
		staticContext = new StaticXQueryContext(theConfiguration, paraCompilerMode);

		// Every module declared in the configuration is registered with the fresh static context,
		// so its functions and variables can be resolved by the compile methods.
		for (XQueryModule myModule : getConfiguration().getDeclaredModules()) {
			staticContext.addModule(myModule);
		}

		variableStack.clear();

		// Plain XPath and host modes take namespaces and external variable declarations from the
		// configuration. In QUERY_MODE these come from the query prolog instead.
		if (paraCompilerMode != CompilerMode.QUERY_MODE) {
			staticContext.getStaticallyKnownNamespaces().setNamespaceResolver(
					getConfiguration().getNamespaceResolver());
			variableStack.setVariableDeclarationProvider(getConfiguration().getVariableDeclarationProvider());
		}

		theTypeStack.clear();
		// Reset here because a predicate aborted by an exception would otherwise leave the counter
		// above zero. That would keep suppressing context-item dependency marking in the next
		// compilation.
		filterCount = 0;

		// The resolver's binding for the empty prefix, if there is one, becomes the default
		// element namespace, which unprefixed element name tests then use.
		String myDefaultNamespace = staticContext.getConfiguration().getNamespaceResolver()
				.getNamespaceForPrefix("");
		if (myDefaultNamespace != null)
			staticContext.setDefaultElementNamespace(myDefaultNamespace);
	}

	/**
	 * Empty hook, called by compileVarRef with the name of each variable that resolves
	 * successfully. Subclasses can override it to track which variables an expression uses.
	 */
	protected void registerDependance(String paraVariable) throws XPathException {
	}

	// [22][XQ] Expr ::= ExprSingle ("," ExprSingle)*
	protected final void compileExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {

		// first expression: always exists
		compileSingleExpression(paraCompilerMode, paraInstructionList);

		// Each further ExprSingle after a comma is appended and joined. For "1, 2, 3", 1 and 2 are
		// compiled, their two types are popped and replaced by ANY_SEQUENCE, then 3 is compiled
		// and the pop-two/push-one repeats, leaving exactly one type on the stack.
		while (lexer.getSymbol().equals(Symbols.Comma)) {
			lexer.nextSymbol();
			compileSingleExpression(paraCompilerMode, paraInstructionList);
			theTypeStack.pop();
			theTypeStack.pop();
			paraInstructionList.add(StaticInstructions.JoinInstruction);
			theTypeStack.push(SequenceType.ANY_SEQUENCE);
		}
	}

	// [23][XQ] ExprSingle ::= FLWORExpr | QuantifiedExpr | IfExpr |
	// OrExpr
	protected void compileSingleExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {

		// Keywords open a FLWOR, quantified or if expression only when followed by '$' or '('.
		// Without that check, an element named 'for' or 'if' in a path such as "for/x" would be
		// taken for a keyword.
		LexedSymbol mySymbolAfterNext = lexer.lookAHead(1)[0];

		if (lexer.getSymbol().isKeyword("for") && mySymbolAfterNext.equals(Symbols.Dollar))
			compileForLetExpression(paraCompilerMode, true, paraInstructionList);
		else if (lexer.getSymbol().isKeyword("let") && mySymbolAfterNext.equals(Symbols.Dollar)) {
			// In XPath modes, let needs a configured XPath version above 2.0. XQuery mode accepts
			// it without this check.
			if (paraCompilerMode != CompilerMode.QUERY_MODE
					&& !(theConfiguration.getXPathVersion() > 2.0f))
				reportError(
						new XPathException(ExceptionCode.XPST0003,
								"let-expression not allowed before XPath 3.0", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
			compileForLetExpression(paraCompilerMode, false, paraInstructionList);
		} else if (lexer.getSymbol().isKeyword("some") && mySymbolAfterNext.equals(Symbols.Dollar)) {
			compileQuantifiedExpression(paraCompilerMode, paraInstructionList,
					QuantifiedInstruction.Quantifier.SOME);
		} else if (lexer.getSymbol().isKeyword("every") && mySymbolAfterNext.equals(Symbols.Dollar)) {
			compileQuantifiedExpression(paraCompilerMode, paraInstructionList,
					QuantifiedInstruction.Quantifier.EVERY);
		} else if (lexer.getSymbol().isKeyword("if")
				&& mySymbolAfterNext.equals(Symbols.Bracket_Open)) {
			compileIfExpression(paraCompilerMode, paraInstructionList);
		} else
			compileOrExpression(paraCompilerMode, paraInstructionList);
	}

	// [24][XQ] FLWORExpr ::= InitialClause IntermediateClause* ReturnClause
	private void compileForLetExpression(CompilerMode paraCompilerMode, boolean paraIsForType,
			InstructionList paraInstructionList) throws XPathException {
		// Remove for/let (or ',' of a further binding)
		lexer.nextSymbol();

		// Remove '$'
		lexer.nextSymbol();

		// The variable name is resolved to a QName. makeToVarQName records resolution problems in
		// staticContextExceptions instead of throwing.
		QName myVarName = null;
		if (lexer.getSymbol().isName()) {
			myVarName = ((LexedName) lexer.getSymbol()).makeToVarQName(staticContext,
					staticContextExceptions);
			lexer.nextSymbol();
		} else
			reportError(new XPathException(ExceptionCode.XPST0003,
					"varname expected after '$' in for/let-expression", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

		// A for clause needs 'in' and a let clause needs ':='. Each check only fires for its own
		// kind of clause, and the token is consumed just after.
		reportError(paraIsForType && !lexer.getSymbol().isKeyword("in"), new XPathException(
				ExceptionCode.XPST0003,
				"'in' expected after '$varname' in for-expression", lexer.getSymbolPos()),
				theConfiguration.getErrorListener());

		reportError(!paraIsForType && !lexer.getSymbol().equals(Symbols.SetTo), new XPathException(
				ExceptionCode.XPST0003,
				"':=' expected after '$varname' in let-expression", lexer.getSymbolPos()),
				theConfiguration.getErrorListener());

		lexer.nextSymbol();

		// NOTE: paraCompilerMode == QUERY_MODE, we need ExprSingle to allow
		// 'return' behind expression
		compileSingleExpression(paraCompilerMode, paraInstructionList);

		// A let variable takes the static type popped for its binding expression; a for variable
		// holds one item of it at a time, so that type does not describe it. It is declared in
		// a fresh block before the rest of the clause is compiled, so later bindings and the
		// return expression see it; endBlock below hides it again.
		SequenceType myBindingType = theTypeStack.pop();
		VariableDeclaration myVarDecl = new VariableDeclaration(myVarName,
				paraIsForType ? SequenceType.ANY_SEQUENCE : myBindingType);

		// Holds everything after this binding: either the nested ForLetInstruction for the next
		// comma-separated binding, or the return expression. The ForLetInstruction for this
		// variable owns it.
		InstructionList myEarlierCalcuations = new InstructionList();

		// The variable is declared in its own block after its binding expression has been
		// compiled. This way "let $x := $x + 1" resolves the right-hand $x to an outer
		// declaration.
		variableStack.newBlock();
		variableStack.declare(myVarDecl);

		// NOTE: bei paraCompilerMode == QUERY_MODE Expr is exprSingle or error
		if (lexer.getSymbol().equals(Symbols.Comma)) {
			// A comma starts the next binding, compiled recursively into the body list. "for $a in
			// A, $b in B return R" becomes A followed by ForLet(a, [B, ForLet(b, [R])]), so each
			// binding expression runs inside the scope of the earlier ones.
			compileForLetExpression(paraCompilerMode, paraIsForType, myEarlierCalcuations);
		} else {
			if (!lexer.getSymbol().isKeyword("return"))
				reportError(new XPathException(ExceptionCode.XPST0003,
						"'return' expected after binding in for/let-expression", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

			lexer.nextSymbol();

			// NOTE: bei paraCompilerMode == QUERY_MODE Expr is exprSingle or error
			compileSingleExpression(paraCompilerMode, myEarlierCalcuations);

			// Raise the cardinality to * if type was valid
			if (paraIsForType) {
				// Only the innermost call, the one that compiled 'return', raises the return type
				// to zero-or-more, and only for 'for'. A type reported as invalid is dropped
				// without being replaced.
				SequenceType myResultType = theTypeStack.pop();
				if (myResultType.isValid())
					theTypeStack.push(SequenceType.makeSequenceType(myResultType,
							OccurrenceIndicator.ZERO_OR_MORE));
			}
		}

		variableStack.endBlock();

		// The binding expression was compiled into the caller's list just before this instruction,
		// and the ForLetInstruction that follows carries the variable name and the body.
		paraInstructionList.add(new ForLetInstruction(myVarName, paraIsForType, myEarlierCalcuations));
	}

	// [28][XQ] QuantifiedExpr ::= ("some" | "every") "$" VarName
	// TypeDeclaration? "in" ExprSingle ("," "$" VarName TypeDeclaration? "in"
	// ExprSingle)* "satisfies" ExprSingle
	private void compileQuantifiedExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList, Quantifier paraType) throws XPathException {
		// Parallel lists: position i holds the declaration of the i-th variable and position i of
		// myRandomAccess holds the instructions of its binding sequence.
		ArrayList<VariableDeclaration> myVariableDeclarations = new ArrayList<VariableDeclaration>();
		ArrayList<InstructionList> myRandomAccess = new ArrayList<InstructionList>();
		// One block for all variables, so later bindings and the 'satisfies' condition see every
		// earlier variable. It is closed after the condition has been compiled.
		variableStack.newBlock();

		// Each round starts on 'some', 'every' or ',' and consumes that token and the following
		// '$' before reading the variable name.
		do {
			// Remove 'some', 'every' or ',' and 'dollar-sign'
			lexer.nextSymbol();
			lexer.nextSymbol();
			QName myVarName = null;
			if (lexer.getSymbol().isName()) {
				myVarName = ((LexedName) lexer.getSymbol()).makeToVarQName(staticContext,
						staticContextExceptions);
			} else
				reportError(
						new XPathException(ExceptionCode.XPST0003,
								"varname expected after '$' in quantified expression",
								lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
			lexer.nextSymbol();

			SequenceType myReqType = null;
			if (lexer.getSymbol().isKeyword("as")) {
				// A type declaration with 'as' is only accepted in QUERY_MODE. In XPath modes it
				// causes an XPST0003.
				reportError(paraCompilerMode != CompilerMode.QUERY_MODE, new XPathException(
						ExceptionCode.XPST0003,
						"TypeDeclaration with 'as' not allowed in quantified expression in XPath",
						lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

				lexer.nextSymbol();
				myReqType = this.sequenceTypeCompiler.compileSequenceType(lexer);
				// [TODO] Type Checking inside Quantified Expression
				staticContext
						.getConfiguration()
						.getErrorListener()
						.message(
								this.getClass().getName()
										+ "-compileQuantifiedExpression: Warning: Type checking in quantified xquery expression not implemeted yet.");
			}

			reportError(!lexer.getSymbol().isKeyword("in"), new XPathException(
					ExceptionCode.XPST0003,
					"'in' expected after '$varname' in quantified expression", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

			lexer.nextSymbol();

			// binding sequence of the variable
			InstructionList myQuantifierInstructions = new InstructionList();
			// Each binding sequence is compiled into its own list, because QuantifiedInstruction
			// evaluates them separately rather than as part of the surrounding stream.
			compileSingleExpression(paraCompilerMode, myQuantifierInstructions);

			VariableDeclaration myNewVarDecl = null;
			// Without an 'as' type the variable takes the binding expression's static type, popped
			// here. With one, the declared type is used for the declaration.
			if (myReqType == null) {
				myNewVarDecl = new VariableDeclaration(myVarName, theTypeStack.pop());
			} else {
				myNewVarDecl = new VariableDeclaration(myVarName, myReqType);
			}

			myVariableDeclarations.add(myNewVarDecl);
			myRandomAccess.add(myQuantifierInstructions);

			// Declared only after its binding was compiled, so a binding expression sees only the
			// variables declared before it.
			variableStack.declare(myNewVarDecl);
		} while (lexer.getSymbol().equals(Symbols.Comma));

		reportError(!lexer.getSymbol().isKeyword("satisfies"), new XPathException(
				ExceptionCode.XPST0003,
				"'satifies' expected after 'in'-bindings in quantified-expression",
				lexer.getSymbolPos()),
				theConfiguration.getErrorListener());

		lexer.nextSymbol();

		InstructionList myTestCondition = new InstructionList();
		compileSingleExpression(paraCompilerMode, myTestCondition);

		variableStack.endBlock();

		// A quantified expression always yields a single boolean, whatever the types of the
		// bindings and the condition.
		theTypeStack.push(SequenceType.BOOLEAN_ONE);
		paraInstructionList.add(new QuantifiedInstruction(paraType, myVariableDeclarations,
				myRandomAccess, myTestCondition));
	}

	// [29][XQ] IfExpr ::= "if" "(" Expr ")" "then" ExprSingle "else" ExprSingle
	private void compileIfExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionsStream) throws XPathException {
		// remove 'if' and '('
		lexer.nextSymbol();
		// Both 'if' and '(' are consumed. The lookahead in compileSingleExpression has already
		// ensured that '(' follows.
		lexer.nextSymbol();

		// The test is a full Expr (commas allowed) and is emitted straight into the enclosing
		// list, ahead of the ConditionalInstruction. The two branches get lists of their own.
		compileExpression(paraCompilerMode, paraInstructionsStream);
		reportError(!lexer.getSymbol().equals(Symbols.Bracket_Close), new XPathException(
				ExceptionCode.XPST0003, "')' expected after test-expression in 'if'",
				lexer.getSymbolPos()),
				theConfiguration.getErrorListener());
		lexer.nextSymbol();

		reportError(!lexer.getSymbol().isKeyword("then"), new XPathException(ExceptionCode.XPST0003,
				"'then' expected after test-expression in 'if'", lexer.getSymbolPos()),
				theConfiguration.getErrorListener());

		lexer.nextSymbol();
		InstructionList myThenPart = new InstructionList();

		// NOTE: paraCompilerMode == QUERY_MODE, we need ExprSingle to allow
		// 'return' behind expression
		compileSingleExpression(paraCompilerMode, myThenPart);
		reportError(!lexer.getSymbol().isKeyword("else"), new XPathException(ExceptionCode.XPST0003,
				"'else' expected after then-expression in 'if'", lexer.getSymbolPos()),
				theConfiguration.getErrorListener());
		lexer.nextSymbol();

		InstructionList myElsePart = new InstructionList();

		// NOTE: paraCompilerMode == QUERY_MODE, we need ExprSingle to allow
		// 'return' behind expression
		compileSingleExpression(paraCompilerMode, myElsePart);

		paraInstructionsStream.add(new ConditionalInstruction(myThenPart, myElsePart));

		// [TODO] Find a better solution?!
		// Remove types of test, then and else part
		theTypeStack.pop();
		theTypeStack.pop();
		theTypeStack.pop();
		// The result is typed as ANY_SEQUENCE instead of a combination of the two branch types.
		theTypeStack.push(SequenceType.ANY_SEQUENCE);
	}

	// [30][XQ] OrExpr ::= AndExpr ( "or" AndExpr )*
	private void compileOrExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// The left operand goes into its own list because, if 'or' follows, it becomes an operand
		// of Or2Instruction rather than part of the outer stream.
		InstructionList myLeftArgument = new InstructionList();

		compileAndExpression(paraCompilerMode, myLeftArgument);

		if (lexer.getSymbol().isKeyword("or")) {
			// With compatibility mode on, 'or' is reported as not implemented, which throws.
			if (theConfiguration.getCompatibilityMode())
				reportError(
						new XPathException(ExceptionCode.XPATH_NOT_IMPLEMENTED, "or in compatibility mode",
								lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
			else {
				lexer.nextSymbol();
				InstructionList myRightArgument = new InstructionList();
				// The right side is compiled by recursion, so "a or b or c" becomes Or2(a, Or2(b,
				// c)) and the right operand's own type has already collapsed to a single entry.
				compileOrExpression(paraCompilerMode, myRightArgument);

				// Both operand types are discarded and a single boolean replaces them.
				theTypeStack.pop();
				theTypeStack.pop();
				paraInstructionList.add(new Or2Instruction(myLeftArgument, myRightArgument));
				theTypeStack.push(SequenceType.BOOLEAN_ONE);
			}
		} else
			paraInstructionList.add(myLeftArgument);
	}

	// [31][XQ] AndExpr ::= ComparisonExpr ( "and" ComparisonExpr )*
	private void compileAndExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Same scheme as compileOrExpression: "a and b and c" compiles to And2(a, And2(b, c)), and
		// without 'and' the left list is appended unchanged.
		InstructionList myLeftArgument = new InstructionList();

		compileComparisonExpression(paraCompilerMode, myLeftArgument);

		if (lexer.getSymbol().isKeyword("and")) {
			if (theConfiguration.getCompatibilityMode())
				reportError(new XPathException(ExceptionCode.XPATH_NOT_IMPLEMENTED,
						"and in compatibility mode", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
			else {
				lexer.nextSymbol();
				InstructionList myRightArgument = new InstructionList();
				compileAndExpression(paraCompilerMode, myRightArgument);

				theTypeStack.pop();
				theTypeStack.pop();
				paraInstructionList.add(new And2Instruction(myLeftArgument, myRightArgument));
				theTypeStack.push(SequenceType.BOOLEAN_ONE);
			}
		} else
			paraInstructionList.add(myLeftArgument);
	}

	private void compileStringConcatExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {

		// Operands of '||' are range expressions. "a || b || c" compiles left to right into a, b,
		// Concatenator, c, Concatenator, and each concatenation replaces two types with one string
		// type.
		compileRangeExpression(paraCompilerMode, paraInstructionList);

		while (lexer.getSymbol().equals(Symbols.StringConcatenator)) {
			// Throws directly, without the error listener, when XQuery mode is below 3.0 or the
			// XPath version is below 3.0. The XPath version is tested in every mode, including
			// query mode.
			if ((paraCompilerMode == CompilerMode.QUERY_MODE && theConfiguration.getXQueryVersion() < 3.0f)
					|| theConfiguration.getXPathVersion() < 3.0f)
				throw new XPathException(ExceptionCode.XPST0003,
						"String concat operator not available before XPath/XQuery 3.0.");

			lexer.nextSymbol();

			compileRangeExpression(paraCompilerMode, paraInstructionList);
			theTypeStack.pop(2);
			paraInstructionList.add(StaticInstructions.ConcatenatorInstruction);
			theTypeStack.push(SequenceType.STRING_ONE);
		}
	}

	// [32][XQ] ComparisonExpr ::= RangeExpr (( ValueComp | GeneralComp |
	// NodeComp) RangeExpr )?
	private void compileComparisonExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Only one comparison is parsed. In "a = b = c" the second '=' is left unconsumed and
		// reported later by a caller as an unexpected symbol.
		compileStringConcatExpression(paraCompilerMode, paraInstructionList);

		LexedSymbol mySymbol = lexer.getSymbol();
		if (mySymbol.isComparer()) {
			lexer.nextSymbol();
			compileStringConcatExpression(paraCompilerMode, paraInstructionList);

			// Value comparisons check the static types of both operands (popped together as a
			// pair) and may report through the message listener. General and node comparisons just
			// drop both types.
			Instruction myProto = makeComparer(mySymbol);
			if (myProto instanceof ValueCompareInstruction) {
				((ValueCompareInstruction) myProto).checkStaticTypes(theTypeStack.pop(2),
						theConfiguration.getMessageListener());
			} else {
				theTypeStack.pop(2);
			}
			paraInstructionList.add(myProto);
			// Typed as an optional boolean, since a value comparison with an empty operand gives
			// the empty sequence.
			theTypeStack.push(SequenceType.BOOLEAN_ZERO_OR_ONE);
		}
	}

	/**
	 * Maps the operator token to a comparison instruction. Keywords eq/ne/lt/le/gt/ge give value
	 * comparisons, symbols =, !=, <, <=, >, >= give general comparisons, and 'is', '<<' and '>>'
	 * give node comparisons. Any other name that isComparer accepted, or an unmatched symbol,
	 * throws INTERNAL_ERROR.
	 */
	private Instruction makeComparer(LexedSymbol paraSymbol) throws XPathException {
		// Value Comparisons (XPath Expressions; XP)
		if (paraSymbol.isKeyword("eq"))
			return new ValueCompareInstruction(ValueComparers.EQ);
		else if (paraSymbol.isKeyword("ne"))
			return new ValueCompareInstruction(ValueComparers.NE);
		else if (paraSymbol.isKeyword("lt"))
			return new ValueCompareInstruction(ValueComparers.LT);
		else if (paraSymbol.isKeyword("le"))
			return new ValueCompareInstruction(ValueComparers.LE);
		else if (paraSymbol.isKeyword("gt"))
			return new ValueCompareInstruction(ValueComparers.GT);
		else if (paraSymbol.isKeyword("ge"))
			return new ValueCompareInstruction(ValueComparers.GE);

		// NodeComp
		else if (paraSymbol.isKeyword("is"))
			return new NodeCompareInstruction(NodeComparers.EQUAL);
		else if (paraSymbol.isName())
			throw new XPathException(ExceptionCode.INTERNAL_ERROR,
					"Unknown comparer '" + ((LexedName) paraSymbol).getAsName());

		// General Comparisons
		else if (paraSymbol.equals(Symbols.Equals))
			return new SequenceCompareInstruction(ValueComparers.EQ);
		else if (paraSymbol.equals(Symbols.Not_Equal))
			return new SequenceCompareInstruction(ValueComparers.NE);
		else if (paraSymbol.equals(Symbols.Less_Then))
			return new SequenceCompareInstruction(ValueComparers.LT);
		else if (paraSymbol.equals(Symbols.Less_Equal))
			return new SequenceCompareInstruction(ValueComparers.LE);
		else if (paraSymbol.equals(Symbols.Greater_Then))
			return new SequenceCompareInstruction(ValueComparers.GT);
		else if (paraSymbol.equals(Symbols.Greater_Equal))
			return new SequenceCompareInstruction(ValueComparers.GE);

		// NodeComp II
		else if (paraSymbol.equals(Symbols.Precedes)) {
			return new NodeCompareInstruction(NodeComparers.PRECEDES);
		} else if (paraSymbol.equals(Symbols.Follows)) {
			return new NodeCompareInstruction(NodeComparers.FOLLOWS);
		} else
			throw new XPathException(ExceptionCode.INTERNAL_ERROR,
					"Unknown comparer '" + paraSymbol.getSymbol().toString() + "'");
	}

	// [34][XQ] RangeExpr ::= AdditiveExpr ( "to" AdditiveExpr )?
	private void compileRangeExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Both bounds of 'to' are additive expressions, and at most one 'to' is parsed.
		compileAdditiveExpression(paraCompilerMode, paraInstructionList);

		if (lexer.getSymbol().isKeyword("to")) {
			lexer.nextSymbol();
			compileAdditiveExpression(paraCompilerMode, paraInstructionList);

			// Popped in reverse order of pushing: the high bound was compiled last, so it is on
			// top.
			SequenceType myHighOperand = theTypeStack.pop();
			SequenceType myLowOperand = theTypeStack.pop();

			// An operand statically known to be the empty sequence is rejected with XPST0005
			// before the type check runs.
			reportError(myLowOperand == SequenceType.EMPTY_SEQUENCE, new XPathException(
					ExceptionCode.XPST0005,
					"Empty sequence not allowed as low border of range expression",
					lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			// Bounds must be statically able to be an integer. checkRangeConstant says which types
			// pass.
			reportError(!checkRangeConstant(myLowOperand), new XPathException(
					ExceptionCode.XPTY0004,
					"xs:integer? expected for low border in range-expression", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

			reportError(myHighOperand == SequenceType.EMPTY_SEQUENCE, new XPathException(
					ExceptionCode.XPST0005,
					"Empty sequence not allowed as high border of range expression",
					lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			reportError(!checkRangeConstant(myHighOperand), new XPathException(
					ExceptionCode.XPTY0004,
					"xs:integer? expected for high border in range-expression", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

			// RangeInstruction consumes the two bound values emitted before it, and the result
			// type is a sequence of integers.
			paraInstructionList.add(StaticInstructions.RangeInstruction);
			theTypeStack.push(SequenceType.INTEGER_ZERO_OR_MORE);
		}
	}

	/**
	 * Accepts an atomic type whose class is integer, numeric, any-atomic or untyped-atomic, since
	 * a value of those may be or become an integer. It also accepts any kind test or the generic
	 * item type, whose values are only known at run time. An operand typed as XS_String therefore
	 * fails.
	 */
	private boolean checkRangeConstant(SequenceType paraType) throws XPathException {
		ItemType myType = paraType.getItemType();
		if (myType instanceof AtomicType) {
			Class<? extends XS_AnyType> myClass = ((AtomicType) myType).getAtomicType();

			return myClass == XS_Integer.class || myClass == XS_Numeric.class
					|| myClass == XS_AnyAtomicType.class || myClass == XS_UntypedAtomic.class;
		} else
			return myType instanceof KindTest || myType instanceof AnItem;
	}

	// [35][XQ] AdditiveExpr ::= MultiplicativeExpr ( ("+" |"-")
	// MultiplicativeExpr )*
	private void compileAdditiveExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Left-associative: "a - b + c" compiles to a, b, Sub, c, Add.
		compileMultiplicativeExpression(paraCompilerMode, paraInstructionList);

		LexedSymbol mySymbol = lexer.getSymbol();

		while (mySymbol.equals(Symbols.Plus) || mySymbol.equals(Symbols.Minus)) {

			Operations myOperation = null;
			if (mySymbol.equals(Symbols.Plus))
				myOperation = Operations.Add;
			else
				myOperation = Operations.Sub;

			lexer.nextSymbol();
			compileMultiplicativeExpression(paraCompilerMode, paraInstructionList);

			// makeOperator checks the two popped operand types. When it returns null, no
			// instruction is added and no result type is pushed; its problems are expected in
			// typeCheckingExceptions.
			ArithmeticInstruction myInstruction = ArithmeticInstruction.makeOperator(myOperation,
					theTypeStack.pop(2), typeCheckingExceptions);
			if (myInstruction != null) {
				paraInstructionList.add(myInstruction);
				theTypeStack.push(myInstruction.getResultType());
			}

			mySymbol = lexer.getSymbol();
		}

	}

	// [36][XQ] MultiplicativeExpr ::= UnionExpr (("*" | "div" | "idiv" |
	// "mod") UnionExpr )*
	private void compileMultiplicativeExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// From XPath 4.0 on, an 'otherwise' level sits between multiplicative and union
		// expressions. Below 4.0 the operands are union expressions directly.
		if (theConfiguration.getXPathVersion() < 4.0f)
			compileUnionExpression(paraCompilerMode, paraInstructionList);
		else
			compileOtherwiseExpression(paraCompilerMode, paraInstructionList);

		LexedSymbol mySymbol = lexer.getSymbol();

		while ((mySymbol.equals(Symbols.Asterics) || mySymbol.isKeyword("div")
				|| mySymbol.isKeyword("idiv") || mySymbol.isKeyword("mod"))) {

			Operations myOperation = null;
			if (mySymbol.equals(Symbols.Asterics))
				myOperation = Operations.Times;
			else {
				// throw an error if there are no whitespaces around operation
				reportError(lexer.hasDigitLeft(mySymbol),
						new XPathException(ExceptionCode.XPST0003,
								"Whitespace expected around operation name", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

				if (mySymbol.isKeyword("div"))
					myOperation = Operations.Div;
				else if (mySymbol.isKeyword("idiv"))
					myOperation = Operations.iDiv;
				else
					myOperation = Operations.Mod;
			}

			lexer.nextSymbol();
			if (theConfiguration.getXPathVersion() < 4.0f)
				compileUnionExpression(paraCompilerMode, paraInstructionList);
			else
				compileOtherwiseExpression(paraCompilerMode, paraInstructionList);

			// Same as the additive loop: on a null result from makeOperator, neither an
			// instruction nor a type is added.
			ArithmeticInstruction myInstruction = ArithmeticInstruction.makeOperator(myOperation,
					theTypeStack.pop(2), typeCheckingExceptions);
			if (myInstruction != null) {
				paraInstructionList.add(myInstruction);
				theTypeStack.push(myInstruction.getResultType());
			}

			mySymbol = lexer.getSymbol();
		}
	}

	// OtherwiseExpr ::= UnionExpr (otherwise UnionExpr)*
	private void compileOtherwiseExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// The left operand gets its own list because with 'otherwise' it becomes the first operand
		// of OtherwiseInstruction.
		InstructionList myLeftExpression = new InstructionList();

		compileUnionExpression(paraCompilerMode, myLeftExpression);

		if (!lexer.getSymbol().isKeyword("otherwise")) {
			paraInstructionList.add(myLeftExpression);
		} else {
			do {
				lexer.nextSymbol();

				InstructionList myRightExpression = new InstructionList();
				// The recursive call consumes every further 'otherwise', so "a otherwise b
				// otherwise c" becomes Otherwise(a, Otherwise(b, c)). The do-while then normally
				// ends after one pass.
				compileOtherwiseExpression(paraCompilerMode, myRightExpression);

				paraInstructionList.add(new OtherwiseInstruction(myLeftExpression, myRightExpression));
				// The result is typed as ANY_SEQUENCE. The operand types pushed by the compiled
				// operands are not popped here.
				theTypeStack.push(SequenceType.ANY_SEQUENCE);
			} while (lexer.getSymbol().isKeyword("otherwise"));
		}
	}

	// [37][XQ] UnionExpr ::= IntersectExceptExpr ( ("union" | "|")
	// IntersectExceptExpr )*
	private void compileUnionExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Operands are appended to the stream in order, each followed by a UnionInstruction: "a |
		// b | c" gives a, b, Union, c, Union. The type stack is not adjusted here.
		compileIntersectExceptExpression(paraCompilerMode, paraInstructionList);

		LexedSymbol mySymbol = lexer.getSymbol();

		while ((mySymbol.equals(Symbols.Pipe) || mySymbol.isKeyword("union"))) {
			lexer.nextSymbol();
			compileIntersectExceptExpression(paraCompilerMode, paraInstructionList);

			paraInstructionList.add(StaticInstructions.UnionInstruction);
			mySymbol = lexer.getSymbol();
		}
	}

	// [38][XQ] IntersectExceptExpr ::= InstanceofExpr ( ("intersect" |
	// "except") InstanceofExpr )*
	private void compileIntersectExceptExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Intersect and except operands each get their own list, because the instructions hold
		// their operands instead of reading them from the stream.
		InstructionList myLeftExpression = new InstructionList();
		compileInstanceOfExpression(paraCompilerMode, myLeftExpression);

		LexedSymbol mySymbol = lexer.getSymbol();

		// Left-associative: "a intersect b except c" becomes Except(Intersect(a, b), c).
		while (mySymbol.isKeyword("intersect") || mySymbol.isKeyword("except")) {
			InstructionList myRight = new InstructionList();
			lexer.nextSymbol();
			compileInstanceOfExpression(paraCompilerMode, myRight);
			InstructionList myCombined = new InstructionList();
			if (mySymbol.isKeyword("intersect"))
				myCombined.add(new IntersectInstruction(myLeftExpression, myRight));
			else
				myCombined.add(new ExceptInstruction(myLeftExpression, myRight));
			myLeftExpression = myCombined;
			mySymbol = lexer.getSymbol();
		}
		// Without intersect/except this is just the single operand list.
		paraInstructionList.add(myLeftExpression);
	}

	// [39][XQ] InstanceofExpr ::= TreatExpr ( "instance of" SequenceType)?
	private void compileInstanceOfExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		compileTreatExpression(paraCompilerMode, paraInstructionList);

		// 'instance' must be followed by 'of'. The SequenceTypeMatcher is appended after the
		// operand's instructions and tests the value they produce.
		if (lexer.getSymbol().isKeyword("instance")) {
			lexer.nextSymbol();
			reportError(!lexer.getSymbol().isKeyword("of"), new XPathException(ExceptionCode.XPST0003,
					"of expected", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			lexer.nextSymbol();

			paraInstructionList.add(SequenceTypeMatcher.makeSequenceTypeMatcher(this.sequenceTypeCompiler
					.compileSequenceType(lexer)));
		}
	}

	// [40][XQ] TreatExpr ::= CastableExpr ( "treat as" SequenceType )?
	private void compileTreatExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		compileCastableExpression(paraCompilerMode, paraInstructionList);

		if (lexer.getSymbol().isKeyword("treat")) {
			lexer.nextSymbol();
			reportError(!lexer.getSymbol().isKeyword("as"), new XPathException(ExceptionCode.XPST0003,
					"as expected", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
			lexer.nextSymbol();

			// The declared type replaces the operand's type on the stack, and TreatInstruction is
			// appended after the operand.
			SequenceType myNewType = this.sequenceTypeCompiler.compileSequenceType(lexer);
			paraInstructionList.add(new TreatInstruction(myNewType));
			theTypeStack.pop();
			theTypeStack.push(myNewType);
		}
	}

	// [41][XQ] CastableExpr ::= CastExpr ( "castable as" SingleType )?
	private void compileCastableExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// The operand is a cast expression, so "x cast as T castable as U" parses the cast first.
		compileCastExpression(paraCompilerMode, paraInstructionList);

		if (lexer.getSymbol().isKeyword("castable")) {
			lexer.nextSymbol();

			if (!lexer.getSymbol().isKeyword("as")) {
				reportError(
						new XPathException(ExceptionCode.XPST0003, "as expected", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
				return;
			} else {
				// The current symbol is 'as'. compileSingleTypeExpression consumes it, reads the
				// type name and an optional '?'.
				SequenceType myReqType = compileSingleTypeExpression();

				// [TODO] CompilerException besser wie im alten Projekt
				boolean myThrowPreliminaryError = false;

				// Ausnahme in XPath 2.0 fuer QName-Konstruktoren!
				if (theConfiguration.getXPathVersion() <= 2.0f
						&& (myReqType.isAtomicType(XS_QName.class) || myReqType
								.isAtomicType(XS_NOTATION.class))) {
					Instruction myPrevious = paraInstructionList.get(paraInstructionList.size() - 1);
					if (myPrevious instanceof PushInstruction && ((PushInstruction) myPrevious).pushesStringVar())
						myThrowPreliminaryError = true;
				}

				theTypeStack.pop();

				if (myThrowPreliminaryError) {
					paraInstructionList.remove(paraInstructionList.size() - 1);
					paraInstructionList.add(new PushInstruction(XS_Boolean.FALSE));
				} else {
					// Rebuilt from the atomic class and occurrence indicator of the single type.
					// The castable form passes true to CastAsInstruction where the cast form
					// passes false.
					SequenceType myRealType = SequenceType.makeSequenceType(
							((AtomicType) myReqType.getItemType()).getAtomicType(),
							myReqType.getOccurenceIndicator());
					paraInstructionList.add(new CastAsInstruction(myRealType, true, null));
				}
				theTypeStack.push(SequenceType.BOOLEAN_ONE);
			}
		}
	}

	// [42][XQ] CastExpr ::= UnaryExpr ( "cast as" SingleType)?
	private void compileCastExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// The operand is an arrow expression, so "a => f() cast as T" casts the result of the
		// arrow chain.
		compileArrowExpression(paraCompilerMode, paraInstructionList);

		if (lexer.getSymbol().isKeyword("cast")) {
			lexer.nextSymbol();

			if (!lexer.getSymbol().isKeyword("as")) {
				reportError(
						new XPathException(ExceptionCode.XPST0003, "as expected", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
				return;
			} else {
				SequenceType myCastType = compileSingleTypeExpression();
				// A non-atomic target, such as a local union type, is only accepted from XPath 4.0
				// on. For older versions it is treated as an internal error.
				if (!(myCastType.getItemType() instanceof AtomicType)
						&& staticContext.getConfiguration().getXPathVersion() < 4.0f)
					throw new XPathException(ExceptionCode.INTERNAL_ERROR,
							"AtomicType expected as result of compileSingleTypeExpression in compileCastExpression");
				XPathException myLiteralCastError = null;
				if (myCastType.getItemType() instanceof AtomicType) {
					Class<? extends XS_AnyType> myAtomicClass = ((AtomicType) myCastType.getItemType()).getAtomicType();

					// In XPath 2.0 and below, a cast to QName or NOTATION whose operand comes from
					// a string-variable push gets an XPTY0004. It is handed to the
					// CastAsInstruction instead of being reported now.
					if ((myAtomicClass == XS_QName.class || myAtomicClass == XS_NOTATION.class)
							&& theConfiguration.getXPathVersion() <= 2.0f) {
						Instruction myPrevious = paraInstructionList.get(paraInstructionList.size() - 1);
						// A QName cannot be made from a variable
						if (myPrevious instanceof PushInstruction &&
							((PushInstruction) myPrevious).pushesStringVar())
							myLiteralCastError = new XPathException(ExceptionCode.XPTY0004,
								"Cannot make a QName from a variable");
					}
				}

				// The operand's type is replaced by the cast target type, including its '?' if one
				// was given.
				theTypeStack.pop();

				paraInstructionList.add(new CastAsInstruction(myCastType, false, myLiteralCastError));
				theTypeStack.push(myCastType);
			}
		}
	}

	// [XQ] ArrowExpr := UnaryExpr ("=>" ArrowFunctionSpecifier ( "(" Argument
	// ("," Argument)* ")" )? )*

	// LEFT RECURSIVE PRODUCTION:
	// [XQ] ArrowExpr := UnaryExpr| ArrowExpr ("=>" ArrowFunctionSpecifier ( "("
	// Argument ("," Argument)* ")" )? )
	private void compileArrowExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// The input is compiled into its own list so it can be placed where the called function
		// expects its first argument.
		InstructionList myInput = new InstructionList();

		compileUnaryExpression(paraCompilerMode, myInput);

		// RULE: ArrowExpr:= UnaryExpr
		if (!lexer.getSymbol().equals(Symbols.ArrowOperator)) {
			paraInstructionList.add(myInput);
		}

		// RULE: ArrowExpr:= ArrowExpr ("=>" ArrowFunctionSpecifier ( "("
		// Argument ("," Argument)* ")" )? )*
		else {
			// Throws directly when the active language version is below 3.1.
			if (!checkVersion(paraCompilerMode, 3.1f, 3.1f))
				throw new XPathException(ExceptionCode.XPST0003,
						"Arrow operator not available before XPath/XQuery 3.1");

			do {
				lexer.nextSymbol();
				LexedSymbol mySymbol = lexer.getSymbol();
				// A name after '=>' is a static function call, handled by
				// compileArrowFunctionCall, which emits the input ahead of the other arguments.
				// myInput is then cleared so later arrows in the chain work on the result already
				// in the stream.
				if (mySymbol.isName()) {
					compileArrowFunctionCall(paraInstructionList, myInput, paraCompilerMode);
					myInput = null;
				} else {
					// VarRef:
					if (mySymbol.equals(Symbols.Dollar))
						compileVarRef(paraCompilerMode, paraInstructionList);
					// ParenthesizedExpr:
					else if (mySymbol.equals(Symbols.Bracket_Open)) {
						lexer.nextSymbol();
						if (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {
							InstructionList myParenthesizedInstructions = new InstructionList();
							compileExpression(paraCompilerMode, myParenthesizedInstructions);
							paraInstructionList.add(new BlockInstruction(myParenthesizedInstructions));

							reportError(!lexer.getSymbol().equals(Symbols.Bracket_Close),
									new XPathException(ExceptionCode.XPST0003, "')' expected",
											lexer.getSymbolPos()),
									theConfiguration.getErrorListener());

							lexer.nextSymbol();
						} else {
							// "()" names no function but still pushes the empty sequence and its
							// type, so the stack stays balanced.
							paraInstructionList.add(new PushInstruction(EmptySequence.EmptySequence));
							lexer.nextSymbol();
							theTypeStack.push(SequenceType.EMPTY_SEQUENCE);
						}
					} else
						reportError(new XPathException(ExceptionCode.XPST0003,
								"Either EQName, VarRef, ParenthesizedExpr expected.", lexer.getSymbolPos()),
								theConfiguration.getErrorListener());

					// Check Bracket "("
					reportError(!lexer.getSymbol().equals(Symbols.Bracket_Open), new XPathException(
							ExceptionCode.XPST0003,
							"'(' expected", lexer.getSymbolPos()),
							theConfiguration.getErrorListener());

					InstructionList myDynamicExpressions = new InstructionList();
					// push myInput if not used for function name
					if (myInput != null) {
						myDynamicExpressions.add(new BlockInstruction(myInput));
						myInput = null;
					}

					ArrayList<SequenceType> myArgumentTypes = new ArrayList<SequenceType>();
					myArgumentTypes.add(theTypeStack.pop());
					// If ')' directly follows '(', only '(' is consumed, so the ')' check below
					// passes for an empty argument list. Otherwise each round of the loop consumes
					// '(' or ',' before compiling one argument.
					if (lexer.lookAHead(1)[0].equals(Symbols.Bracket_Close))
						lexer.nextSymbol();

					else
						do {
							lexer.nextSymbol();

							InstructionList mySingeArgument = new InstructionList();

							compileSingleExpression(paraCompilerMode, mySingeArgument);
							myDynamicExpressions.add(new BlockInstruction(mySingeArgument));

							myArgumentTypes.add(theTypeStack.pop());
						} while (lexer.getSymbol().equals(Symbols.Comma));

					if (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {
						reportError(new XPathException(ExceptionCode.XPST0003,
								"')' expected after function call.", lexer.getSymbolPos()),
								theConfiguration.getErrorListener());
					}
					// Every argument was wrapped in its own BlockInstruction, so
					// DynamicFunctionCall sees one entry per argument.
					paraInstructionList.add(new DynamicFunctionCall(myDynamicExpressions));
					lexer.nextSymbol();
				}
			} while
			(lexer.getSymbol().equals(Symbols.ArrowOperator));
		}
	}

	/**
	 * Compiles the function named after '=>' with the arrow's input as its first argument. It also
	 * decides between a regular function call and a constructor function of an atomic type.
	 */
	private void compileArrowFunctionCall(InstructionList paraInstructionList, InstructionList myInput,
			CompilerMode paraCompilerMode) throws XPathException {

		// The input is emitted before the explicit arguments, so at run time it is evaluated first
		// and is taken as argument one.
		if (myInput != null)
			paraInstructionList.add(myInput);

		QName myFunctionName = ((LexedName) lexer.getSymbol()).makeToFunctionQName(staticContext,
				staticContextExceptions);
		lexer.nextSymbol();

		// Check Bracket "("
		reportError(!lexer.getSymbol().equals(Symbols.Bracket_Open), new XPathException(
				ExceptionCode.XPST0003, "'(' expected",
				lexer.getSymbolPos()),
				theConfiguration.getErrorListener());

		// The type of the input is the type of the first argument
		ArrayList<SequenceType> myArgumentTypes = new ArrayList<SequenceType>();
		// The input's type is still on top of the stack and becomes the first argument type. The
		// arity used for resolution therefore counts the input.
		myArgumentTypes.add(theTypeStack.pop());

		if (lexer.lookAHead(1)[0].equals(Symbols.Bracket_Close))
			lexer.nextSymbol();
		else {
			do {
				lexer.nextSymbol();
				// A '?' placeholder is checked against version 3.0 and then reported as not
				// implemented, which throws.
				if (lexer.getSymbol().equals(Symbols.QuestionMark)) {
					if (!checkVersion(paraCompilerMode, 3.0f, 3.0f))
						throw new XPathException(ExceptionCode.XPST0003,
								"Partial function application not available before XPath/XQuery 3.1.");
					reportError(new XPathException(ExceptionCode.XPATH_NOT_IMPLEMENTED, "ArgumentPlaceholder not implemented yet in ArrowExpr.", lexer.getSymbolPos()), theConfiguration.getErrorListener());
					lexer.nextSymbol();

				} else {
					compileSingleExpression(paraCompilerMode, paraInstructionList);
				}
				myArgumentTypes.add(theTypeStack.pop());
			} while (lexer.getSymbol().equals(Symbols.Comma));
		}

		if (!lexer.getSymbol().equals(Symbols.Bracket_Close))
			reportError(new XPathException(ExceptionCode.XPST0003, "')' expected after function call.",
						lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
		lexer.nextSymbol();

		// Ordinary Function call or Constructor function?
		Class<? extends XS_AnyType> myAtomicClass = StaticDefinitions
				.atomicClassForQName(myFunctionName);
		XPathFunction myFunction = null;

		// Resolve function if necessary
		if (myAtomicClass == null)
			myFunction = resolveFunction(myFunctionName,
					myArgumentTypes.size());

		try {
			// Function Call
			if (myAtomicClass == null) {
				// An unresolved function already has its XPST0017 recorded by resolveFunction.
				// AnUntypedAtomic is pushed only to keep the type stack balanced.
				if (myFunction != null) {
					// Non-Runtime functions get no function call
					if (! (myFunction instanceof NonRuntimeFunction) )
						paraInstructionList.add(new FunctionCall(myFunction, theConfiguration
							.getXPathVersion(),
							myArgumentTypes, typeCheckingExceptions));

					theTypeStack.push(myFunction.getResultType(null));

					// [TODO] Evtl. einfach nur 1 mal 'markcontextItemDepedency'?
					if (filterCount == 0 && myFunction.dependsOnContextItem(
							myArgumentTypes.size(),
							theConfiguration.getXPathVersion()))
						this.staticContext.markContextItemDependency();

					staticContext.markFocusDependency(myFunction instanceof FocusDependedXPathFunction);
				} else
					theTypeStack.push(AnUntypedAtomic);
			}
			// Constructor function
			else {
				// Constructor functions need exactly one argument, and the input counts. "'5' =>
				// xs:integer()" has one argument and passes, while "'5' => xs:integer(2)" has two
				// and fails, as does any NOTATION constructor.
				reportError(myArgumentTypes.size() != 1 || myAtomicClass == XS_NOTATION.class ,
					new XPathException(ExceptionCode.XPST0017,
						"Constructor expects exactly one argument.",
						lexer.getSymbolPos()), theConfiguration.getErrorListener());

				SequenceType myFunctionReturnType = SequenceType.makeSequenceType(
						myAtomicClass, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);

				paraInstructionList.add(new CastAsInstruction(myFunctionReturnType, false, null));
				theTypeStack.push(SequenceType.makeSequenceType(myAtomicClass,
						SequenceType.OccurrenceIndicator.ZERO_OR_ONE));
			}
		} catch (XPathException myException) {
			// XPathExceptions raised while the instruction is built are routed through the
			// listener and then rethrown by reportError.
			reportError(myException, theConfiguration.getErrorListener());
		}
	}

	// SingleType of a 'cast as' or 'castable as' expression
	private SequenceType compileSingleTypeExpression() throws XPathException {
		// Compiles the SingleType after 'cast as' or 'castable as'. The current symbol must be
		// 'as', which the first nextSymbol consumes. The result is an atomic type with occurrence
		// ONE or ZERO_OR_ONE, or, in XPath 4.0, whatever type the sequence type compiler reads for
		// 'union'.
		SequenceType myResult = null;
		lexer.nextSymbol();
		QName myQName = null;
		if (lexer.getSymbol().isName()) {
			myQName = ((LexedName) lexer.getSymbol()).makeToQName(
					staticContext.getStaticallyKnownNamespaces(),
					staticContext.getDefaultElementNamespace(),
					true, staticContextExceptions);
		} else
			reportError(
					new XPathException(ExceptionCode.XPST0003, "name expected after 'cast as' expected",
							lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
		// The names enum and record cannot be cast targets and cause an XPST0003.
		if ( myQName.getLocalPart().equals("enum") || myQName.getLocalPart().equals("record") )
			reportError(new XPathException(ExceptionCode.XPST0003, "Type name or local union type expected, but '" + myQName.getLocalPart() + "' found.",
							lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
		// From XPath 4.0 on, 'union' starts a local union type. The lexer still stands on 'union',
		// so the sequence type compiler reads the whole construct. Only the occurrence indicators
		// '+' and '*' are rejected, and the result is returned without the atomic checks below.
		if ( staticContext.getConfiguration().getXPathVersion() >= 4.0f && myQName.getLocalPart().equals("union") )
		{
			SequenceType mySingleType = this.sequenceTypeCompiler.compileSequenceType(lexer);
			if ( mySingleType.getOccurenceIndicator() == SequenceType.OccurrenceIndicator.ONE_OR_MORE
				|| mySingleType.getOccurenceIndicator() == SequenceType.OccurrenceIndicator.ZERO_OR_MORE
			)
				reportError(new XPathException(ExceptionCode.XPST0003, "only '?' is allowed as occurence indicator in 'cast as' expressions."),
						theConfiguration.getErrorListener());


			return mySingleType;
		}

		Class<? extends XS_AnyType> myAtomicClass = null;
		// NOTE: names in the error namespace are treated as xs:untypedAtomic
		if (myQName.getNamespaceURI().equals(ERROR_NAMESPACE)) {
			myAtomicClass = XS_UntypedAtomic.class;
		} else {
			// An unknown name, or one whose class is not atomic, throws XPST0051.
			myAtomicClass = StaticDefinitions.atomicClassForQName(myQName);
			// Valid QName, but not an atomic value?
			if (myAtomicClass == null
					|| !AnyAtomicType.fulfilledBy(SequenceType.makeSequenceType(myAtomicClass)))
				reportError(new XPathException(ExceptionCode.XPST0051,
						"Unknown type name '" + myQName.toString()
								+ "' after 'cast as'. Must be simple type", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
		}

		// Consumes the type name. Next comes an optional occurrence indicator.
		lexer.nextSymbol();

		OccurrenceIndicator myIndicator = OccurrenceIndicator.ONE;

		LexedSymbol mySymbol = lexer.getSymbol();

		// Only '?' may follow: "xs:integer?" gives ZERO_OR_ONE and the '?' is consumed, while '+'
		// or '*' raises XPST0003. Any other symbol leaves the occurrence at ONE and is not
		// consumed.
		if (mySymbol.equals(Symbols.Plus) || mySymbol.equals(Symbols.Asterics))
			reportError(new XPathException(ExceptionCode.XPST0003,
					"only '?' is allowed as occurence indicator in 'cast as' expressions."),
					theConfiguration.getErrorListener());
		else if (mySymbol.equals(Symbols.QuestionMark)) {
			myIndicator = SequenceType.OccurrenceIndicator.ZERO_OR_ONE;
			lexer.nextSymbol();
		}

		// A non-atomic class found here is collected in typeCheckingExceptions rather than thrown.
		if ( !AnyAtomicType.fulfilledBy(SequenceType.makeSequenceType(myAtomicClass)) )
			typeCheckingExceptions.add(
				new XPathException(ExceptionCode.XPST0051, "Atomic type expected after 'cast as'",
							lexer.getSymbolPos()));
		myResult = SequenceType.makeSequenceType(myAtomicClass, myIndicator);
		return myResult;
	}

	// [43][XQ] UnaryExpr ::= ("-" | "+")* ValueExpr
	private void compileUnaryExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Any run of signs is folded into one operation. "--+-5" has three minus signs, an odd
		// count, so one UnaryMinus is emitted; "-- 5" has two, so only UnaryPlus is emitted.
		// Without a sign, nothing is added.
		LexedSymbol mySymbol = lexer.getSymbol();

		boolean mySign = false;
		int myCountOfMinusSigns = 0;
		while (mySymbol.equals(Symbols.Plus) || mySymbol.equals(Symbols.Minus)) {
			mySign = true;
			if (mySymbol.equals(Symbols.Minus))
				myCountOfMinusSigns++;

			lexer.nextSymbol();
			mySymbol = lexer.getSymbol();
		}

		compileValueExpression(paraCompilerMode, paraInstructionList);

		if (mySign) {
			// A signed operand must be numeric, at most one node, or untyped atomic. Anything else
			// throws XPTY0004, naming the atomic class where there is one and 'null' otherwise.
			SequenceType myOperandType = theTypeStack.pop();

			if (!ANumeric.fulfilledBy(myOperandType)
					&& !SequenceType.NODE_ZERO_OR_ONE.fulfilledBy(myOperandType)
					&& !AnUntypedAtomic.fulfilledBy(myOperandType)) {
				if (myOperandType.getItemType() instanceof AtomicType) {
					Class<? extends XS_AnyType> myClass = ((AtomicType) myOperandType.getItemType())
							.getAtomicType();
					reportError(
							new XPathException(ExceptionCode.XPTY0004,
									"You cannot apply unary '+' or '-'' to type "
											+ myClass.getSimpleName(), lexer.getSymbolPos()),
							theConfiguration.getErrorListener());
				} else {
					reportError(new XPathException(ExceptionCode.XPTY0004,
							"You cannot apply unary '+' or '-'' to type 'null'.", lexer.getSymbolPos()),
							theConfiguration.getErrorListener());
				}

			}

			// The operand type goes back unchanged, since a sign does not change the static type
			// here.
			theTypeStack.push(myOperandType);
		}

		if (myCountOfMinusSigns != 0 && myCountOfMinusSigns % 2 == 1)
			paraInstructionList.add(UnaryArithmeticInstruction.UnaryMinusInstruction);
		else if (mySign)
			paraInstructionList.add(UnaryArithmeticInstruction.UnaryPlusInstruction);
	}

	// [45][XQ] ValueExpr ::= PathExpr | ExtensionExpr
	protected abstract void compileValueExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException;

	// [XQ2] SimpleMapExpr := PathExpr ("!" PathExpr)*
	protected final void compileSimpleMapExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Read in PathExpr first (Pos 0)
		InstructionList myFirstPathExpr = new InstructionList();
		// The first path expression gets its own list because, with '!', it becomes the head of a
		// MappingSequence rather than part of the stream.
		compilePathExpression(paraCompilerMode, myFirstPathExpr);

		// RULE: Skip to next value expr
		if (!lexer.getSymbol().equals(Symbols.MappingOperator)) {
			paraInstructionList.add(myFirstPathExpr);
		} else {
			// RULE: parse ("!" PathExpr)*

			if ((paraCompilerMode == CompilerMode.QUERY_MODE && theConfiguration.getXQueryVersion() == 1.0f)
					|| (paraCompilerMode != CompilerMode.QUERY_MODE && theConfiguration.getXPathVersion() < 3.0f))
				reportError(new XPathException(ExceptionCode.XPST0003,
						"Mapping operator '!' requires XPath/XQuery 3.0.", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

			// "a ! b ! c" becomes one MappingSequence holding a, then b and c as later operands.
			// Each operand's type is popped and a single ANY_SEQUENCE is pushed once the chain
			// ends.
			MappingSequence myMappingInstruction = new MappingSequence(myFirstPathExpr);
			theTypeStack.pop();

			do {
				lexer.nextSymbol();

				InstructionList myMapContent = new InstructionList();
				compilePathExpression(paraCompilerMode, myMapContent);
				theTypeStack.pop();

				myMappingInstruction.add(myMapContent);
			} while (lexer.getSymbol().equals(Symbols.MappingOperator));
			theTypeStack.push(SequenceType.ANY_SEQUENCE);

			paraInstructionList.add(myMappingInstruction);
		}
	}

	// [46][XQ] PathExpr =:= RelativePathExpr | ("/" RelativePathExpr?)
	// ("//" RelativePathExpr?)
	protected final void compilePathExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {

		LexedSymbol mySymbol = lexer.getSymbol();

		// RULE: PathExpr =:= "/" RelativePathExpr?
		// Push Document() [right here] and add to Stream [later]
		if (mySymbol.equals(Symbols.Slash)) {
			SelectSequence myRoot = new SelectSequence();
			myRoot.add(StaticInstructions.DocumentNodeInstruction);
			theTypeStack.push(SequenceType.NODE_ZERO_OR_ONE);
			lexer.nextSymbol();

			if (lexer.getSymbol().isStartsOfRelativePathExpr(paraCompilerMode == CompilerMode.QUERY_MODE))
				compileRelativePathExpression(paraCompilerMode, myRoot);

			paraInstructionList.add(myRoot);
		}
		// RULE: PathExpr =:= "//" RelativePathExpr
		else if (mySymbol.equals(Symbols.Double_Slash)) {

			SelectSequence myRoot = new SelectSequence();
			myRoot.add(StaticInstructions.DocumentNodeInstruction);
			theTypeStack.push(SequenceType.NODE_ZERO_OR_ONE);

			myRoot.add(new NodeSelectionStep(ModelNode.NodeAxis.DESCENDANT_OR_SELF,
					NodeTest.NodeTest));
			theTypeStack.push(SequenceType.NODE_ZERO_OR_ONE);

			lexer.nextSymbol();
			compileRelativePathExpression(paraCompilerMode, myRoot);

			paraInstructionList.add(myRoot);
		}
		// RULE: PathExpr =:= RelativePathExpr
		else {
			compileRelativePathExpression(paraCompilerMode, paraInstructionList);
		}

		// Outside predicates, the expression depends on the context item when its last instruction
		// is a SelectSequence that isNotRooted reports as not rooted, or is the context-item
		// instruction. It also does when the first instruction is the context-item instruction.
		// For example "." marks the dependency.
		if (paraInstructionList.size() != 0 && filterCount == 0) {
			Instruction myResultInstruction = paraInstructionList
					.get(paraInstructionList.size() - 1);

			if (( ((myResultInstruction instanceof SelectSequence)
					&& (((SelectSequence) myResultInstruction).isNotRooted()) )
					|| myResultInstruction == StaticInstructions.ContextNodeInstruction) && (filterCount == 0) ) {
				this.staticContext.markContextItemDependency();
			}
			else if (paraInstructionList.get(0) == StaticInstructions.ContextNodeInstruction) {
				this.staticContext.markContextItemDependency();
			}
		}
	}

	// [47][XQ] RelativePathExpr ::= StepExpr (("/" | "//") StepExpr)*
	private void compileRelativePathExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {

		// The first step gets its own list so it can be wrapped or merged depending on whether any
		// '/' follows.
		InstructionList myFirstStep = new InstructionList();

		compileStepExpression(paraCompilerMode, myFirstStep);

		LexedSymbol mySymbol = lexer.getSymbol();

		// RULE: ("/" | "//") StepExpr
		if (mySymbol.equals(Symbols.Slash) || mySymbol.equals(Symbols.Double_Slash)) {
			SelectSequence myExprPaths = null;

			// If no descendant Sequences added before, build new Sequence
			if (!(paraInstructionList instanceof SelectSequence)) {
				myExprPaths = new SelectSequence();

				if (myFirstStep.size() > 1) // [TODO] optimize
					myExprPaths.add(new BlockInstruction(myFirstStep));
				else
					myExprPaths.add(myFirstStep);
			}
			// Otherwise continue building (reproducing positions of previous
			// operands)
			else {
				myExprPaths = (SelectSequence) paraInstructionList;
				paraInstructionList.add(myFirstStep);
			}

			do {
				// The left operand has to be a node
				SequenceType myLeftOperand = theTypeStack.pop();
				if (myLeftOperand == SequenceType.EMPTY_SEQUENCE)
					reportError(
							new XPathException(ExceptionCode.XPST0005,
									"Empty sequence not allowed as first operand of '/'",
									lexer.getSymbolPos()),
							theConfiguration.getErrorListener());
				else if (!SequenceType.NODE_ONE.fulfilledBy(myLeftOperand)
						&& !AnElement.fulfilledBy(myLeftOperand)
						&& !ADocumentNode.fulfilledBy(myLeftOperand)
						&& (myLeftOperand.getItemType() != AnItem.AnItem)) {
					typeCheckingExceptions.add(new XPathException(ExceptionCode.XPTY0019,
							"Type node expected as first operand of '/' but "
									+ myLeftOperand.toString() + " was found.", lexer.getSymbolPos()));
				}

				// Include descendant axis if symbol was '//'
				if (mySymbol.equals(Symbols.Double_Slash)) {
					NodeSelectionStep myDoubleSlashStep = new NodeSelectionStep(
							ModelNode.NodeAxis.DESCENDANT_OR_SELF, NodeTest.NodeTest);
					myExprPaths.add(myDoubleSlashStep);
				}
				lexer.nextSymbol();

				// Later steps are compiled straight into the SelectSequence, one after another.
				compileStepExpression(paraCompilerMode, myExprPaths);

				mySymbol = lexer.getSymbol();
			} while (mySymbol.equals(Symbols.Slash) || mySymbol.equals(Symbols.Double_Slash));

			// Raise the cardinality of the last step's type to *
			if (!theTypeStack.isEmpty()) {
				SequenceType myLastStreamedSequenceRight = theTypeStack.pop();
				if (myLastStreamedSequenceRight.getItemType() != null)
					theTypeStack.push(SequenceType.makeSequenceType(myLastStreamedSequenceRight, SequenceType.OccurrenceIndicator.ZERO_OR_MORE));
				else
					theTypeStack.push(SequenceType.EMPTY_TYPE);
			}

			if (!(paraInstructionList instanceof SelectSequence))
				paraInstructionList.add(myExprPaths);
		} else {
			// RULE: RelativePathExpr ::= StepExpr
			if (myFirstStep.get(0) instanceof NodeSelectionStep) {
				SelectSequence mySelectSequence = new SelectSequence();
				mySelectSequence.add(myFirstStep);
				paraInstructionList.add(mySelectSequence);
			} else
				paraInstructionList.add(myFirstStep);
		}
	}

	// [48][XQ] StepExpr ::= PostfixExpr | AxisStep
	// [TODO] Group Nodes that access same axis OPTIMIZATION
	private void compileStepExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// The choice between a postfix expression and an axis step rests entirely on the lookahead
		// in isPostfixExpressionStart.
		if (isPostfixExpressionStart(paraCompilerMode)) {
			compilePostfixExpression(paraCompilerMode, paraInstructionList);
		}
		// AxisStep
		else {
			compileAxisStep(paraCompilerMode, false, paraInstructionList);
		}
	}

	// AxisStep ::= (ReverseStep | ForwardStep) PredicateList
	// paraForwardAxisOnly: only child, descendant, attribute, self and
	// descendant-or-self axes are allowed
	void compileAxisStep(CompilerMode paraCompilerMode, boolean paraForwardAxisOnly,
			InstructionList paraInstructionList) throws XPathException {

		// Compiles one axis step with its predicates and appends it, then pushes a node-sequence
		// type. With paraForwardAxisOnly set, '..' is not treated as a parent step, and named axes
		// other than child, descendant, attribute, self and descendant-or-self are rejected.
		NodeSelectionStep myTempNodeInstruction = null;

		LexedSymbol mySymbol = lexer.getSymbol();

		// RULE: AbbrevReverseStep -> ".."
		if (mySymbol.equals(Symbols.Double_Dot) && !paraForwardAxisOnly) {
			lexer.nextSymbol();
			myTempNodeInstruction = new NodeSelectionStep(NodeAxis.PARENT, NodeTest.NodeTest);
		} else {
			NodeAxis mySpecificAxis = null;
			// Axis -> AxisName if there is an axis -> get axis and
			// consume token
			if (mySymbol.isAxis() && lexer.lookAHead(1)[0].equals(Symbols.Double_Colon)) {
				mySpecificAxis = StaticDefinitions.getAxis(((LexedName) mySymbol).getAsName());

				// The namespace axis is always rejected: XPST0003 in XQuery mode, XQST0134 in the
				// other modes.
				reportError(mySpecificAxis == NodeAxis.NAMESPACE
						&& paraCompilerMode == CompilerMode.QUERY_MODE,
						new XPathException(ExceptionCode.XPST0003, "Namespace axis not supported in XQuery",
								lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
				reportError(
						mySpecificAxis == NodeAxis.NAMESPACE
								&& paraCompilerMode != CompilerMode.QUERY_MODE, new XPathException(
								ExceptionCode.XQST0134, "Namespace axis not supported.",
								lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
				if (paraForwardAxisOnly
						&& mySpecificAxis != NodeAxis.CHILD && mySpecificAxis != NodeAxis.DESCENDANT
						&& mySpecificAxis != NodeAxis.ATTRIBUTE && mySpecificAxis != NodeAxis.SELF
						&& mySpecificAxis != NodeAxis.DESCENDANT_OR_SELF)
						reportError(new XPathException(ExceptionCode.XQST0134, "Only forward axis allowed.",
								lexer.getSymbolPos()),
								theConfiguration.getErrorListener());

				// Consume axisName and '::'
				lexer.nextSymbol();
				lexer.nextSymbol();
			}
			// RULE: AbbrevForwardStep -> "@" NodeTest
			else if (mySymbol.equals(Symbols.At)) {
				// set default-axis to 'attribute'
				mySpecificAxis = NodeAxis.ATTRIBUTE;
				lexer.nextSymbol();
			}
			// Otherwise the default axis is used

			myTempNodeInstruction = compileNodeTest(paraCompilerMode, mySpecificAxis, null);
		}

		// All predicates of the step are combined into one FilterInstruction attached to the step.
		// compilePredicateList returns null when there are none.
		FilterInstruction myFilters = compilePredicateList(paraCompilerMode);

		if (myTempNodeInstruction != null && myFilters != null)
			myTempNodeInstruction.addFilters(myFilters);

		paraInstructionList.add(myTempNodeInstruction);

		// An axis step is typed as zero or more nodes whatever its test.
		theTypeStack.push(SequenceType.NODE_ZERO_OR_MORE);
	}

	protected final NodeSelectionStep compileNodeTest(CompilerMode paraCompilerMode, NodeAxis paraAxis,
			KindTest paraKindTest) throws XPathException {
		// Builds the step for one node test. Select and query modes get a NodeSelectionStep with
		// the axis. The other modes get a MatchStepInstruction, which takes no axis and carries
		// paraKindTest with the namespace and local name, each null when it is a wildcard.
		NodeSelectionStep myStep = null;
		LexedSymbol mySymbol = lexer.getSymbol();

		// A name followed by '(' is a kind test such as text() or element(a), parsed by the
		// sequence type compiler.
		if ((mySymbol instanceof LexedName) && lexer.lookAHead(1)[0].equals(Symbols.Bracket_Open)) {
			KindTest myRecognizedKindTest = this.sequenceTypeCompiler.compileKindTest(lexer);

			if (paraAxis == null && paraCompilerMode != CompilerMode.XPATH_MATCH_MODE) {
				if (myRecognizedKindTest instanceof AttributeTest)
					paraAxis = NodeAxis.ATTRIBUTE;
				else
					paraAxis = NodeAxis.CHILD;
			}

			if (paraCompilerMode == CompilerMode.XPATH_SELECT_MODE
					|| paraCompilerMode == CompilerMode.QUERY_MODE)
				myStep = new NodeSelectionStep(paraAxis, myRecognizedKindTest);
			else
				myStep = new MatchStepInstruction(myRecognizedKindTest);
		} else {
			if (paraAxis == null && paraCompilerMode != CompilerMode.XPATH_MATCH_MODE) {
				paraAxis = NodeAxis.CHILD;
			}

			// QUALIFIED NAME
			// *
			if (mySymbol.equals(Symbols.Asterics)) {
				// The position of '*' is kept so the text between it and the local name in
				// "*:name" can be checked for whitespace or comments.
				int mySymbolPos = mySymbol.getCharPos();
				lexer.nextSymbol();
				if (!lexer.getSymbol().equals(Symbols.Colon)) {
					if (paraCompilerMode == CompilerMode.XPATH_SELECT_MODE
							|| paraCompilerMode == CompilerMode.QUERY_MODE)
						myStep = new NodeSelectionStep(paraAxis, new NameTestMatrix(null, null));
					else
						myStep = new MatchStepInstruction(paraKindTest);
				}
				// *:LocalName
				else {
					lexer.nextSymbol();
					if (lexer.getSymbol().isName()) {
						// "*:a" passes, but "* : a" or "*(: c :):a" fails, since the characters
						// between '*' and the name contain a space or a comment start.
						reportError(
								containsWhitespace(lexer.getChars(mySymbolPos,
										lexer.getSymbol().getCharPos())),
								new XPathException(ExceptionCode.XPST0003,
										"No comment or whitespace allowed in qname", lexer.getSymbolPos()),
								theConfiguration.getErrorListener());

						String myNCName = ((LexedName) lexer.getSymbol()).getAsName();

						// The part after '*:' must be a name with no colon; "*:a:b" is rejected.
						if (myNCName.contains(":"))
							reportError(new XPathException(ExceptionCode.XPST0003,
									"NC-Name expected after '*:'", lexer.getSymbolPos()),
									theConfiguration.getErrorListener());

						// Only check MatrixNodeTests at step level?!
						if (paraCompilerMode == CompilerMode.XPATH_SELECT_MODE
								|| paraCompilerMode == CompilerMode.QUERY_MODE)
							myStep = new NodeSelectionStep(paraAxis, new NameTestMatrix(null, myNCName));
						else
							myStep = new MatchStepInstruction(paraKindTest, null, myNCName);

						lexer.nextSymbol();
					} else
						reportError(new XPathException(ExceptionCode.XPST0003, "Name expected '*:'",
								lexer.getSymbolPos()),
								theConfiguration.getErrorListener());
				}
			}
			// BracedURILiteral *
			else if (lexer.getSymbol().isBracedURILiteral()
					&& lexer.lookAHead(1)[0].equals(Symbols.Asterics)) {
				String myDeclarationNamespace = ((LexedName) lexer.getSymbol()).getNamespaceURI();
				lexer.nextSymbol();
				lexer.nextSymbol();

				if (paraCompilerMode == CompilerMode.XPATH_SELECT_MODE
						|| paraCompilerMode == CompilerMode.QUERY_MODE)
					myStep = new NodeSelectionStep(paraAxis, new NameTestMatrix(myDeclarationNamespace,
							null));
				else
					myStep = new MatchStepInstruction(paraKindTest, myDeclarationNamespace,
							null);
			}
			// Prefix:*
			else if (lexer.lookAHead(1)[0].equals(Symbols.Colon) && (mySymbol instanceof LexedName)) {

				String myPrefix = ((LexedName) mySymbol).getAsName();
				int mySymbolPos = mySymbol.getCharPos();
				lexer.nextSymbol();
				lexer.nextSymbol();

				if (!lexer.getSymbol().equals(Symbols.Asterics))
					reportError(new XPathException(ExceptionCode.XPST0003,
							"'*' expected after 'prefix:'", lexer.getSymbolPos()),
							theConfiguration.getErrorListener());

				reportError(containsWhitespace(lexer.getChars(mySymbolPos,
						lexer.getSymbol().getCharPos())), new XPathException(ExceptionCode.XPST0003,
						"No comment or whitespace allowed in qname", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

				lexer.nextSymbol();

				// Valid/Found Prefix
				String myNamespace = staticContext.getStaticallyKnownNamespaces()
						.getNamespaceForPrefix(myPrefix);
				// An unknown prefix is recorded as XPST0081 and replaced by ERROR_NAMESPACE, so
				// the step can still be built and compilation goes on.
				if (myNamespace == null) {
					staticContextExceptions.add(new XPathException(ExceptionCode.XPST0081,
							"Cannot resolve prefix '" + myPrefix + "'", lexer.getSymbolPos()));
					myNamespace = ERROR_NAMESPACE;
				}

				// Only check MatrixNodeTests at step level?!
				if (paraCompilerMode == CompilerMode.XPATH_SELECT_MODE
						|| paraCompilerMode == CompilerMode.QUERY_MODE)
					myStep = new NodeSelectionStep(paraAxis, new NameTestMatrix(myNamespace, null));
				else
					myStep = new MatchStepInstruction(paraKindTest, myNamespace, null);
			}
			// QName
			else if (mySymbol instanceof LexedName) {
				// The third argument to makeToQName is false on the attribute axis or with an
				// attribute kind test, and true otherwise.
				QName myQName = ((LexedName) mySymbol).makeToQName(
						staticContext.getStaticallyKnownNamespaces(),
						staticContext.getDefaultElementNamespace(),

						paraAxis != NodeAxis.ATTRIBUTE && !(paraKindTest instanceof AttributeTest),
						staticContextExceptions);

				// Only check MatrixNodeTests at step level?!
				if (paraCompilerMode == CompilerMode.XPATH_SELECT_MODE
						|| paraCompilerMode == CompilerMode.QUERY_MODE)
					myStep = new NodeSelectionStep(paraAxis,
							new NameTestMatrix(myQName.getNamespaceURI(), myQName.getLocalPart()));
				else
					myStep = new MatchStepInstruction(paraKindTest, myQName.getNamespaceURI(),
							myQName.getLocalPart());

				lexer.nextSymbol();
			}
			// Neither nodetest nor kindtest
			else {
				reportError(new XPathException(ExceptionCode.XPST0003,
						"Either nodetest or kindtest expected, but found:"
								+ lexer.getSymbol().getSymbol().toString(), lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
			}
		}

		return myStep;
	}

	protected void compilePostfixExpression(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Chooses the primary expression by the current symbol and the one after it. It then
		// compiles any following predicates, argument lists and lookups.
		LexedSymbol mySymbolAfterNext = lexer.lookAHead(1)[0];

		// RULE: MapConstructor
		if (lexer.getSymbol().isKeyword("map") && mySymbolAfterNext.equals(Symbols.Curly_Bracket_Open)) {
			// [XQ2] 'map' "{" (Expr ("," Expr)*)? "}"
			if (!checkVersion(paraCompilerMode, 3.1f, 3.1f))
				throw new XPathException(ExceptionCode.XPST0003,
						"MapConstructor not available before XPath/XQuery 3.1.");

			InstructionList myMapConstr = new InstructionList();
			compileMapConstructor(paraCompilerMode, myMapConstr);
			paraInstructionList.add(new MapConstrInstruction(myMapConstr));
			theTypeStack.push(SequenceType.makeSequenceType(MapType.ANY_MAP));
		}

		// [XQ2] 'array' '{' Expr? '}'
		else if (lexer.getSymbol().isKeyword("array")
				&& mySymbolAfterNext.equals(Symbols.Curly_Bracket_Open)) {
			if (!checkVersion(paraCompilerMode, 3.1f, 3.1f))
				throw new XPathException(ExceptionCode.XPST0003,
						"ArrayConstructor not available before XPath/XQuery 3.1.");

			// Kill symbol 'array' and '{'
			lexer.nextSymbol();
			lexer.nextSymbol();

			InstructionList myCurlyArrayConstr = new InstructionList();
			if (!lexer.getSymbol().equals(Symbols.Curly_Bracket_Close)) {
				compileExpression(paraCompilerMode, myCurlyArrayConstr);

				reportError(!lexer.getSymbol().equals(Symbols.Curly_Bracket_Close), new XPathException(
						ExceptionCode.XPST0003,
						"'}' expected to end array constructor", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

				lexer.nextSymbol();
			} else {
				lexer.nextSymbol(); // kill '}'
			}
			paraInstructionList.add(new CurlyArrayConstrInstruction(myCurlyArrayConstr));
			theTypeStack.push(SequenceType.ANY_ARRAY);
		}
		// [XQ2] '[' (ExprSingle ("," ExprSingle)*)? ']'
		else if (lexer.getSymbol().equals(Symbols.Square_Bracket_Open)) {
			if (!checkVersion(paraCompilerMode, 3.1f, 3.1f))
				throw new XPathException(ExceptionCode.XPST0003,
						"ArrayConstructor not available before XPath/XQuery 3.1.");

			// Kill '['
			lexer.nextSymbol();

			ArrayList<InstructionList> mySquareBracketConstruct = new ArrayList<InstructionList>();
			if (lexer.getSymbol().equals(Symbols.Square_Bracket_Close)) {
				lexer.nextSymbol(); // kill ']'
			} else {
				InstructionList mySleBuild = new InstructionList();
				compileSingleExpression(paraCompilerMode, mySleBuild);
				mySquareBracketConstruct.add(mySleBuild);

				while (lexer.getSymbol().equals(Symbols.Comma)) {
					lexer.nextSymbol(); // kill ','
					mySleBuild = new InstructionList();
					compileSingleExpression(paraCompilerMode, mySleBuild);
					mySquareBracketConstruct.add(mySleBuild);
				}

				reportError(!lexer.getSymbol().equals(Symbols.Square_Bracket_Close), new XPathException(
						ExceptionCode.XPST0003,
						"']' expected to end array constructor", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());
				lexer.nextSymbol(); // kill ']'
			}
			paraInstructionList.add(new SquareArrayConstrInstruction(
					mySquareBracketConstruct.toArray(new InstructionList[0])));
			theTypeStack.push(SequenceType.ANY_ARRAY);
		}
		// RULE: [XQ2] NamedFunctionRef ::= EQName "#" IntegerLiteral
		else if (lexer.getSymbol().isName() && mySymbolAfterNext.equals(Symbols.Digit)
				&& checkVersion(paraCompilerMode, 3.0f, 3.0f)) {
			QName myFunctionName = ((LexedName) lexer.getSymbol()).makeToFunctionQName(staticContext,
					staticContextExceptions);
			lexer.nextSymbol();
			lexer.nextSymbol(); // Kill '#'

			// Only an IntegerLiteral is accepted as arity
			reportError(!lexer.getSymbol().isLiteral(XS_Integer.class), new XPathException(
					ExceptionCode.XPST0003, "Integer literal expected after '#'.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

			int myNumericArity = 0;
			try {
				// Arities too large for an int make intValueExact throw ArithmeticException, which
				// is reported as FOAR0002.
				XS_Integer myArity = ((XS_Integer) ((LexedLiteral) lexer.getSymbol()).getValue(false));
				myNumericArity = myArity.getValue().intValueExact();
			} catch (ArithmeticException AE) {
				reportError(
						new XPathException(ExceptionCode.FOAR0002, "Arity of function '"
								+ myFunctionName.toString() + "' is to big."),
						theConfiguration.getErrorListener());
			}
			lexer.nextSymbol();

			// ### CONSTRUCTORFUNKTION? ###
			Class<? extends XS_AnyType> myAtomicClass = null;
			// With arity 1, the name may be an atomic constructor. "xs:integer#1" becomes a pushed
			// ConstructorFunction value rather than a resolved function.
			if (myNumericArity == 1)
				myAtomicClass = StaticDefinitions.atomicClassForQName(myFunctionName);

			// CONSTRUCTOR
			if (myAtomicClass != null) {
				paraInstructionList.add(new PushInstruction(new ConstructorFunction(
						myAtomicClass, myFunctionName)));
				theTypeStack.push(SequenceType.ANY_FUNCTION);
			}
			// ### REGULÄRE FUNKTION ###
			else {
				XPathFunction myFunctionGenerator = resolveFunction(myFunctionName, myNumericArity);

				// An unresolved function reference throws XPST0017 right away, unlike an
				// unresolved function call.
				if (myFunctionGenerator == null)
					reportError(new XPathException(ExceptionCode.XPST0017, "Function '"
							+ myFunctionName.toString() + "#" + myNumericArity + "' not found."),
							theConfiguration.getErrorListener());
				else {
					paraInstructionList.add(new NamedFunctionGenerator(myFunctionGenerator,
							myNumericArity));
					theTypeStack.push(SequenceType.ANY_FUNCTION);
				}
			}
		}
		// InlineFunctions
		else if ((lexer.getSymbol().isKeyword("function")) && mySymbolAfterNext.equals(Symbols.Bracket_Open)
						&& checkVersion(paraCompilerMode, 3.0f, 3.0f)
				|| checkVersion(paraCompilerMode, 4.0f, 4.0f)
						&& (lexer.getSymbol().isKeyword("function")
						|| lexer.getSymbol().isKeyword("fn"))
						&& (mySymbolAfterNext.equals(Symbols.Bracket_Open) || mySymbolAfterNext.equals(Symbols.Curly_Bracket_Open)) ) {
			compileInlineFunction(paraCompilerMode, paraInstructionList);
		}
		// RULE: PrimaryExpr ::= Literal
		else if (lexer.getSymbol().isLiteral()) {
			compileLiteral(paraCompilerMode, paraInstructionList);
		}
		// RULE: ParenthesizedExpr ::= "(" Expr? ")"
		else if (lexer.getSymbol().equals(Symbols.Bracket_Open)) {
			lexer.nextSymbol();
			if (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {
				InstructionList mySubExpression = new InstructionList();
				compileExpression(paraCompilerMode, mySubExpression);
				paraInstructionList.add(new BlockInstruction(mySubExpression));

				reportError(!lexer.getSymbol().equals(Symbols.Bracket_Close), new XPathException(
						ExceptionCode.XPST0003,
						"')' expected", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

				lexer.nextSymbol();
			} else {
				paraInstructionList.add(new PushInstruction(EmptySequence.EmptySequence));
				lexer.nextSymbol();
				theTypeStack.push(SequenceType.EMPTY_SEQUENCE);
			}
		}
		// RULE: VarRef
		else if (lexer.getSymbol().equals(Symbols.Dollar)) {
			compileVarRef(paraCompilerMode, paraInstructionList);
		}
		// RULE: [10] FunctionCall ::= EQName ArgumentList
		else if (lexer.getSymbol().isName() || lexer.getSymbol().isLiteral(XS_AnyURI.class)) {
			InstructionList myFunctionCall = new InstructionList();
			compileFunctionCall(paraCompilerMode, myFunctionCall);
			paraInstructionList.add(new BlockInstruction(myFunctionCall));
		}
		// RULE: [42] ContextItemExpr
		else if (lexer.getSymbol().equals(Symbols.Dot)) {
			paraInstructionList.add(StaticInstructions.ContextNodeInstruction);
			theTypeStack.push(SequenceType.ITEM_ONE);
			lexer.nextSymbol();
		}
		// RULE: [108] UnaryLookup
		else if (lexer.getSymbol().equals(Symbols.QuestionMark)) {
			lexer.nextSymbol();
			compileUnaryLookup(paraCompilerMode, paraInstructionList);
		} else {
			reportError(new XPathException(ExceptionCode.XPST0003,
					"Literal, '(', '$', '.', '?'  or QName expected.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
		}

		// [33]- PostfixExpr ::= PrimaryExpr ( Predicate | ArgumentList | Lookup
		// )*
		InstructionList myPal = new InstructionList();
		compilePalaList(paraCompilerMode, myPal);

		if (myPal.size() != 0)
			// Late Callable bzw. ContextItem (DynamicFunctionCall)
			if (myPal.size() == 1 && myPal.get(0) instanceof DynamicFunctionCall) {
				int myPrevious = paraInstructionList.size() - 1;
				if (myPrevious != -1) {
					Instruction myFunctionExpr = paraInstructionList.get(myPrevious);
					Instruction myCallInstruction = myPal.get(0);

					InstructionList myFunctionCall = new InstructionList();
					myFunctionCall.add(myFunctionExpr);
					myFunctionCall.add(myCallInstruction);

					paraInstructionList.replace(myPrevious, new BlockInstruction(myFunctionCall));
				}
			} else {
				paraInstructionList.add(myPal);
			}
	}

	// [XQ2] InlineFunctionExpr := ( "function" "(" Param ("," Param)* ")" (
	// "as" SequenceType )? FunctionBody
	// [XQ4] InlineFunctionExpr := ( "fn" "(" Param ("," Param)* ")" ( "as"
	// SequenceType )? FunctionBody
	private final void compileInlineFunction(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// KILL "function"
		lexer.nextSymbol();

		// Parameter names and types are kept in parallel lists. Duplicate names are reported, so
		// they never reach the list.
		List<QName> myNameList = new ArrayList<QName>();
		List<SequenceType> myArgumentTypes = new ArrayList<SequenceType>();
		SequenceType myReturnType = SequenceType.ANY_SEQUENCE;
		boolean mustConvertInput = false;

		// A new block makes the parameters visible only inside the function body.
		variableStack.newBlock();

		if (lexer.getSymbol().equals(Symbols.Bracket_Open)) {
			lexer.nextSymbol();

			if (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {
				// Each round reads '$', a name, an optional 'as' type and an optional ','. Missing
				// ',' means the list must end with ')'.
				for (int myPos = 0;; myPos++) {

					boolean hasComma = false;

					if (!lexer.getSymbol().equals(Symbols.Dollar))
						reportError(new XPathException(ExceptionCode.XPST0003,
								"'$' expected before param name in inline function declaration.",
								lexer.getSymbolPos()),
								theConfiguration.getErrorListener());

					lexer.nextSymbol();

					if (!lexer.getSymbol().isName())
						reportError(new XPathException(ExceptionCode.XPST0003,
								"Name of parameter expected after '$' in inline function declaration.",
								lexer.getSymbolPos()),
								theConfiguration.getErrorListener());

					QName nextParamName = ((LexedName) lexer.getSymbol()).makeToVarQName(staticContext,
							staticContextExceptions);

					// A name already in the list raises XQST0039, so "function($a, $a)" is
					// rejected.
					boolean duplicateFound = false;
					for (QName myInspectedName : myNameList)
						if (myInspectedName.equals(nextParamName)) {
							reportError(
									new XPathException(ExceptionCode.XQST0039, "Parameter '$"
											+ nextParamName.toString() + "' already declared.",
											lexer.getSymbolPos()),
									theConfiguration.getErrorListener());
							duplicateFound = true;
							break;
						}
					if (!duplicateFound)
						myNameList.add(nextParamName);

					lexer.nextSymbol();
					// Parameters without 'as' accept any sequence.
					SequenceType myArgumentType = SequenceType.ANY_SEQUENCE;
					if (lexer.getSymbol().isKeyword("as")) {
						lexer.nextSymbol();
						myArgumentType = this.sequenceTypeCompiler.compileSequenceType(lexer);
					}
					myArgumentTypes.add(myArgumentType);

					if (lexer.getSymbol().equals(Symbols.Comma)) {
						lexer.nextSymbol();
						hasComma = true;
					}

					// Each parameter is declared as soon as it is read, before the next parameter
					// is parsed.
					VariableDeclaration myVarDecl = new VariableDeclaration(nextParamName, myArgumentType);
					variableStack.declare(myVarDecl);

					if (!hasComma) {
						// RULE: Expect ")"
						if (!lexer.getSymbol().equals(Symbols.Bracket_Close))
							reportError(new XPathException(ExceptionCode.XPST0003,
									"')' expected after parameter declaration in inline function declaration.",
									lexer.getSymbolPos()),
									theConfiguration.getErrorListener());

						lexer.nextSymbol();
						break;
					}
				}
			} else {
				// "function()" has no parameters. The ')' is consumed and the optional return type
				// follows.
				lexer.nextSymbol();
			}

			// RULE: return type
			if (lexer.getSymbol().isKeyword("as")) {
				lexer.nextSymbol();

				myReturnType = this.sequenceTypeCompiler.compileSequenceType(lexer);
			}
		}
		else if ( checkVersion(paraCompilerMode, 4.0f, 4.0f) ) {
			myArgumentTypes.add(SequenceType.ITEM_ONE);
			myReturnType = SequenceType.ANY_SEQUENCE;
			mustConvertInput = true;
		} else {
			reportError(new XPathException(ExceptionCode.XPST0003,
					"'(' expected after 'function'.",
					lexer.getSymbolPos()), theConfiguration.getErrorListener());
		}

		// RULE: FunctionBody
		if (!lexer.getSymbol().equals(Symbols.Curly_Bracket_Open)) {
			reportError(new XPathException(ExceptionCode.XPST0003,
					"'{' expected as start of function body.",
					lexer.getSymbolPos()), theConfiguration.getErrorListener());
		}

		lexer.nextSymbol();
		InstructionList myFunctionBody = new InstructionList();

		if (!lexer.getSymbol().equals(Symbols.Curly_Bracket_Close)) {
			// RULE: inline-function body: empty sequence or body
			compileExpression(paraCompilerMode, myFunctionBody);

			if (!lexer.getSymbol().equals(Symbols.Curly_Bracket_Close)) {
				reportError(
						new XPathException(ExceptionCode.XPST0003,
								"'}' expected as end of function body.",
								lexer.getSymbolPos()), theConfiguration.getErrorListener());
			}
		}

		// An empty body "{}" still gets an instruction, pushing the empty sequence.
		if (myFunctionBody.size() == 0)
			myFunctionBody.add(new PushInstruction(EmptySequence.EmptySequence));

		lexer.nextSymbol();

		paraInstructionList.add(new InlineFunctionCreator(myNameList, myArgumentTypes,
				myReturnType, myFunctionBody, mustConvertInput));

		// An inline function is typed as a generic function item; its return type is only held by
		// the creator.
		theTypeStack.push(SequenceType.ANY_FUNCTION);
		variableStack.endBlock();
	}

	// [110]- UnaryLookup ::= "?" KeySpecifier
	protected final void compileUnaryLookup(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Compiles '?' KeySpecifier with no left operand, a lookup on the context item. The '?'
		// has already been consumed by the caller.
		if (!checkVersion(paraCompilerMode, 3.1f, 3.1f))
			throw new XPathException(ExceptionCode.XPST0003,
					"Lookup operator not available before XPath/XQuery 3.1.");

		SequenceType myMapOperand = theTypeStack.pop();

		// The popped type must allow a map, an array or the empty sequence; otherwise XPTY0004 is
		// collected rather than thrown.
		if (!SequenceType.ANY_MAP.fulfilledBy(myMapOperand)
				&& !SequenceType.ANY_ARRAY.fulfilledBy(myMapOperand)
				&& !SequenceType.EMPTY_SEQUENCE.fulfilledBy(myMapOperand))
			typeCheckingExceptions.add(new XPathException(ExceptionCode.XPTY0004,
					"Map or array item expected left of KeySpecifier '?', but found: "
							+ myMapOperand.getItemType().getClass().getSimpleName()));

		InstructionList myKeySpecifier = new InstructionList();

		// "?name" looks up the string key name. A name with a colon raises XPST0003.
		if (lexer.getSymbol().isName()) {
			String myNCName = ((LexedName) lexer.getSymbol()).getAsName();
			if (myNCName.contains(":"))
				reportError(new XPathException(ExceptionCode.XPST0003,
						"NC-Name expected after KeySpecifier '?'", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

			myKeySpecifier.add(new PushInstruction(new XS_String(myNCName)));
			theTypeStack.push(SequenceType.STRING_ONE);

			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Symbols.NumericLiteral)) {
			LexedLiteral myKeySpecifierPal = ((LexedLiteral) lexer.getSymbol());
			reportError(
					!myKeySpecifierPal.isLiteral(XS_Integer.class), new XPathException(
							ExceptionCode.XPST0003,
							"Integer literal expected after KeySpecifier '?'",
							lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

			XS_Integer myKeySpecification = (XS_Integer) myKeySpecifierPal
					.getValue(false);
			myKeySpecifier.add(new PushInstruction(myKeySpecification));
			theTypeStack.push(SequenceType.INTEGER_ONE);

			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Symbols.Bracket_Open)) {
			lexer.nextSymbol();

			if (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {
				InstructionList mySubExpression = new InstructionList();
				compileExpression(paraCompilerMode, mySubExpression);
				reportError(!lexer.getSymbol().equals(Symbols.Bracket_Close), new XPathException(
						ExceptionCode.XPST0003,
						"')' expected to end parenthesized expression.", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

				if (mySubExpression.size() > 1)
					myKeySpecifier.add(new BlockInstruction(mySubExpression));
				else
					myKeySpecifier.add(mySubExpression);
			}
			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Symbols.Asterics)) {
			myKeySpecifier = null;
			lexer.nextSymbol();
		} else
			reportError(new XPathException(ExceptionCode.XPST0003,
					"Either NCName, IntegerLiteral, '(' or '*' expected in keySpecifier.",
					lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

		theTypeStack.pop();
		// The context-item instruction is emitted before the lookup, so the lookup is applied to
		// the context item.
		paraInstructionList.add(StaticInstructions.ContextNodeInstruction);
		paraInstructionList.add(new LookUpInstruction(myKeySpecifier));
		theTypeStack.push(SequenceType.ANY_SEQUENCE);
	}

	// [33]- PostfixExpr ::= PrimaryExpr ( Predicate | ArgumentList | Lookup )*
	protected final void compilePalaList(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Loops while the next symbol is '[', '(' or '?', so "$m?a[1]?b" handles each postfix in
		// turn, left to right.
		LexedSymbol mySymbol = lexer.getSymbol();

		while (mySymbol.equals(Symbols.Square_Bracket_Open)
				|| mySymbol.equals(Symbols.Bracket_Open)
				|| mySymbol.equals(Symbols.QuestionMark)) {
			// Predicate:
			// RULE: [XQ2] Predicate::="[" Expr "]"
			if (mySymbol.equals(Symbols.Square_Bracket_Open)) {
				// The focus watcher is cleared before the predicate so the predicate's own use of
				// the focus can be read afterwards. The earlier state is saved to restore it.
				boolean dedependsOnFocusBeforeIteration = this.staticContext.dependsOnFocus();
				this.staticContext.clearFocusWatcher();

				lexer.nextSymbol();

				InstructionList myPredicate = new InstructionList();

				// Raised around the predicate so that paths and functions inside it do not mark a
				// context-item dependency.
				filterCount++;
				compileExpression(paraCompilerMode, myPredicate);
				filterCount--;

				reportError(!lexer.getSymbol().equals(Symbols.Square_Bracket_Close),
						new XPathException(ExceptionCode.XPST0003,
						"']' expected to end predicate.", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

				// Filter kill predicate."]"
				lexer.nextSymbol();

				SequenceType myResultType = theTypeStack.pop();
				// A numeric predicate such as "$x[2]" selects by position, so the
				// FilterInstruction is built with its numeric-position flag set. A focus-dependent
				// predicate sets the flag as well.
				boolean myUseNumericFilterPositionsOptimization = ArithmeticInstruction.isNumericType(
						myResultType) ? true : false;

				boolean dependsOnFocusAfterIteration = this.staticContext.dependsOnFocus();
				// If the predicate did not use the focus, the dependency state from before it is
				// restored.
				if (!dependsOnFocusAfterIteration)
					this.staticContext.markFocusDependency(dedependsOnFocusBeforeIteration);

				myUseNumericFilterPositionsOptimization = myUseNumericFilterPositionsOptimization
						|| dependsOnFocusAfterIteration
						? true
						: false;

				paraInstructionList
						.add(new FilterInstruction(myPredicate, myUseNumericFilterPositionsOptimization));
			}
			// ## ArgumentList ##
			// [XQ2] ArgumentList ::= "(" (Argument ("," Argument)*)? ")"
			else if (mySymbol.equals(Symbols.Bracket_Open)) {
				// An argument list after a primary is a dynamic function call, available from 3.0.
				if (!checkVersion(paraCompilerMode, 3.0f, 3.0f))
					throw new XPathException(ExceptionCode.XPST0003,
							"Argumentlist not available before XPath/XQuery 3.0");

				lexer.nextSymbol();

				compileArgumentList(paraCompilerMode, paraInstructionList);
			}
			// ## Lookup ##
			// [XQ2] Lookup ::= "?" KeySpecifier
			else if (mySymbol.equals(Symbols.QuestionMark)) {
				// A lookup after a primary needs version 3.1. It applies to the value of the
				// preceding expression, not to the context item.
				if (!checkVersion(paraCompilerMode, 3.1f, 3.1f))
					throw new XPathException(ExceptionCode.XPST0003,
							"Lookup operator not available before XPath/XQuery 3.1.");

				lexer.nextSymbol();

				compileKeySpecifier(paraCompilerMode, paraInstructionList);
			}

			mySymbol = lexer.getSymbol();
		}
	}

	// [XQ2] Lookup ::= "?" KeySpecifier
	private final void compileKeySpecifier(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// Same key forms as compileUnaryLookup, but the operand is the preceding expression. No
		// context-item instruction is emitted, and names starting with "Q{" are also rejected as
		// keys.
		SequenceType myMapOperand = theTypeStack.pop();
		if (!SequenceType.ANY_MAP.fulfilledBy(myMapOperand)
				&& !SequenceType.ANY_ARRAY.fulfilledBy(myMapOperand)
				&& !SequenceType.EMPTY_SEQUENCE.fulfilledBy(myMapOperand))
			typeCheckingExceptions.add(new XPathException(ExceptionCode.XPTY0004,
					"Map or array item expected left of KeySpecifier '?', but found: "
							+ myMapOperand.getItemType().getClass().getSimpleName()));

		InstructionList myKeySpecifier = new InstructionList();

		if (lexer.getSymbol().isName()) {
			String myNCName = ((LexedName) lexer.getSymbol()).getAsName();
			if (myNCName.contains(":") || myNCName.startsWith("Q{"))
				reportError(new XPathException(ExceptionCode.XPST0003,
						"NC-Name expected after KeySpecifier '?'", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

			myKeySpecifier.add(new PushInstruction(new XS_String(myNCName)));
			theTypeStack.push(SequenceType.STRING_ONE);

			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Symbols.NumericLiteral)) {
			LexedLiteral myKeySpecifierPal = ((LexedLiteral) lexer.getSymbol());
			reportError(
					!myKeySpecifierPal.isLiteral(XS_Integer.class), new XPathException(
							ExceptionCode.XPST0003,
							"Integer literal expected after KeySpecifier '?'",
							lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

			XS_Integer myKeySpecification = (XS_Integer) myKeySpecifierPal
					.getValue(false);
			myKeySpecifier.add(new PushInstruction(myKeySpecification));
			theTypeStack.push(SequenceType.INTEGER_ONE);

			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Symbols.Bracket_Open)) {
			lexer.nextSymbol();

			if (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {
				InstructionList mySubExpression = new InstructionList();
				compileExpression(paraCompilerMode, mySubExpression);
				reportError(!lexer.getSymbol().equals(Symbols.Bracket_Close), new XPathException(
						ExceptionCode.XPST0003,
						"')' expected to end parenthesized expression.", lexer.getSymbolPos()),
						theConfiguration.getErrorListener());

				if (mySubExpression.size() > 1)
					myKeySpecifier.add(new BlockInstruction(mySubExpression));
				else
					myKeySpecifier.add(mySubExpression);
			}
			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Symbols.Asterics)) {
			myKeySpecifier = null;
			lexer.nextSymbol();
		} else
			reportError(new XPathException(ExceptionCode.XPST0003,
					"Either NCName, IntegerLiteral, '(' or '*' expected in keySpecifier.",
					lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

		theTypeStack.pop();
		paraInstructionList.add(new LookUpInstruction(myKeySpecifier));
		theTypeStack.push(SequenceType.ANY_SEQUENCE);
	}

	// [XQ2] ArgumentList ::= "(" (Argument ("," Argument)*)? ")"
	// [XQ2] Arguments nur ExpressionSingle
	private final void compileArgumentList(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {

		// The value being called must be statically able to be a map, an array or a function.
		// Otherwise XPTY0004 is collected.
		SequenceType mySourceType = theTypeStack.pop();

		if (!SequenceType.ANY_MAP.fulfilledBy(mySourceType)
				&& !SequenceType.ANY_ARRAY.fulfilledBy(mySourceType)
				&& !SequenceType.ANY_FUNCTION.fulfilledBy(mySourceType))
			typeCheckingExceptions.add(new XPathException(ExceptionCode.XPTY0004,
					"Map, array, or function item expected left of argument list"));

		List<InstructionList> myArgumentList = new ArrayList<InstructionList>();
		boolean hasEmptyArgument = false;
		if (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {

			InstructionList myNextNthCalculation = new InstructionList();
			compileArgument(paraCompilerMode, myNextNthCalculation);
			// compileArgument represents a '?' placeholder as a null first instruction, which is
			// how partial application is detected.
			hasEmptyArgument = hasEmptyArgument || myNextNthCalculation.get(0) == null;
			myArgumentList.add(myNextNthCalculation);
			theTypeStack.pop();

			while (lexer.getSymbol().equals(Symbols.Comma)) {
				lexer.nextSymbol();

				myNextNthCalculation = new InstructionList();
				compileArgument(paraCompilerMode, myNextNthCalculation);
				hasEmptyArgument = hasEmptyArgument || myNextNthCalculation.get(0) == null;
				myArgumentList.add(myNextNthCalculation);
				theTypeStack.pop();
			}

			reportError(!lexer.getSymbol().equals(Symbols.Bracket_Close), new XPathException(
					ExceptionCode.XPST0003,
					"')' expected to end argument list.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
		}

		// The closing ')' is consumed after all arguments; for "()" it is the only symbol left.
		lexer.nextSymbol();

		// Dynamic function call or partial function application?
		if (!hasEmptyArgument) {
			InstructionList myDynamicArgumentList = new InstructionList();
			for (InstructionList myArgument : myArgumentList) {
				myDynamicArgumentList.add(new BlockInstruction(myArgument));
			}
			paraInstructionList.add(new DynamicFunctionCall(myDynamicArgumentList));
			theTypeStack.push(SequenceType.ANY_SEQUENCE);
		}
		// Partial function application
		else {
			if (!checkVersion(paraCompilerMode, 3.0f, 3.0f))
				throw new XPathException(ExceptionCode.XPST0003,
						"Partial function application not available before XPath/XQuery 3.1.");

			paraInstructionList.add(new DynamicCurriedFunctionCreator(myArgumentList));
			theTypeStack.push(SequenceType.ANY_FUNCTION);
		}
	}

	// [XQ2] Argument ::= ExprSingle | ArgumentPlaceholder
	// NOTE: a placeholder '?' is added as null
	private final void compileArgument(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// '?' as an argument becomes a null instruction. compileArgumentList checks for that null
		// at index 0.
		if (lexer.getSymbol().equals(Symbols.QuestionMark)) {
			paraInstructionList.add((Instruction) null);
			lexer.nextSymbol();
		} else
			compileSingleExpression(paraCompilerMode, paraInstructionList);
	}

	protected void compileLiteral(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		if (lexer.getSymbol() instanceof LexedLiteral) {

			// The literal's value is taken with a flag that is true only in QUERY_MODE. Its static
			// type is the atomic type of that value.
			XdmValue myValue = ((LexedLiteral) lexer.getSymbol()).getValue(paraCompilerMode == CompilerMode.QUERY_MODE);
			paraInstructionList.add(new PushInstruction(myValue));
			theTypeStack.push(SequenceType.makeSequenceType(AtomicType.makeAtomicType(myValue)));
			lexer.nextSymbol();
		} else

			reportError(new XPathException(ExceptionCode.XPST0003,
					"Literal expected, but found: " + lexer.getSymbol().toString(), lexer.getSymbolPos()),
					theConfiguration.getErrorListener());
	}

	/**
	 * Resolves $name at compile time and emits a push of its declaration. The variable stack is
	 * checked first, and only then the resolveVariableDeclaration hook.
	 */
	protected void compileVarRef(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// read 'dollar-sign'
		lexer.nextSymbol();

		QName myVarName = null;
		if (lexer.getSymbol().isName())
			myVarName = ((LexedName) lexer.getSymbol()).makeToVarQName(staticContext,
					staticContextExceptions);

		else
			reportError(
					new XPathException(ExceptionCode.XPST0003, "'<name> expected after '$'",
							lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

		VariableDeclaration myVarDecl = variableStack.getDeclaration(myVarName, staticContext.getConfiguration());
		if (myVarDecl == null) {
			myVarDecl = resolveVariableDeclaration(myVarName);
		}
		// An undeclared variable is collected as XPST0008 and no instruction is emitted.
		// ANY_SEQUENCE is still pushed so later pops find a type.
		if (myVarDecl == null) {
			staticContextExceptions.add(new XPathException(ExceptionCode.XPST0008, "$"
					+ myVarName.toString() + " is not declared or not visible in this context.",
					lexer.getSymbolPos()));

			// Make stack typesafe for later compilation steps
			theTypeStack.push(SequenceType.ANY_SEQUENCE);
		} else {
			// in case on non-XQuery evaluation, add dependance information
			registerDependance(myVarName.toString());

			// register in context (needed for external variable handling)
			staticContext.markVariable(myVarName);
			theTypeStack.push(myVarDecl.getType());
			paraInstructionList.add(new PushInstruction(myVarDecl));
		}

		// read varName
		lexer.nextSymbol();
	}

	/**
	 * Entries are separated by commas and parsed one by one with compileMapConstructorEntry, since
	 * ':' inside entries would not fit compileExpression. "map{}" consumes only the braces and
	 * adds nothing.
	 */
	protected void compileMapConstructor(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		// kill 'map'
		lexer.nextSymbol();
		// kill '{'
		lexer.nextSymbol();

		// MapContructors look like CommaExpr and can not be handled by compileExpression(...)
		if (lexer.getSymbol().equals(Symbols.Curly_Bracket_Close))
			lexer.nextSymbol(); // kill '}'
		else {
			compileMapConstructorEntry(paraCompilerMode, paraInstructionList);

			while (lexer.getSymbol().equals(Symbols.Comma)) {
				lexer.nextSymbol();
				compileMapConstructorEntry(paraCompilerMode, paraInstructionList);
			}

			reportError(
					!lexer.getSymbol().equals(Symbols.Curly_Bracket_Close),
					new XPathException(ExceptionCode.XPST0003, "'}' expected to end MapConstructor"),
					theConfiguration.getErrorListener());
			lexer.nextSymbol();
		}
	}

	/**
	 * Key and value are each one ExprSingle in their own list, separated by ':'. "map{'a': 1, 'b':
	 * 2}" yields two MapEntryConstructors, each carrying the popped static types of its key and
	 * value.
	 */
	private void compileMapConstructorEntry(CompilerMode paraCompilerMode,
			InstructionList paraInstructionList) throws XPathException {
		InstructionList myEntries = new InstructionList();

		compileSingleExpression(paraCompilerMode, myEntries);
		SequenceType myKeyType = theTypeStack.pop();
		reportError(
				!lexer.getSymbol().equals(Symbols.Colon),
				new XPathException(ExceptionCode.XPST0003,
						"':' expected after MapKeyExpr in MapConstruct"),
				theConfiguration.getErrorListener());

		lexer.nextSymbol();
		InstructionList myValues = new InstructionList();

		compileSingleExpression(paraCompilerMode, myValues);
		SequenceType myValueType = theTypeStack.pop();

		paraInstructionList.add(new MapEntryConstructor(myEntries, myKeyType, myValues, myValueType));
	}

	/**
	 * Fallback for variables not on the variable stack; returns null here, so such variables are
	 * reported as undeclared.
	 */
	protected VariableDeclaration resolveVariableDeclaration(QName paraVariableName) throws XPathException {
		return null;
	}
	
	/**
	 * Looks up the name and arity in the static context first. A match that does not accept the
	 * arity for the configured XPath version is dropped with XPST0017. If nothing is found there,
	 * the configuration's function resolver is asked, and a failure there is recorded as XPST0017
	 * as well. All failures return null.
	 */
	protected XPathFunction resolveFunction(QName paraFunctionName, int paraArity) throws XPathException
	{
		XPathFunction myResult = staticContext.getFunction(paraFunctionName, paraArity);
		
		if ( myResult != null)
		{
			if ( !myResult.acceptsArity(paraArity, theConfiguration.getXPathVersion()) )
			{
				staticContextExceptions.add(new XPathException(ExceptionCode.XPST0017,
					"Unable to resolve function '" + paraFunctionName.toString() + "'#" + paraArity + ".",
					lexer.getSymbolPos()));
					myResult = null;
			}
		}
		else // use the function resolver of the configuration if not found in the static context
		{
			myResult = theConfiguration.getFunctionResolver().getFunction(paraFunctionName, paraArity);
			if ( myResult == null )
				staticContextExceptions.add(new XPathException(ExceptionCode.XPST0017,
					"Unable to resolve function '" + paraFunctionName.toString() + "'#" + paraArity + ".",
					lexer.getSymbolPos()));
			else if ( myResult instanceof NonRuntimeFunction )
			{
				// Among NonRuntimeFunctions from the resolver, only FN_unordered is handled: it
				// switches the static ordering mode to unordered. Any other throws INTERNAL_ERROR.
				if ( myResult instanceof FN_unordered )
					staticContext.setOrderingMode(OrderingModes.UNORDERED);
				else
					throw new XPathException(ExceptionCode.INTERNAL_ERROR, "Function '" + myResult.getName() + "' implementing NonRuntimeFunction not handled.");
			}
		}
		return myResult;
	}
	
	/**
	 * The ordering mode is saved here and restored at the end, so a mode set by resolveFunction
	 * only lasts until this call has been compiled.
	 */
	private void compileFunctionCall(CompilerMode paraCompilerMode, InstructionList paraInstructionList)
			throws XPathException {
		// Remember previous setting
		OrderingModes mySavedOrderingMode = staticContext.getOrderingMode();

		// [2] FunctionName
		QName myFunctionName = null;
		if (lexer.getSymbol().isName())
			myFunctionName = ((LexedName) lexer.getSymbol())
					.makeToFunctionQName(staticContext, staticContextExceptions);
		else
			reportError(
					new XPathException(ExceptionCode.XPST0003,
							"QName or EQName expected as function name.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

		lexer.nextSymbol();

		// Check Bracket "("
		if (!lexer.getSymbol().equals(Symbols.Bracket_Open))
			reportError(new XPathException(ExceptionCode.XPST0003, "'(' expected after function name.",
					lexer.getSymbolPos()), theConfiguration.getErrorListener());

		// Set when any argument is a '?' placeholder. In that case no call is emitted and a
		// curried function item is built instead.
		boolean mustCreatePartialFunction = false;
		ArrayList<SequenceType> myArgumentTypes = new ArrayList<SequenceType>();
		ArrayList<InstructionList> myArgumentExpressions = new ArrayList<InstructionList>();

		// Check if arguments are present
		if (lexer.lookAHead(1)[0].equals(Symbols.Bracket_Close))
			lexer.nextSymbol();
		// RULE: Argument("," Argument)*
		else
			do {
				lexer.nextSymbol();
				LexedSymbol[] myTwoNextSymbols = lexer.lookAHead(1);

				// Parameter is placeholder for partial function application
				if (lexer.getSymbol().equals(Symbols.QuestionMark)
						&& (myTwoNextSymbols[0].equals(Symbols.Comma) || myTwoNextSymbols[0]
								.equals(Symbols.Bracket_Close))) {
					if (!checkVersion(paraCompilerMode, 3.0f, 3.0f))
						throw new XPathException(ExceptionCode.XPST0003,
								"Partial function application not available before XPath/XQuery 3.1.");
					mustCreatePartialFunction = true;
					myArgumentExpressions.add(null);
					myArgumentTypes.add(SequenceType.ANY_SEQUENCE);
					lexer.nextSymbol();
				}
				// Regular Argument
				else {
					InstructionList myExpression = new InstructionList();
					compileSingleExpression(paraCompilerMode, myExpression);
					myArgumentExpressions.add(myExpression);
					// Each argument is compiled into its own list and its type popped, so the
					// arity counts placeholders and real arguments alike.
					myArgumentTypes.add(theTypeStack.pop());

				}
			} while (lexer.getSymbol().equals(Symbols.Comma));

		// RULE: ")" for endOfArguments
		if (!lexer.getSymbol().equals(Symbols.Bracket_Close)) {
			reportError(new XPathException(ExceptionCode.XPST0003, "')' expected after function call.",
					lexer.getSymbolPos()), theConfiguration.getErrorListener());
		}
		lexer.nextSymbol();

		// ### CONSTRUCTORFUNKTION? ###
		Class<? extends XS_AnyType> myAtomicClass = StaticDefinitions
				.atomicClassForQName(myFunctionName);
		XPathFunction myFunction = null;

		// ### CHECKS FOR REGULAR FUNCTION ###
		// NOTE: myFunction stays null if myAtomicClass != null
		if (myAtomicClass == null)
			// Resolve Function Call either using static context or a default implementation
			myFunction = resolveFunction(myFunctionName, myArgumentTypes.size());

		try {
			// Function Call
			if (myAtomicClass == null) {
				if (myFunction != null) {

					// A full call emits the argument lists in order, followed by the FunctionCall
					// that consumes them. For a NonRuntimeFunction such as unordered only the
					// arguments are emitted, so "fn:unordered($x)" compiles to just $x.
					if (!mustCreatePartialFunction) {
						// Write expressions in Instructionsstream
						for (InstructionList myArgument : myArgumentExpressions)
							paraInstructionList.add(myArgument);

						// Non-Runtime functions get no function call
						if ( ! (myFunction instanceof NonRuntimeFunction) )
							paraInstructionList.add(new FunctionCall(myFunction, theConfiguration
								.getXPathVersion(),
								myArgumentTypes, typeCheckingExceptions));

						// The result type can depend on the argument types, which are passed to
						// getResultType here.
						theTypeStack.push(myFunction.getResultType(myArgumentTypes));

						// [TODO] Evtl. einfach nur 1 mal 'markcontextItemDepedency'?
						if (filterCount == 0 && myFunction.dependsOnContextItem(
								myArgumentTypes.size(),
								theConfiguration.getXPathVersion()))
							this.staticContext.markContextItemDependency();

						this.staticContext
								.markFocusDependency(myFunction instanceof FocusDependedXPathFunction);
					} else {
						// Partial function application
						if (!checkVersion(paraCompilerMode, 3.0f, 3.0f))
							throw new XPathException(ExceptionCode.XPST0003,
									"Partial function application not available before XPath/XQuery 3.1.");

						// The curried creator keeps the argument lists, with null at each
						// placeholder position.
						paraInstructionList.add(new CurriedFunctionCreator(myFunction, myArgumentExpressions));
						theTypeStack.push(SequenceType.ANY_FUNCTION);
					}
				} else
					theTypeStack.push(AnUntypedAtomic);
			}
			// Constructor function
			else {

				// From 4.0, a constructor accepts zero or one argument; before 4.0 exactly one. A
				// NOTATION constructor always raises XPST0017.
				if (checkVersion(paraCompilerMode, 4.0f, 4.0f)) {
					// More than one argument or xs:NOTATION => XPST0017
					reportError(myArgumentTypes.size() > 1 || myAtomicClass == XS_NOTATION.class ,
						new XPathException(ExceptionCode.XPST0017,
							"Constructor expects exactly one argument.",
							lexer.getSymbolPos()), theConfiguration.getErrorListener());
				} else {
					// Before XPath/XQuery 4.0 constructor functions of types other than xs:NOTATION
					// accept exactly one argument
					reportError(myArgumentTypes.size() != 1 || myAtomicClass == XS_NOTATION.class ,
						new XPathException(ExceptionCode.XPST0017,
							"Constructor expects exactly one argument.",
							lexer.getSymbolPos()), theConfiguration.getErrorListener());
				}

				if (!mustCreatePartialFunction) {
					for (InstructionList myArgument : myArgumentExpressions)
						paraInstructionList.add(myArgument);
					SequenceType myFunctionReturnType = SequenceType.makeSequenceType(
							myAtomicClass, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);

					// The constructor's flag is true only for a call with no arguments, as 4.0
					// allows with "xs:integer()".
					paraInstructionList.add(new ConstructorInstruction(myFunctionReturnType, myArgumentTypes.size() == 0));
					theTypeStack.push(SequenceType.makeSequenceType(myAtomicClass,
							SequenceType.OccurrenceIndicator.ZERO_OR_ONE));
				} else {
					// Partial function application
					if (!checkVersion(paraCompilerMode, 3.0f, 3.0f))
						throw new XPathException(ExceptionCode.XPST0003,
								"Partial function application (Higher order function) not available before XPath/XQuery 3.1.");

					// "xs:integer(?)" builds a curried constructor from the atomic class and name
					// instead of casting.
					paraInstructionList.add(new CurriedFunctionCreator(myAtomicClass, myFunctionName,
							myArgumentExpressions));
					theTypeStack.push(SequenceType.ANY_FUNCTION);
				}
			}
		} catch (XPathException myXPExcption) {
			reportError(myXPExcption, theConfiguration.getErrorListener());
		}

		// Restored even when no function was resolved, but not when an exception ends the
		// compilation.
		staticContext.setOrderingMode(mySavedOrderingMode);
	}

	// [46] PredicateList
	protected FilterInstruction compilePredicateList(CompilerMode paraCompilerMode)
			throws XPathException {
		// Compiles zero or more "[...]" predicates into one FilterInstruction and returns null
		// when there are none. The numeric flag is set when any predicate is numeric or the
		// predicates use the focus.
		ArrayList<InstructionList> myFilterExpressionList = new ArrayList<InstructionList>();
		boolean numericFilters = false;
		boolean dependsOnFocusBeforeFiltering = this.staticContext.dependsOnFocus();

		this.staticContext.clearFocusWatcher();
		// Predicates: zero or more
		while (lexer.getSymbol().equals(Symbols.Square_Bracket_Open)) {
			lexer.nextSymbol();
			InstructionList myPredicate = new InstructionList();
				// Raised around each predicate so context-item uses inside it are not counted as
				// dependencies of the whole expression.
				filterCount++;
			compileExpression(paraCompilerMode, myPredicate);
				filterCount--;
			myFilterExpressionList.add(myPredicate);
			reportError(!lexer.getSymbol().equals(Symbols.Square_Bracket_Close), new XPathException(
					ExceptionCode.XPST0003,
					"']' expected to end predicate.", lexer.getSymbolPos()),
					theConfiguration.getErrorListener());

			lexer.nextSymbol();

			SequenceType myRightOperand = theTypeStack.pop();
			// A numeric predicate such as "[3]" is positional, so it marks a focus dependency and
			// sets the numeric flag for the whole list.
			if (ArithmeticInstruction.isNumericType(myRightOperand)) {
				this.staticContext.markFocusDependency(true);
				numericFilters = true;
			}
		}

		// If no predicate used the focus, the state saved before the predicates is restored.
		boolean dependsOnFocusAfterFiltering = this.staticContext.dependsOnFocus();
		if (!dependsOnFocusAfterFiltering)
			this.staticContext.markFocusDependency(dependsOnFocusBeforeFiltering);

		if (myFilterExpressionList.size() != 0) {
			return new FilterInstruction(myFilterExpressionList, numericFilters | dependsOnFocusAfterFiltering);
		} else {
			return null;
		}
	}

	/**
	 * Decides from the current symbol and two symbols of lookahead whether a postfix expression
	 * starts here rather than an axis step. "count(a)" gives true because a function name is
	 * followed by '('. "child::a" or "a" gives false and is compiled as an axis step.
	 */
	protected boolean isPostfixExpressionStart(CompilerMode paraCompilerMode) throws XPathException {
		LexedSymbol mySymbol0 = lexer.getSymbol();

		LexedSymbol[] myNextSymbols = lexer.lookAHead(2);
		LexedSymbol mySymbol1 = myNextSymbols[0];
		LexedSymbol mySymbol2 = myNextSymbols[1];

		// A URI literal starts a postfix expression only as the start of an EQName followed by '('
		// or the '#' token. Other literals always do. Further starts are '$', '(', '.', '[', '?',
		// "function(", "map{", "array{" and, from 4.0, "fn" or "function" followed by '(' or '{'.
		return ((mySymbol0.isLiteral() && !mySymbol0.isLiteral(XS_AnyURI.class))
				|| mySymbol0.equals(Symbols.Dollar)
				|| mySymbol0.equals(Symbols.Bracket_Open)
				|| mySymbol0.equals(Symbols.Dot)
				|| (mySymbol0.isFunctionName(paraCompilerMode, theConfiguration) && mySymbol1
						.equals(Symbols.Bracket_Open))
				|| (mySymbol0.isLiteral(XS_AnyURI.class) && mySymbol1.isName() && mySymbol2
						.equals(Symbols.Bracket_Open))
				|| ((mySymbol0.isKeyword("function")) && mySymbol1.equals(Symbols.Bracket_Open))
				||  (checkVersion(paraCompilerMode, 4.0f, 4.0f)
						&& (mySymbol0.isKeyword("function") || mySymbol0.isKeyword("fn"))
						&& (mySymbol1.equals(Symbols.Bracket_Open) || mySymbol1.equals(Symbols.Curly_Bracket_Open)))
				|| (mySymbol0.isFunctionName(paraCompilerMode, theConfiguration) && mySymbol1
						.equals(Symbols.Digit))
				|| (mySymbol0.isLiteral(XS_AnyURI.class) && mySymbol1.isName() && mySymbol2
						.equals(Symbols.Digit))
				|| (mySymbol0.isKeyword("map") && mySymbol1.equals(Symbols.Curly_Bracket_Open))
				|| (mySymbol0.isKeyword("array") && mySymbol1.equals(Symbols.Curly_Bracket_Open))
				|| (mySymbol0.equals(Symbols.Square_Bracket_Open))
				|| (mySymbol0.equals(Symbols.QuestionMark)));
	}

	/**
	 * Reports only when the condition is true. Callers use it as a one-line "fail unless" check.
	 */
	public static void reportError(boolean paraIsTrueForException, XPathException paraException,
			ErrorListener paraErrorListener) throws XPathException {
		if (paraIsTrueForException)
			reportError(paraException, paraErrorListener);
	}

	/**
	 * The listener, if any, is told first, then the exception is always thrown. Code after a call
	 * to reportError is therefore never reached.
	 */
	public static void reportError(XPathException paraException, ErrorListener paraErrorListener)
			throws XPathException {
		if (paraErrorListener != null)
			paraErrorListener.error(paraException);
		throw paraException;
	}

	/**
	 * Only a space character or a comment start "(:" counts.
	 */
	private boolean containsWhitespace(String paraString) {
		if (paraString.indexOf(" ") != -1)
			return true;
		else if (paraString.indexOf("(:") != -1)
			return true;
		else
			return false;
	}

	/**
	 * EQNames need version 3.0 of the language the mode compiles: XQuery in QUERY_MODE, XPath
	 * otherwise.
	 */
	public static boolean eqNamesAreAllowed(CompilerMode paraMode,
			XQueryConfiguration paraConfiguration) {
		if (paraMode == CompilerMode.QUERY_MODE)
			return paraConfiguration.getXQueryVersion() >= 3.0f;
		else
			return paraConfiguration.getXPathVersion() >= 3.0f;
	}

	public static boolean isValidString(String paraString) {
		for (int myCharPosition = 0; myCharPosition < paraString.length(); myCharPosition++) {
			if (!isValidChar(paraString.charAt(myCharPosition)))
				return false;
		}
		return true;
	}

	/**
	 * The Char ranges of XML 1.0: tab, line feed, carriage return, and the listed ranges above
	 * 0x20 that leave out the surrogate block and 0xFFFE and 0xFFFF.
	 */
	public static boolean isValidChar(int paraChar) {
		return paraChar == 0x9 || paraChar == 0xA || paraChar == 0xD
				|| (paraChar >= 0x20 && paraChar <= 0xD7FF) || (paraChar >= 0xE000 && paraChar <= 0xFFFD)
				|| (paraChar >= 0x10000 && paraChar <= 0x10FFFF);
	}

	/**
	 * Only the version of the mode's language is compared. checkVersion(XPATH_SELECT_MODE, 3.1f,
	 * 3.1f) is false with XPath 3.0 whatever the XQuery version.
	 */
	boolean checkVersion(CompilerMode paraMode, float paraXPathVersion, float paraXQueryVersion) {
		if (paraMode == CompilerMode.QUERY_MODE)
			return theConfiguration.getXQueryVersion() >= paraXQueryVersion;
		else
			return theConfiguration.getXPathVersion() >= paraXPathVersion;
	}

}
