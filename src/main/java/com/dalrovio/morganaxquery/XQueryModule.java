package com.dalrovio.morganaxquery;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.XQueryFunctionLibrary;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;
import com.dalrovio.morganaxquery.internal.VariableDeclaration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A module represents an XQuery module. A module is a collection of
 * functions and global variables in the same namespace.
 *
 */
public class XQueryModule {

    protected final StaticXQueryContext theContext;
    protected final XQueryConfiguration theConfiguration;
    
    /**
     * Declarations are held in groups; getVariableDeclarations flattens them in group order.
     */
    private final List<List<VariableDeclaration>> variableDeclarations;
    private final XQueryFunctionLibrary theFunctionLibrary;    
    private final String theTargetNamespace;
    
    /**
     * Constructs a new module.
     *
     * @param theContext the static context for the module's body.
     */
    public XQueryModule(StaticXQueryContext theContext,
            String theTargetNamespace,
            List<List<VariableDeclaration>> variableDeclarations,
            XQueryFunctionLibrary theFunctionLibrary
            ) {
        this.theContext = theContext;
        this.theTargetNamespace = theTargetNamespace;
        

        this.variableDeclarations = variableDeclarations;
        this.theFunctionLibrary = theFunctionLibrary;
        
        // The configuration is copied once, here. makeDynamicContext always uses this copy, not
        // whatever the static context holds later.
        this.theConfiguration = this.theContext.getConfiguration().copy();
    }

    public XQueryFunctionLibrary getFunctionLibrary() { return theFunctionLibrary; }
    /**
     * Builds a new flat list on each call, concatenating the groups in order; e.g. [[a, b], [c]]
     * gives [a, b, c]. Changing the result does not change the module.
     */
    public List<VariableDeclaration> getVariableDeclarations() { 
        List<VariableDeclaration> lst = new ArrayList<>();
        for (List<VariableDeclaration> lst2: this.variableDeclarations) lst.addAll(lst2); 
        return lst; 
    }
    public XQueryConfiguration getConfiguration() { return this.theConfiguration; }
    /**
     * Gets the module's namespace URI.
     *
     * @return the module's namespace URI.
     */
    public String getModuleNamespace() { return this.theTargetNamespace; }
    
    /**
     * Retrieves an <code>XPathFunction</code> by name and arity from this module.
     *
     * @param name the function's name.
     * @param arity the function's arity
     * @return a <code>XPathFunction</code> object describing
     * the function with the specified name and arity, or
     * null if no such function is found in this module.
     * 
     */
    public XPathFunction getFunction(QName name, int arity) {
        // The library is keyed by name plus arity, so f#1 and f#2 are separate entries.
        return this.theFunctionLibrary.getFunction(XQueryFunctionLibrary.makeKey(name, arity));
    }

    /**
     * Call a function in the query module without arguments.
     *
     * @param functionName
     * @return The results of evaluating the function.
     * @throws XPathException if the function cannot be evaluated.
     */
    public XdmSequence callFunction(QName functionName) throws XPathException {
        // Looks up the function with arity 0.
        return callFunction(functionName, new ArrayList<>());
    }

    /**
     * Call a function in the query module, with supplied arguments, supplying a dynamic
     * context in which the function will be executed.
     * Arguments are specified using an XdmSequence.
     *
     * @param functionName
     * @param arguments
     * @return The results of evaluating the function.
     * @throws XPathException if the function cannot be found or evaluated.
     */
    public XdmSequence callFunction(QName functionName, List<XdmSequence> arguments) throws XPathException {
        // The arity comes from the argument count. A call with the wrong number of arguments finds
        // no entry and raises INTERFACE_ERROR.
        String funcName = XQueryFunctionLibrary.makeKey(functionName, arguments.size());
        XPathFunction func = this.theFunctionLibrary.getFunction(funcName);
        if (func == null) throw new XPathException(XPathException.ExceptionCode.INTERFACE_ERROR, "Cannot find '" + funcName + "'.");
        // Every call builds a fresh dynamic context with no context item and no variable provider,
        // so global variables are evaluated again on each call.
        return func.call(arguments, this.makeDynamicContext(null, null));
    }
    
    /**
     * Creates a dynamic context for evaluating declared variables and functions.
     * The in-scope variables of this module are evaluated in the new context.
     *
     * @return the newly created context.
     */
    protected DynamicXQueryContext makeDynamicContext(XdmItem contextItem, VariableValueProvider variableProvider) throws XPathException {
        DynamicXQueryContext dctx = new DynamicXQueryContext(this.theContext, this.theConfiguration, contextItem, 1L, 1L, variableProvider, null);
        // In-scope variables are evaluated before the context is returned, so the function body
        // sees their values.
        dctx.evaluateInscopeVariables(variableDeclarations);
        return dctx;
    }

}
