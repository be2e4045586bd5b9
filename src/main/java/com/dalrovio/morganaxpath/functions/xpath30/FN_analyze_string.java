/*
 * Builds the fn:analyze-string result tree. call reads the input, pattern and optional flags,
 * compiles the pattern through FN_matches.compile and rejects one that matches the zero-length
 * string. It then walks the matches left to right, writing the text between them as non-match
 * elements and each match through addGroups, which recurses down the group nesting reported by
 * RegexGrouper. Every element goes into one ModelNodeEmitter in properly nested start and end
 * order, and the root element is taken back out of the emitter's document.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath.FN_matches;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * Implements fn:analyze-string. The input is split into fn:match and fn:non-match elements inside
 * an fn:analyze-string-result element; the captured groups of a match become nested fn:group
 * elements with their number in the attribute nr.
 */
public class FN_analyze_string implements XPathFunction {

	/**
	 * The first argument may be empty. Pattern and flags are single strings, and the third entry
	 * is used only by the three-argument form.
	 */
	private static final SequenceType[] ParType = new SequenceType[]{
		SequenceType.STRING_ZERO_OR_ONE,
		SequenceType.STRING_ONE,
		SequenceType.STRING_ONE
	};

	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "analyze-string");

	private static final XS_QName resultElement = new XS_QName(new QName("http://www.w3.org/2005/xpath-functions", "analyze-string-result"));
	private static final XS_QName matchElement = new XS_QName(new QName("http://www.w3.org/2005/xpath-functions", "match"));
	private static final XS_QName nonMatchElement = new XS_QName(new QName("http://www.w3.org/2005/xpath-functions", "non-match"));
	private static final XS_QName groupElement = new XS_QName(new QName("http://www.w3.org/2005/xpath-functions", "group"));
	/**
	 * Unlike the elements above, the nr attribute name has no namespace.
	 */
	private static final XS_QName nrAttribute = new XS_QName(new QName("nr"));

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(int arity, float xpathVersion) {
		return arity == 2 || arity == 3;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float xpathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float xpathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> args) {
		// Always one element, because empty or unmatched input still yields an
		// analyze-string-result element.
		return SequenceType.Element_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		// An empty first argument is treated as "", which gives a result element with no children.
		String input = "";
		if (!args.get(0).isEmpty()) {
			input = args.get(0).first().getStringValue();
		}
		String pattern = args.get(1).first().getStringValue();
		String flags = "";
		if (args.size() == 3) {
			flags = args.get(2).first().getStringValue();
		}
		// compile raises FORX0002 for a bad pattern and FORX0001 for a bad flag before any output
		// is started.
		Pattern p = FN_matches.compile(pattern, flags, getName(), context.getConfiguration().getXPathVersion());
		// A pattern that can match zero characters would produce empty match elements, so it
		// raises FORX0003 instead.
		if (FN_matches.matchesEmpty(p, flags)) {
			throw new XPathException(XPathException.ExceptionCode.FORX0003, "Error in fn:analyze-string. Pattern '" + pattern + "' matches empty string.");
		}

		// A fresh document is built with the static base URI.
		ModelNodeEmitter emitter = context.getConfiguration().getNodeModel().newEmitter(context.getStaticContext().getBaseURI());
		// For each group number, the grouper gives the number of its enclosing group, with 0 for
		// top-level groups, and addGroups nests group elements by this.
		RegexGrouper grouper = new RegexGrouper(p);
		emitter.startElement(resultElement, null);
		Matcher m = p.matcher(input);
		// pos is the end of the previous match. For example, input "a1b" with pattern "\d" yields
		// non-match "a", match "1" and non-match "b".
		int pos = 0;
		while (m.find()) {
			if (m.start() > pos) {
				addElement(emitter, nonMatchElement, input.substring(pos, m.start()));
			}
			emitter.startElement(matchElement, null);
			// Group 0 is the whole match, so its top-level groups and the text around them fill
			// the match element.
			addGroups(emitter, m, grouper, input, 0, m.start(), m.end());
			emitter.endElement();
			pos = m.end();
		}
		// Text after the last match becomes a final non-match. When nothing matched, this is the
		// whole input.
		if (pos < input.length()) {
			addElement(emitter, nonMatchElement, input.substring(pos));
		}
		emitter.endElement();
		// The root element is returned rather than the document node that holds it.
		return emitter.getDocument().getAxis(ModelNode.NodeAxis.CHILD).first();
	}

	private static void addElement(ModelNodeEmitter emitter, XS_QName elementName, String text) {
		emitter.startElement(elementName, null);
		emitter.addText(new XS_String(text));
		emitter.endElement();
	}

	/**
	 * Writes the text from start to end, with an fn:group element for each group directly inside
	 * group parent that took part in the match. A group left over from an earlier iteration of a
	 * quantifier may lie outside its parent's text; it is skipped.
	 */
	private static void addGroups(ModelNodeEmitter emitter, Matcher m, RegexGrouper grouper, String input, int parent, int start, int end) {
		// pos moves past each group written, so text between sibling groups is emitted once.
		int pos = start;
		for (int gr = parent + 1; gr <= m.groupCount(); gr++) {
			if (grouper.getGroupParent(gr) != parent || m.start(gr) == -1 || m.start(gr) < pos || m.end(gr) > end) {
				continue;
			}
			if (m.start(gr) > pos) {
				emitter.addText(new XS_String(input.substring(pos, m.start(gr))));
			}
			emitter.startElement(groupElement, null);
			// nr carries the Java group number in decimal, e.g. the second group gives nr "2".
			emitter.addAttribute(nrAttribute, new XS_String(Integer.toString(gr)));
			// Recursion writes this group's own nested groups and text inside its element. Its
			// depth follows the nesting of parentheses in the pattern.
			addGroups(emitter, m, grouper, input, gr, m.start(gr), m.end(gr));
			emitter.endElement();
			pos = m.end(gr);
		}
		// Writes the text after the last child group, or the whole range when no child group took
		// part.
		if (end > pos) {
			emitter.addText(new XS_String(input.substring(pos, end)));
		}
	}
}
