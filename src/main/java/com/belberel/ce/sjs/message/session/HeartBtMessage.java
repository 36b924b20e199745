/*
 * Builds an empty-bodied heartbeat. The constructor sets the body length to 0, so toByteBuffer
 * emits only the header unless a body length is set later.
 */
package com.belberel.ce.sjs.message.session;

import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class HeartBtMessage extends AbstractMsg 
{
	public HeartBtMessage() {
		msgHeader.setMsgType(HEARTBEAT);
		msgHeader.setBodyLength(0);
	}
	
	/* (non-Javadoc)
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toString()
	 */
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("MessageBody:").append(".");
		return String.format(super.toString(), strBuf.toString());
	}

	/* (non-Javadoc)
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toByteBuffer()
	 */
	@Override
	public ByteBuffer toByteBuffer() {
		ByteBuffer buf = super.toByteBuffer();
		// msgBody is copied only when the header announces a positive length, which keeps the
		// zero-length heartbeat to header bytes alone.
		if (msgHeader.getBodyLength() > 0) {
			buf.put(msgBody);
		} 
		buf.rewind();
		return buf;
	}

}
