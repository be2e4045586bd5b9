package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.FunctionCall;
import com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import javax.xml.namespace.QName;

/**
 * This class represent the item type of a function.
 * 
 * 
 */
public class FunctionType implements ItemType
{
	
	/**
	 * Null parameters and a null result type stand for function(*). toString and the compatibility
	 * checks recognise it by identity, and matches recognises it by the two nulls.
	 */
	public final static FunctionType ANY_FUNCTION = new FunctionType(null,null);
	
	private final SequenceType[] theParameters;
	private final SequenceType theResultType;
	
	public FunctionType(SequenceType[] parameters, SequenceType resultType)
	{
		theParameters = parameters;
		theResultType = resultType;
	}

	/**
	 * Description of the function
	 */
	@Override
	public String toString()
	{
		// check for "function(*)"
		if (this==ANY_FUNCTION)
		{
			return "function(*)";
		}
		StringBuilder lResult = new StringBuilder();
		lResult.append("function(");
		// Parameters are joined with ", ", giving for example "function(A, B) as R".
		for (int i=0; i<theParameters.length; i++)
		{
			if (i!=0)
			{
				lResult.append(", ");
			}
			lResult.append(theParameters[i].toString());
		}
		lResult.append(") as ");
		lResult.append(theResultType.toString());
		return lResult.toString();
	}

