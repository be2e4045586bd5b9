package com.dalrovio.morganaxpath.nodes.serializer;

import java.io.OutputStream;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A SAX content and lexical handler that writes serialized output; NodeModelSource sends comments
 * here when no separate lexical handler is set.
 */
public interface SerializationHandler 
    extends ContentHandler, LexicalHandler {

    /**
     * To change the output stream on which is serialized. For some 
     * implementations this may have no effect.
     */
    public void setOutputStream(OutputStream out);

    /** Sets the text writer used for the output. */
    public void setTextWriter(TextWriter tw);

    public void comment (char ch[], int start, int length);
}
