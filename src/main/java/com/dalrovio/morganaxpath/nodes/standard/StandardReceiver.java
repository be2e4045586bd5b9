package com.dalrovio.morganaxpath.nodes.standard;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeReceiver;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * The Receiver class builds a tree of standard model nodes from SAX events
 */
public class StandardReceiver extends ModelNodeReceiver implements DTDHandler {


    /**
     * Builds model nodes from SAX events. Text is buffered until the next structural event, and
     * currentParent is the node that new children go into. Any node that arrives while no parent
     * is open becomes a top-level item of the result.
     */
    public static final String XML_Namespace = "http://www.w3.org/XML/1998/namespace";
    public static final String XMLNS_Namespace = "http://www.w3.org/2000/xmlns/";
    public static final String NO_RESULT_FOUND_EXCEPTION = "No result document found in XdmResult";
    private static final String[] EmptyList = new String[0];
    private final List<ModelNode> theResult = new ArrayList<ModelNode>();
    private ParentNode currentParent = null;
    /**
     * Prefix mappings that startPrefixMapping has queued. The next startElement attaches them to
     * its element and then clears this map.
     */
    private HashMap<String, String> theNamespaces = new HashMap<String, String>();
    private StringBuffer text = new StringBuffer();
    private boolean ignoreComment = false;
    private final boolean prefixMappingIsDelayed;
    private final String[] theMappingsToIgnore;
    private final boolean removeIgnorableWhitespace;
    private final XdmSequence theUnparsedEntities;
    private final XdmSequence theNotations;
    private final XS_AnyURI theDocumentBaseURI;
    private final XS_AnyURI theBaseURI;
    private final Map theParameters;
    private final boolean omitXHTMLNamespace;
    private final boolean useLineNumbers;
    /** The locator's system id at each open element, innermost first. */
    private final LinkedList<String> theSystemIds = new LinkedList<String>();

    StandardReceiver() {
        // No base URIs, no delayed prefix mapping, no ignored namespaces and whitespace kept.
        // Empty sequences and an empty map stand in for entities, notations and parameters.
        this(null, null, false, null, false, EmptySequence.EmptySequence, EmptySequence.EmptySequence, Map.EmptyMap);
    }

    StandardReceiver(XS_AnyURI baseURI, boolean prefixMappingIsDelayed, XdmSequence unparsedEntities, XdmSequence notations, Map parameters) {
        this(baseURI, baseURI, prefixMappingIsDelayed, null, false, unparsedEntities, notations, parameters);
    }

    StandardReceiver(XS_AnyURI docBaseURI, XS_AnyURI baseURI, boolean prefixMappingIsDelayed, String[] mappingsToIgnore, boolean removeIgnorableWhitespace, XdmSequence unparsedEntities, XdmSequence notations, Map parameters) {
        this.theDocumentBaseURI = docBaseURI;
        this.theBaseURI = baseURI;
        this.prefixMappingIsDelayed = prefixMappingIsDelayed;
        // A null list becomes the empty array, so startPrefixMapping can loop over it without a
        // null check.
        if (mappingsToIgnore != null) theMappingsToIgnore = mappingsToIgnore;
        else theMappingsToIgnore = EmptyList;
        this.removeIgnorableWhitespace = removeIgnorableWhitespace;
        this.theUnparsedEntities = unparsedEntities;
        this.theNotations = notations;
        this.theParameters = parameters;
        // Both flags are read once here, so parameters must be non-null. Later changes to the map
        // have no effect.
        omitXHTMLNamespace = getBooleanValueFromMap(theParameters, USE_XHTML_NAMESPACE, false);
        useLineNumbers = getBooleanValueFromMap(theParameters, USE_LINE_NUMBERS, false);
    }

    /**
     * Get the value of a parameter in an XdmMap, when the parameter is a Boolean
     * @param parameters the XdmMap containing the parameters
     * @param parameterName the parameter name
     * @param defaultValue The default value of the parameter
     * @return the value of a parameter. If this is not defined, the defaultValue is given
     */
    private boolean getBooleanValueFromMap(Map parameters, XS_QName parameterName, boolean defaultValue) {
        XdmSequence param = EmptySequence.EmptySequence;
        if (parameters.contains(parameterName))
            param = parameters.get(parameterName).first();
        // Only a first item of type XS_Boolean counts. A missing entry, an empty value or any
        // other type gives defaultValue.
        if ((!param.isEmpty()) && (param.first() instanceof XS_Boolean)) {
            return ((XS_Boolean) param.first()).getBooleanValue();
        } else {
            return defaultValue;
        }
    }

