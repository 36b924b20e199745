package com.belberel.ce.mktdt.util;

import org.openfast.ByteUtil;

/**
 * Turns the bit strings that templates use for separators, such as "00000001", into text.
 */
public class StrBinaryTurn {

	/**
	 * Each group of 8 bits gives one character: "0000110100001010" gives "\r\n".
	 */
	public static String BinstrToStr(String binStr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 8 <= binStr.length(); i += 8) {
			sb.append(BinstrToChar(binStr.substring(i, i + 8)));
		}
		return sb.toString();
	}

	public static char BinstrToChar(String binStr) {
		return (char) Integer.parseInt(binStr, 2);
	}

	/**
	 * Space-separated groups of bits, one byte each.
	 */
	public static byte[] convertBitStringToFastByteArray(String bitString) {
		return ByteUtil.convertBitStringToFastByteArray(bitString);
	}
}
