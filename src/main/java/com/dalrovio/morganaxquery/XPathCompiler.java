/*
 * Compiles XPath expression strings into XPathSelector objects and XSLT match-pattern strings into
 * XPathMatcher objects by recursive descent over the inherited lexer, filling InstructionLists as
 * it goes. Each public entry first resets state with prepareCompilation, then builds a fresh Lexer
 * and SequenceTypeCompiler, runs the grammar methods, and calls finishCompilation, which throws
 * the first collected static or type error. Any symbol left before EOF is then reported as
 * XPST0003. Pattern steps are emitted in source order with PARENT or ANCESTOR links and the list
 * is reversed, so matching starts at the candidate node and walks upward. The lexer, static
 * context, type stack and exception lists are shared inherited fields, so each grammar method
 * expects the lexer to sit on its first token and leaves it on the first token it did not consume.
 */
package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.instructions.BlockInstruction;
import com.dalrovio.morganaxpath.instructions.FilterInstruction;
import com.dalrovio.morganaxpath.instructions.FunctionCall;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.MatchStepInstruction;
import com.dalrovio.morganaxpath.instructions.NodeSelectionStep;
import com.dalrovio.morganaxpath.instructions.PatternOrInstruction;
import com.dalrovio.morganaxpath.instructions.SelectSequence;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.instructions.statics.StaticInstructions;
import com.dalrovio.morganaxpath.instructions.xslt3.MatchSequence;
import com.dalrovio.morganaxpath.instructions.xslt3.PatternExceptInstruction;
import com.dalrovio.morganaxpath.instructions.xslt3.PatternInsersectInstruction;
import com.dalrovio.morganaxpath.instructions.xslt3.PatternUnionInstruction;
import com.dalrovio.morganaxpath.kindtest.AttributeTest;
import com.dalrovio.morganaxpath.kindtest.DocumentNodeTest;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.kindtest.NamespaceTest;
import com.dalrovio.morganaxpath.kindtest.NodeTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.lexer.LexedName;
import com.dalrovio.morganaxquery.lexer.LexedSymbol;
import com.dalrovio.morganaxquery.lexer.Lexer;
import com.dalrovio.morganaxquery.lexer.Symbols;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *  Compiler for XPath expressions and XSLT match patterns.
 *
 */
public class XPathCompiler extends CompilerCommons {

    /**
     * Namespace URI reserved for the xml prefix.
     */
    public static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";
    /**
     * Namespace URI reserved for the xmlns prefix.
     */
    public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

    /**
     * Mode given to prepareCompilation by compileXPath; the parser itself always runs in
     * XPATH_SELECT_MODE there, and pattern compilation ignores this field and always uses
     * XPATH_MATCH_MODE.
     */
    private final CompilerMode theMode;

    /**
     * Create an XPATHCompiler object.
     * @param config        The used configuration.
     * @param mode          The compiler mode used for XPath expressions.
     */
    protected XPathCompiler(XQueryConfiguration config, CompilerMode mode) {
        // The superclass keeps the configuration, which every compile call later reads for the
        // error listener, XPath version, whitespace handling and dump mode.
        super(config);
        theMode = mode;
    }


    /**
     *  Compile a generic XPath Expr to a XPathSelctor object.
     * @param expression    The XPath expr.
     * @return              The resulting XPathSelector object.
     */
    public XPathSelector compileXPath(String expression) throws XPathException {
        // Passing a null base URI leaves whatever base URI prepareCompilation put into the static
        // context.
        return compileXPath( expression, null);
    }

    /**
     *  Compile a generic XPath Expr to a XPathSelctor object.
     * @param expression    The XPath expr.
     * @param baseURI       The base URI.
     * @return              The resulting XPathSelector object.
     */
    public XPathSelector compileXPath(String expression, XS_AnyURI baseURI) throws XPathException {

        // Must run before the base URI is set and the lexer is created, because it resets the
        // per-compilation state that the following steps fill in.
        prepareCompilation( theMode);

        // Only a non-null, non-empty URI overrides the default; an empty string is treated the
        // same as null.
        if ((baseURI != null) && !baseURI.getStringValue().equals("")) {
            staticContext.setBaseURI( baseURI);
        }
        // Decides whether the lexer accepts braced URI names and is kept to choose the error
        // message for a leftover '{' below.
        boolean eqNames = eqNamesAreAllowed( CompilerMode.XPATH_SELECT_MODE, theConfiguration);

        // A new lexer replaces any lexer left in the inherited field by an earlier call on this
        // object.
        lexer = new Lexer( expression,
                    theConfiguration.getXPathNormalizeWhitespace(),
                    eqNames);

        // Primes the lexer so getSymbol returns the first token before the grammar methods read
        // it.
        lexer.nextSymbol();

        // The type compiler shares the static context and both exception lists, so errors it
        // records are thrown later by finishCompilation.
        sequenceTypeCompiler =
             new SequenceTypeCompiler( CompilerMode.XPATH_SELECT_MODE,
                                        staticContext,
                                        staticContextExceptions,
                                        typeCheckingExceptions,
                                        theConfiguration.getErrorListener() );

        // compileExpression appends the whole expression to this list, and rewrite is applied once
        // to the finished list before the selector is built.
        InstructionList list = new InstructionList();
        compileExpression( CompilerMode.XPATH_SELECT_MODE, list);
        list.rewrite();

        // Runs before the leftover-symbol check, so a collected static or type error wins over an
        // unconsumed-input error.
        finishCompilation();

        XPathSelector xPathSelector = new XPathSelector( list, staticContext );
        // The grammar stops at the first symbol it cannot use, so anything but EOF here means
        // trailing input; for "a b" the parser takes a and stops on b.
        if ( !lexer.getSymbol().equals(Symbols.EOF) ) {
            String message = "Unexpected symbol beyond end of expression: '" +
                 lexer.getSymbol().getSymbol().toString() + "'.";
            // A leftover '{' while EQNames are off points to a braced URI name such as
            // Q{uri}local, so the message names that instead.
            if ((lexer.getSymbol().equals(Symbols.Curly_Bracket_Open)) && !eqNames) {
                message = "NO EQNames allowed before XQuery/XPath 3.0.";
            }
            reportError(     new XPathException
                                    ( XPathException.ExceptionCode.XPST0003,
                                      message,
                                      lexer.getSymbolPos() ),
                              theConfiguration.getErrorListener());
        }
        // In dump mode the compiled instruction tree is printed before the selector is returned.
        if (getConfiguration().getDumpMode() ) {
            xPathSelector.dump();
        }
        return xPathSelector;

    }

