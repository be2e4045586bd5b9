/*
 * Resolves XInclude include elements in a node tree: a compiled pattern finds each include
 * element, the context's filesystem loads the referenced resource, and any includes inside that
 * resource are resolved recursively before the result replaces the include element. With parse set
 * to xml, the whole resource is emitted, or only the nodes an xpointer selects. With text, the
 * resource's string value is emitted. Every includer made for a nested level shares one URI stack,
 * so a resource that reaches itself again raises a cyclic include error. Any failure during an
 * include is reported as dynamic error XC0029 for the configured step.
 */
package com.dalrovio.morganaxproc3.tools;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.MatchEmitter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;
import com.dalrovio.morganaxquery.XQueryAddingException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Resolves xi:include elements, including nested includes and xpointer selections.
 */
public class XIncluder {

    /**
     * Attribute names are built with no namespace, so only unprefixed href, parse, xpointer and
     * encoding attributes on the include element are read.
     */
    private static final XS_QName Att_Href = new XS_QName(new QName("href"));
    private static final XS_QName Att_Parse = new XS_QName(new QName("parse"));
    private static final XS_QName Att_XPointer = new XS_QName(new QName("xpointer"));
    private static final XS_QName Att_Encoding = new XS_QName(new QName("encoding"));    
    
    /**
     * Supplies the XPath engine, resource descriptors and node model used for loading and
     * matching.
     */
    private final DynamicXProcContext theContext;
    private final MoPLLocator theLocator;
    private final QName theStepType;
    private final String theStepName;
    /**
     * Held by this includer and by every nested includer built through newXIncluder, so cycle
     * detection covers the whole chain from the outermost document down.
     */
    private final URIStack theIncludeStack;
 
    /**
     * @param context
     * @param locator
     * @param stepType
     * @param stepName
     */
    public XIncluder(final DynamicXProcContext context, final MoPLLocator locator, final QName stepType, final String stepName) {
        // The public constructor always starts a fresh include stack; only nested levels reuse an
        // existing one through the private constructor.
        this(context, locator, stepType, stepName, null);
    }

    /**
     * @param context
     * @param locator
     * @param stepType
     * @param stepName
     * @param includeStack shared stack of included URIs, or null to start a new one
     */
    private XIncluder(final DynamicXProcContext context, final MoPLLocator locator, final QName stepType, final String stepName, final URIStack includeStack) {
        super();
        this.theContext = context;
        this.theLocator = locator;
        this.theStepType = stepType;
        this.theStepName = stepName;
        // A null stack means this is a top-level includer, so a new empty stack is created.
        if (includeStack == null) {
            this.theIncludeStack = new URIStack();
        } else {
            this.theIncludeStack = includeStack;
        }
    }

    /**
     * @return an includer for the next level, sharing the include stack
     */
    private XIncluder newXIncluder() {
        // Copies the same context, locator and step identity, so errors raised at any nesting
        // depth name the same step.
        return new XIncluder(this.theContext, this.theLocator, this.theStepType, this.theStepName, this.theIncludeStack);
    }

