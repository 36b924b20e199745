/*
 * Shares one eagerly created factory; each createCodec call returns a new StreamCodec.
 */
package com.belberel.ce.app.codec;

public class StreamCodecFactory implements ICodecFactory {
	
	private static ICodecFactory sInstance = new StreamCodecFactory();

	protected StreamCodecFactory() {}

	public static ICodecFactory getInstance() {
		return sInstance;
	}
	
	public ICodec createCodec() {
		return new StreamCodec();
	}

}
