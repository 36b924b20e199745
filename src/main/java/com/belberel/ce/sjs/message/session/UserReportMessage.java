/*
 * Carries a user report made of an origin time, a version code and a user count. The constructor
 * fixes the body length at 26, which is 8 + 16 + 2. toByteBuffer encodes the fields at those
 * offsets after the 8-byte header.
 */
package com.belberel.ce.sjs.message.session;

import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class UserReportMessage extends AbstractMsg {
	
	public UserReportMessage() {
		msgHeader.setMsgType(USERREPORT);
		msgHeader.setBodyLength(26);
	}
	
	// OrigTime 最后处理时间(即行情实际发出时间)
	private long origTime; 
	// VersionCode 版本号
	private String versionCode;	
	// UserNum 用户数量
	private short userNum;

	public long getOrigTime() {
		return origTime;
	}

	public void setOrigTime(long origTime) {
		this.origTime = origTime;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}
	
	public short getUserNum() {
		return userNum;
	}

	public void setUserNum(short userNum) {
		this.userNum = userNum;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toString()
	 */
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("MessageBody:");
		strBuf.append("OrigTime=").append(origTime).append(",");
		strBuf.append("VersionCode=").append(versionCode).append(",");
		strBuf.append("UserNum=").append(userNum).append(".");

		return String.format(super.toString(), strBuf.toString());
	}
	
	@Override
	public ByteBuffer toByteBuffer() {
		ByteBuffer buf = super.toByteBuffer();
		int pos = 8;
		
		// The long is written without a seek, so super.toByteBuffer() is expected to leave the
		// position at 8, the first body byte.
		buf.putLong(origTime);
		pos += 8;
		
		// VersionCode occupies a fixed 16-byte field
		buf.put(getVersionCode().getBytes());
		pos += 16;
		// Seeking to offset 24 skips the unused bytes of a shorter version code, so userNum always
		// lands at bytes 24 and 25.
		buf.position(pos);
		
		buf.putShort(userNum);
		buf.rewind();
		
		return buf;	
	}
	
	
}
