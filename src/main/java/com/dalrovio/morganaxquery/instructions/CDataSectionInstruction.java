package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Direct CDataSectionsInstruction.
 */
public class CDataSectionInstruction
	extends Instruction
{
/**
 * Only the data of the section is kept. ElementConstructorInstruction reads it through getValue()
 * and turns it into a text node.
 */
private final String theValue;

/**
 * Creates an instruction holding the data of a CDataSection.
 *
 * @param value
 *            the data of a CDataSection
 */
public CDataSectionInstruction(final String value)
{
	theValue = value;
}

/**
 * Returns the data of the CDataSection.
 *
 * @return the data of a CDataSection
 */
public String getValue()
{
	return theValue;
}

@Override
public void dump(final int ind)
{
	tab(ind);
	System.out.println("CDATASection " + "'" + theValue + "'");
}

@Override
public void rewrite()
{
}

@Override
public void exec(final ValueStack st, final DynamicXQueryContext c)
	throws XPathException
{
	// This instruction is never executed on its own, so reaching exec is treated as an internal
	// error.
	throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
		getClass().getName() + " should not be called.");
}

}
