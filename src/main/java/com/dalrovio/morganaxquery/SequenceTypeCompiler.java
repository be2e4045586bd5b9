/*
 * Parses the text of an XPath/XQuery sequence type from a Lexer token stream into SequenceType and
 * ItemType objects by recursive descent. compileSequenceType reads an item type plus an optional
 * occurrence indicator. compileItemType looks at the current keyword and one symbol of lookahead
 * to pick the map, function, array, union, enum, record, kind-test, parenthesized or atomic-name
 * parser, and several of these recurse back into compileSequenceType or compileItemType. Each
 * sub-parser starts on its first unread token and leaves the lexer on the token after what it
 * consumed, so its caller can check the next delimiter. Most errors go through reportError with
 * the shared ErrorListener, makeToQName receives the static-context list, and unknown or
 * non-atomic type names are added to the type-checking list.
 */
package com.dalrovio.morganaxquery;

import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.*;
import static com.dalrovio.morganaxquery.CompilerCommons.eqNamesAreAllowed;
import static com.dalrovio.morganaxquery.CompilerCommons.reportError;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.*;
import static com.dalrovio.morganaxquery.lexer.Symbols.*;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_NCName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.kindtest.AttributeTest;
import com.dalrovio.morganaxpath.kindtest.CommentTest;
import com.dalrovio.morganaxpath.kindtest.DocumentNodeTest;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.kindtest.NamespaceTest;
import com.dalrovio.morganaxpath.kindtest.NodeTest;
import com.dalrovio.morganaxpath.kindtest.PITest;
import com.dalrovio.morganaxpath.kindtest.PatternNodeTest;
import com.dalrovio.morganaxpath.kindtest.TextTest;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.ArrayType;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.EnumerationType;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.ItemType;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxpath.type.LocalUnionType;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.RecordField;
import com.dalrovio.morganaxpath.type.RecordType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator;
import com.dalrovio.morganaxquery.CompilerCommons.CompilerMode;
import com.dalrovio.morganaxquery.configuration.ErrorListener;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.internal.StaticDefinitions;
import com.dalrovio.morganaxquery.lexer.LexedLiteral;
import com.dalrovio.morganaxquery.lexer.LexedName;
import com.dalrovio.morganaxquery.lexer.LexedSymbol;
import com.dalrovio.morganaxquery.lexer.Lexer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * One instance holds the compiler mode, the static context and the error sinks for a parse, while
 * the lexer is passed from method to method instead of being stored.
 */
public class SequenceTypeCompiler {
	/**
	 * Reference type xs:anyAtomicType with occurrence ONE; compileAtomicOrUnionType accepts a
	 * resolved class only if this type is fulfilled by one item of that class.
	 */
	private static final SequenceType AnyAtomic = SequenceType.makeSequenceType(XS_AnyAtomicType.class);
	
	/**
	 * Decides whether EQNames are lexed and which node kinds StaticDefinitions.getNodekind
	 * recognises, and makes node() yield the pattern variant in XPATH_MATCH_MODE.
	 */
	private final CompilerMode mode;
	
	private final StaticXQueryContext staticContext;
	
	/**
	 * Handed to every makeToQName call, so problems found while resolving names are appended here
	 * rather than reported at once.
	 */
	private final ArrayList<XPathException> staticContextExceptions;
	
	/**
	 * Receives XPST0051 for type names that are unknown or not atomic; parsing goes on after such
	 * an entry.
	 */
	private final ArrayList<XPathException> typeCheckingExceptions;
	
	/**
	 * Passed to every reportError call; both static helpers pass null.
	 */
	private final ErrorListener errorListener;
	
	/**
	 * Compiles a String into a SequenceType. 
	 * @param seqTypeString the type to compile
	 * @param configuration contains the implemented spec's and other details of the current environment
	 * @return a validate SequenceType
	 * @throws XPathException when the type is not recognizable
	 */
	public static final SequenceType compileSequenceType(String seqTypeString, XQueryConfiguration configuration)
			throws XPathException {

		// The same list serves as both the static-context sink and the type-checking sink, so once
		// compileSequenceType has returned, any exception collected from either source makes this
		// call throw the first one.
		ArrayList<XPathException> dummy = new ArrayList<XPathException>();
		SequenceType result = new SequenceTypeCompiler(CompilerMode.XPATH_SELECT_MODE,
				new StaticXQueryContext(configuration, CompilerMode.XPATH_SELECT_MODE), dummy, dummy, null)
				.compileSequenceType(seqTypeString);
		if (dummy.size() != 0) {
			// There should be no warnings or errors
			throw dummy.get(0);
		}
		return result;
	}
	
	
	/**
	 * Compiles a String into a SequenceType.
	 * @param seqTypeString the type to compile
	 * @param staticXQueryContext the static context
	 * @return a validate SequenceType
	 * @throws XPathException when the type is not recognizable
	 */
	public static final SequenceType compileSequenceType(String seqTypeString, StaticXQueryContext staticXQueryContext)
			throws XPathException {
		// Works like the configuration overload, but the caller's static context supplies the
		// namespaces and in-scope schema types; one list collects both kinds of exception and the
		// first is thrown.
		ArrayList<XPathException> dummy = new ArrayList<XPathException>();
		SequenceType result = new SequenceTypeCompiler(CompilerMode.XPATH_SELECT_MODE, staticXQueryContext, dummy, dummy, null)
				.compileSequenceType(seqTypeString);
		if (dummy.size() != 0) {
			// There should be no warnings or errors
			throw dummy.get(0);
		}
		return result;
	}
	
