/*
 * Static helpers for decoding binary market-data messages: they copy fixed-length byte runs from
 * arrays or buffers, read the four-byte type code at the start of a message, compute a modulo-256
 * checksum, join byte arrays and format bit fields. No state is kept, so calls need no order.
 */
package com.belberel.ce.mktdt.util;

import java.nio.ByteBuffer;


public class BinaryMsgUtil {
    
	public static final String M201 = "M201";
	public static final String M102 = "M102";
	public static final String M101 = "M101";
	public static final String W = "W";
	public static final String h = "h";
    final static String DEFAULTENCODING = "GBK";
    final static int TYPE_LENGTH = 4;
    final static int HEAD_LENGTH = 24;
    
    public static String MD001 = "MD001";
    public static String MD002 = "MD002";
    public static String MD003 = "MD003";
    public static String MD004 = "MD004";
    public static String MD301 = "MD301";
    public static String MD101 = "MD101";
    public static String MD102 = "MD102";
    final static int MULTIPLE = 10;
    
    /**
     * Decodes the first TYPE_LENGTH bytes with the platform default charset, so the array must
     * hold at least four bytes.
     */
    public static String getMesssageType(byte[] binData) {
        byte[] type = getMesssage(binData, TYPE_LENGTH, 0);
        return new String(type);
    }

    public static byte[] getMesssage(byte[] binData, int msgLen, int offset) {
        byte[] msg = new byte[msgLen];
        // Throws IndexOutOfBoundsException when offset plus msgLen passes the array end.
        System.arraycopy(binData, offset, msg, 0, msgLen);
        return msg;
    }
    
    public static String getMesssageType(ByteBuffer byteData) {
		byte[] type = getMessage(byteData, TYPE_LENGTH, 0);
		return new String(type);
	}
    
    /**
     * Reads at an absolute offset and puts the position back afterwards, wherever it was. offset +
     * msgLen must not exceed the limit.
     */
    public static byte[] getMessage(ByteBuffer bufData, int msgLen,int offset) {
        int position = bufData.position();

        bufData.position(offset);
        byte[] msg = new byte[msgLen];
        bufData.get(msg, 0, msgLen);
        
        bufData.position(position);
        
        return msg;
    }

    public static int generateCheckSum(byte[] binMsg, int start, int length) {
        int cks = 0;
        for (int i = start; i < start + length; i++) {
            // Masking with 0xFF adds each byte as 0..255 rather than a signed value; bytes 0xFF
            // and 0x02 sum to 257, giving 1.
            cks = cks + (0xFF & (int) binMsg[i]);
        }
        return (cks % 256);
    }

	public static int generateCheckSum(ByteBuffer binMsg, int start, int len) {

		// Indexes the backing array directly, so the buffer's position and limit play no part.
		byte[] bytes = binMsg.array();
		int cks = 0;
		for (int i = start; i < start + len; i++) {
			cks = cks + (0xFF & (int) bytes[i]);
		}

		return (cks % 256);
	}

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = new byte[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    public static String toBinary(int num, int digits) {
        // Setting bit digits keeps leading zeros until substring drops that marker: num 5, digits
        // 4 gives 10101, then 0101. The result is digits long only when num is below 2^digits.
        int value = (1 << digits) | num;
        String bs = Integer.toBinaryString(value);
        return bs.substring(1);
    }

    public static void skipBytes(ByteBuffer bufData, int n) {
        // Moves relative to the current position; going past the limit throws
        // IllegalArgumentException.
        bufData.position(bufData.position() + n);
    }
}
