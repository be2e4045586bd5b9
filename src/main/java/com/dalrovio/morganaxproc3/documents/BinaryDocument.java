/*
 * Holds a binary XProc document whose bytes live either in a memory array or in a temporary file,
 * next to an empty document node that carries the base URI from the properties. Content over 10 KB
 * is spilled to a file marked for deletion on exit, and stays in memory if that write fails.
 * getContentAsBytes reads whichever holder has the data, while getContentAsFile moves memory
 * content to a file on demand. Static factories build instances from files, resource streams, byte
 * arrays or base64 node text, and cast turns the document into XML by wrapping its base64 text in
 * a c:data element.
 */
package com.dalrovio.morganaxproc3.documents;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XQueryAddingException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.namespace.QName;

public class BinaryDocument extends XProcDocument {

	/**
	 * The test is a strict greater-than, so exactly 10240 bytes stay in memory and 10241 bytes go
	 * to a file.
	 */
	private final static int FileLimit = 10*1024; // 10 KB; larger content is kept in a temporary file
	public final static XS_QName ContentTypeAttribute = new XS_QName(new QName("content-type"));
	public final static XS_QName EncodingAttribute = new XS_QName(new QName("encoding"));

	/**
	 * In-memory bytes, null when the content lives only in theFile; both are set only when a
	 * caller passes both.
	 */
	private byte[] theContent;

	private File theFile;

    /**
     * When a file is given, both arguments are kept as passed and no size check is made. Otherwise
     * content must be non-null: arrays over FileLimit are written to a temporary file, and if that
     * write fails they stay in memory, so the bytes are kept either way.
     */
    private BinaryDocument (String contentType, Map props, NodeModel model, byte[] content, File fileContent) {
    	super(contentType, props, model.makeDocument(null, extractURI(props)));
		if (fileContent != null) {
			theFile = fileContent;
			theContent = content;
		} else if (content.length > FileLimit) {
			try {
				theFile = store(content);
			    theContent = null;
			} catch (IOException e) {
				theContent = content;
				theFile = null;
			}
		} else {
			theContent = content;
			theFile = null;
		}
   }

    /**
     * Applies the same size rule as the byte constructor to the bytes decoded from the base64
     * text.
     */
    private BinaryDocument (String mediaType, Map props, NodeModel model, String content) {
    	super(mediaType, props, model.makeDocument(null, extractURI(props)));
    	byte[] bytes = decodeBase64(content);
    	if (bytes.length > FileLimit) {
			try {
				theFile = store(bytes);
			    theContent = null;
			} catch (IOException e) {
				theContent = bytes;
				theFile = null;
			}
		} else {
					theContent = bytes;
					theFile = null;
		}
    }

    /**
     * Always file-backed, whatever the size: the resource is streamed into a fresh temporary file
     * in 2048-byte chunks, both streams are closed by try-with-resources, and read or write
     * failures propagate to the caller.
     */
    private BinaryDocument (String contentType, Map props, NodeModel model, XProcFilesystem.ResourceDescriptor input) throws IOException {
    	super(contentType, props, model.makeDocument(null, extractURI(props)));
		theContent = null;
    	theFile = File.createTempFile("Morgana_Binary_Document","");
    	theFile.deleteOnExit();
    	try (FileOutputStream outStream = new FileOutputStream(theFile);
             InputStream inStream = input.getInputStream()) {
            byte[] buf = new byte[2048];
            for (int c = inStream.read(buf); c != -1; c = inStream.read(buf)) {
            	outStream.write(buf, 0, c);
            }
        }
    }

    @Override
    public byte[] getContentAsBytes () throws IOException {
    	// Memory content is returned as the held array itself, while file content is read in full
    	// into a new array on every call. Null means neither holder is set.
    	if (theContent != null)
    		return theContent;
    	else if (theFile == null)
    		return null;
    	else {
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		byte[] buf = new byte[2048];
    		try (FileInputStream is = new FileInputStream(theFile)) {
    			for (int count = is.read(buf); count != -1; count = is.read(buf))
    				os.write(buf, 0, count);
    		}
    		return os.toByteArray();
    	}
    }

