/*
 * Carries a per-channel heartbeat: the channel number, the last sequence number sent on it and an
 * end-of-channel flag. The fields are filled through setters and are read only by toString.
 * toByteBuffer writes the header and then the raw msgBody bytes, rewound for reading.
 */
package com.belberel.ce.sjs.message.session;

import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class ChannelHeartBtMessage extends AbstractMsg {
	public ChannelHeartBtMessage() {
		msgHeader.setMsgType(CHANNELHEARTBT);
	}

	/**
	 * 接收到的相关个性字段
	 */
	// 频道的编号
	private short channelNo;
	// 该频道下已发送逐笔委托/成交最新消息序号
	private long applLastSeqNum;
	// 如果该报文 EndofChannel=’1’,标识这是频道流中最后的消息
	// 0 不是流最后的消息(默认值)
	// 1 是流最后的消息
	private short endofChannel;
	
	public short getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(short channelNo) {
		this.channelNo = channelNo;
	}

	public long getApplLastSeqNum() {
		return applLastSeqNum;
	}

	public void setApplLastSeqNum(long applLastSeqNum) {
		this.applLastSeqNum = applLastSeqNum;
	}

	public short getEndofChannel() {
		return endofChannel;
	}

	public void setEndofChannel(short endofChannel) {
		this.endofChannel = endofChannel;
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
		strBuf.append("ChannelNo=").append(channelNo).append(",");
		strBuf.append("ApplLastSeqNum=").append(applLastSeqNum).append(",");
		strBuf.append("EndOfChannel=").append(endofChannel).append(".");

		// The parent's toString() result serves as the format string, with this body text as its
		// argument.
		return String.format(super.toString(), strBuf.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belberel.ce.sjs.message.AbstractMsg#toByteBuffer()
	 */
	@Override
	public ByteBuffer toByteBuffer() {
		ByteBuffer buf = super.toByteBuffer();
		buf.put(msgBody);
		// Rewinding leaves the position at 0, so the buffer is read from its first header byte.
		buf.rewind();
		return buf;
	}

}
