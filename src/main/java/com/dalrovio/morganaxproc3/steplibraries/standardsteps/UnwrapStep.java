package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import javax.xml.namespace.QName;

public class UnwrapStep extends AtomicXProcStep {
    
    static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "unwrap");
    private final StepSignature theSignature = new StepSignature(); 
    private static final XS_String Match_Default = new XS_String("/*");

    /**
     * Each instance builds its own signature: one source port for XML or HTML, one result port,
     * and the match option typed as exactly one string.
     */
    UnwrapStep() {
        theSignature.setType(theStepName);
        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.XML_HTML_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));         
        theSignature.addDynamicOption(new OptionDeclaration(Option_Match, false, SequenceType.STRING_ONE));        
    } 
    
    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {
        return new AtomicXProcStepImplementation() {
            
            @Override
            public void run(MessageSupplier controller) throws SuspendExecution {
                XMLDocument document = getXMLDocument(controller,"source");
                // The option value is taken as a plain string whether it came from the pipeline or
                // from Match_Default.
                final String match = getOptionValue(controller,Option_Match,Match_Default).getStringValue();
                XPathMatcher matcher = null;

                try {
                    // Prefixes in the pattern resolve against the namespaces in scope for the
                    // match option. If compilation fails, XD0030 is raised and run returns without
                    // writing to result.
                    matcher = getXPathEngine(controller).compilePattern(match, null, null, getStaticContext(controller).getNamespaceContext(Option_Match));
                } catch (XPathException err) {
                    raiseError(controller,
                            DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), 
                            getLocator(controller), "Error in match XPath expression '" + match + "': " + err.getMessage(), getDynamicContext(controller).getNodeModel()));                        
                    return;
                } 
                // The processor drives the traversal, and the anonymous adapter decides what
                // happens at each match; the document's base URI is passed along with the matcher.
                XPathMatchProcessor matchProcessor = new XPathMatchProcessor(matcher, document.getBaseURI(), new MatchAdapter() {
                    // Drops the matched node itself and hands each of its children back to the
                    // processor one by one, so the children go through the same processing instead
                    // of being copied directly.
                    private void emit(XPathMatchProcessor processor, ModelNode document) throws DynamicXProcError {
                        try {
                            XdmItemIterator children = document.getAxis(ModelNode.NodeAxis.CHILD).iterator();
                            while (children.hasNext()) {
                                processor.process((ModelNode) children.next());
                            }
                        } catch (XPathException err) {
                            throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), 
                                getLocator(controller), "Error while unwrapping with match '" + match + "': " + err.getMessage(), getDynamicContext(controller).getNodeModel());
                        }                        
                    }

                    @Override
                    public boolean matchedDocument(XPathMatchProcessor processor, ModelNode document) throws DynamicXProcError {
                        emit(processor,document);
                        return false;
                    }

                    @Override
                    public boolean matchedElement(XPathMatchProcessor processor, ModelNode element) throws DynamicXProcError {
                        emit(processor,element);
                        return false;
                    }

                    @Override
                    public void unexpectedNode(ModelNode node) throws DynamicXProcError {
                        throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0023, theSignature.getType(), getStepName(controller), 
                            getLocator(controller), "Attribute 'match' ('" + match + "') must match document node or elements, but matches: " + node.getNodeKind().name(),
                            getDynamicContext(controller).getNodeModel());
                    }
                });
            
                try {
                    // match returns the rebuilt document node, which is published with the source
                    // document's properties unchanged.
                    ModelNode documentNode = matchProcessor.match(document);
                    putXMLDocument(controller, "result", document.getProperties(), documentNode);
                } catch (DynamicXProcError err) {
                   raiseError(controller, err);
                } catch (Exception err) {
                   raiseError(controller,
                            DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller), 
                            getLocator(controller), "Internal error of type '" + err.getClass().getSimpleName() + "': " + err.getMessage(), getDynamicContext(controller).getNodeModel()));                        
                   return;
                }                               
            } 
        };
    }   
}
