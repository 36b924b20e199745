/*
 * Checked exception extending FastMessageException, built with or without a detail message.
 */
package com.belberel.ce.mktdt.exception;

public class LostedMessageException extends FastMessageException {

  private static final long serialVersionUID = 1238359986712075942L;
  
  public LostedMessageException() {
      super();
  }

  public LostedMessageException(String message) {
      super(message);
  }
}