    private File store (byte[] theBytes) throws IOException {
    	File tmp = File.createTempFile("Morgana_Binary_Document","");
    	tmp.deleteOnExit();
    	try (FileOutputStream out = new FileOutputStream(tmp)) {
    		out.write(theBytes);
    	}
    	return tmp;
    }
    /**
     * Moves memory content to a file on first use and drops the array, so later reads go through
     * the file. On a write failure it returns null but keeps the array, so getContentAsBytes still
     * works.
     */
    public File getContentAsFile () {
    	if (theFile == null) {
        	try {
				theFile = store(theContent);
				theContent = null;
			} catch (IOException e) {
				return null;
			}
    	}
		return theFile;
    }


	/**
	 * Passes the same array and File reference, so the new document shares storage with this one
	 * instead of copying it.
	 */
	protected BinaryDocument createNew(Map newProps, NodeModel model) {
		return new BinaryDocument(getContentType(), newProps, model, theContent, theFile);
	}

	@Override
	public XProcDocument cast(DynamicXProcContext context, XS_String type, Map options) throws IllegalArgumentException, XQueryAddingException, XPathException, XProcRuntimeException {
		String mediatype = type.getStringValue();
		// b -> b, if type and the type of the document are the same.
		  if (mediatype.equals(getProperties().get(XProcCompiler.ContentTypeKey).getStringValue()))
			  return BinaryDocument.makeBinaryDocument(mediatype, getProperties(), this);
		  else {

			// b -> x, wrapped as base64 in c:data
		        if (MediatypeChecker.XML_MediatypeChecker.contains(mediatype)) {
		        	ModelNodeEmitter emitter = context.getNodeModel().newEmitter(getValidURI());
		        	// The new properties carry the target content type and drop the serialization
		        	// entry.
		        	Map properties = (Map)(new Map(getProperties(), TheContentTypeProperty, type)).remove(XProcCompiler.SerializationKey);
		        	emitter.startElement(new XS_QName(new QName("http://www.w3.org/ns/xproc-step", "data", "c")), null);
		        	// Records the original binary type, not the XML target; e.g. casting image/png
		        	// to application/xml yields a c:data element with content-type image/png,
		        	// encoding base64 and the base64 text as content.
		        	emitter.addAttribute(ContentTypeAttribute, new XS_String(getContentType()));
		        	emitter.addAttribute(EncodingAttribute, new XS_String("base64"));
		        	emitter.addText(new XS_String(getStringRepresentation(true)));
		        	emitter.endElement();
		        	return makeXProcDocument(mediatype, properties, emitter.getDocument(), null, null);
		        }
		        else if (MediatypeChecker.HTML_MediatypeChecker.contains(mediatype) || 
		        		MediatypeChecker.JSON_MediatypeChecker.contains(mediatype) ||
		        		MediatypeChecker.Text_MediatypeChecker.contains(mediatype)) {
		        	// binary cannot be cast to HTML, JSON or text
			  throw new IllegalArgumentException();
		  }
		          else {
		          		// other media types stay binary
		          	Map props = new Map (getProperties(), TheContentTypeProperty, new XS_String(mediatype));
		          	// Any media type outside the XML, HTML, JSON and text checkers stays binary
		          	// and gets a copy labelled with the new type.
		          	return makeBinaryDocument(mediatype, props, this);
		          }
		}
	}

    @Override
    public XdmItem getRepresentation() {
    	// The bytes are not exposed as an XDM value; only the empty document node that holds the
    	// base URI is returned.
    	return super.getDocumentNode();
    }

    @Override
    public String getStringRepresentation (boolean asBase64) {
		try {
			// Without base64 the bytes are decoded with the platform default charset. A read
			// failure yields an empty string instead of an exception.
			byte[] bytes = getContentAsBytes();
	    	if (asBase64)
	    		return encodeBase64(bytes);
	    	else
	    		return new String(bytes);
		} catch (IOException e) {
			return "";
		}
    }

	public String serialize (Map options) throws XPathException {
		// Returns a fixed message, ignores the options and writes no content.
		return "No representation for this binary document.";

	}

