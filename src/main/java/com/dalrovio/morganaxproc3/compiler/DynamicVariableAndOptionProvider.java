/*
 * Resolves variable and option names during compilation by keeping a stack of scopes, each a map
 * from name to binding. Callers open scopes with newScope, add bindings to the innermost one with
 * addVariableDeclaration, and close them with clearScope in matching pairs. find searches from the
 * innermost scope outward and then falls back to the step signature's dynamic options.
 * makeSnapShot freezes the currently visible bindings into a separate provider.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.morganaxproc3.binding.VariableBinding;

import java.util.HashMap;
import java.util.Stack;

import javax.xml.namespace.QName;

public class DynamicVariableAndOptionProvider {

	private final Stack<HashMap<QName,VariableBinding>> theVariableMap=new Stack<HashMap<QName,VariableBinding>>();
	private final DynamicVariableAndOptionProvider theParentProvider;
	private final StepSignature theSignature;

	public DynamicVariableAndOptionProvider(DynamicVariableAndOptionProvider parentStack, StepSignature signature) {
		theParentProvider=parentStack;
		theSignature=signature;
		// Base scope. clearScope must not pop it, because addVariableDeclaration calls peek and an
		// empty Stack throws EmptyStackException.
		theVariableMap.add(new HashMap<QName, VariableBinding>());
	}

	public DynamicVariableAndOptionProvider (DynamicVariableAndOptionProvider parentStack) {
		this(parentStack,null);
	}

	public void newScope () {
		theVariableMap.push(new HashMap<QName, VariableBinding>());
	}

	public void clearScope () {
		theVariableMap.pop();
	}
	
	public DynamicVariableAndOptionProvider makeSnapShot () {
		DynamicVariableAndOptionProvider provider=new DynamicVariableAndOptionProvider(theParentProvider, theSignature);
		HashMap<QName,VariableBinding> snapShot=new HashMap<QName,VariableBinding>();
		// flatten all scopes into a single map, walking from the innermost scope outwards and
		// keeping the first binding found for each name
		for (int i=theVariableMap.size()-1;i>=0;i--) {
			HashMap<QName,VariableBinding> map=theVariableMap.get(i);
			for (QName name:map.keySet()) {
				if (!snapShot.containsKey(name)) {
					snapShot.put(name, map.get(name));
				}
			}
		}
		// Replaces the fresh provider's base scope with the flattened map. For outer x->A and
		// inner x->B the snapshot holds only x->B, and later scope changes on this provider do not
		// alter it.
		provider.theVariableMap.pop();
		provider.theVariableMap.push(snapShot);
		
		return provider;
	}
	
	public void addVariableDeclaration (VariableBinding binding) {
		theVariableMap.peek().put(binding.getName(), binding);
	}
	
	
	public DynamicVariableAndOptionProvider getParent () {
		return theParentProvider;
	}
	
	public VarOrOptionDeclaration find (QName name) {
		
		// A variable in any scope shadows an option of the same name; the provider returned by
		// getParent is not searched here.
		VariableBinding var=findInStack(name);
		if (var!=null) {
			return var;
		}
		else {
			if (theSignature!=null) {
				OptionDeclaration option=theSignature.getDynamicOptionDeclaration(name);
				if (option!=null) {
					return option;
				}
			}
		}
		return null;		
	}
	
	
	private VariableBinding findInStack (QName name) {
		for (int i=theVariableMap.size()-1;i>=0;i--) {
			VariableBinding variable=theVariableMap.get(i).get(name);
			if (variable!=null) {
				return variable;
			}
		}
		return null;
	}

}
