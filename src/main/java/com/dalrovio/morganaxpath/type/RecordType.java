package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

/**
 * 
 * This class implements an "item type" of kind record. It has a list of Optional Field names and types, as well as Recoursive Record type and a flag in case of additional field are allowed
 * for XdmValue's to be tested. 
 * 
 * 
 */
public class RecordType implements ItemType
{
	private final boolean hasExtensibleFlag;
	private final RecordField[] theRecordFields;
	
	public RecordType(RecordField[] recordFields, boolean extensibleFlag)
	{
		theRecordFields = recordFields;
		hasExtensibleFlag =extensibleFlag;
	}


	/**
	 * A record is a map in which every mandatory field name is present. Each key must name a
	 * declared field, unless the record is extensible.
	 */
	@Override
	public boolean matches(XdmItem value) throws XPathException
	{
		if (!(value instanceof Map))
		{
			return false;
		}
		Map theMap =(Map) value;
		// First: check all mandatory fields:
		for (int i=0; i<theRecordFields.length; i++)
		{
			if (!theMap.contains(theRecordFields[i].getFieldName()))
			{
				// A missing optional field is accepted. Only a missing mandatory field fails the
				// match.
				if (!theRecordFields[i].isOptional())
				{
					return false;
				}
			}
		}
		// check all field types 
		for (XdmItem key: theMap.keys())
		{
			// A non-string key can never name a field, so only an extensible record accepts it.
			if (key instanceof XS_String)
			{
				XS_String fieldName = (XS_String) key;
				RecordField theField =getRecordField(fieldName); 
				if (theField==null)
				{
					if (hasExtensibleFlag)
					{
						continue;
					}
					else
					{
						return false;
					}
				}
				// A field with neither a sequence type nor the recursive flag accepts any value.
				if (theField.hasSequenceType())
				{
					if (!theField.getSequenceType().matches(theMap.get(fieldName)))
					{
						return false;
					}
				}
				else
				{
					// test for recoursive:
					if (theField.isRecursive())
					{
						XdmSequence subRecord= theMap.get(fieldName);
						// A recursive field holds as many maps as its occurrence indicator allows,
						// each checked against this same record type.
						if (!SequenceType.checkCardinality(subRecord, theField.getOccurrenceIndicator()))
						{
							return false;
						}
						for (XdmItem theSubRecord : subRecord)
						{
							if (!(theSubRecord instanceof Map))
							{
								return false;
							}
							if (!matches((Map)theSubRecord))
							{
								return false;
							}
						}
					}
				}
				
			}
			else
			{
				if (hasExtensibleFlag)
				{
					continue;
				}
				else
				{
					return false;
				}
			}
		}
		// all checks are OK. 
		return true;
	}

	
	private RecordField getRecordField(XS_String fieldName)
	{
		for (int i= 0; i<theRecordFields.length;i++)
		{
			try
			{
				// Field names are compared with the codepoint collation, so they must be equal
				// character by character.
				if (theRecordFields[i].getFieldName().compareValues(fieldName, XQueryConfiguration.CodePointCollation, null)==0)
				{
					return theRecordFields[i];
				}
			}
			catch (XPathException e)
			{
				// A comparison error is treated the same as an unknown field name.
				return null;
			}
		}
		
		return null;
	}


	/**
	 * return a string representation of the record to be expected according to
	 * the definition of the record.
	 */

	@Override
	public String toString()
	{
		return "record(...)";
	}








}
