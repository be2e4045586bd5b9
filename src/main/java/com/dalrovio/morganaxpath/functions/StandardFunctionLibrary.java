/*
 * Resolves built-in functions by loading Java classes on demand. Each registered library pairs a
 * namespace and a minimum version with a Java package and a class-name prefix. getFunction walks
 * the libraries in registration order, asks each applicable one for the name, and returns the
 * first non-null result. A library loads a class by reflection on the first request for a name and
 * keeps each instance it finds in its own map, so later lookups reuse the same object.
 */
package com.dalrovio.morganaxpath.functions;

import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.HashMap;

public class StandardFunctionLibrary {
    /**
     * Kept in registration order, which decides which library wins when several cover the same
     * namespace and version.
     */
    private ArrayList<FunctionLibrary> libraries = new ArrayList<>();
    
    public void registerFunctionLibrary(
            String namespaceURI,
            String javaPackageName,
            String functionNamePrefix,
            float version) {
        libraries.add(new FunctionLibrary(namespaceURI, version,
                                             javaPackageName, functionNamePrefix));
    }
    
    /** Loads the function with the specified name in the specified namespace
     * and specified version if possible, null otherwise.
     */
    public XPathFunction getFunction(
            String namespaceURI, 
            String functionName,
            float version
    ) throws XPathException {
        for (FunctionLibrary lib : libraries) {
            if (lib.isApplicable(namespaceURI, version)) {
                XPathFunction ret = lib.getFunction(functionName);
                if (ret != null) {
                    return ret;
                }
            }
        }
        // Null also when no library is applicable, for example when every library needs a higher
        // version than the one requested.
        return null;
    }

    class FunctionLibrary {
        private final String theNamespaceURI;
        private final String theJavaPackageName;
        private final String theFunctionNamePrefix;
        private final float theVersion;
        
        /**
         * Only functions that were found are stored, so a name that loaded nothing goes through
         * reflection again on every request.
         */
        private HashMap<String, XPathFunction> loadedFunctions = new HashMap<>();
        
        protected FunctionLibrary(
                final String theNamespaceURI,
                final float theVersion,
                final String theJavaPackageName,
                final String theFunctionNamePrefix) {
            this.theNamespaceURI = theNamespaceURI;
            this.theVersion = theVersion;
            this.theJavaPackageName = theJavaPackageName;
            this.theFunctionNamePrefix = theFunctionNamePrefix;
        }
        
        boolean isApplicable(String namespaceURI, float version) {
            // A library serves its own version and any later one: a library registered at 3.0
            // answers requests for 3.0 or 3.1 but not for 2.0.
            if (version >= theVersion) {
                return this.theNamespaceURI.equals(namespaceURI);
            }
            else {
                return false;
            }
        }

        XPathFunction getFunction(String functionName) throws XPathException {
            XPathFunction ret = null;
            if (loadedFunctions.containsKey(functionName)) {
                ret = loadedFunctions.get(functionName);
            }
            else {
                ret = loadFunction(functionName);
                if (ret != null) {
                    loadedFunctions.put(functionName, ret);
                }
            }
            return ret;
        }
        
        private XPathFunction loadFunction(String functionName) throws XPathException {
            // Hyphens become underscores to form a legal class name, so package p, prefix FN_ and
            // adjust-date-to-timezone give p.FN_adjust_date_to_timezone.
            final String temp = theJavaPackageName+"."+theFunctionNamePrefix+
                                functionName.replaceAll("-", "_");
            try {
                XPathFunction ret = (XPathFunction)
                        getClass().getClassLoader().loadClass(temp)
                                  .getDeclaredConstructor().newInstance();
                // Guards the reverse mapping: a request for adjust_date_to_timezone loads the same
                // class, but that class's local name has hyphens, so null is returned.
                if (ret.getName().getLocalPart().equals(functionName)) {
                    return ret;
                }
                else {
                    return null;
                }
            }
            catch (NoClassDefFoundError e) {
                throw new XPathException(XPathException.ExceptionCode.XPST0017,
                                         "Function '"+functionName+"' not found.");
            }
            catch (Exception e) {
                // A missing class only means this library lacks the function, so the search goes
                // on. Other reflection failures, such as a class that is not an XPathFunction or
                // has no no-argument constructor, become internal errors.
                if (e instanceof ClassNotFoundException) {
                    return null;
                }
                else {
                    throw new XPathException(XPathException.ExceptionCode.INTERNAL_ERROR,
                                             "Exception of type '"+e.getClass().getSimpleName()+
                                             "' while loading function '"+temp+"': "+e.getMessage());
                }
            }
        }
    }
}
