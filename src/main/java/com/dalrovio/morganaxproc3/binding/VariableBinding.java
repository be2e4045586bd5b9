/*
 * Represents an XProc variable during compilation and turns it into MoPL steps. registerConsumer
 * records which steps read the variable, walking out scope by scope and adding an incoming box
 * named after the variable to each enclosing owner until the variable's own parent is reached.
 * markPipeConnection records the addresses that pipes to outer ports arrive at. convertToMoPL then
 * uses both records: it emits producer modules for inline and document context bindings, plus a
 * value producer that sends its result to every recorded consumer step. Consumers and pipe
 * connections must therefore be registered before conversion.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.addresses.AddressList;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.intermediate.Intermediate;
import com.dalrovio.morganaxproc3.intermediate.MultiContainerStep;
import com.dalrovio.morganaxproc3.intermediate.NonStepWrapper;
import com.dalrovio.morganaxproc3.mopl_systemsteps.DocumentLoader;
import com.dalrovio.morganaxproc3.mopl_systemsteps.DocumentProducer;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ValueProducer;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class VariableBinding extends ValueBinding implements Intermediate, VarOrOptionDeclaration {

	/**
	 * Name given to the value producer that evaluates the select expression.
	 */
	private static final QName theVarName = new QName("http://www.w3.org/ns/xproc", "variable");
	/**
	 * Box on the variable's own module where context documents arrive; also used as the key of the
	 * context recipe.
	 */
	public static final String  ContextItemBox = "-context";
	/**
	 * Box on the variable module that receives the computed collection flag; its local part is
	 * also appended to the intermediate name to name the collection module.
	 */
	public static final QName	CollectionBox = new QName("http://www.xml-project.com/morganaxproc", "-collection");
	
	
	/**
	 * Also used as the MoPL module name of the value producer and as the prefix of its helper
	 * modules, so it must be set before convertToMoPL.
	 */
	private String intermediateName = "unknown";
	private final List<String> theConsumers = new ArrayList<String>(); //names of steps, not intermediates
	private final HashMap<String, Address> thePipeConnections = new HashMap<String, Address>(); //pipes to ports outside the scope, with the address they arrive at
	
	private final StaticXProcContext theStaticContext;
	private final SubpipelineOwner theParent;
	private XProcEventSourcePosition thePosition;
	
	
	public VariableBinding (SubpipelineOwner callerContext, XProcEventSourcePosition pos, StaticXProcContext statctx) {
		super();
		this.theStaticContext = statctx;
		this.theParent = callerContext;
		this.thePosition = pos;
	}
	
	@Override
	public boolean isDeclaredAsStatic() {
		return false;
	}
	
	public XProcEventSourcePosition getPosition() {
		return this.thePosition;
	}
	
	@Override
	public SubpipelineOwner getParent() {
		return this.theParent;
	}
	
	/**
	 * Duplicates are ignored, so the first redirect of a pipe applies, as for a step's input.
	 */
	public void markPipeConnection (PipeBinding pipe, Address reference) {
		this.thePipeConnections.putIfAbsent(pipe.asString(), reference);
	}
	
	public HashMap<String, Address> getPipeConnections() {
		return this.thePipeConnections;
	}
	
	@Override
	public boolean isStep() {
		return false;
	}


	@Override
	public void dump(PrintWriter output, NodeModel model, int level) {
		// Indents two spaces per nesting level.
		for (int c=0; c<level*2;c++) output.print(' ');
		output.println(intermediateName + " [Variable evaluator '" + getName().toString() + "']" + ' ' + this.getBinding().size() + " messages expected.");
		this.getBinding().dump(output, level + 1, model);
		
	}

	/**
	 * When the requester is the variable's own parent, the step name is stored directly as a
	 * consumer. Otherwise the requester gets an incoming box named after the variable's EQName,
	 * and the call repeats one scope out with the requester's display name as the consumer. For
	 * example, with inner scope S2 inside the parent S1, S2 gets the box, then
	 * registerConsumer(S1, S2's name) stores S2's name. A null requester throws, which also
	 * happens if the outer scopes run out before the parent is met.
	 */
	@Override
	public void registerConsumer(SubpipelineOwner requester, String in) {
		if (requester == null)
			throw new RuntimeException("Internal error: Cannot register consumer for variable '" + getName() + "'.");
		
		if (this.theParent == requester) {
			//short cut
			this.theConsumers.add(in);
		}
		else {
			String variableBox = Address.makeToEQName(this.getName());
			requester.addIncoming(variableBox, in, variableBox);
			requester.registerVariableOrOptionConnection(variableBox);
			// A wrapper inside a multi-container step cannot be reached directly, so the container
			// receives the box as well and becomes the consumer in the next outer scope.
			if (requester instanceof NonStepWrapper) {
				//the requester is within a transparent-multi-container step (for.../viewport...)
				MultiContainerStep mcs = ((NonStepWrapper)requester).getParent();
				mcs.addIncoming(variableBox, requester.getDisplayName(), variableBox);
				// The container now waits for one more message: the variable value it forwards to
				// the wrapper.
				mcs.setExpectedMessages(mcs.getExpectedMessages() + 1);
				this.registerConsumer(requester.getOuterScope(), mcs.getDisplayName());
			}
			else {
				//recurse
				this.registerConsumer(requester.getOuterScope(), requester.getDisplayName());
			}
		}
	}

	
	public void setIntermediateName (String name) {
		this.intermediateName = name;
	}
	
	public String getIntermediateName() {
		return this.intermediateName;
	}
	
	/**
	 * Returns the helper modules first and the value producer last. Without a selector, only the
	 * context producers are returned, and that list may be empty.
	 */
	public List<MoPLSimpleStep> convertToMoPL(boolean doLazyEvaluation, XS_Decimal xpathVersion) {
		
		List<MoPLSimpleStep> producers = new LinkedList<MoPLSimpleStep>(); 
		
		Address toContext = new Address(intermediateName, VariableBinding.ContextItemBox);
		// Gives each context module a unique name: intermediateName--context-0, then --context-1,
		// and so on.
		int multipleContextStepIndex = 0; 
		AddressList contextRecipe = null;
		
		//0. make a module for every binding to the 'context item'
		for (Binding binding:getBinding().getBindings()) {
			Address contextAddress = null;
			
			if (binding instanceof InlineBinding) {
				//get the NodeSupplier from the inline-binding
				InlineBinding inlineBinding = (InlineBinding)binding;
				
				// The producer's input count is the number of variables the inline document uses,
				// plus one if a context item supplier exists. For example, two variables and a
				// supplier give three inputs.
				int stepSources = 0;
				if (inlineBinding.getContextItemSupplier() != null) ++stepSources;
				
				DocumentProducer dp = new DocumentProducer(inlineBinding, null, new QName("variable"));
				String moduleName = intermediateName + "--context-" + multipleContextStepIndex++;
				MoPLSimpleStep producer = new MoPLLibraryStep(moduleName, inlineBinding.getDocument().getNumberOfUsedVariables() + stepSources, dp, null, this.theStaticContext, null, false);
				producer.addTarget("result",toContext);//send the document to the variable module
				producers.add(producer);
				
				contextAddress = new Address(moduleName, "result");
			}
			else if (binding instanceof DocumentBinding) {
				//get the NodeSupplier from the document-binding
				DocumentBinding documentBinding = (DocumentBinding)binding;

				// Same counting as for inline bindings, using the variables of the document
				// binding.
				int stepSources = 0;
				if (documentBinding.getContextItemSupplier() != null) ++stepSources;
				
				DocumentLoader dp = new DocumentLoader(documentBinding, null, new QName("variable"));
				String moduleName = intermediateName + "--context-" + multipleContextStepIndex++;
				MoPLSimpleStep producer = new MoPLLibraryStep(moduleName, documentBinding.getNumberOfVariables() + stepSources, dp, null, this.theStaticContext, null, false);
				producer.addTarget("result",toContext);//send the document to the variable module
				producers.add(producer);
				
				contextAddress = new Address(moduleName, "result");
			}			
			else if (binding instanceof PipeBinding) {
				//add a source from the binding directly to the variable module 
				PipeBinding pipeBinding = (PipeBinding)binding;
				// A pipe needs no extra module; its step and port, or the address it is redirected
				// to, are used as the context source directly.
				contextAddress = thePipeConnections.getOrDefault(pipeBinding.asString(), new Address(pipeBinding.getStepName(), pipeBinding.getPortName()));
			}
			
			// Context addresses are collected in binding order: the first creates the list and
			// later ones are appended to it.
			if (contextAddress != null) {
				if (contextRecipe == null) {
					contextRecipe = new AddressList(contextAddress);
				}
				else {
					contextRecipe = contextRecipe.add(contextAddress, false);
				}
			}
			
		}
		
		
		//1. make a thing that evaluates XPath expressions in a V_T/VS_T box
		if (this.hasSelector()) {
			int numSources = this.getSelect().getNumberOfSuppliers();
			
			// Context bindings count as extra inputs only when the expression reads the context
			// item or a collection setting exists.
			if (this.getSelect().dependsOnContextItem() || this.getCollection() != null) numSources += this.getBinding().getDistinctBindingNumber();
			
			
			// Three-valued: false with no collection setting, the setting's static value when
			// known, and null when a separate module computes it at run time.
			Boolean collectionValueStatic = false;
			
			if (this.getCollection() != null) {
				if (this.getCollection().hasStaticValue()) {
					collectionValueStatic = this.getCollection().getStaticValue();
				}
				else {
					//we have a collection-depend parameter. 
					collectionValueStatic = null;
					// The collection module's result arrives as one more input.
					numSources++;
					
					//add a collection-depend variable to the variable.
					ValueProducer cpv = new ValueProducer(VariableBinding.CollectionBox, this.getCollection().getEvaluator(), SequenceType.BOOLEAN_ONE, SequenceType.BOOLEAN_ONE, null, false, null, doLazyEvaluation, xpathVersion);
					// For intermediate name "v1" this module is named "v1-collection". It sends
					// its boolean to the CollectionBox of module "v1".
					MoPLLibraryStep cpvc = new MoPLLibraryStep(intermediateName + VariableBinding.CollectionBox.getLocalPart(), this.getCollection().getEvaluator().getNumberOfSuppliers(), cpv, null, this.theStaticContext, null, false);
					cpvc.addTarget("result", new Address(intermediateName, VariableBinding.CollectionBox));
					producers.add(cpvc);
				}
			}
			
			ValueProducer valueProducer = new ValueProducer(VariableBinding.theVarName, this.getSelect(), null, this.getType(), null, collectionValueStatic, this.getSelect().getStaticContext().getStaticallyKnownNamespaces(), doLazyEvaluation, xpathVersion);
			MoPLLibraryStep vpc = new MoPLLibraryStep(intermediateName, numSources, valueProducer, null, this.theStaticContext, null, false);
			// A recipe is added only when there are two or more context sources; with zero or one,
			// no recipe is set.
			if (contextRecipe != null && contextRecipe.size() > 1) {
				vpc.addRecipe(VariableBinding.ContextItemBox, contextRecipe);
			}

			// Each consumer receives the result in a box named after the variable's EQName, the
			// same box name registerConsumer created on the way out.
			for (String step : this.theConsumers) {
				vpc.addTarget("result", new Address(step, Address.makeToEQName(this.getName())));
			}
			
			producers.add(vpc);
		}

		return producers;
		
	}

	

}
