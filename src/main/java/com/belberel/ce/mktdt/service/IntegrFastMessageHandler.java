/*
 * For quote-type contexts, copies the application ID, application sequence number and MD update
 * type into the states zone of the context's security type, then marks the first message as
 * handled. Whatever the type, a context with further messages has its parent cleared.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.StatesZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;

/**
 * IntegrFastMessageHandler.java
 * 实现类 ：从解析fileMessage得到的FASTMessage,生成FASTMessage中的快照数据信息
 * 快照状态信息的处理
 */
public class IntegrFastMessageHandler extends AbstractFastMessageInterceptor{
	@Override
	public void process(MessageContext context) throws TemplateException,
			FileMessageException, FastMessageException {
		if(context.isEmpty()){
			return;//没有从行情中解析出FASTMessage
		} 

		if(isQutoMsgType(context)) {
			//更新状态缓存区的信息
			MessageParams params = (MessageParams)context.getAttribute("fast.params");
			
			CacheZone   zone = ConfigureParams.getCacheZone(params);
			StatesZone  statesZone;
				statesZone = zone.getStatesZone(MarketFixData.getSecurityType(context));
				statesZone.setApplId(MarketFixData.getApplID(context));
				statesZone.setApplSeqNum(MarketFixData.getApplSeqNum(context));
				statesZone.setMdUpdateType(MarketFixData.getMDType(context));
				
				if(context.getIsFirstMessage()) {
					context.setIsFirstMessage(false); //已经处理
				}
		}
		
   		// This step runs for every non-empty context, not only for quote messages.
   		if(context.hasNext()) { //存在后续消息
			context.setParent(null);	
		}
		
	}
}
