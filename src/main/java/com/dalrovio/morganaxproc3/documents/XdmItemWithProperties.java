package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.Map;

/**
 * 
 * An XDM item carrying a property Map
 *
 */
public interface XdmItemWithProperties {
    
    /**
     * The map of document properties attached to this item.
     */
    Map getProperties();
}
