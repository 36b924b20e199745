package com.belberel.ce.app.codec;

/**
 * Each call yields a new codec. STEPCodec keeps partial input between calls, so each stream needs
 * its own.
 */
public interface ICodecFactory {
	/*
	 * create codec instance
	 */
	ICodec createCodec();
	
}
