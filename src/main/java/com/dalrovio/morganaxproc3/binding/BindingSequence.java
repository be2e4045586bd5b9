/*
 * An ordered list of bindings for one input, with an optional XPath selector kept beside it.
 * Bindings keep the order they were added in, and that order is the order dump prints them.
 * PipeBinding members get extra handling: fixPipeShortCuts forwards to each of them, and
 * getDistinctBindingNumber deduplicates them by their string form.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.intermediate.Step;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class BindingSequence {
	
	/**
	 * Insertion order is kept, and duplicates are allowed; getDistinctBindingNumber is the way to
	 * count without repeats.
	 */
	private final List<Binding> theBindings = new ArrayList<Binding>();
	
	/**
	 * Null means the sequence has no selector, which hasSelector reports as false.
	 */
	private XPathSelectorCapsule theSelector = null;
	
	public BindingSequence() {
		
	}
	
	/**
	 * Starts the sequence with this one pipe binding already in it.
	 */
	public BindingSequence(PipeBinding theBinding) {
		
		theBindings.add(theBinding);
		
	}
	
	public void addBinding(Binding theBinding) {
		
		theBindings.add(theBinding);
		
	}
	
	public boolean hasBinding() {
		return theBindings.size() != 0;
	}
	
	public void setSelector(XPathSelectorCapsule theSelector) {
		this.theSelector = theSelector;
	}
	
	public boolean hasSelector() {
		return theSelector != null;
	}
	
	public XPathSelectorCapsule getSelector() {
		return theSelector;
	}

	/**
	 * Writes one line per binding, each prefixed with the indent for depth.
	 */
	public void dump(PrintWriter pw, int depth, NodeModel theNodeModel) {
		
		for (Binding theBinding : theBindings) {
			
			pw.print(Step.indent(depth));
			theBinding.dump(pw, theNodeModel);
			
		}
		
	}

	/**
	 * Returns the backing list itself, not a copy, so callers iterate the live contents.
	 */
	public Iterable<Binding> getBindings() {
		return theBindings;
	}

	public int size() {
		return theBindings.size();
	}

	/**
	 * Only PipeBinding members are updated; every other kind of binding is left as it is.
	 */
	public void fixPipeShortCuts(String stepname, String source, String sink) {
		
		for (Binding theBinding : theBindings) {
			if (theBinding instanceof PipeBinding) {
				((PipeBinding)theBinding).fixShortCut(stepname, source, sink); 
			}
		}
		
	}

	/**
	 * Pipe bindings are deduplicated by asString, while each non-pipe binding always counts once.
	 * Example: two pipes with the same string form plus one EmptyBinding gives 2.
	 */
	public int getDistinctBindingNumber() {
		
		int theDistinctBindings = 0;
		
		HashSet<String> theBindingSet = new HashSet<String>();
		
		for (Binding theBinding : theBindings) {
			
			if (theBinding instanceof PipeBinding) {
				
				String theBindingString = ((PipeBinding)theBinding).asString();
				
				if (!theBindingSet.contains(theBindingString)) {
					
					theDistinctBindings++;
					
					theBindingSet.add(theBindingString);
					
				}
				
			} else {
				
				theDistinctBindings++;
				
			}
			
		}
		
		return theDistinctBindings;
		
	}

	
}
