/*
 * Chooses and builds the arithmetic instruction for a binary operator from the static types of its
 * operands. makeOperator tests, in order: an empty operand type, general types that go to
 * GenericArithmetics, two numeric types, operators with no calendar or duration form, and finally
 * a lookup in a static table of calendar and duration entries. Each table entry holds the operand
 * types, the result type and the concrete instruction class, which is built by reflection. An
 * unsupported combination is appended to the caller's problems list and gives null instead of an
 * exception.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Date;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_Time;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XS_yearMonthDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.EnumMap;

public abstract class ArithmeticInstruction
		extends DyadicInstruction {
	/**
	 * These matchers serve both isGeneralType and the operand and result patterns of the table
	 * entries.
	 */
	private static final SequenceType  UntypedAtomicMatcher = SequenceType.makeSequenceType(XS_UntypedAtomic.class);
	private static final SequenceType  XSDate               = SequenceType.makeSequenceType(XS_Date.class);
	private static final SequenceType  XSTime               = SequenceType.makeSequenceType(XS_Time.class);
	private static final SequenceType  XSDateTime           = SequenceType.makeSequenceType(XS_DateTime.class);
	private static final SequenceType  XSNumeric            = SequenceType.makeSequenceType(XS_Numeric.class);
	private static final SequenceType  XSyearMonthDuration  = SequenceType.makeSequenceType(XS_yearMonthDuration.class);
	private static final SequenceType  XSdayTimeDuration    = SequenceType.makeSequenceType(XS_dayTimeDuration.class);
	private static final SequenceType  XSDecimal            = SequenceType.makeSequenceType(XS_Decimal.class);
	/**
	 * Holds the allowed operand pairs for each operator. Order matters, because both findOperation
	 * methods return the first entry that matches.
	 */
	private static final EnumMap<XS_Numeric.Operations, OperatorEntry[]> OperationMap = new EnumMap<>(
			XS_Numeric.Operations.class);
	/**
	 * Holds the operator applied by subclasses; dump prints "Constant Empty" when it is null.
	 */
	protected final XS_Numeric.Operations theOperation;

	static {
		// Addition pairs a calendar value with either duration kind, in both operand orders, and
		// keeps the calendar type. The last two shorthand entries make a duration plus a duration
		// of the same kind yield that kind.
		OperationMap.put(XS_Numeric.Operations.Add, new OperatorEntry[] {
			new OperatorEntry(XS_Numeric.Operations.Add, XSDate, XSyearMonthDuration, XSDate,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSyearMonthDuration, XSDate, XSDate,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSDate, XSdayTimeDuration, XSDate,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSdayTimeDuration, XSDate, XSDate,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSTime, XSdayTimeDuration, XSTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSdayTimeDuration, XSTime, XSTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSDateTime, XSyearMonthDuration, XSDateTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSyearMonthDuration, XSDateTime, XSDateTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSDateTime, XSdayTimeDuration, XSDateTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSdayTimeDuration, XSDateTime, XSDateTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSyearMonthDuration, DurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Add, XSdayTimeDuration, DurationArithmetics.class)
		});
		// Subtraction is one-sided. Calendar minus the same calendar type gives a dayTimeDuration
		// through CalendarArithmetics, and calendar minus duration keeps the calendar type; there
		// is no entry for a duration minus a calendar value.
		OperationMap.put(XS_Numeric.Operations.Sub, new OperatorEntry[] {
			new OperatorEntry(XS_Numeric.Operations.Sub, XSDate, XSDate, XSdayTimeDuration,
					CalendarArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSDate, XSyearMonthDuration, XSDate,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSDate, XSdayTimeDuration, XSDate,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSTime, XSTime, XSdayTimeDuration,
					CalendarArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSTime, XSdayTimeDuration, XSTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSDateTime, XSDateTime, XSdayTimeDuration,
					CalendarArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSDateTime, XSyearMonthDuration, XSDateTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSDateTime, XSdayTimeDuration, XSDateTime,
					CalendarDurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSyearMonthDuration, DurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Sub, XSdayTimeDuration, DurationArithmetics.class)
		});
		// Multiplication accepts a duration and a numeric in either order and keeps the duration
		// kind.
		OperationMap.put(XS_Numeric.Operations.Times, new OperatorEntry[] {
			new OperatorEntry(XS_Numeric.Operations.Times, XSyearMonthDuration, XSNumeric, XSyearMonthDuration,
					DurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Times, XSNumeric, XSyearMonthDuration, XSyearMonthDuration,
					DurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Times, XSdayTimeDuration, XSNumeric, XSdayTimeDuration,
					DurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Times, XSNumeric, XSdayTimeDuration, XSdayTimeDuration,
					DurationArithmetics.class)
		});
		// Division by a numeric keeps the duration kind, while dividing two durations of the same
		// kind yields xs:decimal.
		OperationMap.put(XS_Numeric.Operations.Div, new OperatorEntry[] {
			new OperatorEntry(XS_Numeric.Operations.Div, XSyearMonthDuration, XSNumeric, XSyearMonthDuration,
					DurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Div, XSdayTimeDuration, XSNumeric, XSdayTimeDuration,
					DurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Div, XSyearMonthDuration, XSyearMonthDuration, XSDecimal,
					DurationArithmetics.class),
			new OperatorEntry(XS_Numeric.Operations.Div, XSdayTimeDuration, XSdayTimeDuration, XSDecimal,
					DurationArithmetics.class)
		});
	}

	public ArithmeticInstruction(final XS_Numeric.Operations theOperation) {
		this.theOperation = theOperation;
	}

	/**
	 * Each concrete subclass reports the static type of the value it produces.
	 */
	public abstract SequenceType getResultType();

	/**
	 * A type counts as general when it is a single node, any item, xs:untypedAtomic, or an atomic
	 * type whose class is exactly XS_AnyAtomicType. Any such operand sends makeOperator to
	 * GenericArithmetics.
	 */
	private static boolean isGeneralType(final SequenceType iType)
			throws XPathException {
		return SequenceType.NODE_ONE.fulfilledBy(iType) ||
				iType.getItemType() == AnItem.AnItem ||
				UntypedAtomicMatcher.fulfilledBy(iType) ||
				iType.getItemType() instanceof AtomicType &&
						(((AtomicType)iType.getItemType()).getAtomicType().equals(XS_AnyAtomicType.class));
	}

	/**
	 * Returns true only when the item type is atomic and its class is XS_Numeric or a subclass of
	 * it. Nodes and other non-atomic item types give false.
	 */
	public static boolean isNumericType(final SequenceType iType) {
		if (!(iType.getItemType() instanceof AtomicType)) {
            return false;
        }
        return XS_Numeric.class.isAssignableFrom(((AtomicType)iType.getItemType()).getAtomicType());
	}

	public static ArithmeticInstruction makeOperator(final XS_Numeric.Operations operation,
	                                                 final SequenceType[] argTypes,
	                                                 final ArrayList<XPathException> problems)
			throws XPathException {
		// If either static type is the empty sequence, the no-argument NumericArithmetics is
		// returned without looking at the operator at all.
		if ((argTypes[0] == SequenceType.EMPTY_SEQUENCE) || (argTypes[1] == SequenceType.EMPTY_SEQUENCE)) {
            return new NumericArithmetics();
        }
        // Both sides are checked first, so a single general operand is enough to take the generic
        // path, for example a node plus an xs:date.
        final boolean aGeneralType = isGeneralType(argTypes[0]);
		final boolean aOtherType = isGeneralType(argTypes[1]);
		if (aGeneralType || aOtherType) {
            return new GenericArithmetics(operation);
        }
        final boolean aNumericType = isNumericType(argTypes[0]);
		final boolean bNumericType = isNumericType(argTypes[1]);
		if (aNumericType && bNumericType) {
            return new NumericArithmetics(operation, argTypes);
        }
        // No OperationMap entries exist for these operators, so they are rejected here. Without
        // this test, the lookup below would receive null and fail when reading the array's length.
        if ((operation == XS_Numeric.Operations.iDiv) || (operation == XS_Numeric.Operations.Mod) || (operation == XS_Numeric.Operations.Neg)) {
			problems.add(new XPathException(XPathException.ExceptionCode.XPTY0004,
					"Operation " + operation.toString() + " is not defined for (" + argTypes[0].toString() + "," +
							argTypes[1].toString() +
							")."));
			return null;
		}
		// Example: xs:date minus xs:date skips both earlier branches and matches the first Sub
		// entry, which yields a CalendarArithmetics with a dayTimeDuration result.
		final OperatorEntry oe = findOperation(OperationMap.get(operation), argTypes[0], argTypes[1]);
		if (oe != null) {
			return oe.makeInstruction();
		}
		// Reached when no table entry fits, for example xs:time plus xs:yearMonthDuration.
		problems.add(new XPathException(XPathException.ExceptionCode.XPTY0004,
				"Operation " + operation.toString() + " is not defined for (" + argTypes[0].toString() + "," +
						argTypes[1].toString() +
						")."));
		return null;
	}

	@Override
	public void dump(final int tabs) {
		// Indents by one tab character for each nesting level.
		for (int i = 0; i < tabs; i++) {
            System.out.print("\t");
        }
        if (theOperation != null) {
            System.out.println(theOperation.toString());
        } else {
            System.out.println("Constant Empty");
        }
	}

	@Override
	public void rewrite() {
	}

	/**
	 * Performs the run-time lookup against actual operand values using matches, not the static
	 * fulfilledBy, and returns the first entry whose two patterns both match, or null.
	 */
	static final OperatorEntry findOperation(final XS_Numeric.Operations iOperation,
	                                         final XdmSequence iFirstOp,
	                                         final XdmSequence iSecondOp)
			throws XPathException {
		final OperatorEntry[] operations = OperationMap.get(iOperation);
		for (int i = 0; i < operations.length; i++) {
            if (operations[i].op1.matches(iFirstOp) && operations[i].op2.matches(iSecondOp)) {
                return operations[i];
            }
        }
        return null;
	}

	/**
	 * Compile-time counterpart: an entry is chosen when each of its operand patterns is fulfilled
	 * by the given static type.
	 */
	private static final OperatorEntry findOperation(final OperatorEntry[] iOperations,
	                                                 final SequenceType iFirstOp,
	                                                 final SequenceType iSecondOp)
			throws XPathException {
		for (int i = 0; i < iOperations.length; i++) {
            if (iOperations[i].op1.fulfilledBy(iFirstOp) && iOperations[i].op2.fulfilledBy(iSecondOp)) {
                return iOperations[i];
            }
        }
        return null;
	}

	/**
	 * Holds one table row: the operand patterns, the result type, and the instruction class to
	 * build when they match.
	 */
	static class OperatorEntry {
		private final SequenceType                         op1;
		private final SequenceType                         op2;
		private final SequenceType                         result;
		private final Class<? extends ArithmeticInstruction> inst;
		private final XS_Numeric.Operations                           operation;

		/**
		 * Shorthand for operands and result of one type; for example, dayTimeDuration plus
		 * dayTimeDuration gives dayTimeDuration.
		 */
		private OperatorEntry(final XS_Numeric.Operations iOperation,
		                      final SequenceType iOp,
		                      final Class<? extends ArithmeticInstruction> iInst) {
			this(iOperation, iOp, iOp, iOp, iInst);
		}

		private OperatorEntry(final XS_Numeric.Operations iOperation,
		                      final SequenceType iOp1,
		                      final SequenceType iOp2,
		                      final SequenceType iResult,
		                      final Class<? extends ArithmeticInstruction> iInst) {
			op1 = iOp1;
			op2 = iOp2;
			result = iResult;
			inst = iInst;
			operation = iOperation;
		}

		/**
		 * Each registered class must have a public constructor taking the operation and the result
		 * type. Any reflection failure is reported as an INTERNAL_ERROR naming that class.
		 */
		ArithmeticInstruction makeInstruction()
				throws XPathException {
			try {
				return inst
						.getConstructor(XS_Numeric.Operations.class, SequenceType.class)
						.newInstance(operation, result);
			} catch (final Exception e) {
				throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
						"Cannot construct instruction for " + inst.getSimpleName());
			}
		}
	}
}
