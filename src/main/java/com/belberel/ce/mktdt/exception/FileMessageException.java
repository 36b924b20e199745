/*
 * Checked base exception shared by the checksum, date, format, lines and timeout exceptions.
 */
package com.belberel.ce.mktdt.exception;

public class FileMessageException extends Exception {
  private static final long serialVersionUID = -8136248382857420384L;

  public FileMessageException() {
      super();
  }

  public FileMessageException(String message) {
      super(message);
  }

}
