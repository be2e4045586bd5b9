/*
 * Tracks the variables in scope during compilation as a stack of blocks, each mapping names to
 * declarations. Callers open a block with newBlock before declare and close it with endBlock.
 * getDeclaration searches from the innermost block outward, so an inner declaration hides an outer
 * one of the same name, and it asks the optional provider only when no block has the name.
 */
package com.dalrovio.morganaxquery.internal;

import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;
import com.dalrovio.morganaxquery.configuration.VariableDeclarationProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.HashMap;
import java.util.Stack;

import javax.xml.namespace.QName;

public class VariableStack {

	private class VariableScope {
		HashMap<QName, VariableDeclaration> scope = new HashMap<QName, VariableDeclaration>();

		protected void declare(VariableDeclaration declaration) {
			// A second declaration of the same name in one block replaces the first.
			scope.put(declaration.getName(), declaration);
		}

		protected VariableDeclaration getDeclaration(QName qname) {
			return scope.get(qname);
		}
	}

	private final Stack<VariableScope> stack = new Stack<VariableScope>();
	private VariableDeclarationProvider variableDeclarationProvider = null;

	/**
	 * Drops every block but keeps the provider.
	 */
	public void clear() {
		stack.clear();
	}

	public void setVariableDeclarationProvider(VariableDeclarationProvider provider) {
		variableDeclarationProvider = provider;
	}

	public void newBlock() {
		stack.push(new VariableScope());
	}

	public void endBlock() throws XPathException {
		if (stack.isEmpty()) {
			throw new XPathException(ExceptionCode.INTERNAL_ERROR, getClass().getName() + ": Trying to end not existing VariableScope.");
		}
		stack.pop();
	}

	public void declare(VariableDeclaration declaration) {
		// Requires an open block: on an empty stack, peek throws EmptyStackException.
		stack.peek().declare(declaration);
	}

	public VariableDeclaration getDeclaration(QName qname, XQueryConfiguration con) {
		for (int i = stack.size() - 1; i >= 0; --i) {
			VariableDeclaration result = stack.get(i).getDeclaration(qname);
			if (result != null) {
				return result;
			}
		}
		// The provider's type becomes a fresh non-external declaration with no value on each call;
		// a null type, or no provider, yields null.
		VariableDeclaration result = null;
		if (variableDeclarationProvider != null) {
			SequenceType type = variableDeclarationProvider.getVariableType(qname);
			if (type != null) {
				result = new VariableDeclaration(qname, type);
			}
		}
		return result;
	}

}
