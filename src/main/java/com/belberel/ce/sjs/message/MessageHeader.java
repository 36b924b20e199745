/*
 * Holds a message's type and body length and writes them as an 8-byte buffer of two ints in
 * ByteBuffer's default big-endian order; AbstractMsg copies it in as its header.
 */
package com.belberel.ce.sjs.message;

import java.nio.ByteBuffer;

/**
 * 消息头
 */
public class MessageHeader {
	
	//消息类型
	private int msgType;
	//消息体长度
	private int bodyLength;

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public int getBodyLength() {
		return bodyLength;
	}

	public void setBodyLength(int bodyLength) {
		this.bodyLength = bodyLength;
	}

	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer("MessageHeader:");
		strBuf.append("MsgType=").append(msgType).append(",");
		strBuf.append("BodyLength=").append(bodyLength).append(".");
		return strBuf.toString();
	}

	public ByteBuffer toByteBuffer() {
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.putInt(msgType);
		buf.putInt(bodyLength);
		// Rewinding lets the caller read all 8 bytes from the start, as AbstractMsg's put() does.
		buf.rewind();
		return buf;
	}

}
