/*
 * Sorts the lines of a text document by a per-line key computed with an XPath expression, and
 * writes them to the result port as a new text document. The constructor builds the step signature
 * once. The runner from getImplementation reads the options and resolves a collation. It then
 * compiles the sort key, evaluates it once per line with the line as context item, sorts SortEntry
 * records and joins the sorted lines again. In ascending order an empty key sorts before any
 * non-empty key, descending order negates every comparison, and with stable on, equal keys keep
 * their input order. Each failure raises a dynamic error and returns without writing a result.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_language;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.configuration.Collation;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;

import java.util.Arrays;
import java.util.Comparator;

import javax.xml.namespace.QName;

/**
 * p:text-sort step.
 * 
 */
public class TextSortStep extends AtomicXProcStep {

	static final QName stepName = new QName("http://www.w3.org/ns/xproc", "text-sort");

	private static final QName Option_Order = new QName("order");
	private static final QName Option_Case_Order = new QName("case-order");
	private static final QName Option_Lang = new QName("lang");
	private static final QName Option_Collation = new QName("collation");
	private static final QName Option_Stable = new QName("stable");
	private static final QName Option_Sort_Key = new QName("sort-key");
	/**
	 * The context item is the line itself, so by default lines are compared by their whole text.
	 */
	private static final XS_String Default_Sort_Key = new XS_String(".");
	/**
	 * Doubles as the value that the order option is compared with at run time: any other value
	 * means descending.
	 */
	private static final XS_String Default_Option_Order = new XS_String("ascending");

	private final StepSignature theSignature;

	TextSortStep() {
		theSignature = new StepSignature();
		theSignature.setType(stepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Text_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Text_MediatypeChecker));

