/*
 * Carries an XPath sequence as a message chunk; steps read it back through getSequence or first,
 * conditions test it through its effective boolean value, and toString serializes it with default
 * serializer options.
 */
package com.dalrovio.morganaxproc3.runtime.datamodel;

import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Implements a MessageChunk class for containing an XPath value. 
 *
 */
public class XDM_Message implements MessageChunk {
	
	/**
	 * Shared chunk holding the string "No value supplied" as its sequence.
	 */
	public static XDM_Message	NO_VALUE_Message = new XDM_Message (new XS_String("No value supplied"));
	
	private final XdmSequence theSequence;

	public XDM_Message (final XdmSequence seq) {
		theSequence = seq;
	}

	@Override
	public boolean isTrue() {
		// Uses the XPath effective boolean value; any XPathException it raises is read as false
		// rather than passed on.
		try {
			return XS_Boolean.effectiveBooleanValue(theSequence);
		} catch (XPathException e) {
			return false;
		}
	}
	
	public XdmSequence getSequence () {
		return theSequence;
	}
	
	public XdmItem first() {
		return theSequence.first();
	}
	
	private static final SerializerOptions sOptions = new SerializerOptions(); 
	
	public String toString() {
		try {
			// An identity test against the EmptySequence singleton, so only that instance prints
			// as ""; other empty sequences go through serialize.
			if (theSequence == EmptySequence.EmptySequence)
				return "";
			else
				return theSequence.serialize(sOptions);
		} catch (XPathException e) {
			return e.getMessage();
		}
	}

}
