/*
 * Evaluates an XPath selector against the documents on the "-context" port and writes the typed
 * result to the "result" port. run either uses the single document as the context item or exposes
 * all documents as the default collection, and translates XPath errors into XProc error codes. It
 * then passes the value through castXdmSequence twice, first for the option type and then for the
 * step type, and checks it with checkSequence against the allowed values. When lazy evaluation is
 * on, any error is sent on "result" rather than raised. The cast and check helpers are static and
 * get all their context through parameters.
 */
package com.dalrovio.morganaxproc3.mopl_systemsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.instructions.SequenceCompareInstruction;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.VariableBinding;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.functions.P_ForceQName_Keys;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.CollectionURIResolver;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

public class ValueProducer extends AtomicXProcStepImplementation {
	private final XPathEngine.XPathSelectorCapsule theSelector;
	/**
	 * The step-level sequence type, applied second; null skips this cast because castXdmSequence
	 * returns the value unchanged for a null type.
	 */
	private final SequenceType theAsofStep;
	/**
	 * The option's declared sequence type, applied before the step type; null skips this cast as
	 * well.
	 */
	private final SequenceType theAsofWithOption;
	private final QName theStepType;
	private final NamespaceResolver theNamespaces;
	/**
	 * Null means the collection choice is read per run from the CollectionBox option; otherwise
	 * this fixed value decides.
	 */
	private final Boolean asCollection;
	private final XdmSequence theAllowedValues;
	/**
	 * When true, errors are delivered as messages on the "result" port instead of being raised on
	 * the controller.
	 */
	private final boolean doLazyEvaluation;
	/**
	 * Used only to select the XPath engine whose static context supplies the collation for the
	 * allowed-value check.
	 */
	private final XS_Decimal theXPathVersion;
	
	public ValueProducer(QName theStepType, XPathEngine.XPathSelectorCapsule theSelector, SequenceType theAsofStep, SequenceType theAsofWithOption, XdmSequence theAllowedValues, Boolean asCollection, NamespaceResolver theNamespaces, boolean doLazyEvaluation, XS_Decimal theXPathVersion) {
		this.theSelector = theSelector;
		this.theAsofStep = theAsofStep;
		this.theAsofWithOption = theAsofWithOption;
		this.theStepType = theStepType;
		this.theNamespaces = theNamespaces;
		this.asCollection = asCollection;
		this.theAllowedValues = theAllowedValues; // = null means: all values are allowed. = '()': empty sequence is allowed.
		this.doLazyEvaluation = doLazyEvaluation;
		this.theXPathVersion = theXPathVersion;
	}

