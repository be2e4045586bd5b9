/*
 * Holds the text of an XML comment with its source position and enclosing start event; toString
 * puts the delimiters back, so the text " x " prints as <!-- x -->.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;

public class XProcCommentEvent extends XProcEvent{
    final String theComment;

    XProcCommentEvent(String comment, XProcEventSourcePosition pos, XProcStartEvent parent){
        super(pos, parent);
        theComment = comment;
    }

    public String getText(){
        return theComment;
    }

    @Override
    public String toString(){
        return "<!--" + theComment  + "-->";
    }
}
