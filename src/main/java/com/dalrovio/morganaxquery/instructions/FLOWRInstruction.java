package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import java.util.ArrayList;

/**
 * An instruction to implement the FLOWR-expression
 * 
 *
 */
@SuppressWarnings("serial")
public class FLOWRInstruction extends Instruction{
	// The for- and let-bindings
	private final ArrayList<VarBinding> variableBindings;
	// The return expression
	private InstructionList returnExpression=null;
	// The optional where expression
	private InstructionList whereExpression=null;
	// Should the sort be stable?
	private boolean stableSortMode=false;
	// The order parameters
	private final ArrayList<OrderParameter> orderParameters;
	// The instruction lists as parameters for the order expressions
	private final ArrayList<InstructionList> orderInstructions;
	
	enum EmitterStates {Idle, Emitting, Closed};
	
	/**
	 * Constructor
	 */
	public FLOWRInstruction() {
		variableBindings=new ArrayList<VarBinding>();
		orderParameters=new ArrayList<OrderParameter>();
		orderInstructions=new ArrayList<InstructionList>();
	}

	/**
	 * Add a for binding
	 * @param var The variable declaration
	 * @param pos The position of the variable declaration
	 * @param list The instruction list as source 
	 */
	public void addForBinding(VariableDeclaration var, VariableDeclaration pos, InstructionList list) {
		variableBindings.add(new VarBinding(var,pos,list));
	}
	
	/**
	 * Add a let binding
	 * @param var The variable declaration
	 * @param list The instruction list for the value
	 */
	public void addLetBinding(VariableDeclaration var, InstructionList list) {
		variableBindings.add(new VarBinding(var,list));
	}
	
	/**
	 * Set the return expression
	 * @param list The instruction list for the return expression
	 */
	public void setReturnExpression(InstructionList list) {
		returnExpression=list;
	}
	
	/**
	 * Set the where expression
	 * @param list The instruction list for the where expression
	 */
	public void setWhereExpression(InstructionList list) {
		whereExpression=list;
	}
	
	/**
	 * Set stable mode for the order by clause
	 */
	public void setStableSortMode() {
		stableSortMode=true;
	}
	
	/**
	 * Add an order expression
	 * @param list The instruction list of the order expression
	 * @param ascendingOrder True, if ordering should be ascending
	 * @param emptyLeast True, if an empty value is less than any other
	 * @param collation The collation to be used
	 */
	public void addOrderExpression(InstructionList list,
			boolean ascendingOrder, boolean emptyLeast, Collation collation) {
		// Both lists grow together, so index i in orderInstructions and orderParameters describes
		// the same order spec. makeSortLabels and ListEntry.compare rely on this pairing.
		orderInstructions.add(list);
		orderParameters.add(new OrderParameter(ascendingOrder,emptyLeast,collation));
	}
	
	/**
	 * Runs the bindings tuple by tuple and pushes exactly one sequence onto valueStack. Each
	 * accepted tuple's return value is concatenated in tuple order, or, if any order expression
	 * was added, inserted by its sort labels.
	 */
	public void exec(ValueStack valueStack, DynamicXQueryContext context) throws XPathException {
		/*
		 * Create the tupel emitter
		 */
		TupelEmitter emitter=new TupelEmitter();
		// Slots are created in the same order as the addForBinding and addLetBinding calls.
		for (int i=0; i<variableBindings.size(); i++)
			emitter.addSlot(variableBindings.get(i).makeSlot());
		//
		// This is the local stack for evaluating the where- and order-expressions
		//
		ValueStack localStack=new ValueStack();
		emitter.reset();
		// The ordered result structure, used in ordered mode
		OrderedResult orderedResult=null;
		// The result sequence, only used in unordered mode
		XdmSequence result=EmptySequence.EmptySequence;
		boolean orderedMode=false;
		// One order expression is enough to switch to ordered mode. Without any, no sort labels
		// are computed at all.
		if (orderParameters.size()!=0) {
			// We use ordered mode
			orderedResult=new OrderedResult(orderParameters);
			orderedMode=true;
		}
		// new variable scope
		context.newVariableScope();
		while(emitter.nextTupel(context,localStack)) {
			// Compute the condition
			boolean include=true;
			if (whereExpression!=null) {
				whereExpression.exec(localStack,context);
				// The where result is reduced to its effective boolean value, so an empty sequence
				// drops the tuple.
				include=XS_Boolean.effectiveBooleanValue(localStack.pop());
			}
			if (include) {
				// Compute the return value
				returnExpression.exec(localStack,context);
				XdmSequence x=localStack.pop();
				if (orderedMode) {
					// Ordered mode -> Add the values and take care of order
					XdmValue[] sort=makeSortLabels(context,localStack);
					orderedResult.add(x,sort,context,stableSortMode);
				} else {
					// Unordered mode -> Simply concat the values
					result=result.concat(x);
				}
			}
		}
		context.clearVariableScope();
		if (orderedMode) {
			valueStack.push(orderedResult.getValues());
		} else {
			valueStack.push(result);
		}
	}

	/**
	 * Make the sort labels from the order expressions by evaluating the order expressions 
	 * in the given context   
	 * 
	 * @param context
	 * @return
	 * @throws XPathException
	 */
	private XdmValue[] makeSortLabels(DynamicXQueryContext context, ValueStack stack) throws XPathException {
		// One label per order expression. An empty result becomes null, which ListEntry later
		// orders by emptyLeast. More than one atomic value raises XPTY0004. Untyped values are
		// compared as strings, so untyped "10" sorts before "9".
		XdmValue[] sort=new XdmValue[orderParameters.size()];
		for (int i=0; i<orderParameters.size(); i++) {
			orderInstructions.get(i).exec(stack, context);
			AtomizingIterator ai=stack.pop().atomize();
			if (!ai.hasNext()) {
				// Empty values in the order list are not taken into account
				sort[i]=null;
			} else {
				XdmValue v=ai.next();
				// Is there more than one value?
				if (ai.hasNext())
					throw new XPathException(XPathException.ExceptionCode.XPTY0004,
							"Result of evaluating must be either empty sequence or single atomic value");
				// Untyped values must be converted to strings:
				if (v instanceof XS_UntypedAtomic) v=new XS_String(v.getStringValue());
				sort[i]=v;
			}
				
		}
		return sort;
	}

	public void dump(int level) {
		tab(level);
		System.out.println("FLOWR-Instruction");
		for (int i=0; i<variableBindings.size(); i++) {
			tab(level);
			variableBindings.get(i).dump(level);
		}
		returnExpression.dump(level+1);
	}

	@Override
	public void rewrite() {
		// Only the bindings and the return expression are passed on here.
		for (int i=0; i<variableBindings.size(); i++)
			variableBindings.get(i).rewrite();
		returnExpression.rewrite();
	}

}