    /**
     * Get the ContentHandler where XML events should be sent
     *
     * @return the content handler
     */
    @Override
    public ContentHandler getHandler() {
        return this;
    }

    @Override
    public LexicalHandler getLexicalHandler() {
        return this;
    }

    public DTDHandler getDTDHandler() {
        return this;
    }

    @Override
    public NodeModel getNodeModel() {
        return StandardNode.theNodeModel;
    }


    @Override
    public List<ModelNode> getResult() throws TransformerException {
        // Flushes text still in the buffer, for example a fragment that ends in characters with no
        // closing event. Without this, that text would be missing from the result.
        makeText();
        /**if no root node was found, the receiver should throw a TransformerException*/
        if (theResult == null || theResult.size() == 0)
            throw new TransformerException(NO_RESULT_FOUND_EXCEPTION);
        else return theResult;
    }

    @Override
    public void characters(char[] chars, int i, int i1) throws SAXException {
        // A parser may split one run of text into several calls. Appending here joins adjacent
        // chunks into a single text node.
        text.append(chars, i, i1);
    }

    private void makeText() {
        // An empty buffer never produces a text node.
        if (text.length() == 0)
            return;
        TextNode theTextNode = new TextNode(text.toString());
        if (currentParent != null) {
            currentParent.addChild(theTextNode);
        } else
            theResult.add(theTextNode);
        // A fresh buffer is needed so flushed text is not emitted again.
        text = new StringBuffer();
    }

    @Override
    public void endDocument() throws SAXException {
        makeText();
        if (currentParent != null) {
            // Unparsed entities and notations passed in at construction are attached only when the
            // open parent is a document node. Items of any other type in those sequences are
            // skipped.
            if (currentParent instanceof DocumentNode) {
                Iterator i = theUnparsedEntities.iterator();
                while(i.hasNext()) {
                    XdmItem next = (XdmItem) i.next();
                    if (next instanceof UnparsedEntity)
                        ((DocumentNode)currentParent).addUnparsedEntity((UnparsedEntity)next);
                }
                /**Add Notations*/
                i = theNotations.iterator();
                while(i.hasNext()) {
                    XdmItem next = (XdmItem) i.next();
                    if (next instanceof Notation)
                        ((DocumentNode)currentParent).addNotation((Notation)next);
                }
            }
            currentParent.shrink();
        }
        // After this, further events become top-level result items.
        currentParent = null;
    }

    @Override
    public void endElement(String nameSpacUri, String localName, String qName) throws SAXException {
        if (currentParent == null) {
            // An end tag with no open parent is ignored, and buffered text stays buffered.
            return;
        }
        makeText();
        if (currentParent != null) {
            currentParent.shrink(); //this will recreate the children array, and thus shrink the tree.
            // Moves up one level. Closing a root element that has no document node leaves the
            // parent null.
            currentParent = (ParentNode) currentParent.getParent();
            theSystemIds.poll();
        }
    }

    @Override
    public void endPrefixMapping(String s) throws SAXException {
        // Only drops a mapping still waiting for its element. Mappings already attached to an
        // element stay on it.
        theNamespaces.remove(s);
    }

    @Override
    public void ignorableWhitespace(char[] chars, int i, int i1) throws SAXException {
        // Unless removal is requested, ignorable whitespace becomes ordinary text.
        if (!removeIgnorableWhitespace)
            characters(chars, i, i1);
    }

    @Override
    public void processingInstruction(String s, String s1) throws SAXException {
        makeText();
        // The target becomes a name in no namespace.
        ProcessingInstructionNode aInstruction = new ProcessingInstructionNode(new XS_QName(new QName(s)), new XS_String(s1));
        if (currentParent != null) {
            currentParent.addChild(aInstruction);
        } else
            theResult.add(aInstruction);
    }