    /**
     * Replaces all xi:include elements in the node with the included content.
     *
     * @param node
     * @param baseURI 
     * @return the node with all includes resolved
     * @throws DynamicXProcError 
     * @throws XQueryAddingException 
     * @throws XPathException 
     */
    public ModelNode include(final ModelNode node, final XS_AnyURI baseURI, final boolean fixupXMLBase, final boolean fixupLang) throws DynamicXProcError, XPathException, XQueryAddingException {
        
        // Compile XInclude pattern
        XPathMatcher includeMatcher = null;
        try {
            // The pattern uses the Q{uri}local form, which carries its namespace inline, so the
            // anonymous namespace context needs no prefix bindings and returns null for every
            // lookup.
            includeMatcher = this.theContext.getXPathEngine(XProcEngine.TheDefaultXPathVersion).compilePattern("//Q{http://www.w3.org/2001/XInclude}include", null, null, new NamespaceContext() {
                
                @Override
                public String getNamespaceURI(String prefix) {
                    return null;
                }

                @Override
                public String getPrefix(String namespaceURI) {
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    return null;
                    
                }});
        } catch (final XPathException e) {
            // The pattern is constant; compile errors are ignored
        }

        // Prepare match processor
        final XPathMatchProcessor matchProcessor = new XPathMatchProcessor(includeMatcher, baseURI, new MatchAdapter() {
            // Called once for each matched include element; it loads the resource, emits its
            // replacement content through the processor's emitter, and keeps the stack balanced
            // around the nested resolution.
            public boolean matchedElement(final XPathMatchProcessor processor, final ModelNode includeElement) throws DynamicXProcError  {
                try {
                    String hrefAtt = getAttributeValue(includeElement, Att_Href);
                    String parseAtt = getAttributeValue(includeElement, Att_Parse);
                    String xpointerAtt = getAttributeValue(includeElement, Att_XPointer);
                    String encodingAtt = getAttributeValue(includeElement, Att_Encoding);
                    
                    // A missing href is passed on as an empty string rather than null, so resource
                    // resolution always receives a string.
                    if (hrefAtt == null) {
                        hrefAtt = "";
                    }

                    String parseMode;
                    if (parseAtt == null) {
                        parseMode = "xml";
                    } else {
                        // The parse value is trimmed and lowercased, so " TEXT " selects text
                        // mode; with no attribute, xml is assumed.
                        parseMode = parseAtt.trim().toLowerCase();
                    }

                    // The include element's own base URI is preferred; the base URI given to
                    // include is used only when that is null or blank.
                    XS_AnyURI theBaseURI = includeElement.getBaseURI();
                    if( theBaseURI == null || theBaseURI.getStringValue().trim().length() == 0) {
                        theBaseURI = baseURI;
                    }
                    XProcFilesystem.ResourceDescriptor resourceDescriptor = theContext.getResourceDescriptor(hrefAtt, theBaseURI.getStringValue(), MorganaPKG.UriSpaces.RESOURCE);
                    // The check comes before registration: a URI already on the stack is being
                    // included further up the current chain, so continuing would recurse forever.
                    if (theIncludeStack.inStack(resourceDescriptor.getURI())) {
                        throw new Exception("Cyclic include via '" + resourceDescriptor.getURI().toString() + "'.");
                    }

                    // Register includeURI
                    theIncludeStack.registerURI(resourceDescriptor.getURI());

                    // Load content
                    String contentType = resourceDescriptor.getContentType();
                    // With parse='text', XML and HTML resources are read as plain text
                    if (parseMode.equals("text") && MediatypeChecker.XML_HTML_MediatypeChecker.contains(contentType)) {
                        contentType = "text/plain";
                    }
                    // The resource is loaded before the parse mode is validated, so an unsupported
                    // parse value still triggers a load first.
                    XProcDocument document = XProcDocument.makeXProcDocument(theContext.getNodeModel(), null , contentType, resourceDescriptor.getURI(), encodingAtt, Map.EmptyMap, Map.EmptyMap, resourceDescriptor, theLocator, false);

                    // INCLUDE NEXT LEVEL MEMBERS
                    ModelNode resource = newXIncluder().include((ModelNode)document.getRepresentation().first(), baseURI, fixupXMLBase, fixupLang);

                    if (parseMode.equals("xml")) {
                        // Xml mode requires the loaded document to be an XMLDocument; anything
                        // else becomes an IOException and then XC0029.
                        if (!(document instanceof XMLDocument)) {
                            throw new IOException("Resource '" + resourceDescriptor.getURI().getStringValue() + "' is not an XML document."); 
                        }

                        if (xpointerAtt == null || xpointerAtt.trim().equals("")) {
                            // With no xpointer, or a blank one, the whole resolved resource is
                            // emitted, using the loaded document's base URI and language for the
                            // fixups.
                            emitDocument(processor.getEmitter(), resource, document.getBaseURI(), document.getXMLLang(), fixupXMLBase, fixupLang);
                        } else {
                            // Each selected node is handled by kind: a document node emits the
                            // whole resource, elements are rebuilt with fixups, and all other
                            // nodes are copied unchanged.
                            XdmItemIterator itemIterator = resolveXPointer(resource, xpointerAtt).iterator();
                            while(itemIterator.hasNext()) {
                                ModelNode pointedNode = (ModelNode)itemIterator.next();
                                if (pointedNode.getNodeKind()==ModelNode.NodeKinds.DOCUMENT_NODE) {
                                    // A selected document node emits the entire resolved resource
                                    // rather than the node itself, so an xpointer that selects the
                                    // root twice emits the resource twice.
                                    emitDocument(processor.getEmitter(), resource, document.getBaseURI(), document.getXMLLang(), fixupXMLBase, fixupLang);
                                } else if (pointedNode.getNodeKind()==ModelNode.NodeKinds.ELEMENT || pointedNode.getNodeKind()==ModelNode.NodeKinds.SCHEMA_ELEMENT) {
                                    // Selected elements use their own base URI and xml:lang for
                                    // the fixups, not the document's.
                                    emitElement(processor.getEmitter(), pointedNode, pointedNode.getBaseURI(), pointedNode.getXMLLang(), fixupXMLBase, fixupLang);
                                }  else {
                                    processor.getEmitter().emit(pointedNode);
                                }
                            }
                            
                        }
                    } else if (parseMode.equals("text")) {
                        if (!(document instanceof TextDocument)) {
                            throw new IOException("Resource '" + resourceDescriptor.getURI().getStringValue() + "' is not a TEXT document."); 
                        }

                        // Text mode adds the document's string value as text in place of the
                        // include element.
                        processor.getEmitter().addText(((TextDocument)document).getXS_StringValue());
                    } else {
                        throw new Exception("parse='" + parseMode + "' not implemented.");
                    }

                    // Pop includeURI
                    theIncludeStack.removeURI(resourceDescriptor.getURI());
                    
                } catch (Exception e) {
                    // Every exception, including the cycle and unsupported-parse messages, is
                    // rethrown as XC0029 with the exception's simple class name and message.
                    throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0029, theStepType, theStepName, theLocator, "Error of type '"  + e.getClass().getSimpleName() + "': " + e.getMessage(), theContext.getNodeModel());
                }

                // Do not cascade
                return false;
            }

            public void unexpectedNode(final ModelNode node) throws DynamicXProcError  {
                // We're going to drop all other nodes
            }

            // Rebuilds an element by hand so xml:base and xml:lang can be rewritten: namespaces
            // and the other attributes are copied, the fixup attributes are added, then the
            // children are copied as they are.
            private void emitElement(ModelNodeEmitter emitter, ModelNode element, XS_AnyURI baseURI, String lang, boolean fixupXMLBase, boolean fixupLang) throws DynamicXProcError, XQueryAddingException, XPathException {
                emitter.startElement(element.getNodeName(), element.getBaseURI());
                emitter.addNamespaces(element.getNamespaceNodes());

                // Add all attributes except xml:base
                XdmItemIterator iterator = element.getAxis(ModelNode.NodeAxis.ATTRIBUTE).iterator();
                while(iterator.hasNext()) {
                    final ModelNode nextAttribute = (ModelNode)iterator.next();
                    // An existing xml:base is dropped even when fixupXMLBase is false, so a copied
                    // element carries xml:base only from the fixup below.
                    if (!nextAttribute.getNodeName().getValue().equals(new QName("http://www.w3.org/XML/1998/namespace", "base"))) {
                        emitter.addAttribute(nextAttribute.getNodeName(), nextAttribute.getXS_StringValue());
                    }
                }
                
                // Set xml:base
                if (fixupXMLBase) {
                    // The element's own base URI wins; the baseURI argument is used only when the
                    // element reports none.
                    XS_AnyURI uri = element.getBaseURI();
                    if (uri == null) {
                        uri = baseURI;
                    }
                    emitter.addAttribute(new XS_QName(new QName("http://www.w3.org/XML/1998/namespace", "base", "xml")), new XS_String(uri.getStringValue()));
                }
                
                // Set xml:lang
                if (fixupLang) {
                    String _lang = lang;
                    if (_lang == null) {
                        // A null language still produces an xml:lang attribute, with an empty
                        // value.
                        _lang = "";
                    }
                    emitter.addAttribute(new XS_QName(new QName("http://www.w3.org/XML/1998/namespace", "lang", "xml")), new XS_String(_lang));
                }
                
                iterator = element.getAxis(ModelNode.NodeAxis.CHILD).iterator();
                while(iterator.hasNext()) {
                    // Children are emitted unchanged, so only this top element receives the base
                    // and language fixups.
                    emitter.emit((ModelNode)iterator.next());
                }
                
                emitter.endElement();
            }
            
            // With either fixup enabled, the document node is unwrapped: top-level elements are
            // rebuilt with the document's base URI and language, and other top-level nodes such as
            // comments are emitted as they are. With no fixups, the document node is emitted
            // whole.
            private void emitDocument(ModelNodeEmitter emitter, ModelNode document, XS_AnyURI baseURI, String lang, boolean fixupXMLBase, boolean fixupLang) throws DynamicXProcError, XQueryAddingException, XPathException {
                if (fixupXMLBase || fixupLang) {
                    XdmItemIterator iterator = document.getAxis(ModelNode.NodeAxis.CHILD).iterator();
                    while(iterator.hasNext()) {
                        ModelNode next = (ModelNode)iterator.next();
                        if (next.getNodeKind()==ModelNode.NodeKinds.ELEMENT || next.getNodeKind()==ModelNode.NodeKinds.SCHEMA_ELEMENT) {
                            emitElement(emitter, next, baseURI, lang, fixupXMLBase, fixupLang);
                        }  else {
                            emitter.emit(next);
                        }
                    }
                } else {
                    emitter.emit(document);
                }
            }
            
            },
            new MatchEmitter() {
                // KEEP MATCHING; KEEP YOUR CHANGES
                public void unmatchedElement(final XPathMatchProcessor processor, final ModelNode element) throws DynamicXProcError, XPathException {
                    // Elements that are not includes are reopened with their name, base URI and
                    // namespace nodes, so matching continues inside them.
                    processor.getEmitter().startElement(element.getNodeName(), element.getBaseURI());
                    processor.getEmitter().addNamespaces(element.getNamespaceNodes());
                }
            });

