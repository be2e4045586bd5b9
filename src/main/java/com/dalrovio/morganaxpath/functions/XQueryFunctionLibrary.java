/*
 * Stores query-defined functions under a string key made of the qualified name plus the arity, so
 * one name can hold one function for each arity.
 */
package com.dalrovio.morganaxpath.functions;

import java.util.HashMap;

import javax.xml.namespace.QName;

public class XQueryFunctionLibrary {
    private final HashMap<String,XQueryFunction> theFunctionLibrary = new HashMap<>();
    
    public XQueryFunctionLibrary() {
    }
    
    public boolean registerXQueryFunction(XQueryFunction function) {
        // The arity is read at this point, so every parameter must be declared before registering;
        // a parameter declared later leaves the key stale.
        String key = makeKey(function.getQName(), function.getArity());
        if (theFunctionLibrary.containsKey(key)) { // fail already exists.
            return false;
        }
        theFunctionLibrary.put(key,function);
        return true;
    }
    
    /**
     * Copies every entry of the other library and, unlike registerXQueryFunction, replaces any
     * function here that has the same key.
     */
    public void add(XQueryFunctionLibrary lib) {
        for (String sig : lib.getRegisteredFunctionSignatures()) {
            theFunctionLibrary.put(sig, lib.theFunctionLibrary.get(sig));
        }
    }

    
    public String[] getRegisteredFunctionSignatures() {
        return theFunctionLibrary.keySet().toArray(new String[0]);
    }
    
    public XPathFunction getFunction(String signature) {
        return theFunctionLibrary.get(signature);
    }
    
    public void clear() {
        theFunctionLibrary.clear();
    }
    
    public static final String makeKey(QName name, int arity) {
        // For example, a name f with no namespace and two parameters gives f[2]; getFunction must
        // be given a key built this way.
        return name.toString()+"["+arity+"]";
    }
    
    // debug
    public void dump() {
        String[] items = this.theFunctionLibrary.keySet().toArray(new String[0]);
        for (int i=0; i < items.length; i++) {
            System.out.println("************************************************");
            System.out.println("Function "+items[i]);
            theFunctionLibrary.get(items[i]).dump();
            System.out.println("************************************************");
        }
    }
}
