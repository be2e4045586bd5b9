/*
 * Turns a JSON string into XDM values: objects become maps, arrays become arrays, strings, numbers
 * and booleans become xs:string, xs:double and xs:boolean, and null becomes the empty sequence.
 * The options map is checked and decoded into a liberal flag, a duplicate-key policy, an escape
 * flag and a fallback function, which go with the text to JSONParser. The parser drives an XDMJSON
 * handler whose callbacks build the result on a stack. Parse errors and duplicate keys are mapped
 * to FOJS0001 and FOJS0003 afterwards, and conversion errors recorded by the handler are rethrown
 * as they are.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganajson.JSONDuplicateKeyException;
import com.dalrovio.morganajson.JSONParser;
import com.dalrovio.morganajson.JSONParserException;
import com.dalrovio.morganajson.JSONParserHandlerAdapter;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

public class FN_parse_json implements XPathFunction {
	final static XS_String JSONLabel_Liberal = new XS_String("liberal");
	final static XS_String JSONLabel_Duplicates = new XS_String("duplicates");
	final static XS_String JSONLabel_Escape = new XS_String("escape");
	final static XS_String JSONLabel_Fallback = new XS_String("fallback");
	private final static QName TheName = new QName(
			"http://www.w3.org/2005/xpath-functions", "parse-json");
	private final static SequenceType[] ParType = new SequenceType[] {
			SequenceType.STRING_ZERO_OR_ONE, SequenceType.ANY_MAP };

	public QName getName() {
		return TheName;
	}

	public boolean acceptsArity(int anArity, float version) {
		return (anArity == 1) || (anArity == 2);
	}

	public boolean dependsOnContextItem(int anArity, float version) {
		return false;
	}

	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	public SequenceType getResultType(List<SequenceType> aParameterList) {
		return SequenceType.ITEM_ZERO_OR_ONE;
	}

	public XdmSequence call(List<XdmSequence> aParameterList,
			DynamicXQueryContext aContext) throws XPathException {
		// With two arguments the first item of the options argument is cast to Map. With one
		// argument every option takes its default: not liberal, use-first, no escaping and no
		// fallback.
		if (aParameterList.size() == 2)
			return parseJSON(aParameterList.get(0),
					(Map) aParameterList.get(1).first(), aContext);
		else
			return parseJSON(aParameterList.get(0));
	}

	/**
	 * A missing key means use-first. Otherwise the value must be exactly one item: zero or several
	 * items give XPTY0004, and any string other than reject, use-last or use-first gives FOJS0005.
	 */
	static private DuplicatesPolicy getDuplicatesPolicy(Map aOptionsMap)
			throws XPathException {
		if (!aOptionsMap.contains(JSONLabel_Duplicates))
			return DuplicatesPolicy.UseFirst;

		XdmSequence XDSeq = aOptionsMap.get(JSONLabel_Duplicates);
		if (XDSeq.size() != 1)
			throw new XPathException(
					XPathException.ExceptionCode.XPTY0004,
					"Exactly one string value expected for '"
							+ JSONLabel_Duplicates.getStringValue()
							+ "' in JSON options.");

		String rezString = XDSeq.first().getStringValue();
		if ("reject".equals(rezString))
			return DuplicatesPolicy.Reject;
		else if ("use-last".equals(rezString))
			return DuplicatesPolicy.UseLast;
		else if ("use-first".equals(rezString))
			return DuplicatesPolicy.UseFirst;

		throw new XPathException(XPathException.ExceptionCode.FOJS0005,
				"Illegal value '" + rezString + "' for key '"
						+ JSONLabel_Duplicates.getStringValue() + "'.");
	}

	/**
	 * Returns aDefaultValue when the key is missing. Otherwise it requires exactly one item equal
	 * to xs:boolean true or false, and anything else raises XPTY0004.
	 */
	static boolean getBooleanValue(Map aOptionsMap, XS_String aKey,
			boolean aDefaultValue) throws XPathException {
		if (!aOptionsMap.contains(aKey))
			return aDefaultValue;

		XdmSequence XDSeq = aOptionsMap.get(aKey);
		if (XDSeq.size() != 1)
			throw new XPathException(XPathException.ExceptionCode.XPTY0004,
					"Exactly one boolean value expected for '"
							+ aKey.getStringValue() + "' in JSON options.");

		XdmItem XDItem = XDSeq.first();
		if (XDItem.equals(XS_Boolean.TRUE))
			return true;
		else if (XDItem.equals(XS_Boolean.FALSE))
			return false;

		throw new XPathException(XPathException.ExceptionCode.XPTY0004,
				"Boolean value expected, but found: '"
						+ XDItem.getStringValue() + "'");
	}

	static XdmSequence parseJSON(XdmSequence anInput) throws XPathException {
		return parseJSON(anInput, false, DuplicatesPolicy.UseFirst, false,
				null, null);
	}

	public static XdmSequence parseJSON(XdmSequence anInput,
			Map aOptionsMap) throws XPathException {
		return parseJSON(anInput, aOptionsMap,null);
	}

	static XdmSequence parseJSON(XdmSequence anInput,
			Map aOptionsMap, DynamicXQueryContext aContext) throws XPathException {
		// The conflict check runs before any option is decoded. Java evaluates the arguments left
		// to right, so an invalid liberal option is reported before an invalid duplicates option.
		checkMap(aOptionsMap);
		return parseJSON(anInput, getBooleanValue(aOptionsMap,
				JSONLabel_Liberal, false), getDuplicatesPolicy(aOptionsMap),
				getBooleanValue(aOptionsMap, JSONLabel_Escape, false),
				getFallbackFunction(aOptionsMap),aContext);

	}

	/**
	 * Only an escape value whose first item equals true raises the error, so escape=false or an
	 * empty escape value together with a fallback passes.
	 */
	static void checkMap(Map aOptionsMap)
			throws XPathException {
		if (aOptionsMap.contains(JSONLabel_Escape)
				&& aOptionsMap.contains(JSONLabel_Fallback)) {
			XdmSequence XDSeq = aOptionsMap.get(JSONLabel_Escape);
			if (!XDSeq.isEmpty()
					&& XDSeq.first().equals(XS_Boolean.TRUE))
				throw new XPathException(
						XPathException.ExceptionCode.FOJS0005,
						"Escaping cannot be combinated with fallback.");
		}
	}

	/**
	 * Returns null when no fallback is given, and that null is passed on to the parser. Otherwise
	 * exactly one FunctionItem is required, and anything else, including several items, gives
	 * XPTY0004.
	 */
	static FunctionItem getFallbackFunction(Map aOptionsMap)
			throws XPathException {
		if (!aOptionsMap.contains(JSONLabel_Fallback))
			return null;

		XdmSequence XDSeq = aOptionsMap.get(JSONLabel_Fallback);
		if (XDSeq.size() != 1)
			throw new XPathException(XPathException.ExceptionCode.XPTY0004,
					"Exactly one function item expected for '"
							+ JSONLabel_Fallback.getStringValue()
							+ "' in JSON options.");

		XdmItem XDItem = XDSeq.first();
		if (XDItem instanceof FunctionItem)
			return (FunctionItem) XDItem;
		throw new XPathException(XPathException.ExceptionCode.XPTY0004,
				"Exactly one function item expected for '"
						+ JSONLabel_Fallback.getStringValue() + "' in JSON options.");

	}

	private static XdmSequence parseJSON(XdmSequence anInput,
			boolean aLiberal, DuplicatesPolicy aPolicy, boolean aToEscape,
			FunctionItem aFallbackFunction,DynamicXQueryContext aContext)
			throws XPathException {
		// An absent argument yields the empty sequence, but text that trims to length 0 is an
		// error; for example "  " raises FOJS0001.
		if (anInput.isEmpty()) return EmptySequence.EmptySequence;
		String JSONtext = anInput.first().getStringValue();
		if (JSONtext.trim().length() == 0)
			throw new XPathException(XPathException.ExceptionCode.FOJS0001,
					"Error parsing JSON: empty input.");

		JSONParser Parser = new JSONParser(JSONtext, aLiberal, aToEscape,
				aFallbackFunction,aContext);
		// A new handler is created for each call, so no construction state is shared between
		// calls.
		XDMJSON Result = new XDMJSON(aPolicy);

		try {
			Parser.parse(Result);
			// Handler callbacks cannot throw XPathException, so they record the first failure and
			// it is rethrown here once parsing returns.
			if (Result.getException() != null)
				throw Result.getException();

			return Result.getResult();
		} catch (JSONParserException e) {
			throw new XPathException(XPathException.ExceptionCode.FOJS0001,
					"Error parsing JSON: " + e.getMessage());
		} catch (IOException e) {
			return EmptySequence.EmptySequence;
		} catch (JSONDuplicateKeyException e) {
			throw new XPathException(XPathException.ExceptionCode.FOJS0003,
					"Duplicate key '" + e.getKey() + "' in JSON map.");
		}
	}

	enum DuplicatesPolicy {
		Reject, UseFirst, UseLast;
	}

	/**
	 * Scalar callbacks push one value, startOfMap and startOfArray push an empty container, and
	 * startOfMember pushes the key. endOfMember and endOfElement pop the finished value and fold
	 * it into the container below it. For example {"a":1} pushes a map, "a" and 1.0, then
	 * endOfMember replaces those three entries with map{"a":1.0}.
	 */
	static class XDMJSON extends JSONParserHandlerAdapter {

		private Stack<XdmSequence> constructionStack = new Stack<XdmSequence>();
		private final DuplicatesPolicy duplicatesPolicy;
		private XPathException expectionRaised = null;

		XDMJSON(DuplicatesPolicy aPolicy) {
			duplicatesPolicy = aPolicy;
		}

		/**
		 * Clearing the stack means a later getResult call would return the empty sequence.
		 */
		public void handleException(JSONParserException aException)
				throws JSONParserException {
			constructionStack.clear();
			throw aException;
		}

		public XPathException getException() {
			return expectionRaised;
		}

		public XdmSequence getResult() {
			if (constructionStack.isEmpty())
				return EmptySequence.EmptySequence;

			return constructionStack.pop();
		}

		public void reportString(final String aString) {
			constructionStack.push(new XS_String(aString));
		}

		public void reportBoolean(final boolean bool) {
			constructionStack.push(XS_Boolean.makeXS_Boolean(bool));
		}

		/**
		 * Numbers arrive as source text. If conversion fails nothing is pushed, and the error is
		 * kept for parseJSON to rethrow.
		 */
		public void reportNumber(final String aNumber) {
			try {
				constructionStack.push(XS_Double.makeXS_Double(aNumber));
			} catch (XPathException XPE) {
				if (expectionRaised == null)
					expectionRaised = XPE;
			}
		}

		public void reportNull() {
			constructionStack.push(EmptySequence.EmptySequence);
		}

		public void startOfMap() {
			try {
				constructionStack
						.push(new Map(EmptySequence.EmptySequence,
								MAP_merge.MergeStrategy.UseAny));
			} catch (XPathException XPE) {
				if (expectionRaised == null)
					expectionRaised = XPE;
			}
		}

		public void startOfMember(final String aName) {
			constructionStack.push(new XS_String(aName));
		}

		/**
		 * Expects the value on top of the stack, the key below it and the map below that. UseLast
		 * always adds the member. Under UseFirst a key that is already present leaves the map
		 * unchanged, so {"a":1,"a":2} keeps 1.0. Under Reject a repeated key throws, and parseJSON
		 * turns that into FOJS0003.
		 */
		public void endOfMember() throws JSONDuplicateKeyException {
			XdmSequence Value = constructionStack.pop();
			XdmSequence Name = constructionStack.pop();
			Map RezMap = (Map) constructionStack.pop();
			if (!(duplicatesPolicy == DuplicatesPolicy.UseLast)
					&& RezMap.contains((XS_AnyAtomicType) Name.first()))
				if (duplicatesPolicy == DuplicatesPolicy.UseFirst)
					constructionStack.push(RezMap);
				else
					throw new JSONDuplicateKeyException(Name.first()
							.getStringValue());
			else
				constructionStack.push(new Map(RezMap,
						(XS_String) Name.first(), Value));
		}

		public void startOfArray() {
			constructionStack.push(new Array());
		}

		/**
		 * Pops the element value and the array below it, then inserts the value at position
		 * length+1, which appends it; for example, an array of length 2 receives the value at
		 * position 3.
		 */
		public void endOfElement() {
			XdmSequence value = constructionStack.pop();
			Array array = (Array) constructionStack.pop().first();
			try {
				constructionStack.push(Array.insertBefore(array,
						(int) array.length() + 1, value));
			} catch (XPathException XPE) {
				if (expectionRaised == null)
					expectionRaised = XPE;
			}
		}
	}
}