    /**
     * Compile an XSLT Pattern expression to an XPathMatcher object.
     * @param expression    the expression.
     * @param version       the version of the pattern.
     * @return              the compiled Pattern object.
     * @throws XPathException   for syntax errors.
     */
    public XPathMatcher compilePattern(String expression, PatternVersions version ) throws XPathException {
        // Delegates with no base URI string, so the fresh match-mode context keeps its default
        // base URI.
        return compilePattern( expression, null, version);
    }

    /**
     * Same as the two-argument form but with the base URI as a string; version selects the XSLT
     * 2.0 grammar (only '|' between path patterns) or the XSLT 3.0 grammar (union, intersect,
     * except, variables and a few functions).
     */
    public XPathMatcher compilePattern(String expression, String baseURIString, PatternVersions version ) throws XPathException {

		// A pattern always gets a fresh match-mode static context.
		staticContext = new StaticXQueryContext(getConfiguration(), CompilerMode.XPATH_MATCH_MODE);

		// Runs after the fresh static context is installed, so the reset acts on that context, and
		// always in match mode rather than theMode.
		prepareCompilation( CompilerMode.XPATH_MATCH_MODE);

		if ((baseURIString != null) && (baseURIString.equals("") == false)) {
			// Only a non-empty string is converted to an XS_AnyURI and set on the context.
			XS_AnyURI baseURI = XS_AnyURI.makeXS_AnyURI(baseURIString);
			staticContext.setBaseURI(baseURI);
		}

		// Kept only to pick the error message for a leftover '{' after parsing.
		boolean eqNames = eqNamesAreAllowed( CompilerMode.XPATH_MATCH_MODE, theConfiguration);
	    lexer = new Lexer( expression,
				    theConfiguration.getXPathNormalizeWhitespace(),
				    eqNamesAreAllowed( CompilerMode.XPATH_MATCH_MODE, theConfiguration));

		// Primes the lexer so the pattern grammar sees the first token.
		lexer.nextSymbol();

		// Shares the exception lists with this compiler, so type errors found while compiling
		// sequence types in predicates surface in finishCompilation.
		sequenceTypeCompiler =
		     new SequenceTypeCompiler( CompilerMode.XPATH_MATCH_MODE,
						staticContext,
						staticContextExceptions,
						typeCheckingExceptions,
						theConfiguration.getErrorListener() );

        InstructionList insts = new InstructionList();

        // The chosen grammar fills insts with a single top-level entry, a nested list or a
        // union-style instruction, which the matcher runs.
        switch (version ) {
        	case XSLT_2:
        		compilePatternExpression( CompilerCommons.CompilerMode.XPATH_MATCH_MODE, insts );
        	break;
        	case XSLT_3:
        		compile30PatternExpression( CompilerCommons.CompilerMode.XPATH_MATCH_MODE, insts );
        		break;
        }

		// Throws the first collected error before the matcher is built or the trailing input is
		// checked.
		finishCompilation();

		XPathMatcher result = new XPathMatcher( insts, staticContext, version);
		// Same trailing-input rule as for XPath: a pattern such as "a b" leaves b unconsumed and
		// fails with XPST0003.
		if (lexer.getSymbol().equals(Symbols.EOF) == false) {
		    String message = "Unexpected symbol beyond end of expression: '" + lexer.getSymbol().getSymbol().toString() + "'.";
		    if ((lexer.getSymbol().equals(Symbols.Curly_Bracket_Open)) && (eqNames == false)) {
			message = "NO EQNames allowed before XQuery/XPath 3.0.";
		    }
		    reportError(new XPathException(XPathException.ExceptionCode.XPST0003, message, lexer.getSymbolPos()), theConfiguration.getErrorListener());
		}

		if (getConfiguration().getDumpMode()) {
		    // The source pattern is printed first so the dumped instruction tree can be matched to
		    // its input.
		    System.out.println("Result for " + expression);
		    result.dump();
		}

		return result;

    }


    /**
     * Drops the type compiler before any check, so it is released even when an exception is
     * thrown. Only the first entry of each list is thrown; static-context errors take precedence
     * over type-checking errors, and the rest are not reported.
     */
    void finishCompilation() throws XPathException {

        sequenceTypeCompiler = null;

		// A non-empty list means a static error was collected without being thrown at once.
		if (staticContextExceptions.size() != 0) {
	        throw staticContextExceptions.get(0);
		}

		// Type errors such as XPTY0019 from path steps are collected and thrown only here.
		if (typeCheckingExceptions.size() != 0) {
	        throw typeCheckingExceptions.get(0);
		}

    }



    ///////////////////////////////
    //
    // Compile an unrestricted Pattern
    //




    private void compile30PatternExpression( final CompilerMode mode, InstructionList theInstructions) throws XPathException {

        // Top level of an XSLT 3.0 pattern: a leading '.' with optional predicates, e.g. ".[@a]",
        // matches through the context item; anything else goes to the union grammar. The result is
        // added to theInstructions as one nested list.
        InstructionList subExpr = new InstructionList();

        // Look for dot shortcuts
        if (lexer.getSymbol().equals(Symbols.Dot)) {
            // Consumes the '.' so the predicate compiler starts on '[' or on whatever follows.
            lexer.nextSymbol();
            subExpr.add(StaticInstructions.ContextNodeInstruction);
            // Predicates are compiled as select-mode expressions; null means no '[' followed, so
            // only the context instruction is added.
            FilterInstruction tmpFilter = compilePredicateList( CompilerMode.XPATH_SELECT_MODE );
            if (tmpFilter != null) {
                subExpr.add(tmpFilter);
            }
        } else {
        	// isXSLT false marks the outermost level, where a part may start with '/' or '//' and
        	// is compiled as reversed match steps.
        	compile30UnionExpP( mode, false, subExpr );
        }

        theInstructions.add( subExpr );
    }




