package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;

/**
 * Factory class to loop over binding slots and emit tupels
 */
class TupelEmitter {
  /**
   * Generate tupels. Set variables and return true for each tupel
   * @param context dynamic context
   * @param exceptionContext InstructionContext for eventual exceptions
   * @return true if there was a new tupel
   * @throws XPathException
   */
  protected boolean nextTupel(final DynamicXQueryContext context,final ValueStack exceptionContext) throws XPathException {
    // This is a state machine. Idle binds the first values, Emitting returns one tuple per call,
    // and any other state ends iteration with false.
    switch (theState) {
      case Idle:
        // Emit first tupel by filling all variables
        for (int i = 0; i < slots.size(); i++) {
          EmitterSlot slot = slots.get(i);
          slot.reset(exceptionContext, context);
          XdmSequence value = slot.getValue();
          // A slot without a value leaves it and all later slots unbound. The Emitting pass then
          // finds the tuple incomplete and skips it.
          if(value==null)
            break;
          // Register value as variable
          context.setVariable(slot.getVarName(), value);
          slot.setPositionalVar(context);
        }
        theState=FLOWRInstruction.EmitterStates.Emitting;
        // Recursing here makes the first call already return the first tuple, not just the
        // initialisation.
        return nextTupel(context, exceptionContext);
      case Emitting:
        while (theState == FLOWRInstruction.EmitterStates.Emitting) {
        // check if next values are available
        boolean isComplete = true;
        // Binding stops at the first slot without a value, so the later slots keep whatever they
        // held before.
        for (int i = 0; i < slots.size() && isComplete; i++) {
          XdmSequence value=slots.get(i).getValue();
          if(value!=null) {
            context.setVariable(slots.get(i).getVarName(),value);
            slots.get(i).setPositionalVar(context);
          }
          else
            isComplete = false;
        }
        // This step needs at least one slot, because searchNextValue reads the last one. The
        // previous scope is restored before this tuple is returned.
        DynamicXQueryContext.VariableScope old=context.switchVariableScope();
        // The state advances before the current tuple is handed out, so the next call finds the
        // following values already prepared.
        theState=searchNextValue(exceptionContext,context);
        context.restoreVariableScope(old);
        // When all data available this is a complete tupel - False to skip not emittable values
        if(isComplete)
          return true;
        // Incomplete tuples are never returned. The loop continues until a complete tuple is
        // found or the state leaves Emitting.
        }
        return false;
      default:
        return false;
    }
  }


  protected void addSlot(EmitterSlot slot)
  {
    slots.add(slot);
  }

  protected void reset() {
    theState=FLOWRInstruction.EmitterStates.Idle;
  }


  /**
   * Search for next value to emit
   * @param exceptionContext InstructionContext for searchin
   * @param context  context for variable assignment
   * @return Emitting if a next value was found, Closed otherwise
   * @throws XPathException in various cases
   */
  private FLOWRInstruction.EmitterStates searchNextValue(ValueStack exceptionContext,DynamicXQueryContext context) throws XPathException {
    // Try to switch to next value of last slot
    if(slots.get(slots.size()-1).nextValue()) {
      // The last slot advances first, like the rightmost digit of a counter. With slots A over
      // (1,2) and B over (x,y) the order is (1,x), (1,y), (2,x), (2,y).
      return FLOWRInstruction.EmitterStates.Emitting;
    } else {
      // Search for next variable to advance
      for (int i=slots.size()-2;i>=0;i--)
        if(slots.get(i).nextValue()) {
          // Register new value for this variable
          for(int j=0;j<=i;j++) {
            // Slots 0..i are rebound before any later slot is reset, so a reset source sees the
            // new values of the earlier slots.
            context.setVariable(slots.get(j).getVarName(), slots.get(j).getValue());
            slots.get(j).setPositionalVar(context);
          }
          // Reset all next variables and register their value
          for(int j=i+1;j<slots.size();j++) {
            // Every slot after the advanced one restarts from its first value.
            slots.get(j).reset(exceptionContext,context);
            XdmSequence valueProducer=slots.get(j).getValue();
            // A slot that yields no value after reset stays unbound here. The next Emitting pass
            // then skips that tuple.
            if(valueProducer!=null) {
              context.setVariable(slots.get(j).getVarName(),valueProducer);
              slots.get(j).setPositionalVar(context);
            }
          }
          return FLOWRInstruction.EmitterStates.Emitting;
        }

      // No values found -> FOR clause is ended
      return FLOWRInstruction.EmitterStates.Closed;
    }
  }



  /**
   * reset() only returns to Idle and keeps the registered slots.
   */
  private FLOWRInstruction.EmitterStates theState =FLOWRInstruction.EmitterStates.Idle;
  private final ArrayList<EmitterSlot> slots=new ArrayList<>();





}
