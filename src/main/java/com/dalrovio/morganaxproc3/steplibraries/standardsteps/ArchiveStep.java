/*
 * Runs a ZIP command (create, update, freshen or delete) over the documents on the source port and
 * an optional existing archive on the archive port. The constructor declares the ports and options
 * once. Each run reads the inputs and validates the format, relative-to, the command, method and
 * level parameters and the optional manifest. It then registers the source documents with a
 * ZipProcessor one by one and makes a single process call that yields the result document, while
 * the processor's report goes to the report port. Each failure found raises a dynamic error and
 * returns before anything is written to an output port.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.EmptyBinding;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.tools.ZipProcessor;
import com.dalrovio.morganaxquery.XPathException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.util.HashSet;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Holds one signature per instance; getImplementation returns a new anonymous implementation on
 * every call, and those implementations read the signature's type for every error they raise.
 */
public class ArchiveStep extends AtomicXProcStep {

	static final QName stepName = new QName("http://www.w3.org/ns/xproc", "archive");
	
	/**
	 * Filled in by the constructor and returned unchanged by getSignature; its type is passed as
	 * the step type to each DynamicXProcError built in run.
	 */
	private final StepSignature theSignature=new StepSignature();

	private static final String Port_Manifest = "manifest";
	private static final String Port_Archive = "archive";
	private static final String Port_Report = "report";
	
	/**
	 * Keys looked up in the parameters map by getParameter; each is built from a QName with an
	 * empty namespace URI, so only keys without a namespace match.
	 */
	private static final XS_QName Parameter_Command = new XS_QName(new QName("command"));
	private static final XS_QName Parameter_Level = new XS_QName(new QName("level"));
	private static final XS_QName Parameter_Method = new XS_QName(new QName("method"));

	private static final QName Option_Relative_To = new QName("relative-to");
		

	
	/**
	 * Commands handed to ZipProcessor.process; a missing command parameter maps to Update.
	 */
	public enum ZipCommands {Update, Create, Freshen, Delete}