    /**
     * Folds '|' and the keyword union left-associatively: "a | b union c" becomes Union(Union(a,
     * b), c). Each operand comes from the intersect/except level, so those operators bind tighter
     * than union.
     */
    private void compile30UnionExpP(final  CompilerMode mode, final boolean isXSLT, InstructionList theInstructions) throws XPathException {

        InstructionList leftExpr = new InstructionList();
        compile30IntersectExceptExprP( mode, isXSLT, leftExpr );

        // '|' and the union keyword are interchangeable here.
        while (lexer.getSymbol().equals(Symbols.Pipe) || (lexer.getSymbol().isKeyword("union"))) {
                lexer.nextSymbol();
                InstructionList rightExpr = new InstructionList();
                compile30IntersectExceptExprP( mode, isXSLT,  rightExpr );
                InstructionList tmpList = new InstructionList();
                // The union instruction owns both operand lists, and its wrapping list becomes the
                // new left operand for the next round.
                tmpList.add(new PatternUnionInstruction(leftExpr, rightExpr));
                leftExpr = tmpList;
        }

        theInstructions.add( leftExpr );
    }


    /**
     * Handles intersect and except at equal precedence, folded left to right: "a except b
     * intersect c" becomes Intersect(Except(a, b), c). Operands are single path patterns.
     */
    private void compile30IntersectExceptExprP(final CompilerMode mode, final boolean isXSLT, InstructionList theInstructions) throws XPathException {

        InstructionList leftExpr = new InstructionList();
        compile30PathExprP( mode, isXSLT,  leftExpr );

        LexedSymbol symbol = lexer.getSymbol();
        while (lexer.getSymbol().isKeyword("intersect") || lexer.getSymbol().isKeyword("except")) {

            // Re-read on each round because the previous operand moved the lexer.
            symbol = lexer.getSymbol();
            InstructionList rightExpr = new InstructionList();

            if (symbol.isKeyword("intersect")) {
                // Skips the keyword so the right operand starts on its first token.
                lexer.nextSymbol();
                compile30PathExprP( mode, isXSLT, rightExpr );
                InstructionList tmpList = new InstructionList();
                tmpList.add(new PatternInsersectInstruction(leftExpr, rightExpr));
                leftExpr = tmpList;
            } else {
                // Same steps as the intersect branch, only the instruction built differs.
                lexer.nextSymbol();
                compile30PathExprP( mode, isXSLT,  rightExpr );
                InstructionList tmpList = new InstructionList();
                tmpList.add(new PatternExceptInstruction(leftExpr, rightExpr));
                leftExpr = tmpList;
            }
        }

        theInstructions.add( leftExpr );
    }