	/**
	 * Check, whether the function seems to be an array function compatible with
	 * the given arrayType.
	 *
	 * @param arrayType
	 *            the array type to check against.
	 * @return true if the function looks like a function with an array
	 *         parameter; otherwise false
	 */
	public boolean isArrayFunction(SequenceType arrayType)
	{
		if (theParameters.length != 1)
		{
			return false;
		}
		SequenceType parameter = theParameters[0];
		if (!(parameter.getItemType() instanceof XS_Integer))
		{
			return false;
		}
		if (parameter.getOccurenceIndicator() != OccurrenceIndicator.ONE)
		{
			return false;
		}
		// Item types are compared by reference, so two equal but distinct instances do not count
		// as the same type.
		if (theResultType.getItemType() != arrayType.getItemType())
		{
			return false;
		}
	
		if (theResultType.getOccurenceIndicator() != OccurrenceIndicator.ONE)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * This form has no target type. It needs one parameter of exactly one item and a result of
	 * zero or more items, and it does not check the result item type.
	 */
	public boolean isArrayFunction()
	{
		if (theParameters.length != 1)
		{
			return false;
		}
		SequenceType parameter = theParameters[0];
		if (!(parameter.getItemType() instanceof XS_Integer))
		{
			return false;
		}
		if (parameter.getOccurenceIndicator() != OccurrenceIndicator.ONE)
		{
			return false;
		}
	
		if (theResultType.getOccurenceIndicator() != OccurrenceIndicator.ZERO_OR_MORE)
		{
			return false;
		}
		return true;
	}
	
	
	/**
	 * Check, whether the function seems to be a map function compatible with the given mapType.
	 * @param mapType the map type to check against.
	 * @return true if the function looks like a function with a map parameter; otherwise false
	 */
	public boolean isMapFunction(SequenceType mapType)
	{
		if (theParameters.length != 1)
		{
			return false;
		}
		SequenceType parameter = theParameters[0];
		if (!(parameter.getItemType() instanceof AtomicType))
		{
			return false;
		}
		if (parameter.getOccurenceIndicator() != OccurrenceIndicator.ONE)
		{
			return false;
		}

		// Item types are again compared by reference. The result must allow zero or one item.
		if (theResultType.getItemType() != mapType.getItemType())
		{
			return false;
		}

		if (theResultType.getOccurenceIndicator() != OccurrenceIndicator.ZERO_OR_ONE)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * This form has no target type. The single parameter must be an AtomicType of exactly one
	 * item, and the result may have any number of items.
	 */
	public boolean isMapFunction()
	{
		if (theParameters.length != 1)
		{
			return false;
		}
		SequenceType parameter = theParameters[0];
		if (!(parameter.getItemType() instanceof AtomicType))
		{
			return false;
		}
		if (parameter.getOccurenceIndicator() != OccurrenceIndicator.ONE)
		{
			return false;
		}

		if (theResultType.getOccurenceIndicator() != OccurrenceIndicator.ZERO_OR_MORE)
		{
			return false;
		}

		return true;
	}

	/**
	 * Check, whether the function, described by the FunctionType can be used in functions like map, filter, sort by,...
	 * @return true, if the function looks like a map function; otherwise false
	 */
	public boolean isCompatibleWithMap()
	{
		// function(*) is always accepted. Otherwise there must be exactly one parameter, and it
		// must be atomic or item().
		if (this==ANY_FUNCTION)
		{
			return true;
		}
		if (theParameters.length != 1)
		{
			return false;
		}
		if (!(theParameters[0].isAtomicType()) && !(theParameters[0].getItemType()==AnItem.AnItem))
		{
				return false;
		}
		return true;
	}
	
	
	public boolean isCompatibleWithArray()
	{
		if (this==ANY_FUNCTION)
		{
			return true;
		}
		if (theParameters.length != 1)
		{
			return false;
		}
		// Same as isCompatibleWithMap, except that an atomic parameter must be xs:integer, the
		// type of array positions.
		if (!(theParameters[0].isAtomicType(XS_Integer.class)) && !(theParameters[0].getItemType()==AnItem.AnItem))
		{
				return false;
		} 
		return true;
	}
	
	
	/**
	 * Check for subtype relation: list of parameters and result-types
	 * 
	 * @param theSubType
	 *            the type, which might be a subtype of theSuperType
	 * @param theSuperType
	 *            the superType, where the subType should confirm
	 * @throws XPathException
	 *             in case of an any error in the test for subtypes
	 * @return true, if the subType confirms to superType; otherwise false
	 */
	public static boolean subtypeItemtype(FunctionType theSubType, FunctionType theSuperType) throws XPathException
	{
		if (theSubType.theParameters == null && theSuperType.theParameters == null)
		{
			return true;
		}
		if (theSubType.theParameters == null && theSuperType.theParameters!= null)
		{
			return false;
		}
		if (theSubType.theParameters != null && theSuperType.theParameters== null)
		{
			return false;
		}
		
		if (theSubType.theParameters.length != theSuperType.theParameters.length)
		{
			return false;
		}
		for (int i = 0; i < theSubType.theParameters.length; i++)
		{
			// Parameters are compared contravariantly: each supertype parameter must be a subtype
			// of the subtype's parameter. The result is compared covariantly below.
			if (!SequenceType.subtypeItemtype(theSuperType.theParameters[i], theSubType.theParameters[i]))
			{
				return false;
			}
		}

		return SequenceType.subtypeItemtype(theSubType.theResultType, theSuperType.theResultType);
	}

	/**
	 * Test functions with a function of this type.
	 * 
	 * @throws XPathException
	 *             in case of any comparison error.
	 */
	@Override
	public boolean matches(XdmItem value) throws XPathException
	{
		// Maps and arrays count as functions here, so they can also match a function type.
		if (!(value instanceof FunctionItem) && !(value instanceof Map) && !(value instanceof Array))
		{
			return false;
		}
		
		// no restriction for "function(*)"
		if (theParameters == null && theResultType == null )
		{
			return true;
		}
		
		
		if (value instanceof FunctionItem)
		{
			return testFunction((FunctionItem) value);
		}
		else if (value instanceof Map)
		{
			return testMap((Map) value);
		}
		else if (value instanceof Array)
		{
			return testArray((Array) value);
		}
		else
		{
			return false;
		}
	}

	
	
	/**
	 * An array acts as a function from xs:integer to its members. The type needs one parameter of
	 * exactly one xs:integer, and every member must match the result type.
	 */
	private boolean testArray(Array value) throws XPathException
	{
		if (theParameters.length != 1)
		{
			return false;
		}
		
		if (theParameters[0].getOccurenceIndicator()!= SequenceType.OccurrenceIndicator.ONE)
		{
			return false;
		}
		
		ItemType itemtype = theParameters[0].getItemType();
		if (!(itemtype instanceof AtomicType))
				{
					return false;
				}
		else
		{
			// The class must match exactly, so a parameter typed as a subtype of xs:integer is
			// rejected.
			if (!((AtomicType) itemtype).getAtomicType().equals(XS_Integer.class)) 
			{
				return false;
			}
		}
		// Positions run from 1 to length, and each member is fetched with an xs:integer key.
		for (int index = 1; index <= value.length(); index++)
		{
			XdmSequence entry = value.get(XS_Integer.makeXS_Integer(index));
			if (!theResultType.matches(entry))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A map acts as a function from its atomic keys to its values. A result type that requires an
	 * item (exactly one, or one or more) never matches a map.
	 */
	private boolean testMap(Map value) throws XPathException
	{
		if (theParameters.length != 1)
		{
			return false;
		}
		
		if (!theParameters[0].isAtomicType())
		{
			return false;
		}
		
		{
			OccurrenceIndicator occurenceIndicator = theResultType.getOccurenceIndicator();
			if (occurenceIndicator == OccurrenceIndicator.ONE || occurenceIndicator==OccurrenceIndicator.ONE_OR_MORE)
				{
					return false;
				}
		}
		
		
		
		for (XdmItem key : value.keys())
		{
			XS_AnyAtomicType keyAtomic = (XS_AnyAtomicType) key;
			XdmSequence entry = value.get( keyAtomic);
			if (!theResultType.matches(entry))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * tests an function item to have a compatible function type respective the
	 * value of "this".
	 * 
	 * @param value
	 *            the tested function-item
	 * @return true, if the function matches to the function type respective the
	 *         value of "this"
	 * @throws XPathException
	 *             in case of any error in subtype checking.
	 */
	private boolean testFunction(FunctionItem value) throws XPathException
	{
		// A null parameter list on either side is treated as an empty one.
		SequenceType[] paramTypes = value.getParameterDefinitions();
		if (theParameters==null && paramTypes==null)
		{
			return true;
		}
		if (theParameters == null)
		{
			return (paramTypes.length==0);
		}
		if (paramTypes == null)
		{
			return (theParameters.length==0);
		}
		
		
		// The subtype relationship between a function type FT1 and a function type FT2 is defined as follows:
		
		// Check the arity: test for the same: 
		if (value.getArity() != theParameters.length)
		{
			return false;
		}
		
		// Each parameter of this type must be a subtype of the function's own parameter, so the
		// function accepts every argument this type allows.
		for (int i = 0; i < theParameters.length; i++)
		{
			if (!SequenceType.subtype(theParameters[i], paramTypes[i]))
			{
				return false;
			}
		}
		// check, whether the types are comparable:
		SequenceType resultType = value.getResultType();
		// A function whose result type is NONE is accepted whatever result type this type
		// requires.
		if (resultType==SequenceType.NONE)
		{
			return true;
		}
		return SequenceType.subtype(resultType, theResultType); 
	}

	/**
	 * Presents original under this function type. Arguments are checked and converted before the
	 * call, and the result is checked and converted after it. checkArity uses orgArity, while
	 * getArity reports original's arity.
	 */
	public FunctionItem wrap(final CallableItem original, final QName name, final int orgArity)
	{
		 return new FunctionItem()
		  {
		    @Override
		    public QName getFunctionName() {return name;}
		    @Override
		    public boolean checkArity(int arity) {return orgArity == arity;}
		    @Override
		    public int getArity() {return original.getArity();}
		    @Override
		    public SequenceType[] getParameterDefinitions() {return theParameters;}
		    @Override
		    public SequenceType getResultType() {return theResultType;}

		    @Override
		    public XdmSequence call(XdmSequence[] args, DynamicXQueryContext context) throws XPathException
		    {
		      final int length = args.length;
		      // A wrong argument count raises XPTY0004 before any argument is converted.
		      if (length != getArity())
		      {
		        throw new XPathException(ExceptionCode.XPTY0004, "Function with " + getArity() + " parameters expected, but function with " + args.length + " delivered.");
		      }

		      final XdmSequence[] newArgs = new XdmSequence[length];
		      for (int pcount = 0; pcount < length; pcount++)
		      {
		        // Matching arguments pass through unchanged. Others get function-call conversion
		        // for the configured XPath version and raise XPTY0004 if they still do not match.
		        if (theParameters[pcount].matches(args[pcount]))
		        {
		          newArgs[pcount] = args[pcount];
		        }
		        else
		        {
		          final XdmSequence newValue = FunctionCall.convertParameters(args[pcount], theParameters[pcount], context.getStaticContext().getConfiguration().getXPathVersion());
		          if (!theParameters[pcount].matches(newValue))
		          {
		            throw new XPathException(ExceptionCode.XPTY0004, "Exception in anonymous function call to " + getFunctionName() + "#" + getArity() + ": '" + theParameters[pcount].toString() + "' is expected for parameter #" + (pcount + 1)
		                    + ", but '" + args[pcount].getStringValue() + "' is supplied.");
		          }
		          newArgs[pcount] = newValue;
		        }
		      }
		      final XdmSequence result = original.call(newArgs, context);
		      // Conversion is tried only when the raw result fails to match. The error message
		      // shows the unconverted result.
		      if (!getResultType().matches(result))
		      {
		        final XdmSequence newResult = FunctionCall.convertParameters(result, getResultType(), context.getStaticContext().getConfiguration().getXPathVersion());
		        if (getResultType().matches(newResult))
		        {
		          return newResult;
		        }
		        else
		        {
		          throw new XPathException(ExceptionCode.XPTY0004, "Exception in anonymous function call to " + getFunctionName() + "#" + getArity() + ": Result should be '" + getResultType().toString() + "' is expected, but '"
		                  + result.getStringValue() + "' returned.");
		        }
		      }
		      else
		      {
		        return result;
		      }
		    }

		    @Override
		    public String getStringValue()
		    {
		      return original.getStringValue();
		    }
		  };

	}

}
