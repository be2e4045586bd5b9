package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

/**
 * A special instruction to hold the string value of a constant value
 * for attributes and element content
 * 
 *
 */
public class LiteralStringValueInstruction extends Instruction {
	// The literal value
	private final String theValue;

	/**
	 * Constructor
	 * @param theValue
	 */
	public LiteralStringValueInstruction(String theValue) {
		super();
		this.theValue = theValue;
	}
	
	/**
	 * Get the string value
	 * @return the value, original and unchanged
	 */
	public String getValue() {
		return theValue;
	}

	@Override
	public void dump(int level) {
		tab(level);
		System.out.println("LiteralStringValue '"+theValue+"'");
		
	}

	@Override
	public void rewrite() {
		// Nothing to optimize
	}
	
	/**
	 * Only space, tab and newline count as whitespace, so a carriage return makes this false. An
	 * empty value gives true.
	 */
	public boolean isPureWhitespace() {
		for (int i=0; i<theValue.length(); i++) {
			char c=theValue.charAt(i);
			if (c!=' ' && c!='\t' && c!='\n')
				return false;
		}
		return true;
	}

	/**
	 * Return the value after line-end-normalization
	 * @return normalized value
	 */
	public LiteralStringValueInstruction normalized() {
		// Replaces the character references for space, tab and line feed with the characters
		// themselves. The result is a new instance and this one is unchanged.
		String s=theValue.replaceAll("&#x20;", " ")
				.replaceAll("&#x9;", "\t")
				.replaceAll("&#xA;", "\n");
		// TODO Do something more sophisticated for line-end normalization here
		return new LiteralStringValueInstruction(s);
	}

	public void exec(ValueStack valueStack, DynamicXQueryContext context) throws XPathException {
		// This instruction only carries a string for constructors to read through getValue, so
		// executing it is an internal error.
		throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, getClass().getName()+ " should not be called.");
	}

}
