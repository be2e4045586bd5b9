package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcDeclaringEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcStepHolders;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.compiler.XProcLexerException;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class XProcXMLLexer extends XProcLexer {
	
	private boolean handleUseWhen=false;

	/**
	 * One factory shared by all lexers.
	 */
	private static final XMLInputFactory theInputFactory=XMLInputFactory.newFactory();
	
	//cache of the XProcEventBuffers already parsed. The key is the URI of the XProc component
	private static final Map<String,XProcEventBuffer> TheCache=new HashMap<String, XProcEventBuffer>();
	
	/*
	 *	returns a lexer for a given path and the appropriate query context
	 */
	static XProcXMLLexer getLexer(Reader r,XS_AnyURI fileURI, CompilationContext staticHeader,StaticOptionDeclarationMap theOptionsMap) throws IOException {
		try {
			XProcEventBuffer theBuffer=null;
			//look for the buffer in the TheCache. If not there, parse the document and put it in the cache
			theBuffer=TheCache.get(fileURI.toString());
			if (theBuffer==null) {
				theBuffer=new XProcEventBuffer(fileURI);
				theBuffer.parse(theInputFactory.createXMLEventReader(fileURI.toString(),r),staticHeader);
				TheCache.put(fileURI.toString(),theBuffer);
				r.close();
			}
			//init the lexer with the theBuffer
			return new XProcXMLLexer(fileURI,theBuffer,staticHeader,theOptionsMap);
			
		} catch (XMLStreamException e) {
			// Only the message of the stream error is kept.
			throw new IOException(e.getMessage());
		}
	}
	
	/*
	 * drops the buffer and clears the cache of parsed components
	 */
	@Override
	public void close() {
		// The cache is static, so this clears it for every lexer. Afterwards next() throws because
		// the buffer is null.
		this.theBuffer=null;
		TheCache.clear();
	}
	
	/*
	 * resets the buffer to its start
	 */
	@Override
	public void reset() {
		this.theBuffer.reset();
	}
	
	private final XS_AnyURI theURI;
	private XProcEventBuffer theBuffer;
	
	private final CompilationContext theCompilationContext;
	private final StaticOptionDeclarationMap theStaticOptionMap;
	
	private XProcStepHolders currentDecl=null;

	private XProcLexer.LexerStatus theLexerStatus=XProcLexer.LexerStatus.Off;

	/*
	 * private constructor
	 */
	private XProcXMLLexer(
			XS_AnyURI theURI,
			XProcEventBuffer theBuffer,
			CompilationContext theCompilationContext,
			StaticOptionDeclarationMap optionDeclarationMap) {
		this.theURI=theURI;
		this.theBuffer=theBuffer;
		this.theCompilationContext=theCompilationContext;
		this.theStaticOptionMap=optionDeclarationMap;
		// The buffer may come from the cache already consumed by another lexer, so it is rewound
		// before use.
		this.theBuffer.reset();
	}

	/*
	 * parses the XML document, handles components easing the task of the parser 
	 */
	@Override
	public void next()
	throws XProcLexerException
	{
		// End of stream, or a closed lexer, is reported with position -1,-1.
		if ( this.theBuffer==null || !this.theBuffer.hasNext())
			throw new XProcLexerException(new XProcEventSourcePosition(this.theURI.toString(), -1, -1),"No more symbols in stream of '"+this.theURI.toString()+"'.");
					
		// The buffer advances first, then the symbol is inspected. The skipping branches call
		// next() again, so after return getSymbol() holds the first event that was not skipped.
		this.theBuffer.nextSymbol();
		XProcEvent thePeeked =getSymbol();
		if (thePeeked.isStartEvent()) {
			XProcStartEvent theEvent=thePeeked.asStartEvent();
			
			if (this.theLexerStatus==XProcLexer.LexerStatus.Transparent
					&& !"http://www.w3.org/ns/xproc".equals(theEvent.getQName().getNamespaceURI()))
				this.theLexerStatus=XProcLexer.LexerStatus.Transparent;
			
			
			// Documentation and pipeinfo are skipped only outside transparent mode; in foreign
			// content they are copied like any element.
			if (XProcNamedEvent.P_Documentation.equals(theEvent.getQName()) && this.theLexerStatus!=XProcLexer.LexerStatus.Transparent)
				//ignore stuff inside of documentation
				skipElement(XProcNamedEvent.P_Documentation);
			else if (XProcNamedEvent.P_Pipeinfo.equals(theEvent.getQName()) && this.theLexerStatus!=XProcLexer.LexerStatus.Transparent)
				//ignore stuff inside of pipeinfo
				skipElement(XProcNamedEvent.P_Pipeinfo);
			
			//update the current context: only declarations interest us for scoping
			else if (theEvent instanceof XProcStepHolders) {
				XProcStepHolders xpStart=(XProcStepHolders) theEvent;
				// Set on every step-holder start, but popped only at a declare-step end.
				this.currentDecl=xpStart;

				// Declaring elements are kept or dropped by isUsed(); their use-when is not
				// evaluated here.
				if (handleUseWhen && xpStart instanceof XProcDeclaringEvent) {
					XProcDeclaringEvent declaringStart=(XProcDeclaringEvent) xpStart;
					if (!declaringStart.isUsed() ) {
						skipElement(theEvent.getQName());
						return;
					}
				}
				
			} else if (handleUseWhen && theEvent.hasUseWhenExpr()) {
				// A false use-when drops the element together with all its content.
				if (!isEffectiveTrue(theEvent.getUseWhenExpr(),theEvent)) {
					skipElement(theEvent.getQName());
					return;
				}
			}
		} else if (thePeeked.isCommentEvent()) {
			// Comments and processing instructions are dropped only when the lexer is Off; in
			// transparent mode they reach the caller.
			if (this.theLexerStatus== LexerStatus.Off)
				next();
		} else if (thePeeked.isProcessingInstruction()) {
			if (this.theLexerStatus== LexerStatus.Off)
				next();
		} else if (thePeeked.isTextEvent()) {

			if (this.theLexerStatus==XProcLexer.LexerStatus.Off) {
				if (thePeeked.asTextEvent().isWhitespace()) {
					//skip all whitespace character not appearing in blocks
					next();
				} else {
					//this is a syntax error
					theCompilationContext.markError(StaticError.ErrorCode.XS0037, thePeeked.getSourcePosition(), "Non whitespace text nodes not allowed as children of elements in XProc's namespace. Found: '"+thePeeked.asTextEvent().getText()+"'");
					next();
				}
			}
		} else if (thePeeked.isAttributeEvent()) {
				// xml:base is dropped only when Off.
				if (thePeeked.asAttributeEvent().getQName().equals(XProcCompiler.XML_BaseURI))
				//skip the xml:base attribute
					if (this.theLexerStatus== LexerStatus.Off)
						next();
		}
		else if (thePeeked.isEndEvent()) {
			// Ends of other step holders leave currentDecl unchanged.
			if (thePeeked.asEndEvent().getName()==XProcNamedEvent.XProcNames.DeclareStep &&currentDecl!=null) {
				//if the current start declaration is a declare-step, then get its parent
				this.currentDecl=this.currentDecl.getParentDeclaration();
			} 
		}
	}
	
	public XProcDeclaringEvent getDeclaringParent(XProcStartEvent theReference) {
		XProcStartEvent scope=theReference;
		while (scope!=null) {
			if (scope instanceof XProcDeclaringEvent)
				return (XProcDeclaringEvent) scope;
			scope=scope.getParent();
		}
		return null;
	}
	


	
	/**
	 * An evaluation error is reported as XS0107 and counts as true, so the element is kept.
	 */
	private boolean isEffectiveTrue(String expr,XProcStartEvent theScope) {
		try {
			return XS_Boolean.effectiveBooleanValue(
					this.theCompilationContext.getXPathEngine().compile(
							theCompilationContext, 
							theScope.getSourcePosition(),
							expr, 
							null, 
							null,
							this.theStaticOptionMap, 
							null, 
							this.theCompilationContext, 
							theScope, 
							this.getVisibleStepResolver() 
							)
							.evaluate(true)
					);
			
			
		} catch (XPathException e) {
			this.theCompilationContext.markError(StaticError.ErrorCode.XS0107, theScope.getSourcePosition(),"Unable to evaluate @use-when expression '"+expr+"': "+e.getMessage());
			return true;
		}
	
	}
	
	/*
	 * reads a foreign element and stores it in the node emitter
	 */
	@Override
	public void getForeignElement(Set<String> excludedPrefixes, ModelNodeEmitter theEmitter) throws XProcLexerException {
		// The current symbol must be a start event. count tracks element depth, so copying stops
		// at its matching end. The saved status is restored afterwards.
		int count=0;
		LexerStatus savedStatus=this.theLexerStatus;
		this.theLexerStatus=XProcLexer.LexerStatus.Transparent;
		XProcEvent thePeeked;
		
		do {
			thePeeked=getSymbol();
			if (thePeeked.isStartEvent()) {
				//increase element count
				count++;
				//add namespaces
				XProcStartEvent scope=thePeeked.asStartEvent();
				
				theEmitter.startElement(new XS_QName(scope.getQName()), scope.getBaseURI());

				// Bindings for namespaces in excludedPrefixes and for the XProc namespace are not copied.
				for (String prefix: scope.getInscopeNamespaces().keySet()) {
					String namespaceURI=scope.getIncopeNamespaceURI(prefix);
					//add namespaces that are not excluded and that are not the XProc namespace
					if (!excludedPrefixes.contains(namespaceURI) && !"http://www.w3.org/ns/xproc".equals(namespaceURI))
						theEmitter.addNamespace(new XS_QName(new QName(prefix)), new XS_String(namespaceURI));
				}

				
			} else if (thePeeked.isAttributeEvent()) {
				XProcAttributeEvent scope=thePeeked.asAttributeEvent();

				//check for prefixes in the content of attributes
				for(String prefix:getPrefixes(scope.getAttributeValue())) {
					String ns=scope.getNamespaceForPrefix(prefix);
					if (ns!=null && !excludedPrefixes.contains(ns))
						theEmitter.addNamespace(new XS_QName(new QName(prefix)), new XS_String(ns));
						
				}
				
				theEmitter.addAttribute(new XS_QName(scope.getQName()), new XS_String(scope.getAttributeValue()));
			} else if (thePeeked.isEndEvent()) {
				theEmitter.endElement();
				count--;
			} else if (thePeeked.isCommentEvent()) {
				XProcCommentEvent scope=thePeeked.asCommentEvent();
				theEmitter.addComment(new XS_String(scope.getText()));
			} else if (thePeeked.isProcessingInstruction()) {
				XProcPIEvent scope=thePeeked.asPIEvent();
				theEmitter.addProcessingInstruction(new XS_QName(new QName(scope.getTarget())), new XS_String(scope.getData()));
			} else if (thePeeked.isTextEvent()) {
				XProcTextEvent scope=thePeeked.asTextEvent();
				//check for prefixes in the content of text events
				for(String prefix:getPrefixes(scope.getText())) {
					String ns=scope.getIncopeNamespaceURI(prefix);
					if (ns!=null) {
						theEmitter.addNamespace(new XS_QName(new QName(prefix)), new XS_String(ns));
					}						
				}

				theEmitter.addText(new XS_String(scope.getText()));
			}
			// In transparent mode next() drops no comments, whitespace or processing instructions,
			// so all of them are copied.
			next();
		} while(count>0);
		this.theLexerStatus=savedStatus;
	}
	
	/*
	 * returns the last element extracted from the stream
	 */
	@Override
	public XProcEvent getSymbol() {
		return this.theBuffer.getSymbol();
	}
	
	/*
	 * sets the status of the lexer
	 */
	@Override
	public void setTransparentMode(LexerStatus candidate) {
		this.theLexerStatus=candidate;
	}
	
	/*
	 * XProc specific: set the turn use when handling on
	 */
	@Override
	public void turnUseWhenHandlingOn() {
		this.handleUseWhen=true;
	}
	
	@Override
	public VisibleStepResolver getVisibleStepResolver() {
		return this.currentDecl;
		
	}

	
	/**
	 * Splits on single spaces only; tabs and newlines are not separators. Only tokens with exactly
	 * one colon count, so "xs:integer a:b:c foo" gives ["xs"].
	 */
	private String[] getPrefixes(String text) {
		List<String> result=new ArrayList<String>();
		for(String string:text.split(" ")){
			String candidate=string.trim();
			String[] components=candidate.split(":");
			if (components.length==2) {
				result.add(this.getNCName(components[0]));
			}
		}
		return result.toArray(new String[0]);
	}
	
	private void skipElement(QName name) throws XProcLexerException {
		// Starts at 1 for the element already current. Only elements with the same name change the
		// depth.
		int count=1;
		XProcEvent currentEvent;
		do {
			this.theBuffer.nextSymbol();
			currentEvent=this.theBuffer.getSymbol();
			if (currentEvent.isStartEvent()) {
				if(name.equals(currentEvent.getQName())) count++;
			} else if (currentEvent.isEndEvent()) {
				if(name.equals(currentEvent.getQName())) count--;
			}
		} while(count>0);
		
		//I may be at the end of the file
		next();
	}
	
	/**
	 * Scans right to left and keeps the longest suffix that Verifier.isName accepts, stopping at
	 * the first character that breaks it.
	 */
	private String getNCName(String string) {
		StringBuilder sb=new StringBuilder();
		for(int i=string.length()-1;i>=0;i--) {
			if (Verifier.isName(string.charAt(i)+sb.toString()))
				sb.insert(0, string.charAt(i));
			else
				break;
		}
		return sb.toString();
	}
}
