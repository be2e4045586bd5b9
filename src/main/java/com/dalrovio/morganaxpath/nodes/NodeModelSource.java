/*
 * Replays a ModelNode tree as SAX events, so the tree can be used wherever a SAXSource is
 * accepted; the object is both the source and its own XMLReader. Callers register a
 * ContentHandler, and optionally DTD or lexical handlers, then call parse(InputSource). That call
 * resets the line counter, reports the document start, walks the tree recursively through
 * feedNodeToHandler and reports the document end. The shared EnhancedLocator tracks the current
 * node and an approximate line number, counted from line breaks in text, processing-instruction
 * and comment content.
 */
package com.dalrovio.morganaxpath.nodes;

import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.serializer.SerializationHandler;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Whatever InputSource is passed to parse is ignored; events always come from the node given to
 * the constructor.
 */
public class NodeModelSource extends SAXSource implements XMLReader {

	/**
	 * Property name accepted by setProperty to install a separate LexicalHandler for comment
	 * events.
	 */
	public static final String LexicalHandlerFeature = "http://xml.org/sax/properties/lexical-handler";

	private final ModelNode theRoot;
	private ContentHandler theContentHandler=null;
	private LexicalHandler theLexicalHandler=null;
	private DTDHandler theDTDHandler=null;
	private final EnhancedLocator theLocator = new EnhancedLocator();
	
	/**
	 * Starts at 1, resets on each parse and grows by the newlines found in text, PI and comment
	 * content.
	 */
	int lineCounter=1;
	
	
	
	public NodeModelSource (ModelNode n)
	{
		theRoot = n;
		
		// Without a base URI, neither the source nor the locator gets a system id.
		XS_AnyURI u = theRoot.getBaseURI();
		
		if(u!=null) {
		   setSystemId(u.getStringValue());
		   theLocator.setSystemId(u.getStringValue());
		   
		   theLocator.setLineNumber(lineCounter);

		}

	}
	
	
	
	public EnhancedLocator getLocator() {
		return theLocator;
	}
	
	

	public ModelNode getNode() {
		return theRoot;
	}
	

/******************************************************************************
 * SAXSource interface
 ******************************************************************************/

	public XMLReader getXMLReader() {
		// The source is its own reader, so parse on the returned reader walks theRoot.
		return this;
	}

	public InputSource getInputSource() {
		// A fresh empty input source; its content is never read because parse ignores its
		// argument.
		return new XdmInputSource();
	}

	
/****************************************************************************** 
 * XMLReader interface 
 ******************************************************************************/
	
	public ContentHandler getContentHandler() {
		return theContentHandler;
	}

	public DTDHandler getDTDHandler() {
		return theDTDHandler;
	}

	public EntityResolver getEntityResolver() {
		return null;
	}

	public ErrorHandler getErrorHandler() {
		return null;
	}

	public boolean getFeature(String name)
			throws SAXNotRecognizedException, SAXNotSupportedException {

		// Only the two namespace features report true; any other name, including null, throws.
		if ("http://xml.org/sax/features/namespace-prefixes".equals(name) ||
			"http://xml.org/sax/features/namespaces".equals(name)) {
			return true;
		} else {
			throw new SAXNotSupportedException(
					"Feature '" + name + "' is not supported by XdmSource");
		}
	}

	public Object getProperty(String name)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		return null;
	}

	/**
	 * setContentHandler must have been called first, since the handler is used with no null check.
	 */
	public void parse(InputSource arg0) throws IOException, SAXException {
		lineCounter=1;
		theLocator.setLineNumber(lineCounter);
		theContentHandler.setDocumentLocator(theLocator);
		theContentHandler.startDocument();
		feedNodeToHandler(theRoot);
		theContentHandler.endDocument();
	}

	public void parse(String arg0) throws IOException, SAXException {
		throw new SAXException("Calling parse(uri) is not supported by XdmSource");
	}

	/**
	 * A handler that also implements LexicalHandler receives comments too; a plain handler leaves
	 * any earlier lexical handler in place.
	 */
	public void setContentHandler(ContentHandler arg0) {
		theContentHandler = arg0;
		if (arg0 instanceof LexicalHandler){
			theLexicalHandler = (LexicalHandler)arg0;
		}
	}

	public void setDTDHandler(DTDHandler arg0) {
		theDTDHandler = arg0;
	}

	public void setEntityResolver(EntityResolver resolver){}
	
	public void setErrorHandler(ErrorHandler arg0){}

	public void setFeature(String arg0, boolean arg1)
			throws SAXNotRecognizedException, SAXNotSupportedException {}

	public void setProperty(String name, Object value)
			throws SAXNotRecognizedException, SAXNotSupportedException {
		// A value that is not a LexicalHandler fails with ClassCastException.
		if (LexicalHandlerFeature.equals(name)) {
			theLexicalHandler=(LexicalHandler)value;
		} else {
			throw new SAXNotRecognizedException("XdmSource doesn't support " + name);						
		}
	}

