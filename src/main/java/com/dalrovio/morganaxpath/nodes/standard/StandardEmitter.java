/*
 * Builds a standard node tree, either from calls to startElement, the add methods and endElement,
 * or by walking an existing ModelNode with emit. currentParent marks where new nodes go. Pieces of
 * text are buffered so that consecutive text becomes one TextNode, which is added before the next
 * element, comment, processing instruction, element end or the final getDocument. Attributes and
 * namespaces must follow their startElement, and start and end calls must balance before
 * getDocument.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements a generic standard {@link ModelNodeEmitter} to parse standard XML documents
 *
 */
public class StandardEmitter extends ModelNodeEmitter{

	/**
	 * Created in the constructor and returned by getDocument; it also starts as currentParent.
	 */
	private final DocumentNode document;

	private ParentNode currentParent;

	/**
	 * Holds text not yet turned into a node; emitText empties it.
	 */
	private StringBuilder textBuffer=new StringBuilder();

	/**
	 * Null lists are skipped. Entities and notations go through the document's name check, so a
	 * repeated name keeps the first entry.
	 */
	StandardEmitter(XS_AnyURI theURI, XS_AnyURI rawBaseURI, List<UnparsedEntity> theUnparsedEntities, List<Notation> theNotations){			
		this.document=new DocumentNode(theURI, rawBaseURI);
		this.currentParent=document;

		if(theUnparsedEntities!=null)
			for(UnparsedEntity anEntity : theUnparsedEntities)
				document.addUnparsedEntity(anEntity);


		if (theNotations!=null)
			for (Notation aNotation : theNotations) 
				document.addNotation(aNotation);


	}





	/**
	 * Walks the node recursively in document order. An element's namespaces and attributes are
	 * added before its children, because they attach to currentParent. A document node adds only
	 * its children, so its entities and notations are not copied. A leaf whose value throws
	 * XPathException is skipped.
	 */
	public void emit(ModelNode nodeToEmit){

		switch (nodeToEmit.getNodeKind()) {
		case ELEMENT: case SCHEMA_ELEMENT:
			startElement(nodeToEmit.getNodeName(), nodeToEmit.getBaseURI());

			addNamespaces(nodeToEmit.getNamespaceNodes());
			addAttributes(nodeToEmit.getAttributes());

			for(ModelNode aNode : nodeToEmit.getChildren()) emit(aNode);

			endElement();
			break;

		case DOCUMENT_NODE:

			for(ModelNode aNode : nodeToEmit.getChildren()) emit(aNode);

			break;

		case ATTRIBUTE: case SCHEMA_ATTRIBUTE:
			try {
				addAttribute(nodeToEmit.getNodeName(), nodeToEmit.getXS_StringValue());
			} catch (XPathException e) {}
			break;

		case COMMENT:
			try {
				addComment(nodeToEmit.getXS_StringValue());
			} catch (XPathException e) {}
			break;

		case NAMESPACE:
			try {
				addNamespace(nodeToEmit.getNodeName(), nodeToEmit.getXS_StringValue());
			} catch (XPathException e) {}
			break;

		case PROCESSING_INSTRUCTION:
			try {
				addProcessingInstruction(nodeToEmit.getNodeName(), nodeToEmit.getXS_StringValue());
			} catch (XPathException e) {}
			break;

		case TEXT:
			try {
				addText(nodeToEmit.getXS_StringValue());
			} catch (XPathException e) {}
			break;

		}
	}



	/**
	 * Flushes pending text and then freezes the document's children. If an element is still open,
	 * the flushed text goes to that element.
	 */
	public ModelNode getDocument() {
		emitText();
		document.shrink();
		return document;
	}
	
	
	
	public void startElement (XS_QName nodeName, XS_AnyURI theBaseURI){
		emitText();
		
		ElementNode elem=new ElementNode(nodeName);
		
		if ( currentParent.getBaseURI()!= null &&  !currentParent.getBaseURI().equals(theBaseURI))
			elem.baseURI=theBaseURI;	   
		
		
		currentParent.addChild(elem);		
		
		elem.setParent(currentParent);
		currentParent=elem;
	}

	/**
	 * Freezes the element being closed and steps back to its parent. A call with no open element
	 * leaves the document's null parent as currentParent.
	 */
	public void endElement(){
		emitText();
		currentParent.shrink();
		currentParent=(ParentNode) currentParent.getParent();
	}

    public void addNamespace (XS_QName prefix, XS_String uri){
    	NamespaceNode aNamespace=new NamespaceNode(prefix, uri);
		// Outside an element, such as directly under the document, the namespace node is dropped.
		if (currentParent instanceof ElementNode)
	    	((ElementNode) currentParent).addNamespace(aNamespace);
	}

    /**
     * The xml:base check runs even when addAttribute dropped the attribute as a duplicate name.
     */
    public void addAttribute (XS_QName nodeName, XS_String value){
    	AttributeNode attNode=new AttributeNode(nodeName, value);
		if (currentParent instanceof ElementNode){
			ElementNode current=  (ElementNode) currentParent;
			current.addAttribute(attNode);
			
			
			QName attQName= nodeName.getValue();
			if ("base".equals(attQName.getLocalPart()) && "http://www.w3.org/XML/1998/namespace".equals(attQName.getNamespaceURI())){
				String val=value.getStringValue();
					
				if ( current.baseURI== null || !current.baseURI.getStringValue().endsWith(val) ){
					if (XS_AnyURI.isAbsolute(val)){					
						current.baseURI=XS_AnyURI.makeXS_AnyURI(val);
					}else{
						XS_AnyURI parentBased=StandardReceiver.getCurrentBaseURI(currentParent);
						if (parentBased!=null)	   current.baseURI=parentBased.resolve(val);
					}
				}
								
			}			
		}
    }

	public void addProcessingInstruction(XS_QName nodeName, XS_String value){
		emitText();
		ProcessingInstructionNode aNode= new ProcessingInstructionNode(nodeName, value);
		currentParent.addChild(aNode);			
	}


	public void addComment(XS_String comment){
		emitText();
		CommentNode aNode= new CommentNode(comment);
		currentParent.addChild(aNode);
	}



	public void addText(XS_String text){
		//Just append - the buffered text is emitted before the next non-text node or at the end
		textBuffer.append(text.getStringValue());		
	}

	/**
	 * All text buffered since the last flush becomes one TextNode under currentParent. An empty
	 * buffer adds no node.
	 */
	private void emitText(){
		if (textBuffer.length()!=0){
			TextNode aNode= new TextNode(textBuffer.toString());
			currentParent.addChild(aNode);	
			textBuffer.delete(0, textBuffer.length());
		}
	}
}