	/**
	 * The two lists may be the same instance, as the static helpers pass them; the constructor
	 * only stores its arguments.
	 */
	public SequenceTypeCompiler(CompilerMode mode,
			StaticXQueryContext staticContext,
			ArrayList<XPathException> staticContextExceptions,
			ArrayList<XPathException> typeCheckingExceptions,
			ErrorListener errorListener) {
		this.mode = mode;
		this.staticContext = staticContext;
		this.staticContextExceptions = staticContextExceptions;
		this.typeCheckingExceptions = typeCheckingExceptions;
		this.errorListener = errorListener;
	}


	/**
	 * Entry point for a complete string: the lexer is primed with its first symbol and the type is
	 * parsed, and any token left before EOF is an XPST0003 error, so "xs:int xs:int" fails on the
	 * second name.
	 */
	public SequenceType compileSequenceType(String seqTypeString) throws XPathException {
		Lexer lexer = new Lexer(seqTypeString, true, eqNamesAreAllowed(mode, staticContext.getConfiguration()));
		lexer.nextSymbol();
		SequenceType result = compileSequenceType(lexer);
		reportError(!lexer.getSymbol().equals(EOF),
				new XPathException(XPST0003, "Unexpected symbol after sequence type"), null);

		// A null type from the parse becomes an XPATH_NOT_IMPLEMENTED exception instead of being
		// returned.
		if (result == null) {
			throw new XPathException(XPATH_NOT_IMPLEMENTED, "map() not implemented yet.");
		}
		return result;
	}

