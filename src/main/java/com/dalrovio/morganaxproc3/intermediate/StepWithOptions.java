/*
 * Keeps a step's option bindings keyed by option name, checks them against the step's declaration,
 * and turns each declared option into MoPL library steps that compute its value. During
 * compilation, addOptionBinding fills the map and reports XS0080 on a duplicate name, and
 * checkRequiredOptionsDeclaration reports XS0018 for required options left unbound. deconstruct
 * walks the declared options in order and builds a ValueProducer step for each option that has a
 * select or default expression, plus steps for its context, a dynamic collection flag and option
 * dependencies, then appends the superclass's steps. fixOptionConnections gives every option
 * binding a pipe or fixes its pipe shortcuts.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.OptionBinding;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.binding.VariableBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StepDeclaration;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ValueEmitter;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ValueProducer;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An XProc step, connects everything together
 */
public abstract class StepWithOptions extends Step
{
	/**
	 * Step type, set once by the constructor.
	 */
	final QName theStepType;
	
	/**
	 * Holds at most one binding per option name, because addOptionBinding refuses duplicates; as a
	 * HashMap it gives getOptionBindings and fixOptionConnections no fixed iteration order.
	 */
	final protected HashMap< QName, OptionBinding > theOptionBindingMap = new HashMap< QName, OptionBinding > ();
	
	protected StepWithOptions(final String aMoPLID, final String aXProcID, final QName aType, final XProcEventSourcePosition aPosition, final StaticXProcContext aContext, final XProcConfiguration aConfig, final long aTimeout )
	{
		super(aMoPLID, aXProcID, aPosition, aContext, aConfig, aTimeout);
		theStepType = aType;
	}
	
	/**
	 * @param aSignature signature
	 * @param aContext context to report some errors
	 */
	public abstract void checkStepSignature(final StepDeclaration aSignature,final  CompilationContext aContext);
	
	public Iterable< OptionBinding > getOptionBindings()
	{
		return theOptionBindingMap.values();
	}
	
	public OptionBinding getOptionBinding(final QName aQName)
	{
		return theOptionBindingMap.get(aQName);
	}
	
	/**
	 * The first binding for a name is kept; a later one with the same name is not stored but
	 * reported as XS0080, worded for p:run-option when isXProcRunOption is true.
	 */
	public void addOptionBinding(final OptionBinding aOptionBinding, final CompilationContext aContext, final XProcEventSourcePosition aPosition, final boolean isXProcRunOption )
	{
		final QName theOptionName = aOptionBinding.getName(); 
		if (theOptionBindingMap.containsKey( aOptionBinding.getName() ))
		{
			if (!isXProcRunOption)
				aContext.markError(StaticError.ErrorCode.XS0080, aPosition, "Option '" + theOptionName.toString() + "' is already bound.");
			else
				aContext.markError(StaticError.ErrorCode.XS0080, aPosition, "p:run-option '" + theOptionName.toString() + "' is already bound.");
		}
		else
		{
			theOptionBindingMap.put(theOptionName,aOptionBinding);
		}
	}
	
	/**
	 * Only the signature's dynamic options are checked; errors are marked rather than thrown, so
	 * every missing required option gets its own XS0018.
	 */
	public void checkRequiredOptionsDeclaration(final CompilationContext aContext, final XProcEventSourcePosition aPosition)
	{
		for ( OptionDeclaration theOptionDeclaration : this.getSignature().getDeclaredDynamicOptions())
		{
			if (theOptionDeclaration.isRequired() && !theOptionBindingMap.containsKey(theOptionDeclaration.getName()))
				aContext.markError(StaticError.ErrorCode.XS0018, aPosition, "Required option '" + theOptionDeclaration.getName().toString() + "' is not bound.");
		}
	}
	
