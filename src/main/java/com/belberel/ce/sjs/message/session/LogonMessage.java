/*
 * Represents the logon message, with defaults for the sender and target IDs, a heartbeat interval
 * of 5 and a version string. toByteBuffer copies the raw msgBody after the header, while
 * toByteBufferOut encodes the fields at fixed offsets. Each encoder has a matching checksum method
 * that sums the bytes it produces.
 */
package com.belberel.ce.sjs.message.session;

import com.sseinfo.lddsidc.utils.ByteUtils;
import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class LogonMessage extends AbstractMsg 
{
	public LogonMessage() 
	{
		msgHeader.setMsgType(LOGON);
		// 92 is the fixed body size: 20 + 20 + 4 + 16 + 32 for the five fields that
		// toByteBufferOut writes.
		msgHeader.setBodyLength(92);
	}
	
	/*
	 * 接收的相关个性字段
	 */
	// 20 SenderCompID 消息发送者ID
	private String senderCompID = "BelbeRel";
	// 20 TargetCompID 消息接收者ID
	private String targetCompID = "MDGW";
	// fbk 4  心跳间隔
	private int heartBtInt = 5;
	// fbc 16 验证字段
	private String passwd = "";
	// fbk 32 数据版本号
	private String defaultApplVerID = "1.00";

	public String getSenderCompID() {
		return senderCompID;
	}

	public void setSenderCompID(String senderCompID) {
		this.senderCompID = senderCompID;
	}

	public String getTargetCompID() {
		return targetCompID;
	}

	public void setTargetCompID(String targetCompID) {
		this.targetCompID = targetCompID;
	}

	public int getHeartBtInt() {
		return heartBtInt;
	}

	public void setHeartBtInt(int heartBtInt) {
		this.heartBtInt = heartBtInt;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getDefaultApplVerID() {
		return defaultApplVerID;
	}

	public void setDefaultApplVerID(String defaultApplVerID) {
		this.defaultApplVerID = defaultApplVerID;
	}

	/**
	 * 生成登录报文的校验码
	 * @return 校验码
	 */
	@Override
	public int generateCheckSum() {		
		ByteBuffer buf = null;
		buf = this.toByteBuffer();
				
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		
		int cks = 0;
		// Every byte except the last four is added as an unsigned value through the 0xff mask, and
		// the total is reduced mod 256. For example, bytes 0xFF and 0x02 give 257, so the result
		// is 1. A buffer of four bytes or fewer yields 0.
		for (int i = 0; i < bytes.length-4 ; i++) {
			cks += 0xff & bytes[i];
		}
		return cks%256;
	}
	
	/**
	 * 生成登录报文的校验码
	 * @return 校验码
	 */
	public int generateCheckSumOut() {		
		ByteBuffer buf = null;
		buf = this.toByteBufferOut();
		
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		
		int cks = 0;
		for (int i = 0; i < bytes.length-4 ; i++) {
			cks += 0xff & bytes[i];
		}
		return cks%256;
	}

	/* (non-Javadoc)
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toString()
	 */
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("MessageBody:");
		strBuf.append("SendCompID=").append(senderCompID).append(",");
		strBuf.append("TargetCompID=").append(targetCompID).append(",");
		strBuf.append("HeartBtInt=").append(heartBtInt).append(",");
		strBuf.append("Password=").append("******").append(",");
		strBuf.append("DefaultApplVerID=").append(defaultApplVerID).append(".");
			
		return String.format(super.toString(), strBuf.toString());
	}

	/* (non-Javadoc)
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toByteBuffer()
	 */
	@Override
	public ByteBuffer toByteBuffer() 
	{
		ByteBuffer buf = super.toByteBuffer();
		buf.put(msgBody);
		buf.rewind();
		return buf;
	}
	
	/**
	 * 编码输出
	 * @return 编码后的报文
	 */
	public ByteBuffer toByteBufferOut() 
	{
		ByteBuffer buf = super.toByteBuffer();
		// Offsets start at 8, and the first string is written without repositioning, so the header
		// is taken to fill the first 8 bytes.
		int pos = 8;
		ByteUtils.putString(buf, senderCompID, 20);
		pos += 20;
		
		// Each string field is followed by an explicit seek to pos, so the next field starts at
		// its fixed offset however far putString advanced.
		buf.position(pos);
		ByteUtils.putString(buf, targetCompID, 20);
		pos += 20;
		
		buf.position(pos);
		buf.putInt(heartBtInt);
		pos += 4;
		
		
		// No seek precedes the password, because putInt has already left the position at 52, its
		// fixed offset.
		ByteUtils.putString(buf, passwd, 16);
		pos += 16;
		buf.position(pos);
		
		ByteUtils.putString(buf, defaultApplVerID, 32);
		// pos ends at 100, which is the 8 header bytes plus the 92-byte body.
		pos += 32;
		buf.rewind();
		
		return buf;
	}
}
