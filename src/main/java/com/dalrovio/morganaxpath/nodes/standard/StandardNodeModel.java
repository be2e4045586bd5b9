/*
 * Factory for standard in-memory node trees. Receivers take SAX-style events and build nodes from
 * them, and a StandardSender replays existing nodes as events. fromSource and build drive an XSLT
 * transform or a SAX parser into a fresh receiver and return the first node it produced. The make
 * methods create single nodes directly. makeDocument wraps a list of nodes in a new document by
 * replaying each one into a receiver between startDocument and endDocument.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.ModelNodeSender;
import com.dalrovio.morganaxpath.nodes.NodeModel;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class StandardNodeModel implements NodeModel {

	private static final String theName = "StandardNodeModel";

	@Override
	public ModelNodeReceiver newReceiver(XS_AnyURI baseUri,
			boolean mutableDom, Map defaultSchema) {
		// The namespace and in-scope schema sequences default to empty; only the default schema
		// map is passed on.
		return new StandardReceiver(baseUri, mutableDom, EmptySequence.EmptySequence, EmptySequence.EmptySequence, defaultSchema);
	}

	@Override
	public ModelNodeReceiver newReceiver(XS_AnyURI baseUri, boolean mutableDom, XdmSequence nspaces, XdmSequence inscopeSchemas) {
		// Keeps the given namespaces and schemas and uses an empty default schema map.
		return new StandardReceiver(baseUri, mutableDom, nspaces, inscopeSchemas, Map.EmptyMap);
	}
	
	@Override
	public ModelNodeReceiver newReceiver(XS_AnyURI baseUri, boolean mutableDom,
			String[] NamespacePrefixes, boolean includeIgnorableWhitespace) {
		// Uses baseUri as the document URI as well, with no default schema.
		return newReceiver(baseUri, baseUri, mutableDom, NamespacePrefixes, includeIgnorableWhitespace, Map.EmptyMap);
	}

	@Override
	public ModelNodeReceiver newReceiver(XS_AnyURI baseUrl,	XS_AnyURI documentURI, boolean mutableDom, String[] NamespacePrefixes,
			boolean includeIgnorableWhitespace, Map defaultSchema) {
		return new StandardReceiver(baseUrl, documentURI, mutableDom, NamespacePrefixes, includeIgnorableWhitespace, EmptySequence.EmptySequence, EmptySequence.EmptySequence, defaultSchema);
	}





	@Override
	public ModelNodeSender newSender() {
		return new StandardSender();
	}
	
	@Override
	public ModelNodeEmitter newEmitter(XS_AnyURI baseUri,
			List<UnparsedEntity> unparsedEntityDeclarations,
			List<Notation> notationDeclarations) {
		// The same base URI fills both URI arguments of the emitter.
		return new StandardEmitter(baseUri, baseUri, unparsedEntityDeclarations, notationDeclarations);
	}

	@Override
	public String getName() {
		return theName;
	}

	@Override
	public ModelNode fromSource(Source source, XS_AnyURI baseUrl) throws TransformerException {		
		// The receiver is passed to transform as its Result, so the transformer pushes the
		// source's content into it as events.
		final ModelNodeReceiver recower = newReceiver(baseUrl, false, Map.EmptyMap);
		Transformer trans;
		TransformerFactory tf = null;
		try {
		    // Asks for the JDK's internal XSLTC factory by class name through the system class
		    // loader; if that factory cannot be configured, the platform default factory is used
		    // instead.
		    tf = TransformerFactory.newInstance(
		            "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
		            ClassLoader.getSystemClassLoader());
		} catch (TransformerFactoryConfigurationError ex) {
		    tf = TransformerFactory.newInstance();
		}
		trans = tf.newTransformer();
		trans.transform(source, recower);		
		return recower.getResult().get(0);
	}

	/**
	 * Build a node using the builder in the Standard Module.
	 */
	@Override
	public ModelNode build(XMLReader xr, InputSource is,
			EntityResolver er, XS_AnyURI baseUri, XS_AnyURI documentUri,
			boolean stripIgnorable, Map schema) throws SAXParseException,
			SAXException, IOException {
		// No namespace prefixes are preset, and stripIgnorable is forwarded as the receiver's
		// whitespace flag.
		final ModelNodeReceiver recower = 
				newReceiver(baseUri, documentUri, false, new String[]{}, stripIgnorable, schema);
		try {
			XMLReader reader;
			// Only a reader created here gets these features and the entity resolver; a reader
			// supplied by the caller keeps its own settings, though the handlers set below replace
			// its current ones.
			if (xr == null) {
				reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// The namespace-prefixes feature is on so that xmlns attributes and qualified
				// names reach the receiver; external general and parameter entities and the
				// external DTD are not loaded.
				reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
				reader.setFeature("http://xml.org/sax/features/namespaces", true);
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				
				if (er != null) {
					reader.setEntityResolver(er);
				}
			} else {
				reader = xr;
			}
			reader.setContentHandler(recower);
			// DTD events such as notations and unparsed entities are routed only when the receiver
			// is a StandardReceiver.
			if (recower instanceof StandardReceiver) {
				reader.setDTDHandler((StandardReceiver) recower);
			}
			
			// Every callback rethrows, so even a warning aborts the parse with that exception.
			reader.setErrorHandler(new ErrorHandler() {

				@Override
				public void warning(SAXParseException exception)
						throws SAXException {
					throw exception;
				}

				@Override
				public void error(SAXParseException exception)
						throws SAXException {
					throw exception;
				}

				@Override
				public void fatalError(SAXParseException exception)
						throws SAXException {
					throw exception;
				}
				
			});
			
			// Makes the receiver the SAX lexical handler, so comments and CDATA and DTD boundaries
			// reach it too; a reader that does not recognise this property throws here.
			reader.setProperty("http://xml.org/sax/properties/lexical-handler", recower);
			
			reader.parse(is);
			
			List<?> result = recower.getResult();
			// A null or empty result means no node was built, which is reported as null.
			if (result == null || result.size() == 0){
				return null;
			}
			return (ModelNode) result.get(0);
		} catch (IOException e) {
			throw new SAXException(e);
		} catch (TransformerException e) {
			throw new SAXException(e);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} 
	}

	@Override
	public ModelNode makeElement(QName name, String[][] namespaces,
			ModelNode parent, Class<? extends XS_AnyType> schemaType) {
		// Only the parent link is recorded; the element is not placed among the parent's children,
		// which is what addChild does. Each namespaces row is {prefix, URI}, and a null prefix
		// gives a NamespaceNode with a null prefix name.
		ElementNode result = new ElementNode( new XS_QName(name));
		result.setParent((StandardNode)parent);
		if (namespaces != null){
			for (int i=0;i<namespaces.length;i++){
				XS_QName prefix = null;
				if (namespaces[i][0] != null){
					prefix = new XS_QName(new QName(namespaces[i][0]));
				}
				result.addNamespace(new NamespaceNode(prefix, new XS_String(namespaces[i][1])));
			}
		}
		return result;		
	}

	@Override
	public ModelNode addChild(ModelNode root, ModelNode modelNode) {
		// An attribute under an element goes into its attribute list; any other node, including an
		// attribute under a non-element parent, is appended as a child. If root is not a
		// ParentNode, nothing is added and root is returned unchanged.
		if (root instanceof ParentNode){
			ParentNode p = (ParentNode) root;
			if (modelNode.getNodeKind() == ModelNode.NodeKinds.ATTRIBUTE && p instanceof ElementNode){
				ElementNode e = (ElementNode)p;
				e.addAttribute((AttributeNode) modelNode);
			} else {
				p.addChild((StandardNode) modelNode);
			}
		}
		return root;
	}

	@Override
	public ModelNode makeAttribute(QName name, String value) {
		return new AttributeNode(new XS_QName(name), new XS_String(value));
	}

	@Override
	public ModelNode makeTextNode(String value) {
		TextNode result = new TextNode(value);
		return result;
	}

	@Override
	public ModelNode makeCommentNode(String value) {
		return new CommentNode(new XS_String(value));
	}

	@Override
	public ModelNode makeProcessingInstruction(String target, String data) {
		return new ProcessingInstructionNode(new XS_QName(new QName(target)), new XS_String(data));		
	}

	@Override
	public ModelNode makeDocument(List<ModelNode> content, XS_AnyURI baseUri) {
		// A fresh receiver is made for each call, and reset is called before startDocument; a null
		// content list yields an empty document.
		StandardReceiver theReceiver = new StandardReceiver(baseUri, false, EmptySequence.EmptySequence, EmptySequence.EmptySequence, Map.EmptyMap);
		try {
			theReceiver.reset();
			theReceiver.startDocument();

			if (content != null) {
				for (ModelNode child : content) {
					// Each child is replayed as events, so the document is filled with nodes the
					// receiver builds from those events.
					new StandardSender().emit(child, theReceiver);
				}
			}

			theReceiver.endDocument();
			
			List<?> result = theReceiver.getResult();
			if (result == null || result.size() == 0){
				return null;
			}
			return (ModelNode) result.get(0);
		} catch (SAXException e) {
			return null;
		} catch (TransformerException e) {
			return null;
		} 
	}	
}
