/*
 * Holds one record field's fixed description, which RecordType.matches reads. A missing field
 * fails only when not optional. A present field is matched against its sequence type when one is
 * set; otherwise, if recursive, its maps are checked against the enclosing record type.
 */
package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.XS_String;

/**
 * 
 * This class represents a field of a record
 * 
 * 
 */
public class RecordField
{

	private final XS_String              theFieldName;
	private final boolean theOptional;
	private final SequenceType theSequenceType;
	private final boolean theRecursiv;
	private final SequenceType.OccurrenceIndicator theOccurrenceIndicator;
	
	public RecordField(XS_String fieldName, boolean optional, SequenceType sequenceType, boolean recursiv, SequenceType.OccurrenceIndicator occurenceIndicator)
	{
		theFieldName =fieldName;
		theOptional =optional;
		theSequenceType =sequenceType;
		theRecursiv =recursiv;
		theOccurrenceIndicator =occurenceIndicator;
	}

	public XS_String getFieldName()
	{
		return theFieldName;
	}

	public boolean isOptional()
	{
		return theOptional;
	}

	public SequenceType getSequenceType()
	{
		return theSequenceType;
	}
	
	/**
	 * When false and the field is not recursive, RecordType accepts any value under this name.
	 */
	public boolean hasSequenceType()
	{
		return theSequenceType != null;
	}

	public boolean isRecursive()
	{
		return theRecursiv;
	}

	/**
	 * Read only for recursive fields without a sequence type, to check how many sub-records are
	 * present.
	 */
	public SequenceType.OccurrenceIndicator getOccurrenceIndicator()
	{
		return theOccurrenceIndicator;
	}

}
