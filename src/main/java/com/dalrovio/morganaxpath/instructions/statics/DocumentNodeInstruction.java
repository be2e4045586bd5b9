/*
 * Pushes the document node at the root of the context item's tree after three checks, in order: a
 * context item exists, it is a node, and its root gives a document node.
 */
package com.dalrovio.morganaxpath.instructions.statics;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

public class DocumentNodeInstruction extends Instruction {
    @Override
    public void exec (ValueStack stack, DynamicXQueryContext context)
       throws XPathException
    {
       XdmItem item = context.getContextItem ();
   	   
   	   // The ModelNode cast below depends on these two checks having rejected a null or non-node
   	   // item, so they must stay ahead of it.
   	   error (item==null, new XPathException (ExceptionCode.XPDY0002, "Context item is not defined"), context.getConfiguration ());
   	   error (!(item instanceof ModelNode), new XPathException (ExceptionCode.XPTY0020, "Context item is not a node"), context.getConfiguration ());

   	   ModelNode dnode = ((ModelNode) item).getDocumentNode();
   	   // A null document node is reported as XPDY0050 rather than pushed.
   	   error (dnode==null, new XPathException (ExceptionCode.XPDY0050, "Root of context node is not a document"), context.getConfiguration ());

   	   stack.push (dnode);
    }

	@Override
	public void rewrite() {
		// NOP 
	}
}
