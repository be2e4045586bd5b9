package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

/**
 * Internal Class to store data of a variable binding
 */
class VarBinding {
  /**
   * create for binding
   * @param loop variable
   * @param positional variable
   * @param source source expression
   */
  protected VarBinding(VariableDeclaration loop,VariableDeclaration positional,InstructionList source)
  {
    // A for binding may carry a positional variable, and thePos is null when none is declared.
    theLoop=loop;
    thePos=positional;
    theBinding=source;
    isForBinding=true;
  }

  /**
   * create Let binding
   * @param target target variable
   * @param source expression to produce assigned value
   */
  protected VarBinding(VariableDeclaration target,InstructionList source)
  {
    // A let binding reuses theLoop for its target and never has a positional variable.
    theLoop=target;
    thePos=null;
    theBinding=source;
    isForBinding=false;
  }

  /**
   * make emitterslot for this clause
   * @return slot
   */
  protected EmitterSlot makeSlot() {
    // Only a for binding gets a slot with a positional variable, and a let slot is built without
    // one.
    if(isForBinding)
      return new EmitterSlot(theLoop,thePos,theBinding);
    else
      return new EmitterSlot(theLoop,theBinding);
  }


  protected void dump(int indent)
  {
    if(isForBinding)
      System.out.print("FOR ");
    else
      System.out.print("LET ");
    System.out.print(theLoop.getName().toString());
    // The positional name is printed only when one was declared, so only for for bindings.
    if(thePos!=null)
      System.out.print("with "+thePos.getName().toString());
    System.out.println();
    theBinding.dump(indent+2);
  }

  public void rewrite() {
    theBinding.rewrite();
  }

  private final VariableDeclaration theLoop;
  private final VariableDeclaration thePos;
  private final InstructionList theBinding;
  private final boolean isForBinding;
}
