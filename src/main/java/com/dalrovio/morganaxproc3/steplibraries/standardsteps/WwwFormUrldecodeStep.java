/*
 * Implements the p:www-form-urldecode step: the value option, a string in
 * application/x-www-form-urlencoded form, is turned into a map from decoded names to decoded
 * values, which becomes a JSON document on the result port. The string is split on '&', each part
 * is split at its first '=', and both halves are decoded as UTF-8. Malformed escapes are reported
 * as XC0037.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.xml.namespace.QName;

public class WwwFormUrldecodeStep extends AtomicXProcStep {
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc","www-form-urldecode");
	/**
	 * The constant has a different name, but the option it declares is called "value".
	 */
	private static final QName Value_Parameters = new QName("value");

	private final StepSignature theSignature = new StepSignature();
	
	WwwFormUrldecodeStep() {
		theSignature.setType(theStepName);
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.JSON_Mediatype));
		theSignature.addDynamicOption(new OptionDeclaration(Value_Parameters, true, SequenceType.STRING_ONE));
	
	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
				try {
					// Map.put returns a new map, so each insertion reassigns result. An empty
					// value string therefore yields an empty JSON map.
					Map result = Map.EmptyMap;
				
					String parameters = getOptionValue(controller, Value_Parameters).getStringValue();
					
					if (parameters.length() != 0) {
						// Splitting happens before decoding, so an encoded %26 does not split a
						// pair. Example: "x=a+b%26c" gives x → "a b&c". Empty parts, as in
						// "a=1&&b=2", are skipped by the length check below.
						String [] nvPairs = parameters.split("\\&");
		
						for (String nvPair : nvPairs) {
							if (nvPair.length() != 0) {
								String name, value = "";
								// Only the first '=' separates name from value. "k=a=b" gives k →
								// "a=b", and both "b" and "c=" give an empty value.
								int pos = nvPair.indexOf("=");
								if (pos != -1) {
									name = nvPair.substring(0, pos);
									if (pos != nvPair.length() - 1) {
										value = nvPair.substring(pos + 1);
									}
								} else {
									name = nvPair;
								}
								XS_String name1 = new XS_String(URLDecoder.decode(name, "UTF-8"));
								// URLDecoder turns '+' into a space and decodes %XX escapes as
								// UTF-8. A bad escape such as "%G1" or a trailing "%" throws
								// IllegalArgumentException, which is caught below.
								XS_String value1 = new XS_String(URLDecoder.decode(value, "UTF-8"));
								// A repeated name does not replace the earlier entry. The new
								// value is added to it with concat, so for "a=1&a=2" neither value
								// is lost.
								if (result.contains(name1)) {
									result = (Map) result.put(name1, result.get(name1).concat(value1));
								} else {
									result = (Map) result.put(name1, value1);
								}
							}
						}
					}
					putXProcDocument(controller, "result", JSONDocument.makeJSONDocument("application/json", getNodeModel(controller), Map.EmptyMap, result));
				} catch (XPathException e) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), 
				    		getStepName(controller), getLocator(controller), 
							"XPathException: " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0037, theSignature.getType(),
						    getStepName(controller), getLocator(controller), 
							"Not a properly x-www-form-urlencoded value: " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				} 
			}
		};
	}

}
