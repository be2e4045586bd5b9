package com.dalrovio.morganaxproc3.xpath;

import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;
import com.dalrovio.morganaxquery.XQueryAddingException;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;

/**
 * Walks a tree testing each node against an XSLT 3 pattern. Matched nodes go to the
 * MatchImplementation and unmatched ones to the MatchEmitter. Both write to one emitter that
 * builds the result document.
 */
public class XPathMatchProcessor {
	private final XPathMatcher theMatcher;
	private final MatchImplementation theImplementation;
	private final MatchEmitter theUnmatchedProcessor;
	private final XS_AnyURI theResultURI;
	private NodeModel theModel;	
	/**
	 * Null until match() runs; getEmitter, emitAttributes and process need a prior match() call.
	 */
	private ModelNodeEmitter theEmitter = null;
	
	
	public XPathMatchProcessor(XPathMatcher pXPathMatcher, XS_AnyURI pResultURI,
								MatchImplementation pMatchImplementation) {
		this(pXPathMatcher,pResultURI,pMatchImplementation,new MatchEmitter());
	}

	public XPathMatchProcessor(XPathMatcher pMatcher, XS_AnyURI pResultURI,
			MatchImplementation pImplementation, MatchEmitter pMatchEmitter) {
		super();
		theMatcher = pMatcher;
		theImplementation = pImplementation;
		theUnmatchedProcessor = pMatchEmitter;
		theResultURI = pResultURI;
	}
   /**
    * Processes (match recursively) a ModelNode. This version has no support for variables.
    * @param pNode ModelNode over which to match
    * @return ModelNode depending on matcher, implementation, and emitter. It is the implementation which determines
    *                   which nodes are present to the emitter, and thus part of the result.
    * @throws XPathException If the ModelNode traversal causes problems.
    * @throws DynamicXProcError If the match implementation reports an error.
    */
	public ModelNode match(ModelNode pNode) throws XPathException, DynamicXProcError, XQueryAddingException {
		return match(pNode,null);
	}

	/**
	 * As match(ModelNode), but with support for variables.
	 * @param pNode ModelNode, see match(ModelNode).
	 * @param pProvider variable provider, to obtain values for variables in pattern expressions.
	 * @return ModelNode, see match(ModelNode).
	 * @throws XPathException see match(ModelNode).
	 * @throws DynamicXProcError see match(ModelNode).
	 */
	public ModelNode match(ModelNode pNode, VariableValueProvider pProvider) throws XPathException, DynamicXProcError, XQueryAddingException {
		return match(pNode,pProvider,null,null);
	}
	
	/**
	 * As match(ModelNode), but given the notations and unparsed-entities from the source document.
	 * These are again linked as notations and unparsed-entities to the result, but are not used during
	 * matching/processing.
	 * @param pNode ModelNode, see match(ModelNode).
	 * @param pProvider variable provider, to obtain values for variables in pattern expressions. See match(ModelNode, VariableValuerProvider)
	 * @param pUnparsedEntities The original unparsed entities.
	 * @param pNotations The original notations.
	 * @return ModelNode, see match(ModelNode).
	 * @throws XPathException see match(ModelNode).
	 * @throws DynamicXProcError see match(ModelNode).
	 */
	public ModelNode match(ModelNode pNode, VariableValueProvider pProvider, XdmSequence pUnparsedEntities, XdmSequence pNotations) throws XPathException, DynamicXProcError, XQueryAddingException {
		// Each call starts a fresh emitter, so calls must not overlap on one instance.
		theModel = pNode.getNodeModel();
        theEmitter = theModel.newEmitter(theResultURI,(UnparsedEntity.makeList(pUnparsedEntities)),Notation.makeList(pNotations));
        process(pNode,pProvider);
        return theEmitter.getDocument();
	}
	
	/**
	 * Callbacks write into the result under construction through this emitter.
	 */
	public ModelNodeEmitter getEmitter() {
		return theEmitter;
	}
	
	/**
	 * Copies every attribute of pNode to the open element without testing it against the pattern.
	 */
	public void emitAttributes(ModelNode pNode) throws XPathException {
		XdmItemIterator itsAttributes = pNode.getAxis(NodeAxis.ATTRIBUTE).iterator();
		while (itsAttributes.hasNext()) {
			  ModelNode itAttribute = (ModelNode)itsAttributes.next();
			  theEmitter.addAttribute(itAttribute.getNodeName(),itAttribute.getXS_StringValue());
		}
	}

