/*
 * Resolves a step type to its implementation by using the type's namespace URI to pick an ordered
 * array of step libraries, then asking each library in turn for the type's local name. The first
 * library that returns a non-null step wins. A step type whose namespace is not registered, or
 * that no library in its namespace knows, yields null.
 */
package com.dalrovio.morganaxproc3.steplibraries;

import com.dalrovio.morganaxproc3.steplibraries.filesteps.FileStepsLibrary;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLStepsLibrary;
import com.dalrovio.morganaxproc3.steplibraries.morganasteps.MorganaStepLibrary;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.StandardStepsLibrary;
import com.dalrovio.morganaxproc3.steplibraries.validationsteps.ValidationStepsLibrary;

import java.util.HashMap;

import javax.xml.namespace.QName;

public class XProcStepLibraryManager {

    /**
     * Keyed by namespace URI; the array order sets lookup priority when several libraries share
     * one namespace.
     */
    private HashMap<String, XProcLibrary[]> theLibraries;
    
    public XProcStepLibraryManager() {
        theLibraries = new HashMap<String, XProcLibrary[]>();
        // Four libraries share this namespace, so a local name is first looked up in the standard
        // steps, then file, validation and Invisible XML steps.
        theLibraries.put("http://www.w3.org/ns/xproc", new XProcLibrary[]
                { new StandardStepsLibrary(),
                  new FileStepsLibrary(),
                  new ValidationStepsLibrary(),
                  new InvisibleXMLStepsLibrary()
                });
        
        theLibraries.put("http://www.xml-project.com/morganaxproc", new XProcLibrary[]
                { new MorganaStepLibrary() });
    }

    public AtomicXProcStep getStep(QName stepType) {
        return getStep(theLibraries, stepType);
    }

    /**
     * Static so the same lookup can run over any library map, not only this instance's.
     */
    protected static AtomicXProcStep getStep(HashMap<String, XProcLibrary[]> theLibraries, QName stepType) {
        XProcLibrary[] someLibraries = theLibraries.get(stepType.getNamespaceURI());
        if ( someLibraries == null || someLibraries.length == 0 ) {
            return null;
        }
        for ( XProcLibrary l : someLibraries ) {
            AtomicXProcStep s = l.getStep(stepType.getLocalPart());
            if ( s != null ) {
                return s;
            }
        }
        
        return null;
    }

    /**
     * True exactly when the lookup above finds a step in some registered library.
     */
    public boolean isVisibleStep(QName type) {
        AtomicXProcStep step = getStep(theLibraries, type);
        if ( step != null ) {
            return true;
        }
        return false;
    }
    
}
