/*
 * Serializes XDM values to bytes. serializeJSON writes a one-item sequence as JSON by recursing
 * through maps, arrays and atomic values. serialize takes a document node, picks a
 * SerializationHandler for xml, xhtml, html or text, and has the node model's sender stream the
 * node into that handler. In JSON output, a node is run through serialize into a buffer when
 * json-node-output-method names one of those four methods, and the decoded result is embedded as
 * an escaped JSON string. Both paths get their encoder from getTextWriter, which fills a shared
 * static cache the first time each encoding is requested.
 */
package com.dalrovio.morganaxpath.nodes.serializer;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeAxis;
import com.dalrovio.morganaxpath.nodes.ModelNode.NodeKinds;
import com.dalrovio.morganaxpath.nodes.ModelNodeSender;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions.Options;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathException.ExceptionCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * An XdmItem serializer for the methods xml, xhtml, html, text and json.
 */
public class XdmSerializer {

	/**
	 * Each constant's ordinal is its slot in textWriters, so reordering or adding constants
	 * changes the cache layout.
	 */
	public enum SUPPORTED_ENCODING {
		UTF8,
		UTF16BE,
		UTF16LE,
		US_ASCII,
		ISO_8859_1
	};

	/**
	 * One cached TextWriter per supported encoding, indexed by ordinal; a null slot means that
	 * encoding has not been requested yet.
	 */
	public static TextWriter[] textWriters = new TextWriter[SUPPORTED_ENCODING.values().length];

	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private XdmSerializer() {
	}

	/**
	 * Rejects any method other than "json" with an IOException. Indentation and array indentation
	 * are on unless their option is exactly "false". The recursion starts at level 0 with no
	 * pending same-line value.
	 */
	public static void serializeJSON(OutputStream out, XdmSequence seq, SerializerOptions options) throws XPathException, IOException {
        options.check();
        
        if (!"json".equals(options.get(Options.method)))
        	throw new IOException("Items must be serialized with method 'json'");

	    serializeXDMSequenceToJSON(out, seq, options, options == null ? false : !"false".equals(options.get(Options.indent)), 0, false, options == null ? false : !"false".equals(options.get(Options.mox_indent_arrays)));
	}

	/**
	 * Writes s in UTF-8 whatever the encoding option says, after three spaces per level when
	 * indent is set; for example level 2 gives six spaces.
	 */
	private static void print(OutputStream out, boolean indent, int indentLevel, String s) throws UnsupportedEncodingException, IOException {
		if (indent) {
			for( int i = 0; i < indentLevel; i++) {
				out.write("   ".getBytes("UTF-8"));
			}
		}
		out.write(s.getBytes("UTF-8"));
	}


