/*
 * An element node that also reports the line and column passed to its constructor.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.XS_QName;

/**
 * Represents an {@link NodeKinds#ELEMENT element} node in the document model
 */
public class ElementNodeNumbered extends ElementNode{

	private final int theLine;
	private final int theColumn;
	
	/**
	 * The line and column are stored as given, with no range check.
	 */
	ElementNodeNumbered(XS_QName theName, int theLine, int theColumn ){		
		super(theName);
		this.theLine=theLine;
		this.theColumn=theColumn;
	}

	@Override
	public int getLineNumber() {
		return theLine;
	}

	@Override
	public int getColumnNumber() {
		return theColumn;
	}
	
}