    private Locator theLocator = null;

    @Override
    public void setDocumentLocator(Locator locator) {
        this.theLocator = locator;
    }

    @Override
    public void skippedEntity(String s) throws SAXException {
    }

    /**
     * Only the result list, the open parent and the stack of system ids are cleared.
     */
    @Override
    public void reset() {
        theResult.clear();
        currentParent = null;
        theSystemIds.clear();
    }

    @Override
    public void startDocument() throws SAXException {
        // The document node is both the first result item and the parent for everything that
        // follows.
        currentParent = new DocumentNode(theDocumentBaseURI, theBaseURI);
        theResult.add(currentParent);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        makeText();
        String tmpUri = uri;
        // XHTML output method has a different policy on namespace output
        if (omitXHTMLNamespace && "http://www.w3.org/1999/xhtml".equals(uri))
            tmpUri = null;
        QName qn = makeQName(localName, qName, tmpUri);
        XS_AnyURI anURI = null;
        ElementNode elementNode;
        // Line and column are recorded only when a locator was supplied and the line-number
        // parameter is true.
        if (theLocator != null && useLineNumbers) {
            elementNode = new ElementNodeNumbered(new XS_QName(qn), theLocator.getLineNumber(), theLocator.getColumnNumber());
        } else
            elementNode = new ElementNode(new XS_QName(qn));

        /**first add the namespaces, so that they are available for the attributes*/
        {
            // Namespaces go on first so that prefix lookups in fixAttributePrefix can see them.
            for (String prefix : theNamespaces.keySet()) {
                String prefixedUri = theNamespaces.get(prefix);
                elementNode.addNamespace(new NamespaceNode(new XS_QName(new QName(prefix)), new XS_String(prefixedUri)));
            }
            // Clearing stops these mappings from also landing on the next element.
            theNamespaces.clear();
        }
        //add the attributes
        if (attributes == null)
            throw new SAXException("Illegal value in startElement: attributes may not be null");
        {
            /*Handle xml:base if provided */
            String xmlBase = null;
            // Every attribute is added, xml:base included. If xml:base occurs more than once, the
            // last one wins.
            for (int i = 0; i < attributes.getLength(); i++) {
                if ("base".equals(attributes.getLocalName(i)) && XML_Namespace.equals(attributes.getURI(i))) {
                    xmlBase = attributes.getValue(i);
                }
                addAttribute(elementNode, attributes, i);
            }

            //if no xml:base was provided, and the locator returns a system ID other than the parent's (an entity boundary), then create the xml:base from the System ID
            String systemId = theLocator == null ? null : theLocator.getSystemId();
            if (xmlBase == null && systemId != null && !systemId.equals(theSystemIds.peek()))
                xmlBase = systemId;
            theSystemIds.push(systemId);

            if (xmlBase != null) {
                XS_AnyURI aURI = null;
                //First calculate the new base URI
                if (XS_AnyURI.isAbsolute(xmlBase)) {
                    aURI = XS_AnyURI.makeXS_AnyURI(xmlBase);
                } else {
                    // A relative base is resolved against the nearest ancestor that has a base. If
                    // there is none, the element gets no base.
                    aURI = currentParent == null ? null : getCurrentBaseURI(currentParent);
                    if (aURI != null)
                        aURI = aURI.resolve(xmlBase);
                }
                // if the new base is not equal to the currentURI, override the currentURI. Otherwise make the baseURI null.
                if (currentParent == null || aURI == null || !aURI.equals(currentParent.getBaseURI())) {
                    anURI = aURI;
                    elementNode.baseURI = anURI;
                }
            }
            /*Handle namespace declarations given as attributes */
            for (int i = 0; i < attributes.getLength(); i++) {
                addNamespace(elementNode, attributes, i);
            }
        }
        if (currentParent != null) {
            currentParent.addChild(elementNode);
        } else
            theResult.add(elementNode);
        // The new element becomes the parent, so the following events nest inside it.
        currentParent = elementNode;
    }

