/*
 * Evaluates a dynamic call whose target is a map, an array or a function item. exec runs each
 * argument instruction on the shared stack and pops its sequence right away. It then pops the
 * target sequence, which must hold exactly one map, array or function item. A map or array takes
 * one argument that atomizes to a single value, used as the lookup key. A function item is checked
 * for arity and called with all argument sequences, and every branch that does not throw pushes
 * one result sequence.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ValueList;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DynamicFunctionCall extends Instruction {

	/**
	 * Holds one instruction list per argument. dump and rewrite skip it when null, but exec reads
	 * its size, so exec needs it set, even when there are no arguments.
	 */
	private final InstructionList argumentList;

	public DynamicFunctionCall(InstructionList args) {
		this.argumentList = args;
	}

	@Override
	public void dump(int depth) {
		super.dump(depth);
		if (this.argumentList != null) {
			this.argumentList.dump(depth + 1);
		}
	}

	@Override
	public void rewrite() {
		if (this.argumentList != null) {
			this.argumentList.rewrite();
		}
	}

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		// Each argument is executed and popped before the next runs, so argValues[i] is the i-th
		// argument's sequence. For f(1, 2) it becomes [(1), (2)], and the stack is back at its
		// earlier depth afterwards.
		XdmSequence[] argValues = new XdmSequence[this.argumentList.size()];
		for (int i = 0; i < this.argumentList.size(); i++) {
			this.argumentList.get(i).exec(stack, context);
			argValues[i] = stack.pop();
		}
		
		XdmSequence result = null;
		ValueList resultValues = new ValueList();
		Iterator<XdmItem> iterator = null;
		
		// The target is popped only after all arguments, so the caller must have pushed it beneath
		// them.
		XdmItem target = getMapOrArrayOrFunction(stack);
		if (target instanceof Map) {
			// execute map-call: provide single argument to the lookup
			XdmItem keyItem = null;
			// A map lookup takes exactly one argument, so $m() or $m(1, 2) fails with XPTY0004.
			if (argValues.length != 1) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic call to map expects 1 arguments. Found: " + argValues.length);
			}
			if (argValues[0].isEmpty()) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic call to map expects anyAtomic argument. Found: Empty sequence.");
			}
			// Empty and multi-item arguments are rejected before atomizing, so first() below
			// always has an item.
			if (argValues[0].size() != 1) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic call to map expects anyAtomic argument. Found: " + argValues[0].getStringValue());
			}
			// A single item can still atomize to several values; any value after the first makes
			// the key invalid.
			AtomizingIterator atomizer = argValues[0].first().atomize();
			keyItem = atomizer.next();
			if (atomizer.hasNext()) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic call to map expects anyAtomic argument. Found: " + argValues[0].getStringValue());
			}
			
			// The atomized key is cast to XS_AnyAtomicType, and the map's result sequence is
			// copied item by item into resultValues before it is pushed.
			result = ((Map) target).get((XS_AnyAtomicType) keyItem);
			
			iterator = result.iterator();
			while (iterator.hasNext()) {
				resultValues.add(iterator.next());
			}
			stack.push(XdmSequence.wrap(resultValues));
			
		} else if (target instanceof Array) {
			// execute array-call: provide single argument as index to the lookup
			XdmItem keyItem = null;
			// These are the same arity, emptiness and atomization checks as the map branch; the
			// key is handed to the array's own get as the index.
			if (argValues.length != 1) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic call to array expects 1 arguments. Found: " + argValues.length);
			}
			if (argValues[0].isEmpty()) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic call to array expects anyAtomic argument. Found: Empty sequence.");
			}
			if (argValues[0].size() != 1) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic call to array expects anyAtomic argument. Found: " + argValues[0].getStringValue());
			}
			AtomizingIterator atomizer = argValues[0].first().atomize();
			keyItem = atomizer.next();
			if (atomizer.hasNext()) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic call to array expects anyAtomic argument. Found: " + argValues[0].getStringValue());
			}
			
			result = ((Array) target).get((XS_AnyAtomicType) keyItem);
				
			iterator = result.iterator();
			while (iterator.hasNext()) {
				resultValues.add(iterator.next());
			}
			stack.push(XdmSequence.wrap(resultValues));
			
		} else {
			// function call
			FunctionItem fun = (FunctionItem) target;
			
			// checkArity decides which argument counts the function accepts; the error text
			// reports the function's declared arity next to the count it was given.
			if (!fun.checkArity(argValues.length)) {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Dynamic function call to inline function#"+fun.getArity()+" does not accept "+argValues.length+" parameters.");
			}
			
			// The function's result sequence is pushed as returned, without the copy the map and
			// array branches make.
			result = fun.call(argValues, context);
			
			stack.push(result);
		}
		
	}

	/**
	 * Pops one sequence and requires every item in it to be a map, array or function item,
	 * throwing at the first item that is not. Only then is the count checked, so an empty sequence
	 * or two maps both fail with XPTY0004, reporting 0 or 2.
	 */
	private XdmItem getMapOrArrayOrFunction(ValueStack stack) throws XPathException {
		List<XdmItem> targetItems = new ArrayList<XdmItem>();
		
		XdmSequence varRef = stack.pop();
		
		Iterator<XdmItem> iterator = varRef.iterator();
		while (iterator.hasNext()) {
			XdmItem candidate = iterator.next();
			if ((candidate instanceof Map) || (candidate instanceof Array) || (candidate instanceof FunctionItem)) {
				targetItems.add(candidate);
			} else {
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Either map, array, or function expected, but found: "+candidate.getClass().getSimpleName());
			}
		}
		// check cardinality of the argument
		if (targetItems.size() != 1) {
			throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cardinality of the target of a dynamic function call must be exactly one, but is "+targetItems.size()+":");
		}
		return targetItems.get(0);
	}
	
}
