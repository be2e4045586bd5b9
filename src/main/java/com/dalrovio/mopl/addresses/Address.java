/*
 * Pairs a step name with a box name to identify one message box. A QName box is stored in the
 * expanded Q{namespace}local form, and equality and toString use both parts.
 */
package com.dalrovio.mopl.addresses;

import javax.xml.namespace.QName;

public class Address 
{	
    private String theStepName;
    private final String theBoxName;
  
    public Address(String theStepName, String theBoxName)
    {
	this.theStepName = theStepName;
	this.theBoxName = theBoxName;
    }
    
    public Address(String stepName, QName qn)
    {
	this(stepName, makeToEQName(qn));
    }
    
    public String getStepName() 
    {
	return theStepName;
    }
    
    public String getBoxName() 
    {
	return theBoxName;
    }

    /**
     * Appends realName to the current step name instead of replacing it, so a step name of ""
     * becomes exactly realName.
     */
    public void fixStepName(String realName)
    {
	theStepName += realName;
    }

    
    public boolean equals(Address a)
    {
	return theStepName.equals(a.theStepName) && theBoxName.equals(a.theBoxName);
    }
    
    public String toString()
    {
	return theStepName + "|" + theBoxName;
    }
    
    public static final Address  Anonymous  = new Address("", "");

    /**
     * Example: namespace " urn:x " with local part "in" gives Q{urn:x}in after trimming, while a
     * null or blank namespace gives Q{}in.
     */
    public static String makeToEQName(QName qn)
    {
	StringBuilder sb = new StringBuilder();
	sb.append("Q{"); // add the opening
	// now the namespace, as long as it is known
	if(qn.getNamespaceURI() != null && qn.getNamespaceURI().trim().length() != 0  ) 
	    sb.append(qn.getNamespaceURI().trim());
	sb.append("}"); // close out
	sb.append(qn.getLocalPart());
	return sb.toString();
    }

}
