/*
 * Supports XProc text and attribute value templates in inline content. At compile time,
 * createDocument walks the tree and, wherever inline-expand-text is in effect, splits each
 * attribute and text value into literal pieces and compiled XPath pieces. It registers these in a
 * VT_Info, together with the variables they use and whether they need the context item. Later,
 * evaluate copies the stored tree through an emitter, replacing each registered node with its
 * evaluated pieces and copying every other node unchanged. Evaluations only read the VT_Info built
 * once here.
 */
package com.dalrovio.morganaxproc3.binding;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.DynamicVariableAndOptionProvider;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.ValueTemplateElement;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

public class TV_Document {
	/**
	 * XProc dynamic error raised when a template expression yields a map, an array or a function.
	 */
	private static final XS_QName XD0051 = new XS_QName(new QName("http://www.w3.org/ns/xproc-error", "XD0051"));
	
	private final ModelNode theDocument;
	private final VT_Info theInfos;
	
	private TV_Document(ModelNode document, VT_Info infos){
		this.theDocument = document;
		this.theInfos = infos;
	}
	
	public ModelNode getRawDocument(){
		return theDocument;
	}
	
	public Iterable<VarOrOptionDeclaration> getUsedVariables() {
		return theInfos.getUsedVariables();
	}
	
	/**
	 * Counts distinct declarations, since VT_Info keeps them in a set.
	 */
	public int getNumberOfUsedVariables() {
		return theInfos.getNumberOfUsedVariables();
	}
	
	public boolean dependsOnContextItem() {
		return theInfos.dependsOnContextItem();
	}
	
	/**
	 * Builds a fresh document on each call. Position and size are passed unchanged to every
	 * compiled expression, and inheritedContentType decides below whether results are kept as
	 * nodes or reduced to text.
	 */
	public ModelNode evaluate(String inheritedContentType,
							  XS_AnyURI baseURI,
							  XProcDocument context, 
							  VariableValueProvider variableProvider,
							  int position,
							  int size) throws XPathException{
		
		// An explicit base URI wins; otherwise the new document uses the stored document's own
		// base URI.
		XS_AnyURI documentBaseURI = baseURI != null ? baseURI : theDocument.getDocumentBaseURI();
		
		ModelNodeEmitter emitter = theDocument.getNodeModel().newEmitter(documentBaseURI);
		processNode(emitter, theDocument, context, variableProvider, position, size, inheritedContentType);
		return emitter.getDocument();
	}

	/**
	 * Atomizes an expression result for attribute values. Nodes and atomic values are joined with
	 * single spaces, so the sequence (1, "a") gives "1 a". Any other item is treated as a nested
	 * sequence, and its string is appended by recursion without an added space.
	 */
	private String getVTString(XdmSequence result) throws XPathException {
		StringBuilder builder = new StringBuilder();
		
		for (XdmItem item : result){
			if (item instanceof ModelNode || item instanceof XS_AnyAtomicType) {
				// From the definition of Value Templates in XProc 3.0:
				//
				// If the result is a sequence of items then the items are written to the 
				// result as the atomization of the items, concatenated with a single space
				// character inserted between adjacent items.
				if (builder.length() != 0) builder.append(" ");
				builder.append(item.getStringValue());
			}
			else if (item instanceof Map || item instanceof Array || item instanceof FunctionItem){
				throw new XPathException(XD0051, "Maps, Arrays, or Functions are not allowed as results in AVTs and TVTs", null);
			}
			else {
				builder.append(getVTString(item));
			}
		}
		
		return builder.toString();
	}

