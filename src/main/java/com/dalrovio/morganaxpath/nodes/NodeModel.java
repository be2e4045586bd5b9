package com.dalrovio.morganaxpath.nodes;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmSequence;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * A NodeModel is a factory for one node implementation. It builds trees from parsers, sources, SAX
 * streams and emitters, and makes single nodes.
 */
public interface NodeModel {

    /**
     * Construct a tree using a Builder
     *
     * @param parser           the SAX parser to use
     * @param source           the InputSource containing the source document
     * @param resolver         the EntityResolver containing mappings from external identifiers to local filenames
     * @param contextBaseURI   the base URI of the document we're reading
     * @param NameSpace_URI    the NameSpace-xmlns-prefix mapping  for prefixed attribute names
     * @param stripWhiteSpace  An indicator if the xml parser should return strip white space characters at the start or end of a text node
     * @param theNameSpaceUris a mapping from (named) namespaces to (at the moment prefixed) namespace URI's
     * @return the constructed document
     * @throws java.io.IOException if there's an IO-error accessing a source document
     * @throws org.xml.sax.SAXException if the document isn't wel formed, or one of the schemas couldn't be read
     * @throws org.xml.sax.SAXParseException if a parsing error arises
     */
    public abstract ModelNode build(XMLReader parser, InputSource source, EntityResolver resolver, XS_AnyURI contextBaseURI, XS_AnyURI NameSpace_URI, boolean stripWhiteSpace, Map theNameSpaceUris) throws SAXException, SAXParseException, IOException;

    /**
     * Construct a ModelNode from a Source
     * @param source the source that provides the data that will be transformed into a ModelNode
     * @param uriBase Un URI that forms the baseUri for resolving relative URIs
     * @return a ModelNode that represents the document in the source
     * @throws javax.xml.transform.TransformerException if the document could not be constructed
     */
    public abstract ModelNode fromSource(Source source, XS_AnyURI uriBase) throws TransformerException;

    /**
     * Create a ModelNodeReceiver to construct a node sequence from a SAX event stream
     *
     * @param NameSpace_URI      a string referring to something that can be used to find useefull xmlns-prefix mappings for the document
     * @param contextBaseURI     the base URI of the document we're reading: used for dereferencing relative paths in the document
     * @param createLineNumbers  annotate element nodes with line numbers
     * @param namespacesToIgnore a list of namespace URI's to be ignoreded
     * @param stripWhiteSpace    an indicator indicating if whitespace of the start or end of a text node should be stripped
     * @param theNameSpaceUris   a mapping from namespaces to namespace URI's
     * @return a corresponding ModelNodeReceiver
     */
    public abstract ModelNodeReceiver newReceiver(XS_AnyURI NameSpace_URI, XS_AnyURI contextBaseURI, boolean createLineNumbers, String[] namespacesToIgnore, boolean stripWhiteSpace, Map theNameSpaceUris);

    /**
     * Create a ModelNodeReceiver to construct a node sequence from a SAX event stream
     * This method is usefull if you need unparsed entities or notaties that were received before
     *
     * @param contextBaseURI     the base URI of the document we're reading
     * @param createLineNumbers  annotate element nodes with line numbers
     * @param unparsedEntities   the unparsed entities
     * @param notations          the notations
     * @return a corresponding ModelNodeReceiver
     */
    public abstract ModelNodeReceiver newReceiver(XS_AnyURI contextBaseURI, boolean createLineNumbers, XdmSequence unparsedEntities, XdmSequence notations);


    /**
     * Create a ModelNodeReceiver to construct a node sequence from a SAX event stream
     *
     * @param contextBaseURI     the base URI of the document we're reading
     * @param createLineNumbers  annotate element nodes with line numbers
     * @param theNameSpaceUris   a mapping from namespaces to namespace URI's
     * @return a corresponding ModelNodeReceiver
     */
    public abstract ModelNodeReceiver newReceiver(XS_AnyURI contextBaseURI, boolean createLineNumbers, Map theNameSpaceUris);

    /**
     * Create a ModelNodeReceiver to construct a node sequence from a SAX event stream
     *
     * @param contextBaseURI     the base URI of the document we're reading
     * @param createLineNumbers  annotate element nodes with line numbers
     * @return a corresponding ModelNodeReceiver
     */
    public abstract ModelNodeReceiver newReceiver(XS_AnyURI contextBaseURI, boolean createLineNumbers, String[] namespacesToIgnore, boolean stripWhiteSpace);


    /**
     * Create a ModelNodeSender to send a node as an event stream
     * @return the ModelNodeSender
     */
    public abstract ModelNodeSender newSender();

    /**
     * Create a ModelNodeEmitter for constructing as ModelNode
     * @param theContextBaseURI the base URI that the constructed ModelNode should have
     * @return the ModelNodeEmitter
     */
    public default ModelNodeEmitter newEmitter(XS_AnyURI theContextBaseURI) {
        // Both lists are passed as null, so implementations of the three-argument form must accept
        // null unparsed entities and notations.
        return newEmitter(theContextBaseURI,null,null);
    }

    /**
     * Create a ModelNodeEmitter for constructing as ModelNode
     * @param theContextBaseURI the base URI that the constructed ModelNode should have
     * @param unparsedEntities a listo of unparsedEntities that needs to be conserved
     * @param notations a list of notations that needs to be conserved
     * @return the ModelNodeEmitter
     */
    public abstract ModelNodeEmitter newEmitter(XS_AnyURI theContextBaseURI, List<UnparsedEntity> unparsedEntities, List<Notation> notations);

    /**
     * Get the Name of the NodeModel (for debugging and niceprintig)
     * @return the name of the nodemodel
     */
    public abstract String getName() ;


    /**
     * These methods make single nodes of this model. makeElement also takes the in-scope namespace
     * declarations, an optional parent and a type class.
     */
    public ModelNode makeElement(QName qn, String[][] namespaceDeclaration, ModelNode parent, Class<? extends XS_AnyType> type);
    public ModelNode makeAttribute(QName at, String value);
    public ModelNode makeTextNode(String text);
    public ModelNode makeProcessingInstruction(String target, String text);
    public ModelNode makeCommentNode(String comment);
    /**
     * The document is built from the given children and base URI.
     */
    public ModelNode makeDocument(List<ModelNode> children, XS_AnyURI contextBaseURI);

    ModelNode addChild(ModelNode aNode, ModelNode aChild);
}
