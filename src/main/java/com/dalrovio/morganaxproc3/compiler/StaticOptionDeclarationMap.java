/*
 * Keeps declared static options in nested scopes, each scope a map from name to declared type and
 * optional value, and serves them to the query engine as both declarations and values. Callers
 * open a scope with newScope before adding entries and close it with finishScope. snapShot
 * captures the current list of scopes for later lookups.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.configuration.VariableDeclarationProvider;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.HashMap;
import java.util.Stack;

import javax.xml.namespace.QName;

public class StaticOptionDeclarationMap implements VariableDeclarationProvider, VariableValueProvider {

	private final Stack<HashMap<QName,Declaration>>		theStack;

	public StaticOptionDeclarationMap() {
		
		theStack = new Stack<HashMap<QName,Declaration>>();

	}

	private StaticOptionDeclarationMap(Stack<HashMap<QName,Declaration>>		aStack) {
		
		// Stack.clone copies only the list of scope maps, not the maps themselves. The snapshot is
		// unaffected by later pushes and pops but still sees entries added to the scopes it
		// shares.
		theStack = (Stack<HashMap<QName,Declaration>>) aStack.clone();

	}

	public StaticOptionDeclarationMap snapShot() {
			
		return new StaticOptionDeclarationMap(theStack);
	}

	public void newScope() {
	
		theStack.push(new HashMap<QName,Declaration>());

	}

	/**
	 * On an empty stack this does nothing instead of throwing.
	 */
	public void finishScope() {
		
		if (!theStack.isEmpty())
		
			theStack.pop();
	
	}
	
	public void addEntry(QName aName, SequenceType aType) {
				
		addEntry(aName,aType,null);
		
	}
	
	/**
	 * Writes into the innermost scope and replaces any entry of the same name there; with no open
	 * scope, peek throws EmptyStackException.
	 */
	public void addEntry(QName aName, SequenceType aType, XdmSequence aValue) {
				
		theStack.peek().put(aName, new Declaration(aType,aValue));
	}
	
	public boolean hasEntry(QName aName) {
		
		 return (search(aName)!= null);
		
	}
	/**
	 * Stack iteration runs from the first-pushed scope upward, so when a name is in several
	 * scopes, the outermost scope's declaration is returned.
	 */
	private Declaration search(QName aName) {
	
		for (HashMap<QName,Declaration> theMap : theStack) {
		
			if (theMap.containsKey(aName)) {
			
					return theMap.get(aName);
			}
		}
		return null;
	}
	
	@Override
	public XdmSequence resolveVariable(QName aName,XQueryConfiguration aConfig) {
		
		// Returns null both for an unknown name and for a name added without a value.
		Declaration theDeclaration = search(aName);
 		if (theDeclaration == null) {

 			return null;
 			
 		} else {
	
 			return theDeclaration.theValue;
 		}
	}

	@Override
	public SequenceType getVariableType(QName varname) {

		Declaration theDeclaration = search(varname);
 		if (theDeclaration == null) {

 			return null;
 			
 		} else {
	
 			return theDeclaration.theSequenceType;
 		}
	}
	
	class Declaration {
		
		private final SequenceType	theSequenceType;
		
		private final XdmSequence	theValue;

		
		private Declaration(SequenceType aType, XdmSequence aValue) {
			
			theSequenceType = aType;
			theValue		= aValue;
		}
		
	}
	
}
