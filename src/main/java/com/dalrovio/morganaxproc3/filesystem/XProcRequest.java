/*
 * Gathers the settings of one outgoing HTTP request: target URI, method, multipart flag,
 * credentials with authentication scheme, headers and body entities. Callers build it step by step
 * through addEntity, setCredentials and setHeaders and then read it back through the getters. The
 * header map, entity list and credentials array are returned directly, so changes to them alter
 * this request.
 */
package com.dalrovio.morganaxproc3.filesystem;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxquery.XPathException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class XProcRequest {
  
  private XS_AnyURI href;
  private final String method;
  private final boolean createMultipart;
  
  /**
   * Both slots stay null until setCredentials is called.
   */
  private String[] theCredentials = new String[2];     // Username and password.
  /**
   * Scheme reported by getAuthenticationMethod when setCredentials has not been called.
   */
  private String theAuthenticationMethod = "Basic";
  private boolean doPreemptiveAuthentication = false;  // Send credentials before being challenged?
  
  private HashMap<String,String> theHeaders = new HashMap<>();
  private List<XProcEntity> theEntities     = new LinkedList<XProcEntity>();
  
  public XProcRequest(XS_AnyURI href, String method, boolean createMultipart) {
    this.href = href;
    this.method = method;
    this.createMultipart = createMultipart;
  }
  
  /**
   * Entities keep the order in which they were added; the byte array is stored by reference.
   */
  public void addEntity(byte[] bytes, String contentType, String charset, Map properties) {
    theEntities.add(new XProcEntity(contentType, charset, bytes, properties));
  }
  
  public boolean hasEntities() {
    return !theEntities.isEmpty();
  }
  
  public boolean createMultipart() {
    return createMultipart;
  }
  
  public void setLocation(XS_AnyURI href) {
    this.href = href;    
  }
  
  public void setCredentials(String userName, String password, String authenticateMethod, boolean preemptiveSend) {
    theCredentials[0]                = userName;
    theCredentials[1]                = password;
    theAuthenticationMethod          = authenticateMethod;
    doPreemptiveAuthentication       = preemptiveSend;
  }
  
  /**
   * Header names are lower-cased before storing, so keys that differ only in case, such as Accept
   * and ACCEPT, end up with the same name.
   */
  public void setHeaders(Map theMap) throws XPathException, XProcHttpException {
    XdmItemIterator iter = theMap.keys().iterator();
    while (iter.hasNext()) {
      XS_AnyAtomicType key     = (XS_AnyAtomicType)iter.next();
      String            keyStr = key.getStringValue().toLowerCase();
      String value = theMap.get(key).getStringValue();
      // A repeat raises Header_Used_Twiced. Because theHeaders is never cleared, a name already
      // set by an earlier setHeaders call also counts as a repeat.
      if (theHeaders.containsKey(keyStr))
        throw new XProcHttpException(XProcHttpException.HTTP_Errors.Header_Used_Twiced, "Header '"+key+"' is used more than once (possible in different cases).");
      theHeaders.put(keyStr, value);
    }
    if (!theHeaders.containsKey("accept"))
      theHeaders.put("accept","*/*");
  }
  
  public java.util.Map<String,String> getHeaders() {
    return theHeaders;
  }
  
  public List<XProcEntity> getEntitites() {
    return theEntities;
  }
  
  public String getMethod() {
    return method;
  }
  
  public XS_AnyURI getURI() {
    return href;
  }
  
  public String[] getCredentials() {
    return theCredentials;
  }

  public String getAuthenticationMethod() {
    return theAuthenticationMethod;
  }
  
  public boolean doPreemptiveAuthentication() {
    return doPreemptiveAuthentication;
  }
  
}