	/**
	 * Copies a binary document under new properties. Memory content goes through the byte
	 * constructor and may spill to a file if it is over the limit. A backing file is duplicated
	 * into a new temporary file, so the copies don't share it. If that copy fails, the new
	 * document shares the root's array and file instead.
	 */
	public static BinaryDocument makeBinaryDocument (String contentType, Map properties, BinaryDocument root) {
		try {
			if (root.theFile == null)
				return new BinaryDocument(contentType, properties, root.getNodeModel(), root.getContentAsBytes(), null);
			else {
				File tmp = File.createTempFile("Morgana_Binary_Document", "");
				tmp.deleteOnExit();
				Files.copy(root.theFile.toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return new BinaryDocument(contentType, properties, root.getNodeModel(), null, tmp);
			}
		} catch (IOException e) {
			return new BinaryDocument(contentType, properties, root.getNodeModel(), root.theContent, root.theFile);
		}
	}

	/**
	 * Builds a document from a node's text. With a null encoding the text is taken as UTF-8 bytes.
	 * With any non-null encoding the text must pass the base64 check, else XD0040 is raised; the
	 * encoding value itself is never inspected.
	 */
	public static BinaryDocument makeBinaryDocument (String contentType, Map properties, ModelNode root, String encoding) throws XProcRuntimeException {
		byte[] bytes = null;
		String content = TextDocument.makeNodeToString(root);
		if (encoding == null) {
			try {
				bytes = content.getBytes("UTF-8");
			} catch (Exception e0) {
				// Fallback takes the node's string value in the platform default charset.
				bytes = root.getStringValue().getBytes();
			}
		} else if (isBase64Encoded(content)) {
				bytes = decodeBase64(content);
		} else {
			throw new XProcRuntimeException(XProcRuntimeException.DynamicErrors.XD0040);
		}
		return new BinaryDocument(contentType, properties, root.getNodeModel(), bytes, null);
	}

	/**
	 * Uses the given file in place without copying it; the (byte[]) null cast selects the
	 * byte/File constructor over the base64 String one.
	 */
	public static BinaryDocument makeBinaryDocument (String contentType, NodeModel model, File file, Map props, XS_AnyURI xmlBase) throws IOException {
		XS_AnyURI newXmlBase = xmlBase;
		Map actualProps = makeProps(props, contentType, newXmlBase);
		return new BinaryDocument(contentType, actualProps, model, (byte[]) null, file);
	}

	public static BinaryDocument makeBinaryDocument (String contentType, NodeModel model, XProcFilesystem.ResourceDescriptor input, Map props, XS_AnyURI xmlBase) throws IOException {
		XS_AnyURI newXmlBase = xmlBase;
		Map actualProps = makeProps(props, contentType, newXmlBase);
		return new BinaryDocument(contentType, actualProps, model, input);
	}

	public static BinaryDocument makeBinaryDocument (String contentType, NodeModel model, byte[] contentBytes, Map props, XS_AnyURI xmlBase) {
		XS_AnyURI newXmlBase = xmlBase;
		Map actualProps = makeProps(props, contentType, newXmlBase);
		return new BinaryDocument(contentType, actualProps, model, contentBytes, (File) null);
	}

	/**
	 * Takes a snapshot of the stream's bytes at call time, so later writes to the stream are not
	 * seen.
	 */
	public static BinaryDocument makeBinaryDocument (String contentType, NodeModel model, ByteArrayOutputStream stream, Map props, XS_AnyURI xmlBase) {
		XS_AnyURI newXmlBase = xmlBase;
		Map actualProps = makeProps(props, contentType, newXmlBase);
		return new BinaryDocument(contentType, actualProps, model, stream.toByteArray(), (File) null);
	}

	private static XS_AnyURI extractURI(Map props) {
		XdmSequence uri = props.get(TheBaseURIProperty);
		// Identity check against the empty-sequence singleton; with no base URI property the
		// document node gets a null base URI.
		if (uri == EmptySequence.EmptySequence)
			return null;
		return XS_AnyURI.makeXS_AnyURI(uri.getStringValue());
	}

}
