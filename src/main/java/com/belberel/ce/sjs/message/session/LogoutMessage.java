/*
 * Represents the logout message, with a session status code and a text of up to 200 bytes.
 * toByteBuffer copies the raw msgBody after the header, whereas toByteBufferOut encodes the two
 * fields. The two checksum methods sum the output of each encoder.
 */
package com.belberel.ce.sjs.message.session;

import com.sseinfo.lddsidc.utils.ByteUtils;
import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class LogoutMessage extends AbstractMsg 
{

	public LogoutMessage() 
	{
		msgHeader.setMsgType(LOGOUT);
		// 204 is 4 bytes of session status plus the 200-byte text field.
		msgHeader.setBodyLength(204);
	}
	
	//     fbk   4    SessionStatus 离开原因代码
	private int sessionStatus;
	//      fbvc 200   Text 附加信息
	private String text = "";

	public int getSessionStatus() {
		return sessionStatus;
	}

	public void setSessionStatus(int sessionStatus) {
		this.sessionStatus = sessionStatus;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	
	/*
	 * 生成登出报文的校验码
	 */
	@Override
	public int generateCheckSum() {		
		ByteBuffer buf = null;
		buf = this.toByteBuffer();
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		int cks = 0;
		// Unsigned bytes are summed except the final four, then reduced mod 256; a buffer of four
		// bytes or fewer gives 0.
		for (int i = 0; i < bytes.length-4; i++) {
			cks += 0xff & bytes[i];
		}
		return cks%256;
	}

	/**
	 * 生成登出报文的校验码
	 * @return 校验码
	 */
	public int generateCheckSumOut() {		
		ByteBuffer buf = null;
		buf = this.toByteBufferOut();
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		int cks = 0;
		for (int i = 0; i < bytes.length-4; i++) {
			cks += 0xff & bytes[i];
		}
		return cks%256;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toString()
	 */
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("MessageBody:");
		strBuf.append("SessionStatus=").append(sessionStatus).append(",");
		strBuf.append("Text=").append(text).append(".");
		
		return String.format(super.toString(), strBuf.toString());
	}

	/* (non-Javadoc)
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toByteBuffer()
	 */
	@Override
	public ByteBuffer toByteBuffer() {
		ByteBuffer buf = super.toByteBuffer();
		buf.put(msgBody);
		buf.rewind();
		return buf;
	}
	
	/**
	 * 编码输出
	 * @return 编码后的报文
	 */
	public ByteBuffer toByteBufferOut() {
		ByteBuffer buf = super.toByteBuffer();
		// No explicit positioning is used here: the int goes wherever super.toByteBuffer() left
		// the position, and the text follows directly after it.
		buf.putInt(sessionStatus);
		ByteUtils.putString(buf, text, 200);
		buf.rewind();
		
		return buf;
	}
}
