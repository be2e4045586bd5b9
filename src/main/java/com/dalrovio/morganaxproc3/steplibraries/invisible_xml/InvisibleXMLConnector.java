package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;

/**
 * Connector to iXML, used in an iXML library/step.
 * Implementations must be connected to the dynamic context.
 *
 */
public interface InvisibleXMLConnector {

	/**
	 * Uses iXML to parse the source and deliver a model node.
	 * 
	 * @param grammar
	 * 			Grammar to be used for parsing
	 * @param source
	 * 			Source to be parsed
	 * @param parameters
	 * 			Parameters for iXML
	 * @param model
	 * 			Node model for generating the result
	 * @param failOnError
	 * 			Whether to throw an exception in case of parse errors
	 * @return a Morgana Model Node
	 * @throws InvisibleXMLException
	 * 			in case anything goes wrong.
	 */
	public ModelNode parse(String grammar, String source, Map parameters,
				NodeModel model, boolean failOnError) throws InvisibleXMLException; 

	/**
	 * Gets information (id/version) on the attached iXML
	 * 
	 * @return a string with all relevant info
	 */
	public String getConnectorInfo();

	
}
