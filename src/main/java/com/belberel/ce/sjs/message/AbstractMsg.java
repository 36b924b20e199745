/*
 * Models a message as a header (type and body length), an optional body buffer and a tailer that
 * holds a checksum. The numeric constants are the message type codes. toByteBuffer() lays out an
 * 8-byte header, leaves room for the body, and writes a 4-byte checksum after it. The checksum is
 * the sum of unsigned bytes modulo 256.
 */
package com.belberel.ce.sjs.message;

import java.nio.ByteBuffer;

/**
 * 
 * 行情报文抽象类
 *
 */
public  class AbstractMsg {
	
	public static final int LOGON = 1;
	public static final int LOGOUT = 2;
	public static final int HEARTBEAT = 3;
	public static final int CHANNELHEARTBT = 390095;
	public static final int REBUILD = 390094;
	public static final int USERREPORT = 390093;
	public static final int MDCHANNELSTATISTIC = 390090;
	public static final int BUSINESSREJECT = 8;
	public static final int FINANCIALSTATUS = 390013;
	public static final int NEWS = 390012;
	public static final int AUCTIONMD = 300111;
	public static final int ENDTRPRICING = 300611;
	public static final int INDEXMD = 309011;
	public static final int STATISTICALINDICATORSMD = 309111;
	
	public static final String DEFAULTENCODING = "UTF-8";
	
	protected MessageHeader msgHeader;
	protected MessageTailer msgTailer;
	
	public AbstractMsg() {
		msgHeader = new MessageHeader();
		msgTailer = new MessageTailer();
	}
	
	protected ByteBuffer msgBody = null;

	public MessageHeader getMsgHeader() {
		return msgHeader;
	}

	public void setMsgHeader(MessageHeader msgHeader) {
		this.msgHeader = msgHeader;
	}

	public MessageTailer getMsgTailer() {
		return msgTailer;
	}

	public void setMsgTailer(MessageTailer msgTailer) {
		this.msgTailer = msgTailer;
	}
	
	public ByteBuffer getMsgBody() {
		return msgBody;
	}

	public void setMsgBody(ByteBuffer msgBody) {
		this.msgBody = msgBody;
	}

	/**
	 * This base version accepts every sequence number.
	 */
	public boolean checkSeqNum(long applLastSeqNum) {
		return true;
	}

	/**
	 * Sums from index 0 of the backing array, whatever the buffer's position, and stops at bufLen
	 * or the array end; for example bytes 0xFF and 0x02 give 257, so the result is 1.
	 */
	public int generateCheckSum(ByteBuffer buf, int bufLen) {
		byte[] bytes = buf.array();
		int cks = 0;
		for (int i = 0; i < bufLen && i < bytes.length; i++) {
			cks = cks + (0xFF & bytes[i]);
		}
		
		return cks % 256;
	}
	
	/**
	 * Serializes the message first, so the result covers the header and body area of
	 * toByteBuffer() and leaves out its final 4 bytes.
	 */
	public int generateCheckSum() {
		ByteBuffer buf = null;
		buf = this.toByteBuffer();
		byte[] bytes = buf.array();
		
		// the trailing 4 bytes hold the checksum itself
		int cks = 0;
		for (int i = 0; i < (bytes.length - 4); i++) {
			cks = cks + (0xFF & bytes[i]);
		}
		
		return cks % 256;
	}
	
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer("Message:");
		strBuf.append(msgHeader);
		strBuf.append("%s").append(".");
		strBuf.append(msgTailer);
		
		return strBuf.toString();
	}
	
	public ByteBuffer toByteBuffer() {
		// The extra 12 bytes are the 8-byte header plus the 4-byte checksum; for example a body
		// length of 20 gives 32 bytes, with the checksum in bytes 28 to 31.
		ByteBuffer buf = ByteBuffer.allocate(msgHeader.getBodyLength() + 12);
		if (msgBody != null) {
			msgBody.position(0);
		}
		buf.put(msgHeader.toByteBuffer());
		// This absolute put does not move the position, which stays just after the header.
		buf.putInt(msgHeader.getBodyLength() + 8, msgTailer.getCheckSum());
		
		return buf;
	}

}
