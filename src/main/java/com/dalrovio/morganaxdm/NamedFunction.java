/*
 * Wraps an XPathFunction as a callable function item with a fixed arity and a captured focus
 * (context item, position and size). Its name and declared types are read from the wrapped
 * function. A call goes through four steps. First it refuses the module-loading and transform
 * functions. Then it checks the arity. Then it checks each argument against the parameter types,
 * converting it where needed. Finally it runs the wrapped function in a new dynamic context built
 * from the captured focus.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_concat;
import com.dalrovio.morganaxpath.functions.xpath31.FN_load_xquery_module;
import com.dalrovio.morganaxpath.functions.xpath31.FN_transform;
import com.dalrovio.morganaxpath.instructions.FunctionCall;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A Function that wraps an XPathFunction and is available by looking 
 * up its name
 *
 */
public class NamedFunction extends FunctionItem {
	private final XPathFunction theInternalFunction;
	private final int theArity;
	private final float theXPathVersion;
	/**
	 * These three focus values are passed to createDynamicContext in call, so the wrapped function
	 * sees them rather than the caller's own context item.
	 */
	private final XdmItem theContextItem;
	private final long theContextPosition;
	private final long theContextSize;
	
	public NamedFunction(XPathFunction internalFunction, int arity, float xpathVersion, XdmItem contextItem, long contextPosition, long contextSize) {
		theInternalFunction = internalFunction;
		theXPathVersion = xpathVersion;
		theArity = arity;
		theContextItem = contextItem;
		theContextPosition = contextPosition;
		theContextSize = contextSize;
	}
	
	/**
	 * @see com.dalrovio.morganaxdm.FunctionItem#getFunctionName()
	 */
	@Override
	public QName getFunctionName() {
		return theInternalFunction.getName();
	}

	/**
	 * @see com.dalrovio.morganaxdm.XdmItem#getStringValue()
	 */
	@Override
	public String getStringValue() {
		// Renders as the QName's toString form followed by "#" and the arity, for example the name
		// then "#2" for arity 2.
		StringBuilder bld = new StringBuilder();
		bld.append(theInternalFunction.getName().toString());
		bld.append("#");
		bld.append(this.theArity);
		return bld.toString();
	}

	/**
	 * @see com.dalrovio.morganaxdm.FunctionItem#getArity()
	 */
	@Override
	public int getArity() {
		return theArity;
	}

	/**
	 * @see com.dalrovio.morganaxdm.FunctionItem#checkArity(int)
	 */
	@Override
	public boolean checkArity(int arity) {
		// Only the exact arity fixed at construction is accepted.
		return arity == theArity;
	}

	/**
	 * @see com.dalrovio.morganaxdm.FunctionItem#getParameterDefinitions()
	 */
	@Override
	public SequenceType[] getParameterDefinitions() {
		// Parameter types come from the XPath version captured at construction, not from the
		// caller's configuration.
		return theInternalFunction.getParameterDefinitions(theXPathVersion);
	}

	/**
	 * @see com.dalrovio.morganaxdm.FunctionItem#getResultType()
	 */
	@Override
	public SequenceType getResultType() {
		return theInternalFunction.getResultType(null);
	}

	/**
	 * @see com.dalrovio.morganaxdm.FunctionItem#call(com.dalrovio.morganaxdm.XdmSequence[], com.dalrovio.morganaxquery.DynamicXQueryContext)
	 */
	@Override
	public XdmSequence call(XdmSequence[] arguments, DynamicXQueryContext context)
			throws XPathException {
		// Check for fn:loadxquery-module
		if (theInternalFunction.getClass() == FN_load_xquery_module.class) {
			// Both of these wrapped functions are refused outright, before arity or arguments are
			// looked at.
			throw new XPathException(XPathException.ExceptionCode.FOQM0006, "No XQuery processor available.");
		}
		else if (theInternalFunction.getClass() == FN_transform.class) {
			throw new XPathException(XPathException.ExceptionCode.FOXT0004, "No XSLT processor implemented.");
		}
		else if (!theInternalFunction.acceptsArity(arguments.length, context.getStaticContext().getConfiguration().getXPathVersion())) {
			throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Function '" + theInternalFunction.getName().toString() + "' does not accept " + arguments.length + " arguments.");
		}
		List<XdmSequence> parameters = new ArrayList<XdmSequence>();
		SequenceType[] parameterTypes = getParameterDefinitions();
		if (theInternalFunction.getClass() == FN_concat.class) {
			// Skip parameter type checks for variadic concat
			parameters = Arrays.asList(arguments);
		}
		else {
			// parameterTypes is indexed by argument position, so it must have at least
			// arguments.length entries.
			for (int i = 0; i < arguments.length; i++) {
				// Check argument sequence type
	        	if (parameterTypes[i].matches(arguments[i])) {
	        		parameters.add(arguments[i]);
	        	}
	        	else if (!parameterTypes[i].checkCardinality(arguments[i])) {
	        		throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Exception in " + getFunctionName().toString() + " call: " + parameterTypes[i].toString() + "' is expected for parameter #" + (i + 1));
	        	}
	        	else {
	        		XdmSequence converted = FunctionCall.convertParameters(arguments[i], parameterTypes[i], context.getStaticContext().getConfiguration().getXPathVersion());
	        		if (parameterTypes[i].matches(converted)) {
	        			parameters.add(converted);
	        		}
	        		else {
	        			throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Exception in " + getFunctionName().toString() + " call: " + parameterTypes[i].toString() + "' is expected for parameter #" + (i + 1));
	        		}
	        	}
			}
		}
		// The new context carries the captured focus, not the caller's.
		DynamicXQueryContext newContext = context.createDynamicContext(theContextItem, theContextPosition, theContextSize);
        return theInternalFunction.call(parameters, newContext);
	}
}
