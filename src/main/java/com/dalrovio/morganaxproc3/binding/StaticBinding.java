package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;

/**
 * A binding that yields one item when evaluated against the run-time context, as opposed to
 * reading a port.
 */
public interface StaticBinding extends Binding {
	/**
	 * @param context A DynamicXProcContext, necessary for retrieving and dynamically evaluating the
	 * 		binding, for example in case of a file or an XPath/VTV expression involving a
	 * 		pipeline variable
	 * @return item The result of the evaluation of the binding
	 * @throws DynamicXProcError When a dynamic XProc exception occurs, for example a document cannot be loaded or
	 * 				a parameter document has the wrong type 
	 */
	public XdmItem evaluate(DynamicXProcContext context) throws DynamicXProcError;
}
