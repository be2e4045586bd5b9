/*
 * Carries the outcome of one HTTP request: the status code, a report map, the result documents
 * with separate per-part property maps, and an optional resource holder. Code in this package
 * builds it through the package-private constructor and the add methods. Public getters return the
 * live lists. releaseResources closes the holder and ignores any IOException.
 */
package com.dalrovio.morganaxproc3.filesystem;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_String;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class XProcResponse {
  /**
   * Keys used in the report map returned by getReport.
   */
  public static final XS_String statusCode    = new XS_String("status-code");
  public static final XS_String baseURI       = new XS_String("base-uri");
  public static final XS_String headersLabel  = new XS_String("headers");
  
  private final List<XProcFilesystem.ResourceDescriptor> theResult = new ArrayList<XProcFilesystem.ResourceDescriptor>();
  private final List<Map> thePartMap        = new ArrayList<Map>();
  private final Map           theReport;
  private final XProcFilesystem.ResourceHolder theResourceHolder;
  private final boolean isMultipart;
  private final int theStatus;
  
  XProcResponse(int status, XS_AnyURI baseURI, Map headers, XProcFilesystem.ResourceHolder resHolder, boolean isMultipart) {
    theStatus         = status;
    // Each nested Map constructor adds one key and value, giving a report with status-code as an
    // XS_Integer, headers and base-uri; for example, a status of 200 gives status-code 200.
    theReport         = new Map(new Map(new Map(statusCode,XS_Integer.makeXS_Integer(status)),headersLabel,headers),XProcResponse.baseURI,baseURI);
    theResourceHolder = resHolder;
    this.isMultipart  = isMultipart;
  }
  
  public int getStatusCode() {
    return theStatus;
  }
  
  /**
   * Documents and property maps go into separate lists, each in the order added.
   */
  void addDocument(XProcFilesystem.ResourceDescriptor theDecriptor) {
    theResult.add(theDecriptor);
  }
  
  void addProperties(Map theProperties) {
    thePartMap.add(theProperties);
  }
  
  public boolean isMultipart() {
    return isMultipart;
  }
  
  public Map getReport() {
    return theReport;
  }
  
  public List<Map> getPartProperties() {
    return thePartMap;
  }
  
  public List<XProcFilesystem.ResourceDescriptor> getResult() {
    return theResult;
  }
  
  /**
   * A null holder is allowed; an IOException during close is ignored.
   */
  public void releaseResources() {
    try {
      if (theResourceHolder!=null)
        theResourceHolder.close();
    } catch (IOException e) {
    }
  }
  
}
