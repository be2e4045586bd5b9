/*
 * Implements p:urify, which turns a path or URI string, optionally with a base, into a normalized
 * URI string. call adapts the XPath arguments and wraps failures that are not XPath errors. The
 * static urify methods do the work through Urifier: they decide whether backslashes act as
 * separators, and return non-hierarchical values unchanged. They finish absolute values that have
 * a scheme on their own, and otherwise check the value against the base (or the working directory)
 * before combining the two. A system property can force Windows behaviour; normalize applies the
 * same rules to an xs:anyURI and keeps the input on error.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.tools.Urifier;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;

import javax.xml.namespace.QName;

/**
 * This class implements the p:urify function.
 *
 */
public class P_Urify extends XProcFunction {
	
	private static final QName THE_NAME = new QName("http://www.w3.org/ns/xproc", "urify");
	
	/**
	 * Two labels are registered, one for arity 1 and one for arity 2, because the base argument is
	 * optional.
	 */
	static final String[] THE_LABELS =  { THE_NAME.toString()+"#1", THE_NAME.toString()+"#2"};

	/**
	 * The second parameter allows the empty sequence, and an empty sequence is treated the same as
	 * passing no base.
	 */
	private static final SequenceType[] THE_PARAMS = new SequenceType[] {
		SequenceType.STRING_ONE,
		SequenceType.STRING_ZERO_OR_ONE
	};


