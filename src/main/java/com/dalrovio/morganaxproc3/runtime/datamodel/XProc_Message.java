/*
 * Carries one XProc document as a message chunk. The constructor records whether the document's
 * content type is an XML media type, which requires a non-null document. toString prints binary
 * documents through their string representation and serializes all others, turning failures into
 * text.
 */
package com.dalrovio.morganaxproc3.runtime.datamodel;

import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Implements a MessageChunk class for containing an XProc document. 
 *
 */
public class XProc_Message implements MessageChunk {

	
	private final XProcDocument theDocument;
	private final boolean isXMLMediatype;
	
	public XProc_Message(XProcDocument theDocument) {
		this.theDocument = theDocument;
		// Computed once here; the flag never changes for the life of the chunk.
		this.isXMLMediatype = MediatypeChecker.XML_MediatypeChecker.contains(theDocument.getContentType());
	}

	@Override
	public boolean isTrue() {
		return false;
	}
	
	private static final SerializerOptions options = new SerializerOptions();
	
	public String toString() {
		// Binary documents are never serialized; their string representation is used instead.
		if (theDocument instanceof BinaryDocument)
			return ((BinaryDocument)theDocument).getStringRepresentation(false);
		else
			try {
				return theDocument.getRepresentation().serialize(options);
			} catch (XPathException e) {
				return "Cannot serialize sequence:" + e.getMessage();
			}
	}

	public XProcDocument getDocument() {
		return theDocument;
	}
}
