/*
 * Rebuilds an XML document so that it carries given unparsed entities and notations. run reads the
 * source document and both options, turns each option's items into UnparsedEntity or Notation
 * objects through makeEntities and makeNotations, and creates an emitter from the context's node
 * model with the input's base URI and these lists. Emitting the input through that emitter yields
 * a new document, which goes to "result" with the input's properties.
 */
package com.dalrovio.morganaxproc3.steplibraries.morganasteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.Notation;
import com.dalrovio.morganaxdm.UnparsedEntity;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.ItemType;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Step for adding unparsed entities manually to a document that uses them.
 *
 */
public class MOX_AddUnparsedEntitiesStep extends AtomicXProcStep {

	/**
	 * Step type in the Morgana namespace; its local name matches the name under which
	 * MorganaStepLibrary creates this step.
	 */
	static final QName theStepName = new QName("http://www.xml-project.com/morganaxproc", "add-unparsed-entities");
	private static final QName Option_UnparsedEntitities = new QName("entities");
	private static final QName Option_Notations = new QName("notations");
	
	private static ItemType KEY_TYPE = AtomicType.makeAtomicType(XS_String.class);
	/**
	 * Both options share this type: zero or more maps with xs:string keys and exactly one string
	 * value per key.
	 */
	private static final SequenceType OPTION_TYPE =
			SequenceType.makeSequenceType(new MapType(KEY_TYPE, SequenceType.STRING_ONE),
					SequenceType.OccurrenceIndicator.ZERO_OR_MORE);

	MOX_AddUnparsedEntitiesStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, 
				MediatypeChecker.XML_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, 
				MediatypeChecker.XML_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(Option_UnparsedEntitities, false, OPTION_TYPE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Notations, false, OPTION_TYPE));
	}

	// -------------------------------------------------------------------------
	// Overrides
	// -------------------------------------------------------------------------
	
	private final StepSignature theSignature = new StepSignature();
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}
	
	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {			
			@Override
			public void run(MessageSupplier supplier) throws SuspendExecution {
				XMLDocument input = getXMLDocument(supplier, "source");
				// A null option value yields an empty list, so the emitter then receives no
				// entities.
				List<UnparsedEntity> entities = makeEntities(getOptionValues(supplier, Option_UnparsedEntitities));
				List<Notation> notations = makeNotations(getOptionValues(supplier, Option_Notations));
				NodeModel model = getDynamicContext(supplier).getNodeModel();
				// The entity and notation lists are given when the emitter is created, so both
				// must be built before the input is emitted.
				ModelNodeEmitter emitter = model.newEmitter(input.getDocumentBaseURI(), entities, notations);
				emitter.emit(input);
				// The new document keeps the input's properties; only the emitted tree differs.
				putXMLDocument(supplier, "result", input.getProperties(), emitter.getDocument());
			}
		};
	}

	// -------------------------------------------------------------------------
	// Private
	// -------------------------------------------------------------------------
	
	private List<UnparsedEntity> makeEntities(XdmSequence options) {
		List<UnparsedEntity> ret = new ArrayList<UnparsedEntity>();
		// A missing option value gives an empty list, not null.
		if (options == null) {
			return ret;
		}
		Iterator<?> it = options.iterator();
		while (it.hasNext()) {
			// Items that are already UnparsedEntity objects are kept; every other item is cast to
			// Map and converted, so a non-map item throws ClassCastException. Two maps in the
			// sequence give two entities in the same order.
			XdmItem item = (XdmItem) it.next();
			if (item instanceof UnparsedEntity) {
				ret.add((UnparsedEntity)item);
			} else {
				ret.add(new UnparsedEntity((Map)item));
			}
		}
		return ret;
	}

	private List<Notation> makeNotations(XdmSequence options) {
		// Same conversion as makeEntities: Notation items are kept, other items are cast to Map
		// and converted, and null input gives an empty list.
		List<Notation> ret = new ArrayList<Notation>();
		if (options == null) {
			return ret;
		}
		Iterator<?> it = options.iterator();
		while (it.hasNext()) {
			XdmItem item = (XdmItem) it.next();
			if (item instanceof Notation) {
				ret.add((Notation)item);
			} else {
				ret.add(new Notation((Map)item));
			}
		}
		return ret;
	}

	
}