	ArchiveStep() {
		theSignature.setType(stepName);
		// The source port accepts any media type, manifest only XML, and archive any type; whether
		// the archive is a BinaryDocument is checked later in run.
		theSignature.addInputPort(new PortDeclaration("source", true, true, MediatypeChecker.Any_Mediatype));
		theSignature.addInputPort(new PortDeclaration(Port_Manifest, true, false, MediatypeChecker.XML_MediatypeChecker));
		theSignature.addInputPort(new PortDeclaration(Port_Archive, true, false, MediatypeChecker.Any_Mediatype));

		// The empty default bindings let manifest and archive stay unconnected; they then deliver
		// no documents, which run treats as no manifest and as a null archive passed to the
		// processor.
		theSignature.getInputPort(Port_Manifest).getBinding().addBinding(EmptyBinding.TheEmptyBinding);
		theSignature.getInputPort(Port_Archive).getBinding().addBinding(EmptyBinding.TheEmptyBinding);
		
		// The report port only carries XML, matching the document built by theProcessor.getReport.
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Any_Mediatype));
		theSignature.addOutputPort(new PortDeclaration(Port_Report, false, false, MediatypeChecker.XML_Mediatype));
		// The format option reuses the name declared on ArchiveManifestStep, and run compares its
		// value with that class's Default_Format.
		theSignature.addDynamicOption(new OptionDeclaration(ArchiveManifestStep.Option_Format, false, SequenceType.QNAME_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Relative_To, false, XProcCompiler.OneOrZeroXSAnyURI));
		theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters, false, XProcCompiler.Optional_QNameMap));
	}
	

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		
		// Every value a run needs is a local of run, so nothing is shared between runs of the same
		// implementation.
		return new AtomicXProcStepImplementation() {
			@Override
			public void run(final MessageSupplier mh) throws SuspendExecution {
				
				// Kept so the same dynamic context is passed to theProcessor.process.
				DynamicXProcContext theDynamicXProcContext=getDynamicContext(mh);
				List<XProcDocument> theSourceDocuments=getXProcDocuments(mh, "source");
				List<XProcDocument> theManifestDocuments=getXProcDocuments(mh, Port_Manifest);
				List<XProcDocument> theArchiveDocuments=getXProcDocuments(mh, Port_Archive);
				// When the option is not given, the value falls back to
				// ArchiveManifestStep.Default_Format, which then passes the format check below.
				XS_QName theFormat=(XS_QName)getOptionValue(mh, ArchiveManifestStep.Option_Format, ArchiveManifestStep.Default_Format);
				XS_AnyURI theRelativeTo=getAbsoluteURI(mh, ArchiveManifestStep.Option_Relative_To);
				
				// A null value means relative-to was not given, which is allowed; only a value
				// that is given but is not a valid absolute URI raises XD0064.
				if (theRelativeTo!=null && !theRelativeTo.isValidAbsoluteURI()) {
					DynamicXProcError theError=DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064, theSignature.getType(), getStepName(mh),getLocator(mh), "Value '" + theRelativeTo.getStringValue() + "' supplied for 'relative-to' is not a valid URI.", this.getDynamicContext(mh).getNodeModel());
					raiseError(mh,theError);
					return;
				}
				
				// An absent parameters option becomes the empty map, so getParameter never sees
				// null.
				Map theParameters=(Map)getOptionValue(mh, AtomicXProcStep.Option_Parameters);
				if (theParameters==null) theParameters=Map.EmptyMap;
				
				// Check format
				if (!theFormat.equals(ArchiveManifestStep.Default_Format)) {
					DynamicXProcError theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0085, theSignature.getType(), getStepName(mh),getLocator(mh), "ZIP archive expected, but '" + theFormat.toString() + "' found.",  this.getDynamicContext(mh).getNodeModel());
					this.raiseError(mh,theError);
					return;
				}
				// Example: parameters {command: "freshen"} give Freshen with method "deflated" and
				// level "default". The comparisons are case-sensitive, so "Create" or "zip" both
				// reach the last branch and raise XC0079.
				String theCommand=getParameter(theParameters, Parameter_Command, null);
				String theMethod=getParameter(theParameters, Parameter_Method, "deflated");
				String theLevel=getParameter(theParameters, Parameter_Level, "default");
				ZipCommands theZipCommand=null;
				if (theCommand==null) {
					theZipCommand=ZipCommands.Update;
				} else if (theCommand.equals("create"))
					theZipCommand=ZipCommands.Create;
				else if (theCommand.equals("update"))
					theZipCommand=ZipCommands.Update;
				else if (theCommand.equals("freshen"))
					theZipCommand=ZipCommands.Freshen;
				else if (theCommand.equals("delete"))
					theZipCommand=ZipCommands.Delete;
				else if (theZipCommand==null) {
					DynamicXProcError theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0079, theSignature.getType(), getStepName(mh),getLocator(mh), "Unknown command '" + theCommand + "' found in parameters.", this.getDynamicContext(mh).getNodeModel());
					this.raiseError(mh,theError);
					return;
				}
				// Only "deflated" (the default) and "none" are accepted as method; any other
				// string raises XC0079.
				if (!(theMethod.equals("deflated") || theMethod.equals("none"))) {
					DynamicXProcError theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0079, theSignature.getType(), getStepName(mh),getLocator(mh), "Unknown value for method '" + theMethod + "' found in parameters.",  this.getDynamicContext(mh).getNodeModel());
					this.raiseError(mh,theError);
					return;
				}
				// Level must be one of five fixed names, "default" when absent; anything else
				// raises XC0079.
				if (!(theLevel.equals("smallest") || theLevel.equals("fastest") || theLevel.equals("default") || theLevel.equals("huffman") || theLevel.equals("none"))) {
					DynamicXProcError theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0079, theSignature.getType(), getStepName(mh),getLocator(mh), "Unknown value for level '" + theLevel + "' found in parameters.", this.getDynamicContext(mh).getNodeModel());
					this.raiseError(mh,theError);
					return;
				}
				// Zero or one manifest is allowed; two or more raise XC0112 before any processor
				// is built.
				if (theManifestDocuments.size()>1) {
					DynamicXProcError theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0112, theSignature.getType(), getStepName(mh),getLocator(mh), "Found on port 'manifest': " + theManifestDocuments.size() + ", but max one document allowed.", this.getDynamicContext(mh).getNodeModel());
					this.raiseError(mh,theError);
					return;					
				}
				
				NodeModel theNodeModel=getNodeModel(mh);
				ZipProcessor theProcessor=null;
				// Without a manifest, the processor is built only from relative-to, the node
				// model, method and level.
				if (theManifestDocuments.size()==0) {
					theProcessor=new ZipProcessor(theRelativeTo,theNodeModel,theMethod,theLevel);
				} else {					
					// checkManifest throws IOException only for an invalid @href, which maps to
					// XD0064; every other structural problem is a plain Exception, mapped to
					// XC0100. The IOException catch must come first because Exception would
					// otherwise absorb it.
					try {
						checkManifest((XMLDocument)theManifestDocuments.get(0));
					} catch (IOException e) {
						DynamicXProcError theError=DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0064, theSignature.getType(),getStepName(mh) , getLocator(mh), "Document on port 'manifest' is not valid: " + e.getMessage(), getDynamicContext(mh).getNodeModel());
						raiseError(mh,theError);
						return;
					} catch (Exception e) {
						DynamicXProcError theError=DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0100, theSignature.getType(),getStepName(mh), getLocator(mh), "Document on port 'manifest' is not valid: " + e.getMessage(), getDynamicContext(mh).getNodeModel());
						raiseError(mh,theError);
						return;
					}
					// Runs only after the manifest has passed checkManifest; an XPathException
					// while the processor reads the manifest raises XD0030.
					try {
						theProcessor=new ZipProcessor(theRelativeTo, theNodeModel,(XMLDocument)theManifestDocuments.get(0),theMethod,theLevel);
					} catch (XPathException e) {
						DynamicXProcError theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030, theSignature.getType(), getStepName(mh),getLocator(mh), "XPath exception occurred: " + e.getMessage(),  this.getDynamicContext(mh).getNodeModel());
						this.raiseError(mh,theError);
						return;
					}
				}
				XProcDocument theResultDocument=null;
				// Add XProcDocuments from source port to archive
				HashSet<String> theBaseURIs=new HashSet<String>();
				// Source documents are added in port order, each one after its base URI has been
				// checked. Duplicates are found by exact string comparison in theBaseURIs, so two
				// spellings of one location count as different.
				for(XProcDocument theDocument:theSourceDocuments) {
					// A null base URI, or one that is empty or only whitespace after trimming,
					// raises XC0084.
					if (theDocument.getValidURI()==null || (theDocument.getValidURI().getStringValue().trim().length()==0)) {
						DynamicXProcError theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0084, theSignature.getType(), getStepName(mh),getLocator(mh), "No base-uri found for a document on port 'source'.", this.getDynamicContext(mh).getNodeModel());
						this.raiseError(mh,theError);
						return;					
					} else {
						if (theBaseURIs.contains(theDocument.getValidURI().getStringValue())) {
							DynamicXProcError theError = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0084, theSignature.getType(), getStepName(mh),getLocator(mh), "Duplicate base-uri '" + theDocument.getValidURI().getStringValue() + "' found.", this.getDynamicContext(mh).getNodeModel());
							this.raiseError(mh,theError);
							return;
						} else {
							theProcessor.addDocument(theDocument);
							// Recorded only after the document has been added, so the check above
							// sees every earlier document.
							theBaseURIs.add(theDocument.getValidURI().getStringValue());
						}
					}

				}
				// Process
				Throwable theError=null;
				// FileNotFoundException, NoSuchFileException and FileSystemException are all
				// subclasses of IOException, so they must be caught before it. These three raise
				// XD0011, while any other IOException, XPathException or URISyntaxException raises
				// XC0085. theError only holds the caught exception for its message.
				try {
					// With no archive document, delete is refused with XC0080, and every other
					// command gets a null archive.
					if (theArchiveDocuments.size()==0) {
						if (theZipCommand==ZipCommands.Delete) {
							DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0080, theSignature.getType(), getStepName(mh),getLocator(mh), "Zip command 'delete' expects exactly one document on port 'source', but no document found.", this.getDynamicContext(mh).getNodeModel());
							this.raiseError(mh,e);
							return;
						}
						theResultDocument=theProcessor.process(theZipCommand, null, theDynamicXProcContext);
					} else if (theArchiveDocuments.size()==1) {
						// A single archive must be a BinaryDocument; any other document raises
						// XC0081 and the message names its content type.
						if (!(theArchiveDocuments.get(0) instanceof BinaryDocument)) {
							DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0081, theSignature.getType(), getStepName(mh),getLocator(mh), "Cannot process document with media-type '" + theArchiveDocuments.get(0).getContentType() + "' as a ZIP archive.", this.getDynamicContext(mh).getNodeModel());
							this.raiseError(mh,e);
							return;
						}
						theResultDocument=theProcessor.process(theZipCommand, (BinaryDocument) theArchiveDocuments.get(0),theDynamicXProcContext);
					} else {
						// Two or more archive documents raise XC0080; theCommand here is the raw
						// parameter, so the message shows null when no command was given.
						DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0080, theSignature.getType(), getStepName(mh),getLocator(mh), "For command '" + theCommand + "' zero or one document expected on port 'archive', but '" + theArchiveDocuments.size() + "' documents found.", this.getDynamicContext(mh).getNodeModel());
						this.raiseError(mh,e);
						return;
					}
				} catch (FileNotFoundException ef) {
					theError=ef;
					DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0011, theSignature.getType(), getStepName(mh),getLocator(mh), "Error processing ZIP archive. File not found: " + theError.getMessage(), theDynamicXProcContext.getNodeModel());
					this.raiseError(mh,e);
					return;
				} catch (NoSuchFileException nsf) {
					theError=nsf;
					DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0011, theSignature.getType(), getStepName(mh),getLocator(mh), "Error processing ZIP archive. File not found: " + theError.getMessage(), theDynamicXProcContext.getNodeModel());
					this.raiseError(mh,e);
					return;
				} catch (FileSystemException e1) {
					theError=e1;
					DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0011, theSignature.getType(), getStepName(mh),getLocator(mh), "Error processing ZIP archive: " + theError.getMessage(), theDynamicXProcContext.getNodeModel());
					this.raiseError(mh,e);
					return;
				} catch (IOException e1) {
					theError=e1;
					DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0085, theSignature.getType(), getStepName(mh),getLocator(mh), "Error processing ZIP archive: " + theError.getMessage(), theDynamicXProcContext.getNodeModel());
					this.raiseError(mh,e);
					return;
				} catch (XPathException e1) {
					theError=e1;
					DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0085, theSignature.getType(), getStepName(mh),getLocator(mh), "Error processing ZIP archive: " + theError.getMessage(), theDynamicXProcContext.getNodeModel());
					this.raiseError(mh,e);
					return;
				} catch (URISyntaxException e1) {
					theError=e1;
					DynamicXProcError e = DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0085, theSignature.getType(), getStepName(mh),getLocator(mh), "Error processing ZIP archive: " + theError.getMessage(), theDynamicXProcContext.getNodeModel());
					this.raiseError(mh,e);
					return;					
				}
				// Both outputs are written only after process returned without an exception; the
				// report carries an empty property map.
				putXProcDocument(mh, "result", theResultDocument);
				putXMLDocument(mh, "report", Map.EmptyMap, theProcessor.getReport(theNodeModel));
			}
			

		};
	}
	
	/**
	 * Returns the string value of the first item bound to theName, or theDefault when the key is
	 * missing or bound to an empty sequence. Example: {level: ()} and a map without level both
	 * give "default", and {level: ("fastest", "none")} gives "fastest".
	 */
	private String getParameter(Map theParameterMap, XS_QName theName, String theDefault) {
		if (theParameterMap.contains(theName)) {
			XdmSequence theValues = theParameterMap.get(theName);
			if (theValues.isEmpty()) return theDefault;
			return theValues.first().getStringValue();
		}
		return theDefault;
	}

	private void checkManifest(XMLDocument theManifestDocument) throws Exception {
		// Iterates the children of the document node, so comments and processing instructions at
		// top level are skipped, and only element children are checked.
		XdmItemIterator theContent=theManifestDocument.getRepresentation().getAxis(ModelNode.NodeAxis.CHILD).iterator();
		boolean rootFound=false;
		// A document node without any child is rejected at once.
		if (!theContent.hasNext()) throw new Exception("Document must not be empty.");
		while (theContent.hasNext()) {
			ModelNode theNode=(ModelNode)theContent.next();
			if (theNode.getNodeKind()==ModelNode.NodeKinds.ELEMENT) {
				// A second top-level element is rejected even when the first one was valid.
				if (rootFound) throw new Exception("Document must only have one top level element.");
				rootFound=true;
				if (!theNode.getNodeName().equals(ArchiveManifestStep.Archive_Element)) throw new Exception("Top level element must be c:archive.");
				XdmItemIterator theElements=theNode.getAxis(ModelNode.NodeAxis.CHILD).iterator();
				// Counts element children of c:archive from 1, whether entries or foreign
				// elements, so messages give the position among element children. Example: a
				// foreign element followed by a c:entry without @name reports c:entry[2].
				int theIndex=1;
				while (theElements.hasNext()) {
					ModelNode theElement=(ModelNode)theElements.next();
					if (theElement.getNodeKind()==ModelNode.NodeKinds.ELEMENT && theElement.getNodeName().equals(ArchiveManifestStep.Entry_Element)) {
						ModelNode theName = theElement.getAttribute(ArchiveManifestStep.Name_Attribute);
						// Both @name and @href are required on every c:entry.
						if (theName==null) throw new Exception("Attribute @name is missing on c:entry[" + theIndex + "].");
						ModelNode href=theElement.getAttribute(ArchiveManifestStep.Href_Attribute);
						if (href==null) throw new Exception("Attribute @href is missing on c:entry[" + theIndex + "].");
						try {
							// The URI is built only as a syntax check; a URISyntaxException
							// becomes an IOException, which the caller maps to XD0064.
							URI theURI=new URI(href.getStringValue());
						} catch (URISyntaxException e) {
							throw new IOException("Value of @href is not a valid URI on c:entry[" + theIndex + "]: '" + href.getStringValue() + "'.");
						}
						// A second, stricter check through XS_AnyURI.isValidURI, reported in the
						// same way.
						if (!XS_AnyURI.isValidURI(href.getStringValue())) throw new IOException("Value of @href is not a valid URI on c:entry[" + theIndex + "]: '" + href.getStringValue() + "'.");
						theIndex=theIndex+1;
					} else if (theElement.getNodeKind()==ModelNode.NodeKinds.ELEMENT) {
						// Elements other than c:entry are allowed unless they are in the XProc,
						// XProc step or XProc error namespace; such elements make the manifest
						// invalid. The other elements still advance the counter.
						if ("http://www.w3.org/ns/xproc".equals(theElement.getNodeName().getValue().getNamespaceURI()) ||
								"http://www.w3.org/ns/xproc-step".equals(theElement.getNodeName().getValue().getNamespaceURI()) ||
								"http://www.w3.org/ns/xproc-error".equals(theElement.getNodeName().getValue().getNamespaceURI())) 
							throw new Exception("Only elements in non XProc namespace allowed, but found: " + theElement.getNodeName().getValue().toString());
						theIndex=theIndex+1;
					}
					
				}
			}
		}
		
	}


}
