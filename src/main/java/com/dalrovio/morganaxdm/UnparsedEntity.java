/*
 * Represents an unparsed entity declaration (name, public id, system id, notation name) as an XDM
 * item that is not an atomic value. It can be built from four strings or from a Map, turned back
 * into a Map with asMap, and rendered as an ENTITY declaration by getStringValue. The string
 * constructor turns blank ids into null, and the later checks for null or empty treat those ids as
 * absent. makeList turns a sequence of entities or maps into a list of entities.
 */
package com.dalrovio.morganaxdm;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UnparsedEntity extends XdmItem {

    private final String theName;
    private final String thePublicId;
    private final String theSystemId;
    private final String theNotationName;

    /**
     * These keys are used both by asMap when building a map and by the Map constructor when
     * reading one, so the two directions share the same key names.
     */
    public static XS_String NameKey = new XS_String("name");
    public static XS_String PublicIDKey = new XS_String("public-id");
    public static XS_String SystemIDKey = new XS_String("system-id");
    public static XS_String NotationKey = new XS_String("notation-name");

    public UnparsedEntity(String aName, String aPublicId, String aSystemId, String aNotationName) {
        theName = aName;
        // A blank or whitespace-only id such as "  " becomes null. A non-blank id such as " a " is
        // stored unchanged, spaces included.
        thePublicId = trim(aPublicId);
        theSystemId = trim(aSystemId);
        theNotationName = aNotationName;

    }

    /**
     * Each of the four keys is looked up and its string value is copied as is. Unlike the string
     * constructor, no blank-to-null trimming is applied here.
     */
    public UnparsedEntity(Map aMap) {
        theName = (aMap.get(NameKey)).getStringValue();
        thePublicId = (aMap.get(PublicIDKey)).getStringValue();
        theSystemId = (aMap.get(SystemIDKey)).getStringValue();
        theNotationName = (aMap.get(NotationKey)).getStringValue();
    }

    /**
     * Returns null when the string is empty or holds only whitespace, and otherwise returns the
     * original untrimmed string. A null input stays null.
     */
    private String trim(String aString) {
        if (aString != null && aString.trim().length() == 0)
            return null;
        else
            return aString;
    }

    public String getName() {
        return theName;
    }

    public String getPublicId() {
        return thePublicId;
    }

    public String getSystemId() {
        return theSystemId;
    }

    public String getNotationName() {
        return theNotationName;
    }

    @Override
    public String getStringValue() {
        StringBuilder result = new StringBuilder();
        // Example: name pic, system p.gif, notation gif gives <!ENTITY pic SYSTEM "p.gif" NDATA
        // gif >. A public id is written as PUBLIC followed by the system literal.
        result.append("<!ENTITY " + this.getName());
        // The public branch takes precedence, and a null system id becomes an empty literal. For
        // example, public id X with no system id gives PUBLIC "X" "".
        if (getPublicId() != null && getPublicId().length() != 0)
            result.append(" PUBLIC \"" + getPublicId() + "\" \"" + (getSystemId() == null ? "" : getSystemId()) + "\"");
        else if (getSystemId() != null && getSystemId().length() != 0)
            result.append(" SYSTEM \"" + getSystemId() + "\"");
        // NDATA is appended whether or not either id was written.
        result.append(" NDATA " + this.getNotationName() + " >");
        return result.toString();
    }

    @Override
    public Object getValue() {
        return null;
    }

    /**
     * Paired with getValue returning null, this marks the entity as an item without an atomic
     * value.
     */
    @Override
    public boolean isValue() {
        return false;
    }

    public Map asMap() {
        // createMap
        Map theMap = new Map(NameKey, new XS_String(getName()));
        // The name entry is always present, while each optional entry is added only when non-empty
        // by constructing a new Map from the previous one plus that key and value.
        if (getPublicId() != null && getPublicId().length() != 0)
            theMap = new Map(theMap, PublicIDKey, new XS_String(getPublicId()));
        if (getSystemId() != null && getSystemId().length() != 0)
            theMap = new Map(theMap, SystemIDKey, new XS_String(getSystemId()));
        if (getNotationName() != null && getNotationName().length() != 0)
            theMap = new Map(theMap, NotationKey, new XS_String(getNotationName()));
        return theMap;
    }

    public static List<UnparsedEntity> makeList(XdmSequence aSequence) {
        List<UnparsedEntity> result = new Vector();
        if (aSequence != null)
            for(XdmItem aSubItem: aSequence) {
                // Items that are already entities are reused. Any other item is cast to Map and
                // converted, so a sequence holding something else fails with ClassCastException. A
                // null sequence yields an empty list.
                if (aSubItem instanceof UnparsedEntity)
                    result.add((UnparsedEntity)aSubItem);
                else
                    result.add(new UnparsedEntity((Map)aSubItem));
            }
        return result;
    }
}
