package com.dalrovio.morganaxproc3.steplibraries.invisible_xml;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;

import de.bottlecaps.markup.Blitz;
import de.bottlecaps.markup.BlitzException;
import de.bottlecaps.markup.BlitzParseException;
import de.bottlecaps.markup.blitz.Parser;
import de.bottlecaps.markup.blitz.Version;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Connector to iXML using Markup Blitz. Select it with
 * -ixml-connector=com.dalrovio.morganaxproc3.steplibraries.invisible_xml.MarkupBlitzConnector
 */
public class MarkupBlitzConnector implements InvisibleXMLConnector {

	/**
	 * Compiles the grammar (the ixml grammar itself if there is none), parses the source and builds
	 * the serialized result with the node model. The parameters are not used.
	 */
	@Override
	public ModelNode parse(String grammar, String source, Map parameters, NodeModel model,
			boolean failOnError) throws InvisibleXMLException {
		Parser parser;
		try {
			parser = Blitz.generate(grammar == null ? Blitz.ixmlGrammar() : grammar);
		} catch (BlitzException e) {
			throw new InvisibleXMLException(InvisibleXMLException.Invalid_Grammar_Exception, e.getMessage());
		}
		
		// Without FAIL_ON_ERROR Markup Blitz returns the failure document with ixml:state="failed".
		String xml;
		try {
			if (failOnError) {
				xml = parser.parse(source, Blitz.Option.FAIL_ON_ERROR);
			} else {
				xml = parser.parse(source);
			}
		} catch (BlitzParseException e) {
			throw new InvisibleXMLException(InvisibleXMLException.Source_Document_Is_Unparsable, e.getMessage());
		} catch (BlitzException e) {
			throw new InvisibleXMLException(InvisibleXMLException.Other_Exception, e.getMessage());
		}
		
		try {
			return model.build(null, new InputSource(new StringReader(xml)), null, null, null, false, Map.EmptyMap);
		} catch (SAXException | IOException e) {
			throw new InvisibleXMLException(InvisibleXMLException.Other_Exception, e.getMessage());
		}
	}

	@Override
	public String getConnectorInfo() {
		return "Using Markup Blitz " + Version.VALUE + " for p:invisible-xml";
	}

}
