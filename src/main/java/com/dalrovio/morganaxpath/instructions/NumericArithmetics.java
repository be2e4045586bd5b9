package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_Numeric.Operations;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.kindtest.NodeTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class NumericArithmetics extends ArithmeticInstruction {
	
	/**
	 * <p>
	 * Implements arithmetic operations on numeric operands.</p>
	 * <p>
	 * Both operands are converted to a common numeric type before the operation is performed. The result may be an
	 * empty sequence, depending on the input data; in XPath 1 compatibility mode both operands are converted
	 * to doubles.</p>
	 */
	
	
	/**
	 * Constructs an instruction without an operation; perform() then always returns the empty sequence.
	 */
	protected NumericArithmetics() {
		super(null);
		// With no operation, the result type is only declared as some numeric type.
		theResultType = STM_Numeric;
		theOperationType = null;
	}
	
	protected NumericArithmetics(Operations op) {
		super(op);
		// Without argument types, the result type is just one item.
		theResultType = SequenceType.ITEM_ONE;
		theOperationType = null;
	}
	
	/**
	 * If the static types fix the conversion, it is computed once here. A null operation type
	 * makes perform choose the conversion from the operands on every call.
	 */
	protected NumericArithmetics(Operations op, SequenceType[] types) throws XPathException {
		super(op);
		theOperationType = makeOperationType(types);
		theResultType = makeResultType(theOperation, theOperationType);
	}

	@Override
	public SequenceType getResultType() {
		return theResultType;
	}

	@Override
	public XdmSequence perform(XdmSequence left, XdmSequence right, DynamicXQueryContext context) throws XPathException {
		if (theOperation == null) {
		// no operation, empty result
			return EmptySequence.EmptySequence;
		} else if (context.getConfiguration().getCompatibilityMode()) {
		// normal arithmetic operation in XPath 1 compatibility mode
			return XS_Numeric.makeDouble(left).arithmetic(theOperation, XS_Numeric.makeDouble(right));
		}
		
		SequenceType targetClass = theOperationType;
		if (targetClass == null) {
			// The runtime choice looks only at the first item of each operand.
			targetClass = makeTargetClass(left, right);
		}
		if (targetClass == null) {
		// one of the operands is empty, which is also an empty result	
			return EmptySequence.EmptySequence;
		} else {
	
			// convert both operands to the target type and perform the operation
			XS_Numeric lhs = XS_Numeric.makeOperand(left, 1, theOperation, targetClass);
			// makeOperand may yield null, which gives an empty result; the right operand is then
			// never converted.
			if (lhs == null) {
				return EmptySequence.EmptySequence;
			}
			XS_Numeric rhs = XS_Numeric.makeOperand(right, 2, theOperation, targetClass);
			if (rhs == null) {
				return EmptySequence.EmptySequence;
			} else {
				return lhs.arithmetic(theOperation, rhs);
			}
		}
	}
	

	
	/*
	 * -------------------------------- Private methods --------------------------------
	 */


	
	private static final SequenceType makeTargetClass(XdmSequence left, XdmSequence right) {
		// An empty operand makes the whole result empty, signalled to perform by null.
		if (left.isEmpty() || right.isEmpty()) {
			return null;
		}

		XdmItem lhs = left.first();		// only the first items are considered
		XdmItem rhs = right.first();
		
		// The order of the checks is the promotion order. A float with an untyped value gives
		// double, and an integer with a decimal gives decimal.
		if ((lhs instanceof ModelNode) || (rhs instanceof ModelNode) || 
			(lhs instanceof XS_UntypedAtomic) || (rhs instanceof XS_UntypedAtomic) || 
			(lhs instanceof XS_Double) || (rhs instanceof XS_Double)) {
			
			// contains doubles, nodes or untyped values
			return STM_Double;
			
		} else if ((lhs instanceof XS_Float) || (rhs instanceof XS_Float)) {
			
			return STM_Float;
			
		} else if ((lhs instanceof XS_Decimal) || (rhs instanceof XS_Decimal)) {
			
			return STM_Decimal;
			
		} else {
			
			return SequenceType.INTEGER_ONE;
	
		}
	}
	
	private static final SequenceType makeOperationType(SequenceType[] args) throws XPathException {
		SequenceType a1 = args[0];
		// a2 defaults to args[0], so a one-element array uses the same type for both operands.
		SequenceType a2 = args[0];
		if (args.length == 2) {
			a2 = args[1];
		}
		Class<? extends XS_AnyAtomicType> a1i = null;
		if (a1.getItemType() instanceof AtomicType) {
			a1i = (Class<? extends XS_AnyAtomicType>) ((AtomicType)a1.getItemType()).getAtomicType();
		}
		Class<? extends XS_AnyAtomicType> a2i = null;
		if (a2.getItemType() instanceof AtomicType) {
			a2i = (Class<? extends XS_AnyAtomicType>) ((AtomicType)a2.getItemType()).getAtomicType();
		}
		
		// xs:anyAtomicType or item() leaves the conversion open until run time, so null is
		// returned and perform decides per call.
		if (a1i == XS_AnyAtomicType.class || a2i == XS_AnyAtomicType.class) {
			
			// we cannot determine the conversion statically
			return null;
			
		} else if (a1.getItemType() == AnItem.AnItem || a2.getItemType() == AnItem.AnItem) {
			
			// disable static optimization
			return null;
			
		} else if (a1i == XS_Double.class || a1i == XS_UntypedAtomic.class || a1.getItemType() == NodeTest.NodeTest ||
				   a2i == XS_Double.class || a2i == XS_UntypedAtomic.class || a2.getItemType() == NodeTest.NodeTest) {
			
			return STM_Double;
			
		} else if ((a1i == XS_Float.class) || (a2i == XS_Float.class)) {
			
			return STM_Float;
			
		} else if ((a1i == XS_Decimal.class) || (a2i == XS_Decimal.class)) {
			
			return STM_Decimal;
			
		} else {
			
			return SequenceType.INTEGER_ONE;
	
		}
	}
	
	private static final SequenceType makeResultType(XS_Numeric.Operations op, SequenceType ot) {
		if (ot == null) {
			return STM_Numeric;
		} else {
			// Integer div integer is declared decimal, e.g. 7 div 2 = 3.5, not an integer.
			if (ot.getItemType() instanceof AtomicType && 
			    ((AtomicType)ot.getItemType()).getAtomicType().equals(XS_Integer.class ) &&
			    op == Operations.Div) {
				return STM_Decimal;
			} else {
				return ot;
			}
		}
	}	
	
	private final SequenceType theOperationType;
	private final SequenceType theResultType;
	private static final SequenceType STM_Double = SequenceType.makeSequenceType(XS_Double.class);
	private static final SequenceType STM_Float = SequenceType.makeSequenceType(XS_Float.class);
	private static final SequenceType STM_Decimal = SequenceType.makeSequenceType(XS_Decimal.class);
	private static final SequenceType STM_Numeric = SequenceType.makeSequenceType(XS_Numeric.class);
}
