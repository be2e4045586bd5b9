/*
 * Declares the lexer interface that the XProc compiler reads events through; makeLexer always
 * builds it with XProcXMLLexer.getLexer from a reader, the document URI, a compilation context and
 * extra static options. Subclasses must supply advancing, reading the current symbol, copying a
 * foreign element to an emitter, switching the transparent mode and closing. Resetting and
 * use-when handling have defaults here that subclasses may override.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.XProcLexerException;
import com.dalrovio.morganaxproc3.xpath.VisibleStepResolver;

import java.io.IOException;
import java.io.Reader;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public abstract class XProcLexer {


    public static final XProcLexer makeLexer(Reader in_doc,
                                             XS_AnyURI in_uri,
                                             CompilationContext in_context,
                                             StaticOptionDeclarationMap in_addedOptions) throws IOException {
        return XProcXMLLexer.getLexer(in_doc, in_uri, in_context, in_addedOptions);
    }

    public enum LexerStatus {Conditional, Transparent, Off}

    public abstract void next() throws XProcLexerException;

    public abstract void getForeignElement(Set<String> excludedPrefixes, ModelNodeEmitter theEmitter) throws XProcLexerException;

    public abstract void close();

    public abstract XProcEvent getSymbol();

    public abstract void setTransparentMode(LexerStatus status);

    public abstract VisibleStepResolver getVisibleStepResolver();

     /**
      * By default a lexer cannot be reset and this always throws, so a subclass must override it
      * to allow a second pass over the events.
      */
     public void reset() throws  XMLStreamException{
         throw new XMLStreamException("This lexer is not resetable.");
     }

    /**
     * By default this is a no-op, so use-when handling takes effect only in a subclass that
     * overrides it.
     */
    public void turnUseWhenHandlingOn(){
        //Do nothing.
    }
}
