/*
 * Checked exception under FastMessageException, built with or without a detail message.
 */
package com.belberel.ce.mktdt.exception;

public class FastLostedMessageException extends FastMessageException {

  private static final long serialVersionUID = 587704800235032417L;
  
  public FastLostedMessageException() {
      super();
  }

  public FastLostedMessageException(String message) {
      super(message);
  }
  
}
