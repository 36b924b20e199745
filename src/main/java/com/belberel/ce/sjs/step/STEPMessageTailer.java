/*
 * Holds the checksum field (tag 10) that closes a STEP message; toString renders 10=value followed
 * by SOH, printing null until setCheckSum is called, and toByteBuffer encodes that with the
 * platform default charset into a rewound buffer.
 */
package com.belberel.ce.sjs.step;

import java.nio.ByteBuffer;

public class STEPMessageTailer {
	//10:
	private String checkSum;

	/**
	 * @return the checkSum
	 */
	public String getCheckSum() {
		return checkSum;
	}

	/**
	 * @param checkSum
	 *            the checkSum to set
	 */
	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}
	
	@Override
	public String toString() {
		StringBuffer strmsg =new StringBuffer();
		
		//10:
		strmsg.append("10=").append(getCheckSum()).append(AbstractSTEPMsg.STEP_SPLITE);
		
		return strmsg.toString();
	}
	
	public ByteBuffer toByteBuffer() {
		byte[] bytes = toString().getBytes();

	    ByteBuffer byteBuf = ByteBuffer.allocate(bytes.length);
	    byteBuf.put(bytes);
	    byteBuf.rewind();
	    
	    return byteBuf;
	}
}