	/**
	 * onSameLineAskedBefore marks a value that follows a colon or bracket on the current line, so
	 * its leading indentation is skipped. An empty sequence prints null, and more than one item
	 * raises SERE0023.
	 */
	private static void serializeXDMSequenceToJSON(OutputStream out, XdmSequence seq, SerializerOptions options, boolean indent, int indentLevel, boolean onSameLineAskedBefore, boolean indentArrays) throws XPathException, IOException {
		if (seq.isEmpty()) {
			print(out, indent && !onSameLineAskedBefore, indentLevel, "null");
			return;
		} else if (seq.size()!=1) {
			throw new XPathException(ExceptionCode.SERE0023, "XdmSequence may have just one item for JSON serialization.");
		}


		XdmItem item = seq.first();
		// Local copy, changed as the members of a map or array are written, so the caller's flag
		// stays as it was.
		boolean onSameLineAskedOnce = onSameLineAskedBefore;


		if (item instanceof Map) {
			print(out, indent && !onSameLineAskedOnce, indentLevel, "{");
			if (indent) print(out, false, 0, "\n");
			onSameLineAskedOnce |= true;
			indentLevel++;
			Map mItem = (Map)item;
			// Keys are compared by string value, so integer 1 and string "1" clash and raise
			// SERE0022 unless allow-duplicate-names is true.
			HashSet<String> keyTaken = new HashSet<String>();
			boolean printedOnce = false;
			for(XdmItemIterator iki = mItem.keys().iterator(); iki.hasNext();) {
				if (printedOnce) {
					print(out, false, 0, ",");
					if (indent) print(out, false, 0, "\n");
				}
				printedOnce |= true;

				XS_AnyAtomicType key = (XS_AnyAtomicType) iki.next();
				if (!options.isTrue(Options.allow_duplicate_names) && keyTaken.contains(key.getStringValue())) {
					throw new XPathException(ExceptionCode.SERE0022, "Duplicate key '" + key.getStringValue() + "' in map{} to serialize.");
				}
				keyTaken.add(key.getStringValue());

				// With indent on, this prints only the indentation prefix, because the string is
				// empty.
				if(indent) print(out, indent, indentLevel, "");
				// String and QName keys recurse with indentation off, and the atomic branch
				// supplies the surrounding quotes.
				if (key instanceof XS_String || key instanceof XS_QName) {
					onSameLineAskedOnce = false;
					serializeXDMSequenceToJSON(out, key, options, false, 0, onSameLineAskedOnce, indentArrays);
				} else if (key instanceof XS_UntypedAtomic) {
					String keybuff = key.getStringValue();
					print(out, false, 0, "\"" + serializeJSONString(keybuff) + "\"");
				} else {
					// Numeric and boolean keys come back from the recursion as bare tokens, so
					// quotes are added here: integer key 5 becomes "5". Other atomic keys get
					// their quotes from the string branch.
					boolean needsQuotes = key instanceof XS_Numeric || key instanceof XS_Boolean;
					if (needsQuotes) print(out, false, 0, "\"");
					onSameLineAskedOnce = false;
					serializeXDMSequenceToJSON(out, key, options, false, 0, onSameLineAskedOnce, indentArrays);
					if (needsQuotes) print(out, false, 0, "\"");
				}
				if (indent) {
					print(out, false, 0, " : ");
				} else {
					print(out, false, 0, ":");
				}
				// The value follows the colon on the same line, so its own prefix is suppressed,
				// but nested content is still indented at indentLevel.
				serializeXDMSequenceToJSON(out, mItem.get(key), options, indent, indentLevel, onSameLineAskedOnce = true, indentArrays);
			}
			if(indent) print(out, false, 0, "\n");
			print(out, indent, indentLevel-1, "}");

		} else if (item instanceof Array) {
			// Without indentArrays the whole array stays on one line: members are passed
			// onSameLine = true and no newlines are written. Entries are fetched 1-based.
			print(out, (indent && !onSameLineAskedOnce && indentArrays), indentLevel, "[");
			if(indent && indentArrays) print(out, indent, 0, "\n");
			indentLevel++;
			onSameLineAskedOnce |= true;
			Array aItem = (Array)item;
			for(int i =1; i<=aItem.length();i++){
				serializeXDMSequenceToJSON(out, aItem.getEntry(i), options, indent, indentLevel, onSameLineAskedOnce = !indentArrays, indentArrays);
				// The comma is written after every member except the last.
				if( i != aItem.length()) print(out, false, 0, ",");
				if(indent && indentArrays) print(out, indent, 0, "\n");
			}
			indentLevel--;
			// Closes at the outer level, since indentLevel was decremented after the members were
			// written.
			print(out, (indent && indentArrays), indentLevel, "]");
		} else if (item instanceof XS_Numeric) {
			String value = item.getStringValue();


			// NaN and the infinities ("INF", "-INF") have no JSON form and raise SERE0020.
			if (value.equals("NaN") || value.endsWith("INF")) {
				throw new XPathException(XPathException.ExceptionCode.SERE0020, "Numeric value'" + value+ "' not serializable using JSON serialization");
			}


			print(out, indent && !onSameLineAskedOnce, indentLevel, value);
		} else if (item instanceof XS_Boolean) {
			if (((XS_Boolean) item).getBooleanValue()) {
				print(out, indent && !onSameLineAskedOnce, indentLevel, "true");
			} else {
				print(out, indent && !onSameLineAskedOnce, indentLevel, "false");
			}


		}	else if (item instanceof XS_AnyAtomicType) {
			print(out, indent && !onSameLineAskedOnce, indentLevel,  "\"" +  serializeJSONString(item.getStringValue()) +  "\"");
		} else if (item instanceof ModelNode) {
			// If this option holds any other value, this branch writes nothing for the node.
			String method2 = options.get(Options.json_node_output_method);
			if ("xml".equals(method2) || "text".equals(method2) || "html".equals(method2) || "xhtml".equals(method2)) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// Works on a copy, so the caller's options keep method json for the rest of the
				// JSON output.
				SerializerOptions nodeOptions = options.copy();
				nodeOptions.put(Options.method, method2);

				if ("xml".equals(method2) || "xhtml".equals(method2)) {
					// The declaration is omitted so that the embedded string holds only the
					// markup.
					nodeOptions.put(Options.omit_xml_declaration, "true");
				}

				try {
					ModelNode node = (ModelNode)item;

					// serialize accepts only document nodes, so any other node is wrapped as the
					// single child of a new document.
					if (node.getNodeKind() != NodeKinds.DOCUMENT_NODE) {
						List<ModelNode> nodes =  new ArrayList<ModelNode>(1);
						nodes.add(node);
						node = node.getNodeModel().makeDocument(nodes, node.getBaseURI());
					}

					serialize(baos, node, nodeOptions, false, EmptySequence.EmptySequence, EmptySequence.EmptySequence);
					// The buffer is decoded with the charset of the same encoding serialize used
					// to write it.
					print(out, false, 0, "\"" + serializeJSONString(new String(baos.toByteArray(), getTextWriter(nodeOptions.getEncoding()).getCharSet())) +  "\"");

				} catch (XPathException xException) {
					throw xException;
				} catch (Exception e) {
					throw new XPathException(ExceptionCode.SERE0021, "Cannot serialize '" + item.getClass().getSimpleName() + "' with method 'JSON'.");
				}

			}
		} else
			throw new XPathException(ExceptionCode.SERE0021, "Cannot serialize '" + item.getClass().getSimpleName() + "' with method 'JSON'.");
	}


	private static String serializeJSONString(String txt) {
		StringBuilder sb = new StringBuilder();
        for (int i = 0; i < txt.length(); ) {
            int point = txt.codePointAt(i);
            i += Character.charCount(point);
            if (point == '"') {
                sb.append("\\\"");
            } else if (point == '\\') {
                sb.append("\\\\");
            } else if (point == '/') {
                sb.append("\\/");
            } else if (point == '\b') {
                sb.append("\\b");
            } else if (point == '\f') {
                sb.append("\\f");
            } else if (point == '\n') {
                sb.append("\\n");
            } else if (point == '\r') {
                sb.append("\\r");
            } else if (point == '\t') {
                sb.append("\\t");
            } else if (point < 0x20 || (point >= 0x7F && point <= 0x9F)) {
                sb.append(writeCodepoint(point));
             } else {
                 if (Character.charCount(point) == 1) {
                     sb.append((char)point);
                 } else {
                     // supplementary code points are written as an escaped surrogate pair
                     sb.append(writeCodepoint((point - 0x10000) / 0x400 + 0xD800));
                     sb.append(writeCodepoint((point - 0x10000) % 0x400 + 0xDC00));
                 }
            }
        }
        return sb.toString();
	}

    private final static String writeCodepoint(int x) {
        final StringBuilder result = new StringBuilder();
        result.append(Integer.toHexString(x));
        while (result.length() < 4) {
            result.insert(0, '0');
        }
        return "\\u" + result.toString();
    }

    /**
     * source must be a document node, otherwise an IOException is thrown. The optional
     * well-formedness pass feeds rootElementName and wellFormed to the handlers. The sender then
     * emits the tree as SAX events into the chosen handler.
     */
    public static void serialize(OutputStream out, ModelNode source, SerializerOptions options, boolean checkWellFormed, XdmSequence unparsedEntities, XdmSequence notations) throws Exception {
 		if (source == null || source.getNodeKind() != NodeKinds.DOCUMENT_NODE)
 			throw new IOException("Source for serialization is not a document node");

 		options.check();

 		// When checkWellFormed is false these keep their defaults, so handlers get wellFormed true
 		// and a null root name.
 		boolean wellFormed    = true;
        QName rootElementName = null;

 		if (checkWellFormed) {
 			// Let's check if the document is well-formed:
 			// a single element, possibly surrounded by whitespace, provides the document element.
 	        for(Iterator<XdmItem> childi = source.getAxis(NodeAxis.CHILD).iterator(); childi.hasNext();) {
 	        	ModelNode child = (ModelNode)childi.next();
 	        	// Whitespace-only text is allowed around the root element. Non-element, non-text
 	        	// children such as comments are not checked.
 	        	if (child.getNodeKind() == NodeKinds.TEXT && child.getStringValue().trim().length() != 0)
 	        		// We have a text node with a non-blank string.
 	        		wellFormed = false;
 	        	else if (child.getNodeKind() == NodeKinds.ELEMENT) {
 	        		if (rootElementName == null) // Root element
 	        			rootElementName = child.getNodeName().getValue();
 	        		else
 	        			// there is already more than one element!
 	        			wellFormed = false;
 	        	}
 	        }
 	        // A document with no element child counts as not well-formed.
 	        if (rootElementName == null)
 	        	wellFormed = false;

 	        if (!wellFormed) {
 	        	// doctype-system and any standalone value other than "omit" need a well-formed
 	        	// document, and otherwise raise SEPM0004.
 	        	String docTypeSystem = options.get(Options.doctype_system);
	        	if (docTypeSystem != null && !docTypeSystem.equals(""))
	        		throw new XPathException(ExceptionCode.SEPM0004, "Can't used option 'doctype-system' with a non well-formed document.");

	        	if (!options.get(Options.standalone).equals("omit"))
	        		throw new XPathException(ExceptionCode.SEPM0004, "Can't used option 'standalone' with a non well-formed document.");
 	        }
 		}

 		SerializationHandler handler = null;
 		String method = options.get(Options.method);
 		if ("xml".equals(method)) {
 			handler = new XMLSerializer(options, rootElementName, wellFormed, unparsedEntities, notations);
 		} else if ("xhtml".equals(method)) {
 			handler = new XHTMLSerializer(options, rootElementName, wellFormed);
 		} else if ("html".equals(method)) {
 			handler = new HTMLSerializer(options, rootElementName, wellFormed);
 		} else if ("text".equals(method)) {
 			handler = new TextSerializer(options);
 		} else
 			throw new IOException("Unsupported serialization method '" + method + "'");

 		// A null result means the encoding is not one of the five supported names.
 		TextWriter textWriter = getTextWriter(options.getEncoding());

 		if (textWriter == null)
 			throw new IOException("Unsupported encoding: " + options.getEncoding());

 		handler.setTextWriter(textWriter);

 		try {
 			// The handler gets its stream before emit, because emit calls the handler as it walks
 			// the node.
 			ModelNodeSender sender = source.getNodeModel().newSender();
 			handler.setOutputStream(out);
 			sender.emit(source, handler);

 			// Flushes so that output buffered in out is pushed through before the method returns.
 			out.flush();
 		} catch (SAXException e) {
 			// A SAXException that wraps a cause is rethrown as that cause; otherwise its message
 			// is carried in an IOException.
 			if (e.getException() != null)
 				throw e.getException();
 			else
 				throw new IOException("SAXException: " + e.getMessage());

 		}

 	}


	/**
	 * Matches case-insensitively but only the exact hyphenated names: "utf-8" maps to UTF8, while
	 * "UTF8" returns null. The cached writer keeps the upper-cased name from its first request.
	 */
	static TextWriter getTextWriter(String encoding) {
		SUPPORTED_ENCODING encodingType = null;
		String encodingUC = encoding.toUpperCase();

		if (encodingUC.equals("UTF-8"))
			encodingType = SUPPORTED_ENCODING.UTF8;
		else if (encodingUC.equals("UTF-16BE"))
			encodingType = SUPPORTED_ENCODING.UTF16BE;
 		else if (encodingUC.equals("UTF-16LE"))
			encodingType = SUPPORTED_ENCODING.UTF16LE;
 		else if (encodingUC.equals("US-ASCII"))
			encodingType = SUPPORTED_ENCODING.US_ASCII;
 		else if (encodingUC.equals("ISO-8859-1"))
			encodingType = SUPPORTED_ENCODING.ISO_8859_1;

		if (encodingType != null) {
			// cache
			if (textWriters[encodingType.ordinal()] == null) {
				textWriters[encodingType.ordinal()] = createTextWriter(encodingType, encodingUC);
			}

			return textWriters[encodingType.ordinal()];
		}

		return null;
	}

	/**
	 * The three writers differ only in needsEscaping: the UTF encodings never escape, US-ASCII
	 * escapes chars above 0x7F, and ISO-8859-1 escapes chars above 0xFF. getCharSet looks up the
	 * Charset by name on every call.
	 */
	static TextWriter createTextWriter(SUPPORTED_ENCODING encodingType, String encoding) {
		switch(encodingType) {
			case UTF8:
			case UTF16BE:
			case UTF16LE:
				return new TextWriter() {
					public SUPPORTED_ENCODING getEncoding() { return encodingType; }
					public boolean needsEscaping(char c) { return false; }
					public String getEncodingString() { return encoding; }
					public Charset getCharSet() { return Charset.forName(encoding); }
				};
			case US_ASCII:
				return new TextWriter() {
					public SUPPORTED_ENCODING getEncoding() { return encodingType; }
					public boolean needsEscaping(char c) { return (c > 0x007F); }
					public String getEncodingString() { return encoding; }
					public Charset getCharSet() { return Charset.forName(encoding); }
				};
			case ISO_8859_1:
				return new TextWriter() {
					public SUPPORTED_ENCODING getEncoding() { return encodingType; }
					public boolean needsEscaping(char c) { return (c > 0x00FF); }
					public String getEncodingString() { return encoding; }
					public Charset getCharSet() { return Charset.forName(encoding); }
				};
		}

		return null;
	}

}
