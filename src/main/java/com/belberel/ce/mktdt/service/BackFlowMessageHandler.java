/*
 * Drops quote messages that arrive with an application sequence number no higher than the one
 * recorded for their security type. process ignores empty contexts and every type other than
 * quote. The first message flagged on the context passes unchecked, and later ones are compared
 * against the cache's states zone. A dropped message is reported by throwing
 * FastLostedMessageException rather than by a return value.
 */
package com.belberel.ce.mktdt.service;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.StatesZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastLostedMessageException;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.LostedMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;

/**
 * 类BackFlowMessageHandler.java的实现描述：
 * 防回流机制
 */
public class BackFlowMessageHandler extends AbstractFastMessageInterceptor {

	@Override
	public void process(MessageContext context) throws TemplateException,
			FileMessageException, FastMessageException {
		if (context.isEmpty()) {
			return;
		}
		
		if (!isQutoMsgType(context)) {
			return;
		}
		// The parser stores these params under "fast.params" in parseHeader, so this handler must
		// run after parsing.
		MessageParams params = (MessageParams) context.getAttribute("fast.params");
		processMessage(context, params);
	}
	
	private void processMessage(MessageContext context, MessageParams params) throws LostedMessageException, FastLostedMessageException {

		// The parser's open sets this flag to true, and while it holds no comparison is made.
		if (context.getIsFirstMessage()) {
			processFirstMessage(context,params);
		} else {
			processBackFlowMessage(context, params);
		}
	}

	/**
	 * 首个行情，不执行防回流机制
	 * @param context
	 */
	private void processFirstMessage(MessageContext context, MessageParams params) {
		LogQ.debug(ConfigureParams.getName(params) + ",不需使用防回流机制(首包)");
	}

	/**
	 * 序号不大于已记录序号的消息为回流消息，直接丢弃
	 * @param context
	 * @throws LostedMessageException
	 * @throws FastLostedMessageException
	 */
	private void processBackFlowMessage(MessageContext context, MessageParams params)
			throws LostedMessageException, FastLostedMessageException {
		String securityType = MarketFixData.getSecurityType(context);
		
		CacheZone cacheZone = ConfigureParams.getCacheZone(params);
		
		// State is kept per security type, so the sequence numbers of one type never cause
		// messages of another type to be dropped.
		StatesZone statesZone = cacheZone.getStatesZone(securityType);
		int parentSeqNum = statesZone.getApplSeqNum();
		int parentApplId = statesZone.getApplId();
		
		//如果父快照为空,直接放行
		if (parentApplId == -1 || parentSeqNum == -1) {
			LogQ.debug("securityType=" + securityType
					+ " applSeqNum为空,无需判断是否回流");
			return;
		}
		// The application id is read only for the exception text; the decision rests on sequence
		// numbers alone.
		int appId = MarketFixData.getApplID(context);
		int seqNum = MarketFixData.getApplSeqNum(context);

		//如果当前message序号小于等于父快照序号
		if (isBackFlowMessage(seqNum,parentSeqNum)) {
			//丢弃之
			// The recorded numbers stay those of the last message let through, so with 100
			// recorded, a dropped 95 leaves 100 and a following 96 is dropped too.
			// A drop is signalled by this exception, not by a return value.
			throw new FastLostedMessageException("securityType=" + securityType
					+ ",appid=" + appId + ",parentApplId=" + parentApplId
					+ ",seqNum=" + seqNum + ",parentSeqNum=" + parentSeqNum
					+ ",丢弃处理(回流)");
		}
		return;
	}


	/**
	 * Equal numbers count as backflow: with 100 recorded, 100 returns true and is dropped, while
	 * 101 returns false and passes.
	 */
	private boolean isBackFlowMessage(int applSeqNum,
			int parentApplSeqNum) {
		if ( applSeqNum <= parentApplSeqNum) {
			return true;
		} else {
			return false;
		}
	}
}