	/**
	 * empty-sequence() is handled first because it takes no occurrence indicator. Otherwise an
	 * item type is read, and at most one following '?', '*' or '+' sets the occurrence, which is
	 * ONE by default. For "node()*", compileItemType consumes "node()" and the '*' gives
	 * ZERO_OR_MORE.
	 */
	final SequenceType compileSequenceType(Lexer lexer) throws XPathException {
		if (lexer.getSymbol().isKeyword("empty-sequence")) {
			lexer.nextSymbol();
			testEmptyBrackets(lexer, "empty-sequence");
			return SequenceType.EMPTY_SEQUENCE;
		}
		ItemType type = compileItemType(lexer);
		OccurrenceIndicator occInd = ONE;
		if (lexer.getSymbol().equals(QuestionMark)) {
			occInd = ZERO_OR_ONE;
			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Asterics)) {
			occInd = ZERO_OR_MORE;
			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Plus)) {
			occInd = ONE_OR_MORE;
			lexer.nextSymbol();
		}
		return SequenceType.makeSequenceType(type, occInd);
	}


	/**
	 * Each keyword branch fires only when the next symbol is '(' and the configured XPath version
	 * is high enough, so with version 3.0 "map(" skips the map branch and falls through to the
	 * later tests. The keyword tests must stay ahead of the generic name-plus-'(' test, which
	 * would otherwise capture them. Names not followed by '(' end up in compileAtomicOrUnionType.
	 */
	private final ItemType compileItemType(Lexer lexer) throws XPathException {
		float version = staticContext.getConfiguration().getXPathVersion();
		if (lexer.getSymbol().isKeyword("item")
				&& lexer.lookAHead(1)[0].equals(Bracket_Open)) {
			// lookAHead only peeks. This call steps past 'item', and testEmptyBrackets then
			// requires and consumes '(' and ')'.
			lexer.nextSymbol();
			testEmptyBrackets(lexer, "item");
			return AnItem.AnItem;
		} if (lexer.getSymbol().isKeyword("map") 
				&& lexer.lookAHead(1)[0].equals(Bracket_Open)
				&& version >= 3.1f) {
			lexer.nextSymbol();
			return compileMapTest(lexer);
		} else if (lexer.getSymbol().isKeyword("function") 
				&& lexer.lookAHead(1)[0].equals(Bracket_Open)
				&& version >= 3.0f) {
			lexer.nextSymbol();
			return compileFunctionTest(lexer);
		} else if (lexer.getSymbol().isKeyword("array")
				&& lexer.lookAHead(1)[0].equals(Bracket_Open)
				&& version >= 3.1f) {
			lexer.nextSymbol();
			return compileArrayTest(lexer);
			
		} else if (lexer.getSymbol().isKeyword("union") 
				&& lexer.lookAHead(1)[0].equals(Bracket_Open)
				&& version >= 4.0f) {
			lexer.nextSymbol();
			return compileUnionTest(lexer);
			
		} else if (lexer.getSymbol().isKeyword("enum") 
				&& lexer.lookAHead(1)[0].equals(Bracket_Open)
				&& version >= 4.0f) {
			lexer.nextSymbol();
			return compileEnumTest(lexer);
			
		} else if (lexer.getSymbol().isKeyword("record") 
				&& lexer.lookAHead(1)[0].equals(Bracket_Open)
				&& version >= 4.0f) {
			lexer.nextSymbol();
			return compileRecordTest(lexer);
			
		} else 	if (lexer.getSymbol() instanceof LexedName
				&& lexer.lookAHead(1)[0].equals(Bracket_Open)
				) {
			// The name and its '(' are still unread here; compileKindTest consumes both itself.
			return compileKindTest(lexer);
		} else if (lexer.getSymbol().equals(Bracket_Open)) {
			// It is a parenthesized item type.
			lexer.nextSymbol();
			// The recursion allows nesting such as "((xs:int))". Only an item type is read inside,
			// so in "(xs:int)*" the '*' is picked up by compileSequenceType after the closing ')'.
			ItemType type = compileItemType(lexer);
			reportError(!lexer.getSymbol().equals(Bracket_Close),
					new XPathException(XPST0003, "')' expected to finish ParenthesizedItemType."), errorListener);
			lexer.nextSymbol();
			return type;
		}
		// Reached for a plain type name such as xs:integer and also for any other token, which
		// compileAtomicOrUnionType then reports as a missing EQName.
		return compileAtomicOrUnionType(lexer);
	}


	/**
	 * Reads one or more field declarations separated by commas, optionally ending with ", *" which
	 * makes the record extensible. For record(a, b? as xs:int, *) the list holds a and b and
	 * extensible is true.
	 */
	private final ItemType compileRecordTest(Lexer lexer) throws XPathException {
		reportError(!lexer.getSymbol().equals(Bracket_Open),
				new XPathException(XPST0003, "'(' expected after 'record' in RecordTest"), errorListener);
		lexer.nextSymbol();
		List<RecordField> fieldList = new ArrayList<>();
		boolean extensible = false;
		fieldList.add(compileFieldDeclaration(lexer));
		// The lookahead stops the loop from treating the comma before '*' as a field separator;
		// that comma is consumed in the following if.
		while (lexer.getSymbol().equals(Comma)
				&& !lexer.lookAHead(1)[0].equals(Asterics)) {
			lexer.nextSymbol();
			fieldList.add(compileFieldDeclaration(lexer));
		}
		// Any comma left at this point is followed by '*', because the loop consumed all the
		// others.
		if (lexer.getSymbol().equals(Comma)) {
			lexer.nextSymbol();
			reportError(!lexer.getSymbol().equals(Asterics),
					new XPathException(XPST0003, "<FieldDeclaration> or '*' expected in RecordTest."), errorListener);
			extensible = true;
			lexer.nextSymbol();
		}
		reportError(!lexer.getSymbol().equals(Bracket_Close),
				new XPathException(XPST0003, "')' expected to finish RecordTest."), errorListener);
		lexer.nextSymbol();
		
		return new RecordType(fieldList.toArray(new RecordField[0]), extensible);
	}



	/**
	 * Reads one field: a name given as a string literal or a name token, an optional '?' that
	 * marks the field optional, and an optional "as" clause. Without "as", valueType stays null,
	 * simpleType stays false and fieldOcc stays ONE.
	 */
	private final RecordField compileFieldDeclaration(Lexer lexer) throws XPathException {
		SequenceType valueType = null;
		XS_String name = null;
		boolean optionalField = false;
		boolean simpleType = false;
		OccurrenceIndicator fieldOcc = ONE;
		if (lexer.getSymbol().equals(StringLiteral)) {
			name = (XS_String) ((LexedLiteral)lexer.getSymbol()).getValue(false);
			lexer.nextSymbol();
		} else if (lexer.getSymbol().equals(Name)) {
			name = new XS_String(((LexedName) lexer.getSymbol()).getAsName());
			lexer.nextSymbol();
		} else {
			// On any other token, name stays null and no token is consumed.
			reportError(new XPathException(XPST0003, "StringLiteral or NCName expected in RecordTest."), errorListener);
		}
		
		if (lexer.getSymbol().equals(QuestionMark)) {
			optionalField = true;
			lexer.nextSymbol();
		}
		
		// After "as", a ".." sets simpleType, leaves valueType null and reads its own occurrence
		// indicator into fieldOcc, so "as ..*" gives ZERO_OR_MORE. Any other type goes through
		// compileSequenceType, which consumes its own indicator, so "as xs:int?" leaves fieldOcc
		// at ONE.
		if (lexer.getSymbol().isKeyword("as")) {
			lexer.nextSymbol();
			// 'as ..' is followed only by an optional occurrence indicator
			if (lexer.getSymbol().equals(Double_Dot)) {
				simpleType = true;
				lexer.nextSymbol();
				if (lexer.getSymbol().equals(QuestionMark)) {
					fieldOcc = ZERO_OR_ONE;
					lexer.nextSymbol();
				} else if (lexer.getSymbol().equals(Asterics)) {
					fieldOcc = ZERO_OR_MORE;
					lexer.nextSymbol();
				} else if (lexer.getSymbol().equals(Plus)) {
					fieldOcc = ONE_OR_MORE;
					lexer.nextSymbol();
				}
			} else {
				valueType = compileSequenceType(lexer);
			}
		}
		return new RecordField(name, optionalField, valueType, simpleType, fieldOcc);
	}



	/**
	 * Parses enum("a", "b", ...) after the keyword into an EnumerationType that holds the literal
	 * values in source order. At least one literal is required, and repeated values are kept as
	 * written because the list is not checked for duplicates.
	 */
	private final ItemType compileEnumTest(Lexer lexer) throws XPathException {
		// Already lexed 'enum'
		reportError(!lexer.getSymbol().equals(Bracket_Open),
				new XPathException(XPST0003, "'(' expected after 'function' in FunctionTest"), errorListener);
		// read '('
		lexer.nextSymbol();
		List<XS_String> enumList = new ArrayList<>();
		reportError(!lexer.getSymbol().equals(StringLiteral),
				new XPathException(XPST0003, "'StringLiteral' expected as member of enum()."), errorListener);
		enumList.add((XS_String) ((LexedLiteral)lexer.getSymbol()).getValue(false));
		lexer.nextSymbol();
		
		while (lexer.getSymbol().equals(Comma)) {
			lexer.nextSymbol();
			reportError(!lexer.getSymbol().equals(StringLiteral),
					new XPathException(XPST0003, "'StringLiteral' expected as member of enum()."), errorListener);
			enumList.add((XS_String) ((LexedLiteral)lexer.getSymbol()).getValue(false));
			lexer.nextSymbol();
		}
		reportError(!lexer.getSymbol().equals(Bracket_Close),
				new XPathException(XPST0003, "')' expected to finish enum()."), errorListener);
		lexer.nextSymbol();
		
		return new EnumerationType(enumList.toArray(new XS_String[0]));
	}



	/**
	 * Members are full item types, so a nested union(...) or enum(...) is accepted, since
	 * isGeneralizedAtomicType admits LocalUnionType and EnumerationType. union(xs:int, element())
	 * raises UnionTestError for element().
	 */
	private final ItemType compileUnionTest(Lexer lexer) throws XPathException {
		// Already lexed 'union'
		reportError(!lexer.getSymbol().equals(Bracket_Open),
				new XPathException(XPST0003, "'(' expected after 'function' in FunctionTest"), errorListener);
		// read '('
		lexer.nextSymbol();
		List<ItemType> unionList = new ArrayList<>();
		// At least one member is always read, so in "union()" the ')' reaches compileItemType and
		// falls through to compileAtomicOrUnionType.
		ItemType type = compileItemType(lexer);
		reportError(!isGeneralizedAtomicType(type),
				new XPathException(UnionTestError, "ItemType in union() must be generalized atomic type, but is '" + type.toString() + "'."), errorListener);
		unionList.add(type);
		
		while (lexer.getSymbol().equals(Comma)) {
			lexer.nextSymbol();
			ItemType nextType = compileItemType(lexer);
			reportError(!isGeneralizedAtomicType(nextType),
					new XPathException(UnionTestError, "ItemType in union() must be generalized atomic type, but is '" + nextType.toString() + "'."), errorListener);
			unionList.add(nextType);
		}
		reportError(!lexer.getSymbol().equals(Bracket_Close),
				new XPathException(XPST0003, "')' expected to finish union test."), errorListener);
		lexer.nextSymbol();
		
		return new LocalUnionType(unionList.toArray(new ItemType[0]));
	}



	/**
	 * "(*)" gives ANY_FUNCTION. Otherwise it reads a comma-separated list of parameter
	 * SequenceTypes, which may be empty, then the mandatory "as" and the return SequenceType.
	 * function(xs:int, item()*) as xs:boolean yields two parameter types and the return type
	 * xs:boolean.
	 */
	private final ItemType compileFunctionTest(Lexer lexer) throws XPathException {
		// Already lexed 'function'
		// reading now '('
		reportError(!lexer.getSymbol().equals(Bracket_Open),
				new XPathException(XPST0003, "'(' expected after 'function' in FunctionTest"), errorListener);
		lexer.nextSymbol();
		if (lexer.getSymbol().equals(Asterics)) {
			// Is the case of 'function(*)' 
			lexer.nextSymbol();
			reportError(!lexer.getSymbol().equals(Bracket_Close),
					new XPathException(XPST0003, "')' expected to finish FunctionTest"), errorListener);
			lexer.nextSymbol();
			return FunctionType.ANY_FUNCTION;
		}

		// we have the expressionType
		List<SequenceType> expressionTypeList = new ArrayList<>();
		// For "function()" the else branch only consumes ')', and the parameter array stays empty.
		if (!lexer.getSymbol().equals(Bracket_Close)) {
			expressionTypeList.add(compileSequenceType(lexer));
			while (lexer.getSymbol().equals(Comma)) {
				lexer.nextSymbol();
				expressionTypeList.add(compileSequenceType(lexer));
			}
			reportError(!lexer.getSymbol().equals(Bracket_Close),
					new XPathException(XPST0003, "')' expected to finish FunctionTest"), errorListener);
			lexer.nextSymbol();
		} else {
			// empty function signature. next symbol ')'
			lexer.nextSymbol();
		}
		reportError(!lexer.getSymbol().isKeyword("as"),
				new XPathException(XPST0003, "'as' expected after parameter list in FunctionTest"), errorListener);
		lexer.nextSymbol();
		// The return type is parsed last, so an occurrence indicator written after it belongs to
		// the return type: "function() as xs:int*" returns ZERO_OR_MORE, and the whole type is not
		// a sequence of functions.
		SequenceType functionType = compileSequenceType(lexer);
		return new FunctionType(expressionTypeList.toArray(new SequenceType[0]), functionType);
	}

	/**
	 * Callers must leave the lexer on a LexedName whose next symbol is '('. compileItemType
	 * ensures this with lookahead, so the '(' is skipped without a check. The node kind comes from
	 * StaticDefinitions.getNodekind for the name, mode and configuration. Each sub-parser that
	 * returns stops before the closing ')', which is checked and consumed at the end.
	 */
	final KindTest compileKindTest(Lexer lexer) throws XPathException {
		KindTest kindTest = null;
		String kindName =((LexedName) lexer.getSymbol()).getAsName();
		
		NodeKinds nodeKind = StaticDefinitions.getNodekind(kindName, mode, staticContext.getConfiguration());
		reportError(nodeKind == null, new XPathException(XPST0003, "Unknown name '" + kindName + "' in KindTest", lexer.getSymbolPos()), errorListener);
		// The first call steps past the kind name and the second steps past '('.
		lexer.nextSymbol();
		// read '('
		lexer.nextSymbol();
		switch (nodeKind) {
		case ELEMENT:
			kindTest = compileElementTest(lexer);
			break;
		case SCHEMA_ATTRIBUTE:
			kindTest = compileSchemaAttributeTest(lexer);
			break;
		case ATTRIBUTE:
			kindTest = compileAttributeTest(lexer);
			break;
		case SCHEMA_ELEMENT:
			kindTest = compileSchemaElementTest(lexer);
			break;
		case DOCUMENT_NODE:
			kindTest = compileDocumentNodeTest(lexer);
			break;
		case PROCESSING_INSTRUCTION:
			kindTest = compilePITest(lexer);
			break;
		// The COMMENT, TEXT, NODE and NAMESPACE kinds take no argument, so their shared instances
		// are used and the next token must already be ')'.
		case COMMENT:
			kindTest=CommentTest.CommentTest;
			break;
		case TEXT:
			kindTest=TextTest.TextTest;
			break;
		case NODE:
			// In XPATH_MATCH_MODE node() compiles to PatternNodeTest.NodeTest, and in every other
			// mode to NodeTest.NodeTest.
			if (mode != CompilerMode.XPATH_MATCH_MODE) {
				kindTest = NodeTest.NodeTest;
			} else {
				kindTest = PatternNodeTest.NodeTest;
			}
			break;
		case NAMESPACE:
			kindTest = NamespaceTest.NamespaceTest;
			break;
		default:
			// This should never happen.
			throw new XPathException(INTERNAL_ERROR, "Unknown nodeKind '" + nodeKind.toString() + "'");
		}
		reportError(!lexer.getSymbol().equals(Bracket_Close),
				new XPathException(XPST0003, "')' expected to end KindTest", lexer.getSymbolPos()), errorListener);
		lexer.nextSymbol();
		return kindTest;
	}
	
	/**
	 * Reads the name inside schema-element(...), resolves it with the default element namespace,
	 * and checks that the static context has an in-scope element declaration for it.
	 */
	private KindTest compileSchemaElementTest(Lexer lexer) throws XPathException {
		LexedSymbol token = lexer.getSymbol();
		reportError(!token.isName(), new XPathException(XPST0003,
								"Name expected in brackets behind schema-element", lexer.getSymbolPos()), errorListener);

		QName schemaElement = ((LexedName) token).makeToQName(staticContext.getStaticallyKnownNamespaces(),
				staticContext.getDefaultElementNamespace(), true, staticContextExceptions);
		// A resolved namespace equal to the URI compared here is reported as XPST0081, an unbound
		// prefix.
		reportError(schemaElement.getNamespaceURI().equals("http://www.xml-project.com/xquery-error"),
				new XPathException(XPST0081, " Unbound prefix in QName", lexer.getSymbolPos()), errorListener);

		reportError(staticContext.getInscopeElementDeclaration(schemaElement) == null,
				new XPathException(XPST0008,
				" Schema-element '" + schemaElement.toString() + "' not found.", lexer.getSymbolPos()), errorListener);
		lexer.nextSymbol();
		throw new XPathException(XPATH_NOT_IMPLEMENTED, "schema-element test");
	}

	

	
	/**
	 * Handles the parameters of an element or attribute test: an EQName or '*', optionally followed by ',' and a TypeName.
	 * @param lexer
	 * @return the name at index 0 and the type name at index 1, each may be null
	 * @throws XPathException
	 */
	private QName[] compileKindTestParameter(Lexer lexer, String name) throws XPathException {
		QName[] result = new QName[2];
		result[0] = null;
		result[1] = null;
		LexedSymbol token = lexer.getSymbol();
		if (token.isName()) {
			// The third makeToQName argument is false only when name is "attribute".
			// compileElementTest passes "Element", so element names get true, and the same string
			// appears in the error messages.
			result[0] = ((LexedName) lexer.getSymbol()).makeToQName(staticContext.getStaticallyKnownNamespaces(),
					staticContext.getDefaultElementNamespace(), !name.equals("attribute"), staticContextExceptions);
		} else {
			// A '*' leaves result[0] null. The current token is consumed below whichever branch
			// ran.
			reportError(!token.equals(Asterics),
					new XPathException(XPST0003, "Either EQName or '*' expected after '" + name + "(' in KindTest", lexer.getSymbolPos()), errorListener);
		}
		lexer.nextSymbol();
		
		// Without a comma result[1] stays null, so element(foo) yields {foo, null} and
		// attribute(*) yields {null, null}.
		if (lexer.getSymbol().equals(Comma)) {
			// there is a typeName behind the Asterics or EQName
			lexer.nextSymbol(); // read ','
			// -> we have a TypeName
			if (lexer.getSymbol().isName()) {
				result[1] = ((LexedName) lexer.getSymbol()).makeToQName(staticContext.getStaticallyKnownNamespaces(),
						staticContext.getDefaultElementNamespace(), true, staticContextExceptions);
				reportError(result[1].getNamespaceURI().equals("http://www.xml-project.com/xquery-error"),
						new XPathException(XPST0081, " Unbound prefix in QName", lexer.getSymbolPos()), errorListener);
				lexer.nextSymbol();
			} else {
				// The type-name token is not consumed in this branch.
				reportError(!lexer.getSymbol().isName(), 
						new XPathException(XPST0003, "TypeName expected after '" + name + "([EQName |\u00a0*]," + "' in KindTest", lexer.getSymbolPos()), errorListener);
			}
		}
		return result;
	}

	/**
	 * element() returns the shared ElementTest. Otherwise compileKindTestParameter reads the name
	 * or '*' and the optional type name, and the type name is looked up as an in-scope schema type
	 * class, with XPST0008 when it is absent. A trailing '?' sets nillable whether or not a type
	 * name was given, so element(foo, xs:string?) gives name foo, the class found for xs:string,
	 * and nillable true.
	 */
	private KindTest compileElementTest(Lexer lexer) throws XPathException {

		if (lexer.getSymbol().equals(Bracket_Close)) {
			return ElementTest.ElementTest;
		}
		QName[] parameters = compileKindTestParameter(lexer, "Element");
		Class typeClass = null;
		if (parameters[1] != null) {
			typeClass = staticContext.getInscopeSchemaType(parameters[1]);
			reportError(typeClass == null,
					new XPathException(XPST0008, "Unknown type '" + parameters[1] + "' in ElementTest"), errorListener);
		}
		boolean nillable = false;
		if (lexer.getSymbol().equals(QuestionMark)) {
			nillable = true;
			lexer.nextSymbol();
		}
		return new ElementTest(parameters[0], typeClass, nillable);
	}
	
	/**
	 * array(*) gives ANY_ARRAY. Otherwise the argument is a full SequenceType, so array(xs:int+)
	 * yields an ArrayType over xs:int+.
	 */
	private ItemType compileArrayTest(Lexer lexer) throws XPathException {
		reportError(!lexer.getSymbol().equals(Bracket_Open),
				new XPathException(XPST0003, "'(' expected after 'map' in MapTest"), errorListener);
		lexer.nextSymbol();
		if (lexer.getSymbol().equals(Asterics)) {
			lexer.nextSymbol();
			reportError(!lexer.getSymbol().equals(Bracket_Close),
					new XPathException(XPST0003, "')' expected to finish MapTest"), errorListener);
			lexer.nextSymbol();
			return ArrayType.ANY_ARRAY;
		}
		SequenceType seqType = compileSequenceType(lexer);
		reportError(!lexer.getSymbol().equals(Bracket_Close),
				new XPathException(XPST0003, "')' expected to finish MapTest"), errorListener);
		lexer.nextSymbol();
		return new ArrayType(seqType);
	}
	
	
	/**
	 * map(*) gives ANY_MAP. Otherwise K is read by compileAtomicOrUnionType alone, so the key must
	 * be a single type name and not a parenthesized or union(...) type, while V is a full
	 * SequenceType. map(xs:string, item()*) yields key xs:string and value item()*.
	 */
	private ItemType compileMapTest(Lexer lexer) throws XPathException {
		reportError(!lexer.getSymbol().equals(Bracket_Open),
				new XPathException(XPST0003, "'(' expected after 'map' in MapTest"), errorListener);
		lexer.nextSymbol();
		if (lexer.getSymbol().equals(Asterics)) {
			lexer.nextSymbol();
			reportError(!lexer.getSymbol().equals(Bracket_Close),
					new XPathException(XPST0003, "')' expected to finish MapTest"), errorListener);
			lexer.nextSymbol();
			return MapType.ANY_MAP;
		}
		ItemType atomicKey = compileAtomicOrUnionType(lexer);
		reportError(!lexer.getSymbol().equals(Comma),
				new XPathException(XPST0003, "',' expected after key type in MapTest"), errorListener);
		lexer.nextSymbol();
		SequenceType seqType = compileSequenceType(lexer);
		reportError(!lexer.getSymbol().equals(Bracket_Close),
				new XPathException(XPST0003, "')' expected to finish MapTest"), errorListener);
		lexer.nextSymbol();
		return new MapType(atomicKey, seqType);
	}
	
	/**
	 * Resolves the current name with the default element namespace and maps it through
	 * StaticDefinitions.atomicClassForQName. The class is accepted only when AnyAtomic is
	 * fulfilled by exactly one item of it. Otherwise XPST0051 is appended to
	 * typeCheckingExceptions and AnItem.AnItem is returned, so the caller still receives a type.
	 * The name token is consumed in both cases.
	 */
	private ItemType compileAtomicOrUnionType(Lexer lexer) throws XPathException {
		QName typeName = null;
		if (lexer.getSymbol().isName()) {
			typeName = ((LexedName) lexer.getSymbol()).makeToQName(staticContext.getStaticallyKnownNamespaces(),
					staticContext.getDefaultElementNamespace(), true, staticContextExceptions);
		} else {
			reportError(new XPathException(XPST0003, "EQName expected", lexer.getSymbolPos()), errorListener);
		}
		Class atomicClass = null;
		atomicClass = StaticDefinitions.atomicClassForQName(typeName);
		ItemType explicitAtomicType = null;

		// Both an unresolvable name, which gives a null class, and a resolved non-atomic class
		// take this branch.
		if (atomicClass == null
				|| !AnyAtomic.fulfilledBy(SequenceType.makeSequenceType(atomicClass, ONE))) {
			typeCheckingExceptions.add(new XPathException(XPST0051,
					"Type '" + typeName.toString() + "' is unknown or non atomic", lexer.getSymbolPos()));

			explicitAtomicType = AnItem.AnItem;
		} else {
			explicitAtomicType = AtomicType.makeAtomicType(atomicClass);
		}
		lexer.nextSymbol();
		return explicitAtomicType;
	}

	/**
	 * Handles schema-attribute(...) like compileSchemaElementTest: the token must be a name, which
	 * is resolved with the flag set to true, checked for an unbound prefix, and then looked up in
	 * the static context.
	 */
	private KindTest compileSchemaAttributeTest(Lexer lexer) throws XPathException {
		LexedSymbol symbol = lexer.getSymbol();

		reportError(!symbol.isName(), new XPathException(XPST0003,
								"Name expected in brackets behind schema-attribute", lexer.getSymbolPos()), errorListener);

		QName attrQName = ((LexedName) symbol).makeToQName(staticContext.getStaticallyKnownNamespaces(),
				staticContext.getDefaultElementNamespace(), true, staticContextExceptions);
		reportError(attrQName.getNamespaceURI().equals("http://www.xml-project.com/xquery-error"),
				new XPathException(XPST0081, " Unbound prefix in QName", lexer.getSymbolPos()), errorListener);

		reportError(staticContext.getInscopeElementDeclaration(attrQName) == null,
				new XPathException(XPST0008,
				" Schema-attribute '" + attrQName.toString() + "' not found.", lexer.getSymbolPos()), errorListener);
		lexer.nextSymbol();
		throw new XPathException(XPATH_NOT_IMPLEMENTED, "schema-attribute test");
	}


	/**
	 * attribute() gives the shared AttributeTest. Otherwise the name or '*' and the optional type
	 * name are read as for elements, but with the attribute flag passed to makeToQName. No '?' is
	 * read here, so a trailing '?' stays for the ')' check in compileKindTest.
	 */
	private KindTest compileAttributeTest(Lexer lexer) throws XPathException {
		if (lexer.getSymbol().equals(Bracket_Close)) {
			return AttributeTest.AttributeTest;
		}
		QName[] attrQName = compileKindTestParameter(lexer, "attribute");
		
		Class typeClass = null;
		if (attrQName[1] != null) {
			typeClass = staticContext.getInscopeSchemaType(attrQName[1]);
			reportError(typeClass == null,
					new XPathException(XPST0008, "Unknown type '" + attrQName[1] + "' in AttributeTest"), errorListener);
		}
		AttributeTest result = new AttributeTest(attrQName[0], typeClass);
		
		return result;
	}
	
	/**
	 * Handles target or StringLiteral
	 * @param lexer
	 * @return
	 * @throws XPathException
	 */
	private KindTest compilePITest(Lexer lexer) throws XPathException {
		if (lexer.getSymbol().equals(Bracket_Close)) {
			return PITest.PITest;
		}
		LexedSymbol token = lexer.getSymbol();
		String target = null;
		// A name target must pass Verifier.isNCName, so a name containing a colon is rejected.
		if (token instanceof LexedName) {
			target = ((LexedName) token).getAsName();
			reportError(!Verifier.isNCName(target),
					new XPathException(XPST0003, "NCName expected in processing-instruction(), but found: " + target, lexer.getSymbolPos()), errorListener);
		} else if (token instanceof LexedLiteral) {
			// A literal must evaluate to XS_String and is then converted by XS_NCName.newInstance.
			// A conversion failure is reported as XPTY0004 rather than XPST0003, so
			// processing-instruction("a:b") gives XPTY0004, while
			// processing-instruction("xml-stylesheet") yields the target xml-stylesheet.
			XdmValue value = ((LexedLiteral) token).getValue(mode == CompilerMode.QUERY_MODE);
			reportError(!(value instanceof XS_String),
					new XPathException(XPST0003, "StringLiteral expected in processing-instruction(), but found: " + value.toString(), lexer.getSymbolPos()), errorListener);
			if (value instanceof XS_String) {
				try {
					target = XS_NCName.newInstance(value).getStringValue();
				} catch (XPathException e) {
					reportError(new XPathException(XPTY0004, "NCName expected in processing-instruction(), but found: " + value.getStringValue(), lexer.getSymbolPos()), errorListener);
				}
			}
		} else {
			reportError(new XPathException(XPST0003, "NCName expected in processing-instruction(), but found: " + token.toString(), lexer.getSymbolPos()), errorListener);
		}
		PITest result = new PITest(target);
		
		// The target token is consumed here, and compileKindTest checks the ')' that follows it.
		lexer.nextSymbol();
		return result;
	}

	/**
	 * document-node() yields the shared DocumentNodeTest. Otherwise the argument must be
	 * element(...) or schema-element(...), which is parsed by the matching sub-parser and wrapped.
	 * For document-node(element(book)) this method consumes "element", "(", the inner test and the
	 * inner ')', and leaves the outer ')' to compileKindTest.
	 */
	private KindTest compileDocumentNodeTest(Lexer lexer) throws XPathException {
		if (lexer.getSymbol().equals(Bracket_Close)) {
			return DocumentNodeTest.DocumentNodeTest;
		}
		KindTest elementTest = null;
		// Starting from "" lets a token that is not a name fall into the error branch without a
		// null check.
		String elementString = "";
		// Here, the Nodetests as elements or schema-elements follow
		if (lexer.getSymbol().isName()) {
			elementString = ((LexedName) lexer.getSymbol()).getAsName();
		}
		if ("element".equals(elementString)
				|| "schema-element".equals(elementString)) {
			lexer.nextSymbol();
			reportError(!lexer.getSymbol().equals(Bracket_Open),
					new XPathException(XPST0003, "'(' expected after " + elementString, lexer.getSymbolPos()), errorListener);
			lexer.nextSymbol();
			if ("element".equals(elementString)) {
				elementTest = compileElementTest(lexer);
			} else {
				elementTest = compileSchemaElementTest(lexer);
			}
			reportError(!lexer.getSymbol().equals(Bracket_Close),
					new XPathException(XPST0003, "')' expected after name in " + elementString, lexer.getSymbolPos()), errorListener);
			lexer.nextSymbol();
		} else {
			// In this branch nothing is consumed and elementTest stays null.
			reportError(new XPathException(XPST0003, "Either 'element' or 'schema-element expected as symbol after document-node(", lexer.getSymbolPos()), errorListener);
		}		
		DocumentNodeTest documentNodeTest = new DocumentNodeTest(elementTest);
		return documentNodeTest;
	}
	
	/**
	 * Consumes two tokens, expecting '(' and then ')', and advances past both even when a check
	 * fails. It is used after item and empty-sequence, which take no arguments.
	 */
	private void testEmptyBrackets(Lexer lexer, String symbolBefore)
			throws XPathException {
		if (!lexer.getSymbol().equals(Bracket_Open)) {
			reportError(new XPathException(XPST0003, "'(' expected after " + symbolBefore, lexer.getSymbolPos()), errorListener);
		}
		lexer.nextSymbol();
		if (!lexer.getSymbol().equals(Bracket_Close)) {
			reportError(new XPathException(XPST0003, "')' expected after " + symbolBefore + "(", lexer.getSymbolPos()), errorListener);
		}
		lexer.nextSymbol();
	}
	
	
	/** Atomic, local union and enumeration types count as generalized atomic types. */
	private static boolean isGeneralizedAtomicType(ItemType type) {
		if (type instanceof AtomicType) {
			return true;
		}
		if (type instanceof LocalUnionType) {
			return true;
		}
		if (type instanceof EnumerationType) {
			return true;
		}
		return false;
	}
}
