/*
 * Holds the standard header fields of a STEP message and renders them as tag=value pairs, each
 * ended by the SOH separator from AbstractSTEPMsg. toString gives the full header in the order 8,
 * 9, 35, 49, 56, 34, 52, 347. getHeaderBody gives the same fields from 35 onward, which is the
 * part the base class counts toward body length, and caches that text in headerBody. toByteBuffer
 * encodes toString into a buffer rewound for reading.
 */
package com.belberel.ce.sjs.step;

import java.nio.ByteBuffer;

public class STEPMessageHeader {
	//8:
	private String beginString="";
	//9:
	private int bodyLength;
	//35:
	private String msgType;
	//49:
	private String senderCompID="";
	//56:
	private String targerCompID="";
	//34:
	private int msgSeqNum;
	//52:
	private String sendingTime;
	//347:
	private String messageEncoding="GBK";
	
	/**
	 * Holds the last string built by getHeaderBody; setHeaderBody can overwrite it, but the next
	 * getHeaderBody call rebuilds and replaces it.
	 */
	private String headerBody;
	
	/**
	 * @return the beginString
	 */
	public String getBeginString() {
		return beginString;
	}

	/**
	 * @param beginString
	 *            the beginString to set
	 */
	public void setBeginString(String beginString) {
		this.beginString = beginString;
	}

	/**
	 * @return the bodyLength
	 */
	public int getBodyLength() {
		return bodyLength;
	}

	/**
	 * @param bodyLength
	 *            the bodyLength to set
	 */
	public void setBodyLength(int bodyLength) {
		this.bodyLength = bodyLength;
	}

	/**
	 * @return the msgType
	 */
	public String getMsgType() {
		return msgType;
	}

	/**
	 * @param msgType
	 *            the msgType to set
	 */
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	/**
	 * @return the senderCompID
	 */
	public String getSenderCompID() {
		return senderCompID;
	}

	/**
	 * @param senderCompID
	 *            the senderCompID to set
	 */
	public void setSenderCompID(String senderCompID) {
		this.senderCompID = senderCompID;
	}

	/**
	 * @return the targerCompID
	 */
	public String getTargerCompID() {
		return targerCompID;
	}

	/**
	 * @param targerCompID
	 *            the targerCompID to set
	 */
	public void setTargerCompID(String targerCompID) {
		this.targerCompID = targerCompID;
	}

	/**
	 * @return the msgSeqNum
	 */
	public int getMsgSeqNum() {
		return msgSeqNum;
	}

	/**
	 * @param msgSeqNum
	 *            the msgSeqNum to set
	 */
	public void setMsgSeqNum(int msgSeqNum) {
		this.msgSeqNum = msgSeqNum;
	}

	/**
	 * @return the sendingTime
	 */
	public String getSendingTime() {
		return sendingTime;
	}

	/**
	 * @param sendingTime
	 *            the sendingTime to set
	 */
	public void setSendingTime(String sendingTime) {
		this.sendingTime = sendingTime;
	}

	/**
	 * @return the messageEncoding
	 */
	public String getMessageEncoding() {
		return messageEncoding;
	}

	/**
	 * @param messageEncoding
	 *            the messageEncoding to set
	 */
	public void setMessageEncoding(String messageEncoding) {
		this.messageEncoding = messageEncoding;
	}
	
	@Override
	public String toString() {
		// Fields print as stored: an unset msgType or sendingTime appears as null, and bodyLength
		// appears as 0 until setBodyLength is called, e.g. with beginString FIXT.1.1 and type 0
		// the output starts 8=FIXT.1.1<SOH>9=0<SOH>35=0<SOH>.
		StringBuffer strmsg =new StringBuffer();
		
		//8:
		strmsg.append("8=").append(getBeginString()).append(AbstractSTEPMsg.STEP_SPLITE);
		//9:
		strmsg.append("9=").append(getBodyLength()).append(AbstractSTEPMsg.STEP_SPLITE);
		//35:
		strmsg.append("35=").append(getMsgType()).append(AbstractSTEPMsg.STEP_SPLITE);
		//49:
		strmsg.append("49=").append(getSenderCompID()).append(AbstractSTEPMsg.STEP_SPLITE);
		//56:
		strmsg.append("56=").append(getTargerCompID()).append(AbstractSTEPMsg.STEP_SPLITE);
		//34:
		strmsg.append("34=").append(getMsgSeqNum()).append(AbstractSTEPMsg.STEP_SPLITE);
		//52:
		strmsg.append("52=").append(getSendingTime()).append(AbstractSTEPMsg.STEP_SPLITE);
		//347:
		strmsg.append("347=").append(getMessageEncoding()).append(AbstractSTEPMsg.STEP_SPLITE);
		
		return strmsg.toString();
	}
	
	public ByteBuffer toByteBuffer() {
		// getBytes() uses the platform default charset, whereas AbstractSTEPMsg.toByteBuffer
		// encodes with GBK, so the two give different bytes for non-ASCII field values.
		byte[] bytes = toString().getBytes();

	    ByteBuffer byteBuf = ByteBuffer.allocate(bytes.length);
	    byteBuf.put(bytes);
	    // rewind moves the position back to 0 after put so the whole buffer can be read; the limit
	    // stays at capacity, which equals the byte count.
	    byteBuf.rewind();
	    
	    return byteBuf;
	}
	
	/**
	 * Leaves out tags 8 and 9 because body length counts the bytes after the 9= field up to the
	 * checksum field; AbstractSTEPMsg.computeBodyLen appends the message body to this string and
	 * measures it in GBK.
	 */
	public String getHeaderBody() {
		StringBuffer strBody =new StringBuffer(50);
		
		//35:
		strBody.append("35=").append(getMsgType()).append(AbstractSTEPMsg.STEP_SPLITE);
		//49:
		strBody.append("49=").append(getSenderCompID()).append(AbstractSTEPMsg.STEP_SPLITE);
		//56:
		strBody.append("56=").append(getTargerCompID()).append(AbstractSTEPMsg.STEP_SPLITE);
		//34:
		strBody.append("34=").append(getMsgSeqNum()).append(AbstractSTEPMsg.STEP_SPLITE);
		//52:
		strBody.append("52=").append(getSendingTime()).append(AbstractSTEPMsg.STEP_SPLITE);
		//347:
		strBody.append("347=").append(getMessageEncoding()).append(AbstractSTEPMsg.STEP_SPLITE);
		// Stores the result as a side effect, so headerBody always reflects the latest build.
		this.setHeaderBody(strBody.toString());
		
		return this.headerBody;
	}

	public void setHeaderBody(String headerBody) {
		this.headerBody = headerBody;
	}
}
