/*
 * Represents one STEP market-data message: the channel number it arrived on, plus the FAST
 * messages decoded from it, since one message may carry several. Callers append the decoded
 * messages one at a time through addDecodedMsg.
 */
package com.belberel.ce.sjs.step;

import java.util.ArrayList;
import java.util.List;

import org.openfast.Message;

public class MarketDataSTEPMsg extends AbstractSTEPMsg
{
	public static final String CHANNELHEARTBT      		= "UA001"; // STEP 通道心跳消息
	public static final String REBUILD      			= "UA002"; // 通道重建消息
	public static final String USERREPORT      			= "UA003"; // 通道中客户端上报信息
	public static final String MDCHANNELSTATISTIC      	= "UA004"; // 数据通道统计信息
	public static final String BUSSINESSREJECT      	= "j";     // 业务拒绝消息
	public static final String MARKETSTATUS      		= "h";     // 交易状态消息
	public static final String FINANCIALSTATUS      	= "f";     // 证券状态消息
	public static final String NEWS      				= "B";     // 新闻消息
	public static final String MARKET      				= "W";     // 行情消息
	public static final String ORDERS      				= "UA201"; // 逐笔委托
	public static final String TRADES      				= "UA202"; // 逐笔成交
	   
	protected int channelNo;
	
	
	// 有可能存在多个FAST报文
	protected List<Message> decodedMsgList = null; 
	
	
	/**
	 * @return channelNo
	 */
	public int getChannelNo() {
		return channelNo;
	}
	/**
	 * @param channelNo 要设置的 channelNo
	 */
	public void setChannelNo(int channelNo) {
		this.channelNo = channelNo;
	}
	
	public void addDecodedMsg(Message msg)
	{
		// The list is created on first add, so decodedMsgList stays null until a message is added;
		// readers must check for null.
		if (this.decodedMsgList == null)
		{
			decodedMsgList = new ArrayList<>();
		}
		// Messages keep insertion order; duplicates and nulls are not filtered.
		decodedMsgList.add(msg);
	}
	

}
