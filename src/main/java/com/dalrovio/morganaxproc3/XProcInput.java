/*
 * Collects the inputs for a pipeline run: documents per port, kept as messages in the inherited
 * message box, and option values per name. Each document is wrapped in an `XProc_Message` inside a
 * `MoPLMessage` signed with the sender address system/source. Sources with inline content are read
 * through the inner descriptor, and the rest are resolved through the configuration's filesystem.
 * String options are evaluated as XPath before storing, and `getOption` reads them back.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.standard.StandardNodeModel;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.runtime.datamodel.XProc_Message;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXParseException;

public class XProcInput extends MessageBox {
	/**
	 * One node model shared by all instances, used when building documents from sources.
	 */
	private static final NodeModel theNodeModel = new StandardNodeModel();
	private final XPathEngine engine;
	private final XProcConfiguration theConfiguration;
	private final HashMap<QName,XdmSequence> theOptionValues = new HashMap<>();
		
	public XProcInput(XProcConfiguration configuration){
		theConfiguration = configuration;
		// Compiles option expressions under this configuration.
		engine = new XPathEngine(configuration);
	}
	
	public void addInput(String portName, List<XProcDocument> xprocDocuments)
			throws XProcInterfaceException{
		// Documents are added one by one in list order.
		for (XProcDocument doc:xprocDocuments){
			this.addInput(portName, doc);
		}
	}
	
	public void addInput(String portName, XProcDocument xprocDocument)
			throws XProcInterfaceException{
		// Every input message carries the same sender address, system/source.
		this.add(portName,new SignedMoPLMessage(new Address("system","source"),
				new MoPLMessage(new XProc_Message(xprocDocument))));
	}

	public void addInput(String portName, XProcSource source) throws XProcInterfaceException{
		XProcFilesystem.ResourceDescriptor rd = null;
		try {
			// Inline content is read directly; otherwise the URI is resolved through the
			// configuration's filesystem.
			if (source.hasContent()){
				rd = new XProcSourceResource(source);
			} else {
				rd = theConfiguration.getFileSystem().resolveResource(source.getURI().getAsURI(),null);
			}
				
			this.add(portName,new SignedMoPLMessage(new Address("system","source"),
					new MoPLMessage(new XProc_Message(
							XProcDocument.makeXProcDocument(theNodeModel,
									theConfiguration.getFileSystem(),
									rd.getContentType(),
									rd.getURI(),
									null,
									Map.EmptyMap,
									Map.EmptyMap,
									rd,
									null,
									false)))));
		} catch (SAXParseException e) {
			// Parse errors are reported with the document's system id and the line/column where
			// parsing stopped.
			throw new XProcInterfaceException(null,"Unable to parse document "+e.getSystemId()+
					". Error raised at "+
					e.getLineNumber()+"/"+e.getColumnNumber()+" :"+e.getMessage());
		} catch (NoSuchFileException | FileNotFoundException e){
			throw new XProcInterfaceException(null,"Resource for port '"+portName+
					"' not found: "+e.getMessage());
		} catch (Exception e) {
			// Names the resolved resource's URI when resolution got that far; `rd` is still null
			// if resolving itself failed.
			throw new XProcInterfaceException(null,"Unable to bind resource '"+
					(rd != null ? rd.getURI() : source.getURI()).getAsURI().toASCIIString()+
					"' to port '"+portName+"'. Reason: "+e.getMessage()+" ["+
					e.getClass().getName()+"]");
		} 
	}
	
	public void setOption(QName name, String option) throws XProcInterfaceException{
		try {
			// The string is an XPath expression evaluated without a context item, so a literal
			// needs quotes, e.g. "'abc'" for a string or "1+2" for 3.
			setOption(name,engine.compile(option,null,null,null,null).select(null));
		} catch (XPathException e) {
			throw new XProcInterfaceException(null, e.getMessage());
		}
	}

	public void setOption(QName name, XdmSequence option){
		// A later value for the same name replaces the earlier one.
		theOptionValues.put(name,option);
	}
	
	/**
	 * Null when the option was never set.
	 */
	XdmSequence getOption(QName optionName){
		return theOptionValues.get(optionName);
	}

	
	/**
	 * Describes inline content as an always-available UTF-8 XML resource whose raw and resolved
	 * URIs are both the source URI.
	 */
	class XProcSourceResource implements XProcFilesystem.ResourceDescriptor {
		
		private final XProcSource theSource;
		
		XProcSourceResource(XProcSource source){
			theSource = source;
		}

		@Override
		public XS_AnyURI getURI() {
			return theSource.getURI();
		}

		@Override
		public XS_AnyURI getResolvedURI() {
			return theSource.getURI();
		}

		@Override
		public boolean isAvailable() {
			return true;
		}

		@Override
		public String getContentType() throws IOException {
			return "application/xml";
		}

		@Override
		public String getCharset() throws IOException {
			return "UTF-8";
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return theSource.getInputStream();
		}

		@Override
		public XS_DateTime getLastModified() {
			// Reports the time of each call, since inline content has no stored timestamp.
			return XS_DateTime.getCurrentDateTime();
		}

		@Override
		public void close() {
			try {
				// Closing the source's stream ends the resource; an IOException here is ignored.
				theSource.getInputStream().close();
			} catch (IOException e){
				// Nothing to do
			}
		}
	}
}
