/*
 * Checked exception extending FileMessageException, built with or without a detail message.
 */
package com.belberel.ce.mktdt.exception;

public class FileLinesExcepiton extends FileMessageException {

  private static final long serialVersionUID = -6322303407815253094L;

  public FileLinesExcepiton() {
      super();
  }

  public FileLinesExcepiton(String message) {
      super(message);
  }
}
