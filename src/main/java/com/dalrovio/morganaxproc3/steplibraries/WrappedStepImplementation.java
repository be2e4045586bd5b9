/*
 * Adapts an InstallableStepImplementation to the message-passing runtime. The constructor copies
 * the declared input port names, the dynamic option names and the step type from the signature.
 * Each run builds fresh maps from these names, calls execute once, and sends each returned list to
 * its output port. Exceptions are mapped to raised errors by kind.
 */
package com.dalrovio.morganaxproc3.steplibraries;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * <p>This class is the basic wrapper for a step with its implementation stored in Java</p>
 * 
 * <p>It collects the documents of the input ports and the values of the dynamic options, passes them
 * together with the step name and the locator to the {@link InstallableStepImplementation}, and puts
 * the returned documents on the output ports. Exceptions are turned into dynamic errors.</p>
 *
 */

public class WrappedStepImplementation extends AtomicXProcStepImplementation {
	
	/**
	 * Used when an InstallableStepException carries no code, and for every unexpected Throwable.
	 */
	final QName DefaultErrorCode = new QName("http://www.w3.org/ns/xproc-error","XD0030");
	
	final InstallableStepImplementation	theImplementation;
	final Iterable<String>				theInputPortNames;
	final Iterable<QName>				theOptionNames;
	final QName							theStepType;

	public WrappedStepImplementation(final StepSignature signature, final InstallableStepImplementation implementation) {
		theImplementation = implementation;
		// Only ports and options named in the signature reach the implementation; options that are
		// not dynamic are not passed.
		theInputPortNames = signature.getInputPortNames();
		theOptionNames = signature.getDynamicOptionNames();
		theStepType = signature.getType();
	}

	@Override
	public void run(final MessageSupplier controller) throws SuspendExecution {
		final Map<String,List<XProcDocument>> inputPortValues = new HashMap<String, List<XProcDocument>>();
		final Map<QName,XdmSequence> optionValues = new HashMap<QName, XdmSequence>();
		for (final String inputPortName: theInputPortNames) {
			// Every declared port gets an entry, with an empty list when nothing arrived.
			inputPortValues.put(inputPortName, getXProcDocuments(controller,inputPortName));
		}
		for (final QName optionName: theOptionNames)
			optionValues.put(optionName, getOptionValues(controller,optionName));
		try {
			final Map<String,List<XProcDocument>> outputValues = theImplementation.execute(inputPortValues, optionValues, getDynamicContext(controller), getStepName(controller), getLocator(controller));
			// Only the ports present in the returned map receive documents; any declared output
			// port left out of the map gets nothing here.
			for (String outputPortName: outputValues.keySet())
				putXProcDocuments(controller,outputPortName,outputValues.get(outputPortName));
		} catch (DynamicXProcError error) {
			// A DynamicXProcError is raised as it is, keeping its own code, step and locator.
			raiseError(controller,error);
		} catch (InstallableStepException error) {
			QName errorCode = error.getErrorCode();
			if (errorCode == null)
				errorCode = DefaultErrorCode;
			// An error document is passed to the DynamicXProcError constructor together with the
			// node model. Otherwise the message goes through makeError with no static error code
			// and the step type as reference.
			if (error.hasDocument()) {
				raiseError(controller,new DynamicXProcError(
						errorCode,  
						theStepType,
						getStepName(controller),
						getLocator(controller),
						error.getDocument(),
						getDynamicContext(controller).getNodeModel()));
			} else {
				raiseError(controller,DynamicXProcError.makeError(
						errorCode, null,
						theStepType,
						getStepName(controller),
						getLocator(controller),
						error.getMessage(),
						getDynamicContext(controller).getNodeModel()));
			}
		} catch (Throwable error) {
			// The stack trace is written into a byte buffer so it can be added to the error
			// message after the exception's message and class name.
			final ByteArrayOutputStream bs = new ByteArrayOutputStream ();
			final PrintWriter pw = new PrintWriter (bs, true);
			error.printStackTrace(pw);
			pw.flush();
			pw.close();
			raiseError (controller,  
					(DynamicXProcError.makeError(
							DefaultErrorCode, null,
							theStepType, 
							getStepName(controller),
							getLocator(controller), 
							"Exception raised in implementation: " + error.getMessage() + " [" + error.getClass().getName() + "]:\n\t"
							+ bs.toString(),
							getDynamicContext(controller).getNodeModel()))
					);
		}
	}
}
