/*
 * Declares fn:op, which takes one string naming an operator and is typed to return a function of
 * two arbitrary sequences. The inner OP class is that function item. It keeps the operator symbol
 * and, on each call with two sequences, picks a branch by comparing the symbol against fixed
 * strings. Each branch hands the operands to an arithmetic, general comparison, value comparison
 * or node comparison instruction, applies boolean logic, or joins strings. Empty operands are
 * handled before any atomization, and with two non-empty operands a symbol that no branch
 * recognises ends in an XPTY0004 error.
 */
package com.dalrovio.morganaxpath.functions.xpath40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.instructions.ArithmeticInstruction;
import com.dalrovio.morganaxpath.instructions.NodeCompareInstruction;
import com.dalrovio.morganaxpath.instructions.SequenceCompareInstruction;
import com.dalrovio.morganaxpath.instructions.ValueCompareInstruction;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

// fn:op(xs:string) ----------------------------------------------------------
public class FN_op implements XPathFunction {

    // the name of this function and a declaration of which parameters it needs
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "op");

    /**
     * Exactly one string is accepted, which matches the single arity allowed by acceptsArity.
     */
    private static final SequenceType[] ParType = {SequenceType.STRING_ONE};

    /**
     * Result type: a function item that takes two sequences of any kind and returns any sequence,
     * the same shape OP declares through OpPar and ANY_SEQUENCE.
     */
    private static final SequenceType ResType = SequenceType.makeSequenceType(new FunctionType(new SequenceType[]{SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE}, SequenceType.ANY_SEQUENCE));

    // the parameters of the returned operator function
    private static final SequenceType[] OpPar = {SequenceType.ANY_SEQUENCE, SequenceType.ANY_SEQUENCE};

    // ------------------------------------------------------------------

    @Override
    public QName getName(){
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        // Only the one-argument form exists; the version argument does not change that.
        return 1 == arity;
    }

    @Override
    public boolean dependsOnContextItem(int par, float version){
        // The operator string is always passed explicitly, so no parameter takes the context item.
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version){
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parameters){
        return ResType;
    }

    // the public method that calculates the result and is called externally -----
    public XdmSequence call(List<XdmSequence> params, DynamicXQueryContext context) throws XPathException {
        throw new XPathException(XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED, "fn:op() not implemented yet.");
    }

    
    
    
    
    /**
     * Function item for one operator symbol; the symbol is set once by the private constructor and
     * is final for the item's lifetime.
     */
    class OP extends FunctionItem {

        // the symbol used in this instance of the OP class
        private final String theOP;

        // ------------------------------------------------------------------

        private OP(String op){
            theOP = op;
        }

        // ------------------------------------------------------------------

        @Override
        public QName getFunctionName(){
            // The item is anonymous, so it reports no function name.
            return null;
        }

        @Override
        public boolean checkArity(int arity){
            // Both arity methods agree on two, matching the two entries of OpPar.
            return arity == 2;
        }

        @Override
        public SequenceType[] getParameterDefinitions(){
            return OpPar;
        }

        @Override
        public SequenceType getResultType(){
            return SequenceType.ANY_SEQUENCE;
        }

        @Override
        public int getArity(){
            return 2;
        }

        /**
         * Dispatch compares theOP by string equality in a fixed order, and the first matching
         * branch returns, so the order of the branches decides which one handles a symbol.
         */
        @Override
        public XdmSequence call(XdmSequence[] params, DynamicXQueryContext context) throws XPathException {
            // params must hold at least two entries; a shorter array raises
            // ArrayIndexOutOfBoundsException here.
            XdmSequence p0 = params[0];
            XdmSequence p1 = params[1];

            // If either operand is empty, the result is the empty sequence for every symbol other
            // than and, or, ',' and otherwise, even an unknown one. No error is raised in that case.
            if(p0.isEmpty() || p1.isEmpty()){
                // An empty operand has a false effective boolean value, so and is false without
                // looking at the other operand.
                if("and".equals(theOP)) return XS_Boolean.FALSE;
                // Example: or with () and (1) gives false or true, so TRUE.
                if("or".equals(theOP)) return (XS_Boolean.effectiveBooleanValue(p0) || XS_Boolean.effectiveBooleanValue(p1)) ? XS_Boolean.TRUE : XS_Boolean.FALSE;
                // Example: ',' with () and (1, 2) returns (1, 2) unchanged; when both operands are
                // empty, p1 is returned, which is also empty.
                if(",".equals(theOP) || "otherwise".equals(theOP)) return p0.isEmpty() ? p1 : p0;
                return EmptySequence.EmptySequence;
            }
                        
            // and go!
            XdmValue i0 = params[0].atomize().next();
            XdmValue i1 = params[1].atomize().next();
            // These types come from the runtime values and are passed to makeOperator, so the
            // arithmetic operator is chosen for the actual operand types rather than the declared
            // ANY_SEQUENCE.
            SequenceType t0 = SequenceType.makeSequenceType(AtomicType.makeAtomicType(i0));
            SequenceType t1 = SequenceType.makeSequenceType(AtomicType.makeAtomicType(i1));
            
            
            // '+' => XS_Numeric.Operations.Add
            // '-' => XS_Numeric.Operations.Sub
            // '*' => XS_Numeric.Operations.Times
            // 'div' => XS_Numeric.Operations.Div
            // 'idiv' => XS_Numeric.Operations.iDiv
            // 'mod' => XS_Numeric.Operations.Mod

            
            
            ArrayList operands = new ArrayList<>();
            XS_String erg = new XS_String("Hallo");
            
            if(",".equals(theOP)){
                return erg;
            }
            
            
            // TODO: use instructions instead of item methods
            if("and".equals(theOP)){
                // The effective boolean value of the whole operand is used, not its first atomized
                // item.
                boolean left = XS_Boolean.effectiveBooleanValue(p0);
                boolean right = XS_Boolean.effectiveBooleanValue(p1);
                if(left && right) return XS_Boolean.TRUE;
                else return XS_Boolean.FALSE;
            }

            // Both values are computed before the test, so an error from either effective boolean
            // value is raised even when the other one is true.
            if("or".equals(theOP)){
                boolean left = XS_Boolean.effectiveBooleanValue(p0);
                boolean right = XS_Boolean.effectiveBooleanValue(p1);
                if(left  || right) return XS_Boolean.TRUE;
                else return XS_Boolean.FALSE;
            }

            
            // Example: '+' on (7) and (2) becomes Add over 7 and 2, giving 9. The sibling branches
            // differ only in the Operations constant; on the same values, idiv gives 3 and mod
            // gives 1.
            if("+".equals(theOP)){
                return ArithmeticInstruction.makeOperator(XS_Numeric.Operations.Add, new SequenceType[]{t0, t1}, operands).perform(i0, i1, context);
            }
            if("-".equals(theOP)){
                return ArithmeticInstruction.makeOperator(XS_Numeric.Operations.Sub, new SequenceType[]{t0, t1}, operands).perform(i0, i1, context);
            }
            if("*".equals(theOP)){
                return ArithmeticInstruction.makeOperator(XS_Numeric.Operations.Times, new SequenceType[]{t0, t1}, operands).perform(i0, i1, context);
            }
            if("div".equals(theOP)){
                return ArithmeticInstruction.makeOperator(XS_Numeric.Operations.Div, new SequenceType[]{t0, t1}, operands).perform(i0, i1, context);
            }
            if("idiv".equals(theOP)){
                return ArithmeticInstruction.makeOperator(XS_Numeric.Operations.iDiv, new SequenceType[]{t0, t1}, operands).perform(i0, i1, context);
            }
            if("mod".equals(theOP)){
                return ArithmeticInstruction.makeOperator(XS_Numeric.Operations.Mod, new SequenceType[]{t0, t1}, operands).perform(i0, i1, context);
            }

            
            // TODO: general comparison
            if("=".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.EQ;
                // General comparisons take the whole operands: any pair of atomized items may
                // satisfy them.
                return new SequenceCompareInstruction(vc).perform(p0, p1, context);
            }

            // Each general comparison branch differs only in the ValueComparers constant given to
            // SequenceCompareInstruction. For example, < on (1, 9) and (5) holds because the pair
            // 1 and 5 satisfies it.
            if("<".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.LT;
                return new SequenceCompareInstruction(vc).perform(p0, p1, context);
            }
            if("<=".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.LE;
                return new SequenceCompareInstruction(vc).perform(p0, p1, context);
            }
            if(">".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.GT;
                return new SequenceCompareInstruction(vc).perform(p0, p1, context);
            }
            if(">=".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.GE;
                return new SequenceCompareInstruction(vc).perform(p0, p1, context);
            }
            if("!=".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.NE;
                return new SequenceCompareInstruction(vc).perform(p0, p1, context);
            }

            
            // TODO: value comparison
            if("eq".equals(theOP)){
                // Value comparisons also receive the whole operands, so any rule on operand
                // cardinality is left to ValueCompareInstruction.
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.EQ;
                return new ValueCompareInstruction(vc).perform(p0, p1, context);
            }

            if("lt".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.LT;
                return new ValueCompareInstruction(vc).perform(p0, p1, context);
            }
            if("le".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.LE;
                return new ValueCompareInstruction(vc).perform(p0, p1, context);
            }
            if("gt".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.GT;
                return new ValueCompareInstruction(vc).perform(p0, p1, context);
            }
            if("ge".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.GE;
                return new ValueCompareInstruction(vc).perform(p0, p1, context);
            }
            if("ne".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.NE;
                return new ValueCompareInstruction(vc).perform(p0, p1, context);
            }

            if("eq".equals(theOP)){
                XS_AnyAtomicType.ValueComparers vc = XS_AnyAtomicType.ValueComparers.EQ;
                return new SequenceCompareInstruction(vc).perform(i0, i1, context);
            }

            
            
            // TODO: Node comparison
            if("<<".equals(theOP)){
                // Node order tests take the full operands. << uses the PRECEDES comparer and >>
                // uses FOLLOWS, with the operands in the same order.
                return new NodeCompareInstruction(NodeCompareInstruction.NodeComparers.PRECEDES).perform(p0, p1, context);
            }

            if(">>".equals(theOP)){
                return new NodeCompareInstruction(NodeCompareInstruction.NodeComparers.FOLLOWS).perform(p0, p1, context);
            }

            
            // is is handled by the EQUAL node comparer over the two full operands.
            if("is".equals(theOP)){
                return new NodeCompareInstruction(NodeCompareInstruction.NodeComparers.EQUAL).perform(p0, p1, context);
            }

            


            
            // TODO: string and sequence concatenation
            if("||".equals(theOP)){
                // Only the string values of the first atomized items are joined; for example,
                // ("ab") and ("cd") give "abcd".
                return new XS_String(i0.getStringValue() + i1.getStringValue());
            }
            
            if("|".equals(theOP)){
                return erg;
            }
            if("union".equals(theOP)){
                return erg;
            }

            if("except".equals(theOP)){
                return erg;
            }

            if("intersect".equals(theOP)){
                return erg;
            }

            if("to".equals(theOP)){
                return erg;
            }

            
            // TODO: path expression
            
            // TODO: lambda

            
            // TODO: other
            if("otherwise".equals(theOP)){
                return erg;
            }

            
            
            
            
            // Reached only with two non-empty operands and a symbol that no branch above
            // recognises; with an empty operand, an unknown symbol already returned the empty
            // sequence.
            throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Unknown parameter '" + theOP + "' in fn:op().");            
        }

        @Override
        public String getStringValue(){
            // The operator item has no string value, so null is returned.
            return null;
        }

    }
}
