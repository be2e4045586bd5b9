/*
 * Applies predicate filters to the sequence on top of the stack. Each filter pops the current
 * sequence and pushes its filtered form, so later filters see the output of earlier ones. A filter
 * made of a single PushInstruction is evaluated once, without a context item. Its numeric result
 * selects one position; any other result keeps or drops the whole sequence by effective boolean
 * value. Any other filter is evaluated per item, with that item, its position and the sequence
 * size as focus; a numeric result keeps the item whose position equals it.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FilterInstruction extends Instruction {
	
	private final List<InstructionList> theFilters;
	/**
	 * This flag is reported by isPositional and dump, but exec does not read it.
	 */
	private final boolean isPositional;
	
	public FilterInstruction(List<InstructionList> filterInstructions, boolean isPositional) {
		this.theFilters = filterInstructions;
		this.isPositional = isPositional;
	}
	
	public FilterInstruction(InstructionList filterInstruction, boolean isPositional) {
		this.theFilters = new ArrayList<InstructionList>();
		this.theFilters.add(filterInstruction);
		this.isPositional = isPositional;
	}
	
	public boolean isPositional() {
		return this.isPositional;
	}
	
	@Override
	public void rewrite() {
		for (int i = 0; i < this.theFilters.size(); i++) {
			this.theFilters.get(i).rewrite();
		}
	}

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		// Filters are chained: for a[1][2] the second filter pops the sequence the first one
		// pushed.
		for (int i = 0; i < this.theFilters.size(); i++) {
			runFilter(this.theFilters.get(i), stack, context);
		}
	}

	protected int size() {
		return this.theFilters.size();
	}
	
	protected InstructionList get(int index) {
		return this.theFilters.get(index);
	}

	private void runFilter(InstructionList filter, ValueStack stack,
			DynamicXQueryContext context) throws XPathException {
		XdmSequence resultSeq = null;
		XdmSequence leftOperand = stack.pop();
		ValueStack filterStack = new ValueStack();
		int position = 0;
		
		// A lone PushInstruction yields a constant, so it is run once instead of once per item.
		if ((filter.size() == 1) && (filter.get(0) instanceof PushInstruction)) { // Special case: the filter is a single PushInstruction

			// The focus is a null item with position and size -1, so the constant must not depend
			// on the context item.
			filter.exec( filterStack,
					context.createDynamicContext(null, -1L, -1L) );
			
			XdmSequence lastFilterResult = filterStack.pop();

			// A single numeric result counts as a position only if it equals its own integer cast.
			// For [2] over three items, the second item is pushed; a value such as 2.5 differs
			// from its cast, giving empty.
			if ( (lastFilterResult.size() == 1) && (lastFilterResult.first() instanceof XS_Numeric) ) {
				XS_Numeric predicate = (XS_Numeric) lastFilterResult.first();		
				XS_Integer positionInSequence = (XS_Integer) ValueFactory.castSingleValue( predicate, XS_Integer.class);
				XS_Numeric[] operands = XS_Numeric.makeOperands( predicate, positionInSequence);
				if ( operands[0].compareValues(operands[1], null, null) == 0) {
					position = positionInSequence.getValue().intValue();
					// Positions outside 1 to size, such as [0] or [4] over three items, give the
					// empty sequence; get is called with the checked 1-based position.
					if (( position <1) || ( position > leftOperand.size())) {
						stack.push(EmptySequence.EmptySequence);
					} else {
						stack.push(leftOperand.get(position));
					}
				} else {
					stack.push(EmptySequence.EmptySequence);
				}
			} else {
				// Any other constant, such as true(), keeps or drops the whole sequence by its
				// effective boolean value.
				if (XS_Boolean.effectiveBooleanValue(lastFilterResult)) {
					stack.push(leftOperand);
				} else {
					stack.push(EmptySequence.EmptySequence);
				}
			}

		} else {

			ItemList filterResult = new ItemList();

			Iterator<XdmItem> iterator = leftOperand.iterator();
			while (iterator.hasNext()) {
				XdmItem item = iterator.next();

				// position is pre-incremented, so the first item is evaluated at position 1 and
				// the size stays the full operand size.
				DynamicXQueryContext dynamicContext = context.createDynamicContext(
						item, ++position, leftOperand.size());
				
				// The item is pushed before the filter runs, and one result is popped after it, so
				// filterStack is reused across iterations.
				filterStack.push( item);

				filter.exec( filterStack,
						dynamicContext);
				
				XdmSequence lastFilterResult = filterStack.pop();

				boolean addToList = false;

				// A single numeric result is compared for equality with the item's position, using
				// the default collation and the implicit timezone. For [2], only the item at
				// position 2 is kept, although the filter still runs for every item.
				if ( (lastFilterResult.size() == 1) && (lastFilterResult.first() instanceof XS_Numeric) ) {

					XS_Numeric numeric = (XS_Numeric) lastFilterResult
							.first();
					int positionInSequence = position;

					XS_Integer item2 = XS_Integer
							.makeXS_Integer(positionInSequence);

					addToList = numeric.test(
							item2,
							XS_AnyAtomicType.ValueComparers.EQ,
							context.getStaticContext().getCollation(
									context.getStaticContext()
											.getDefaultCollation()),
							context.getImplicitTimezone());

				} else {
					addToList = XS_Boolean.effectiveBooleanValue(lastFilterResult);
				}

				if ((addToList))
					filterResult.add(item);

			}
			
			resultSeq = XdmSequence.wrap(filterResult);
		
			stack.push(resultSeq);

		}

	}

	@Override
	public void dump(int depth) {
		this.tab(depth);
		System.out
				.println("Filter Instruction Step (" + this.theFilters.size() + " filters) positional=" + this.isPositional());
		for (int i = 0; i < this.theFilters.size(); i++) {
			this.theFilters.get(i).dump(depth + 1);
		}
	}
}