    /**
     * Get the current Base URI of the parent
     *
     * @param parent the parent
     * @return the appropriate baseURI
     */
    public static XS_AnyURI getCurrentBaseURI(ParentNode parent) {
        // Walks up until some ancestor has a base URI. Returns null when none does. parent must be
        // non-null.
        if (parent.getBaseURI() != null)
            return parent.getBaseURI();
        else {
            ParentNode theParent = (ParentNode) parent.getParent();
            if (theParent == null)
                return null;
            return getCurrentBaseURI(theParent);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Any URI in the ignore list is dropped, whatever its prefix.
        for (String s : theMappingsToIgnore) {
            if (s.equals(uri))
                return; //ignore prefix mapping
        }

        // In delayed mode the mapping is sent after its startElement, so it goes on the element
        // already open. Otherwise it waits in theNamespaces for the next element.
        if (prefixMappingIsDelayed && (currentParent instanceof ElementNode)) {
            ElementNode currentElement = (ElementNode) currentParent;
            currentElement.addNamespace(new NamespaceNode(new XS_QName(new QName(prefix)), new XS_String(uri)));
        } else
            theNamespaces.put(prefix, uri);
    }

    @Override
    public void comment(char[] uncastedCharArray, int offset, int length) throws SAXException {
        // Flushing first keeps text before the comment as a separate node in document order. This
        // happens even when the comment itself is dropped.
        makeText();
        //Comments are delivered by LexicalHandler, but ignored while inside the DTD
        if (ignoreComment)
            return;
        String aCommentString = new String(uncastedCharArray, offset, length);
        //Some parsers deliver the comment delimiters as part of the text; strip them.
        if (aCommentString.startsWith("<!--"))
            aCommentString = aCommentString.substring(4); //cut the start tag off
        if (aCommentString.endsWith("-->"))
            aCommentString = aCommentString.substring(0, aCommentString.length() - 3);//cut the end tag off
        CommentNode theCommentNode = new CommentNode(new XS_String(aCommentString));
        if (currentParent != null) {
            currentParent.addChild(theCommentNode);
        } else
            theResult.add(theCommentNode);
    }

    @Override
    public void endCDATA() throws SAXException {
    }

    @Override
    public void endDTD() throws SAXException {
        // Comments are recorded again once the DTD has ended.
        ignoreComment = false;
    }

    @Override
    public void endEntity(String s) throws SAXException {
    }

    @Override
    public void startCDATA() throws SAXException {
    }

    @Override
    public void startDTD(String s, String s1, String s2) throws SAXException {
        // Comments inside the DTD are dropped until endDTD.
        ignoreComment = true;
    }

    @Override
    public void startEntity(String s) throws SAXException {
    }


    /**
     * Make an XdmQName, where namespaces may or may not be set
     *
     * @param localName     the local name
     * @param qName         the qName
     * @param namespaceName the namespace name
     * @return an XdmQName
     */
    private QName makeQName(String localName, String qName, String namespaceName) {
        QName qn;
        // With no namespace and a non-empty local name, the name has neither namespace nor prefix.
        // For example, localName "a", qName "p:a" and namespace "urn:x" give {urn:x}a with prefix
        // p. A qName without a colon that differs from localName, such as "xmlns" with an empty
        // local name, becomes prefix "xmlns" with an empty local part.
        if ((namespaceName == null || namespaceName.equals("")) && !"".equals(localName))
            qn = new QName(localName);
        else {
            if (qName.equals(localName))
                qn = new QName(namespaceName, localName);
            else {
                String[] parts = qName.split(":");
                if (parts.length == 2)
                    qn = new QName(namespaceName, parts[1], parts[0]);
                else
                    qn = new QName(namespaceName, "", parts[0]);
            }
        }
        return qn;
    }

    /**
     * Add an attribute to the current ElementNode
     *
     * @param node       the element
     * @param attributes the list of current attributes
     * @param i          the attribute index
     * @throws SAXException if anything goes wrong
     */
    private void addAttribute(ElementNode node, Attributes attributes, int i) throws SAXException {
        QName attributeQName =
                makeQName(attributes.getLocalName(i), attributes.getQName(i), attributes.getURI(i));
        //if an attribute has a namespace but no prefix, try to give it a prefix
        if (attributeQName.getPrefix().trim().length() == 0 && attributeQName.getNamespaceURI().trim().length() != 0)
            attributeQName = fixAttributePrefix(node, attributeQName);
        // Namespace declarations never become attribute nodes. addNamespace handles them.
        if ("xmlns".equals(attributeQName.getPrefix()) || XMLNS_Namespace.equals(attributeQName.getNamespaceURI()))
            return; //do not add namespace declarations as attributes
        AttributeNode aNode = new AttributeNode(new XS_QName(attributeQName), new XS_String(attributes.getValue(i)));
        node.addAttribute(aNode);
    }

    /**
     * give a prefix to an attribute with a known namespace, but unprovided prefix.
     *
     * @param node          the current node, where attributes are added
     * @param attributeQName the original attributeQName
     * @return a QName with a prefix, or the original if no free prefix could be determined
     */
    private QName fixAttributePrefix(ElementNode node, QName attributeQName) {
        //First check whether the xml namespace is used.
        if (XML_Namespace.equals(attributeQName.getNamespaceURI())) { //attributes like xml:id, xml:base, or xml:lang
            // The xml namespace is always bound to "xml" and needs no declaration.
            return new QName(attributeQName.getNamespaceURI(), attributeQName.getLocalPart(), "xml");
        }
        //check whether this prefix has been declared before
        String prefix = findPrefix(node, attributeQName.getNamespaceURI());
        if (prefix != null)
            return new QName(attributeQName.getNamespaceURI(), attributeQName.getLocalPart(), prefix);

        /*  Try "prefix_0", "prefix_1", ... as a prefix until a free one is found. On failure, simply return the original qName. */
        int i = 0;
        try {
            // Tries prefix_0, prefix_1 and so on, taking the first one with no binding on the
            // element. If prefix_0 is bound, the attribute gets prefix_1.
            while (node.getUriForPrefix("prefix_" + i) != null)
                i++;
            return new QName(attributeQName.getNamespaceURI(), attributeQName.getLocalPart(), "prefix_" + i);
        } catch (XPathException e) {
            // If a prefix lookup fails, the attribute keeps its unprefixed name.
            return attributeQName;
        }
    }

    private String findPrefix(ElementNode node, String namespaceURI) {
        String prefix = node.getPrefixForURI(namespaceURI);
        if (prefix != null)
            return prefix;
        // The element's own namespaces are checked first, then those in scope on the open parent,
        // if there is one.
        return currentParent == null ? null : currentParent.getPrefixForURI(namespaceURI);
    }

    /**
     * Add a namespace declaration to the current ElementNode
     *
     * @param node       the element
     * @param attributes the list of attributes that (also) contains namespace declarations
     * @param i          the index of the attribute that is a namespace declaration
     * @throws SAXException if anything goes wrong
     */
    private void addNamespace(ElementNode node, Attributes attributes, int i) throws SAXException {
        final QName qName =
                makeQName(attributes.getLocalName(i), attributes.getQName(i), attributes.getURI(i));
        // Only attributes whose built name has the prefix "xmlns" are taken as declarations.
        if ("xmlns".equals(qName.getPrefix())) {
            XS_QName name = new XS_QName(new QName(qName.getNamespaceURI(), qName.getLocalPart(), qName.getPrefix()));
            XS_String value = new XS_String(attributes.getValue(i));
            for (ModelNode n : node.getNamespaceNodes()) {
                NamespaceNode namespaceNode = (NamespaceNode) n;
                // A declaration with the same name and value as one already on the element is not
                // added twice.
                if (namespaceNode.getNodeName().equals(name) && namespaceNode.getTypedValue().equals(value))
                    return;
            }
            NamespaceNode aNode = new NamespaceNode(name, value);
            node.addNamespace(aNode);
        }
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId) throws SAXException {
        // Declarations are recorded only while a document node is open, which is the case during
        // the DTD. Anywhere else they are dropped.
        if (currentParent instanceof DocumentNode)
            ((DocumentNode) currentParent).addNotation(name, publicId, systemId);
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
        if (currentParent instanceof DocumentNode)
            ((DocumentNode) currentParent).addUnparsedEntity(name, publicId, systemId, notationName);
    }

}
