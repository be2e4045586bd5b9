package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

/**
 * This class represents an enumeration type of string values
 */
public class EnumerationType implements ItemType
{
	private final XS_String[] theStrings;

	public EnumerationType(XS_String[] strings)
	{
		theStrings = strings;
	}

	/**
	 * Test for enumerations. Test only for xs:string values
	 * 
	 * @param value
	 *            any value to test against
	 */
	@Override
	public boolean matches(XdmItem value) throws XPathException
	{
		if (!(value instanceof XS_String))
		{
			return false;
		}
		final XS_String lValue = (XS_String) value;
		for (int i = 0; i < theStrings.length; i++)
		{
			// Uses the codepoint collation, so strings must be equal character by character, with
			// no case or accent folding.
			if (theStrings[i].compareValues(lValue, XQueryConfiguration.CodePointCollation, null) == 0)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder lResult = new StringBuilder();
		lResult.append("enum(");
		// Every entry but the last gets a trailing ", ". The last one is appended after the loop,
		// so the enumeration needs at least one string.
		for (int i = 0; i < theStrings.length - 1; i++)
		{
			lResult.append("\"" + theStrings[i].getStringValue() + "\", ");
		}
		lResult.append("\"" + theStrings[theStrings.length - 1] + "\")");
		return lResult.toString();
	}
}
