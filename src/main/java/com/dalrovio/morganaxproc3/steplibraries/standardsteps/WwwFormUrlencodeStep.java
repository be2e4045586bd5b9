/*
 * Implements the p:www-form-urlencode step: it serialises the parameters option, a map from atomic
 * keys to sequences of atomic values, into one application/x-www-form-urlencoded string. The
 * string is written as a text/plain document on the result port. Each value in each key's sequence
 * becomes its own name=value pair, and pairs are joined with '&' in the order the map yields its
 * keys.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.xml.namespace.QName;

public class WwwFormUrlencodeStep extends AtomicXProcStep {
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc","www-form-urlencode");
	private static final QName Option_Parameters = new QName("parameters");

	private final StepSignature theSignature = new StepSignature();


	WwwFormUrlencodeStep() {
		theSignature.setType(theStepName);
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Text_Mediatype));
		// The option is a single map typed by the compiler's QNameAnyAtomicMap sequence type,
		// which the cast in run depends on.
		theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, true, XProcCompiler.QNameAnyAtomicMap));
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
				Map paramObject = (Map) getOptionValue(controller, Option_Parameters);
				StringBuilder result = new StringBuilder();
				
				try {
					// Placing '&' before every pair except the first keeps separators only between
					// pairs. An empty map gives the empty string.
					boolean first = true;
					Iterator keys = paramObject.keys().iterator();
					while (keys.hasNext()) {
						XdmItem key = (XdmItem) keys.next();
						String name = key.getStringValue();
						// A key whose value is an empty sequence contributes no pair at all. A key
						// whose value has two items, such as a → ("1","2"), yields "a=1&a=2".
						Iterator values = paramObject.get((XS_AnyAtomicType)key).iterator();
						while (values.hasNext()) {
							// Values are turned into text with toString, while names use
							// getStringValue.
							String value1 = ((XdmItem) values.next()).toString();
							if (first) {
								first = false;
							} else {
								result.append("&"); 
							}
							// URLEncoder encodes as UTF-8 and turns a space into '+', so the name
							// "b c" with value "x&y" becomes "b+c=x%26y".
							result.append(URLEncoder.encode(name, "UTF-8"));
							result.append("=");
							result.append(URLEncoder.encode(value1, "UTF-8"));
						}
					}
					// The serialised string becomes a text/plain document with no extra
					// properties.
					putXProcDocument(controller, "result", TextDocument.makeTextDocument("text/plain", getNodeModel(controller), result.toString(), Map.EmptyMap, null));
				} catch (UnsupportedEncodingException e) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), 
				    		getStepName(controller), getLocator(controller), 
							"UTF-8 in x-www-url-encoding not supported: " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				} catch (XPathException e) {
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), 
				    		getStepName(controller), getLocator(controller), 
							"XPathException: " + e.getMessage(), getDynamicContext(controller).getNodeModel()));
					return;
				}			
			}
		};
	}

}