	/**
	 * Returns this step's option producer steps, each preceded by its helper steps, followed by
	 * the steps from super.deconstruct, and raises the expected message count by the number of
	 * producer steps.
	 */
	public List<MoPLSimpleStep> deconstruct(final XProcConfiguration aConfig, final XS_Decimal aXPathVersion)
	{
		final List< MoPLSimpleStep > theResult = new ArrayList< MoPLSimpleStep >();
		int theNumberOfSteps = 0;
		
		// theStepLookup maps option names to their producer steps; theDeclaredOptions holds every
		// option already visited, even ones that made no step, so a default expression can tell
		// earlier options from later ones.
		HashMap< QName, MoPLLibraryStep > theStepLookup = new HashMap< QName, MoPLLibraryStep >();
		Set< QName > theDeclaredOptions  = new HashSet< QName >();
		
		for ( OptionDeclaration theOptionDeclaration : this.getSignature().getDeclaredDynamicOptionsInOrder())
		{
			final OptionBinding theBinding = theOptionBindingMap.get(theOptionDeclaration.getName());
			final String theStepName = CompilationContext.makeMoPLStepName(this.getDisplayName(),theOptionDeclaration.getName() );
			
			XPathEngine.XPathSelectorCapsule theSelectExpression = null;
			SequenceType theDeclaredType = null;
			
			// Q: Do I need to add context variables??
			BindingSequence theContextBinding = null;
			int theNumberOfExpectedBindings = 0;
			
			
			// An unbound option uses its declared default and type, with no context and zero
			// expected bindings; a bound one uses the binding's select, type and context, and
			// waits for this step's number of depends.
			if (theBinding == null)
			{
				theSelectExpression = theOptionDeclaration.getDefaultValue();
				theDeclaredType     = theOptionDeclaration.getType();
			}
			else
			{
				theSelectExpression = theBinding.getSelect();
				theDeclaredType     = theBinding.getType();
				
				// Now, add the binding stuff
				theContextBinding	= theBinding.getBinding();
				theNumberOfExpectedBindings = this.getNumberOfDepends();
			}
			
			// An option with neither binding select nor default makes no step, yet is still
			// recorded in theDeclaredOptions below.
			if (theSelectExpression != null)
			{	
				// deconstruct binding: we're lazy now, so just enable laziness to always keep it without checking.
				int theContextCount = 0;
				// index used to name the deconstructed context binding steps
				int theContextIndex = 0;
				
				final Address theContextAddress = new Address(theStepName,"-context");
				
				if (theContextBinding !=null)
				{
					for (Binding theInputBinding : theContextBinding.getBindings())
					{
						// A pipe binding counts as one supplier without making steps when the
						// expression reads the context item; any other binding is deconstructed
						// and each resulting step counts. Example: one such pipe plus a binding
						// that yields three steps gives theContextCount 4.
						if (theInputBinding instanceof PipeBinding && theSelectExpression.dependsOnContextItem())
						{
							theContextCount++;
							continue;
						}
						
						final List< MoPLSimpleStep > theSteps = this.deconstructBinding(theInputBinding, this.getSignature().getType(), this.getStaticContext(), null, theStepName + "--context-"+theContextIndex,theContextAddress , true , //signals the action of this step: the actual XPath
								theNumberOfExpectedBindings, aXPathVersion);
						// Raised only for deconstructed bindings, so the context step names run
						// --context-0, --context-1 without gaps.
						theContextIndex++;
					
						for ( MoPLSimpleStep theStep : theSteps )
						{
							theContextCount++;
							theResult.add(theStep);
						}
					}
				}
						
				// Other parameters
				int theNumberOfValueSuppliers = theSelectExpression.getNumberOfSuppliers() + theContextCount;
				
				// Weird construction to get a [Boolean,...] -> Boolean constructor done correctly.
				Boolean theNonDynamicCollection = Boolean.valueOf(false);
				// The collection flag stays false without a collection setting, takes a static
				// value as is, and becomes null for a dynamic one, which adds one supplier and a
				// producer step sending its boolean to this option's CollectionBox address.
				if ( theBinding != null && theBinding.getCollection() != null)
				{
					if ( theBinding.getCollection().hasStaticValue())
						theNonDynamicCollection = theBinding.getCollection().getStaticValue();
					else
					{
						theNonDynamicCollection = null;
						theNumberOfValueSuppliers++;
						
						// Add the step
						final ValueProducer theProducer = new ValueProducer( VariableBinding.CollectionBox, theBinding.getCollection().getEvaluator(),SequenceType.BOOLEAN_ONE,SequenceType.BOOLEAN_ONE, null, false,null,aConfig.doLazyEvaluation(), aXPathVersion);
						final MoPLLibraryStep theStep = new MoPLLibraryStep(theStepName+VariableBinding.CollectionBox.getLocalPart(), theBinding.getCollection().getEvaluator().getNumberOfSuppliers(), theProducer,null,this.getStaticContext(),null,false);
						theStep.addTarget("result", new Address(theStepName,VariableBinding.CollectionBox));
						theResult.add(theStep);
					}
				}
				
				final ValueProducer theProducer = 
					new ValueProducer( 
							this.getSignature().getType(),
							theSelectExpression, 
							theOptionDeclaration.getType(), 
							theDeclaredType, 
							theOptionDeclaration.getValues(),theNonDynamicCollection, 
							theSelectExpression.getStaticContext().getStaticallyKnownNamespaces(),aConfig.doLazyEvaluation(), aXPathVersion);
				// Inputs expected: select suppliers, context suppliers, an optional collection
				// supplier and the expected bindings. Example: 1 supplier, 2 context, a dynamic
				// collection and 3 depends give 7.
				final MoPLLibraryStep theStep = new MoPLLibraryStep(theStepName,theNumberOfValueSuppliers + theNumberOfExpectedBindings,theProducer,null,this.getStaticContext(),this.getPosition().getURI(),false);
				// The value is delivered to this step under the option's EQName.
				theStep.addTarget("result", new Address(this.getDisplayName() ,Address.makeToEQName(theOptionDeclaration.getName())));
				
				// Do we need to add dependencies on other options?
				for ( VarOrOptionDeclaration theDependency : theSelectExpression.getValueSuppliers())
				{
					// Only default expressions (unbound options) that use another option of this
					// step are wired here; dependencies on later options are not handled in this
					// loop.
					if (theBinding == null && (theDependency instanceof OptionDeclaration))
					{
						final QName theDependentOptionName = ((OptionDeclaration)theDependency).getName();
						if ( theDeclaredOptions.contains(theDependentOptionName))
						{
							final MoPLLibraryStep theFoundStep = theStepLookup.get( theDependentOptionName);
							// An earlier option that made a producer step also sends its result to
							// this option's step, under the dependency's name.
							if (theFoundStep != null)
								theFoundStep.addTarget("result", new Address(theStepName,theDependentOptionName ));
							else
							{
								/**
								 * Tricky case: this is for a mutual dependency which isn't bound.
								 */
								
								XdmSequence theValue = EmptySequence.EmptySequence;
								
								// An earlier option that made no step is fed by a zero-input
								// emitter carrying its bound value, or the empty sequence when
								// there is none.
								final OptionBinding theOptionBinding = this.getOptionBinding(theDependentOptionName);
								if (theOptionBinding != null && theOptionBinding.getValue() != null)
								{
									theValue = theOptionBinding.getValue();
								}
								
								final ValueEmitter theEmitter = new ValueEmitter(theValue);
								final MoPLLibraryStep theDummy = new MoPLLibraryStep(theStepName+"-emitter-"+theDependentOptionName.toString(),0,theEmitter,null,this.getStaticContext(),this.getPosition().getURI(),false);
								theDummy.addTarget("result", new Address(theStepName,theDependentOptionName ));
								
								theResult.add(theDummy);
								
							}	
						}
					}
				}
				
				// Added after its context, collection and emitter steps, and registered so later
				// options' defaults can target it.
				theResult.add(theStep);
				theStepLookup.put(theOptionDeclaration.getName(), theStep);
				theNumberOfSteps++;
			}
			theDeclaredOptions.add(theOptionDeclaration.getName());
		}
		
		// Only producer steps are counted; context, collection and emitter steps are not.
		setExpectedMessages( getExpectedMessages() + theNumberOfSteps );
		theResult.addAll(super.deconstruct(aConfig,aXPathVersion));
		
		return theResult;
	}
	
	/**
	 * One shared PipeBinding is added to each option binding that has no binding yet; the others
	 * keep their bindings and get their pipe shortcuts fixed with the same three ids.
	 */
	public void fixOptionConnections(final String aConnectStepID, final String aStepID, final String aGlobalStepID)
	{
		final PipeBinding theBinding = new PipeBinding(aConnectStepID,aGlobalStepID);
		for ( OptionBinding theOptionBinding : this.theOptionBindingMap.values())
		{
			if (!theOptionBinding.getBinding().hasBinding())
			{
				theOptionBinding.getBinding().addBinding(theBinding);
			}
			else
			{
				theOptionBinding.getBinding().fixPipeShortCuts(aConnectStepID, aStepID, aGlobalStepID);
			}
		}
	}
}
