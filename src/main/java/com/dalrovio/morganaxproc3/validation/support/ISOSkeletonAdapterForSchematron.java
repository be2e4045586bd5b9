/*
 * Supplies the stylesheets a Schematron adapter runs, found under a directory taken from the
 * runtime context's properties. getStylesheetURIs picks the property key by XSLT version, makes
 * sure the directory URI ends in a slash and resolves three fixed file names against it. For a
 * missing property or any other version it writes a message and returns null. A static flag stops
 * the startup notice from repeating once a lookup has succeeded.
 */
package com.dalrovio.morganaxproc3.validation.support;

import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;

import java.net.URI;

public class ISOSkeletonAdapterForSchematron extends  XSLTAdapterForSchematron {

    /**
     * Shared by all instances and set only after a path was found, so the notice is printed on
     * every call until the first successful lookup.
     */
    private static boolean initialized = false;

    @Override
    protected String getValidatorName() {
        // Fixed name reported as the validator for this adapter.
        return "Schematron.com Skeleton Module";
    }

    @Override
    URI[] getStylesheetURIs(XSLTConnector.KnownXSLTVersion theVersion,
                            DynamicXProcContext theContext){
        if (!initialized) {
            XProcEngine.writeMessage("Using Schematron.com Skeleton Module: Copyright (c)  2000-2010 Jordan Sample and Academia Sinica Computing Centre, Taiwan.");
        }

        // Do XSLT 1.0
        if (theVersion == XSLTConnector.KnownXSLTVersion.XSLT_1) {
            URI theURI = theContext.getPathFromProperties("Q{http://www.xml-project.com/morganaxproc}path_to_iso_skeleton_schematron_1");
            if (theURI != null) {
                // URI.resolve replaces the last path segment unless the base ends in a slash:
                // file:/opt/skel resolved with iso_dsdl_include.xsl gives
                // file:/opt/iso_dsdl_include.xsl, while file:/opt/skel/ gives
                // file:/opt/skel/iso_dsdl_include.xsl.
                if (!theURI.toString().endsWith("/")) {
                    theURI = URI.create(theURI.toString() + "/");
                }
            } else {
                XProcEngine.writeMessage("Unable to find path for ISO_Skeleton_Schematron_1.");
                return null;
            }
            initialized = true;
            // The first two file names are the same for both versions; only the third differs
            // between XSLT 1.0 and 2.0.
            return new URI[]{
                        theURI.resolve("iso_dsdl_include.xsl"),
                        theURI.resolve("iso_abstract_expand.xsl"),
                        theURI.resolve("iso_svrl_for_xslt1.xsl")};
        } else if (theVersion == XSLTConnector.KnownXSLTVersion.XSLT_2) {
            URI theURI = theContext.getPathFromProperties("Q{http://www.xml-project.com/morganaxproc}path_to_iso_skeleton_schematron_2");
            if (theURI != null) {
                if (!theURI.toString().endsWith("/")) {
                    theURI = URI.create(theURI.toString() + "/");
                }
            } else {
                XProcEngine.writeMessage("Unable to find path for ISO_Skeleton_Schematron_2.");
                return null;
            }
            initialized = true;
            return new URI[]{
                        theURI.resolve("iso_dsdl_include.xsl"),
                        theURI.resolve("iso_abstract_expand.xsl"),
                        theURI.resolve("iso_svrl_for_xslt2.xsl")};
        }
        // Reached for any version other than XSLT 1.0 and 2.0.
        XProcEngine.writeMessage("XSLT version is not supported ISOSkeletonAdapter");
        return null;
    }    

}
