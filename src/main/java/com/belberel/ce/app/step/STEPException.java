/*
 * Checked exception that CommonSTEP.CheckSum throws when no checksum trailer is found;
 * constructors pass message and cause to Exception.
 */
package com.belberel.ce.app.step;

public class STEPException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public STEPException() {
	}

	public STEPException(String msg) {
		super(msg);
	}
	
	public STEPException(String msg, Throwable cause) {
		super(msg, cause); 
	}
	
	public STEPException(Throwable cause) {
		super(cause); 
	}
	
}
