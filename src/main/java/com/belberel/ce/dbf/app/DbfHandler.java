/*
 * Sets up the DBF file decoding pipeline from pipe parameters and starts its FAST encoder. init
 * builds a shared MessageContext that holds two parameter sets, then fills a MarketDataRequest and
 * the configuration parameters, and finally wires parser, service, processer and encoder together.
 * The parser, the service, the processer and the encoder all get the same lastErrorMsg object, so
 * errors from any stage land in one place. The encoder is started only after everything it reads
 * through the context has been filled in.
 */
package com.belberel.ce.dbf.app;

import com.belberel.ce.app.CEContent;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.dbf.fast.DbfMessageFastEncoder;
import com.belberel.ce.dbf.service.DbfFileMessageParser;
import com.belberel.ce.dbf.service.DbfFileMessageService;
import com.belberel.ce.mktdt.app.MktdtHandler;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.params.BasicMessageParams;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.service.MessageProcesser;

import java.util.Queue;

/***
 * <p>规范DBF解码的实现类.<br>
 * 继承类:com.belberel.ce.mktdt.app.MktdtHandler;<br>
 * 类名:DbfHandler;<br>
 */
public class DbfHandler extends MktdtHandler{

	/***
	 * 初始化方法.
	 * @param pipeparams 管道配置参数
	 * @param mdQueue 管道输出队列
	 */
	@Override
	public void init(PipeParams pipeparams, Queue<CEContent> mdQueue) throws Exception
	{
		this.pipeParams = pipeparams;
		this.mdQueue = mdQueue;
		
		// The context is created before the request and the services because the service and the
		// encoder both get their parameters only through the "fast.params" and "fast.state.params"
		// attributes set here.
		context = new MessageContext();
		params = new BasicMessageParams();
		statParams = new BasicMessageParams();
		context.setAttribute("fast.params", params);
		context.setAttribute("fast.state.params", statParams);
		
		mdRequest = new MarketDataRequest();
		mdRequest.setMarket((String)pipeParams.getParameter("market"));
		mdRequest.setId((String)pipeParams.getParameter("securityType"));
		
		Object tmpObj = pipeParams.getParameter("hostFilePath");
		mdRequest.setHostFilePath(tmpObj.toString());
		tmpObj = pipeParams.getParameter("standbyFilePath");
		mdRequest.setStandbyFilePath(tmpObj.toString());
		mdRequest.setEncode((String)pipeParams.getParameter("encode"));
		mdRequest.setMessageTemplate((String)pipeParams.getParameter("messageTemplate"));
		mdRequest.setFileTemplate((String)pipeParams.getParameter("fileTemplate"));
		mdRequest.setFastTemplate((String)pipeParams.getParameter("fastTemplate"));
		mdRequest.setDbTemplate((String)pipeParams.getParameter("dbTemplate"));
		
		tmpObj = pipeParams.getParameter("incInterval");
		// incInterval is required: null or blank throws, and a non-numeric value fails in
		// Long.parseLong below.
		if(tmpObj == null || tmpObj.toString().trim().equals(""))
		{
			log.error("DbfHandler.init() invalid number format or no value for incInterval.");
			throw new Exception("DbfHandler.init() invalid number format or no value for incInterval.");
		}
		mdRequest.setIncInterval(Long.parseLong(tmpObj.toString().trim()));
		
		tmpObj = pipeParams.getParameter("fullimagePeriod");
		if(tmpObj== null || tmpObj.toString().trim().equals(""))
		{
			log.error("DbfHandler.init() invalid number format or no value for fullimagePeriod.");
			throw new Exception("DbfHandler.init() invalid number format or no value for fullimagePeriod.");
		}
		int fullimagePeriod = Integer.parseInt(tmpObj.toString().trim());
		ConfigureParams.setFullImagePeriod(params, fullimagePeriod);
		
		// Only the exact text "true", ignoring surrounding spaces, turns showMsg on; any other
		// value or no value leaves showMsg as it already was.
		tmpObj = pipeParams.getParameter("ShowMessage");
		if(tmpObj != null && tmpObj.toString().trim().equals("true"))
		{
			showMsg=true;
		}
		ConfigureParams.setShowMessage(params,showMsg);

		
		//是否需要注册重连广播自动切换
		tmpObj = pipeParams.getParameter("changeCSHost");
		ConfigureParams.setChangeCSHost(params, tmpObj.toString());
		
		
		tmpObj = pipeParams.getParameter("timeout");
		// timeout is optional and stays null when it is absent or blank; otherwise it is parsed as
		// an int and turned back into text, so " 030 " becomes "30".
		if(tmpObj == null || tmpObj.toString().trim().equals(""))
		{
			mdRequest.setTimeOut(null);
		}else
		{
			int timeout = Integer.parseInt(tmpObj.toString().trim());
			mdRequest.setTimeOut(String.valueOf(timeout));
		}
		
		tmpObj = pipeParams.getParameter("readInterval");
		if(tmpObj == null || tmpObj.toString().trim().equals(""))
		{
			mdRequest.setReadInterval(null);
		}else
		{
			int readInterval = Integer.parseInt(tmpObj.toString().trim());
			mdRequest.setReadInterval(String.valueOf(readInterval));
		}
		
		// msgout.msgtype is required and is stored as given, without a number check, despite the
		// wording of the error text.
		tmpObj = pipeParams.getParameter("msgout.msgtype");
		if(tmpObj == null || tmpObj.toString().trim().equals(""))
		{
			log.error("MktdtHandler.init() invalid number format or no value for OUTPUT_MSGTYPE.");
			throw new Exception("MktdtHandler.init() invalid number format or no value for OUTPUT_MSGTYPE.");
		}
		ConfigureParams.setOutputMsgType(params, tmpObj.toString());
		// The service name is market plus securityType plus a fixed suffix, so market "A" and
		// securityType "B" give "ABFileMessageService".
		ConfigureParams.setName(params, mdRequest.getMarket() +mdRequest.getId()+"FileMessageService");
		ConfigureParams.setMarketDataRequest(params, mdRequest);
		ConfigureParams.setPIPEQueue(params, mdQueue);
		
		parser = new DbfFileMessageParser();
		parser.setLastMessage(lastErrorMsg);
	
		MessageProcesser processer = new MessageProcesser();
		// The service is built around this parser and processer and is initialised with the
		// already filled context, so every parameter setter must run before this line.
		service = new DbfFileMessageService(parser, processer, null);
		service.initService(context, params, statParams);
		service.setLastMessage(lastErrorMsg);
	
		processer.addLastMessage(lastErrorMsg);
	
		// Registers this handler as the parser's listener, so parsed messages come back into this
		// handler.
		parser.setListener(this);
		
		fastEncoder = new DbfMessageFastEncoder();
		fastEncoder.init(context);
		fastEncoder.setLastMessage(lastErrorMsg);
		
	
		fastEncoder.start();
	}
	

	/***
	 * 改变链接方法
	 */
	@Override
	public void changeCS() {
	}
}
