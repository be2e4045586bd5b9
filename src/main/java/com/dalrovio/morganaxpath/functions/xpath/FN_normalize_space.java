/*
 * Implements fn:normalize-space. It takes a string from the optional argument or from the context
 * item, collapses its whitespace and returns the result as an xs:string. An empty argument yields
 * the empty string rather than the empty sequence, which keeps the declared result of exactly one
 * string.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_normalize_space implements XPathFunction {
    private static final SequenceType[] ParType = new SequenceType[]{SequenceType.STRING_ZERO_OR_ONE};
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "normalize-space");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int arity, float xpathVersion) {
        return arity == 0 || arity == 1;
    }
    
    @Override
    public boolean dependsOnContextItem(int arity, float xpathVersion) {
    	// The zero-argument form, the only one that reads the context, depends on the context
    	// item.
    	return arity == 0;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float xpathVersion) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.STRING_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        String s = "";
        if (args.size() != 0) {
        	if (args.get(0).isEmpty()) {
        		return XS_String.EMPTY_STRING;
        	}
            s = args.get(0).first().getStringValue();
        } else {
	    	if (context.getContextItem() == null) {
	    		throw new XPathException(XPathException.ExceptionCode.XPDY0002, "No argument supplied and undefined context item in fn:normalize-space");
	    	}
        	// A node context item is read through its typed value rather than through its own
        	// string value; any other item uses getStringValue directly.
        	if (context.getContextItem() instanceof ModelNode) {
        		s = ((ModelNode) context.getContextItem()).getTypedValue().getStringValue();
        	} else {
        		s = context.getContextItem().getStringValue();        		
        	}
        }
        // COLLAPSE is the XML Schema whitespace rule: each run of whitespace becomes one space and
        // both ends are trimmed, so "  a \t b " becomes "a b".
        return new XS_String(SchemaTypeTools.handleWhitespace(s, SchemaTypeTools.WhitespaceRestriction.COLLAPSE));
    }
}
