package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.regex.RegexSyntaxException;
import com.dalrovio.morganaxpath.regex.Translator;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;
import java.util.MissingResourceException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.namespace.QName;

/**
 * Implements fn:matches. The pattern is translated from XPath regex syntax into a java.util.regex
 * pattern unless the 'q' flag asks for a literal match, and it matches if it is found anywhere in
 * the input.
 */
public class FN_matches implements XPathFunction {

	private static final SequenceType[] ParType = new SequenceType[]{
		SequenceType.STRING_ZERO_OR_ONE,
		SequenceType.STRING_ONE,
		SequenceType.STRING_ONE
	};

	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "matches");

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
		return SequenceType.BOOLEAN_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		String input = "";
		if (!args.get(0).isEmpty()) {
			input = args.get(0).first().getStringValue();
		}
		String pattern = args.get(1).first().getStringValue();
		String flags = "";
		if (args.size() == 3) {
			flags = args.get(2).first().getStringValue();
		}
		Pattern p = compile(pattern, flags, getName(), context.getConfiguration().getXPathVersion());
		return XS_Boolean.makeXS_Boolean(p.matcher(input).find());
	}

	/**
	 * Translates the XPath pattern (unless the 'q' flag is given) and compiles it with the flags.
	 * An invalid pattern raises FORX0002, an invalid flag FORX0001.
	 */
	public static Pattern compile(String pattern, String flags, QName functionName, float version) throws XPathException {
		try {
			String usePattern = pattern;
			if (flags.indexOf('q') == -1) {
				usePattern = Translator.translate(pattern, Translator.Versions.XPathVersion, version >= 3.0f, flags.contains("x"), flags.contains("s"));
			}
			return Pattern.compile(usePattern, makeFlags(flags, functionName, version));
		} catch (PatternSyntaxException | RegexSyntaxException e) {
			throw new XPathException(XPathException.ExceptionCode.FORX0002, "Error with pattern in fn:" + functionName.getLocalPart() + ": " + e.getMessage());
		} catch (MissingResourceException e) {
			throw new XPathException(XPathException.ExceptionCode.FORX0002, "Unspecified error with pattern in fn:" + functionName.getLocalPart() + ": " + pattern);
		}
	}

	/**
	 * Whether the pattern matches the zero-length string, which raises FORX0003 in fn:replace,
	 * fn:tokenize and fn:analyze-string. With the 'm' flag the probe is a single newline, since
	 * Java's multiline ^ never matches at the end of input, and only a zero-length match counts.
	 */
	public static boolean matchesEmpty(Pattern p, String flags) {
		Matcher probe = p.matcher(flags.contains("m") ? "\n" : "");
		while (probe.find()) {
			if (probe.start() == probe.end()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the XPath flags into flags for Pattern.compile. 'x' and 's' are applied by the
	 * Translator (and give no Java flag that would change the translated pattern), 'q' is only
	 * known from version 3.0 on. Lines are separated by newline alone, as in XPath. Any other
	 * character raises FORX0001.
	 */
	public static int makeFlags(String flags, QName functionName, float version) throws XPathException {
		int ret = Pattern.UNIX_LINES;
		for (int i = 0; i < flags.length(); i++) {
			char c = flags.charAt(i);
			switch (c) {
				case 's':
					ret |= Pattern.DOTALL;
					break;
				case 'm':
					ret |= Pattern.MULTILINE;
					break;
				case 'i':
					ret |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
					break;
				case 'x':
					break;
				case 'q':
					if (version >= 3.0f) {
						ret |= Pattern.LITERAL;
						break;
					}
					// fall through: not a flag before 3.0
				default:
					throw new XPathException(XPathException.ExceptionCode.FORX0001, "Invalid flag '" + c + "' in fn:" + functionName.getLocalPart() + ": '" + flags + "'");
			}
		}
		return ret;
	}
}
