/*
 * Represents an element start, carrying its base URI, the namespace bindings declared on it and an
 * optional use-when expression. Prefix lookups walk the chain of parent start events, so inherited
 * bindings are read from ancestors rather than copied.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class XProcStartEvent extends XProcNamedEvent implements NamespaceResolver {

	private final XS_AnyURI theBaseURI;
	private final NamespaceContext theNamespaceContext;
	/**
	 * Holds only this element's own bindings; it must be non-null on every event in the parent
	 * chain, since both lookups read it unchecked.
	 */
	private final Map<String, String> theNamespaceMap;
	
	//used in the case where this element has an optional @use-when attribute
	private String theUseWhenExpr=null;
	
	protected XProcStartEvent(QName theName, 
			XS_AnyURI theBaseURI, 
			XProcEventSourcePosition theEventPosition, 
			XProcStartEvent theParent, 
			NamespaceContext theNamespaceCtx,
			Map<String, String> theNamespaceMap
	) {
		super(theName,theEventPosition, theParent);
		this.theBaseURI=theBaseURI;
		this.theNamespaceContext=theNamespaceCtx;
		this.theNamespaceMap=theNamespaceMap;
	}

	public XS_AnyURI getBaseURI() {
		return this.theBaseURI;
	}
	
	public void setUseWhenExpr(String expr) {
		this.theUseWhenExpr=expr;
	}
	
	public boolean hasUseWhenExpr() {
		return this.theUseWhenExpr!=null;
	}
	
	public String getUseWhenExpr() {
		return this.theUseWhenExpr;
	}
	
	@Override
	public String getNamespaceForPrefix(String prefix) {
		// The nearest binding wins, so a prefix declared here shadows the same prefix on any
		// ancestor. Null is returned when nothing up to the root binds the prefix.
		XProcStartEvent scope=this;
		while (scope!=null) {
			if (scope.theNamespaceMap.containsKey(prefix))
				return scope.theNamespaceMap.get(prefix);
			
			scope=scope.getParent();
		}
		return null;
	}
	
	/************************
	 * print
	 ************************/
	
	@Override
	public String toString() {
		return this.getQName().getLocalPart();
	}

	public Map<String, String> getInscopeNamespaces() {
		// Walks from the innermost element outward and skips prefixes already taken, so inner
		// bindings win as in getNamespaceForPrefix. A new map is built on each call.
		Map<String, String> result=new HashMap<String, String>();
		XProcStartEvent scope=this;
		while (scope!=null) {
			for(String prefix: scope.theNamespaceMap.keySet())
				if (!result.containsKey(prefix))
					result.put(prefix, scope.theNamespaceMap.get(prefix));
			scope=scope.getParent();
		}
		return result;
	}

	public NamespaceContext getNamespaces() {
		return this.theNamespaceContext;
	}
	
}
