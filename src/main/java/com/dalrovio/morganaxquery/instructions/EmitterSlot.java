package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import javax.xml.namespace.QName;

/**
 * An EmitterSlot binds a variable to the values of its binding expression,
 * either item by item or as a whole sequence.
 */

class EmitterSlot
{
/**
 * True for a slot that iterates item by item, as a for clause does. False for one bound to the
 * whole sequence, as a let clause is.
 */
private final boolean iteration;
private final VariableDeclaration theDeclaration;
private final VariableDeclaration thePosition;
private final InstructionList theBinding;
private XdmSequence actValue = EmptySequence.EmptySequence;
/**
 * Zero-based index into actValue. XdmSequence.get is one-based, hence the + 1 when reading an item
 * and when setting the positional variable.
 */
int actPosition = 0;

/**
 * Creates an EmitterSlot that iterates over the items of its binding.
 *
 * @param vd
 *            VariableDeclaration that represents the Variable that this
 *            EmitterSlot will emit during the evaluation of the tuple stream
 * @param vp
 *            VariableDeclaration that represents a positional variable
 *            for this variable
 * @param e
 *            The expression that evaluates to the value of each representation
 *            of the Variable in VariableDeclaration vd
 */
protected EmitterSlot(final VariableDeclaration vd,
	final VariableDeclaration vp, final InstructionList e)
{
	iteration = true;
	theDeclaration = vd;
	thePosition = vp;
	theBinding = e;
}

/**
 * Creates an EmitterSlot that binds the whole value of its binding.
 *
 * @param vd
 *            VariableDeclaration that represents the Variable that this
 *            EmitterSlot will emit during the evaluation of the tuple stream
 * @param e
 *            The expression that evaluates to the value of the Variable in
 *            VariableDeclaration vd
 */
protected EmitterSlot(final VariableDeclaration vd, final InstructionList e)
{
	iteration = false;
	theDeclaration = vd;
	thePosition = null;
	theBinding = e;
}

/**
 * Returns a boolean determining if the EmitterSlot had a for or let Clause.
 *
 * @return a boolean determining if the EmitterSlot had a for or let Clause.
 *         True represents a for clause and false a let clause
 */
protected boolean mustIterate()
{
	return iteration;
}

/**
 * Returns the QName of the Variable that EmitterSlot represents.
 *
 * @return the QName of the Variable that EmitterSlot represents
 */
protected QName getVarName()
{
	return theDeclaration.getName();
}

/**
 * Returns the Variable Declaration of a positional variable
 * for this variable.
 *
 * @return the Variable Declaration of a positional variable
 */
protected VariableDeclaration getPositionalDeclaration()
{
	return thePosition;
}

/**
 * Resets the EmitterSlot to emit a different Value. ss represents the stack of
 * this instance of the Engine.
 *
 * @param ss
 *            The stack that represents the state of the Engine that is
 *            configuring this XQuery script
 * @param c
 *            DynamicXQueryContext of the Instruction
 * @throws XPathException
 *             if evaluating the expression for a new value fails
 */
protected void reset(final ValueStack ss, final DynamicXQueryContext c)
	throws XPathException
{
	// The binding is evaluated again and its result popped from ss. Iteration then restarts at the
	// first item.
	theBinding.exec(ss, c);
	actValue = ss.pop();
	actPosition = 0;
}

/**
 * Returns the next Item of the sequence that this EmitterSlot represents.
 *
 * @return the next Item of the sequence that this EmitterSlot represents or NULL if no more Item exist
 * @throws XPathException
 * @throws RuntimeException
 */
protected XdmSequence getValue() throws XPathException, RuntimeException
{
	// In iteration mode this returns the current item, or null once the position is past the end,
	// which is immediately for an empty binding. Otherwise the whole sequence is returned, even
	// when it is empty.
	if (iteration) {
		if (actPosition < actValue.size()) {
			return actValue.get(actPosition + 1);
		} else {
			return null;
		}
	} else {
		return actValue;
	}
}

/**
 * Sets the positional variable with a tuple to the current position.
 *
 * @param c
 *            DynamicXQueryContext of the Instruction
 * @throws XPathException
 *             error if the positional variable cannot be set
 */
protected void setPositionalVar(final DynamicXQueryContext c) throws XPathException
{
	// The positional variable is one-based: on the third item actPosition is 2 and the variable is
	// set to 3.
	if (thePosition != null) {
		c.setVariable(thePosition.getName(),
			XS_Integer.makeXS_Integer(actPosition + 1));
	}
}

/**
 * Advances to the next Item of the the sequence that represents this
 * EmitterSlot.
 *
 * @return True if the next Item exists. If not return False.
 * @throws XPathException
 * @throws RuntimeException
 */
protected boolean nextValue() throws XPathException, RuntimeException
{
	// The position never moves past the last item. A slot that does not iterate always returns
	// false here.
	if (iteration) {
		if (actPosition + 1 < actValue.size()) {
			actPosition++;
			return true;
		} else {
			return false;
		}
	} else {
		return false;
	}
}
}
