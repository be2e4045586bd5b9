/*
 * Contract for a compression back end keyed by a format QName. Callers check supports, then
 * compress or uncompress from an input stream to an output stream with an options map; guessFormat
 * maps a content type back to a format.
 */
package com.dalrovio.morganaxproc3.connectors;

import com.dalrovio.morganaxdm.Map;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.namespace.QName;

public interface CompressorEngine {

	boolean supports(QName theFormat);
	
	String getContentType(QName theFormat);
	
	void compress(InputStream theInput, QName theFormat, OutputStream theOutput, Map theOptions) throws Exception;
	
	public QName guessFormat(String theContentType);
	
	void uncompress(InputStream theInput, QName theFormat, OutputStream theOutput, Map theOptions) throws Exception;
	
}
