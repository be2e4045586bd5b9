/*
 * Declares a common attribute as an option declaration, passing false as the constructor's middle
 * argument.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.morganaxpath.type.SequenceType;

import javax.xml.namespace.QName;

public class CommonAttributeDeclaration extends OptionDeclaration {

	public CommonAttributeDeclaration(QName name, SequenceType type) {
		super(name, false, type);
	}

}
