/*
 * Sets up the SH market's message service. The constructor hands the parser, processor and raw
 * byte queue to MessageService. initService stores the context and the two parameter sets, then
 * adds six interceptors to the shared processor in a fixed order: reset, back-flow, quote status,
 * market, states and integrated fast.
 */
package com.belberel.ce.sh.app;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.BackFlowMessageHandler;
import com.belberel.ce.mktdt.service.IntegrFastMessageHandler;
import com.belberel.ce.mktdt.service.MarketMessageHandler;
import com.belberel.ce.mktdt.service.MessageParser;
import com.belberel.ce.mktdt.service.MessageProcesser;
import com.belberel.ce.mktdt.service.MessageService;
import com.belberel.ce.mktdt.service.QuotStatMessageHandler;
import com.belberel.ce.mktdt.service.ResetMessageHandler;
import com.belberel.ce.mktdt.service.StatesMessageHandler;

import java.util.Queue;

public class SHMessageService extends MessageService {
	public SHMessageService(MessageParser msgParser,
            MessageProcesser msgProcesser,
            Queue<byte []> msgQueue) {
		super(msgParser,msgProcesser,msgQueue);
	}
	/**
	 * Each call assigns context, params and statParams and adds another fresh set of six handler
	 * instances to msgProcesser.
	 */
	public void initService(MessageContext context,MessageParams params,MessageParams statParams) {
		this.context = context;
		this.params = params;
		this.statParams = statParams;
		
	    msgProcesser.addMesssageInterceptor(new ResetMessageHandler());
	    msgProcesser.addMesssageInterceptor(new BackFlowMessageHandler());
	    msgProcesser.addMesssageInterceptor(new QuotStatMessageHandler());
	    msgProcesser.addMesssageInterceptor(new MarketMessageHandler());
	    msgProcesser.addMesssageInterceptor(new StatesMessageHandler());
	    msgProcesser.addMesssageInterceptor(new IntegrFastMessageHandler());
	}
}
