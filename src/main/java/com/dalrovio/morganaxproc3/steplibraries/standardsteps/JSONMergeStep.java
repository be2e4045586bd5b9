/*
 * Implements the XProc json-merge step, which reads every document on the source port and folds
 * them into one JSON map that is written to the result port. When a document's JSON content starts
 * with a map, that content is merged in whole. Other JSON items, XML documents and text documents
 * are each added as a single entry whose key comes from evaluating the key XPath expression
 * against that item. A counter held by the implementation object is exposed as $p:index and
 * numbers the documents in input order. The duplicates option selects how MAP_merge resolves a
 * repeated key, and any failure becomes an XProc dynamic error that stops the run without a
 * result.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.xpath.map.MAP_merge;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.JSONDocument;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;
import com.dalrovio.morganaxquery.configuration.VariableDeclarationProvider;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.util.List;

import javax.xml.namespace.QName;

public class JSONMergeStep extends AtomicXProcStep {

	///////////////// CONSTANTS ///////////////////////////////////
	
	static final QName theStepName = new QName("http://www.w3.org/ns/xproc","json-merge"); 
	
	/**
	 * Option naming the strategy for repeated keys; its string value is handed to
	 * MAP_merge.getMergeStrategy in run.
	 */
	private static final QName Option_Dulicates = new QName("duplicates"); 
	private static final QName Option_Key = new QName("key"); 
	/**
	 * The $p:index variable seen by the key expression: it is declared as xs:integer when
	 * compiling and resolved to the current document position when evaluating.
	 */
	private static final QName VarName = new QName("http://www.w3.org/ns/xproc","index","p");

	/**
	 * Default key expression: an underscore followed by the document position, so the third source
	 * document is keyed "_3".
	 */
	private static final XS_String Default_Key = new XS_String("concat('_',$p:index)");
	
	private final StepSignature theSignature = new StepSignature();
	
	/**
	 * Builds the signature once per step object: the source port accepts any media type, while the
	 * result port only accepts JSON; both options are declared as not required.
	 */
	JSONMergeStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", true, true,
				MediatypeChecker.Any_Mediatype));
		theSignature.addOutputPort(new PortDeclaration("result", false, true,
				MediatypeChecker.JSON_MediatypeChecker));
		
		try {
			// Allowed values of the duplicates option. They are given as untyped atomics, and run
			// reads the option value as any atomic type.
			XdmSequence setOfDuplicatesStrategies=new XS_UntypedAtomic("reject")
			.concat(new XS_UntypedAtomic("use-first"))
			.concat(new XS_UntypedAtomic("use-last"))
			.concat(new XS_UntypedAtomic("use-any"))
			.concat(new XS_UntypedAtomic("combine"));
	
		theSignature.addDynamicOption(new OptionDeclaration(Option_Dulicates, false, 
				SequenceType.ANY_SEQUENCE,
				setOfDuplicatesStrategies));
		} catch (XPathException e) {
			// SHOULD NEVER HAPPEN ...
		}
		// The key option must be exactly one string, which run compiles as an XPath expression.
		theSignature.addDynamicOption(new OptionDeclaration(Option_Key, false, 
				SequenceType.STRING_ONE));
		
	}
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}
	
	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			
			// Position of the document being processed, starting at 1; it lives in the object
			// returned by getImplementation, so each call of that method starts a fresh count.
			int matchPosition=1;
			
			// Called on every evaluation of the key expression, so each key sees the count at that
			// moment rather than a captured copy.
			XS_Integer getMatchPosition() {
				return XS_Integer.makeXS_Integer(matchPosition);
			}
			
			public void increaseMatchPosition() {
				this.matchPosition+=1;
			}
			
			@Override
			public void run(MessageSupplier controller) throws SuspendExecution {
				List<XProcDocument> theDocuments=getXProcDocuments(controller, "source");
				// Without a duplicates option a repeated key keeps its first value.
				MAP_merge.MergeStrategy mergeStrategy=MAP_merge.MergeStrategy.UseFirst;
				XS_AnyAtomicType temp=(XS_AnyAtomicType)getOptionValue(controller,Option_Dulicates);
				if (temp!=null) {
					mergeStrategy=MAP_merge.getMergeStrategy(temp.getStringValue());
				}
				// Falls back to the default key expression when no key option is given.
				String theKeyExpression=getOptionValue(controller,Option_Key,Default_Key).getStringValue();
				ModelNodeEmitter emitter=null;
				
				// Supplies $p:index from the live counter; any other variable name resolves to
				// null.
				VariableValueProvider values=new VariableValueProvider() {
					public XdmSequence resolveVariable(QName name,
							XQueryConfiguration configuration) {
						if (VarName.equals(name)) return getMatchPosition();
						else return null;
					}
				};
				
				XPathSelector theKeySelector;
				
				try {
					// The key expression is compiled once and reused for every document; its
					// prefixes are looked up on demand in the namespace context in scope for the
					// key option.
					theKeySelector=getXPathEngine(controller).compile(
							theKeyExpression, getBaseURI(controller, Option_Key),
							new VariableDeclarationProvider() {

								@Override
								public SequenceType getVariableType(QName name) {
									if (VarName.equals(name))
										return SequenceType.INTEGER_ONE;
									else
										return null;
								}
							}, null, new NamespaceResolver() {

								@Override
								public String getNamespaceForPrefix(String prefix) {
									return getStaticContext(controller).getNamespaceContext(Option_Key)
											.getNamespaceURI(prefix);
								}

							});

				} catch (XPathException xpe) {
					// A key expression that fails to compile is reported as XD0030 quoting the
					// expression, and the step then produces no result.
					DynamicXProcError error = DynamicXProcError
							.makeError(
									XProcRuntimeException.DynamicErrors.XD0030,
									theSignature.getType(),
									getStepName(controller),
									getLocator(controller),
									"Error in json-merge's XPath expression '"
											+ theKeyExpression + "': "
											+ xpe.getMessage(),
									getDynamicContext(controller).getNodeModel());
					raiseError(controller,error);
					return;
				}				


				
				// Accumulator that starts empty; each document replaces it with a new map built
				// from the old one plus that document's contribution.
				Map mergedMap=Map.EmptyMap;
				
				try {
					for (XProcDocument theDocument: theDocuments) {
						if (theDocument instanceof JSONDocument) {
							XdmSequence content=((JSONDocument) theDocument).getRepresentation();
							// An empty JSON document adds nothing, but the index below still
							// advances for it.
							if (!content.isEmpty()) {
								XdmItem contentItem=content.first();
								// Only the first item is inspected: if it is a map, the whole
								// content sequence is concatenated and re-merged with the chosen
								// strategy; otherwise only that first item is stored under a
								// computed key.
								if (contentItem instanceof Map) {
									mergedMap=new Map(mergedMap.concat(content),mergeStrategy);
								} else {
									mergedMap=addEntry(mergedMap,makeLabel(theKeySelector,values,contentItem),contentItem,
											mergeStrategy);
								}
							} 	

						} else {

							// Binary documents cannot be merged, so they stop the step with XC0107
							// naming the content type.
							if (theDocument instanceof BinaryDocument) {
								raiseError(
										controller,
										DynamicXProcError
												.makeError(
														XProcRuntimeException.DynamicErrors.XC0107,
														theSignature.getType(),
														getStepName(controller),
														getLocator(controller),
														"Document type '"+theDocument.getContentType()+"' not supported.",
														getDynamicContext(controller).getNodeModel()));
								return;
							}
							if ((theDocument instanceof XMLDocument) || (theDocument instanceof TextDocument)) {
								// XML and text documents are copied into the step's node model and
								// stored as a node, under a key computed with the document itself
								// as the context item.
								ModelNode docNode=copy(theDocument,getNodeModel(controller));
								
								mergedMap=addEntry(mergedMap,makeLabel(theKeySelector,values,theDocument),
										docNode,
										mergeStrategy);
							} else {
								if (theDocument instanceof TextDocument) {
									ModelNode theNode=((TextDocument) theDocument).getRepresentation();
									mergedMap=addEntry(mergedMap,makeLabel(theKeySelector,values,theNode),
											theNode,mergeStrategy);									
								}
							}

						}

						// Advances once for each document that raised no error, whatever its kind,
						// so keys follow input order: with a map, a string and an XML document as
						// input, the default key gives the string "_2" and the XML document "_3".
						increaseMatchPosition();
				}
				} catch (ForbiddenValueException fve) {
					// A key that is empty, several items, a map, an array or some other item that
					// is neither a node nor atomic is reported as XC0110, and the message ends
					// with the description carried by the exception.
					raiseError(
							controller,
							DynamicXProcError
									.makeError(
											XProcRuntimeException.DynamicErrors.XC0110,
											theSignature.getType(),
											getStepName(controller),
											getLocator(controller),
											"XPath expression for key does not return node or atomic value, but "+fve.getMessage()+".",
											getDynamicContext(controller).getNodeModel()));
					return;					
				} catch (XPathException xpe) {
					// FOJS0003 raised while merging is reported as a duplicate key (XC0106); any
					// other XPath failure becomes XD0030 carrying the original message.
					if (xpe.getExceptionCode()==XPathException.ExceptionCode.FOJS0003) {
						raiseError(
								controller,
								DynamicXProcError
										.makeError(
												XProcRuntimeException.DynamicErrors.XC0106,
												theSignature.getType(),
												getStepName(controller),
												getLocator(controller),
												"Duplicate key found: "+xpe.getMessage(),
												getDynamicContext(controller).getNodeModel()));
					} else {
						raiseError(
								controller,
								DynamicXProcError
										.makeError(
												XProcRuntimeException.DynamicErrors.XD0030,
												theSignature.getType(),
												getStepName(controller),
												getLocator(controller),
												xpe.getMessage(),
												getDynamicContext(controller).getNodeModel()));
					}
					return;
				}
				
				// Reached only when every document was processed; the merged map becomes a single
				// application/json document on the result port.
				putXProcDocument(controller,"result", 
						JSONDocument.makeJSONDocument("application/json",getNodeModel(controller),Map.EmptyMap,mergedMap));
				
			}
		};
	}
	
	
	/**
	 * Replays the document through a new emitter of the given model, keeping the document's base
	 * URI, and returns the node the emitter built.
	 */
	private ModelNode copy(XProcDocument theDocument,NodeModel theModel) {
		ModelNodeEmitter emitter=theModel.newEmitter(theDocument.getBaseURI());
		emitter.emit(theDocument);
		return emitter.getDocument();
	}
	
	/**
	 * Adds one key/value pair by concatenating a single-entry map onto aMap and rebuilding with
	 * the strategy, so a key that already exists is resolved like any other duplicate; the rebuild
	 * may throw XPathException.
	 */
	private Map addEntry(Map aMap,XS_AnyAtomicType theName,XdmItem theItem,MAP_merge.MergeStrategy mergeStretegy) throws XPathException {
		return new Map(aMap.concat(new Map(theName,theItem)),mergeStretegy);
	}
	
	/**
	 * Carries a short description of an unusable key value, such as "a map", which run places in
	 * the XC0110 message.
	 */
	class ForbiddenValueException extends Exception {

		private static final long serialVersionUID = 1L;

		public ForbiddenValueException(String theMsg) {
			super(theMsg);
		}
	}
	
	/**
	 * Evaluates the key selector with theItem as context and $p:index taken from values, then
	 * reduces the result to one atomic key: an atomic item is returned unchanged and a node
	 * becomes an xs:string of its string value. An empty result, several items, a map, an array or
	 * any other item raises ForbiddenValueException.
	 */
	private XS_AnyAtomicType makeLabel(XPathSelector theSelector,
			VariableValueProvider values,XdmItem theItem) throws XPathException, ForbiddenValueException {
			XdmSequence theLabelItem = theSelector.select(theItem, values);
			if (theLabelItem.isEmpty())
				throw new ForbiddenValueException("an empty sequence");
			else {
				if (theLabelItem.size()==1) {
					XdmItem item=theLabelItem.first();
					if (item instanceof XS_AnyAtomicType) return (XS_AnyAtomicType) item;
					else {
						if (item instanceof ModelNode) return new XS_String(((ModelNode) item).getStringValue());
						else
							if (item instanceof Map)
								throw new ForbiddenValueException("a map");
							else
								if (item instanceof Array)
									throw new ForbiddenValueException("an array");
								else
									throw new ForbiddenValueException(item.getClass().getSimpleName());
					}
				} else {
					throw new ForbiddenValueException("a sequence");
				}
			} 
	}
	
}