        // Runs the match over the input node and returns the rewritten tree the processor builds.
        return matchProcessor.match(node);
    }

    /**
     * @return the nodes selected by the xpointer
     * @throws Exception 
     */
    private XdmSequence resolveXPointer(final ModelNode resource, final String xpointer) throws Exception {
        // Results from every scheme part are concatenated in order. Namespace declarations take
        // effect only for parts after them, because they are added to the resolver as the loop
        // reaches them.
        XdmSequence resultingSequence = EmptySequence.EmptySequence;
        final Namespaces namespaces = new Namespaces();

        List<PointerElement> pointerList = parseXPointer(xpointer);
        for(int i=0 ; i<pointerList.size() ; i++) {
            switch(pointerList.get(i).getName()) {
                case Namespace:
                    // For example, "p=urn:a" declares prefix p for urn:a; data that does not split
                    // into exactly two pieces declares nothing.
                    String[] nsScheme = pointerList.get(i).getData().split("\\=");
                    if (nsScheme.length==2) {
                        namespaces.declare(nsScheme[0], nsScheme[1]);
                    }
                    break;
                    
                case Element: {
                        String id = pointerList.get(i).getData();

                        // Only a bare ID is supported, no child sequence
                        if (id.indexOf("/")!=-1) {
                            throw new Exception("Navigation in xpointer:element not supported");
                        }

                        // Selects every element whose xml:id equals the given ID, anywhere in the
                        // resource.
                        resultingSequence = resultingSequence.concat(theContext.getXPathEngine(XProcEngine.TheDefaultXPathVersion).compile("//element()[@xml:id='" + id + "']"
                                                                       , null, null, null, namespaces).select(resource));
                    }
                    break;
                    
                case XPath:
                    // The xpath scheme's data is compiled as an XPath expression, with any
                    // prefixes declared by earlier xmlns parts.
                    resultingSequence = resultingSequence.concat(theContext.getXPathEngine(XProcEngine.TheDefaultXPathVersion).compile(pointerList.get(i).getData()
                                                                   , null, null, null, namespaces).select(resource));
                    break;
                    
                case ShortHand:
                    String shortHand = pointerList.get(i).getData();
                    // A shorthand pointer is treated like element() with a bare ID.
                    resultingSequence = resultingSequence.concat(theContext.getXPathEngine(XProcEngine.TheDefaultXPathVersion).compile("//element()[@xml:id='" + shortHand + "']", null, null, null, namespaces).select(resource));
                    break;
            }
        }

        return resultingSequence;
    }

    /**
     * @param xpointer
     * @return the scheme parts of the xpointer
     */
    private List<PointerElement> parseXPointer(final String xpointer) {
        // Splits an xpointer into scheme parts. For example, "xmlns(p=urn:a) xpath(//p:x)" yields
        // Namespace "p=urn:a" and XPath "//p:x". Unknown scheme names are scanned but dropped.
        final ArrayList<PointerElement> result = new ArrayList<PointerElement>();
        int i = 0;
        while(i<xpointer.length()) {
            final int start = i;
            
            // Scan for 'name'
            while(i<xpointer.length() && xpointer.charAt(i) != '(') {
                i++;
            }
            // With no '(' left, the rest of the string from start becomes a shorthand part; i
            // already equals the length, so the loop then ends.
            if (i==xpointer.length()) {
                result.add(new PointerElement(SchemaNames.ShortHand, xpointer.substring(start)));
                continue;
            }
            final String name = xpointer.substring(start, i);

            // Counts nesting so that parentheses inside the data stay part of it, as in
            // xpath(count(//a)).
            int openCount = 1;

            // Scan for 'data'
            i++;
            final int start2 = i;
            
            while(i<xpointer.length() && openCount>0) {
                // A caret skips the following character, so escaped parentheses do not change the
                // count.
                if (xpointer.charAt(i) == '^') {
                  i++;
                } else if (xpointer.charAt(i) == '(') {
                  openCount ++;  
                } else if (xpointer.charAt(i) == ')') {
                  openCount --;  
                }
                i++;
            }
            // i-1 excludes the closing parenthesis, then the escapes are undone: "f^(x^)" becomes
            // "f(x)" and "^^" becomes "^".
            final String data = xpointer.substring(start2, i-1).replaceAll("\\^\\(", "(").replaceAll("\\^\\)", ")").replaceAll("\\^\\^", "^");

            // Find 'PointerElement'
            if (name.toLowerCase().equals("element")) {
                result.add(new PointerElement(SchemaNames.Element, data));

            } else if (name.toLowerCase().equals("xpath")) {
                result.add(new PointerElement(SchemaNames.XPath, data));

            } else if (name.toLowerCase().equals("xmlns")) {
                result.add(new PointerElement(SchemaNames.Namespace, data));
            }

            // Skips whitespace between scheme parts so the next name starts at its first real
            // character.
            while(i<xpointer.length() && (xpointer.charAt(i) == ' ' || xpointer.charAt(i) == '\t' || xpointer.charAt(i) == '\n' || xpointer.charAt(i) == '\r')) {
                i++;
            }
        }
        return result;
    }

    /**
     * @param node
     * @param attribute
     * @return the attribute's value, or null if absent
     * @throws XPathException 
     */
    private String getAttributeValue(final ModelNode node, final XS_QName attribute) throws XPathException {
        // Returns the attribute's string value, or null when the element has no such attribute.
        final ModelNode attributeNode = node.getAttribute(attribute);
        if (attributeNode != null) {
            return attributeNode.getStringValue();
        }
        return null;
    }
    
    /**
     * Prefix map filled from xmlns parts; declaring the same prefix again replaces the earlier
     * namespace.
     */
    private class Namespaces implements NamespaceResolver {
        private final HashMap<String, String> theMap;

        public Namespaces() {
            super();
            this.theMap = new HashMap<String, String>();
        }

        /**
         * @param prefix
         * @param namespace
         */
        public void declare(final String prefix, final String namespace) {
            this.theMap.put(prefix, namespace);
        }

        /**
         * @param prefix
         * @return the declared namespace, or null
         */
        public String getNamespaceForPrefix(final String prefix) {
            return this.theMap.get(prefix);
        }
    }

    /**
     * ShortHand marks a bare name with no parentheses; the others correspond to the element, xpath
     * and xmlns schemes.
     */
    private enum SchemaNames {
        ShortHand, Element, XPath, Namespace;
    }

    /**
     * One parsed scheme part: its kind and its unescaped data.
     */
    private class PointerElement {
        private final String schemaData;
        private final SchemaNames schemaName;
        
        /**
         * @param name
         * @param data
         */
        private PointerElement(final SchemaNames name, final String data) {
            this.schemaName = name;
            this.schemaData = data;
        }

        public SchemaNames getName() {
            return this.schemaName;
        }

        public String getData() {
            return this.schemaData;
        }
    }
    
    /**
     * A list used as a stack of URIs being included; membership and removal depend on XS_AnyURI
     * equality, and removal drops the first equal entry.
     */
    private class URIStack {
        private ArrayList<XS_AnyURI> theStack;
        
        public URIStack() {
            super();
            this.theStack = new ArrayList<XS_AnyURI>();
        }
        
        /**
         * @param uri
         */
        public void registerURI(final XS_AnyURI uri) {
            this.theStack.add(uri);
        }

        /**
         * @param uri
         */
        public void removeURI(final XS_AnyURI uri) {
            this.theStack.remove(uri);
        }

        /**
         * @param uri
         * @return true if the URI is currently being included
         */
        public boolean inStack(final XS_AnyURI uri) {
            return this.theStack.contains(uri);
        }
        
    }

}
