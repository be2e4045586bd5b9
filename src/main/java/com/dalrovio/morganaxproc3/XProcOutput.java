/*
 * Holds the outcome of one pipeline run: on success a message box of results per port with the
 * step signature, on failure a dynamic error. The constructor used decides which, and
 * `wasSuccessful` tests for the error. `getResults` pairs a port's messages with that port's
 * serialization map from the signature. The error document can be serialized with or without
 * indentation.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

public class XProcOutput {
	private final MessageBox theMessageBox;
	private final DynamicXProcError theError;
	private final StepSignature theSignature;

	XProcOutput(MessageBox box, StepSignature signature){
		theError=null;
		theMessageBox=box;
		theSignature=signature;
	}
	
	XProcOutput(DynamicXProcError error){
		theError=error;
		theMessageBox=null;
		theSignature=null;
	}
	
	public boolean wasSuccessful(){
		return theError==null;
	}

	public DynamicXProcError getError(){
		return theError;
	}

	public QName getErrorCode(){
		if (theError!=null){
			return theError.getErrorCode();
		}
		return null;
	}
	
	
	public boolean hasResult(String portName){
		// A failed run has no message box, so no port has a result.
		if (theMessageBox==null){
			return false;
		}
		return theMessageBox.hasMessageBox(portName);
	}
	
	public XProcResult getResults(String portName){
		if (theMessageBox==null){
			// An empty result is returned for a failed run.
			return new XProcResult();
		}
		
		return new XProcResult(theMessageBox.getMessages(portName), 
				theSignature.getOutputPort(portName).getSerializationMap());
	}
	
	public Iterable<String> getPortNames(){
		return theMessageBox.getBoxNames();
	}
	
	public ModelNode getErrorDocument(){
		if (theError!=null){
			return theError.getErrorDocument();
		} else {
			return null;
		}
	}

	public String getErrorDocumentSerialized(boolean indent){
		if (theError!=null){
			// Only the indent parameter is set; all others keep their defaults.
			Map settings = new Map(new XS_String("indent"), 
					XS_Boolean.makeXS_Boolean(indent));
			try {
				return theError.getErrorDocument().serialize(
						SerializerOptions.parseSerializationParameters(settings));
			} catch (XPathException e) {
				return "Unable to serialize error document: "+e.getMessage();
			}
		}
		// A successful run yields an empty string.
		return "";
	}
}
