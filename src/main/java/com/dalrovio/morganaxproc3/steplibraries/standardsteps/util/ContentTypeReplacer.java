/*
 * Rewrites a document's content type based on its href. setContentTypes checks pairs of an
 * XPath-style regex and a media type and stores them in two parallel lists. replace returns the
 * media type of the first stored regex found in the href, or the current type when none is found.
 * Entries build up across setContentTypes calls.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps.util;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.regex.RegexSyntaxException;
import com.dalrovio.morganaxpath.regex.Translator;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ContentTypeReplacer {

	/**
	 * Parallel to theContentTypes: the pattern at index i selects the media type at index i, so
	 * the two lists only ever grow together.
	 */
	private final List<Pattern> theFilters;
	private final List<String> theContentTypes;
	
	public ContentTypeReplacer() {
		theFilters = new ArrayList<>();
		theContentTypes = new ArrayList<>();
	}
	
	public void setContentTypes(final XdmSequence types) throws ContentTypeReplacerException {
		final Array arr = (Array) types.first();
		// Array entries are 1-based. Each entry must be a two-member array of regex and media
		// type; the first bad entry throws and leaves the entries already processed in place.
		for (int i = 1; i <= arr.length(); i++) {
			Array subArray = (Array) get(arr, i);
			if (subArray.length() != 2) {
				throw new ContentTypeReplacerException(XProcRuntimeException.DynamicErrors.XC0146, "The entries in the array have to be array of size 2.");
			}
			final String filter = get(subArray, 1).getStringValue().trim();
			if (filter.length() == 0) {
				throw new ContentTypeReplacerException(XProcRuntimeException.DynamicErrors.XC0147, "An empty string is not a valid regex.");
			}
			
			final String contentType = get(subArray, 2).getStringValue().trim();
			if (!MediatypeChecker.checkMediatype(contentType)) {
				throw new ContentTypeReplacerException(XProcRuntimeException.DynamicErrors.XD0079, "Entry '" + contentType + "' is not a valid mediatype.");
			}
			
			try {
				// The filter is translated from XPath regex syntax to Java syntax before it is
				// compiled; the pair is stored only after both the media type and the regex pass
				// their checks.
				final Pattern p = Pattern.compile(Translator.translate(filter, Translator.Versions.XPathVersion, true, false, false));
				theFilters.add(p);
				theContentTypes.add(contentType);
			} catch (PatternSyntaxException | RegexSyntaxException e) {
				throw new ContentTypeReplacerException(XProcRuntimeException.DynamicErrors.XC0147, "Value '" + filter + "' is not a valid regex: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns the entry as an item, or the empty sequence when getEntry throws XPathException.
	 */
	private XdmSequence get(final Array arr, final int index) {
		try {
			return (XdmItem) arr.getEntry(index);
		} catch (XPathException e) {
			return EmptySequence.EmptySequence;
		}
	}
	
	/**
	 * Uses find, so a match anywhere in href counts, and the first matching filter wins. With
	 * filters "json" then "\.json$", the href "a.json" gets the first filter's type.
	 */
	public String replace(final String href, final String currentContentType) {
		for (int i = 0; i < theFilters.size(); i++) {
			if (theFilters.get(i).matcher(href).find()) {
				return theContentTypes.get(i);
			}
		}
		return currentContentType;
	}
	
	public class ContentTypeReplacerException extends Exception {
		
		private static final long serialVersionUID = 1L;
		private final XProcRuntimeException.DynamicErrors theErrorCode;
		private final String theErrorMessage;
		
		public ContentTypeReplacerException(final XProcRuntimeException.DynamicErrors errorCode, final String errorMessage) {
			theErrorCode = errorCode;
			theErrorMessage = errorMessage;
		}
		
		public XProcRuntimeException.DynamicErrors getErrorCode() {
			return theErrorCode;
		}
		
		public String getErrorMessage() {
			return theErrorMessage;
		}
		
	}
	
}
