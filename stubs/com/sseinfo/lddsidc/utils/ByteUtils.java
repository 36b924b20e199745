package com.sseinfo.lddsidc.utils;

import java.nio.ByteBuffer;

/**
 * Stand-in for the host's byte helpers (outside code that can't be had).
 */
public class ByteUtils {
	/** Writes s left-aligned in exactly len bytes: cut when longer, padded with spaces when shorter. */
	public static void putString(ByteBuffer buf, String s, int len) {
		byte[] b = (s == null ? "" : s).getBytes();
		for (int i = 0; i < len; i++) {
			buf.put(i < b.length ? b[i] : (byte) ' ');
		}
	}
}
