/*
 * Checked exception under FileMessageException, so handlers of that base type catch it.
 */
package com.belberel.ce.mktdt.exception;

public class FileTimeoutException extends FileMessageException {

  private static final long serialVersionUID = 4008216526650582123L;

  public FileTimeoutException() {
      super();
  }

  public FileTimeoutException(String message) {
      super(message);
  }

}