	/**
	 * Converts an expression result for text content. Nodes are kept as they are, atomic values
	 * become text nodes built by the stored document's model, and items holding more than one
	 * member are flattened recursively. A remaining single item that is neither a node nor an
	 * atomic value raises XD0051.
	 */
	private List<ModelNode> getVTNodeList(XdmSequence result, NodeModel model) throws XPathException {
		List<ModelNode> items = new ArrayList<>();
		
		for (XdmItem item : result){
			if (item instanceof ModelNode) {
				items.add((ModelNode)item);
			}
			else if (item instanceof XS_AnyAtomicType) {
				items.add(this.theDocument.getNodeModel().makeTextNode(item.getStringValue()));
			}
			else if (item.size() > 1) {
				items.addAll(getVTNodeList(item, model));
			}
			else {
				throw new XPathException(XD0051, "Maps, Arrays, or Functions are not allowed as XPath results in AVTs/TVTs.", null);
			}
		}
		
		return items;
	}
	
	/**
	 * Copies one node and its subtree into the emitter, recursing over attributes first and then
	 * children. Elements are opened in the switch and closed only after their children, so the
	 * attribute calls made in between attach to the open element.
	 */
	private void processNode(ModelNodeEmitter builder,
							 ModelNode current,
							 XProcDocument context,
							 VariableValueProvider variables,
							 int position,
							 int size,
							 String contentType) throws XPathException{		
	
		final NodeKinds kind = current.getNodeKind();
		final boolean hasAttributes = kind == NodeKinds.ELEMENT || kind == NodeKinds.SCHEMA_ELEMENT;
		final boolean hasChildren = hasAttributes || kind == NodeKinds.DOCUMENT_NODE;
		
		switch(kind){
		case ATTRIBUTE:
		case SCHEMA_ATTRIBUTE:
			// The inline-expand-text control attribute is dropped from the output; its effect was
			// already applied when the templates were registered.
			if (isInlineExpandTextAttribute(current)) break;
			
			// No entry means no template was registered for this node, for instance because
			// inline-expand-text was off or touchStructure was false, so the value is copied
			// verbatim.
			List<VT_Entry> entry = theInfos.getEntry(current);
			if (entry == null){
				builder.addAttribute(current.getNodeName(), current.getXS_StringValue());
			}
			else {
				// Pieces are concatenated in order: the entries text "a", expression 1+1 and text
				// "b" give the attribute value "a2b".
				StringBuilder value = new StringBuilder();
				for (VT_Entry part : entry){
					if (part.theCapsule != null){
						XdmSequence result = part.theCapsule.evaluate(context, 
																	 variables, 
																	 position, 
																	 size);
						
						value.append(getVTString(result));
					}
					else {
						value.append(part.theText);
					}
				}
				
				builder.addAttribute(current.getNodeName(), new XS_String(value.toString()));
			}
			break;
		case COMMENT:
			builder.addComment(current.getXS_StringValue());
			break;
		case ELEMENT:
		case SCHEMA_ELEMENT:
			builder.startElement(current.getNodeName(), null);
			break;
		case PROCESSING_INSTRUCTION:
			builder.addProcessingInstruction(current.getNodeName(), current.getXS_StringValue());
			break;
		case TEXT:
			// Reuses the variable declared in the attribute case. Text results are first collected
			// as nodes, so that their handling can depend on the content type.
			entry = theInfos.getEntry(current);
			
			List<ModelNode> items = new LinkedList<>();
			if (entry == null){
				items.add(theDocument.getNodeModel().makeTextNode(current.getStringValue()));
			}
			else {
				for (VT_Entry part : entry){
					if (part.theCapsule != null){
						XdmSequence result;
						
						try {
							result = part.theCapsule.evaluate(context, 
															  variables, 
															  position, 
															  size);
						
							items.addAll(getVTNodeList(result, theDocument.getNodeModel()));
						}
						catch (XPathException e){
							// XProc errors such as XD0051 pass through unchanged; any other XPath
							// error keeps its code but has the failing expression text added to
							// its message.
							if ("http://www.w3.org/ns/xproc-error".equals(e.getErrorName().getNamespaceURI())){
								throw e;
							}
							
							throw new XPathException(e.getExceptionCode(),
													 "Error evaluating expression '" + 
													 part.theCapsule.getExpression() + 
													 "': " + 
													 e.getMessage());
						}
					}
					else {
						items.add(theDocument.getNodeModel().makeTextNode(part.theText));						
					}
				}
			}
			
			// For XML and HTML content the results stay nodes. Attribute nodes are emitted as
			// attributes only until the first non-attribute item; after that they become text. So
			// the items [attribute, text, attribute] yield one attribute, then the text, then the
			// second attribute's value as text.
			if (MediatypeChecker.XML_MediatypeChecker.contains(contentType) || 
				MediatypeChecker.HTML_MediatypeChecker.contains(contentType)){
				
				boolean processedNonAttributes = false;
				
				for (ModelNode i : items){
					if (i.getNodeKind() == NodeKinds.ATTRIBUTE || i.getNodeKind() == NodeKinds.SCHEMA_ATTRIBUTE){
						if (!processedNonAttributes){
							builder.emit(i);
						}
						else {
							// This no longer is an attribute, so we turn it into text
							builder.emit(theDocument.getNodeModel().makeTextNode(i.getStringValue()));
						}
					}
					else {
						builder.emit(i);
						processedNonAttributes = true;
					}
				}
			}
			else {
				// Any other content type receives only the string value of each item, so markup
				// returned by an expression becomes plain text.
				for (ModelNode i : items){
					builder.addText(i.getXS_StringValue());
				}
			}
			break;
		default:
			break;
		}
		
		if (hasAttributes){
			for (XdmItem attribute : current.getAxis(NodeAxis.ATTRIBUTE)){
				processNode(builder, (ModelNode)attribute, context, variables, position, size, contentType);
			}
		}
		
		if (hasChildren){
			for (XdmItem child : current.getAxis(NodeAxis.CHILD)){
				processNode(builder, (ModelNode)child, context, variables, position, size, contentType);
			}
			
			// Document nodes have children but no element to close; for elements, the namespace
			// nodes are added just before the end tag.
			if (hasAttributes){
				builder.addNamespaces(current.getNamespaceNodes());
				builder.endElement();
			}
		}		
	}
	
