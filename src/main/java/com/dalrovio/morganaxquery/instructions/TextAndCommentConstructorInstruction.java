/*
 * Builds one text or comment node at run time and pushes it onto the caller's stack as a sequence.
 * The text comes either from a constant comment string or from running the content instructions
 * and atomizing their result. An invalid comment string raises XQDY0072, and a text constructor
 * with no content produces an empty sequence instead of a node.
 */
package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Execute computed text or comment node construction expression
 */
public class TextAndCommentConstructorInstruction extends Instruction {
  private final InstructionList theContentList;
  private final boolean constructComment;
  private final String theCommentText;

  /**
   * create new TextAndCommentConstructor
   * @param content content instructions
   * @param comment true for comment nodes
   */
  public TextAndCommentConstructorInstruction(final InstructionList content, final boolean comment)
  {
    theContentList=content;
    constructComment=comment;
    theCommentText=null;
  }

  /**
   * optimized comment constructor with commnet constant
   * @param comment  constant comment value
   */
  public TextAndCommentConstructorInstruction(final String comment)
  {
    theContentList=null;
    constructComment=true;
    theCommentText=comment;
  }

  @Override
  public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
    NodeList result=new NodeList();
    String text=null;
    // A null constant selects the content path; the string constructor sets the content list to
    // null, so exactly one of the two sources is always present.
    if(theCommentText==null) {
      // Execute instrcutions if we have somethings to excute
      ValueStack substack=new ValueStack();
      // The private substack keeps the content's result apart from the caller's stack, so the pop
      // below takes only what the content list pushed.
      theContentList.exec(substack,context);
      XdmSequence content= substack.pop();
      // Atomize content
      AtomizingIterator strings=content.atomize();
      // If atomizing yields no items, text stays null, which the check below treats as "no
      // content".
      if(strings.hasNext())
        text=strings.getStringValue();
    } else {
      text=theCommentText;
    }

    // A comment is built even when text is null, but a text node is not, so empty text content
    // pushes an empty sequence.
    if(text!=null || constructComment) {
      // Do noting on empty text and textConstruction to save a node construction
      NodeModel model=context.getConfiguration().getNodeModel();
      ModelNode newNode;
      if(constructComment) {
        // For example "a--b" and "ab-" are rejected, while null text skips the check.
        if(text!=null && (text.endsWith("-") || text.contains("--")))
          error(new XPathException(XPathException.ExceptionCode.XQDY0072,"Constructed string '"+text+"' is not a valid comment: contains '--' or ends with '-'"),context.getConfiguration());
        newNode=model.makeCommentNode(text);
      } else
        newNode=model.makeTextNode(text);
      result.add(newNode);
    }
    // Exactly one sequence is pushed in every case, empty or holding one node, so callers can
    // always pop once.
    stack.push(XdmSequence.wrap(result));
  }

  @Override
  public void dump(int indent) {
    tab(indent);
    System.out.println("TextConstructionInstruction");
    if(theContentList!=null)
      theContentList.dump(indent+1);
    if(theCommentText!=null) {
      tab(indent+1);
      System.out.println(theCommentText);
    }
  }

  @Override
  public void rewrite() {
    if(theContentList!=null)
      theContentList.rewrite();
  }
}
