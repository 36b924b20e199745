/*
 * Stores the context and both parameter sets, then adds one SZMarketMessageHandler to the
 * processor it shares with MessageService.
 */
package com.belberel.ce.sjs.app;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.MessageParser;
import com.belberel.ce.mktdt.service.MessageProcesser;
import com.belberel.ce.mktdt.service.MessageService;

import java.util.Queue;

public class SZMessageService extends MessageService {
	public SZMessageService(MessageParser msgParser,MessageProcesser msgProcesser,Queue<byte[]> msgQueue) {
		super(msgParser,msgProcesser,msgQueue);
	}
	public void initService(MessageContext context,MessageParams params,MessageParams statParams) {
		this.context = context;
		this.params = params;
		this.statParams = statParams;

		msgProcesser.addMesssageInterceptor(new SZMarketMessageHandler());
	}
}
