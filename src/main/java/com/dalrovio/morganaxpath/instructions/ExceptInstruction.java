/*
 * Computes XPath except over node sequences: it returns the nodes of the left operand that do not
 * occur in the right. Each operand runs on its own private stack, so neither can disturb the
 * caller's stack. An empty left result is pushed without running the right operand, and an empty
 * right result returns the left unchanged. Only when both are non-empty is the node-only check
 * applied and a new sorted NodeList built. contains scans the right sequence linearly for each
 * left node.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.Iterator;

public class ExceptInstruction extends Instruction {

	private final Instruction left;
		
	private final Instruction right;
		
		public ExceptInstruction(Instruction left, Instruction right) {
			this.left = left;
			this.right = right;
		}
		
		@Override
		public void rewrite() {
			this.left.rewrite();
			this.right.rewrite();
		}
		
		@Override
		public void exec(ValueStack stack, DynamicXQueryContext context) throws XPathException {
			// Using a fresh stack keeps whatever the operand pushes away from the caller's stack;
			// only its top result is taken.
			ValueStack leftStack = new ValueStack();
			this.left.exec( leftStack, context);
			XdmSequence leftSequence = leftStack.pop();
			
			if( leftSequence.isEmpty()) {
				stack.push( leftSequence);
				return;
			}
			
			ValueStack rightStack = new ValueStack();
			this.right.exec( rightStack, context);
			XdmSequence rightSequence = rightStack.pop();
			
			// The left sequence is passed through as is, so it is not type-checked or re-sorted in
			// this case.
			if( rightSequence.isEmpty()) {
				stack.push( leftSequence);
				return;
			}
			
			// The type check is reached only when both sides are non-empty; if either reports
			// hasValues, XPTY0004 is raised.
			if( leftSequence.hasValues() || rightSequence.hasValues())
				throw new XPathException( XPathException.ExceptionCode.XPTY0004, "'except' is only defined for sequences of nodes");
			
			NodeList result = new NodeList();
			Iterator<XdmItem> iterator = leftSequence.iterator();
			while( iterator.hasNext()) {
				XdmItem item = iterator.next();
				// Every left item is cast to ModelNode here, relying on the hasValues check above.
				// insertSorted places each kept node by NodeList's ordering rather than by input
				// order.
				if( !ExceptInstruction.contains( rightSequence, (ModelNode)item))
					result.insertSorted( (ModelNode)item);
			}
			stack.push( XdmSequence.wrap( result));
		}
		
		/**
		 * Skips atomic items and compares nodes with equals, returning at the first match. The
		 * scan is linear, so an except over n left and m right nodes costs up to n × m
		 * comparisons.
		 */
		public static boolean contains( XdmSequence seq, ModelNode node) {
			if( seq.isEmpty())
				return false;
			
			XdmItemIterator iter = seq.iterator();
			while( iter.hasNext()) {
				XdmItem item = iter.next();
				if( !item.isValue())
					if( ((ModelNode)item).equals( node))
						return true;
			}
			return false;
		}

		@Override
		public void dump(int depth) {
			// Both operands are printed before this instruction's own name, so the tree comes out
			// in post-order.
			this.left.dump(depth + 1);
			this.right.dump(depth + 1);
			tab(depth);
			System.out.println(this.getClass().getSimpleName());
						
		}
	}