	public P_Urify(XProcConfiguration conf) {
		super(conf);
	}

	
	@Override
	public QName getName() {
		return THE_NAME;
	}


	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity == 1 || arity==2;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}

	
	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return THE_PARAMS;
	}
	
	@Override
	public SequenceType getResultType(List<SequenceType> staticArgumentType) {
		return SequenceType.STRING_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext xpc) throws XPathException {
		String base = null;
		// base stays null both for a one-argument call and when the second argument is empty.
		if (arguments.size() == 2 && !arguments.get(1).isEmpty()) {
			base=arguments.get(1).first().getStringValue();
		} 
		try {
			if (base == null) {
				return new XS_String(urify(arguments.get(0).first().getStringValue(), null));
			} else {
				return new XS_String(urify(arguments.get(0).first().getStringValue(),
						base));
			}
		} catch (XPathException xe) {
			// XPathExceptions are rethrown untouched so that their XD00xx codes survive. Anything
			// else, such as an IllegalArgumentException from URI.create, becomes a user-defined
			// error.
			throw xe;
		} catch (Exception e) {
			throw new XPathException(XPathException.ExceptionCode.USER_DEFINED_ERROR,
					"Syntax error in p:urify(): "+e.getMessage());
		}
	}
	
	/**
	 * Normalizes against the working directory. On any XPathException the original uri is returned
	 * unchanged, so this method never throws that exception.
	 */
	public final static XS_AnyURI normalize(XS_AnyURI uri) {
		try {
			return XS_AnyURI.makeXS_AnyURI(urify(uri.getStringValue(), null));
		} catch (XPathException xpe) {
			return uri;
		}
	}

	/** Apply the "urify" rules set on the given value and base.
	 * 
	 * @param value The uri (or path) to normalize
	 * @param base The base URI (or null if there is no base).
	 * @return The normalized value.
	 * @throws XPathException in case of errors.
	 */
	public final static String urify(String value, String base) throws XPathException {
		// Gathers the host facts: Windows mode, path separator and the JVM's working directory.
		return urify(value, base, isWindows(), getPathSeparator(), System.getProperty("user.dir"));
	}
	
	/**
	 * Because the platform facts are parameters, the result depends only on the arguments and not
	 * on the host.
	 */
	public final static String urify(final String value, 
			final String base, 
			final boolean isWindows, 
			final char pathSeparator, 
			final String workingDirectory) throws XPathException {
		// The backslash decision is made from the raw strings before either one is parsed.
		boolean reverseSlashes = checkReverseSlashes(value, base, pathSeparator);
		
		Urifier urifier = new Urifier(value, isWindows, reverseSlashes);
		// A value that is not hierarchical is returned verbatim, without any base checks.
		if (!urifier.isHiearchical()) {
			return value;
		}
		// A value with a scheme and an absolute path needs no base. Its path is fixed up only when
		// the scheme was not explicit in Urifier's sense.
		if (urifier.hasScheme() && urifier.pathIsAbsolute()) {
			if (!urifier.schemeIsExplicit()) {
				urifier.fixupPath();
			}
			return urifier.construct();
		}
		
		String effectiveBase = base;
		if (effectiveBase == null) {
			effectiveBase = workingDirectory;
			// The trailing slash makes the working directory denote the directory itself. For
			// example, "/home/u" becomes "/home/u/".
			if (!effectiveBase.endsWith("/")) {
				effectiveBase=effectiveBase+"/";
			}
		}
		// The base gets its own backslash decision, made with no base of its own.
		Urifier baseUrifier = new Urifier(effectiveBase, isWindows, checkReverseSlashes(effectiveBase, null, pathSeparator));
		
		// The base must be hierarchical.
		if (!baseUrifier.isHiearchical()) {
			throw new XPathException(new XS_QName (new QName("http://www.w3.org/ns/xproc-error", "XD0080")),
					"Base URI has a non hierarchical scheme.", null
					);
		}
		
		// The base must have an absolute path now.
		// If no base was provided, the working directory with a trailing
		//  slash is used.
		if (!baseUrifier.pathIsAbsolute()) {
			throw new XPathException(new XS_QName (new QName("http://www.w3.org/ns/xproc-error", "XD0074")),
					"URI '"+effectiveBase+"' (possible CWD) is not a valid absolute URI.", null
					);
		}

		// A drive letter on the value must equal the base's drive letter. A base without one fails
		// whenever the value has one.
		if (urifier.hasDriveLetter() && 
				!urifier.getDriveLetter().equals(baseUrifier.getDriveLetter())) {
			throw new XPathException(new XS_QName (new QName("http://www.w3.org/ns/xproc-error", "XD0075")),
					"Path and base URI must have the same drive letter (or none).", null
					);
		}
		
		// A drive letter on one side cannot be mixed with an authority on the other.
		if ((urifier.hasDriveLetter() && baseUrifier.hasAuthority()) 
				|| (urifier.hasAuthority() && baseUrifier.hasDriveLetter())) {
			throw new XPathException(new XS_QName (new QName("http://www.w3.org/ns/xproc-error", "XD0076")),
					"The relative path has a drive letter and the base URI has an authority "
					+ "or if the relative path has an authority and the base URI has a drive letter. ", null
					);
		}

		// When the value has a scheme, it must be identical to the base's scheme.
		if (urifier.hasScheme() && 
			!urifier.getScheme().equals(baseUrifier.getScheme())) {
			throw new XPathException(new XS_QName (new QName("http://www.w3.org/ns/xproc-error", "XD0077")),
					"Path and base URI must have the same scheme (or none).", null
					);
		}
		
		if (!urifier.hasScheme() || !urifier.schemeIsExplicit())  {
			// this is the scheme of the path, not the one of the base. 
			urifier.fixupPath();
		}
		if ("file".equals(baseUrifier.getScheme()) && !baseUrifier.schemeIsExplicit()) {
			// The drive letter conditions were checked above.
			baseUrifier.fixupPath();
		}
		// For a base with no scheme or a file base, the paths are merged by Urifier.combine. Any
		// other scheme uses java.net.URI.resolve on the constructed strings.
		if (baseUrifier.getScheme() == null || baseUrifier.getScheme().equals("file")) {
			// call "path.combine" 
			return urifier.combine(baseUrifier).construct();
		} else {
			return URI.create(baseUrifier.construct())
					.resolve(urifier.construct()).toString();
		}

	}
	
	private static boolean checkReverseSlashes(final String value, final String base, final char pathSeparator) {
		// Only relevant where the path separator is not a slash.
		boolean reverseSlashes = false;
		if (pathSeparator != '/') {
			final Matcher m = Urifier.PatternSchemePath.matcher(value);
			if (m.find()) {
				String scheme = m.group(1).toLowerCase();
				if ("file".equals(scheme) || scheme.length() == 1) {
					reverseSlashes = true;
				} 
			} else {
				if (base == null || base.length() == 0) {
					reverseSlashes = true;
				} else {
					Matcher baseMatcher= Urifier.PatternSchemePath.matcher(base);
					if (baseMatcher.find()) {
						final String scheme = baseMatcher.group(1).toLowerCase();
						if ("file".equals(scheme)) {
							reverseSlashes = true;
						}
					} 
				}
			} 
		}
		return reverseSlashes;
	}


	/**
	 * The emulation property forces a backslash; otherwise the JVM's File.separatorChar is used.
	 */
	private static char getPathSeparator() {
		if ("true".equals(System.getProperty("com.xml-project.morganaxproc.emulate-windows"))) {
			return '\\';
		}
		return File.separatorChar;
	}


	private static boolean isWindows() {
		if ("true".equals(System.getProperty("com.xml-project.morganaxproc.emulate-windows"))) {
			return true;
		}		
		
		// Without emulation, Windows is recognised by the "Windows" prefix of the os.name
		// property.
		return System.getProperty("os.name").startsWith("Windows");
	}
}
