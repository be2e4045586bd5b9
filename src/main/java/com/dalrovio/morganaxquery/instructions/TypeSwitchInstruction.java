package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;

import javax.xml.namespace.QName;

/**
 * Implement type switch expression
 */
public class TypeSwitchInstruction extends Instruction {
  private final InstructionList operandExpression;
  private final ArrayList<SwitchCase> cases=new ArrayList<>();

  /**
   * instantiate new typeswitch
   * @param operand instruction list to evaluate operand
   */
  public TypeSwitchInstruction(InstructionList operand)
  {
    operandExpression=operand;
  }

  /**
   * fill variable with data
   * @param variable variable to be set
   * @param type expected type
   * @param body instructions generating variable content
   */
  public void addCaseClause(QName variable,SequenceType type,InstructionList body)
  {
    cases.add(new SwitchCase(variable,type,body));
  }

  /**
   * add default clause
   * @param variable variable to be set
   * @param body instructions generating variable content
   */
  public void addDefaultClause(QName variable,InstructionList body)
  {
    cases.add(new SwitchCase(variable,body));
  }

  @Override
  public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
    // Execute operand Expression
    ValueStack exec=new ValueStack();
    operandExpression.exec(exec,context);
    XdmSequence operandValue= exec.pop();
    // Search for first case block that matches the operandvalue
    for(int i=0;i<cases.size();i++) {
      // The first matching case wins, so clauses are tried in the order they were added. A default
      // clause matches everything, so any case added after it never runs.
      if(cases.get(i).matches(operandValue,context)) {
        // match -> execute
        cases.get(i).exec(exec,operandValue,context);
        stack.push(exec.pop());
        return;
      }
    }
    // This is reached only when no default clause was added.
    throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR, "No alternative found in switch");
  }

  @Override
  public void dump(int indent) {
    tab(indent);
    System.out.println("TypeSwitchInstruction");
    tab(indent+1);
    System.out.println("OperandExpression:");
    operandExpression.dump(indent+2);
    // Every entry but the last is printed as a case, and the last is printed as the default.
    for(int i=0;i<cases.size()-1;i++) {
      tab(indent+1);
      System.out.println("Case: ??");
    }
    tab(indent+1);
    System.out.println("Default: ??");
  }

  @Override
  public void rewrite() {
    operandExpression.rewrite();
    for(int i=0;i<cases.size();i++)
      cases.get(i).rewrite();
  }


  /**
   * One typeswitch clause. A null matcher marks the default clause, and a null variable means
   * nothing is bound.
   */
  private class SwitchCase {
    private final QName theVariable;
    private final SequenceType theMatcher;
    private final InstructionList theReturnExpression;

    /**
     * Create default case
     * @param variable variable to bind or null
     * @param returnExpression expression to execute for this case
     */
    private SwitchCase(QName variable,InstructionList returnExpression)
    {
      this(variable,null,returnExpression);
    }

    /**
     * Create non-default case
     * @param variable variable to bind or null
     * @param matcher type to match
     * @param returnExpression expression to execute for this case
     */
    private SwitchCase(QName variable,SequenceType matcher,InstructionList returnExpression)
    {
      theVariable=variable;
      theMatcher=matcher;
      theReturnExpression=returnExpression;
    }

    /**
     * check if variable matches this case
     * @param operandValue value to match
     * @return true for default or if value is of expected type
     * @throws XPathException
     */
    private boolean matches(XdmSequence operandValue,DynamicXQueryContext context) throws XPathException {
      // A default clause matches any operand, including an empty sequence.
      if(theMatcher==null)
        return true;
      return theMatcher.matches(operandValue);
    }

    /**
     * Match case and return result
     * @param stack stack to yield result
     * @param operand operand to bind variable
     * @param context execution context
     * @throws XPathException on any error
     */
    private void exec(ValueStack stack,XdmSequence operand,DynamicXQueryContext context) throws XPathException {
      // The case variable lives in its own scope, so it is visible only inside this body and is
      // removed afterwards.
      context.newVariableScope();
      // Register variable if set
      if(theVariable!=null)
        context.setVariable(theVariable,operand);
      theReturnExpression.exec(stack,context);
      context.clearVariableScope();
    }

    public void rewrite() {
      theReturnExpression.rewrite();
    }
  }


}
