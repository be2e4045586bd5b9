/*
 * Checked exception that pairs an HTTP_Errors category with a message; the message is kept in its
 * own field instead of being passed to the Exception superclass.
 */
package com.dalrovio.morganaxproc3.filesystem;

public class XProcHttpException extends Exception {
  
  public enum HTTP_Errors {Scheme_Not_Supported, Method_Not_Supported, UnexpectedError, Header_Used_Twiced, Connection_Timeout};
  
  private static final long serialVersionUID = 1L;
  private final HTTP_Errors theError;
  private final String theMessage;
  
  public XProcHttpException(HTTP_Errors theError, String theMessage) {
    this.theError = theError;
    this.theMessage = theMessage;
  }
  
  /**
   * Returns the field set in the constructor, because no message is handed to the superclass.
   */
  public String getMessage() {
    return theMessage;
  }
  
  public HTTP_Errors getError() {
    return theError;
  }
  
  /**
   * Prints the category name, a colon and the message, e.g. "Connection_Timeout: " followed by the
   * text.
   */
  public String toString() {
    return theError.name()+": "+theMessage;
  }
  
}
