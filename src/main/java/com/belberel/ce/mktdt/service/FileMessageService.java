/*
 * Message service for market-data files. initService stores the context and parameters and adds a
 * FileMessageHandler to the processing chain, and startService opens the parser with them, so
 * initService must run before startService.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.params.MessageParams;

import java.util.Queue;

/**
 * FileMessageService.java
 * 实现了 抽象的MessageService类
 * 重新设定了自己的消息读取和首层消息处理链startService(),用于解析maketdatafile 文件
 */
public class FileMessageService extends MessageService {

	public FileMessageService(MessageParser msgParser, MessageProcesser msgProcesser, Queue<byte[]> msgQueue) {
		super(msgParser, msgProcesser, msgQueue);
	}

	@Override
	public void initService(MessageContext context, MessageParams params,
			MessageParams statParams) {
		this.context  = context;
		this.params   = params;
		this.statParams = statParams;
		
		msgProcesser.addMesssageInterceptor(new FileMessageHandler());
	}

	@Override
	public void startService() {
		msgParser.open(context, statParams, params);
	}
}
