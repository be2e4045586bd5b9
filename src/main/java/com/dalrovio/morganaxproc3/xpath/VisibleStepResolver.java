/*
 * Looks up a step by QName and returns its declaring event; the enum grades a step as visible, not
 * visible or unknown.
 */
package com.dalrovio.morganaxproc3.xpath;

import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcDeclaringEvent;

import javax.xml.namespace.QName;

public interface VisibleStepResolver {
	  public enum StepVisibility {Visible,NotVisible,Unknown}
	  public XProcDeclaringEvent isVisibleStep(QName pStepName,boolean pStaticResolving);
}
