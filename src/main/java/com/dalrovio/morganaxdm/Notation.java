/*
 * Models a NOTATION declaration as a name plus optional public and system identifiers. It can be
 * built from strings or from a map keyed by name, public-id and system-id. asMap converts it back
 * to such a map, and getStringValue renders it as declaration text. makeList turns a sequence of
 * notations or such maps into a list.
 */
package com.dalrovio.morganaxdm;

import java.util.List;
import java.util.Vector;

/**
 * A class representing a NOTATION as per the F+0 map data model
 *
 */
public class Notation extends XdmItem {
	private final String theName;
	private final String thePublicId;	
	private final String theSystemId;
	
	/**
	 * Keys for the relevant Maps
	 */
	public static XS_String NameKey = new XS_String("name");
	/**
	 * These keys are shared by asMap and the Map constructor, so the two stay in step.
	 */
	public static XS_String PublicIDKey = new XS_String("public-id");
	public static XS_String SystemIDKey = new XS_String("system-id");
	
	public Notation(String name, String publicId, String systemId) {
		theName = name;
		// Blank identifiers are stored as null, so the has-checks treat them as absent.
		thePublicId = trim(publicId);
		theSystemId = trim(systemId);
	}
	
	public Notation(Map data) {
		// Values from the map are stored as given, without the blank-to-null step.
		theName = data.get(NameKey).getStringValue();
		thePublicId = data.get(PublicIDKey).getStringValue();
		theSystemId = data.get(SystemIDKey).getStringValue();		
	}
	
	private String trim(String value) {
		// Null stays null, whitespace-only becomes null, and any other value is returned
		// untrimmed.
		if (value != null && value.trim().length() == 0) {
			return null;
		}
		else {
			return value;
		}
	}
	
	/**
	 * @return the theName
	 */
	public String getName() {
		return theName;
	}

	/**
	 * @return the thePublicId
	 */
	public String getPublicId() {
		return thePublicId;
	}

	/**
	 * @return the theSystemId
	 */
	public String getSystemId() {
		return theSystemId;
	}
	
	public boolean hasPublicId() {
		return thePublicId != null && thePublicId.length() != 0;
	}
	
	public boolean hasSystemId() {
		return theSystemId != null && theSystemId.length() != 0;
	}

	@Override
	public String getStringValue() {
		StringBuilder bld = new StringBuilder();
		bld.append("<!NOTATION " + getName());
		if (hasPublicId()) {
			bld.append(" PUBLIC \"" + getPublicId() + "\"");
		}
		if (this.hasSystemId()) {
			// With public "P" and system "S", this gives <!NOTATION n PUBLIC "P" "S" >. With only
			// system "S", it gives <!NOTATION n SYSTEM "S" >.
			bld.append((hasPublicId() ? " \"" : " SYSTEM \"") + getSystemId() + "\"");
		}
		bld.append(" >");
		return bld.toString();
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public boolean isValue() {
		return false;
	}
	
	public Map asMap() {
		// Each map here is built from the previous one, and absent identifiers add no entry.
		Map result = new Map(Notation.NameKey, new XS_String(this.getName()));
		if (hasPublicId()) {
			result = new Map(result, Notation.PublicIDKey, new XS_String(this.getPublicId()));
		}
		if (hasSystemId()) {
			result = new Map(result, Notation.SystemIDKey, new XS_String(this.getSystemId()));
		}
		return result;
	}
	
	public static List<Notation> makeList(XdmSequence sequence) {
		Vector<Notation> result = new Vector<>();
		// A null sequence yields an empty list.
		if (sequence != null) {
			XdmItemIterator notIter = sequence.iterator();
			while (notIter.hasNext()) {
				XdmItem nextItem = notIter.next();
				if (nextItem instanceof Notation) {
					result.add((Notation) nextItem);
				}
				else /* Map */ {
					result.add(new Notation((Map) nextItem));
				}		
			}
		}
		return result;
	}
}
