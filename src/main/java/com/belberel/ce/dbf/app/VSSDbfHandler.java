/*
 * Sets up the VSS DBF handling path. init builds the context, both parameter sets and a
 * MarketDataRequest from pipe parameters. It then starts an SHMessageService that decodes with a
 * DbfFastMessageParser and feeds msgQueue. After that it starts a DbfWriteThread, which gets the
 * same params that hold the request. The service is initialised and started before the writer
 * thread is created, and both read the configuration through params, so every setter must run
 * first.
 */
package com.belberel.ce.dbf.app;

import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.codec.STEPCodec;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.dbf.file.DbfWriteThread;
import com.belberel.ce.dbf.service.DbfFastMessageParser;
import com.belberel.ce.mktdt.app.VSSMktdtHandler;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.params.BasicMessageParams;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.service.MessageParser;
import com.belberel.ce.mktdt.service.MessageProcesser;
import com.belberel.ce.sh.app.SHMessageService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/***
 * <p>上证VSS DBF模式下的处理类实现<br>
 * 继承:com.belberel.ce.mktdt.app.VSSMktdtHandler;<br>
 * 类名:VSSDbfHandler<br>
 */
public class VSSDbfHandler extends VSSMktdtHandler{
       /***
         * 向管道初始化参数
         * @param pipeparams 管道参数类
         * @param mktdtQueue 内部队列接口
         */
        @Override
        public void init(PipeParams pipeparams, Queue<CEContent> mktdtQueue) throws Exception
        {
        	// Both internal queues are new on every init, so anything queued by an earlier init is
        	// left behind.
        	streamQueue = new ConcurrentLinkedQueue<>();
    		msgQueue = new ConcurrentLinkedQueue<>();
            pipeParams = pipeparams; 
            
      	    context = new MessageContext();
      	    params = new BasicMessageParams();
      		statParams = new BasicMessageParams();
      		
      		// The service reads its parameters through these context attributes, so they must be
      		// set before initService.
      		context.setAttribute("fast.params", params);
      		context.setAttribute("fast.state.params", statParams);
      		
      	  //获取标准头FIX信息	
	    	((STEPCodec)codec).setFIXHeader("8=FIXT.1.1");
      		
          /**
          ** 设置市场数据请求参数
          */
      		
           mdRequest = new MarketDataRequest();
           mdRequest.setMarket((String)pipeParams.getParameter("market"));
           mdRequest.setId((String)pipeParams.getParameter("securityType"));
           
           // The output file path and file name become part of the request that the write thread
           // gets through params.
           mdRequest.setOutputFilePath((String)pipeParams.getParameter("outputFilePath"));
           mdRequest.setFilename((String)pipeParams.getParameter("fileName"));
           mdRequest.setEncode((String)pipeParams.getParameter("encode"));
           mdRequest.setMessageTemplate((String)pipeParams.getParameter("messageTemplate"));
           mdRequest.setFileTemplate((String)pipeParams.getParameter("fileTemplate"));
           mdRequest.setFastTemplate((String)pipeParams.getParameter("fastTemplate"));
           mdRequest.setDbTemplate((String)pipeParams.getParameter("dbTemplate"));
           Object tmpObj = pipeParams.getParameter("incInterval");
           // incInterval is required: null or blank throws, and a non-numeric value fails in
           // Long.parseLong.
           if(tmpObj == null || tmpObj.toString().trim().equals(""))
   		{
   			throw new Exception("VSSDbfHandler.init() invalid number format or no value for incInterval.");
   		}
           mdRequest.setIncInterval(Long.parseLong(tmpObj.toString().trim()));
           
           
           // The name is market plus securityType plus "MessageService", so market "A" and
           // securityType "B" give "AMessageService" preceded by nothing else, that is
           // "ABMessageService".
           ConfigureParams.setName(params, mdRequest.getMarket() +mdRequest.getId()+"MessageService");
           ConfigureParams.setMarketDataRequest(params, mdRequest);
           
           /***
            * 设置解码器
            */
           MessageParser parser = null;
           MessageProcesser processer = new MessageProcesser();
           service = null;
           parser = new DbfFastMessageParser();
           // The service is given msgQueue, so its output goes into the queue created at the start
           // of init rather than into the queue passed to init.
           service = new SHMessageService(parser, processer, msgQueue);
           service.initService(context, params, statParams);
           service.start();
           
           
           mktdtWrite = new DbfWriteThread();
           // The write thread is initialised from the same params, which already hold the request,
           // so it must follow setMarketDataRequest.
           mktdtWrite.init(params);
           mktdtWrite.start();
        }
}
