/*
 * Wraps a collection flag that is either a fixed boolean or an XPath selector returned by
 * getEvaluator; the only constructor stores a fixed value and leaves the selector null.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.morganaxproc3.xpath.XPathEngine;

public class CollectionSetting {

	final Boolean theSetting ;
	final XPathEngine.XPathSelectorCapsule theEvaluator ;
	
	public CollectionSetting(boolean setting){
		theSetting = setting ;
		theEvaluator = null ;
	}
	
	public boolean hasStaticValue(){
		return theSetting != null ;
	}
	
	public boolean getStaticValue(){
		return theSetting ;
	}
	
	public XPathEngine.XPathSelectorCapsule getEvaluator(){
		return theEvaluator ;
	}
}
