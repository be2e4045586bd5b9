/*
 * Base for steps that carry CommonAttributes, turning the @message attribute into MoPL pieces. A
 * literal message is attached directly as a static message, while a compiled message expression
 * becomes an extra library step whose result is routed to this step's Q{}message port.
 * fixCommonVariables, getNumberOfCommonAttributesMessages and makeCommonAttributeExpression all
 * test the same compiled expression. The first two of these names and registers that extra step
 * with the same "<display name>-!message-evaluator" name that the third creates.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.mopl_systemsteps.ValueProducer;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.datamodel.XDM_Message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Abstract superclass for steps carrying common attributes such as a static message.
 * 
 *
 * MoPL ports:
 *     !message-evaluator
 *     result
 *
 * MoPL startup:
 *     0: Static message, if specified
 */
public abstract class ComplexStep extends Step {

	/**
	 * Also supplies the timeout to the superclass constructor, so it must be fully populated
	 * before a step is built.
	 */
	private final CommonAttributes theCommonAttributes ;
/**
 * Shared suffix that ties the consumer registration in fixCommonVariables to the step name built
 * in makeCommonAttributeExpression; changing one without the other breaks the link.
 */
public static final String MessageProducer = "!message-evaluator";
private static final QName Message_Producer_Step = new QName("message-producer-step") ;

	/**
	 * Only exposed through getPipeBinding when the message expression reads the context item.
	 */
	private PipeBinding theDefaultReadablePort = null ;

	ComplexStep(String stepname, CommonAttributes commonAttributes, String structuralName, XProcEventSourcePosition sourcePosition, StaticXProcContext theContext, XProcConfiguration theConfiguration){
		super(stepname, structuralName, sourcePosition, theContext, theConfiguration, commonAttributes.getTimeout()) ;
		
		theCommonAttributes = commonAttributes ;
	}
	
	
	
	public CommonAttributes getCommonAttributes(){
		return theCommonAttributes ;
	}
	
	/**
	 * Returns null unless a compiled message expression exists and depends on the context item; a
	 * literal message never needs the readable port.
	 */
	public PipeBinding getPipeBinding(){
		if(theCommonAttributes.getStaticMessageExpression() != null &&
				theCommonAttributes.getStaticMessageExpression().dependsOnContextItem())
			return theDefaultReadablePort ;
		return null ;
	}
	
	public void checkExtentionAttributes(CompilationContext context){
		// Nothing to check here; common attributes are handled in CommonAttributes.
	}
	
	/**
	 * Reads the enclosing compound step's attributes, not this step's own. It attaches a literal
	 * message to se as a static message named "message" and returns an empty list.
	 */
	public List<MoPLSimpleStep> makeStartupHooks(MoPLSimpleStep se, ComplexStep enclosingCompoundStep){
		List<MoPLSimpleStep> additionalSteps = new ArrayList<MoPLSimpleStep>() ;

		if(enclosingCompoundStep.theCommonAttributes != null){
			if(enclosingCompoundStep.theCommonAttributes.getStaticMessageAttribute() != null){
				se.addStaticMessage(new QName("message"), new MoPLMessage(new XDM_Message(enclosingCompoundStep.theCommonAttributes.getStaticMessageAttribute()))) ;
			}	
		}

		return additionalSteps ;
	}
	
	public void setDefaultReadablePort(PipeBinding defaultPort){
		theDefaultReadablePort = defaultPort ;
	}
	
	/**
	 * Registers the message producer step as a consumer of each variable or option that the
	 * message expression reads, so those values are delivered to it.
	 */
	public void fixCommonVariables(XProcConfiguration theConfiguration, SubpipelineOwner theScope){
		// Static message
		if(theCommonAttributes.getStaticMessageExpression() != null){
			for(VarOrOptionDeclaration decl: theCommonAttributes.getStaticMessageExpression().getValueSuppliers())
				decl.registerConsumer(theScope, new StringBuilder().append(getDisplayName()).append("-").append(MessageProducer).toString()) ;
		}
	}
	
	/**
	 * Returns 1 only for a compiled message expression; a literal message counts as 0 because it
	 * needs no producer step.
	 */
	public int getNumberOfCommonAttributesMessages(){
		if(theCommonAttributes.getStaticMessageExpression() == null){
			return 0 ;
		} else {
			return 1 ;
		}
	}
	
	public List<MoPLSimpleStep> makeCommonAttributeExpression(CompilationContext theContext){
		List<MoPLSimpleStep> additionalSteps = new ArrayList<MoPLSimpleStep>() ;

		if(theCommonAttributes.getStaticMessageExpression() != null){
			// Builds a producer around the compiled message expression, with a single string as
			// both its declared types.
			ValueProducer handler = new ValueProducer(Message_Producer_Step, theCommonAttributes.getStaticMessageExpression(), SequenceType.STRING_ONE, SequenceType.STRING_ONE, null, false, null, true, theContext.getXPathVersion()) ;
			boolean requiresPipe = theCommonAttributes.getStaticMessageExpression().dependsOnContextItem() ;
			// The library step's input count is one per value supplier plus one for the context
			// item when needed, so two variables plus context give 3.
			int numberOfSuppliers = theCommonAttributes.getStaticMessageExpression().getNumberOfSuppliers() ;
			if(requiresPipe)
				numberOfSuppliers++ ;
			MoPLLibraryStep commentstep = new MoPLLibraryStep(new StringBuilder().append(getDisplayName()).append("-").append(MessageProducer).toString(), numberOfSuppliers, handler, null, getStaticContext(), null, false) ;
			// Routes the producer's result to this step's Q{}message port.
			commentstep.addTarget("result", new Address(getDisplayName(), "Q{}message")) ;
			additionalSteps.add(commentstep) ;
		}

		return additionalSteps ;
	}
}
