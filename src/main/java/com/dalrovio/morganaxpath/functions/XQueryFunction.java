/*
 * Holds a function defined in a query. Parameters are declared in order with unique names, and
 * then a result type and an instruction list are set. call binds each argument to its parameter
 * name in a fresh variable scope, runs the instructions on a new value stack and takes the popped
 * value as the result. That result is checked against the declared type, and a few implicit
 * conversions on atomic values are tried before a type error is raised.
 */
package com.dalrovio.morganaxpath.functions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.kindtest.NodeTest;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class XQueryFunction implements XPathFunction {
    private final QName                   theFunctionName;
    private final ArrayList<QName>        theParameterNames = new ArrayList<>();
    private final ArrayList<SequenceType> theParameterTypes = new ArrayList<>();
    /**
     * Defaults to any sequence, so a function with no declared result type accepts every result.
     */
    private       SequenceType            theResultType     = SequenceType.ANY_SEQUENCE;
    /**
     * Stays null for an external function; call and dump both use it, so it must be set before
     * either of them runs.
     */
    private       InstructionList         theInstructionList = null;
    
    public XQueryFunction(QName theFunctionName) {
        this.theFunctionName =theFunctionName;
    }
    
    /**
     * The order of calls fixes argument positions. A name that is already declared is rejected
     * with false and its type is not added, which keeps both lists the same length.
     */
    public boolean   declareParameter(QName name, SequenceType type) {
        if (findParameter(name)==-1) {
            theParameterNames.add(name);
            theParameterTypes.add(type);
            return true;
        }
        else {
            return false;
        }
    }
    public void      declareResultType(SequenceType type) {
        this.theResultType = type;
    }
    public void      declareInstructionList(InstructionList instructionList) {
        this.theInstructionList = instructionList;
    }
    
    public int                  getArity() {
        return theParameterNames.size();
    }
    
    public QName                getQName() {
        return this.theFunctionName;
    }
    
    public QName                getParameterName(final int idx) {
        return theParameterNames.get(idx);
    }
    
    /**
     * Returns the internal list itself, not a copy.
     */
    public List<QName>          getParameterNames() {
        return theParameterNames;
    }
    
    public SequenceType         getParameterType(int idx) {
        return theParameterTypes.get(idx);
    }
    
    public SequenceType         getResultType() {
        return theResultType;
    }
    
    public boolean              isExternal() {
        return theInstructionList==null;
    }
    
    private int findParameter(QName name) {
        for (int i=0; i < theParameterNames.size(); i++) {
            if (name.equals(theParameterNames.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public QName getName() {
        return theFunctionName;
    }

    @Override
    public boolean acceptsArity(int num, float version) {
        // The version is ignored; only the exact number of declared parameters is accepted.
        return num==theParameterNames.size();
    }

    @Override
    public boolean dependsOnContextItem(final int arity, final float version) {
        return true;
    }
    
    @Override
    public SequenceType[] getParameterDefinitions(final float version) {
        return theParameterTypes.toArray(new SequenceType[0]);
    }

    @Override
    public SequenceType getResultType(List<SequenceType> inputs) {
        return theResultType;
    }

    @Override
    public XdmSequence call(
            final List<XdmSequence> params,
            final DynamicXQueryContext context
    ) throws XPathException {
        try {
            // The scope is opened before the inner try, and the finally always closes it, so
            // argument bindings do not reach the caller even when the body throws.
            context.newVariableScope();
            final XdmSequence ret;
            try {
                for (int i=0; i < theParameterNames.size(); i++) {
                    // Arguments bind by position, so params needs at least as many entries as
                    // there are declared parameters; any extra entries are ignored.
                    context.setVariable(theParameterNames.get(i),params.get(i));
                }
                final ValueStack stack = new ValueStack();
                theInstructionList.exec(stack, context.createDynamicContext(null, 0, 0));
                // The instruction list leaves the function's result on top of the stack.
                ret = stack.pop();
            }
            finally {
                context.clearVariableScope();
            }
            if (theResultType.matches(ret)) {
                return ret;
            }
            else {
                // Conversion is tried only when the item count already fits and the item type is
                // an AtomicType other than NodeTest.NodeTest; a wrong count goes straight to the
                // type error.
                if (    theResultType.checkCardinality(ret)
                     && theResultType.getItemType() != NodeTest.NodeTest 
                     && theResultType.getItemType() instanceof AtomicType
                    ) {
                    final ItemList items = new ItemList();
                    boolean success = true;
                    // Each atomized value is handled on its own. One value that no rule below
                    // covers sets success to false, and the whole result then fails.
                    for (final AtomizingIterator iter = ret.atomize(); iter.hasNext();) {
                        XdmValue val = iter.next();
                        if (!theResultType.matches(val)) {
                            final Class resultAtomicType =
                                ((AtomicType)theResultType.getItemType()).getAtomicType();
                            // An untyped value is cast to the declared atomic class, for example
                            // an untyped '5' cast to a declared numeric class.
                            if (val instanceof XS_UntypedAtomic) {
                                items.add(
                                   ValueFactory.castSingleValue((XS_UntypedAtomic)val,
                                                                resultAtomicType)
                                );
                            }
                            else if (    val instanceof XS_Numeric
                                      && XS_Numeric.class.isAssignableFrom(resultAtomicType)) {                                                                
                                // Numeric values are promoted only when the declared class is
                                // itself numeric.
                                items.add(
                                        XS_Numeric.promoteTo((XS_Numeric)val,
                                                             (Class<XS_Numeric>)resultAtomicType)
                                );
                            }
                            else if (val instanceof XS_AnyURI) {
                                // An anyURI value is added as a new XS_AnyURI built from it.
                                items.add(new XS_AnyURI((XS_AnyURI)val));
                            }
                            else {
                                // TODO Add more implicit conversions.
                                //      -> Beware of spec and rules!
                                success=false;
                            }
                        }
                        else {
                            items.add(val);
                        }
                    }
                    if (success) {
                        return XdmSequence.wrap(items);
                    }
                }
                // Describes the actual result for the message: "Empty Sequence", or the first
                // item's simple class name with the item count appended, so a three-item result
                // ends in 3.
                final String retType = ret.isEmpty()
                                       ?"Empty Sequence"
                                       :(ret.first().getClass().getSimpleName()+ret.size());
                
                throw new XPathException(
                        XPathException.ExceptionCode.XPTY0004,
                        "Result type of function '"+getName()+"' should be "+theResultType.toString()+
                        " but is "+retType);
            }
        }
        catch (StackOverflowError err) {
            // Deep recursion in the body ends in a stack overflow, which is reported as an
            // internal XPathException instead of escaping as an Error.
            throw new XPathException(
                            XPathException.ExceptionCode.INTERNAL_ERROR,
                            err.getMessage()
                            );
        }
    }
    
    public void      dump() {
        theInstructionList.dump(0);
    }
}
