package com.dalrovio.morganaxproc3.xpath;

import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcDeclaringEvent;

import javax.xml.namespace.QName;

public interface VisibleStepResolver {
	  public enum StepVisibility {Visible,NotVisible,Unknown}
	  /**
	   * pThrowErrorOnNotVisible selects whether a step that is not visible raises an error.
	   */
	  public XProcDeclaringEvent isVisibleStep(QName pStepName,boolean pThrowErrorOnNotVisible);
}
