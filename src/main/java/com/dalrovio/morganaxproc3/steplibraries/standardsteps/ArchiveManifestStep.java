/*
 * Reads a binary source document as a ZIP archive and writes an XML manifest: one c:archive
 * element holding a c:entry for each non-directory entry. The constructor builds the step
 * signature, and getImplementation returns a runner that checks the relative-to, format and
 * override-content-types options and the source type, then walks the ZIP entries through a
 * ModelNodeEmitter and writes the finished tree to the result port. Each failed check raises a
 * dynamic error and returns before anything is written to result. makeAbsoluteURI builds each
 * entry's href and getMethodName turns ZIP compression constants into attribute text.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.functions.P_Urify;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.util.ContentTypeReplacer;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;

public class ArchiveManifestStep extends AtomicXProcStep {

	/**
	 * Built once in the constructor and returned by getSignature; the runner also reads its type
	 * when building every error it raises.
	 */
	private final StepSignature theSignature;

	final QName ZipFormat = new QName("zip");

	/**
	 * Element names are in the c namespace while attribute names have no namespace; together they
	 * form the manifest vocabulary the runner emits.
	 */
	public final static XS_QName Archive_Element = new XS_QName(new QName(
			"http://www.w3.org/ns/xproc-step", "archive", "c"));
	public final static XS_QName Entry_Element = new XS_QName(new QName(
			"http://www.w3.org/ns/xproc-step", "entry", "c"));
	public final static XS_QName Name_Attribute = new XS_QName(
			new QName("name"));
	public final static XS_QName Href_Attribute = new XS_QName(new QName(
			"href"));
	public final static XS_QName ContentType_Attribute = new XS_QName(
			new QName("content-type"));
	public final static XS_QName Comment_Attribute = new XS_QName(new QName(
			"comment"));
	public final static XS_QName Method_Attribute = new XS_QName(new QName(
			"method"));
	public final static XS_QName Level_Attribute = new XS_QName(new QName(
			"level"));
	public final static XS_QName Size_Attribute = new XS_QName(new QName(
			"size"));
	public final static XS_QName CompressedSize_Attribute = new XS_QName(
			new QName("compressed-size"));
	public final static XS_QName Time_Attribute = new XS_QName(new QName(
			"time"));
	static final QName theStepName = new QName(
			"http://www.w3.org/ns/xproc", "archive-manifest");
	static final QName Option_Format = new QName("format");
	static final QName Option_Relative_To = new QName(
			"relative-to");
	
	/**
	 * The only format accepted: an absent format option passes, while any other supplied QName
	 * raises XC0085.
	 */
	static final XS_QName Default_Format = new XS_QName(new QName("zip"));

	/**
	 * The source port accepts any media type, but the runner later rejects anything that is not a
	 * BinaryDocument; the override-content-types option reuses UnarchiveStep's QName, so both
	 * steps answer to the same option name.
	 */
	ArchiveManifestStep() {
		theSignature = new StepSignature();
		theSignature.setType(ArchiveManifestStep.theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false,
				true, MediatypeChecker.Any_Mediatype));
		theSignature.addOutputPort(new PortDeclaration("result", false,
				true, MediatypeChecker.XML_Mediatype));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Format,
				false, XProcCompiler.OneOrZeroXSQName));
		theSignature.addDynamicOption(new OptionDeclaration(
				Option_Parameters, false,
				XProcCompiler.Optional_QNameMap));
		theSignature.addDynamicOption(new OptionDeclaration(
				ArchiveManifestStep.Option_Relative_To, false,
				XProcCompiler.OneOrZeroXSAnyURI));
		theSignature.addDynamicOption(new OptionDeclaration(
				UnarchiveStep.Option_Override_Content_Types, false,
				XProcCompiler.ARRAY_OF_ARRAY_OF_STRINGS));

	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			@Override
			public void run(final MessageSupplier s)
					throws SuspendExecution {
				final XProcDocument xProcDocument = getXProcDocument(s,
						"source");
				final XS_AnyURI absoluteURI = getAbsoluteURI(s,
						ArchiveManifestStep.Option_Relative_To);
				// The relative-to value must be absolute. When it is absent, the source's base URI
				// is the fallback for hrefs, so one of the two must exist before any entry is
				// read.
				if (absoluteURI != null
						&& !absoluteURI.isValidAbsoluteURI()) {
					raiseError(
							s,
							DynamicXProcError
									.makeError(
											XProcRuntimeException.DynamicErrors.XD0064,
											ArchiveManifestStep.this.theSignature
													.getType(),
											getStepName(s),
											getLocator(s),
											"Value '"
													+ absoluteURI
															.getStringValue()
													+ "' supplied for 'relative-to' is not a valid URI.",
											getDynamicContext(s)
													.getNodeModel()));
					return;
				} else if (absoluteURI == null
						&& xProcDocument.getBaseURI() == null) {
					raiseError(
							s,
							DynamicXProcError
									.makeError(
											XProcRuntimeException.DynamicErrors.XC0120,
											ArchiveManifestStep.this.theSignature
													.getType(),
											getStepName(s),
											getLocator(s),
											"Option 'relative-to' is not present and source document does not have a base URI.",
											getDynamicContext(s)
													.getNodeModel()));
					return;
				}
				// The cast relies on the signature declaring this option as OneOrZeroXSQName.
				final XS_QName formatValue = (XS_QName) getOptionValue(
						s, ArchiveManifestStep.Option_Format);
				if (formatValue != null
						&& !formatValue
								.equals(ArchiveManifestStep.Default_Format)) {
					raiseError(
							s,
							DynamicXProcError.makeError(
									XProcRuntimeException.DynamicErrors.XC0085,
									ArchiveManifestStep.this.theSignature
											.getType(),
									getStepName(s), getLocator(s),
									"ZIP archive expected, but '"
											+ formatValue.toString()
											+ "' found.", getDynamicContext(s)
											.getNodeModel()));
					return;
				}
				// Overrides are loaded before the archive is opened, so a malformed option is
				// reported without touching the file.
				final ContentTypeReplacer replacer = new ContentTypeReplacer();
				final XdmItem overrideContentTypes = getOptionValue(
						s,
						UnarchiveStep.Option_Override_Content_Types);
				if (overrideContentTypes != null) {
					try {
						replacer.setContentTypes(overrideContentTypes);
					} catch (final ContentTypeReplacer.ContentTypeReplacerException e) {
						raiseError(
								s,
								DynamicXProcError.makeError(
										e.getErrorCode(),
										ArchiveManifestStep.this.theSignature
												.getType(),
										getStepName(s), getLocator(s),
										e.getErrorMessage(),
										getDynamicContext(s)
												.getNodeModel()));
						return;
					}
				}
				// Only a BinaryDocument can be handed to ZipFile as a file, so XML or text input
				// raises XC0081 here.
				if (!(xProcDocument instanceof BinaryDocument)) {
					raiseError(
							s,
							DynamicXProcError
									.makeError(
											XProcRuntimeException.DynamicErrors.XC0081,
											ArchiveManifestStep.this.theSignature
													.getType(),
											getStepName(s),
											getLocator(s),
											"Cannot process a document with media-type '"
													+ xProcDocument
															.getContentType()
													+ "' as a ZIP archive.",
											getDynamicContext(s)
													.getNodeModel()));
					return;
				}
				// The manifest is built in memory; nothing reaches the result port until every
				// entry has been walked, so an error part-way leaves result empty.
				final ModelNodeEmitter emitter = getNodeModel(s)
						.newEmitter(null);
				// Declared outside the try so the IOException handler can close an archive that
				// was opened before the failure.
				ZipFile file = null;
				try {
					file = new ZipFile(
							((BinaryDocument) xProcDocument)
									.getContentAsFile());
					final Enumeration<?> entries = file.entries();
					emitter.startElement(
							ArchiveManifestStep.Archive_Element, null);
					while (entries.hasMoreElements()) {
						final ZipEntry entry = (ZipEntry) entries
								.nextElement();
						// Directory entries produce no c:entry at all; only file entries are
						// listed.
						if (!entry.isDirectory()) {
							emitter.startElement(
									ArchiveManifestStep.Entry_Element,
									null);
							// Escape '[' and ']', which are reserved in URIs.
							final String entryName = entry.getName()
									.replaceAll("\\[", "%5B")
									.replaceAll("\\]", "%5D");
							// The name attribute and the content-type lookup use the real entry name.
							// Only the href uses the escaped form, e.g. "a[1].xml" becomes "a%5B1%5D.xml".
							emitter.addAttribute(
									ArchiveManifestStep.Name_Attribute,
									new XS_String(entry.getName()));
							// The guessed content type may be overridden by the override-content-types option.
							final String contentType = replacer.replace(entry.getName(), getDynamicContext(s).guessContentType(entry.getName()));
							
							// The content type is guessed from the real entry name and may then be
							// replaced through the override-content-types rules.
							emitter.addAttribute(
									ArchiveManifestStep.ContentType_Attribute,
									new XS_String(contentType));
							// If the href cannot be built, the error is raised, the archive is
							// closed here because the outer catch only handles IOException, and
							// the partly built tree is dropped.
							try {
								emitter.addAttribute(
										ArchiveManifestStep.Href_Attribute,
										new XS_String(makeAbsoluteURI(
												entryName, absoluteURI,
												xProcDocument
														.getBaseURI())));
							} catch (URISyntaxException
									| XPathException e) {
								raiseError(
										s,
										DynamicXProcError
												.makeError(
														XProcRuntimeException.DynamicErrors.XD0064,
														ArchiveManifestStep.this.theSignature
																.getType(),
														getStepName(s),
														getLocator(s),
														"Cannot create a valid URI from zip entries name '"
																+ entryName
																+ "'.",
														getDynamicContext(
																s)
																.getNodeModel()));
								try {
									file.close();
								} catch (final IOException e1) {
								}
								return;
							}
							// Each optional attribute is written only when the archive records the
							// value; ZipEntry reports an unknown method, size, compressed size or
							// time as -1.
							if (entry.getComment() != null) {
								emitter.addAttribute(
										ArchiveManifestStep.Comment_Attribute,
										new XS_String(entry
												.getComment()));
							}
							if (entry.getMethod() != -1) {
								emitter.addAttribute(
										ArchiveManifestStep.Method_Attribute,
										new XS_String(ArchiveManifestStep
												.getMethodName(entry
														.getMethod())));
							}
							// Sizes are written as decimal text, e.g. a size of 1024 becomes
							// "1024".
							if (entry.getSize() != -1) {
								emitter.addAttribute(
										ArchiveManifestStep.Size_Attribute,
										new XS_String(""
												+ entry.getSize()));
							}
							if (entry.getCompressedSize() != -1) {
								emitter.addAttribute(
										ArchiveManifestStep.CompressedSize_Attribute,
										new XS_String(""
												+ entry.getCompressedSize()));
							}
							// The entry time, in milliseconds since the epoch, is converted to
							// xs:dateTime text.
							if (entry.getTime() != -1) {
								emitter.addAttribute(
										ArchiveManifestStep.Time_Attribute,
										new XS_String(XS_DateTime
												.create(entry.getTime())
												.getStringValue()));
							}
							emitter.endElement();
						}
					}
					// Closes c:archive, then closes the file on the success path before the result
					// is written.
					emitter.endElement();
					file.close();
				} catch (final IOException e) {
					// Any IOException from opening or reading the archive is reported as XC0085,
					// the same code used for an unsupported format.
					raiseError(
							s,
							DynamicXProcError.makeError(
									XProcRuntimeException.DynamicErrors.XC0085,
									ArchiveManifestStep.this.theSignature
											.getType(),
									getStepName(s), getLocator(s),
									"Error processing ZIP archive: "
											+ e.getMessage(),
									getDynamicContext(s)
											.getNodeModel()));
					if (file != null) {
						try {
							file.close();
						} catch (final IOException e1) {
						}
					}
					return;
				}
				// The manifest is written with an empty property map.
				putXMLDocument(s, "result", Map.EmptyMap,
						emitter.getDocument());
			}
		};
	}

	/**
	 * When relative-to is given, entry names resolve against it as it stands. Otherwise a "/" is
	 * appended to the source base URI so the entry is placed beneath the archive path instead of
	 * replacing its last segment; e.g. base file:/tmp/a.zip with entry doc.xml passes
	 * file:/tmp/a.zip/ as the base. The caller's earlier check ensures baseURI is non-null
	 * whenever relativeTo is null.
	 */
	static String makeAbsoluteURI(final String entryName,
			final XS_AnyURI relativeTo, final XS_AnyURI baseURI)
			throws URISyntaxException, XPathException {
		if (relativeTo != null) {
			return P_Urify.urify(entryName,
					relativeTo.getStringValue());
		} else {
			return P_Urify.urify(entryName,
					baseURI.getStringValue() + "/");
		}
	}

	/**
	 * Maps ZipEntry.DEFLATED to "deflated" and ZipEntry.STORED to "none"; any other method value
	 * yields "UNKNOWN" rather than failing.
	 */
	static final String getMethodName(final int n) {
		if (n == ZipEntry.DEFLATED) {
			return "deflated";
		} else if (n == ZipEntry.STORED) {
			return "none";
		} else {
			return "UNKNOWN";
		}
	}

}
