/*
 * Declares a string-keyed attribute store whose values can be read, set and removed.
 */
package com.belberel.ce.mktdt.context;

public interface Context {
	
  static final String RESERVED_PREFIX = "message";

  Object getAttribute(String key);

  void setAttribute(String key, Object attr);

  Object removeAttribute(String key);
	
}
