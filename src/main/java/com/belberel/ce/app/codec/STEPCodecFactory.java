/*
 * Shares one factory created on the first getInstance call; each createCodec returns a fresh
 * STEPCodec holding its own leftover buffer.
 */
package com.belberel.ce.app.codec;

public class STEPCodecFactory implements ICodecFactory {

	private static STEPCodecFactory sInstance = null;

	protected STEPCodecFactory() {}

	public static STEPCodecFactory getInstance() {
		if (sInstance == null) {
			sInstance = new STEPCodecFactory();
		}
		return sInstance;
	}

	public ICodec createCodec() {
		return new STEPCodec();
	}
}
