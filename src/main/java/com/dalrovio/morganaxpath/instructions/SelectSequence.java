/*
 * Evaluates a path as a chain of steps, each run once per item of the previous step's result. exec
 * starts from the caller's focus and wraps each current item in a ContextItem with its position
 * and size. It runs the step, plus any FilterInstruction right after it, on a private ValueStack
 * and merges the per-item results into the next focus. The final sequence is checked for a mix of
 * nodes and values and pushed onto the caller's stack. rewrite folds a descendant-or-self step
 * followed by a child step into one descendant step.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.instructions.statics.ContextItemInstruction;
import com.dalrovio.morganaxpath.instructions.statics.DocumentNodeInstruction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectSequence extends InstructionList {

    /**
     * Immutable snapshot of a focus: the item, its 1-based position and the size of the sequence
     * it came from, so each item can later get its own dynamic context.
     */
    class ContextItem {
        private final XdmItem theItem;
        private final long thePosition;
        private final long theSize;

        public ContextItem(DynamicXQueryContext theDynamicContext) {
            theItem = theDynamicContext.getContextItem();
            thePosition = theDynamicContext.getContextPosition();
            theSize = theDynamicContext.getContextSize();
        }

        public ContextItem(XdmItem theItem, long thePosition, long theSize) {
            this.theItem = theItem;
            this.thePosition = thePosition;
            this.theSize = theSize;
        }

        public XdmItem getItem() {
            return theItem;
        }

        /**
         * Derives a context with this snapshot's item, position and size, so a step run for this
         * item sees its own position and last.
         */
        public DynamicXQueryContext makeContext(DynamicXQueryContext theDynamicContext) throws XPathException {
            return theDynamicContext.createDynamicContext(theItem, thePosition, theSize);
        }

    }

    public SelectSequence() {
    }

    /**
     * True when the first instruction is a node step, a context item or a document node
     * instruction; an empty list gives false.
     */
    public boolean isNotRooted() {
        if (size() == 0) {
            return false;
        }
        return get(0) instanceof NodeSelectionStep ||
                get(0) instanceof ContextItemInstruction ||
                get(0) instanceof DocumentNodeInstruction;
    }

    /**
     * Each round of the loop replaces aNodes with the result of one step. A FilterInstruction is
     * never run on its own, only with the step before it, so predicates see that step's focus. The
     * loop stops as soon as a step yields nothing, which leaves an empty result.
     */
    public void exec(com.dalrovio.morganaxpath.instructions.ValueStack theValueStack, DynamicXQueryContext theDynamicContext) throws XPathException {
        ArrayList<ContextItem> aNodes = new ArrayList<>();

        // Private stack for the per-item runs; each run pushes one input and pops one result, so
        // nothing lands on the caller's theValueStack until the end.
        ValueStack s = new ValueStack();
        aNodes.add(new ContextItem(theDynamicContext));

        for (int i = 0; i < theInstructions.size() && !aNodes.isEmpty(); i++) {
            Instruction theInstruction = theInstructions.get(i);

            if (theInstruction instanceof FilterInstruction)
                continue;

            NodeList r = new NodeList();
            for (int n = 0; n < aNodes.size(); n++) {
                DynamicXQueryContext theRecontexedCtx = aNodes.get(n).makeContext(theDynamicContext);
                NodeList theWrapper = new NodeList();
                XdmItem aContextItem = aNodes.get(n).getItem();
                // A missing context item is an error only for a node step; other instructions
                // still run and receive an empty input sequence.
                error(aContextItem == null &&
                                (theInstruction instanceof NodeSelectionStep),
                        new XPathException(XPathException.ExceptionCode.XPDY0002, "No context item found."),
                        theDynamicContext.getConfiguration());
                if (aContextItem != null) {
                    if (!(aContextItem instanceof ModelNode)) {
                        // After the first step a non-node item is rejected as XPTY0019, since only
                        // nodes may stand left of '/'. On the first step only a node step rejects
                        // it, with XPTY0020.
                        error(i != 0 && !(theInstruction instanceof FilterInstruction),
                                new XPathException(XPathException.ExceptionCode.XPTY0019, "Left of '/' must be sequence of nodes, but is '" + aContextItem.getStringValue() + "'."),
                                theDynamicContext.getConfiguration());
                        error(theInstruction instanceof NodeSelectionStep,
                                new XPathException(XPathException.ExceptionCode.XPTY0020, "Context item is not a node"),
                                theDynamicContext.getConfiguration());
                    }

                    theWrapper.add(aContextItem);
                }
                s.push(XdmSequence.wrap(theWrapper));

                theInstruction.exec(s, theRecontexedCtx);
                // The predicate runs on the same stack and re-contexted focus, so it filters what
                // the step just pushed before the result is popped.
                if ((i + 1 < theInstructions.size())
                        && theInstructions.get(i + 1) instanceof FilterInstruction) {
                    Instruction theFilter = theInstructions.get(i + 1);
                    theFilter.exec(s, theRecontexedCtx);
                }

                XdmSequence theResult = s.pop();

                Iterator theRes = theResult.iterator();
                while (theRes.hasNext()) {
                    XdmItem aXdmItem = (XdmItem) theRes.next();

                    // In case that a test expression only contains
                    // values (not nodes), just append all to the
                    // result sequence.
                    if (!theResult.hasValues() && !r.hasValues()) {
                        // All functions are appended without sorting.
                        if (aXdmItem instanceof FunctionItem) {
                            r.add(aXdmItem);
                        } else {
                            // While every result so far is a node, nodes from all context items
                            // are merged into one list through insertSorted rather than
                            // concatenated item by item.
                            r.insertSorted((ModelNode) aXdmItem);
                        }
                    } else {
                        r.add(aXdmItem);
                    }
                }
            }

            aNodes = new ArrayList<>();
            for (int n = 0; n < r.size(); n++) {
                // Positions are 1-based over the merged result; for three items the new contexts
                // are (item 1, 1, 3), (item 2, 2, 3) and (item 3, 3, 3).
                aNodes.add(new ContextItem(r.get(n), n + 1, (int) r.size()));
            }
        }

        // Check if the whole sequence result either consists of only nodes or
        // values.
        boolean theLastWasNode = false, theLastWasValue = false;
        ItemList theResultSequence = new ItemList();
        for (int n = 0; n < aNodes.size(); n++) {
            XdmItem anItem = aNodes.get(n).getItem();
            // The flags only ever turn on, so a node after a value, or a value after a node,
            // anywhere in the result is reported as XPTY0018; (node, value) fails at the second
            // item.
            if ((anItem instanceof XdmValue && theLastWasNode) ||
                    (anItem instanceof ModelNode && theLastWasValue)) {
                error(new XPathException(XPathException.ExceptionCode.XPTY0018, "Result cannot contain mixture of nodes and values"),
                        theDynamicContext.getConfiguration());
            }

            theLastWasNode = (theLastWasNode || anItem instanceof ModelNode);
            theLastWasValue = (theLastWasValue || anItem instanceof XdmValue);

            theResultSequence.add(anItem);
        }

        theValueStack.push(XdmSequence.wrap(theResultSequence));
    }

    /**
     * @see Instruction
     */
    public void dump(int theIndent) {
        tab(theIndent);
        System.out.println("Select Sequence");
        super.dump(theIndent + 1);
    }

    /**
     * @see Instruction
     */
    public void rewrite() {
        // Needs at least three instructions. [document node, descendant-or-self step, child step
        // a] becomes [document node, descendant step a]. When the third instruction is a nested
        // SelectSequence, the same swap is applied to its first instruction instead.
        if (size() > 2) {
            if (get(0) instanceof DocumentNodeInstruction &&
                    get(1) instanceof NodeSelectionStep &&
                    ((NodeSelectionStep) get(1)).isDescendantOrSelfNodeSelect()) {
                Instruction theInstruction = get(2);
                if (theInstruction instanceof SelectSequence) {
                    Instruction theSelectInstruction = ((SelectSequence) theInstruction).get(0);
                    if (theSelectInstruction instanceof NodeSelectionStep) {
                        NodeSelectionStep theSelectStep = (NodeSelectionStep) theSelectInstruction;
                        // Positional steps are left alone: positions counted over all descendants
                        // differ from positions counted among each parent's children.
                        if (!theSelectStep.isPositional() && theSelectStep.isChildAxis()) {
                            ((SelectSequence) theInstruction).replace(0, theSelectStep.makeToDescendant());
                            remove(1);
                        }
                    }
                } else if (theInstruction instanceof NodeSelectionStep) {
                    NodeSelectionStep theSelectStep = (NodeSelectionStep) theInstruction;
                    if (!theSelectStep.isPositional() && theSelectStep.isChildAxis()) {
                        replace(2, theSelectStep.makeToDescendant());
                        remove(1);
                    }
                }
            }
        }
    }

}
