/*
 * Bundles one body part of a request: raw bytes, content type, optional charset and a property
 * map, all stored as given.
 */
package com.dalrovio.morganaxproc3.filesystem;

import com.dalrovio.morganaxdm.Map;

public class XProcEntity {
  
  final byte[] octets;
  final String contentType;
  final Map properties;
  final String charset;
  
  public XProcEntity(String contentType, String charset, byte[] bytes, Map properties) {
    octets = bytes;
    this.contentType = contentType;
    this.properties = properties;
    this.charset = charset;
  }
  
  /**
   * A charset that is null, empty or only whitespace counts as absent.
   */
  public boolean hasCharset() {
    return charset!=null && charset.trim().length()!=0;
  }
  
  /**
   * Falls back to UTF-8 when hasCharset is false; for example, a charset of "  " yields UTF-8.
   */
  public String getCharset() {
    if (!hasCharset())
      return "UTF-8"; else
      return charset;
  }
    
  public byte[] getOctets() {
    return octets;
  }
  
  public String getContentType() {
    return contentType;
  }

  public Map getProperties() {
    return properties;
  }
  
}
