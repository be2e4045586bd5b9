/*
 * Implements fn:tokenize, which splits a string into the pieces that lie between matches of an
 * XPath regular expression. Unless the q flag is set, call translates the pattern to Java syntax
 * with the shared Translator, then compiles it with flags built by FN_matches.makeFlags and
 * rejects patterns that can match the empty string. It then walks the input with find, collecting
 * the text before each match, and maps pattern errors to FORX0002.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ValueList;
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

public class FN_tokenize implements XPathFunction {
	
	/**
	 * The three parameters are the input, the pattern and the flags. The input may be empty, while
	 * the pattern and the flags must each hold one string when they are given.
	 */
	private static final SequenceType[] ParType = new SequenceType[]{SequenceType.STRING_ZERO_OR_ONE,SequenceType.STRING_ONE,SequenceType.STRING_ONE};
	private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "tokenize");

	public FN_tokenize()
	{
		
	}
	
	public QName getName()
	{
		return name;
	}	
	
	public boolean acceptsArity(int arity, float version)
	{
		// From version 3.1 the one-argument whitespace form is allowed; earlier versions require
		// the pattern.
		if(version>=3.1f)
			return (arity >= 1 && arity <= 3);
		else
			return (arity == 2 || arity == 3);
	}
	
	public boolean dependsOnContextItem(int arity, float version)
	{
		return false;
	}
	
	public SequenceType[] getParameterDefinitions(float version)
	{
		return ParType;
	}	
	
	public SequenceType getResultType(List<SequenceType> parameterTypes)
	{
		return SequenceType.STRING_ZERO_OR_MORE;
	}
	
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		// An empty sequence or a zero-length input gives an empty result before the pattern is
		// compiled, so a bad pattern raises no error in that case.
		if ((args.get(0)).isEmpty() || args.get(0).first().getStringValue().length() == 0)
			return EmptySequence.EmptySequence;
		String input = args.get(0).first().getStringValue();
		String regx = null;
		if (args.size() >= 2) {
			regx = args.get(1).first().getStringValue();
		} else {
			// single-argument form splits on whitespace
			input = SchemaTypeTools.handleWhitespace(input, SchemaTypeTools.WhitespaceRestriction.COLLAPSE);
			// After collapsing, '  a  b ' becomes 'a b', which the single-space pattern splits
			// into ('a', 'b'). Input made only of whitespace collapses to '' and yields the empty
			// sequence.
			if (input.length() == 0)
				return EmptySequence.EmptySequence;
			regx = " ";
		}
		String flags = "";
		if (args.size() == 3)
			flags = args.get(2).first().getStringValue();
		try
		{
			String jregx = regx;
			// With the q flag the pattern skips translation. Otherwise the version check enables
			// 3.0 syntax, and the x and s flags are passed to the translator.
			if (flags.indexOf('q') == -1) {
				jregx = Translator.translate(regx, Translator.Versions.XPathVersion, 
						context.getConfiguration().getXPathVersion() >= 3.0F, flags.contains("x"), flags.contains("s"));
			}
			Pattern pattern = Pattern.compile(jregx, FN_matches.makeFlags(flags, getName(), context.getConfiguration().getXPathVersion()));
			// A pattern that can match a zero-length string raises FORX0003.
			if (FN_matches.matchesEmpty(pattern, flags)) {
				throw new XPathException(XPathException.ExceptionCode.FORX0003, "Error in fn:tokenize. Pattern '" + regx + "' matches empty string.");
			}
			ValueList allTokens = new ValueList();

			Matcher matcher = pattern.matcher(input);
			int i = 0;
			boolean found = false;
			// Example: for input 'a,b,' and pattern ',', a match at 1 adds 'a' and moves i to 2,
			// and a match at 3 adds 'b' and moves i to 4. find(4) then fails and the final
			// substring '' is added, giving ('a', 'b', ''). A leading match likewise yields a
			// leading ''.
			do {
				if (matcher.find(i)) {
					allTokens.add(new XS_String(input.substring(i, matcher.start())));
					// A zero-length match would leave i unchanged and repeat forever, so it is
					// raised as FORX0003.
					if (i == matcher.end()) {
						throw new XPathException(XPathException.ExceptionCode.FORX0003, "Error in fn:tokenize. Pattern '" + regx + "' matches ''");
					}
					i = matcher.end();
				} else {
					allTokens.add(new XS_String(input.substring(i)));
					found = true;
				}
			}
			while (!found);
			return XdmSequence.wrap(allTokens);
		}
		catch (PatternSyntaxException err)
		{
			throw new XPathException(XPathException.ExceptionCode.FORX0002, "Error with pattern in fn:tokenize: " + err.getMessage());
    	}
		catch (RegexSyntaxException err)
		{
			throw new XPathException(XPathException.ExceptionCode.FORX0002, "Error with pattern in fn:tokenize: " + err.getMessage());
    	}
		catch (MissingResourceException err)
		{
			// Every failure in translating or compiling the pattern, whatever its source, is
			// reported as FORX0002.
			throw new XPathException(XPathException.ExceptionCode.FORX0002, "Unspecified error with pattern in fn:tokenize: " + regx);
    	}
    }
}
