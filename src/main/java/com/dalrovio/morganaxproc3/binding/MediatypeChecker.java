/*
 * Decides whether a media-type string belongs to a set of allowed patterns. Each pattern has a top
 * type, a subtype and a suffix, where "*" matches anything, and a flag that marks it as an
 * exclusion. Checkers are either predefined static sets or parsed by makeMediatypeChecker from a
 * whitespace-separated list of types and shortcuts such as "xml" or "json". A parse failure
 * produces a checker that records the offending token in place of a pattern list. contains splits
 * the tested string, tries every pattern, and lets the last matching one decide.
 */
package com.dalrovio.morganaxproc3.binding;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MediatypeChecker {
	
	public static final String XMLMediaTypeString = "application/xml";
	public static final String XHTMLMediatypeString = "application/xhtml+xml";
	public static final String HTMLMediatypeString = "text/html";
	public static final String TextMediaTypeString = "text/plain";
	public static final String JSONMediaTypeString = "application/json";
	
	public static MediatypeChecker XML_Mediatype = new MediatypeChecker(new Mediatype("application", "xml"));	
	public static MediatypeChecker Text_Mediatype = new MediatypeChecker(new Mediatype("text", "plain"));
	public static MediatypeChecker JSON_Mediatype = new MediatypeChecker(new Mediatype("application", "json"));
	
	public static MediatypeChecker XML_MediatypeChecker = new MediatypeChecker(
												new Mediatype[] {
														new Mediatype("application", "xml"),
														new Mediatype("text", "xml"),
														new Mediatype("*", "*", "xml"),
														new Mediatype("application", "xhtml", "xml", true)
													}
												);
	/**
	 * Each static field refers only to fields declared above it, because static initializers run
	 * in text order; moving a combined checker above its parts would pass null into the
	 * constructor.
	 */
	public static MediatypeChecker HTML_MediatypeChecker = new MediatypeChecker(
												new Mediatype[] {
														new Mediatype("text", "html"),
														new Mediatype("application", "xhtml", "xml")					
													}
												);
	/**
	 * Puts the XML list first and the HTML list second, so for "application/xhtml+xml" the last
	 * match is the non-excluded HTML entry, and the result is true.
	 */
	public static MediatypeChecker XML_HTML_MediatypeChecker = new MediatypeChecker(
														MediatypeChecker.XML_MediatypeChecker,
														MediatypeChecker.HTML_MediatypeChecker
													);
	
	public static MediatypeChecker Text_MediatypeChecker = new MediatypeChecker(
												new Mediatype[] {
														new Mediatype("text", "*"),
														new Mediatype("application", "javascript"),
														new Mediatype("application", "xquery"),
														new Mediatype("application", "relax-ng-compact-syntax"),														
														new Mediatype("text", "html", true),
														new Mediatype("text", "xml", true),
														new Mediatype("application",  "x-www-form-urlencoded")
													}												
												);
	
	/**
	 * Because the XML list follows the text list, "text/xml" is excluded by the text entries but
	 * then matched by the XML entry text/xml, so contains returns true.
	 */
	public static MediatypeChecker TEXT_XML_MediatypeChecker = new MediatypeChecker(
														MediatypeChecker.Text_MediatypeChecker,
														MediatypeChecker.XML_MediatypeChecker
												);
	
	public static MediatypeChecker TEXT_XML_HTML_MediatypeChecker = new MediatypeChecker(
														MediatypeChecker.Text_MediatypeChecker,
														MediatypeChecker.XML_HTML_MediatypeChecker
														);
	
	/**
	 * The second entry accepts suffixed forms such as "application/ld+json", but only under the
	 * application top type.
	 */
	public static MediatypeChecker JSON_MediatypeChecker = new MediatypeChecker(
																new Mediatype[] {
																		new Mediatype("application", "json"),
																		new Mediatype("application", "*", "json")																		
																}
															);

	public static MediatypeChecker XML_JSON_MediatypeChecker = new MediatypeChecker(MediatypeChecker.XML_MediatypeChecker, MediatypeChecker.JSON_MediatypeChecker);	
	/**
	 * Has no pattern list and no defect, so contains accepts every string.
	 */
	public static MediatypeChecker Any_Mediatype = new MediatypeChecker();
	
	/**
	 * Null when the checker accepts everything or is defective; non-null, possibly empty, for a
	 * normal pattern set.
	 */
	private final Mediatype[] theMediatypes;
	/**
	 * The token that failed to parse; null means the checker is correct.
	 */
	private final String theDefectiveString;
	/**
	 * True when the failing token was a word without '/' that is not a known shortcut, and false
	 * when it was a type that failed to split.
	 */
	private final boolean isUnknownShortcut;
	
	

	/**
	 * The result is a union, first list then second, and that order affects which match is last in
	 * contains.
	 */
	public MediatypeChecker(MediatypeChecker theFirstMediaTypeChecker, MediatypeChecker theSecondMediaTypeChecker) {
		// If either side has no list, the union has none either, and the defect information comes
		// from the first such side.
		if (theFirstMediaTypeChecker.theMediatypes == null || theSecondMediaTypeChecker.theMediatypes == null) {
			this.theMediatypes = null;
			if (theFirstMediaTypeChecker.theMediatypes == null) {
				this.theDefectiveString = theFirstMediaTypeChecker.theDefectiveString;
				this.isUnknownShortcut = theFirstMediaTypeChecker.isUnknownShortcut;
			} else {
				this.theDefectiveString = theSecondMediaTypeChecker.theDefectiveString;
				this.isUnknownShortcut = theSecondMediaTypeChecker.isUnknownShortcut;
			}
		} else {
			this.theDefectiveString = null;
			this.isUnknownShortcut = false;
			final List<Mediatype> theList = new LinkedList<Mediatype>();
			
			theList.addAll(Arrays.asList(theFirstMediaTypeChecker.theMediatypes));
			theList.addAll(Arrays.asList(theSecondMediaTypeChecker.theMediatypes));
				
			this.theMediatypes = theList.toArray(new Mediatype[0]);
		}
	}
	
	private MediatypeChecker() {
		
		this.theMediatypes = null;
		this.theDefectiveString = null;
		this.isUnknownShortcut = false;
		
	}
	
	private MediatypeChecker(final Mediatype theMediatype) {
		
		this(new Mediatype[] {theMediatype});
		
	}
	
	private MediatypeChecker(final Mediatype[] theMediatypes) {
		
		this.theMediatypes = theMediatypes;
		this.theDefectiveString = null;
		this.isUnknownShortcut = false;
		
	}
	
	private MediatypeChecker(final String theDefectiveString, final boolean isUnknownShortcut) {
		
		this.theMediatypes = null;
		this.theDefectiveString = theDefectiveString;
		this.isUnknownShortcut = isUnknownShortcut;
		
	}
	
	/**
	 * Writes nothing at all for a checker without a list.
	 */
	public void export(final PrintWriter pw, final String theIndent) throws IOException {
		
		if (theMediatypes != null) {
			
			pw.write(theIndent + "<mediatypes>\n");
			for (Mediatype theMediatype : theMediatypes) {
				
				pw.write(theIndent + "\t" + theMediatype.export() + "\n");
				
			}
			
			pw.write(theIndent + "</mediatypes>\n");
			
		}
		
	}
	
	public boolean isCorrect() {
		return theDefectiveString == null;
	}
	
	public String getDefectiveString() {
		return theDefectiveString;
	}
	
	public boolean isUnknownShortcut() {
		return isUnknownShortcut;
	}
	
	/**
	 * Only called on the predefined sets, whose lists are never null.
	 */
	private List<Mediatype> getMediatypes() {
		
		return Arrays.asList(theMediatypes);
		
	}
	
	/**
	 * Returns false for any string that has no '/' or has '+' right after the slash.
	 */
	public boolean contains(final String theMediaType) {
		
		// A checker without a list accepts every string, whether it is Any_Mediatype, a union
		// containing it, or a defective checker.
		if (this == Any_Mediatype || theMediatypes == null) {		
			return true;
		} else {
			
			try {
				
				// Parameters are dropped, so "text/plain; charset=utf-8" is tested as text/plain.
				final String[] searchMediaType = splitMediatype(theMediaType);
				
				boolean included = false;
				Mediatype lastMatch = null;
				
				// the last matching entry decides whether the media type is excluded
				for (Mediatype theMediatype : theMediatypes) {
					if (theMediatype.matches(searchMediaType)) {
						if (!theMediatype.isExcluded) {
							included = true;
						}
						lastMatch = theMediatype;
						
					}
					
				}
				
				// No non-excluded pattern matched; this also covers an empty pattern list, which
				// therefore accepts nothing.
				if (!included) {
					return false;
				} else {
					return !lastMatch.isExcluded();
				}
			
			} catch (IllegalArgumentException e) {
				return false;
			}
			
		}
						
	}	
	
	/**
	 * Concatenates the lists in array order; the first member that has no list stops the loop, and
	 * its defect state is copied.
	 */
	public static final MediatypeChecker makeMediatypeChecker(final MediatypeChecker[] theMediaTypeCheckers) {
		final List<Mediatype> theList = new ArrayList<Mediatype>();
		for (MediatypeChecker theMediaTypeChecker : theMediaTypeCheckers) {
			if (theMediaTypeChecker.theMediatypes == null) {
				return new MediatypeChecker(theMediaTypeChecker.theDefectiveString, theMediaTypeChecker.isUnknownShortcut);
			}
			theList.addAll(Arrays.asList(theMediaTypeChecker.theMediatypes));
			
		}
		return new MediatypeChecker(theList.toArray(new Mediatype[0]));
	}
	
	/**
	 * Splits on runs of whitespace after trimming, so "xml  json" gives two tokens and an empty
	 * string gives one empty token, which makes an empty checker.
	 */
	public static final MediatypeChecker makeMediatypeChecker(final String theMediatypes) {
		
		return makeMediatypeChecker(theMediatypes.trim().split("\\s+"));
		
	}
		
	
	/**
	 * Parses tokens in order, so later tokens win in contains. For "text -text/html", the expanded
	 * text entries come first and the excluding text/html entry is last.
	 */
	public static final MediatypeChecker makeMediatypeChecker(final String theMediatypes[]) {

		final List<Mediatype> theResult = new ArrayList<Mediatype>();
		
		String lastMediatype = null;
		
		try {
		
			for (String theMediaType : theMediatypes) {
				
				lastMediatype = theMediaType.trim();
				
				// Blank tokens are skipped.
				if (lastMediatype.length() != 0) {
					
					// Tokens containing '/' are literal types; all other tokens are shortcut
					// names.
					if (lastMediatype.contains("/")) {
						
						boolean isNegativ = false;
						
						// Only literal types can be negated; "-xml" is treated as an unknown
						// shortcut.
						if (lastMediatype.startsWith("-")) {
							isNegativ = true;
							lastMediatype = lastMediatype.substring(1);
						}  
						
						theResult.add(new Mediatype(splitMediatype(lastMediatype), isNegativ));						
					} else {
						
						// Shortcut names are matched exactly and case-sensitively, and each one
						// appends the predefined entries in their order.
						if ("xml".equals(lastMediatype)) {
							
							
							theResult.addAll(XML_MediatypeChecker.getMediatypes());
							
							
						} else if ("html".equals(lastMediatype)) {
							
							
							theResult.addAll(HTML_MediatypeChecker.getMediatypes());
							
						} else if ("text".equals(lastMediatype)) {
							
							
							theResult.addAll(Text_MediatypeChecker.getMediatypes());
							
							
						} else if ("json".equals(lastMediatype)) {
							
							theResult.addAll(JSON_MediatypeChecker.getMediatypes());
							
						} else if ("any".equals(lastMediatype)) {
							
							
							theResult.add(new Mediatype("*", "*"));
							
						} else {
							
							// Stops at the first unknown shortcut, and the tokens after it are
							// never looked at.
							return new MediatypeChecker(lastMediatype, true);
							
						}							
						
					}
					
				}
				
			}
			
		} catch (Exception e) {
			
			// Reached when a literal type fails to split, for example "a/+xml"; the stored token
			// has the leading '-' already removed.
			return new MediatypeChecker(lastMediatype, false);
			
		}
		
		return new MediatypeChecker(theResult.toArray(new Mediatype[0]));

	}
	
	public static boolean checkMediatype(final String theMediatype) {
		
		try {
			
			final String[] result = splitMediatype(theMediatype); 
			
			// An input like "/plain" splits with an empty top type and is rejected here.
			if (result[0].length() == 0 || result[0].trim().equals("*")) {
				return false;
			} else if (result[1] == null || result[1].length() == 0 || result[1].trim().equals("*")) {
				return false;
			} else if (result[2] == null || result[2].length() == 0 || !result[2].trim().equals("*")) {
				return true;
			} else {
				return false;
			}
		
		} catch (IllegalArgumentException e) {
						
			return false;
			
		}
		
		
	}
	
	/** Splits a media type into its top level type, subtype and suffix.
	 * Parameters after ';' are ignored.
	 * 
	 * @param theInput the media type to split
	 * 
	 * @return Top type, sub type, suffix
	 * @throws IllegalArgumentException if the media type is not valid
	 */
	private static String[] splitMediatype(final String theInput) throws IllegalArgumentException {
		final String[] result = new String[3];
		
		String theMediaType = theInput.trim();
	
		// Everything from the first ';' onward is dropped before splitting.
		if (theMediaType.contains(";")) {
			theMediaType = theMediaType.substring(0, theMediaType.indexOf(';')).trim();
		}
		
		final int wPos = theMediaType.indexOf('/');
	
		if (wPos == -1) {
			throw new IllegalArgumentException();
		}
	
		result[0] = theMediaType.substring(0, wPos);
	
		// Only the first '+' after the slash separates the suffix, so "a/b+c+d" gives subtype "b"
		// and suffix "c+d". A string without '+' leaves the suffix slot null.
		final int pPos = theMediaType.indexOf('+', wPos+1);
		
		// An empty subtype before the '+' is rejected, while "text/" still splits to an empty
		// subtype.
		if (pPos == wPos+1) {
			throw new IllegalArgumentException();
		} else if (pPos == -1) {
			result[1] = theMediaType.substring(wPos+1);
		} else {
			result[1] = theMediaType.substring(wPos+1, pPos);
			result[2] = theMediaType.substring(pPos+1);			
		}
	
		return result;
	}
	
	
	/**
	 * One pattern, whose three parts are normalized so that a missing part becomes "*"; a parsed
	 * "text/plain" therefore also matches "text/plain+foo".
	 */
	static class Mediatype {
		
		private final String topLeveltypeName;
		private final String subtypeName;
		private final String suffix;
		private final boolean isExcluded;
		
		private Mediatype(final String[] theMediatype, final boolean isExcluded) {
			this(theMediatype[0], theMediatype[1], theMediatype[2], isExcluded);
		}
		
		public Mediatype(String topLeveltypeName, String subtypeName) {
			this(topLeveltypeName, subtypeName, null);
		}
		
		public Mediatype(String topLeveltypeName, String subtypeName, boolean isExcluded) {
			this(topLeveltypeName, subtypeName, null, isExcluded);
		}
		
		public Mediatype(String topLeveltypeName, String subtypeName, String suffix) {
			this(topLeveltypeName, subtypeName, suffix, false);
		}
		
		public Mediatype(String topLeveltypeName, String subtypeName, String suffix, boolean isExcluded) {
			this.topLeveltypeName = makeEntry(topLeveltypeName);
			this.subtypeName = makeEntry(subtypeName);
			this.suffix = makeEntry(suffix);
			this.isExcluded = isExcluded;
		}	
		
		/**
		 * Every wildcard is mapped to the one "*" literal, which lets matches compare with != and
		 * == instead of equals.
		 */
		private String makeEntry(final String theRawEntry) {
			
			if (theRawEntry == null) {
				return "*";
			} else if (theRawEntry.equals("*")) {
				return "*";
			} else {
				return theRawEntry;
			}			
			
		}
		
		public String export() {
			return "<mediatype top=\"" + topLeveltypeName + "\" sub=\"" + subtypeName + "\" suf=\"" + suffix + "\" excl=\"" + isExcluded + "\" />";
		}

		public boolean isExcluded() {
			return isExcluded;
		}
		
		/**
		 * Compares the parts exactly and case-sensitively, and a "*" part matches anything. A
		 * pattern with a concrete suffix never matches a type that has no suffix, because
		 * equals(null) is false.
		 */
		public boolean matches(String[] theMediatype) {
			
			
			if (this.topLeveltypeName != "*" && !this.topLeveltypeName.equals(theMediatype[0]))	{
				return false;
			} else if (this.subtypeName != "*" && !this.subtypeName.equals(theMediatype[1])) {
				return false;
			} else {
				return this.suffix == "*" || this.suffix.equals(theMediatype[2]);
			}
			
		}		
			
	}	
	
	private static final String WildCard = "*";
			
}
