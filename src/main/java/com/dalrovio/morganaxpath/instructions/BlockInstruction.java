/*
 * Wraps an InstructionList so it can stand as a single instruction. Execution, rewriting and
 * dumping all delegate to the list, and execution shares the caller's stack and context instead of
 * creating a fresh stack.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

public class BlockInstruction
	extends Instruction {
  private final InstructionList block;

  public BlockInstruction(final InstructionList block) {
    this.block = block;
  }

  @Override
  public void rewrite() {
    block.rewrite();
  }

  @Override
  public void exec(final ValueStack stack,
	  final DynamicXQueryContext context)
	  throws XPathException {
    block.exec(stack, context);
  }

  @Override
  public void dump(final int tabs) {
    tab(tabs);
    System.out.println("BlockInstruction:");
    block.dump(tabs + 1);
  }
}
