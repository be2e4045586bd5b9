/*
 * Serializes XHTML on top of the XML serializer. When html-version is "5" or "5.0", it strips
 * prefixes and prefix mappings for the XHTML, SVG and MathML namespaces. If escape-uri-attributes
 * is set, it URI-encodes known URI-valued XHTML attributes. It keeps pre, script, style and
 * textarea unindented. When include-content-type is set, it writes a Content-Type meta element
 * right after the head start tag. That step sets removeMetaContentType, and discardElement then
 * drops the first meta under head if it declares http-equiv content-type.
 */
package com.dalrovio.morganaxpath.nodes.serializer;

import com.dalrovio.morganaxpath.functions.xpath.FN_encode_for_uri;
import com.dalrovio.morganaxquery.XPathException;

import java.util.HashSet;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XHTMLSerializer extends XMLSerializer {

	public static final String XHTML_URI = "http://www.w3.org/1999/xhtml";

	/**
	 * Keys have the form "element|attribute" in lowercase, and writeAttributeValue builds the same
	 * form from lowercased names to look them up.
	 */
	private static HashSet<String> converterMap = new HashSet<String>();

	/**
	 * Expanded name in "{uri}local" form, compared with the expandedName that discardElement
	 * receives.
	 */
	private static String HTML_HEAD = "{" + XHTML_URI + "}" + "head";

	/**
	 * Set after writeContentType emits its meta, and cleared at the first meta that discardElement
	 * sees under head.
	 */
	private boolean removeMetaContentType = false;

	static {
		converterMap.add("form|action");
		converterMap.add("object|archive");
		converterMap.add("body|background");
		converterMap.add("blockquote|cite");
		converterMap.add("del|cite");
		converterMap.add("ins|cite");
		converterMap.add("q|cite");
		converterMap.add("object|classid");
		converterMap.add("applet|codebase");
		converterMap.add("object|codebase");
		converterMap.add("object|data");
		converterMap.add("button|datasrc");
		converterMap.add("div|datasrc");
		converterMap.add("input|datasrc");
		converterMap.add("object|datasrc");
		converterMap.add("select|datasrc");
		converterMap.add("span|datasrc");
		converterMap.add("table|datasrc");
		converterMap.add("textarea|datasrc");
		converterMap.add("script|for");
		converterMap.add("a|href");
		converterMap.add("area|href");
		converterMap.add("base|href");
		converterMap.add("link|href");
		converterMap.add("frame|longdesc");
		converterMap.add("iframe|longdesc");
		converterMap.add("img|longdesc");
		converterMap.add("a|name");
		converterMap.add("head|profile");
		converterMap.add("frame|src");
		converterMap.add("iframe|src");
		converterMap.add("img|src");
		converterMap.add("input|src");
		converterMap.add("script|src");
		converterMap.add("img|usemap");
		converterMap.add("input|usemap");
		converterMap.add("object|usemap");
	}

	XHTMLSerializer(final SerializerOptions initialOptions,
			final QName docElem, final boolean isXQueryOutput) {
		super(initialOptions, docElem, isXQueryOutput);
	}

	@Override
	protected void writeDocType(final QName docType,
			final boolean isUserSpecified) {

		final String namespace = docType.getNamespaceURI();

		if (namespace != null && isRelevantNamespace(namespace)) {
			// Generated DOCTYPE is always without a prefix.
			super.writeDocType(new QName(null, docType.getLocalPart()), true);
		} else {
			super.writeDocType(docType, true);
		}
	}

	private boolean isRelevantNamespace(final String namespace) {
		final String html_version = theOptions
				.get(SerializerOptions.Options.html_version);
		// Any other html-version, including an unset one, makes every namespace irrelevant, so the
		// prefix, mapping and DOCTYPE handling falls back to the XML behaviour.
		if (!"5.0".equals(html_version) && !"5".equals(html_version)) {
			return false;
		}

		return "http://www.w3.org/1999/xhtml".equals(namespace) ||
				"http://www.w3.org/2000/svg".equals(namespace) ||
				"http://www.w3.org/1998/Math/MathML".equals(namespace);
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// A qName such as "h:body" is written as "body". An unprefixed qName passes through
		// unchanged.
		if (isRelevantNamespace(namespaceURI) && qName.contains(":")) {
			super.startElement(namespaceURI, localName,
					qName.split("\\:")[1],atts);
		} else {
			super.startElement(namespaceURI, localName, qName, atts);
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (isRelevantNamespace(namespaceURI) && qName.contains(":")) {
			// This must strip the prefix exactly as startElement does, so that the end tag matches
			// the start tag.
			super.endElement(namespaceURI, localName, qName.split("\\:")[1]);
		} else {
			super.endElement(namespaceURI, localName, qName);
		}
	}

	public void startPrefixMapping(String prefix, String namespaceURI)
			throws SAXException {

		// The xmlns declaration is suppressed for these namespaces, since their elements are
		// written without prefixes.
		if (!isRelevantNamespace(namespaceURI)) {
			super.startPrefixMapping(prefix, namespaceURI);
		}
	}

	protected void writeAttributeValue(String element, String namespaceURI,
			String qName, String value) throws XPathException {
		// URI encoding applies only to XHTML-namespace attributes that appear in converterMap, for
		// example "A" with "HREF" giving "a|href". All other values are only escaped.
		if ("http://www.w3.org/1999/xhtml".equals(namespaceURI)
				&& theOptions
						.isTrue(SerializerOptions.Options.escape_uri_attributes)
				&& converterMap.contains(element.toLowerCase() + "|"
						+ qName.toLowerCase())) {
			writeEscaped(FN_encode_for_uri.encodeToURI(value, null), true,
					true, true, true);
		} else {
			writeEscaped(value, true, true, true, true);
		}
	}

	protected boolean allowsIndent(String namespaceURI,String localName,Attributes atts) {
		// Returning false keeps whitespace-sensitive content exactly as written.
		if ("http://www.w3.org/1999/xhtml".equals(namespaceURI)
				&& (localName.equals("pre") || localName.equals("script")
						|| localName.equals("style") || localName.equals("textarea"))) {
			return false;
		} else {
			return super.allowsIndent(namespaceURI,localName,atts);
		}
	}

	protected boolean writeContentType(String namespaceURI, String localName) {
		if (outputIncludeContentType(namespaceURI, localName)) {

			// This closes the head start tag itself before appending the meta, and then returns
			// false. It returns true when nothing was written.
			writer.print(">");
			String mediatype = theOptions
					.get(SerializerOptions.Options.media_type);

			if (theOptions.isTrue(SerializerOptions.Options.indent)) {
				writer.print('\n');
				// The meta is indented one level deeper than the current tabCounter, as a child of
				// head.
				for (int i = 0; i < tabCounter + 1; i++) {
					writer.print(theIndentString);
				}
			}

			// The content attribute joins the media_type option and the output encoding, for
			// example "text/html; charset=UTF-8".
			writer
					.print("<meta http-equiv=\"Content-Type\" content=\""
							+ mediatype + "; charset="
							+ theOptions.getEncoding() + "\" />");
			this.removeMetaContentType = true;
			return false;
		}
		return true;
	}

	private boolean outputIncludeContentType(String namespaceURI, String qName) {
		final String html_version = theOptions
				.get(SerializerOptions.Options.html_version);
		final boolean html5 = "5.0".equals(html_version)
				|| "5".equals(html_version);
		// The option must be on, the element's local name must be "head" in any case, and it must
		// be in the XHTML namespace, or in no namespace when html5 is in effect.
		return theOptions
				.isTrue(SerializerOptions.Options.include_content_type)
				&& ("http://www.w3.org/1999/xhtml".equals(namespaceURI) || (""
						.equals(namespaceURI) && html5))
				&& qName.toLowerCase().equals("head");
	}

	@Override
	protected boolean discardElement(String expandedName, String namespaceURI,
			String localName, Attributes attributes) {

		// "{}head" matches a head element in no namespace.
		if ((expandedName.equals(HTML_HEAD) || "{}head".equals(expandedName))
				&& removeMetaContentType && localName.equals("meta")) {
			// The flag is cleared even when this meta is not a content-type declaration, so only
			// the first meta under head is ever checked.
			removeMetaContentType = false;
			for (int i = 0; i < attributes.getLength(); i++) {
				if (("http://www.w3.org/1999/xhtml".equals(attributes.getURI(i)) || ""
						.equals(attributes.getURI(i)))
						&& attributes.getLocalName(i).toLowerCase().equals(
								"http-equiv")
						&& attributes.getValue(i).toLowerCase().equals(
								"content-type")) {
					return true;
				}
			}
		}
		return false;
	}
}
