/*
 * A string item that also carries a property Map. The public constructor gives it the empty map;
 * the package-private one copies the value of an existing XS_String and keeps the given map.
 */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;

public class XS_StringWithProperties extends XS_String implements XdmItemWithProperties {
            
    private final Map theProperties;

    public XS_StringWithProperties(final String aValue) {
        super(aValue);
        theProperties = Map.EmptyMap;
    }
    
    XS_StringWithProperties(final XS_String theStringValue, final Map theProps) {
        super(theStringValue.getStringValue());
        theProperties = theProps;
    }

    @Override
    public Map getProperties() {
        return theProperties;
    }
    
    
}
