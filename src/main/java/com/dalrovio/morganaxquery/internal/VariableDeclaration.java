/*
 * Describes one variable by name and static type, either flagged external or carrying an
 * instruction list as its value; no constructor sets both.
 */
package com.dalrovio.morganaxquery.internal;

import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.type.SequenceType;

import javax.xml.namespace.QName;

public class VariableDeclaration {
	private final QName name;
	private final SequenceType type;
	private final boolean external;
	private final InstructionList value;

	/**
	 * Non-external with a null value; VariableStack builds this form for provider-supplied types.
	 */
	public VariableDeclaration(QName name, SequenceType type) {
		this(name, type, false);
	}

	public VariableDeclaration(QName name, SequenceType type, boolean external) {
		this.name = name;
		this.type = type;
		this.external = external;
		this.value = null;
	}

	/**
	 * Always non-external, so the flag and a value never coexist.
	 */
	public VariableDeclaration(QName name, SequenceType type, InstructionList value) {
		this.name = name;
		this.type = type;
		this.external = false;
		this.value = value;
	}

	public QName getName() {
		return name;
	}

	public SequenceType getType() {
		return type;
	}

	public boolean isExternal() {
		return external;
	}

	public InstructionList getValue() {
		return value;
	}

}
