/*
 * Maps collation URIs to implementations: the codepoint, caseblind, HTML ASCII case-insensitive,
 * UCA and German collations. An https prefix on the w3.org host is rewritten to http, and any
 * query after '?' is split off, so only the base URI selects the collation; unrecognised URIs
 * yield null.
 */
package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxquery.XPathException;

public class StandardCollationURIResolver implements CollationURIResolver {

	public final static String COLLATION_URI_DE = "http://www.w3.org/2005/xpath-functions/collation/german";
	public final static String CASEBLIND_COLLATION = "http://www.w3.org/2010/09/qt-fots-catalog/collation/caseblind";

	/**
	 * One instance per resolver, returned for every German request.
	 */
	private final GermanCollation germanCollation = new GermanCollation();

	@Override
	public Collation resolve(String uri) throws XPathException {
		uri = uri.replaceAll("^https://www.w3.org/", "http://www.w3.org/");
		String [] remainingparts = uri.split("\\?");

		if( "http://www.w3.org/2005/xpath-functions/collation/codepoint".equals(remainingparts[0]) ) {
			return XQueryConfiguration.CodePointCollation;

		} else if( CASEBLIND_COLLATION.contentEquals(remainingparts[0]) ) {
			return new CaseblindCollation(XQueryConfiguration.CodePointCollation, remainingparts);

		} else if( HtmlAsciiCaseInsensitiveCollation.CollationURI.equals(remainingparts[0]) ) {
			return HtmlAsciiCaseInsensitiveCollation.Collation;

		} else if( "http://www.w3.org/2013/collation/UCA".equals(remainingparts[0]) ) {
			return new UnicodeCollationAlgorithm(remainingparts);

		} else if( COLLATION_URI_DE.equals(remainingparts[0])) {
			return  germanCollation ;

		}
		return null;
	}

	/**
	 * Expands umlauts and ß to two letters before comparing, so "Müller" equals "Mueller". The
	 * substring functions and the collation key are inherited and use the raw text.
	 */
	protected class GermanCollation extends CodePointCollation {

		@Override
		public int compare(XS_String one, XS_String two) {
			return super.compare(normalizeString(one), normalizeString(two));
		}

		private final XS_String normalizeString(XS_String in) {
			return new XS_String(this.normalizeString(in.getStringValue()));
		}

		private final String normalizeString(String in) {
			return in.replaceAll("Ä", "Ae").replaceAll("Ö", "Oe").replaceAll("Ü", "Ue").
					replaceAll("ä", "ae").replaceAll("ö", "oe").replaceAll("ü", "ue").replaceAll("ß", "ss");
		}

		@Override
		public boolean contains(XS_String a, XS_String o) {
			return super.contains(normalizeString(a), normalizeString(o));
		}

		@Override
		public boolean startswith(XS_String a, XS_String o) {
			return super.startswith(normalizeString(a), normalizeString(o));
		}

		@Override
		public boolean endswith(XS_String a, XS_String o) {
			return super.endswith(normalizeString(a), normalizeString(o));
		}

	}
}