    /**
     * Decides whether a name followed by '(' is one of the functions a pattern may start with:
     * doc, id, element-with-id, key or root. A braced URI name passes only in the standard
     * function namespace; any other name is judged by its local part alone, so "key" and
     * Q{standard-fn-uri}key pass while Q{other}key does not.
     */
    private boolean isFunctionName( LexedName qName) {

        // A braced URI outside the standard function namespace is never a pattern function,
        // whatever its local part.
        if  (qName.isBracedURILiteral() && (! "http://www.w3.org/2005/xpath-functions".equals(qName.getNamespaceURI()))) {
            return false;
        }

        String local = qName.getLocalPart();

        // Any other local part makes the caller fall through to ordinary path-pattern handling,
        // where the name becomes a node test.
        if ( local.equals("doc") || local.equals("id") || local.equals("element-with-id") || local.equals("key") || local.equals("root")) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Compiles one operand of union/intersect/except, picking the form from the first token: '('
     * gives a parenthesized union, '$' a variable-based selection, an allowed function name
     * followed by '(' a function-based selection, and anything else a path pattern wrapped in a
     * MatchSequence.
     */
    private void compile30PathExprP( final CompilerMode mode, final boolean isXSLT, InstructionList theInstructions) throws XPathException {

        LexedSymbol symbol = lexer.getSymbol();

        // A parenthesized operand reuses the full 3.0 union grammar inside the brackets.
        if (lexer.getSymbol().equals(Symbols.Bracket_Open)) {

            InstructionList subInsts = new InstructionList();

            // Parenthesized expression
            lexer.nextSymbol();

            // isXSLT stays false, so parts inside the brackets may again start with '/' or '//'.
            compile30UnionExpP( mode,false, subInsts );

            // The inner list is wrapped in a block so it stays one operand for the enclosing
            // operator.
            theInstructions.add( new BlockInstruction(subInsts) );

            reportError(
                    !lexer.getSymbol().equals(Symbols.Bracket_Close),
                    new XPathException( XPathException.ExceptionCode.XPST0003,
                            "')' expected",
                            lexer.getSymbolPos() ),
                            theConfiguration.getErrorListener());

            // Moves past ')' so the predicate compiler sees a following '[' if there is one.
            lexer.nextSymbol(); // Point behind the ')'

            // Clears focus tracking so dependsOnFocus below reflects only the predicates compiled
            // after it.
            staticContext.clearFocusWatcher();

            // Maybe more predicates.
            FilterInstruction tmpFilter = compilePredicateList( CompilerMode.XPATH_SELECT_MODE );

            if (tmpFilter != null) {
                // A predicate on a parenthesized operand that uses the context item, e.g.
                // "(a|b)[.]", is rejected, while one that does not, e.g. "(a|b)[1]", is kept.
                if (staticContext.dependsOnFocus()) {
                    reportError(
                            new XPathException( XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED,
                                    "Top level predicate with focus not supported yet.",
                                    lexer.getSymbolPos() ),
                                    theConfiguration.getErrorListener());
                }
                // The filter runs after the block, on the nodes the parenthesized pattern
                // produced.
                theInstructions.add(tmpFilter);
            }
            // Cleared again so focus use recorded here does not leak into later operands.
            staticContext.clearFocusWatcher();

        } else {
            InstructionList subExpr = new InstructionList();

            if  (symbol.equals(Symbols.Dollar)) {

                SelectSequence ss = new SelectSequence();
                // ss is added before it is filled; since the same object is shared, everything
                // added to it below is still part of theInstructions.
                theInstructions.add(ss);

                // The variable reference is compiled into ss as the source sequence of the
                // selection.
                compileVarRef( mode, ss);

                // Look for Predicates

                FilterInstruction tmpFilter = compilePredicateList( CompilerMode.XPATH_SELECT_MODE );

                if (tmpFilter != null) {
                    // Predicates filter the variable's value before any path steps, as in
                    // "$v[1]/a".
                    ss.add(tmpFilter);
                }

                symbol = lexer.getSymbol();
                // '/' continues with a selecting path from the variable's nodes, e.g. "$v/a".
                if (symbol.equals(Symbols.Slash)) {
                    lexer.nextSymbol();
                    compile30XSLTRelativePathExpression( mode, ss );
                } else if (symbol.equals(Symbols.Double_Slash)) {
                    // '//' is expanded into a descendant-or-self::node() step followed by the next
                    // step, so "$v//a" selects a among all descendants of $v.
                    ss.add(new NodeSelectionStep(ModelNode.NodeAxis.DESCENDANT_OR_SELF, NodeTest.NodeTest));
                    lexer.nextSymbol();
                    compile30XSLTRelativePathExpression( mode, ss );
                }

                // Added after the selection, so it works on the sequence ss yields when the
                // pattern is tested.
                theInstructions.add(StaticInstructions.IsInSequenceInstruction);

           } else if (symbol.isName() && lexer.lookAHead(1)[0].equals(Symbols.Bracket_Open) && isFunctionName((LexedName) symbol)) {

                // Calls of the functions allowed in patterns are compiled here explicitly.
                LexedName qName = (LexedName) symbol;
                // Two advances: past the function name, then past '('.
                lexer.nextSymbol();
                lexer.nextSymbol(); // Move behind '('

                // Allocate Select sequence object.
                SelectSequence ss = new SelectSequence();

                // compile the Argument list of the function.
                ArrayList<SequenceType> argTypeList = new ArrayList<SequenceType>();

                // An immediate ')' leaves argTypeList empty, so the function resolves with arity
                // 0, as root() needs.
                if (  !lexer.getSymbol().equals( Symbols.Bracket_Close ) ) {
                    // Argument List
                    boolean ok = true;
                    while (ok) {
                        // Arguments may only be variable references or literals; e.g. "key('k',
                        // $v)" gives one literal and one variable reference.
                        if (lexer.getSymbol().equals( Symbols.Dollar) ) {
                            compileVarRef( mode, ss );
                        } else {
                            compileLiteral( mode, ss );
                        }
                        // Every argument is typed as any sequence, so only the argument count
                        // matters for resolution.
                        argTypeList.add(SequenceType.ANY_SEQUENCE);

                        // A comma means another argument follows; anything else ends the loop with
                        // the lexer on the expected ')'.
                        if (lexer.getSymbol().equals(Symbols.Comma)) {
                            lexer.nextSymbol();
                        } else {
                            ok = false;
                        }
                    }

                    if (!lexer.getSymbol().equals( Symbols.Bracket_Close ) ) {
                        reportError(
                                !lexer.getSymbol().equals( Symbols.Bracket_Close ),
                                new XPathException( XPathException.ExceptionCode.XPST0003,
                                        "')' expected in ArgumentListP",
                                            lexer.getSymbolPos()),
                                            theConfiguration.getErrorListener());
                    }

                }

                // Resolving of the function.
                XPathFunction fun = resolveFunction( qName.makeToFunctionQName( staticContext, staticContextExceptions ), argTypeList.size());

                // Resolution uses the name converted against the static context and the argument
                // count, so key with one argument finds a different function from key with two.
                if (fun == null) {
                    reportError(
                            new XPathException( XPathException.ExceptionCode.XPST0003,
                                    "Function '" + qName.getAsName() + "' not found.",
                                    lexer.getSymbolPos() ),
                                    theConfiguration.getErrorListener());
                }

                // Handling of functions valid in XSLT patterns.
                if (fun.getName().getLocalPart().equals("root") && (argTypeList.size() != 0)) {
                    // root in a 3.0 pattern may take no argument, so "root($x)" is reported while
                    // "root()" passes.
                    reportError(new XPathException
                            ( XPathException.ExceptionCode.XPST0003,
                              "Argument list of function 'root' must be empty in XSLT 3.0 match pattern.",
                              lexer.getSymbolPos() ),
                              theConfiguration.getErrorListener());
                }

                // The call instruction shares typeCheckingExceptions, so argument type problems it
                // finds surface through finishCompilation.
                ss.add(new FunctionCall(fun, theConfiguration.getXPathVersion(), argTypeList, this.typeCheckingExceptions));

                // Steps past ')', which the loop above only checked.
                lexer.nextSymbol(); // Move behin the ')'

                // Include maybe following predicates.
                FilterInstruction tmpFilter = compilePredicateList( CompilerMode.XPATH_SELECT_MODE );
                // Predicates apply to the function result, as in "key('k', 'v')[@a]".
                if (tmpFilter != null) {
                    ss.add(tmpFilter);
                }

                symbol = lexer.getSymbol();
                // Same path continuation as after a variable: "doc('x')/a" selects from the
                // function's nodes.
                if (symbol.equals(Symbols.Slash)) {
                    lexer.nextSymbol();
                    compile30XSLTRelativePathExpression( mode, ss );
     			} else if (symbol.equals(Symbols.Double_Slash)) {
     			    // '//' becomes a descendant-or-self::node() step before the next step.
     			    ss.add(new NodeSelectionStep(ModelNode.NodeAxis.DESCENDANT_OR_SELF, NodeTest.NodeTest));
     			    lexer.nextSymbol();
     			    compile30XSLTRelativePathExpression( mode, ss );
                }


                // Unlike the variable branch, ss is added only once fully built.
                theInstructions.add(ss);

                // The membership check follows the selection, as for variables.
                theInstructions.add(StaticInstructions.IsInSequenceInstruction);


            } else {
            	// At the outermost level the operand becomes a reversed chain of match steps;
            	// inside a parenthesized step (isXSLT true) it is compiled as a selecting path
            	// instead.
            	if (isXSLT == false) {
					// Look for path expression indicators.
					InstructionList subInsts = new InstructionList();

					if (symbol.equals(Symbols.Slash)) {
						// A leading '/' adds a document-node test as the first step; after
						// reversal it is checked last, so "/a" needs a's parent to be the document
						// node. A bare "/" matches only the document node, since the relative part
						// is optional.
						subInsts.add(new MatchStepInstruction(DocumentNodeTest.DocumentNodeTest));
						lexer.nextSymbol();
						if (lexer.getSymbol().isStartsOfRelativePathExpr(false)) {
							compile30RelativePathExprP( mode, subInsts, ModelNode.NodeAxis.PARENT);
						}
					} else if (symbol.equals(Symbols.Double_Slash)) {
						// A leading '//' adds no document-node test; the first step only gets the
						// PARENT link, so "//a" matches any a.
						lexer.nextSymbol();
						compile30RelativePathExprP( mode, subInsts, ModelNode.NodeAxis.PARENT);
					} else {
						// Entry point for the regular path expressions.
						compile30RelativePathExprP( mode, subInsts, null);
					}

					// Steps were added in source order; reversing puts the candidate node's own
					// test first. For "a//b" the list [a, b(ANCESTOR)] becomes [b(ANCESTOR), a]:
					// the node must be b and some ancestor must be a.
					subInsts.reverse();

					// The reversed steps stay nested as one entry of subExpr.
					subExpr.add(subInsts);
            	} else {
            		compile30XSLTRelativePathExpression( mode, subExpr );
            	}
                // Each non-variable, non-function operand ends up inside a MatchSequence,
                // whichever branch built it.
                theInstructions.add(new MatchSequence(subExpr));

            }
        }

    }

    /**
     * Compiles a selecting path used inside patterns: after "$v/" or "f(...)/", or inside a
     * parenthesized step. If the caller passes its own SelectSequence, every step is appended
     * straight into it; otherwise a new SelectSequence is built here and added at the end. Each
     * '/' checks, through the shared type stack, that the previous step can produce nodes.
     */
    private void compile30XSLTRelativePathExpression(
    	    final CompilerMode mode, InstructionList theInstructions)
    throws XPathException {
    	  InstructionList firstInstructions = new InstructionList();
          // The first step pushes its result type onto theTypeStack, which the loop below pops.
          compile30XSLTStepExpression(mode, firstInstructions);

          LexedSymbol symbol = lexer.getSymbol();

          if (symbol.equals(Symbols.Slash) || (symbol.equals(Symbols.Double_Slash))) {

              SelectSequence ss = null;
              // Reusing the caller's SelectSequence keeps the variable or function source and the
              // following steps in one selection.
              if (theInstructions instanceof SelectSequence) {
                  ss = (SelectSequence) theInstructions;
                  theInstructions.add(firstInstructions);
              } else {
                  ss = new SelectSequence();
                  // A first step made of several instructions is wrapped in a block so it acts as
                  // one source for the following steps.
                  if (firstInstructions.size() > 1) {
                      ss.add(new BlockInstruction(firstInstructions));
                  } else {
                      ss.add(firstInstructions);
                  }
              }

              while (symbol.equals(Symbols.Slash) || (symbol.equals(Symbols.Double_Slash))) {

                  // Type checking of the first expr.
                  SequenceType type = theTypeStack.pop();
                  // Pops the type of the operand left of '/'; an empty-sequence operand is
                  // reported as XPST0005 at once.
                  if (type == SequenceType.EMPTY_SEQUENCE) {
                      reportError(
                              new XPathException( XPathException.ExceptionCode.XPST0005,
                            		  "Empty sequence not allowed as first operand of '/'",
                            		  lexer.getSymbolPos() ),
                            		  theConfiguration.getErrorListener());
                  }
                  // An operand that may hold atomic values, such as xs:integer, is recorded as
                  // XPTY0019 but not thrown until finishCompilation; node, element, document or
                  // generic-item types pass.
                  if (!(SequenceType.NODE_ONE.fulfilledBy(type) || AnElement.fulfilledBy(type) || ADocumentNode.fulfilledBy(type) || (type.getItemType() == AnItem.AnItem))) {
                      typeCheckingExceptions.add(
                    		  new XPathException( XPathException.ExceptionCode.XPTY0019,
                    		  "Type node expected as first operand of '/' but "+type.toString()+" was found.",
                    		  lexer.getSymbolPos() ));
                  }

                  if (symbol.equals(Symbols.Double_Slash)) {
                      // '//' inserts a descendant-or-self::node() step, so "a//b" selects b among
                      // all descendants of each a.
                      ss.add(new NodeSelectionStep(ModelNode.NodeAxis.DESCENDANT_OR_SELF, NodeTest.NodeTest));
                  }

                  // Skips the '/' or '//' so the next step starts on its first token.
                  lexer.nextSymbol();

                  // Each following step goes into ss and pushes its own type for the next round.
                  compile30XSLTStepExpression(mode, ss );

                  // The loop continues only while another '/' or '//' follows.
                  symbol = lexer.getSymbol();

              }

              // Now we have to do type the stack at the end of the operation.
              if (!theTypeStack.isEmpty()) {
                  // Replaces the last step's type with its zero-or-more form, e.g. element()
                  // becomes element()*, since a path may return any number of nodes; a type
                  // without an item type becomes EMPTY_TYPE.
                  SequenceType type = theTypeStack.pop();
                  if (type.getItemType() != null) {
                      theTypeStack.push(SequenceType.makeSequenceType(type, SequenceType.OccurrenceIndicator.ZERO_OR_MORE));
                  } else {
                      theTypeStack.push(SequenceType.EMPTY_TYPE);
                  }

              }
              // A caller-supplied SelectSequence already holds every step, so only one built here
              // has to be added.
              if (!(theInstructions instanceof SelectSequence)) {
                  theInstructions.add(ss);
              }

          } else {
              // A single step without '/' keeps its type on the stack; a bare axis step is still
              // wrapped in a SelectSequence, while other single steps are added as they are.
              if (firstInstructions.get(0) instanceof NodeSelectionStep) {
                  SelectSequence ss = new SelectSequence();
                  ss.add(firstInstructions);
                  theInstructions.add(ss);
              } else {
                  theInstructions.add( firstInstructions );
              }
          }
    }

    /**
     * Compiles one step of a selecting path: a parenthesized union, with isXSLT true so inner
     * operands become selecting paths too, or an axis step compiled in select mode.
     */
    private void compile30XSLTStepExpression(
            final CompilerMode mode, InstructionList theInstructions)
            		throws XPathException {
        if  (lexer.getSymbol().equals(Symbols.Bracket_Open)) {
            lexer.nextSymbol();
            InstructionList subExpr = new InstructionList();
            // Select mode is used whatever mode the caller passes in.
            compile30UnionExpP( CompilerMode.XPATH_SELECT_MODE, true, subExpr );

            // The block keeps the bracketed union as a single step of the path.
            theInstructions.add(new BlockInstruction(subExpr));

            reportError(!lexer.getSymbol().equals(Symbols.Bracket_Close),
                    new XPathException( XPathException.ExceptionCode.XPST0003,
                            "')' expected",
                            lexer.getSymbolPos() ),
                            theConfiguration.getErrorListener());

            // Moves past ')' so the caller sees any following '/' or '//'.
            lexer.nextSymbol(); // Point behind ')'

        } else {
            // Ordinary steps such as "a", "@b" or "child::c" are handled by the shared axis-step
            // compiler.
            compileAxisStep( CompilerMode.XPATH_SELECT_MODE, true, theInstructions);
        }
    }



    /**
     * XSLT 3.0 relative path pattern: steps are added in source order, each with the link axis to
     * the step before it: '/' gives PARENT and '//' gives ANCESTOR. For "a/b//c" the list is
     * a(axis), b(PARENT), c(ANCESTOR), which the caller then reverses.
     */
    private void compile30RelativePathExprP( final CompilerMode mode, InstructionList theInstructions, NodeAxis axis) throws XPathException {


    	 // The first step gets the axis the caller chose: null for a plain relative pattern,
    	 // PARENT after a leading '/' or '//'.
    	 compile30StepExprP( mode, theInstructions, axis );

         LexedSymbol symbol = lexer.getSymbol();

         while (symbol.equals(Symbols.Slash) || symbol.equals(Symbols.Double_Slash)) {
             // With '/' the preceding step must match the direct parent.
             NodeAxis nextAxis = ModelNode.NodeAxis.PARENT;
             if (symbol.equals(Symbols.Double_Slash)) {
                 // With '//' the preceding step may match any ancestor.
                 nextAxis = ModelNode.NodeAxis.ANCESTOR;
             }
             lexer.nextSymbol();

             // Each following step is compiled with the link axis just chosen.
             compile30StepExprP( mode, theInstructions, nextAxis);

             symbol = lexer.getSymbol();

         }
    }


    /**
     * One step of a 3.0 path pattern; a step that is not parenthesized goes to compilePatternStep
     * with reverse-axis prefixes allowed.
     */
    private void compile30StepExprP( final CompilerMode mode, InstructionList theInstructions, NodeAxis axis)
    throws XPathException {

    	 if  (lexer.getSymbol().equals(Symbols.Bracket_Open)) {

             // Skips '(' so the union grammar starts on the first inner token.
             lexer.nextSymbol();

             compile30UnionExpP( mode, false, new InstructionList());

             reportError(
                     !lexer.getSymbol().equals(Symbols.Bracket_Close),
                     new XPathException( XPathException.ExceptionCode.XPST0003,
                             "')' expected in ParenthesizedExprP",
                            lexer.getSymbolPos() ),
                            theConfiguration.getErrorListener());

             // Moves past ')' so any predicates that follow are consumed.
             lexer.nextSymbol();

             compilePredicateList( CompilerMode.XPATH_SELECT_MODE );

             reportError(
                    new XPathException( XPathException.ExceptionCode.XSLT_PATTERN_ERROR,
                                         "Parenthesized steps in patterns are not implemented yet.",
                                        lexer.getSymbolPos()),
                                        theConfiguration.getErrorListener());
         } else {
				// With allowReverseAxes true, descendant::, descendant-or-self:: and self:: are
				// accepted as well as child::, attribute::, namespace:: and '@'.
				compilePatternStep( mode, theInstructions, axis, true);
         }
    }

    ///////////////////////////////
    //
    // Compile an XSLT 2.0 Pattern.
    //

 	private void compilePatternExpression(final CompilerMode mode,
			InstructionList theInstructions) throws XPathException {

		// XSLT 2.0 pattern: path patterns separated by '|', with the right side handled by
		// recursion, so "a|b|c" becomes Or(a, Or(b, c)).
		InstructionList leftExpr = new InstructionList();
		compilePathPattern( mode, leftExpr);

		// Only '|' separates alternatives here; the union, intersect and except keywords are not
		// recognised in this grammar.
		if (lexer.getSymbol().equals(Symbols.Pipe)) {
			lexer.nextSymbol();
			InstructionList rightExpr = new InstructionList();
			// The recursion compiles the whole remainder, so the right operand holds all later
			// alternatives.
			compilePatternExpression( mode, rightExpr);
			theInstructions.add(new PatternOrInstruction(leftExpr, rightExpr));
		} else {
			theInstructions.add(leftExpr);
		}

	}

	/**
	 * One XSLT 2.0 path pattern: handles a leading '/' or '//' like the 3.0 path, then reverses
	 * the steps so the candidate node's test comes first. A leading id or key keyword is reported
	 * instead of compiled.
	 */
	private void compilePathPattern(final CompilerMode mode,
			InstructionList theInstructions) throws XPathException {

		InstructionList subInsts = new InstructionList();

		if (lexer.getSymbol().equals(Symbols.Slash)) {
			// The document-node test comes first in source order and therefore last after
			// reversal, so "/a" needs a to be a child of the document node.
			subInsts.add(new MatchStepInstruction(
					DocumentNodeTest.DocumentNodeTest));
			lexer.nextSymbol();
			// The relative part is optional, so "/" alone matches only a document node.
			if (lexer.getSymbol().isStartsOfRelativePathExpr(false)) {
				compileRelativePathPattern( mode, subInsts, NodeAxis.PARENT);
			}
		} else if (lexer.getSymbol().equals(Symbols.Double_Slash)) {
			lexer.nextSymbol();
			// '//' adds no document test; the first step only gets the PARENT link.
			compileRelativePathPattern( mode, subInsts, ModelNode.NodeAxis.PARENT);
		} else if (lexer.getSymbol().isKeyword("id")) {
			// ID Function / Key Function
            reportError( new XPathException( XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED, "id"), theConfiguration.getErrorListener());
		} else if (lexer.getSymbol().isKeyword("key")) {
			reportError( new XPathException( XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED, "key"), theConfiguration.getErrorListener());
		} else {
			// A plain relative pattern such as "a/b" starts with no link axis.
			compileRelativePathPattern( mode, subInsts, null);
		}

		// Reverses source order so matching begins at the candidate node.
		subInsts.reverse();

		theInstructions.add(subInsts);

	}

	/**
	 * XSLT 2.0 relative path pattern with the same link-axis rule as the 3.0 version ('/' gives
	 * PARENT, '//' gives ANCESTOR), but steps are compiled with reverse-axis prefixes disallowed.
	 */
	private void compileRelativePathPattern(final CompilerMode mode,
			InstructionList theInstructions, NodeAxis axis)
			throws XPathException {

		// The first step gets the caller's axis: null or PARENT.
		compilePatternStep( mode, theInstructions, axis, false);

		LexedSymbol symbol = lexer.getSymbol();

		while (symbol.equals(Symbols.Slash)	|| symbol.equals(Symbols.Double_Slash)) {
			// '/' requires the earlier step to match the parent.
			NodeAxis nextAxis = ModelNode.NodeAxis.PARENT;
			if (symbol.equals(Symbols.Double_Slash)) {
				// '//' lets the earlier step match any ancestor.
				nextAxis = ModelNode.NodeAxis.ANCESTOR;
			}
			lexer.nextSymbol();

			// Each step is compiled with the link axis chosen for it.
			compilePatternStep( mode, theInstructions, nextAxis, false);

			symbol = lexer.getSymbol();

		}
	}

	/**
	 * Compiles one pattern step into a MatchStepInstruction: an optional axis prefix, then the
	 * node test, then optional predicates. The prefix sets the node kind (element by default,
	 * attribute for attribute:: or '@', namespace for namespace::). When allowed, descendant::,
	 * descendant-or-self:: and self:: replace the link axis with ANCESTOR, ANCESTOR_OR_SELF or
	 * SELF. When reverse axes are not allowed, any other name followed by '::' throws at once
	 * instead of going through reportError.
	 */
	private void compilePatternStep(final CompilerMode mode, InstructionList theInstructions, NodeAxis theAxis, boolean allowReverseAxes)
			throws XPathException {

		// One-token lookahead tells an axis name from an element of that name: "child::x" is an
		// axis prefix, while "child" alone is an element test.
		LexedSymbol[] lookahead = lexer.lookAHead(1);

		NodeAxis currentAxis = theAxis;

		// Element is the default kind, as for the child axis.
		KindTest nodeTypeTest = ElementTest.ElementTest;

        // Recorded before any prefix is consumed, so it marks where the whole step starts in the
        // source text.
        int charPos = lexer.getSymbol().getCharPos();

		// Look for explicit axis specifier.
		if ((lexer.getSymbol().isKeyword("child"))
				&& (lookahead[0].equals(Symbols.Double_Colon))) {
			// Skip over 'child::' prefix - Default axis is allowed.
			lexer.nextSymbol();
			// Two advances: past the axis name and past '::'; child:: keeps the default axis and
			// kind.
			lexer.nextSymbol();

		} else if ((lexer.getSymbol().isKeyword("attribute"))
				&& (lookahead[0].equals(Symbols.Double_Colon))) {
			// Prefix is 'attribute::' - Switch from default child axis to
			// attribute axis.
			lexer.nextSymbol();
			// Consumes "attribute::"; only the node kind changes, the link axis stays as given.
			lexer.nextSymbol();
			nodeTypeTest = AttributeTest.AttributeTest;

        } else if (lexer.getSymbol().equals(Symbols.At)) {
            // Prefix is '@' - Switch from default child axis to attribute
            // axis.
            lexer.nextSymbol();
            // '@' is a single token, so one advance suffices.
            nodeTypeTest = AttributeTest.AttributeTest;

		} else if ((lexer.getSymbol().isKeyword("namespace"))
				&& (lookahead[0].equals(Symbols.Double_Colon))) {
			// Prefix is 'namespace::' - Switch from default child axis to
			// namespace axis.
			lexer.nextSymbol();
			// Consumes "namespace::" and switches to namespace nodes.
			lexer.nextSymbol();
            nodeTypeTest = NamespaceTest.NamespaceTest;

        } else if (allowReverseAxes) {
            // In case suffixes for reverse axes are allowed the following
            // axis suffixes are allowed when ever allowReverseAxes is true.

            if ((lexer.getSymbol().isKeyword("descendant"))
                    && (lookahead[0].equals(Symbols.Double_Colon))) {

                // Prefix 'descendant::';
                lexer.nextSymbol();
                // Descendant:: replaces the link axis with ANCESTOR, so the earlier step may match
                // any ancestor of this one.
                lexer.nextSymbol();
                currentAxis = NodeAxis.ANCESTOR;

            } else if ((lexer.getSymbol().isKeyword("descendant-or-self"))
                    && (lookahead[0].equals(Symbols.Double_Colon))) {
                // Prefix is 'descendant-or-self::';
                lexer.nextSymbol();
                lexer.nextSymbol();
                // Descendant-or-self:: gives ANCESTOR_OR_SELF, so the earlier step may also match
                // this same node.
                currentAxis = NodeAxis.ANCESTOR_OR_SELF;

            } else if ((lexer.getSymbol().isKeyword("self"))
                    && (lookahead[0].equals(Symbols.Double_Colon))) {
                // Prefix is 'self::';
                lexer.nextSymbol();
                lexer.nextSymbol();
                // Self:: gives SELF, so the earlier step must match this same node.
                currentAxis = NodeAxis.SELF;
            }
		} else {

            // A name before '::' at this point is not one of the allowed axes, so the pattern is
            // rejected.
            if (lookahead[0].equals(Symbols.Double_Colon)) {
                // Only forward axes are allowed in match pattern.
                throw new XPathException ( XPathException.ExceptionCode.XSLT_PATTERN_ERROR, "Only forward axis allowed in XSLT match pattern.", lexer.getSymbolPos());
            }
		}

		// The node test is compiled with the chosen axis and kind, and the result is cast to
		// MatchStepInstruction so filters and the axis can be set on it.
		MatchStepInstruction theStep = (MatchStepInstruction) compileNodeTest(mode, currentAxis, nodeTypeTest);

		// Optional Predicate List
		FilterInstruction temp = compilePredicateList( CompilerMode.XPATH_SELECT_MODE);
		// Without predicates the step is only a node test and gets no selector.
		if (temp != null) {
			// Predicates are attached to the step itself and are tested on the node that matched
			// the node test.
			theStep.addFilters( temp );
        	// Only descendant:: and descendant-or-self:: steps that carry predicates get a
        	// selector built from the source text before them.
        	if ((currentAxis == NodeAxis.ANCESTOR) ||
              (currentAxis == NodeAxis.ANCESTOR_OR_SELF)) {

	            int charLength = charPos;
	            if (charLength == -1) {
	                charLength = lexer.getSourceLength();
	            } else {
	                charLength--;
	            }
	            if (charLength > 0) {
	                // Only for a descendant or descendant-or-self step that has predicates: the
	                // source text before the step is compiled as an XPath selector and attached to
	                // the step. A charPos of -1 means the whole source is used. Otherwise one
	                // character before the step is dropped, so a step starting at charPos 2 takes
	                // 1 character. A length of 0 attaches nothing. Trailing '/' and blanks (left by
	                // '//') are dropped. A separate compiler is used, so the lexer and static context
	                // of this pattern compilation stay in place.
	                theStep.setXPathSelector( new XPathCompiler(theConfiguration, CompilerMode.XPATH_SELECT_MODE).compileXPath(lexer.getChars( 0, charLength).replaceAll("[/\\s]+$", "")));
	            }
            }

		}

		// Set after the node test is compiled and the filters attached, so the prefix or caller
		// axis decides the link to the next step checked.
		theStep.setAxis( currentAxis );
		// Appended in source order; the caller reverses the list.
		theInstructions.add(theStep);

	}


	///////////////////////////
	//
	// Common section
	//


	/**
     * Compile a XPath2.0 Value expr.
     * @param mode          Compiler mode.
     * @param instructions  List of compiled instructions.
     */
    @Override
    protected final void compileValueExpression( final CompilerMode mode, InstructionList instructions)
    throws XPathException {

        // Value expressions in this compiler start at compileSimpleMapExpression, the entry point
        // the shared grammar methods reach for a single value expression.
        compileSimpleMapExpression( mode, instructions );

    }


    ///////////////////////////////////
    //
    //  Auxilliary Instruction classes
    //


    class GetAxisInstruction extends Instruction {

        /**
         * Axis followed from each input node by GetAxisInstruction; null makes exec do nothing.
         */
        final NodeAxis targetAxis;

        /**
         * The axis is fixed at construction and never changed.
         */
        GetAxisInstruction( NodeAxis targetAxis ) {
            this.targetAxis = targetAxis;
        }

        @Override
        public void exec( ValueStack theStack, DynamicXQueryContext context)
        throws XPathException
        {
            // A null axis leaves the value stack untouched, so the sequence on top is not
            // consumed.
            if (this.targetAxis == null) {
                return;
            }
            // Every item popped must be a ModelNode; any other item makes the cast below throw a
            // ClassCastException.
            XdmSequence input = theStack.pop();
            NodeList result = new NodeList();
            XdmItemIterator iterator = input.iterator();
            while (iterator.hasNext()) {
                Iterator ci = ((ModelNode) iterator.next()).getAxis(targetAxis).iterator();
                while (ci.hasNext()) {
                    // insertSorted keeps the result ordered as nodes arrive from several input
                    // nodes, rather than appending them in iteration order.
                    result.insertSorted((ModelNode) ci.next());
                }
            }
            // The collected nodes replace the popped input on top of the stack.
            theStack.push(XdmSequence.wrap( result));
        }
        
        /**
         * No sub-instructions are held, so there is nothing to rewrite.
         */
        @Override
        public void rewrite() {
        	// This instruction creates no further operations.		
        }
    }



}
