/*
 * Implements fn:replace on java.util.regex. call gathers the input, pattern, replacement and
 * optional flags. doReplace then translates the XPath pattern to Java syntax unless the q flag is
 * set, compiles it with flags built by FN_matches, rejects a pattern that matches the empty
 * string, and validates and adjusts the replacement before rewriting each match. Pattern syntax
 * errors become FORX0002 and replacement errors become FORX0004.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_String;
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

public class FN_replace implements XPathFunction {

	private static final SequenceType[] ParType = new SequenceType[]{
		SequenceType.STRING_ZERO_OR_ONE,
		SequenceType.STRING_ONE,
		SequenceType.STRING_ONE,
		SequenceType.STRING_ONE
	};

	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "replace");

	@Override
	public QName getName() {
		return name;
	}

	@Override
	public boolean acceptsArity(int arity, float xpathVersion) {
		return arity == 3 || arity == 4;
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
		return SequenceType.STRING_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		String input = "";
		// An empty input is treated as the zero-length string, so the result is always exactly one
		// string.
		if (!args.get(0).isEmpty()) {
			input = args.get(0).first().getStringValue();
		}
		String pattern = args.get(1).first().getStringValue();
		String replacement = args.get(2).first().getStringValue();
		String flags = "";
		if (args.size() == 4) {
			flags = args.get(3).first().getStringValue();
		}
		try {
			String result = doReplace(input, pattern, replacement, flags, getName(), context.getConfiguration().getXPathVersion());
			return new XS_String(result);
		} catch (PatternSyntaxException | RegexSyntaxException e) {
			throw new XPathException(XPathException.ExceptionCode.FORX0002, "Error with pattern in fn:replace: " + e.getMessage());
		}

		
	}
	
	public static String doReplace(String input, String pattern, String replace, String flags, QName functionName, float version) throws XPathException, RegexSyntaxException, PatternSyntaxException {
	    /* this function works differently as in java.lang.String.replace(String, String):
	     * here we evaluate Meta-Characters in replace!
	     */
	    try {
	    	String usePattern = pattern;
	    	// With the q flag the pattern skips translation, and the replacement is quoted so that
	    	// its '$' and backslash characters are copied literally.
	    	boolean literal = (flags.indexOf('q') != -1);
	    	if (!literal) {
	    		usePattern = Translator.translate(pattern, Translator.Versions.XPathVersion, version >= 3.0f, flags.contains("x"), flags.contains("s"));
	    	}
            Pattern p = Pattern.compile(usePattern, FN_matches.makeFlags(flags, functionName, version));
            String empty = "";
            // A pattern matching the empty string raises FORX0003 before any replacement is made.
        	if (FN_matches.matchesEmpty(p, flags)) {
        		throw new XPathException(XPathException.ExceptionCode.FORX0003, "Error in fn:replace. Pattern '" + pattern + "' matches empty string.");
        	}
            if (!literal) {
            	checkReplacement(replace);
            	// groupCount depends only on the pattern, so a matcher on the empty string is
            	// enough to read it. For the pattern (a)(b) it is 2, so "$3" in the replacement is
            	// removed.
            	replace = dropMissingGroups(replace, p.matcher(empty).groupCount());
            } else {
            	replace = Matcher.quoteReplacement(replace);
            }
            Matcher m = p.matcher(input);
            // appendReplacement and appendTail copy the text between matches and after the last
            // match into sb. The order find, appendReplacement, then appendTail must stay as it
            // is, or unmatched text is lost.
            StringBuffer sb = new StringBuffer();
            // we have to catch IndexOutOfBoundsException (Matcher.appendReplacement)
            try {
	            while (m.find()) {
	                m.appendReplacement(sb, replace);
	            }
            } catch (IndexOutOfBoundsException ioobe) {
            	// appendReplacement throws IndexOutOfBoundsException for a reference to a group
            	// the pattern lacks; that case is reported as FORX0004.
            	throw new XPathException(XPathException.ExceptionCode.FORX0004, "Error in replacement-expression '" + replace + "': " + ioobe.getMessage());
            }
            m.appendTail(sb);
	        return sb.toString();
        } catch (PatternSyntaxException pse) {
        	// PatternSyntaxException is a subclass of IllegalArgumentException, so it is caught
        	// and rethrown first to keep it from being reported as a replacement error.
        	throw pse;
        } catch (IllegalArgumentException iae) {
        	// Any other IllegalArgumentException, such as an illegal group reference found by
        	// appendReplacement, maps to FORX0004.
        	throw new XPathException(XPathException.ExceptionCode.FORX0004, "Error in replacement-expression '" + replace + "': " + iae.getMessage());
       	} catch (MissingResourceException mre) {
    		throw new XPathException(XPathException.ExceptionCode.FORX0002, "Unspecified error with pattern in fn:replace: " + pattern);
    	}
	}

	
	/**
	 * Removes each "$N" whose digit N is above the group count: such a group stands for the
	 * zero-length string, e.g. replace('abc', 'b', '$1') gives "ac", and digits after it stay
	 * literal. Runs after checkReplacement, so every '\' is followed by a character.
	 */
	private static String dropMissingGroups(String replacement, int groups) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < replacement.length(); i++) {
			char c = replacement.charAt(i);
			if (c == '\\') {
				// An escaped character is copied together with its backslash so appendReplacement
				// still sees the escape. The index also skips past it, so an escaped '$' is never
				// taken for a group reference.
				sb.append(c).append(replacement.charAt(++i));
			} else if (c == '$' && i + 1 < replacement.length() && "0123456789".indexOf(replacement.charAt(i + 1)) > groups) {
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Accepts a backslash only when it is followed by another backslash or by '$', stepping past
	 * each such pair so an escaped backslash is not examined again. For example, "\$5" passes,
	 * while a backslash followed by n raises FORX0004.
	 */
	private static void checkReplacement(String replacement) throws XPathException {
		int i = 0;
		do {
			i = replacement.indexOf('\\', i);
			if (i == -1) {
				break;
			}
			boolean illegal = i + 1 >= replacement.length();
			if (!illegal) {
				char c = replacement.charAt(i+1);
				illegal = (c != '\\' && c != '$');
			}
			if (illegal) {
				throw new XPathException(XPathException.ExceptionCode.FORX0004, "Error in replacement-expression '" + replacement +"' at " + i + ": '' must be followed by '\\' or '$'");
			} 
			i += 2;
		} while (i < replacement.length());
		// The loop leaves a bare '$' alone, so a final '$', which can reference no group, is
		// checked here: "a$" fails and "a\$" passes.
		if (replacement.endsWith("$") && (!replacement.endsWith("\\$"))) {
			throw new XPathException(XPathException.ExceptionCode.FORX0004, "Error in replacement-expression '" + replacement +"': Expression must not end with '$'");
		}
	}

}