	/**
	 * Returns a template document for the given inline tree. With touchStructure false nothing is
	 * parsed and the VT_Info stays empty. In that case evaluate copies the tree unchanged, and no
	 * used variables or context dependency are reported.
	 */
	public static TV_Document createDocument(CompilationContext compilationContext,
											 ModelNode document, 
											 boolean inlineExpandTextIsOn, 
											 XProcEventSourcePosition position,
											 StaticOptionDeclarationMap options,
											 DynamicVariableAndOptionProvider inscopes,
											 NamespaceResolver namespaceContext,
											 VisibleStepResolver stepResolver,
											 boolean touchStructure){
		VT_Info infos = new VT_Info();
		
		if (touchStructure) {
			process(infos, 
					compilationContext, 
					document, 
					inlineExpandTextIsOn, 
					position, 
					options, 
					inscopes,
					namespaceContext,
					stepResolver);
		}
		
		return new TV_Document(document, infos);
	}
	
	/**
	 * Handles one element's attributes and children. A valid inline-expand-text attribute changes
	 * the flag only for the children; the element's other attributes still use the inherited flag,
	 * whatever their order.
	 */
	private static final void processElement(VT_Info infos,
								  			 CompilationContext compilationContext,
								  			 ModelNode current, 
								  			 boolean inlineExpandTextIsOn, 
								  			 XProcEventSourcePosition position,
								  			 StaticOptionDeclarationMap options,
											 DynamicVariableAndOptionProvider inscopes,
											 NamespaceResolver namespaceContext,
											 VisibleStepResolver stepResolver) 
																throws XPathException{
		
		XdmSequence attributes = current.getAxis(NodeAxis.ATTRIBUTE);
		boolean childInlineExpandTextIsOn = inlineExpandTextIsOn;
		
		for (XdmItem attribute : attributes){
			final ModelNode a = (ModelNode)attribute;
			
			if (isInlineExpandTextAttribute(a)) {
				try {
					childInlineExpandTextIsOn = CompilationContext.makeBoolean(a.getStringValue());
				}
				catch (IllegalArgumentException e){
					compilationContext.markError(StaticError.ErrorCode.XS0113, 
												position, 
												"Value if @inline-expand-text has be a boolean literal, but is '" +
												a.getStringValue() + "'.");
				}
			}
			else {
				process(infos, 
						compilationContext, 
						a, 
						inlineExpandTextIsOn, 
						position, 
						options, 
						inscopes,
						namespaceContext,
						stepResolver);
			}
		}
		
		for (XdmItem item : current.getAxis(NodeAxis.CHILD)){
			process(infos, 
					compilationContext, 
					(ModelNode)item, 
					childInlineExpandTextIsOn, 
					position, 
					options, 
					inscopes,
					namespaceContext,
					stepResolver);
		}
	}
	
