/*
 * Represents a resend request whose body depends on ResendType: 1 asks for a range of sequence
 * numbers and 2 for a news item. Both toString and toByteBuffer branch on that type. The encoder
 * sets the header body length to match before the header is written.
 */
package com.belberel.ce.sjs.message.session;

import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class RebuildMessage extends AbstractMsg 
{
	public RebuildMessage() {
		msgHeader.setMsgType(REBUILD);
	}

	

	/*
	 * 修复请求的相关个性字段
	 */
	// UC  1  ResendType 消息数据类型:
	//      1 按消息编号范围补发
	//      2 新闻消息
	private short resendType;
	// B  2  ChannelNo 频道的编号
	private short channelNo;
	// 9S  8  ApplBegSeqNum 开始消息编号
	private long applBegSeqNum;
	// 9S 8  ApplEndSeqNum 终止消息编号
	private long applEndSeqNum;
	// NewsID 新闻编号
	private String newsID;
	// UC  1  ResendStatus 消息数据请求状态
	private short resendStatus;
	//    fbvc   200   RejectText 拒绝请求的原因
	private String rejectText;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toString()
	 */
	@Override
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("MessageBody:");
		strBuf.append("ResendType=").append(resendType).append(",");
		strBuf.append("ChannelNo=").append(channelNo).append(",");
		if(resendType==1){
			strBuf.append("ApplBegSeqNum=").append(applBegSeqNum).append(",");
			strBuf.append("ApplEndSeqNum=").append(applEndSeqNum).append(",");
		}else if(resendType==2){
			strBuf.append("NewsID=").append(newsID).append(",");
		}
		strBuf.append("ResendStatus=").append(resendStatus).append(",");
		strBuf.append("RejectText=").append(rejectText).append(".");

		return String.format(super.toString(), strBuf.toString());
	}
	
	@Override
	public ByteBuffer toByteBuffer() {
		
		// Type 1 takes 1 byte of type, 2 bytes of channel and 16 bytes for two longs, giving 19.
		// Type 2 takes 1 + 2 + 8 = 11, which leaves 8 bytes for the news ID. Any other type leaves
		// the existing body length untouched.
		if(resendType==1){
			msgHeader.setBodyLength(19);
		}else if(resendType==2){
			msgHeader.setBodyLength(11);
		}
		ByteBuffer buf = super.toByteBuffer();
		// ResendType is one byte, so only the low 8 bits of the short are written.
		buf.put((byte)resendType);
		buf.putShort(channelNo);
		if(resendType==1){
			buf.putLong(applBegSeqNum);
			buf.putLong(applEndSeqNum);
		}else if(resendType==2){
			buf.put(newsID.getBytes());
		}
		buf.rewind();
		return buf;	
	}
}
