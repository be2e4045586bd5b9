/*
 * Extends the static XProc context with an XPath version; both constructors give the parent a
 * locator, namespace context, base URI and message stream.
 */
package com.dalrovio.morganaxproc3.runtime;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Decimal;

import java.io.PrintStream;

import javax.xml.namespace.NamespaceContext;

public class EnhancedStaticXProcContext extends StaticXProcContext {

    private final XS_Decimal theXPathVersion;

    public EnhancedStaticXProcContext(MoPLLocator aLocator, NamespaceContext aContext, XS_AnyURI aBaseURI, PrintStream aStream, XS_Decimal aVersion) {
        super(aLocator, aContext, aBaseURI, aStream);
        theXPathVersion = aVersion;
    }

    /**
     * Copies those four values from an existing context, so the copy differs only in its version.
     */
    public EnhancedStaticXProcContext(StaticXProcContext old, XS_Decimal aVersion) {
        super(old.getLocator(),old.getNamespaceContext(), old.getBaseURI(), old.getMessageStream());
        theXPathVersion = aVersion;

    }

    public XS_Decimal getXPathVersion() {
        return theXPathVersion;
    }
}