	/**
	 * True for an attribute named inline-expand-text that is either in the XProc namespace itself
	 * or, whatever its own namespace, sits on an element in the XProc namespace.
	 */
	private static final boolean isInlineExpandTextAttribute(ModelNode attribute) throws RuntimeException, XPathException {
		if (!attribute.getNodeName().getValue().getLocalPart().equals("inline-expand-text")){
			return false;
		}
		
		if ("http://www.w3.org/ns/xproc".equals(attribute.getNodeName().getValue().getNamespaceURI())){
			return true;
		}
		
		ModelNode parent = (ModelNode)attribute.getAxis(NodeAxis.PARENT).first();
		return "http://www.w3.org/ns/xproc".equals(parent.getNodeName().getValue().getNamespaceURI());
	}
	
	/**
	 * Dispatches on node kind during the compile-time walk. Attribute and text nodes are parsed
	 * only while the inline-expand-text flag is on; other kinds, such as comments, contribute
	 * nothing.
	 */
	private static final void process(VT_Info infos,
								  	  CompilationContext compilationContext,
								  	  ModelNode current, 
								  	  boolean inlineExpandTextIsOn, 
								  	  XProcEventSourcePosition position,
								  	  StaticOptionDeclarationMap options,
									  DynamicVariableAndOptionProvider inscopes,
									  NamespaceResolver namespaceContext,
								  	  VisibleStepResolver stepResolver){
		try {
			switch (current.getNodeKind()){
			case DOCUMENT_NODE:
				for (XdmItem item : current.getAxis(NodeAxis.CHILD)){
					ModelNode child = (ModelNode)item;
					// Element children of a document go straight to processElement; other children
					// come back here and are filtered by kind.
					if (child.getNodeKind() == NodeKinds.ELEMENT || child.getNodeKind() == NodeKinds.SCHEMA_ELEMENT){
						processElement(infos, 
									   compilationContext, 
									   child, 
									   inlineExpandTextIsOn, 
									   position, 
									   options, 
									   inscopes,
									   namespaceContext,
									   stepResolver);
					}
					else {
						process(infos, 
								compilationContext, 
								(ModelNode)item, 
								inlineExpandTextIsOn, 
								position, 
								options, 
							    inscopes,
							    namespaceContext,
							    stepResolver);
					}
				}
				break;
			case ELEMENT:
			case SCHEMA_ELEMENT:
				processElement(infos, 
							   compilationContext, 
							   current, 
							   inlineExpandTextIsOn, 
							   position, 
							   options, 
			  				   inscopes,
				  			   namespaceContext,
				  			   stepResolver);
				break;
			case ATTRIBUTE:
			case SCHEMA_ATTRIBUTE:
			case TEXT:
				if (inlineExpandTextIsOn){
					handleTVTandAVT(infos, 
									current, 
									compilationContext, 
									position, 
									options, 
								  	inscopes,
									namespaceContext,
									stepResolver);
				}
				break;
			default:
				break;
			}
		}
		catch (XPathException e){
			// Errors while walking the nodes are ignored
		}
	}
	
