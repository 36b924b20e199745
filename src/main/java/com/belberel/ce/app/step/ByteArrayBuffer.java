package com.belberel.ce.app.step;

/**
 * Searches and slices of a received byte message.
 */
public class ByteArrayBuffer {

	/**
	 * @return the first index of pattern in in, or -1
	 */
	public static int fixByteOffset(byte[] in, byte[] pattern) {
		for (int i = 0; i + pattern.length <= in.length; i++) {
			if (matchAt(in, pattern, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the last index of pattern in in, or -1
	 */
	public static int fixByteLastOffset(byte[] in, byte[] pattern) {
		for (int i = in.length - pattern.length; i >= 0; i--) {
			if (matchAt(in, pattern, i)) {
				return i;
			}
		}
		return -1;
	}

	public static byte[] toByteArray(byte[] in, int offset, int len) {
		byte[] out = new byte[len];
		System.arraycopy(in, offset, out, 0, len);
		return out;
	}

	private static boolean matchAt(byte[] in, byte[] pattern, int pos) {
		for (int j = 0; j < pattern.length; j++) {
			if (in[pos + j] != pattern[j]) {
				return false;
			}
		}
		return true;
	}
}
