/*
 * Builds a map from entry constructor instructions. Each entry leaves its key and then its value
 * on the stack. The value is popped first; then the key is atomized and must be exactly one atomic
 * value. Keys and values are kept in parallel lists in which index i pairs them, and these lists
 * are handed with the context to the Map constructor, whose result is pushed.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

public class MapConstrInstruction extends Instruction {

	private final InstructionList theEntryConstructors;

	public MapConstrInstruction(InstructionList entries) {
		theEntryConstructors = entries;
	}

	@Override
	public void rewrite() {
		theEntryConstructors.rewrite();
	}

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {

		final List<XS_AnyAtomicType> keyList = new ArrayList<XS_AnyAtomicType>();
		final List<XdmSequence> valueList = new ArrayList<XdmSequence>();

		for (int i = 0; i < theEntryConstructors.size(); i++) {
			theEntryConstructors.get(i).exec(stack, context);
			// The value is on top because MapEntryConstructor runs its key expression before its
			// value expression; swapping either order would pair keys with values wrongly.
			XdmSequence value = stack.pop();
			valueList.add(value);

			final AtomizingIterator iter = stack.pop().atomize(); // atomize
																	// keys
			if (!iter.hasNext())
				throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Key entry is empty sequence.");
			XdmValue first = iter.next();
			// A key such as (1,2) atomizes to two items and is rejected here. An empty key was
			// already rejected above.
			if (iter.hasNext() || !(first instanceof XS_AnyAtomicType))
				throw new XPathException(XPathException.ExceptionCode.XPTY0004,
						"Key entry in map is not a single atomic value");
			keyList.add((XS_AnyAtomicType) first);
		}

		// How duplicate keys are handled is left to the Map constructor.
		Map map = new Map(keyList, valueList, context);
		stack.push(map);
	}

	@Override
	public void dump(int level) {
		super.dump(level);
		theEntryConstructors.dump(level + 1);
	}

}