	/**
	 * Splits one attribute or text value into template segments. Expression segments are compiled
	 * against the node's base URI and the given option, variable, namespace and step scopes, and
	 * their variable uses and context dependency are merged into infos. The list is registered
	 * even if it holds only literal text.
	 */
	private static final void handleTVTandAVT(VT_Info infos,
							   				  ModelNode current, 
							   				  CompilationContext compilationContext,
							   				  XProcEventSourcePosition position,
							   				  StaticOptionDeclarationMap options,
											  DynamicVariableAndOptionProvider inscopes,
											  NamespaceResolver namespaceContext,
											  VisibleStepResolver stepResolver){
		
		List<VT_Entry> parsedValueTemplate = new ArrayList<>();
		
		for (ValueTemplateElement seg : ValueTemplateElement.parse(compilationContext, 
																   current.getStringValue(), 
																   position)){
			if (seg.isVariablePart()){
				XPathEngine.XPathSelectorCapsule capsule;
				capsule = compilationContext.getXPathEngine()
						  		 		    .compile(compilationContext, 
								    						  position, 
								    						  seg.getSegment(), 
								    						  null, 
								    						  current.getBaseURI(), 
								    						  options, 
								    						  inscopes, 
								    						  compilationContext, 
													  		  namespaceContext,
													  		  stepResolver);
				infos.markVariables(capsule.getValueSuppliers());
				infos.markContextDependency(capsule.dependsOnContextItem());
				parsedValueTemplate.add(new VT_Entry(capsule));
			}
			else {
				parsedValueTemplate.add(new VT_Entry(seg.getSegment()));
			}
		}
		infos.register(current, parsedValueTemplate);
	}
	
	/**
	 * Compile-time results read by every evaluation. Entries are keyed by the node's getValue(),
	 * the same key getEntry uses when processNode visits that node again.
	 */
	static class VT_Info {
		private final java.util.Map<Object, List<VT_Entry>> theMap = new HashMap<>();
		/**
		 * A set, so a variable used in several templates is counted once by
		 * getNumberOfUsedVariables.
		 */
		private final HashSet<VarOrOptionDeclaration> theUsedVariables = new HashSet<>();
		private boolean dependsOnContext = false;
		
		public void markVariables(Iterable<VarOrOptionDeclaration> suppliers){
			for (VarOrOptionDeclaration supplier : suppliers) {
				theUsedVariables.add(supplier);
			}
		}
		
		public int getNumberOfUsedVariables(){
			return theUsedVariables.size();
		}
		
		public Iterable<VarOrOptionDeclaration> getUsedVariables(){
			return theUsedVariables;
		}
		
		public void register(ModelNode current, List<VT_Entry> parsedValueTemplate) {
			theMap.put(current.getValue(), parsedValueTemplate);
		}
		
		public List<VT_Entry> getEntry(ModelNode current) {
			return theMap.get(current.getValue());
		}

		public boolean dependsOnContextItem() {
			return this.dependsOnContext;
		}

		/**
		 * Once any expression needs the context item, the flag stays true.
		 */
		public void markContextDependency(boolean contextDependency) {
			dependsOnContext = dependsOnContext || contextDependency;
		}
	}
	
	/**
	 * One template piece: exactly one of theText and theCapsule is set, and processNode tests
	 * theCapsule to tell them apart.
	 */
	static class VT_Entry {
		private final String theText;
		private final XPathEngine.XPathSelectorCapsule theCapsule;
		
		public VT_Entry(String text){
			theText = text;
			theCapsule = null;
		}
		
		public VT_Entry(XPathEngine.XPathSelectorCapsule capsule){
			theText = null;
			theCapsule = capsule;
		}
	}
}
