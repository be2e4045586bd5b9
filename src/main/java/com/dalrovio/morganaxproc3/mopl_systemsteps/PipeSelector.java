/*
 * Relays the documents of port "source" to "result". With a selector, each document is passed
 * through DefaultDocumentCreator.selectDocument, and the results are gathered into one message in
 * source order.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.xpath.XPathEngine.XPathSelectorCapsule;

import java.util.List;

public class PipeSelector extends Selector {

	public PipeSelector(XPathSelectorCapsule capsule) {
		super(capsule);
	}

	@Override
	public void run(MessageSupplier supply) throws SuspendExecution {
		final List<XProcDocument> sourceList = getXProcDocuments(supply,"source");
		final XPathSelectorCapsule selector = getSelector();

		// With no selector the list is forwarded unchanged, one document per source document.
		if (selector == null) {
			putXProcDocuments(supply, "result", sourceList);
		} else {
			final MoPLMessage resultMessage = new MoPLMessage();
			try {
				for (XProcDocument doc: sourceList) {
					resultMessage.add(DefaultDocumentCreator.selectDocument(selector, getVariableValueProvider(supply), doc, getDynamicContext(supply), getStepName(supply), getLocator(supply)));
				}
				putMessages(supply, "result", resultMessage);
			} catch (DynamicXProcError dxe) {
				sendError(supply, "result", dxe);
			}
		}
	}
}