	@Override
	public void run(MessageSupplier controller) throws SuspendExecution {

		XdmSequence theValue = null;
		// The number of documents on this port decides whether a context item exists when the
		// collection mode is off.
		List<XProcDocument> xProcDocuments = this.getXProcDocuments(controller, "-context");
		try {
			XdmItem contextNode = null;
			CollectionURIResolver theCollectionResolver = null;
			boolean asCollection_ = false;
			// The option value is cast straight to XS_Boolean, so it must already be an xs:boolean
			// when it reaches this step.
			if ( this.asCollection==null )
				asCollection_ = ((XS_Boolean) this.getOptionValue ( controller, VariableBinding.CollectionBox)).getBooleanValue();
			else
				asCollection_ = this.asCollection;
			if ( asCollection_ ) {
				// In case of a collection, we cannot have a context node. The documents are available through the collection-function.
				final XdmSequence collection = makeCollection (xProcDocuments);
				// Only the default collection, which has no URI, resolves to the documents; any
				// named collection URI yields null.
				theCollectionResolver = new CollectionURIResolver() {
					@Override
					public XdmSequence resolveCollection(URI uri,
							XQueryConfiguration configuration)
									throws XPathException {
						// For the default collection, there is no uri.
						if ( uri==null )
							return collection;
						else
							return null;
					} };
			} else {
				// With zero documents or with two or more, no context item is set. An expression
				// that uses the context then fails with XPDY0002, which is reported below as
				// XD0001 together with the document count.
				if ( xProcDocuments.size()==1 ) {
					contextNode = xProcDocuments.get(0).first();
				}
			}

			// Iteration position and size come from the dynamic context, so the expression sees
			// the position and size of the current iteration.
			theValue = this.theSelector.evaluate(
					contextNode, 
					this.getVariableValueProvider(controller), 
					getDynamicContext(controller).getIterationPosition(), 
					getDynamicContext(controller).getIterationSize(),
					theCollectionResolver,
					false);
		} catch (XPathException e) {
			DynamicXProcError theError = null;
			// XPDY0002 becomes XD0001 and FOTY0013 becomes XD0051. Errors already in the XProc
			// error namespace keep their local name as the XProc code when that local name
			// matches a DynamicErrors constant. Every other XPath error becomes
			// XD0030.
			if ( e.getExceptionCode()==XPathException.ExceptionCode.XPDY0002 ) {
				theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0001, this.theStepType, this.getStepName(controller), this.getLocator(controller), "Error in XPath expression '" + this.theSelector.getExpression() + "': Context item is needed, but not provided: " + xProcDocuments.size() + " items found.", this.getDynamicContext(controller).getNodeModel());
			} else if ( e.getExceptionCode()==XPathException.ExceptionCode.FOTY0013 ) {
				theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0051, this.theStepType, this.getStepName(controller), this.getLocator(controller), "Error in XPath expression '" + this.theSelector.getExpression() + "': Map, Arrays, and Functions are not allowed as results in AVTs/TVTs.", this.getDynamicContext(controller).getNodeModel());
			} else if ( XProcRuntimeException.dynamicErrorOf(e.getErrorName()) != null ) {
				theError = DynamicXProcError.makeError(XProcRuntimeException.dynamicErrorOf(e.getErrorName()), this.theStepType, this.getStepName(controller), this.getLocator(controller), e.getRawMessage(), this.getDynamicContext(controller).getNodeModel());
			} else {
				theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, this.theStepType, this.getStepName(controller), this.getLocator(controller), "Error in XPath expression '" + this.theSelector.getExpression() + "': " + e.getMessage(), this.getDynamicContext(controller).getNodeModel());
			}
			// A lazy step passes the error downstream on "result". Otherwise the error is raised
			// at once.
			if ( this.doLazyEvaluation )
				sendError(controller, "result", theError);
			else
				raiseError(controller, theError);
			// Returning here skips the cast and check stages, which would otherwise run on a null
			// value.
			return;
		}
		// Cast to the type of the option, then to the type of the step, and check against the allowed values.

		try {
			// The selector expression is passed only so that error messages can quote it. The
			// output of this cast becomes the input of the step-type cast on the next line.
			XdmSequence theFixedValue = castXdmSequence(theValue, this.theAsofWithOption, this.theNamespaces, getDynamicContext(controller).getStaticXQueryContext(), this.theStepType, this.getStepName(controller), this.getLocator(controller), this.getDynamicContext(controller).getNodeModel(),this.theSelector.getExpression());
			theFixedValue = castXdmSequence(theFixedValue, this.theAsofStep, this.theNamespaces, getDynamicContext(controller).getStaticXQueryContext(), this.theStepType, this.getStepName(controller), this.getLocator(controller), this.getDynamicContext(controller).getNodeModel(),this.theSelector.getExpression());

			// This uses the static context of the engine chosen by theXPathVersion, not the one
			// the casts used.
			checkSequence(theFixedValue, this.theAllowedValues, theStepType,  this.getStepName(controller), this.getLocator(controller), this.getXPathEngine(controller, theXPathVersion).getStaticXQueryContext(), this.getDynamicContext(controller).getNodeModel());

			this.putXdmSequence(controller, "result", theFixedValue);
		} catch (DynamicXProcError e) {
			// Cast and check failures follow the same lazy-or-raise choice as the evaluation
			// errors above.
			if ( this.doLazyEvaluation )
				this.sendError(controller, "result", e);
			else
				this.raiseError(controller, e);
		}
	}

	/*
	 * Cast the specified value to a sequence of the specified sequence type, if the value does not match (yet), otherwise return it unchanged.
	 * May raise an XD0036 error. 
	 */
	public static final XdmSequence castXdmSequence(XdmSequence theValue, SequenceType theType, NamespaceResolver theNamespaces, StaticXQueryContext theStaticContext, QName theStepType, String theStepName, MoPLLocator theLocator, NodeModel theNodeModel, String theSelector) throws DynamicXProcError {
		// A null type means no conversion was requested.
		if ( theType==null ) return theValue;
		try {
			// A value that already matches is returned as it is; only a mismatch reaches the
			// conversion branches.
			if ( ! theType.matches( theValue ) ) {
				/*
				 * The value does not match yet. A map type is only accepted with xs:QName keys:
				 * the keys of each map are then forced to QNames.
				 */
				if ( theType.getItemType() instanceof MapType ) {
					// The key type is cast to AtomicType without a check. A null key type, or any
					// key type other than xs:QName, ends in XD0036 at the else branch.
					AtomicType theKeyType = (AtomicType) ((MapType) theType.getItemType()).getKeyType();
					if ( (theKeyType != null) && (theKeyType.getAtomicType()==XS_QName.class) ) {
						// The converted sequence is built by concatenation starting from empty, so
						// an empty input stays empty and only the cardinality check can reject it.
						XdmSequence theNewValue = EmptySequence.EmptySequence;
						Iterator<XdmItem> theValueIterator = theValue.iterator();
						while (theValueIterator.hasNext()) {
							XdmItem XdmItem = theValueIterator.next();
							if ( XdmItem instanceof Map ) {
								try {
									// Each map is rebuilt with its keys resolved to QNames through
									// theNamespaces and the static context.
									XdmSequence theFixedItem = P_ForceQName_Keys.forceQNameKeys( (Map) XdmItem, theNamespaces, theStaticContext);
									theNewValue = theNewValue.concat(theFixedItem);
								} catch (XPathException e) {
									throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0036, theStepType, theStepName, theLocator, "Cannot force '" + theValue.getStringValue() +"' to '" + theType.toString() +"' in '" + theSelector + "': " + e.getMessage(), theNodeModel);
								} catch (XProcRuntimeException e) {
									throw DynamicXProcError.makeError(e.getErrorCode(), theStepType, theStepName, theLocator, "Cannot force '" + theValue.getStringValue() +"' to '" + theType.toString() +"' in '" + theSelector + "': " + e.getMessage(), theNodeModel);
								}
							} else {
								// A non-map item raises XPTY0004, which the outer catch turns into
								// XD0036 with the selector in the message.
								throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Supplied value is not a map.");
							}
						}
						// Cardinality is checked only after conversion. For example, two maps
						// against a type that allows exactly one map give XPTY0004 and then
						// XD0036.
						if ( ! theType.checkCardinality(theNewValue) )
							throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cardinality is wrong.");
						theValue = theNewValue;
					} else {
						throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0036, theStepType, theStepName, theLocator, "Cannot convert '" + theValue.typeDump() +"' to '" + theType.toString() +"' in '" + theSelector + "'. Found value: '"+ theValue.getStringValue() +"'.", theNodeModel);
					}
				}
				// Strings and untyped atomics are accepted as xs:anyURI.
				else if ( (theType.getItemType() instanceof AtomicType) && (((AtomicType) theType.getItemType()).getAtomicType()==XS_AnyURI.class) ) {
					XdmSequence theNewValue = EmptySequence.EmptySequence;
					Iterator<XdmItem> theValueIterator = theValue.iterator();
					while (theValueIterator.hasNext()) {
						XdmItem XdmItem = theValueIterator.next();
						if ( XdmItem instanceof XS_AnyURI ) {
							theNewValue = theNewValue.concat(XdmItem); // No cast necessary.
						} else if ( P_ForceQName_Keys.isStringOrDerivedFromString( XdmItem) || (XdmItem instanceof XS_UntypedAtomic) ) {
							// The URI is made from the item's string value; no URI syntax is
							// checked here.
							theNewValue = theNewValue.concat( XS_AnyURI.makeXS_AnyURI(XdmItem.getStringValue()) ); // We allow any string here.
						} else {
							// Any other item, such as an xs:integer, is rejected with XD0036.
							throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0036, theStepType, theStepName, theLocator, "Cannot make '" + theValue.getStringValue() +"' to 'xs:anyURI': Instance of xs:string (or derived type) or xs:untypedAtomic required.", theNodeModel );
						}
					}
					if ( ! theType.checkCardinality(theNewValue) )
						throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cardinality is wrong.");
					theValue = theNewValue;
				}
				// Strings and untyped atomics are resolved to xs:QName.
				else if ( (theType.getItemType() instanceof AtomicType) && (((AtomicType) theType.getItemType()).getAtomicType()==XS_QName.class) ) {
					XdmSequence theNewValue = EmptySequence.EmptySequence;
					Iterator<XdmItem> theValueIterator = theValue.iterator();
					while (theValueIterator.hasNext()) {
						XdmItem XdmItem = theValueIterator.next();
						if ( XdmItem instanceof XS_QName ) {
							theNewValue = theNewValue.concat(XdmItem); // No cast necessary.
						} else if ( P_ForceQName_Keys.isStringOrDerivedFromString( XdmItem) || (XdmItem instanceof XS_UntypedAtomic) ) {
							try {
								// Prefixed names are resolved against theNamespaces; a failure
								// keeps the error code that forceQName reported.
								theNewValue = theNewValue.concat( P_ForceQName_Keys.forceQName( XdmItem.getStringValue(), theNamespaces, theStaticContext, false) ); 
							} catch (XProcRuntimeException e) {
								throw DynamicXProcError.makeError(e.getErrorCode(), theStepType, theStepName, theLocator, "Cannot make '" + theValue.getStringValue() +"' to 'xs:QName': " + e.getMessage(), theNodeModel );
							}
						} else {
							// A non-string item for a QName type gives XD0068 rather than XD0036.
							throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0068, theStepType, theStepName, theLocator, "Cannot make '" + theValue.getStringValue() +"' to 'xs:QName': Instance of xs:string (or derived type) or xs:untypedAtomic required.", theNodeModel );
						}
					}
					if ( ! theType.checkCardinality(theNewValue) )
						throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Cardinality is wrong.");
					theValue = theNewValue;
				}
				else {
					try {
						// Every other type goes through the general ValueFactory conversion.
						theValue = ValueFactory.convertSequence(theValue, theType, theStaticContext);
					} catch (XPathException e) {
						throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0036, theStepType, theStepName, theLocator, "Cannot convert '" + theValue.typeDump() +"' to '" + theType.toString() +"' in '" + theSelector + "'. Found value: '"+ theValue.getStringValue() +"'\"", theNodeModel);
					}
				}
			}
		} catch (XPathException e) {
			// This catch also handles XPTY0004 from the branches above and errors from matches or
			// checkCardinality, and reports all of them as XD0036.
			throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0036, theStepType, theStepName, theLocator, "Cannot convert '" + theValue.typeDump() + "' to '" + theType.toString() + "' in '" + theSelector + "': " + e.getMessage(), theNodeModel );
		}
		return theValue;
	}

	/*
	 * Check each item of the specified value against the allowed values. May raise an error.
	 */
	public static void checkSequence(XdmSequence theValue, XdmSequence theAllowedValues, QName theStepType, String theStepName, MoPLLocator theLocator, StaticXQueryContext theStaticContext, NodeModel theNodeModel) throws DynamicXProcError {
		if ( theAllowedValues==null) return; // Not specified means anything.
		// Items are checked one at a time, so an empty value has no items and passes whatever the
		// allowed values are.
		Iterator<XdmItem> theValueIterator = theValue.iterator();
		while (theValueIterator.hasNext()) {
			// Each item is handled as a one-item sequence so that inSequence can atomize it.
			XdmSequence aValue = theValueIterator.next();
			// Check if the aValue is member of the list of allowedValues
			if ( ! inSequence(aValue, theAllowedValues, theStaticContext) )
				throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0019, theStepType, theStepName, theLocator, "Value '"+ aValue.getStringValue() +"' is not a member of @value. Allowed values = " + dumpAllowedValues(theAllowedValues), theNodeModel);
		}
	}

	/*
	 * Helper function: dump the sequence of allowed values as a string.
	 */
	public static String dumpAllowedValues(XdmSequence theAllowedValues) {
		// Null and empty both print as '()', so the message cannot tell "anything allowed" from
		// "only empty allowed".
		if ( theAllowedValues==null || theAllowedValues.isEmpty()) return "'()'";
		StringBuilder theBuilder = new StringBuilder();
		boolean hasRun = false;
		theBuilder.append("'(");
		Iterator<XdmItem> theIterator = theAllowedValues.iterator();
		while ( theIterator.hasNext()) {
			XdmItem item = theIterator.next();
			if ( hasRun)
				theBuilder.append(" , ");
			else
				hasRun = true;
			// Only xs:string items are quoted. For example, allowed values ("a", 1) print as '("a"
			// , 1)'.
			if ( item instanceof XS_String)
				theBuilder.append("\"" + item.getStringValue() + "\"");
			else
				theBuilder.append(item.getStringValue());
		}
		theBuilder.append(")'");
		return theBuilder.toString();
	}

	/*
	 * Check whether the value sequence is member of the allowed value sequence.
	 * Perform atomization first.
	 */
	private static boolean inSequence(XdmSequence theValue, XdmSequence theAllowedValues, StaticXQueryContext theStaticContext) {
		try {
			// The atomized item is compared with EQ against the whole allowed sequence, using the
			// default collation and the implicit timezone.
			return SequenceCompareInstruction.compare(
					XS_AnyAtomicType.ValueComparers.EQ, 
					theValue.atomize(), 
					theAllowedValues, 
					theStaticContext.getCollation( theStaticContext.getDefaultCollation()), 
					theStaticContext.getConfiguration().getImplicitTimezone());
		} catch (XPathException e) {
			// A comparison error, for example between incomparable types, counts as "not a
			// member", so checkSequence then reports XD0019.
			return false;
		}
	}

	/*
	 * Make a collection by concatenating the representations of the documents.
	 */
	public static XdmSequence makeCollection(List<XProcDocument> xProcDocuments) {
		// Documents are concatenated in port order, so the collection order follows the order of
		// the "-context" port.
		XdmSequence theResult = EmptySequence.EmptySequence;
		try {
			for (XProcDocument xProcDocument : xProcDocuments) {
				theResult = theResult.concat(xProcDocument.getRepresentation());
			}
		} catch (XPathException e) {
			// On failure null is returned, and the resolver in run then returns null for the
			// default collection as well.
			return null; // That should never happen.
		}
		return theResult;
	}
}
