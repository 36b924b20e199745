package com.belberel.ce.mktdt.params;

/**
 * 处理Market消息过程中记录的部分参数
 * 记录数值属性,指定消息丢失数量和丢失比例
 */
public interface StatisticsProtocolNames {

	/**
	 * 接收到的消息的总数
	 */
	static final String RECV_MESSAGE_AMOUNT = "recv.message.amount";

	/**
	 * 接收消息的最新的MSN号码
	 */
	static final String RECV_MESSAGE_NUMBER = "recv.message.number";

	/**
	 * 通道开启收到的第一条消息的MSN
	 */
	static final String INIT_MESSAGE_NUMBER = "init_message_number";
	
	/**
	 * 丢失的消息数量
	 * 
	 */
	static final String LOST_MESSAGE_AMOUNT = "lost.message.amount";

	/**
	 * 丢失的消息比例
	 */
	static final String LOST_MESSAGE_RATIO = "lost.message.ratio";
}
