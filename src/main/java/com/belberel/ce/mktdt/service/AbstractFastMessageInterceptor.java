/*
 * Base class for message interceptors that classify the current message by the type code stored in
 * its context. Each predicate reads the type through MarketFixData.getMsgType and compares it,
 * ignoring case, against one fixed code. Subclasses must implement process and can use these
 * predicates there to pick the messages they handle. The class also keeps the error message passed
 * to setLastMessage in a protected field for subclasses.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.MarketFixData;

/**
 * 类AbstractFastMessageInterceptor.java的实现描述：
 * 模板抽象类
 */
public abstract class AbstractFastMessageInterceptor implements
		MessageInterceptor {
	/**
	 * Codes are compared ignoring case, so the "W" and "h" the parser stores in the context match
	 * the lowercase "w" and "h" here.
	 */
	private final String MSGTYPE_0 = "0"; //心跳
	private final String MSGTYPE_1 = "1"; //测试消息
	private final String MSGTYPE_A = "a"; //登陆消息
	private final String MSGTYPE_V = "v"; //数据流请求
	private final String MSGTYPE_5 = "5"; //登出
	private final String MSGTYPE_2 = "2"; //推送恢复
	private final String MSGTYPE_3 = "3"; //消息被拒绝
	private final String MSGTYPE_4 = "4"; //序号复位
	private final String MSGTYPE_W = "w"; //报价行情消息
	private final String MSGTYPE_H = "h"; //交易状态消息
	/**
	 * The channel codes are five characters long, unlike the one-letter session and business codes
	 * above them.
	 */
	private final String MSGTYPE_UA001 = "UA001"; //通道心跳
	private final String MSGTYPE_UA004 = "UA004"; //通道统计
	private final String MSGTYPE_J = "j"; //业务拒绝
	private final String MSGTYPE_F = "f"; //金融状态消息
	private final String MSGTYPE_B = "b"; //新闻消息
	
	/**
	 * Holds whatever reference setLastMessage last received; nothing in this class reads it.
	 */
	protected ErrorMessage lastMsg;
	
	/**
	 * 是否为交易指定的消息类型
	 * @param context
	 * @param msgTypes
	 * @return
	 */
	protected boolean isNeedQutoMsgType(MessageContext context,String msgTypes) {
		// Wrapping the type in pipes limits the check to whole codes: with msgTypes "|W|H|" and
		// type "w", "|W|" is found and the result is true, while type "A" gives "|A|", which
		// "|UA001|" does not contain. The list therefore needs a pipe on both sides of each code,
		// since "W|H" yields false for type "W".
		String msgType = "|"+MarketFixData.getMsgType(context).toUpperCase()+"|";
		return  msgTypes.toUpperCase().contains(msgType);
	}
	

	/**
	 * 是否为行情消息
	 * @param context
	 * @return
	 */
	protected boolean isQutoMsgType(MessageContext context) {
		// The constant is the receiver of equalsIgnoreCase, so a null type from the context gives
		// false instead of an exception.
		return  MSGTYPE_W.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为状态消息
	 * @param context
	 * @return
	 */
	protected boolean isMarketStatesMsgType(MessageContext context) {
		return  MSGTYPE_H.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为FIX心跳消息
	 * @param context
	 * @return
	 */
	protected boolean isHeartMsgType(MessageContext context) {
		return  MSGTYPE_0.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为通道心跳消息
	 * @param context
	 * @return
	 */
	protected boolean isChannelHeartBtMsgType(MessageContext context) {
		return  MSGTYPE_UA001.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 通道统计消息
	 * @param context
	 * @return
	 */
	protected boolean isChannelStatisticMsgType(MessageContext context) {
		return  MSGTYPE_UA004.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为业务拒绝信息消息
	 * @param context
	 * @return
	 */
	protected boolean isBusinessRejectMsgType(MessageContext context) {
		return  MSGTYPE_J.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为金融状态消息
	 * @param context
	 * @return
	 */
	protected boolean isFinancialStatusMsgType(MessageContext context) {
		return  MSGTYPE_F.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为新闻消息
	 * @param context
	 * @return
	 */
	protected boolean isNewsMsgType(MessageContext context) {
		return  MSGTYPE_B.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为测试消息
	 * @param context
	 * @return
	 */
	protected boolean isTestRequestMsgType(MessageContext context) {
		return  MSGTYPE_1.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为登陆消息
	 * @param context
	 * @return
	 */
	protected boolean isLogonMsgType(MessageContext context) {
		return  MSGTYPE_A.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为请求数据消息
	 * @param context
	 * @return
	 */
	protected boolean isDataRequestMsgType(MessageContext context) {
		return  MSGTYPE_V.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为登出消息
	 * @param context
	 * @return
	 */
	protected boolean isLogoutMsgType(MessageContext context) {
		return  MSGTYPE_5.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为数据恢复消息
	 * @param context
	 * @return
	 */
	protected boolean isResendMsgType(MessageContext context) {
		return  MSGTYPE_2.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为消息拒绝消息
	 * @param context
	 * @return
	 */
	protected boolean isRejectMsgType(MessageContext context) {
		return  MSGTYPE_3.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * 是否为序号复位消息
	 * @param context
	 * @return
	 */
	protected boolean isSeqResetMsgType(MessageContext context) {
		return  MSGTYPE_4.equalsIgnoreCase(MarketFixData.getMsgType(context));
	}
	
	/**
	 * Only stores the reference; it has no effect on the type predicates or on process.
	 */
	@Override
	public void setLastMessage(ErrorMessage lastMsg) {
		this.lastMsg = lastMsg;
	}
	
	/**
	 * Subclasses put their per-message logic here and may pass any of the three declared
	 * exceptions to the caller.
	 */
	@Override
	public abstract void process(MessageContext context) throws TemplateException,
			FileMessageException, FastMessageException;

}
