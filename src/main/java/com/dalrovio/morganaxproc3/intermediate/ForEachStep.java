/*
 * Compiles an XProc p:for-each into a MoPL loop step. The constructor fixes the step type and adds
 * an anonymous primary input port, while the inner "current" port is what the subpipeline sees as
 * its primary input. checkExtentionAttributes reads an optional threads extension attribute into
 * numberOfThreads, and convertToMoPL later hands that count to the MoPLLoopStep. The attribute
 * therefore only takes effect if it is checked before conversion. The loop step then collects this
 * step's incomings, outgoings, targets, output assertions and converted subpipeline.
 */
package com.dalrovio.morganaxproc3.intermediate;

import com.dalrovio.mopl.addresses.AddressMap;
import com.dalrovio.mopl.steps.MoPLLoopStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.SubpipelineOwner;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcAttributeEvent;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.runtime.StaticXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class ForEachStep
	extends CompoundStep
	{

	/**
	 * Extension attribute in the MorganaXProc namespace that requests a thread count for the loop.
	 */
	public static final QName theThreadsAttribute = new QName("http://www.xml-project.com/morganaxproc", "threads");

	private static final QName theStepType = new QName("http://www.w3.org/ns/xproc", "for-each", "p");

	/**
	 * Outer primary input of the loop, added to the signature in the constructor; its name starts
	 * with "!" so it is never a user-visible port name.
	 */
	public final PortDeclaration theInputPort = new PortDeclaration("!anonymous-in",true,true,MediatypeChecker.Any_Mediatype);

	/**
	 * Port offered to the subpipeline as its primary input; it is returned by
	 * getInnerPrimaryInputPort and named by getInnerPortNames.
	 */
	private final PortDeclaration theCurrentInputPort = new PortDeclaration("current",false,true,MediatypeChecker.Any_Mediatype);

	/**
	 * Stays 0 unless a valid threads attribute is accepted; the value is passed unchanged to the
	 * MoPLLoopStep constructor.
	 */
	private int numberOfThreads = 0;

	public ForEachStep(
			SubpipelineOwner parent,
			CommonAttributes commonAttributes,
			String structuralName,
			XProcEventSourcePosition sourcePosition,
			StaticXProcContext staticContext,
			XProcConfiguration thePipelineConfiguration)
		{
		super(parent, commonAttributes, structuralName, sourcePosition, staticContext, thePipelineConfiguration);
		getSignature().setType(theStepType);
		getSignature().addInputPort(theInputPort);
		}

	@Override
	public String[] getInnerPortNames()
		{
		// The single inner port name must match the name of theCurrentInputPort.
		return new String[]{"current"};
		}


	@Override
	public void checkExtentionAttributes(CompilationContext compilationContext)
		{
		// Without the attribute nothing is checked and numberOfThreads keeps its default of 0.
		XProcAttributeEvent tattribute = getCommonAttributes().getExtentionAttribute(theThreadsAttribute);

		if (tattribute == null)
			return;

		// Declared outside the inner try so the NumberFormatException handler can quote the
		// offending text in its message.
		Object threadsstring = null;

		try{
			XdmSequence tvalue = getCommonAttributes().evaluateStaticAttribute(tattribute,compilationContext);
			// An empty sequence or a sequence of several items is rejected with XS0077 before any
			// parsing.
			if (tvalue.size() != 1)
				{
				compilationContext.markError(StaticError.ErrorCode.XS0077, tattribute.getSourcePosition(), "Value of attribute '"+theThreadsAttribute.toString()+"' must be an xs:non-negative integer, but is '" + tvalue.toString() + "'");
				return;
				}
			threadsstring = tvalue.first().getStringValue();
			try{
				// For example, "4" parses to 4 and is stored unless the edition is "se" or threads
				// are disabled; "-1" gives XS0077; "four" or "4.0" throw NumberFormatException and
				// also give XS0077.
				int numberofthreads = Integer.parseInt((String)threadsstring);
				if (numberofthreads < 0)
					compilationContext.markError(StaticError.ErrorCode.XS0077, tattribute.getSourcePosition(), "Value of attribute '"+theThreadsAttribute.toString()+"' must be an non-negative integer, but is '" + threadsstring + "'");
				else if ("se".equals(compilationContext.getConfiguration().getEdition()))
					compilationContext.getConfiguration().getErrorStream().println("Feature '"+theThreadsAttribute.toString()+"' is ignored in this edition.");
				else if (!compilationContext.getConfiguration().noThreads())
					this.numberOfThreads = numberofthreads;
				}
			catch (NumberFormatException exc)
				{
				// A non-numeric value is reported with the same error code as a negative one.
				compilationContext.markError(StaticError.ErrorCode.XS0077, tattribute.getSourcePosition(), "Value of attribute '"+theThreadsAttribute.toString()+"' must be an non-negative integer, but is '" + threadsstring + "'");
				}
			}
		catch (XPathException exc)
			{
			// Failure to evaluate the attribute as a static expression is also reported as XS0077,
			// carrying the exception message.
			compilationContext.markError(StaticError.ErrorCode.XS0077, tattribute.getSourcePosition(), "Unable to evaluate attribute '" + theThreadsAttribute.toString() + "': " + exc.getMessage());
			}
		}

	@Override
	public PortDeclaration getInnerPrimaryInputPort()
		{
		return theCurrentInputPort;
		}

	@Override
	public void addIncoming(String toPort,String fromStep,String fromPort)
		{
		// Delegates unchanged to the superclass.
		super.addIncoming(toPort,fromStep, fromPort);
		}

	@Override
	public List<MoPLSimpleStep> convertToMoPL(CompilationContext compilationContext, MoPLPipeline pipeline)
		{
		List<MoPLSimpleStep> result = new ArrayList<MoPLSimpleStep>();

		// The deconstruction and common-attribute steps come before the loop step in the returned
		// list.
		result.addAll(deconstruct(compilationContext.getConfiguration(),compilationContext.getXPathVersion()));
		result.addAll(makeCommonAttributeExpression(compilationContext));

		AddressMap incomings = getIncomings();


		// The expected message count adds the messages of the common attributes to this step's
		// own.
		MoPLLoopStep splitfab = new MoPLLoopStep(
				getName()
				,getExpectedMessages() + getNumberOfCommonAttributesMessages()
				, false
				, this.numberOfThreads
				, getStaticContext()
				, getStartupHooks()
				);


		// Startup hook steps are built against the loop step and returned alongside it.
		result.addAll(makeStartupHooks(splitfab, this));

		deconstructOutput(splitfab,this,getRetargetMap(),compilationContext.getXPathVersion());

		splitfab.addIncoming(incomings);

		splitfab.addOutgoing(this.getOutgoings());

		splitfab.addTarget(this.getTargets());

		this.addRecipe(splitfab);

		// One box assertion is built for each declared output port, using dynamic errors XD0007
		// and XD0042 and the configured node model.
		List asserts = new LinkedList();

		for (String nm : this.getSignature().getOutputPortNames())
			{
			PortDeclaration pd = this.getSignature().getOutputPort(nm);

			asserts.add(
					CompilationContext.makeBoxAssertion(
							this.getSignature().getType(),
							pd,
							XProcRuntimeException.DynamicErrors.XD0007,
							XProcRuntimeException.DynamicErrors.XD0042,
							compilationContext.getConfiguration().getNodeModel(),
							false
							)
					);

			}
		splitfab.addOutputAssertions(asserts);

		// The subpipeline is converted into the loop step only after the loop step has been
		// registered as this step's recipe and given its connections.
		getSubpipeline().convertToMoPL(splitfab, compilationContext, pipeline);

		result.add(splitfab);

		return result;
		}


	}