/******************************************************************************
 * Private stuff
 ******************************************************************************/
	
	private void feedNodeToHandler(ModelNode n) throws SAXException
	{
		ModelNode.NodeKinds nodeKind = n.getNodeKind();
			
		theLocator.setNode(n);  // set the current node for diagnostic messages

		try {
		switch (nodeKind) {
		case DOCUMENT_NODE:
			if (theDTDHandler!=null) {
				// Unparsed entity declarations are reported before any child content, and only
				// when a DTD handler is set; each item is cast to UnparsedEntity.
				for(XdmItem entity: n.getUnparsedEntities()) {
					theDTDHandler.unparsedEntityDecl(
							((UnparsedEntity)entity).getName()
							, ((UnparsedEntity)entity).getPublicId()
							, ((UnparsedEntity)entity).getSystemId()
							, ((UnparsedEntity)entity).getNotationName());
				}
			}
			for(XdmItem child: n.getAxis(ModelNode.NodeAxis.CHILD)){
				feedNodeToHandler((ModelNode)child);
			}
		        
			break;
		case ELEMENT:

			// An element with no parent is treated as standalone, so an empty default namespace on
			// it is not reported.
			boolean isNoNSDoc = n.getAxis(ModelNode.NodeAxis.PARENT).isEmpty(); 
			
			// Started prefixes are recorded so the same mappings are ended after endElement,
			// keeping the SAX pairs nested.
			List<String> prefixes = new ArrayList<String>();
			for(ModelNode ns: n.getNamespaceNodes()) {
				if(ns.getStringValue().equals("xmlns=\"\"")) {
					// For the matched text xmlns="", substring(6) leaves the two quote characters
					// and the next cut leaves an empty string.
					String u = ns.getStringValue().substring(6);
							u=u.substring(0,u.length()-2);
					if (isNoNSDoc && u.length()==0) {
						// an empty default namespace needs no mapping on a parentless element
					} else {
						theContentHandler.startPrefixMapping("", u);
						prefixes.add("");
					}
				}
				else {
				// Other namespace nodes map their local name, the prefix, to their string value,
				// the URI.
				String u = ns.getStringValue();
				String p = ns.getNodeName().getValue().getLocalPart();
					theContentHandler.startPrefixMapping(p , u);
					prefixes.add(ns.getNodeName().getValue().getLocalPart());
				}
			}
			QName qName = n.getNodeName().getValue();
			String URI = getNamespaceURI(qName);
			String prefixedName=getPrefixedName(qName); 
			XdmSequence attributes = n.getAxis(ModelNode.NodeAxis.ATTRIBUTE);
			// Children are fed between startElement and endElement, so the recursion keeps
			// document order.
			theContentHandler.startElement(URI, qName.getLocalPart(), prefixedName, makeAttributes(attributes));
			for(XdmItem child: n.getAxis(ModelNode.NodeAxis.CHILD)){
				feedNodeToHandler((ModelNode)child);
			}
			theContentHandler.endElement(URI, qName.getLocalPart(), prefixedName);
			for(String p: prefixes){
				theContentHandler.endPrefixMapping(p);
			}
			break;
		case TEXT:
			String text = n.getStringValue();
			// Only text, PI and comment content move the line counter; element boundaries add no
			// lines.
			lineCounter+=countLineBreaks(text);
			theLocator.setLineNumber(lineCounter);
			char [] textChars = text.toCharArray();
			theContentHandler.characters(textChars, 0, textChars.length);

			break;
		case PROCESSING_INSTRUCTION:
			text = n.getStringValue();
			lineCounter+=countLineBreaks(text);
			theLocator.setLineNumber(lineCounter);
			// The PI target is the local part of the node name; the data is its string value.
			theContentHandler.processingInstruction(n.getNodeName().getValue().getLocalPart(), text);
			break;
		case COMMENT:
			text = n.getStringValue();
			lineCounter+=countLineBreaks(text);
			theLocator.setLineNumber(lineCounter);
			char[] ctext=text.toCharArray();
			// A registered lexical handler takes comments; otherwise a SerializationHandler gets
			// them directly, and any other handler never sees them.
			if(theLexicalHandler!=null){
				theLexicalHandler.comment(ctext, 0, ctext.length);
			} else {
				if (theContentHandler instanceof SerializationHandler) {
					((SerializationHandler)theContentHandler).comment(ctext, 0, ctext.length);
				}
			}
			break;
		// Attribute and other kinds reached here produce no events; attributes are emitted through
		// makeAttributes.
		default:
			break;
		}
		} catch (XPathException e) {
			// XPath errors from node access are wrapped so callers see only SAXException.
			throw new SAXException(e);
		}
	}
	
	
	
	/**
	 * Counts only '\n': for "a\nb\n" it returns 2, and a lone '\r' counts as none.
	 */
	private int countLineBreaks(String text) {
		int i=0;
		for(int j=text.indexOf("\n");j!=-1;j=text.indexOf("\n",j+1)) {
			i++;
		}
		return i;
	}
	
	private String getNamespaceURI(QName q) {
		
		// A null namespace URI becomes the empty string SAX uses for no namespace.
		return q.getNamespaceURI()==null ? "":q.getNamespaceURI();
		
	}
	
	
	private String getPrefixedName(QName q) {
		String prefix = q.getPrefix();
		String localpart = q.getLocalPart();
		// Prefix "h" with local part "p" gives "h:p"; a null or empty prefix gives just "p".
		return (prefix==null||prefix.equals("")) ? localpart:prefix+":"+localpart;
		
	}

	
	/**
	 * Builds the SAX attribute list in the order of the attribute sequence; each item must be a
	 * ModelNode.
	 */
	private AttributesImpl makeAttributes(XdmSequence attrs)
	{
		AttributesImpl answer = new AttributesImpl();
		for(XdmItem attr: attrs){
			QName name = ((ModelNode)attr).getNodeName().getValue();
			String URI = getNamespaceURI(name);
			String prefixedName =getPrefixedName(name); 
			// Every attribute is reported with type CDATA, whatever its declaration.
			answer.addAttribute(URI, name.getLocalPart(), prefixedName, "CDATA", ((ModelNode)attr).getStringValue());			
		}
		return answer;
	}
	
}
