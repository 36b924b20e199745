/*
 * Runs the DBF parse-and-process task through the base file service; its constructor only forwards
 * the parser, processer and queue. initService stores the context and both parameter sets, then
 * registers a DbfFileMessageHandler interceptor on the processer.
 */
package com.belberel.ce.dbf.service;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.FileMessageService;
import com.belberel.ce.mktdt.service.MessageParser;
import com.belberel.ce.mktdt.service.MessageProcesser;

import java.util.Queue;

/**
 * DbfFileMessageService
 * 
 * 解析和处理dbf格式文件任务
 *
 */
public class DbfFileMessageService extends FileMessageService{
	
	/**
	 * 构造方法
	 * @param msgParser
	 * @param msgProcesser
	 * @param msgQueue
	 */
	public DbfFileMessageService(MessageParser msgParser,
			MessageProcesser msgProcesser, Queue<byte[]> msgQueue) {
		super(msgParser, msgProcesser, msgQueue);
	}
	


	@Override
	public void initService(MessageContext context, MessageParams params,MessageParams statParams) {
		// Takes params before statParams, in the reverse of the parser's open order.
		this.context = context;
		this.params = params;
		this.statParams = statParams;
		
		// 注册消息拦截器
		msgProcesser.addMesssageInterceptor(new DbfFileMessageHandler());
	}
	

}
