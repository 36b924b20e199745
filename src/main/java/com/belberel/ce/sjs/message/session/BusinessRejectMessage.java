/*
 * Holds a business-level reject: the sequence number and message type it refers to, a reference
 * ID, a reason code and a text. The constructor stamps the message type into the inherited header.
 * toString renders the typed fields for logging, and toByteBuffer emits the header followed by the
 * raw msgBody bytes.
 */
package com.belberel.ce.sjs.message.session;

import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class BusinessRejectMessage extends AbstractMsg {

	public BusinessRejectMessage() {
		msgHeader.setMsgType(BUSINESSREJECT);
	}
	
	private long refSeqNum;  
	private int	refMsgType;
	private String businessRejectRefID; 
	private short 	businessRejectReason;
	private String 	businessRejectText;
	

	public long getRefSeqNum() {
		return refSeqNum;
	}

	public void setRefSeqNum(long refSeqNum) {
		this.refSeqNum = refSeqNum;
	}

	public int getRefMsgType() {
		return refMsgType;
	}

	public void setRefMsgType(int refMsgType) {
		this.refMsgType = refMsgType;
	}

	public String getBusinessRejectRefID() {
		return businessRejectRefID;
	}

	public void setBusinessRejectRefID(String businessRejectRefID) {
		this.businessRejectRefID = businessRejectRefID;
	}

	public short getBusinessRejectReason() {
		return businessRejectReason;
	}

	public void setBusinessRejectReason(short businessRejectReason) {
		this.businessRejectReason = businessRejectReason;
	}

	public String getBusinessRejectText() {
		return businessRejectText;
	}

	public void setBusinessRejectText(String businessRejectText) {
		this.businessRejectText = businessRejectText;
	}

	/* (non-Javadoc)
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toString()
	 */
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("MessageBody:");
		strBuf.append("RefSeqNum=").append(refSeqNum).append(",");
		strBuf.append("RefMsgType=").append(refMsgType).append(",");
		strBuf.append("BusinessRejectRefID=").append(businessRejectRefID).append(",");
		strBuf.append("BusinessRejectReason=").append(businessRejectReason).append(",");
		strBuf.append("BusinessRejectText=").append(businessRejectText).append(".");

		// super.toString() is used as the format pattern, so the body text built above is
		// substituted into the parent's description of the header.
		return String.format(super.toString(), strBuf.toString());
	}

	/* (non-Javadoc)
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toByteBuffer()
	 */
	@Override
	public ByteBuffer toByteBuffer() {
		// The typed fields are not encoded here; the body comes verbatim from the inherited
		// msgBody.
		ByteBuffer buf = super.toByteBuffer();
		buf.put(msgBody);
		// rewind moves the position back to 0 without changing the limit, so the caller can read
		// the whole message from its first byte.
		buf.rewind();
		return buf;
	}

}
