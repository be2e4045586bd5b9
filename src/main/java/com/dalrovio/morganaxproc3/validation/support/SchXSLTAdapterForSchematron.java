/*
 * Supplies the SchXSLT stylesheet URIs for XSLT 1.0 and 2.0 to the Schematron pipeline of the base
 * class, and the validator name "SchXslt". For either version it returns the include, expand and
 * compile-for-svrl stylesheets under a directory configured in the properties. It returns null
 * when the directory is not configured or the version is not handled.
 */
package com.dalrovio.morganaxproc3.validation.support;

import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;

import java.net.URI;

/**
 *
 * This class is barely a stub. It supplies the locations of the SchXSLT stylesheets for XSLT 1.0 and 2.0.
 *
 */
public class SchXSLTAdapterForSchematron extends XSLTAdapterForSchematron {
    /**
     * Set only after a successful lookup, so the license notice is printed on every call until one
     * succeeds.
     */
    private static boolean initialized = false;

    @Override
    protected String getValidatorName() {
        return "SchXslt";
    }

    @Override
    URI[] getStylesheetURIs(XSLTConnector.KnownXSLTVersion vers, final DynamicXProcContext xprocContext) {
        if (!initialized) {
            XProcEngine.writeMessage("SchXslt is copyright (c) 2018 and later by Alex Sample <alex@sample.example> and released under the terms of the MIT license.");
        }
        if (vers == XSLTConnector.KnownXSLTVersion.XSLT_1) {
            URI path = xprocContext.getPathFromProperties("Q{http://www.xml-project.com/morganaxproc}path_to_SchXSLT_1");
            if (path == null) {
                XProcEngine.writeMessage("Unable to find path for SchXSLT for XSLT 1.0.");
                return null;
            }

            // A trailing slash makes resolve append to the directory: ".../schxslt" resolves
            // "include.xsl" to ".../include.xsl", but ".../schxslt/" gives
            // ".../schxslt/include.xsl".
            if (!path.toString().endsWith("/")) {
                path = URI.create(path.toString() + "/");
            }

            // The array holds include, expand and compile-for-svrl, in that order.
            final URI[] ret = new URI[3];
            ret[0] = path.resolve("include.xsl");
            ret[1] = path.resolve("expand.xsl");
            ret[2] = path.resolve("compile-for-svrl.xsl");

            initialized = true;

            return ret;
        } else if (vers == XSLTConnector.KnownXSLTVersion.XSLT_2) {
            URI path = xprocContext.getPathFromProperties("Q{http://www.xml-project.com/morganaxproc}path_to_SchXSLT_2");
            if (path == null) {
                XProcEngine.writeMessage("Unable to find path for SchXSLT for XSLT 2.0.");
                return null;
            }

            // The same trailing-slash rule applies for the XSLT 2.0 directory.
            if (!path.toString().endsWith("/")) {
                path = URI.create(path.toString() + "/");
            }

            final URI[] ret = new URI[3];
            ret[0] = path.resolve("include.xsl");
            ret[1] = path.resolve("expand.xsl");
            ret[2] = path.resolve("compile-for-svrl.xsl");

            initialized = true;

            return ret;
        } else {
            // Any other version, such as XSLT 3.0, gives null.
            System.err.println("XSLT version is not supported SchXSLTAdapter");
            return null;
        }
    }
}
