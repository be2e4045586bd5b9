/*
 * Wraps one result message and a result-wide serialization map, and turns its chunks into
 * documents or serialized output. getDocuments returns the document of each chunk, while serialize
 * maps each chunk in order to a SerializedResult. An exception chunk becomes alert text, a binary
 * document is kept whole, and any other document is serialized with its own serialization
 * properties merged into the result-wide map. The inner SerializedResult holds either a binary
 * document or a text with its properties and encoding, and its getters branch on which of the two
 * is set.
 */
package com.dalrovio.morganaxproc3;

import com.google.common.io.Files;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.Serialization;
import com.dalrovio.morganaxproc3.runtime.datamodel.XProc_Message;
import com.dalrovio.morganaxquery.XPathException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class XProcResult {

	private final MoPLMessage theMessage;
	private final Map theSerializationMap;

	/**
	 * An empty result has no message and an empty serialization map, so counting gives 0 and
	 * serialization gives an empty list.
	 */
	XProcResult() {
		theMessage = null;
		theSerializationMap = Map.EmptyMap;
	}

	XProcResult(com.dalrovio.mopl.data.MoPLMessage m, Map serialization_properties) {
		theMessage = m;
		theSerializationMap = serialization_properties;
	}

	public int numberOfDocuments() {
		if (theMessage == null) {
			return 0;
		}
		return theMessage.size();
	}

	public Map getSerializationProperties() {
		return theSerializationMap;
	}
	
	public List<XProcDocument> getDocuments() {
		List<XProcDocument> ret = new ArrayList<>();
		if (theMessage == null) {
			return ret;
		}
		for(MessageChunk ch : theMessage) {
			ret.add(((XProc_Message)ch).getDocument());
		}
		return ret;
	}
	
	/**
	 * Serializes the results of this pipeline-run.
	 * 
	 * @throws XPathException
	 *             if there is a problem on serialization.
	 */
	List<SerializedResult> serialize(DynamicXProcContext dc) throws XPathException {
		List<SerializedResult> results = new LinkedList<>();
		if (theMessage == null) {
			return results;
		}
		for (MessageChunk chunk : theMessage) {
			// Exception chunks are not documents, so they are reported as alert text with empty
			// properties and UTF-8.
			if(chunk instanceof ExceptionMessage) {
				results.add(new SerializedResult(Map.EmptyMap, 
						"\n  ALERT:\n" + chunk.toString() + "\n", "UTF-8"));
			} else {
				XProcDocument d = ((XProc_Message)chunk).getDocument();
				if(!(d instanceof BinaryDocument)) {
					Map serialization_map = Map.EmptyMap;
					// check for individual serialization properties for document:
					XdmSequence serialization_values = d.getProperties().get(XProcCompiler.SerializationKey);
					// use them if they form a map.
					if (!serialization_values.isEmpty() && serialization_values.first() instanceof Map) {
						serialization_map = (Map) serialization_values.first();
					}
					// merge two serialization maps:
					XdmSequence merged_maps = serialization_map.concat(theSerializationMap);
					serialization_map = new Map(merged_maps,
							MAP_merge.MergeStrategy.UseLast);
		
					// supply defaults:
					serialization_map = Serialization.checkSerializationMap(serialization_map, d.getContentType());
					// UTF-8 is used when the checked map has no encoding entry; otherwise the
					// string value of its first encoding item is used.
					String enc = "UTF-8";
					XdmSequence encoding_values = serialization_map.get(Serialization.encoding_key);
					if (!encoding_values.isEmpty()) {
						enc = encoding_values.first().getStringValue();
					}
					results.add(new SerializedResult(d.getProperties(),
							d.getDeoptimizedRepresentation(dc)
							.serialize(Serialization.parseSerializationParameters(serialization_map)), enc));
				} else {
					results.add(new SerializedResult((BinaryDocument)d));
				}
			}
		}
		return results;
	}
	
	/**
	 * Either theBinaryDoc is set and the other three fields are null, or the reverse, depending on
	 * which constructor was used.
	 */
	class SerializedResult {
		private final BinaryDocument theBinaryDoc;
		private final Map theProperties;
		private final String theText;
		private final String theEncoding;
		public SerializedResult(BinaryDocument doc) {
			theBinaryDoc = doc;
			theProperties = null;
			theText = null;
			theEncoding = null;
		}
		public SerializedResult(Map properties, String text, String enc) {
			theBinaryDoc = null;
			theText = text;
			theProperties = properties;
			theEncoding = enc;
		}
		public boolean isBinary() {
			return theBinaryDoc != null;
		}
		
		public Map getProperties() {
			if(theBinaryDoc != null) {
				return theBinaryDoc.getProperties();
			} else {
				return theProperties;
			}
		}
		
		public void copyBinaryTo(File f) throws IOException {
			if(theBinaryDoc != null) {
				Files.copy(theBinaryDoc.getContentAsFile(), f); 
			}
		}
		
		/**
		 * Text results and read failures both give an empty array, so callers cannot tell them
		 * apart by the value.
		 */
		public byte[] getBytes() {
			try {
				if(theBinaryDoc != null) {
					return theBinaryDoc.getContentAsBytes();
				}
			} catch(IOException io) {
				/** fallthrough **/
			}
			return new byte[0];
		}
		
		public String getEncoding() {
			return theEncoding;
		}
		
		/**
		 * For a binary result, a short descriptive line naming the content type is returned in
		 * place of text.
		 */
		public String getText() {
			if(theBinaryDoc != null) {
				return "== Binary document of content-type '" + theBinaryDoc.getContentType() + "'."; 
			} 
			return theText;
		}
	}
}
