/*
 * Evaluates a lookup on maps and arrays. It pops a sequence that may hold only maps or arrays.
 * With no arguments it gathers every value of each one; otherwise it runs the argument instruction
 * lists and uses each item of the first result as a map key or array index. All results are
 * concatenated, map or array first and then key, into one sequence that is pushed back. The
 * map/array sequence is popped before any argument instruction runs, so it must be on top of the
 * stack when exec starts.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxdm.sequences.ValueList;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LookUpInstruction extends Instruction {
	/**
	 * Null means a wildcard lookup that returns all values. Otherwise each list computes one
	 * argument sequence.
	 */
	private final InstructionList theArguments;

	public LookUpInstruction(InstructionList arguments) {
		theArguments = arguments;
	}

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		final ValueList resultList = new ValueList();

		// Popped first; any item that is neither a map nor an array raises XPTY0004 here, before
		// arguments are evaluated.
		List<Object> mapArrayList = getMapOrArray(stack);

		// Wildcard case: values of each map or array are appended in iteration order, so two
		// arrays [1,2] and [3] give (1,2,3).
		if (theArguments == null) {
			// take all the values from the map or array arguments and put them
			// all in the result
			for (int i = 0; i < mapArrayList.size(); i++) {
				XdmSequence maporarray = null;
				if (mapArrayList.get(i) instanceof Map) {
					maporarray = ((Map) mapArrayList.get(i)).values();
				} else {
					maporarray = ((Array) mapArrayList.get(i)).values();
				}
				Iterator<XdmItem> contentsIter = maporarray.iterator();
				while (contentsIter.hasNext()) {
					resultList.add(contentsIter.next());
				}
			}

		}

		else {
			// take the atomized value of the argument and use that as a key in
			// the map or the index in the array
			final XdmSequence[] args = new XdmSequence[theArguments.size()];

			// Each argument list pushes one result, which is popped at once, so args[i] holds the
			// result of list i.
			for (int i = 0; i < theArguments.size(); i++) {
				theArguments.get(i).exec(stack, context);
				args[i] = stack.pop();
			}

			// With zero argument lists the result stays empty. Only args[0] supplies keys; if
			// there is more than one argument, both branches throw XPTY0004.
			if (args.length != 0) {
				for (int i = 0; i < mapArrayList.size(); i++) {
					// we assume that keys are atomic or unions of
					// atomic
					final Iterator<XdmItem> argIt = args[0].iterator();
					// For keys (1,2) on arrays a and b the order is a(1), a(2), b(1), b(2).
					while (argIt.hasNext()) {
						final XdmItem key = argIt.next();
						// Keys must already be atomic; a node key is rejected rather than
						// atomized.
						if (!(key instanceof XS_AnyAtomicType))
							throw new XPathException(XPathException.ExceptionCode.XPTY0004,
									"Error retrieving from map/array: Argument must be AtomicOrUnionType, but is "
											+ key.getClass().getSimpleName());
						// getMapOrArray admits only maps and arrays, so one of the two branches
						// below always assigns items.
						XdmSequence items = null;
						// a map was passed
						if (mapArrayList.get(i) instanceof Map) {
							if (args.length != 1)
								throw new XPathException(XPathException.ExceptionCode.XPTY0004,
										"Dynamic call to map expects 1 arguments. Found: " + args.length); // should
																											// never
																											// happen
							items = ((Map) mapArrayList.get(i)).get((XS_AnyAtomicType) key);
						}
						// an array was passed
						else if (mapArrayList.get(i) instanceof Array) {
							if (args.length != 1)
								throw new XPathException(XPathException.ExceptionCode.XPTY0004,
										"Dynamic call to array expects 1 arguments. Found: " + args.length); // should
																												// never
																												// happen
							items = ((Array) mapArrayList.get(i)).get((XS_AnyAtomicType) key);
						}
						// put all the returned items from this key's result in
						// the result
						Iterator<XdmItem> lookUpResultIter = items.iterator();
						while (lookUpResultIter.hasNext()) {
							resultList.add(lookUpResultIter.next());
						}
					}
				}
			}
		}
		// An empty input or an empty key sequence leads to an empty sequence being pushed.
		stack.push(XdmSequence.wrap(resultList));
	}

	@Override
	public void dump(int level) {
		super.dump(level);
		if (theArguments != null)
			theArguments.dump(level + 1);
	}

	@Override
	public void rewrite() {
		if (theArguments != null)
			theArguments.rewrite();
	}

	/**
	 * Pops one sequence and returns its items in order after checking each one's type; an empty
	 * sequence gives an empty list.
	 */
	private List<Object> getMapOrArray(ValueStack stack) throws XPathException {
		List<Object> mapArrayList = new ArrayList<Object>();
		XdmSequence mapOrArrayList = stack.pop();
		Iterator<XdmItem> iter = mapOrArrayList.iterator();
		while (iter.hasNext()) {
			XdmItem mapOrArray = iter.next();
			if (!(mapOrArray instanceof Map) && !(mapOrArray instanceof Array))
				throw new XPathException(XPathException.ExceptionCode.XPTY0004,
						" Either map, or array expected, but found: " + mapOrArray.getClass().getSimpleName());
			mapArrayList.add(mapOrArray);
		}
		return mapArrayList;
	}

}
