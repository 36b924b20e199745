/*
 * Checked exception extending FileMessageException, built with or without a detail message.
 */
package com.belberel.ce.mktdt.exception;

public class FileDateException extends FileMessageException {

  private static final long serialVersionUID = -4871662802108968399L;
  
  public FileDateException() {
      super();
  }

  public FileDateException(String message) {
      super(message);
  }

}
