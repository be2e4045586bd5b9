/*
 * Evaluates a chain of mapping steps. The first step runs in the given context. Each later step
 * runs once for every item of the previous step's result, with that item as context item, its
 * 1-based position and the sequence size as focus. The outputs for one step are concatenated into
 * a new list, which becomes the input of the next step; only the last step's list is pushed.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MappingSequence extends Instruction {
	/**
	 * Index 0 is the initial step; every later entry is applied item by item.
	 */
	private final List<InstructionList> mappingSequence;

	public MappingSequence(InstructionList firstStep) {
		mappingSequence = new ArrayList<InstructionList>();
		add(firstStep);
	}
	public void add(InstructionList step) {
		mappingSequence.add(step);
	}
	

	@Override
	public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
		
		mappingSequence.get(0).exec(stack, context);
		XdmSequence returnedSequence = stack.pop();
		for (int outerPos = 1; outerPos < mappingSequence.size(); outerPos++) {
			final ItemList list = new ItemList();
			int innerPos = 1;
			
			for(final Iterator<XdmItem> it = returnedSequence.iterator(); it.hasNext(); ) {
				XdmItem item = it.next();
				// For a three-item input, the step runs with positions 1, 2 and 3, each with size
				// 3.
				final DynamicXQueryContext newContext = context.createDynamicContext(item, innerPos, returnedSequence.size());
				mappingSequence.get(outerPos).exec(stack, newContext);
				
				final XdmSequence res = stack.pop();
				add(list, res);
				innerPos++;
			}
			// Intermediate lists are reused as input without touching the stack; only the final
			// step's output is pushed.
			if(outerPos != mappingSequence.size()-1)
				returnedSequence = XdmSequence.wrap(list);
			else
				stack.push(XdmSequence.wrap(list));
		}
	}
	/**
	 * Appends every item of nl to ol in order, without removing duplicates or sorting.
	 */
	private void add(ItemList ol, XdmSequence nl) throws XPathException {
		for(final XdmItemIterator it = nl.iterator(); it.hasNext(); )
			ol.add(it.next());
	}
	@Override
	public void rewrite() {
		for (int i = 0; i < mappingSequence.size(); i++)
			mappingSequence.get(i).rewrite();
	}

	@Override
	public void dump(int level) {
		super.dump(level);

		// Each step is indented one level deeper than the step before it.
		for (int i = 0; i < mappingSequence.size(); i++) {
			tab(level + i);
			mappingSequence.get(i).dump(level + i + 1);
		}
	}
}
