/*
 * A Selector step that reads no input and never applies its capsule. Every run puts an empty
 * document list on "result".
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;

import java.util.ArrayList;

public class EmptySelector extends Selector {

	public EmptySelector(XPathSelectorCapsule capsule) {
		super(capsule);
	}

	@Override
	public void run(MessageSupplier supply) throws SuspendExecution {
		// The list is created with capacity 0 because nothing is ever added to it.
		putXProcDocuments(supply, "result", new ArrayList<XProcDocument>(0) );
	}

}
