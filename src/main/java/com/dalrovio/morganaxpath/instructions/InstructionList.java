/*
 * Holds a sequence of instructions run in order against one shared value stack, so each may
 * consume what earlier ones pushed. Adding a list flattens its contents, and the list can be
 * edited by index or reversed. rewrite visits the children but leaves alone any instruction
 * directly followed by a positional filter.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Collections;

public class InstructionList extends Instruction {
    protected final ArrayList<Instruction> theInstructions = new ArrayList<Instruction>();
    public void add(Instruction instr) {
        theInstructions.add(instr);
    }
    public void add(InstructionList l) {
        // The other list's children are copied in flat, not nested; later edits to that list do
        // not affect this one.
        theInstructions.addAll(l.theInstructions);
    }
    public void add(SelectSequence ch0) {
        theInstructions.add(ch0);
    }
    /**
     * Keeps the position of the element; an index at or past the end is ignored.
     */
    public void replace(int i, Instruction e) {
        if (i<theInstructions.size()) {
            theInstructions.remove(i);
            theInstructions.add(i, e);
        }
    }
    public void exec(ValueStack stack, DynamicXQueryContext dc) throws XPathException {
        for (int i=0; i<theInstructions.size(); i++)
            theInstructions.get(i).exec(stack, dc);
    }
    public int size() {return theInstructions.size();}
    public void remove(int i) {theInstructions.remove(i);}
    /**
     * Returns null rather than throwing for an index at or past the end; rewrite relies on this
     * only for in-range indexes.
     */
    public Instruction get(int i) {
        if (i<theInstructions.size())
            return theInstructions.get(i);
        else return null;
    }
    public void reverse() {
        Collections.reverse(theInstructions);
    }
    /**
     * The last instruction is always rewritten. Any other is skipped when the next one is a
     * positional FilterInstruction, so the sequence that filter indexes is left as built.
     */
    public void rewrite() {
        for (int i=0; i<theInstructions.size(); i++) {
            if (i+1 == theInstructions.size())
                get(i).rewrite();
            else if (get(i+1) instanceof FilterInstruction) {
                if (((FilterInstruction)get(i+1)).isPositional())
                    ;//Cannot rewrite, not even the last element here
                else get(i).rewrite();
            } else
                get(i).rewrite();
        }
    }

    /**
     * Children are printed at the same indentation as the list, which adds no line of its own.
     */
    public void dump(int ntab) {
        for (int i=0; i<theInstructions.size(); i++)
            theInstructions.get(i).dump(ntab);
    }

}
