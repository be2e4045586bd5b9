/*
 * Evaluates a for or let clause that binds one variable and then runs its return instructions.
 * perform receives the bound sequence and opens a new variable scope before binding, clearing that
 * scope once the result is ready. A for binds each item in turn, runs the return instructions on a
 * fresh stack, and concatenates every result in order. A let binds the whole sequence once and
 * returns the single result of its return instructions.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class ForLetInstruction extends UnaryInstruction {
	
	private final QName varName;
	private final InstructionList returnInstructions;
	private final boolean isForInstruction;
	
	public ForLetInstruction(QName varName, boolean isForInstruction, InstructionList returnInstructions) {
		this.varName = varName;
		this.returnInstructions = returnInstructions;
		this.isForInstruction = isForInstruction;
	}
	
	@Override
	protected XdmSequence perform(XdmSequence boundValues, DynamicXQueryContext context) throws XPathException {
		
		XdmSequence returnValues = EmptySequence.EmptySequence;
		
		// The scope is opened before any binding, so the variable shadows outer ones only until
		// clearVariableScope.
		context.newVariableScope();
		
		if (this.isForInstruction) { 
			// iterate over the bound values and produce return tuples
			ItemList valueItemList = new ItemList();
			
			Iterator<XdmItem> iterator = boundValues.iterator();
			while (iterator.hasNext()) {
				// The same name is rebound on each pass, so every run of the return instructions
				// sees only the current item.
				context.setVariable(this.varName, iterator.next());
				ValueStack stack = new ValueStack();
				// Results are appended in iteration order, so for $x in (1, 2) return ($x, $x)
				// gives (1, 1, 2, 2); an empty bound sequence gives an empty result.
				this.returnInstructions.exec( stack, context);
				XdmSequence xdmSeq = stack.pop();
				
				Iterator<XdmItem> xdmIterator = xdmSeq.iterator();
				while (xdmIterator.hasNext()) {
					XdmItem current = xdmIterator.next();
					valueItemList.add(current);
				}
			}
			returnValues = XdmSequence.wrap( valueItemList);
		} else {
			ValueStack stack = new ValueStack();
			// A let binds the entire sequence, including an empty one, as a single value and
			// evaluates the return instructions once.
			context.setVariable(this.varName, boundValues);
			this.returnInstructions.exec( stack, context);
			returnValues = stack.pop();
		}
		
		context.clearVariableScope(); 
		
		return returnValues;
	}

	@Override
	public void dump(int depth) {
		this.tab(depth);
		if (this.isForInstruction) {
			System.out.println("ForInstruction over $"+this.varName.toString()+":");
		} else {
			System.out.println("LetInstruction with $"+this.varName.toString()+":");
		}
		this.returnInstructions.dump(depth + 1);
	}

}