	public void process(ModelNode pNode) throws XPathException, DynamicXProcError {
		process(pNode,null);
	}

	/**
	 * Recursive walk in document order. An unmatched element's attributes are handled before its
	 * children, while its start tag is still open. A matched element's attributes are never
	 * visited here.
	 */
	public void process(ModelNode pNode, VariableValueProvider pProvider) throws XPathException, DynamicXProcError {
        boolean lNodeExposed = true;
		NodeKinds nodekind = pNode.getNodeKind();
		boolean isElementNode = (nodekind==NodeKinds.ELEMENT) || (nodekind==NodeKinds.SCHEMA_ELEMENT);
		boolean lCanHaveChildren = isElementNode || (nodekind==NodeKinds.DOCUMENT_NODE);
		// Always uses XSLT 3 pattern rules.
		boolean lMatched = theMatcher.match(pNode,pProvider,CompilerCommons.PatternVersions.XSLT_3);
		if (lMatched) {
			lNodeExposed = exposeMatched(pNode,nodekind);
		} else {
			//If not matched, possibly expose the not matched nodes (in the subtree)
			exposeNonMatched(pNode,nodekind);
			if (isElementNode) {
				//If not matched, process attributes first 
				XdmItemIterator itsAttributes = pNode.getAxis(NodeAxis.ATTRIBUTE).iterator();
				while (itsAttributes.hasNext()) {
					  ModelNode itNode = (ModelNode)itsAttributes.next();
					  process(itNode,pProvider);
				}
			}
		}
		// Children of an unmatched element or document are always processed; for a matched one,
		// only when the implementation returned true.
		if (lNodeExposed & lCanHaveChildren) {
			XdmItemIterator itsChildren = pNode.getAxis(NodeAxis.CHILD).iterator();
            while (itsChildren.hasNext()) {
				  ModelNode itNode = (ModelNode)itsChildren.next();
				  process(itNode,pProvider);
			}
            if (!lMatched) {
                theUnmatchedProcessor.endUnmatched(this,pNode);
            }
            // Pairs with the start from unmatchedElement or from a matchedElement that returned
            // true. A matched element that returns false gets no endElement here.
            if (isElementNode) {
		        theEmitter.endElement();
            }
		}
	}

	/**
	 * Namespace and other kinds fall through to default and emit nothing.
	 */
	private void exposeNonMatched(ModelNode pNode, NodeKinds pNodekind) throws DynamicXProcError, XPathException {
		switch (pNodekind) {
			case DOCUMENT_NODE : {
				theUnmatchedProcessor.unmatchedDocument(this,pNode);
				break;
			}
			case ELEMENT:
			case SCHEMA_ELEMENT : {
				theUnmatchedProcessor.unmatchedElement(this,pNode);
				break;
			}
			case ATTRIBUTE:
			case SCHEMA_ATTRIBUTE : {
				theUnmatchedProcessor.unmatchedAttribute(this,pNode);
				break;
			}
			case PROCESSING_INSTRUCTION : {
				theUnmatchedProcessor.unmatchedProcessingInstruction(this,pNode);
				break;
			}
			case COMMENT : {
				theUnmatchedProcessor.unmatchedComment(this,pNode);
				break;
			}
			case TEXT : {
				theUnmatchedProcessor.unmatchedText(this,pNode);
				break;
			}
		  	default: {
		  		//Do nothing.
		  	}
		}
	}
	
	//Expose will yield true if the children must still be processed
	private boolean exposeMatched(ModelNode pNode, NodeKinds pNodekind) throws DynamicXProcError {
		// Attribute, text, comment and processing instruction nodes end with true, which has no
		// effect because they have no children.
		switch (pNodekind) {
			case DOCUMENT_NODE : {
				return theImplementation.matchedDocument(this,pNode);
			}
			case ELEMENT :
			case SCHEMA_ELEMENT : {
				return theImplementation.matchedElement(this,pNode);
			}
			case ATTRIBUTE :
			case SCHEMA_ATTRIBUTE : {
				theImplementation.matchedAttribute(this,pNode);
				break;
			}
			case PROCESSING_INSTRUCTION : {
				theImplementation.matchedProcessingInstruction(this,pNode);
				break;
			}
			case COMMENT : {
				theImplementation.matchedComment(this,pNode);
				break;
			}
			case TEXT : {
				theImplementation.matchedText(this,pNode);
				break;
			}
		  	default: {
		  		//Do nothing.
		  	}
		}
		return true;
	}
	
}
