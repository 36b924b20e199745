/*
 * Checked exception extending Exception directly, with an optional detail message.
 */
package com.belberel.ce.mktdt.exception;

public class TemplateException extends Exception {

  private static final long serialVersionUID = -2520963071161481979L;
  
  public TemplateException() {
      super();
  }

  public TemplateException(String message) {
      super(message);
  }
  
}
