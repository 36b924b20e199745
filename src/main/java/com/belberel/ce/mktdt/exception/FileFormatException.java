/*
 * Checked exception under FileMessageException, so handlers of that base type catch it.
 */
package com.belberel.ce.mktdt.exception;

public class FileFormatException extends FileMessageException {

  private static final long serialVersionUID = -4273193047987291732L;
  
  public FileFormatException() {
      super();
  }

  public FileFormatException(String message) {
      super(message);
  }

}
