/*
 * The root node of a tree, with no parent and no attributes. It keeps a document URI and a base
 * URI, plus sequences of declared unparsed entities and notations. During construction, name sets
 * stop a second declaration with the same name from being added, so the first one wins. shrink
 * drops those sets and freezes the children through ParentNode, so every add call should come
 * before shrink.
 */
package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxquery.XPathException;

import java.util.HashSet;
import java.util.Set;

/**
 * Represents a  {@link NodeKinds#DOCUMENT_NODE document} node in the document model
 */
public class DocumentNode extends ParentNode{

	
	private final XS_AnyURI theURI; 
    
	private final XS_AnyURI theBaseURI;
	
	/**
	 * Created on the first added entity, and cleared by shrink; it exists only to detect duplicate
	 * names.
	 */
	private Set<String> entitysNames= null;
	/**
	 * Starts as the empty sequence and grows by concat, so getUnparsedEntities never returns null.
	 */
	private XdmSequence theDeclaredEntities=EmptySequence.EmptySequence;

	private Set<String> notationNames= null;				
	private XdmSequence theDeclaredNotations=EmptySequence.EmptySequence;

	
	DocumentNode(XS_AnyURI theURI, XS_AnyURI theBaseURI) {
		this.theURI=theURI;
		this.theBaseURI=theBaseURI;
		}
	
	
	void addUnparsedEntity(String theEntity, String systemID, String publicID, String notation){
		addUnparsedEntity(new UnparsedEntity( theEntity, systemID, publicID, notation));
	}
	
	void addNotation(String notationName, String systemIdentifier, String publicIdentifier){
		addNotation(new Notation(notationName, systemIdentifier, publicIdentifier));
	}

	
	/**
	 * A notation whose name is already recorded is ignored. If concat throws, the name stays
	 * recorded while the sequence is unchanged, so later notations with that name are also
	 * skipped.
	 */
	public void addNotation(Notation aNotation){
		if(notationNames==null || !notationNames.contains(aNotation.getName())){
			if (notationNames==null) notationNames=new HashSet<String>(1);
			notationNames.add(aNotation.getName());
			try {
				theDeclaredNotations=theDeclaredNotations.concat(aNotation);
			} catch (XPathException e) {
			}
		}
	}
	
	
	/**
	 * Same scheme as addNotation. For example, adding entities named "a", "b", "a" yields a
	 * two-item sequence holding the first "a" and "b".
	 */
	public void addUnparsedEntity(UnparsedEntity anEntity){
		if(entitysNames==null || !entitysNames.contains(anEntity.getName())){
			if (entitysNames==null) entitysNames=new HashSet<String>(1);
			entitysNames.add(anEntity.getName());
			try {
				theDeclaredEntities=theDeclaredEntities.concat(anEntity);
			} catch (XPathException e) {
			}
		}
	}
	
	
	@Override
	public XdmSequence getUnparsedEntities() {
		return theDeclaredEntities;
	}


	@Override
	public XdmSequence getNotations() {		
		return theDeclaredNotations;
	}



	/**
	 * A document carries no xml:lang of its own; ElementNode.getXMLLang ends its upward walk here
	 * with null.
	 */
	@Override
	public String getXMLLang() {		
		return null;
	}

	
	@Override
	public Iterable<ModelNode> getAttributes() {
		return EmptyNodeList;
	}

	@Override
	public XS_AnyURI getDocumentBaseURI() {
		// Returns the document URI, while getBaseURI and getRawBaseURI return the separately
		// supplied base URI.
		return theURI;	
	}

	@Override
	public XS_AnyURI getBaseURI() {
		return theBaseURI;	
	}
	
	@Override
	public XS_AnyURI getRawBaseURI() {
		return theBaseURI;
	}
	
	
	
	@Override
	public boolean isID() {
		return false;
	}

	@Override
	public boolean isIdrefs() {
		return false;
	}

	@Override
	public Iterable<ModelNode> getNamespaceNodes() {
		return EmptyNodeList;
	}

	@Override
	public boolean isNilled() {
		return false;
	}

	@Override
	public NodeKinds getNodeKind() {
		return NodeKinds.DOCUMENT_NODE;
	}

	@Override
	public XS_QName getNodeName() {
		return StandardNode.NoName;
	}
	
	@Override
	public ModelNode getParent() {
		// Always null: this node is the top of the parent chain that elements walk for base URI
		// and language.
		return null;
	}
	
	@Override
	public XS_QName getTypeName() {
		return null;
	}
	
	/**
	 * The name sets are dropped before the children are frozen. Adds after this point are no
	 * longer checked against earlier names.
	 */
	void shrink() {
		entitysNames=null;
		notationNames=null;
		super.shrink();
	}



	
}
