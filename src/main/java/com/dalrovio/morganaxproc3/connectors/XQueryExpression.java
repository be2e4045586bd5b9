/*
 * A compiled XQuery. evaluate runs it over source documents with an options map and a dynamic
 * context and returns a boolean; results and error messages are read through separate getters.
 * callFunction invokes a function by QName with argument sequences, and getFunctionDescriptors
 * lists the functions by name and arity.
 */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public interface XQueryExpression {

	/**
	 * The key named validate-sources in the project namespace, for use in an options map.
	 */
	public static final XS_QName SourceValidationKey = new XS_QName("http://www.xml-project.com/morganaxproc", "validate-sources");
	
	List<FunctionDescriptor> getFunctionDescriptors();
	
	public boolean evaluate(List<XProcDocument> theSources, Map theOptions, DynamicXProcContext theContext) throws XProcRuntimeException;

	public XdmSequence callFunction(QName name, List<XdmSequence> parameters, NodeModel theNodeModel) throws XPathException;

	public List<XProcDocument> getResults();

	public String getErrorMessages();
}
