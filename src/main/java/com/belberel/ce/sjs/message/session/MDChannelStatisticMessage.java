/*
 * Holds channel statistics: an origin time, a channel number and a repeating group of stream
 * entries stored as three parallel arrays indexed together. The count noMDStreamID sets how many
 * entries toString reads. toByteBuffer emits the header followed by the raw msgBody.
 */
package com.belberel.ce.sjs.message.session;

import com.belberel.ce.sjs.message.AbstractMsg;

import java.nio.ByteBuffer;

public class MDChannelStatisticMessage extends AbstractMsg
{
	public MDChannelStatisticMessage() {
		msgHeader.setMsgType(MDCHANNELSTATISTIC);
	}

	/**
	 * 接收到的相关个性字段
	 */
	// OrigTime 最后处理时间(即行情实际发出时间)
	private long origTime;
	// 频道的编号
	private short channelNo;
	// NoMDStreamID 重复次数
	private int noMDStreamID;
	
	// 产品数据流代码
	private String[] mdStreamID;
	// 产品数据流对应的行情权益编码数量
	private int[] stockNum;
	// 产品数据流的当前交易阶段代码
	private String[] tradingPhaseCode;	
	
	
	public long getOrigTime() {
		return origTime;
	}

	public void setOrigTime(long origTime) {
		this.origTime = origTime;
	}

	public short getChannelNo() {
		return channelNo;
	}

	public void setChannelNo(short channelNo) {
		this.channelNo = channelNo;
	}

	public int getNoMDStreamID() {
		return noMDStreamID;
	}

	public void setNoMDStreamID(int noMDStreamID) {
		this.noMDStreamID = noMDStreamID;
	}

	public String[] getMdStreamID() {
		return mdStreamID;
	}

	public void setMdStreamID(String[] mdStreamID) {
		this.mdStreamID = mdStreamID;
	}

	public int[] getStockNum() {
		return stockNum;
	}

	public void setStockNum(int[] stockNum) {
		this.stockNum = stockNum;
	}

	public String[] getTradingPhaseCode() {
		return tradingPhaseCode;
	}

	public void setTradingPhaseCode(String[] tradingPhaseCode) {
		this.tradingPhaseCode = tradingPhaseCode;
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
		strBuf.append("ChannelNO=").append(channelNo).append(",");
		strBuf.append("NoMDStreamID=").append(noMDStreamID).append(",");
		strBuf.append("[MDStreamID,StockNum,TradingPhaseCode]=[");
		// Each entry prints as {stream,count,phase}, with commas only between entries. Two entries
		// give "[{a,10,p},{b,5,q}]." and a count of 0 gives "[].". A null array with a positive
		// count throws NullPointerException.
		for(int i=0;i<noMDStreamID;i++){
			strBuf.append("{").append(mdStreamID[i]).append(",");
			strBuf.append(stockNum[i]).append(",");
			strBuf.append(tradingPhaseCode[i]).append("}");
			if(i<noMDStreamID-1){
				strBuf.append(",");
			}
		}
		strBuf.append("].");

		// The parent's toString() output acts as the format pattern for this body text.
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
		buf.rewind();
		return buf;
	}
}
