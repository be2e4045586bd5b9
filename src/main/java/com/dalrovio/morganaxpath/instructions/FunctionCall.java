/*
 * Invokes an XPathFunction on argument sequences taken from the value stack. The constructor
 * checks the static argument types against the function's formal parameter definitions and adds
 * any problems to the caller's error list instead of throwing. At run time exec pops theArity
 * sequences and puts them back into call order. It converts each one to its formal type where the
 * cardinality already fits, then pushes the single result sequence. fn:concat is handled on its
 * own in both phases: every argument is checked against its first formal definition, and at run
 * time the arguments are passed through without conversion.
 */
package com.dalrovio.morganaxpath.instructions;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.CallableItem;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_NOTATION;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_concat;
import com.dalrovio.morganaxpath.type.AnItem;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.FunctionType;
import com.dalrovio.morganaxpath.type.KindTest;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FunctionCall extends Instruction {
    private final XPathFunction theFunction;
    /**
     * Number of actual parameters given at construction; exec pops exactly this many sequences
     * from the stack.
     */
    private final int theArity;
    private final float theXPathVersion;

    public FunctionCall(XPathFunction fun, float xpVersion, List<SequenceType> pars, ArrayList<XPathException> errors)
            throws XPathException {
        theFunction = fun;
        theArity = pars.size();
        theXPathVersion = xpVersion;
        // Runs after theFunction is assigned because the check reads it; problems are collected in
        // errors, so construction still succeeds when the call is invalid.
        checkFormalParameters(pars, theXPathVersion, theFunction.getParameterDefinitions(theXPathVersion), errors);
    }

    public void checkFormalParameters(List<SequenceType> pars, float xpVersion, SequenceType[] fdefs,
                                      ArrayList<XPathException> errors) throws XPathException {
        // The exact class comparison sends only FN_concat itself down this path; subclasses get
        // the general arity and type check.
        if (theFunction.getClass() == FN_concat.class) {
            if (pars.size() < 2)
                errors.add(new XPathException(XPathException.ExceptionCode.XPST0017,
                        "Function 'fn:concat' requires at least 2 parameters"));
            else {
                for (int i = 0; i < pars.size(); i++) {
                    SequenceType act = pars.get(i);
                    // Every concat argument is compared with fdefs[0], so concat's definitions
                    // need at least one entry whatever the number of arguments.
                    if (!fdefs[0].fulfilledBy(act)) {
                        // Function and map arguments are reported as FOTY0013, and any other
                        // mismatch as XPTY0004.
                        if (act.getItemType() instanceof FunctionType || act.getItemType() instanceof MapType)
                            errors.add(new XPathException(XPathException.ExceptionCode.FOTY0013,
                                    "Function 'fn:concat' requires par type " + fdefs[0].toString() + "' for parameter #"
                                            + (i + 1) + " but " + act.toString() + " was found."));
                        else
                            errors.add(new XPathException(XPathException.ExceptionCode.XPTY0004,
                                    "Function 'fn:concat' requires par type " + fdefs[0].toString() + "' for parameter #"
                                            + (i + 1) + " but " + act.toString() + " was found."));
                    }
                }
            }
        } else {
            // The arity is checked first, so the loop below only indexes fdefs when the function
            // accepts pars.size() arguments.
            if (!theFunction.acceptsArity(pars.size(), xpVersion)) {
                errors.add(new XPathException(XPathException.ExceptionCode.XPST0017, "Exception in "
                        + theFunction.getName() + " call: Number of actual parameters doesnt match number of formal parameters"));
            } else {
                for (int i = 0; i < pars.size(); i++) {
                    // An atomic formal with a function-typed argument fails with FOTY0013.
                    // Otherwise the empty branch accepts the argument when it fits exactly or its
                    // type is only settled at run time: generic xs:numeric for a numeric formal, a
                    // node kind test, xs:untypedAtomic, any item, or xs:anyAtomicType for an
                    // atomic formal. exec later converts or rejects these.
                    if (fdefs[i].isAtomicType() && pars.get(i).getItemType() instanceof FunctionType) {
                        errors.add(new XPathException(XPathException.ExceptionCode.FOTY0013, "Exception in "
                                + theFunction.getName() + "' call: Atomic value expected, but function found."));
                    } else if (fdefs[i].fulfilledBy(pars.get(i), true)
                            || (fdefs[i].getItemType() instanceof AtomicType &&
                            XS_Numeric.class.isAssignableFrom(((AtomicType) fdefs[i].getItemType()).getAtomicType()) &&
                            pars.get(i).getItemType() instanceof AtomicType &&
                            ((AtomicType) pars.get(i).getItemType()).getAtomicType() == XS_Numeric.class) ||
                            pars.get(i).getItemType() instanceof KindTest ||
                            (pars.get(i).getItemType() instanceof AtomicType &&
                                    ((AtomicType) pars.get(i).getItemType()).getAtomicType() == XS_UntypedAtomic.class) ||
                            pars.get(i).getItemType() == AnItem.AnItem
                            || (pars.get(i).getItemType() instanceof AtomicType &&
                            ((AtomicType) pars.get(i).getItemType()).getAtomicType() == XS_AnyAtomicType.class &&
                            fdefs[i].getItemType() instanceof AtomicType)) {
                    } else {
                        // Reached only when none of the tolerated cases apply.
                        errors.add(new XPathException(XPathException.ExceptionCode.XPTY0004, "Exception in " + theFunction.getName() + " call: '"
                                + fdefs[i].toString() + "' is expected for parameter #" + (i + 1)
                                + " but " + pars.get(i).toString() + " was found."));
                    }
                }
            }
        }
    }

    public void exec(ValueStack stack, DynamicXQueryContext dc) throws XPathException {
        // An XPath 1.0 expression fails at execution time, not at construction.
        if (theXPathVersion == 1.0f) {
            throw new XPathException(XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED,
                    "XPath 1.0 compatibility in function calls not implemented yet.");
        }
        List<XdmSequence> pars = new ArrayList<>();
        // Arguments were pushed left to right, so the last one is on top. Inserting each popped
        // value at index 0 restores call order: for f(a,b,c) the pops give c, b, a and the list
        // grows [c], [b,c], [a,b,c].
        for (int i = 0; i < theArity; i++) {
            XdmSequence p = stack.pop();
            pars.add(0, p);
        }
        //normalize and check parameter types
        List<XdmSequence> actualPars = new ArrayList<>();
        if (theFunction.getClass() != FN_concat.class) { // concat has different handling of check, skip over it
            // The definitions here come from the dynamic context's configuration version, not from
            // theXPathVersion stored at construction.
            SequenceType[] fdefs = theFunction.getParameterDefinitions(dc.getConfiguration().getXPathVersion());
            for (int i = 0; i < pars.size(); i++) {
                // There are three outcomes: an exact match is used as is; a match on cardinality
                // alone is converted and checked again; anything else fails with XPTY0004.
                if (fdefs[i].matches(pars.get(i)))
                    actualPars.add(pars.get(i));
                else if (fdefs[i].checkCardinality(pars.get(i))) { //cardinality matches, but not item types
                    //we check if we can convert types, or normalize
                    XdmSequence t = convertParameters(pars.get(i), fdefs[i],
                            dc.getStaticContext().getConfiguration().getXPathVersion());
                    // The second check is needed because convertParameters copies items it cannot
                    // promote unchanged, so conversion can still leave a mismatch.
                    if (fdefs[i].matches(t))
                        actualPars.add(t);
                    else
                        throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Exception in " + theFunction.getName() + " call: "
                                + fdefs[i].toString() +
                                "' is expected for parameter #" + (i + 1));
                } else
                    throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Exception in " + theFunction.getName() + " call: "
                            + fdefs[i].toString() +
                            "' is expected for parameter #" + (i + 1));
            }
        } else
            actualPars = pars;

        // The function receives either the converted list or, for concat, the raw popped list.
        stack.push(theFunction.call(actualPars, dc));

    }

    /**
     * Prints the function name instead of the class name that the base dump prints.
     */
    public void dump(int ntab) {
        tab(ntab);
        System.out.println(theFunction.getName());
    }

    public void rewrite() {

    }

    /**
     * For an atomic formal type it atomizes p and converts item by item. xs:untypedAtomic is cast
     * to the target, or to xs:double when the target is the abstract xs:numeric. Numeric values
     * are promoted to xs:double, xs:float or xs:decimal, and xs:anyURI to xs:string. Other items
     * are copied unchanged. Function-typed formals go through functionCoercion, and every other
     * formal gets p back untouched.
     */
    @SuppressWarnings("unchecked")
    public static XdmSequence convertParameters(XdmSequence p, SequenceType ft, float xpVersion) throws XPathException {
        if (ft.isAtomicType()) {
            ItemList l = new ItemList();
            Class<? extends XS_AnyAtomicType> t = (Class<? extends XS_AnyAtomicType>) ((AtomicType) ft.getItemType()).getAtomicType();
            AtomizingIterator iterator = null;
            try {
                // A sequence that cannot be atomized is reported as a failed promotion (XPTY0004).
                iterator = p.atomize();
            } catch (XPathException e1) {
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cannot promote '" + p.getStringValue() + "' to '" + ft.toString() + ".");
            }
            while (iterator.hasNext()) {
                XdmValue i = iterator.next();
                if (i instanceof XS_UntypedAtomic) {
                    if (t.equals(XS_Numeric.class))
                        l.add(ValueFactory.castSingleValue((XS_UntypedAtomic) i, XS_Double.class));
                    else {
                        // Above version 2, for example 3.1, a cast from untypedAtomic to xs:QName
                        // or xs:NOTATION raises XPTY0117; at 2.0 the cast is attempted.
                        if (xpVersion > 2 && (t.equals(XS_QName.class) || t.equals(XS_NOTATION.class))) {
                            throw new XPathException(XPathException.ExceptionCode.XPTY0117, "Cannot cast xs:untypedAtomic to a namespace-sensitive type.");
                        }
                        l.add(ValueFactory.castSingleValue((XS_UntypedAtomic) i, t));
                    }
                } else if (t.equals(XS_Double.class) && (SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) i, XS_Decimal.class) ||
                        SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) i, XS_Integer.class) ||
                        SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) i, XS_Float.class))) {
                    l.add(XS_Double.makeXS_Double(((XS_AnyAtomicType) i)));
                } else if (t == XS_Float.class && (SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) i, XS_Decimal.class) ||
                        SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) i, XS_Integer.class))) {
                    // Promotion to xs:float goes through the item's string value.
                    l.add(XS_Float.makeXS_Float(i.getStringValue()));
                } else if (t == XS_Decimal.class && SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) i, XS_Integer.class)) {
                    l.add(XS_Decimal.newInstance(i));
                } else if (t.equals(XS_String.class) && SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) i, XS_AnyURI.class)) {
                    // An xs:anyURI is promoted to xs:string by copying its string value.
                    l.add(new XS_String(i.getStringValue()));
                } else
                    l.add(i);
            }
            // The result is normalized: no items gives EmptySequence, one item is returned bare,
            // and more are wrapped. For example, a single xs:integer 3 passed to an xs:double
            // formal comes back as one xs:double item.
            return l.size() == 0 ? EmptySequence.EmptySequence : l.size() == 1 ? l.get(0) : XdmSequence.wrap(l);
        } else {
            if (ft.getItemType() instanceof FunctionType) {
                return functionCoercion(p, ft);
            } else return  p;
        }
    }

    /**
     * Keeps the input order. Each FunctionItem is wrapped in the target FunctionType with its own
     * name and arity. Maps and arrays are wrapped as unnamed callables of arity 1. Other items are
     * appended unchanged, so a mismatch is left for the caller's re-check.
     */
    private static  XdmSequence functionCoercion(XdmSequence p, SequenceType ft) throws XPathException {
        XdmSequence result = EmptySequence.EmptySequence;
        Iterator<?> iterator = p.iterator();
        while (iterator.hasNext()) {
            XdmItem val = (XdmItem) iterator.next();
            if (val instanceof FunctionItem){
                FunctionItem f = (FunctionItem)val;
                result = result.concat(((FunctionType)ft.getItemType()).wrap(f , f.getFunctionName(), f.getArity()));
            } else if (val instanceof Map || val instanceof Array) {
                CallableItem m = (CallableItem)val;
                result = result.concat(((FunctionType)ft.getItemType()).wrap(m , null, 1));
            } else
                result = result.concat(val);
        }
        return result;
    }
}
