/*
 * Copies a tree, depth first, into a new document from the same node model under a new base URI,
 * carrying over the unparsed entities and notations. Document nodes only pass down to their
 * children. Elements are written with namespaces, attributes, children and end tag, but started
 * with a null base URI instead of their own. A text, comment or processing instruction whose
 * string value cannot be read is left out.
 */
package com.dalrovio.morganaxproc3.xpath;

import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Copies a document tree into a new document with the given base URI,
 * keeping its unparsed entities and notations.
 */
public class Rebaser {
	private final ModelNode theOrgDoc;
	private final ModelNodeEmitter theEmitter;
	
	
	public Rebaser(ModelNode pOrgDoc, XS_AnyURI pAnyURI) {
		super();
		theOrgDoc = pOrgDoc;
        // The emitter is built once in the constructor, so every call to rebase writes into this
        // same emitter.
        theEmitter = theOrgDoc.getNodeModel().newEmitter(pAnyURI, (UnparsedEntity.makeList(pOrgDoc.getUnparsedEntities())), Notation.makeList(pOrgDoc.getNotations()));
	}
	
	public ModelNode rebase() {
		this.emit(theOrgDoc);
		return theEmitter.getDocument();
	}

	private void emit(ModelNode pOrgDoc) {
		ModelNode.NodeKinds nodekind = pOrgDoc.getNodeKind();
		switch (nodekind) {
		  case DOCUMENT_NODE : {
			  for (ModelNode itItem : pOrgDoc.getChildren()) {
				  emit(itItem);
			  }
			  break;
		  }
		  case ELEMENT:
		  case SCHEMA_ELEMENT: {
			  theEmitter.startElement(pOrgDoc.getNodeName(), null);
			  theEmitter.addNamespaces(pOrgDoc.getNamespaceNodes());
			  theEmitter.addAttributes(pOrgDoc.getAttributes());
			  for (ModelNode itItem : pOrgDoc.getChildren()) {
				  emit(itItem);
			  }
			  theEmitter.endElement();
			  break;
		  }
		  case PROCESSING_INSTRUCTION:{
			  try {
				  theEmitter.addProcessingInstruction(pOrgDoc.getNodeName(), pOrgDoc.getXS_StringValue());
			  } catch (XPathException e) {
				  // the node is left out
			  }
			  break;
		  }
		  case COMMENT:{
			  try {
				  theEmitter.addComment(pOrgDoc.getXS_StringValue());
			  } catch (XPathException e) {
				  // the node is left out
			  }
			  break;
		  }
		  case TEXT:{
			  try {
				  theEmitter.addText(pOrgDoc.getXS_StringValue());
			  } catch (XPathException e) {
				  // the node is left out
			  }
			  break;
		  }
		  // Attributes and namespaces are copied together with their element, so such nodes
		  // reaching here on their own, or any other kind, produce no output.
		  default: {
			  //do nothing
		  }
		}
	}
		
}
