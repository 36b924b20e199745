package com.belberel.ce.sjs.step;

import com.belberel.ce.app.HandleDate;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class AbstractSTEPMsg {
	public  static final char STEP_SPLITE ='\u0001';
	public static final String STEP_REPEAT = "Repeat";
	public static final String STEP_BEGINGSTRING = "FIXT.1.1";
	public static final String STEP_SENDERCOMPID = "BelbeRel";
	public static final String STEP_TARGETCOMPID = "MDGW";
	public static final String STEP_MSGSEQNUM = "0";
	public static final String STEP_MESSAGEENCODING = "GBK";
	public static final String STEP_DEFAULTENCODING = "ISO-8859-1";
	public static final String STEP_UTC_DATEONLY = "YYYYMMDD";
	public static final String STEP_UTC_TIMEONLY = "HH:mm:ss";
	public static final String STEP_UTC_TIMEMILLIS = "HH:mm:ss.SSS";
	public static final byte SOH = 1;
	public static final String SOH_EXPLICIT = "<SOH>";
	private int		nxtIn=0;					// 某连接期望接收的下一条连接序列号
	private int		nxtOut = 0;					// 连接序列号
	protected String bodyContent;
	protected String allBodyContent;
	protected STEPMessageHeader header = new STEPMessageHeader();
	protected STEPMessageTailer tailer = new STEPMessageTailer();
	
	public AbstractSTEPMsg() {
		header.setBeginString(STEP_BEGINGSTRING);		
		header.setMessageEncoding(STEP_MESSAGEENCODING);
		header.setMsgSeqNum(++nxtOut);
		header.setSendingTime(HandleDate.formatDateMills());

		header.setSenderCompID(STEP_SENDERCOMPID);
		header.setTargerCompID(STEP_TARGETCOMPID);
	}
	
	public int getNxtIn() {
		return nxtIn;
	}

	public void setNxtIn(int nxtIn) {
		this.nxtIn = nxtIn;
	}

	public int getNxtOut() {
		return nxtOut;
	}

	public void setNxtOut(int nxtOut) {
		this.nxtOut = nxtOut;
	}
	
	/**
	 * @return the header
	 */
	public STEPMessageHeader getMessageHeader() {
		return header;
	}

	/**
	 * @param messageHeader the header to set
	 */
	public void setMessageHeader(STEPMessageHeader messageHeader) {
		this.header = messageHeader;
	}

	/**
	 * @return the tailer
	 */
	public STEPMessageTailer getMessageTailer() {
		return tailer;
	}

	/**
	 * @param messageTailer the tailer to set
	 */
	public void setMessageTailer(STEPMessageTailer messageTailer) {
		this.tailer = messageTailer;
	}

	
	public String checkSum() {
		StringBuffer msg = new StringBuffer(50);
		msg.append(getMessageHeader().toString());
		msg.append(getBodyContent());
		allBodyContent = msg.toString();
		String result = "000";
		int cks = 0, i = 0;
		try {
			byte[] b_body = allBodyContent.getBytes("GBK");
			while (i < b_body.length) {
				cks += b_body[i++] & 0xFF;
			}
			result += String.valueOf(cks % 256);
		} catch (UnsupportedEncodingException e) {
		}
		return result.substring(result.length() - 3);
	}
	
	public int computeBodyLen() {
		StringBuffer msg = new StringBuffer(50);
		msg.append(getMessageHeader().getHeaderBody());
		msg.append(getBodyContent());
		bodyContent = msg.toString();
		try {
			return bodyContent.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			return bodyContent.getBytes().length;
		}
	}

	/**
	 * @return the bodyContent
	 */
	public String getBodyContent() {
		return "";
	}
	
	@Override
	public String toString() {
		StringBuffer strmsg = new StringBuffer();
		strmsg.append(header.toString());
		strmsg.append(tailer.toString());
		
		return strmsg.toString();
	}
	
	public ByteBuffer toByteBuffer() {
		byte[] bytes = null;
		try {
			bytes = toString().getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			
		}

	    ByteBuffer byteBuf = ByteBuffer.allocate(bytes.length);
	    byteBuf.put(bytes);
	    byteBuf.rewind();
	    
	    return byteBuf;
	}

}