		try {
			// Besides the declared type, each of the order and case-order declarations gets a
			// two-item sequence built with concat, holding the two keywords that the runner tests
			// for.
			theSignature.addDynamicOption(new OptionDeclaration(Option_Order, false, SequenceType.STRING_ONE,
					Default_Option_Order.concat(new XS_String("descending"))));
			theSignature.addDynamicOption(new OptionDeclaration(Option_Case_Order, false, SequenceType.STRING_ZERO_OR_ONE,
					new XS_String("upper-first").concat(new XS_String("lower-first"))));
			theSignature.addDynamicOption(new OptionDeclaration(Option_Lang, false, SequenceType.makeSequenceType(
					XS_language.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE)));
			theSignature.addDynamicOption(new OptionDeclaration(Option_Collation, false, SequenceType.STRING_ONE));
			theSignature.addDynamicOption(new OptionDeclaration(Option_Stable, false, SequenceType.BOOLEAN_ONE));
			theSignature.addDynamicOption(new OptionDeclaration(Option_Sort_Key, false, SequenceType.STRING_ZERO_OR_ONE));
		} catch (XPathException e) {
		}
	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			@Override
			public void run(final MessageSupplier controller) throws SuspendExecution {
				// Kept for the collation lookup and for the implicit timezone passed to every key
				// comparison.
				DynamicXProcContext context = getDynamicContext(controller);

				TextDocument source = (TextDocument) getXProcDocument(controller, "source");

				// Options
				boolean ascending = getOptionValue(controller, Option_Order, Default_Option_Order).getStringValue()
						.equals(Default_Option_Order.getStringValue());
				XdmItem op_case_order = getOptionValue(controller, Option_Case_Order);
				// Stays null when case-order is absent, so getCollation adds no caseFirst
				// parameter. Any value other than "upper-first" yields false.
				Boolean upperFirst = null;
				if (op_case_order != null) {
					upperFirst = "upper-first".equals(op_case_order.getStringValue());
				}
				String sortKey = getOptionValue(controller, Option_Sort_Key, Default_Sort_Key).getStringValue();
				// Stable defaults to true, so ties keep input order unless the option is
				// explicitly false.
				boolean stable = ((XS_Boolean) getOptionValue(controller, Option_Stable, XS_Boolean.TRUE))
						.getBooleanValue();

				// An absent lang becomes the empty string, which getCollation treats as no
				// language.
				String lang = getLanguage((XS_language) getOptionValue(controller, Option_Lang));
				XS_String collation = (XS_String) getOptionValue(controller, Option_Collation);
				// Create a collator
				Collation coll = getCollation(collation, lang, upperFirst, context);
				// A null collation comes from getCollation when the URI could not be resolved, and
				// is reported as XC0098 before any line is touched.
				if (coll == null) {
					String msg = "Collation '" + collation + "' not found. Check your configuration.";
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0098, theSignature.getType(),
							getStepName(controller), getLocator(controller), msg, getDynamicContext(controller).getNodeModel()));
					return;
				}

				String content = source.getStringValue();

				XPathSelector sortKeyEvaluator = null;
				try {
					// Prefixes in the sort-key expression are resolved through the namespace
					// context recorded for the sort-key option, not through the document.
					sortKeyEvaluator = getXPathEngine(controller).compile(sortKey, source.getDocumentBaseURI(), null,
							null, new NamespaceResolver() {

								@Override
								public String getNamespaceForPrefix(String prefix) {
									return getStaticContext(controller).getNamespaceContext(Option_Sort_Key).getNamespaceURI(prefix);
								}
							});
				} catch (XPathException e) {
					String msg = "Unable to compile content of '" + Option_Sort_Key.toString() + "': '" + sortKey
							+ "': " + e.getMessage();
					raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
							getLocator(controller), msg, getDynamicContext(controller).getNodeModel()));
					return;
				}
				
				// Stays empty for empty content, so an empty source yields an empty result
				// document.
				StringBuilder buffer = new StringBuilder();

				if (content.length() != 0) {
					String normalized = TextDocument.normalizeString(content);
					// Dropping one final newline keeps it from adding an empty last line: after
					// normalization, "b\na\n" becomes "b\na" and splits into two lines.
					if (normalized.endsWith("\n")) {
						normalized = normalized.substring(0, normalized.length() - 1);
					}

					String[] lines = TextDocument.splitLines(normalized);
					SortEntry[] sortLines = new SortEntry[lines.length];
					// Evaluate
					for (int i = 0; i < lines.length; i++) {
						AtomizingIterator atoms = null;
						try {
							// Each line is passed as an xs:string context item, together with its
							// 1-based position i+1 and the total line count.
							XdmSequence result = sortKeyEvaluator.select(new XS_String(lines[i]), i + 1, lines.length, null);
							atoms = result.atomize();
						} catch (XPathException e) {
							String msg = "Unable to evaluate sort-key '" + sortKey + "' for '" + lines[i] + "': "
									+ e.getMessage();
							raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0098, theSignature.getType(),
									getStepName(controller), getLocator(controller), msg, getDynamicContext(controller).getNodeModel()));
							return;
						}

						// Atomize results
						try {
							// The key is built from at most one atom. A second atom raises XC0099:
							// for example, the key tokenize(., ' ') on the line "x y" yields two
							// atoms and fails.
							XdmSequence key = EmptySequence.EmptySequence;
							while (atoms.hasNext()) {
								key = key.concat(atoms.next());
								if (atoms.hasNext()) {
									// More than one result.
									String msg = "Result of @sort-key must be either empty or one item. Check sort-key '"
											+ sortKey + "'.";
									raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0099, theSignature.getType(),
											getStepName(controller), getLocator(controller), msg, getDynamicContext(controller)
													.getNodeModel()));
									return;
								}
							}
							// The original index i is kept so that the stable tie-break can
							// restore input order.
							sortLines[i] = new SortEntry(key, lines[i], i);
						} catch (Exception e) {
							String msg = "Unable to evaluate sort-key '" + sortKey + "' for '" + lines[i] + "': "
									+ e.getMessage();
							raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(),
									getStepName(controller), getLocator(controller), msg, getDynamicContext(controller).getNodeModel()));
							return;
						}
					}

					// sort
					try {
						Arrays.sort(sortLines, new Comparator<SortEntry>() {

							@Override
							public int compare(SortEntry a, SortEntry b) throws ClassCastException {
								try {
									XdmSequence ka = a.getSortKey();
									XdmSequence kb = b.getSortKey();
									int rv;
									if (ka.isEmpty()) {
										if (kb.isEmpty()) {
											rv = 0;
										} else {
											rv = -1;
										}
									} else if (kb.isEmpty()) {
										rv = 1;
									} else {
										// Atoms are not empty
										rv = ((XdmValue) ka.first()).compareValues(
												(XdmValue) kb.first(),
												coll,
												context.getStaticXQueryContext().getConfiguration()
														.getImplicitTimezone());
									}
									if (!ascending)
										rv *= -1;
									// The tie-break runs after the negation, so equal keys keep
									// input order in both directions: entries at positions 0 and 2
									// compare as -1.
									if ((rv == 0) && stable) {
										rv = Integer.compare(a.getPosition(), b.getPosition());
									}
									return rv;

								} catch (XPathException e) {
									// Comparator.compare cannot throw the checked XPathException,
									// so it is wrapped here and caught outside Arrays.sort, where
									// it becomes XD0030.
									throw new ClassCastException(e.getMessage());
								}
							}
						});

						// Build result
						for (int i = 0; i < sortLines.length; i++) {
							// Lines are joined with "\n", and a final "\n" is added only when the
							// joined text is non-empty. A single empty line therefore yields empty
							// output.
							if (i > 0)
								buffer.append("\n");
							buffer.append(sortLines[i].getLine());
						}
						if (buffer.length() != 0)
							buffer.append("\n");
					} catch (ClassCastException e) {
						String msg = "Unable to compare sort-key results for '" + sortKey + "': " + e.getMessage();
						raiseError(controller, DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(controller),
								getLocator(controller), msg, getDynamicContext(controller).getNodeModel()));
						return;
					}
				}
				// The result keeps the source's content type and properties, with the sorted text
				// as its content.
				putXProcDocument(controller, "result", TextDocument.makeTextDocument(source.getContentType(),
						getNodeModel(controller), buffer.toString(), source.getProperties(), null));
			}

			// Picks the collation URI in a fixed order: an explicit collation wins; otherwise a
			// non-empty lang builds a UCA URI; otherwise the static context's default collation is
			// used. For lang "de" with upperFirst true the URI ends "?lang=de;caseFirst=upper".
			// Case-order is ignored whenever a collation is given or lang is empty. A failed
			// lookup returns null.
			private Collation getCollation(XS_String collation, String lang, Boolean upperFirst, DynamicXProcContext context) {
				String collationURI = null;
				if (collation != null) {
					collationURI = collation.getStringValue();
				} else if (!"".equals(lang)) {
					collationURI = "http://www.w3.org/2013/collation/UCA?lang=" + lang + ";";
					if (upperFirst != null) {
						if (upperFirst)
							collationURI += "caseFirst=upper";
						else
							collationURI += "caseFirst=lower";
					}
				}
				try {
					if (collationURI == null)
						collationURI = context.getStaticXQueryContext().getDefaultCollation();
					return context.getStaticXQueryContext().getCollation(collationURI);
				} catch (XPathException e) {
					return null;
				}

			}

			private String getLanguage(XS_language lang) {
				if (lang == null)
					return "";
				else
					return lang.getStringValue();
			}

		};
	}

	/**
	 * Immutable record of one line: its key (zero or one atom), its text and its 0-based input
	 * index.
	 */
	class SortEntry {
		final XdmSequence theSortKey;
		final String theLine;
		final int thePosition;

		SortEntry(XdmSequence sortKey, String line, int position) {
			theSortKey = sortKey;
			theLine = line;
			thePosition = position;
		}

		XdmSequence getSortKey() {
			return theSortKey;
		}

		String getLine() {
			return theLine;
		}

		int getPosition() {
			return thePosition;
		}

	}
}
