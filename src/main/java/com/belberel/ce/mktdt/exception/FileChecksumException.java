/*
 * Checked exception extending FileMessageException, so catching that base type also catches it.
 */
package com.belberel.ce.mktdt.exception;

public class FileChecksumException extends FileMessageException {

  private static final long serialVersionUID = 7078704807830387491L;

  public FileChecksumException() {
      super();
  }

  public FileChecksumException(String message) {
      super(message);
  }

}
