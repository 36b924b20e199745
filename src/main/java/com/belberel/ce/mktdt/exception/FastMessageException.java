/*
 * Checked exception that FastLostedMessageException and LostedMessageException extend, with an
 * optional detail message.
 */
package com.belberel.ce.mktdt.exception;

public class FastMessageException extends Exception {

  private static final long serialVersionUID = -4969878357261413233L;
  
  public FastMessageException() {
      super();
  }

  public FastMessageException(String message) {
      super(message);
  }
  
}
