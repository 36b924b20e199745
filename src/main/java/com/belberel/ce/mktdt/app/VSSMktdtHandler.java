/*
 * Buffers raw stream data from the dateReceived overloads into streamQueue. The run loop decodes
 * each buffer with the STEP codec and copies every decoded packet into msgQueue, which is drained
 * by a MessageService chosen by market. init must run first because it creates the queues, the
 * service and the MktdtWriteThread. startDay and closeDay flip the shared isOpen flag that gates
 * the loop, and they start or stop the service and the writer with it.
 */
package com.belberel.ce.mktdt.app;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.app.AbstractHandler;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.codec.ICodec;
import com.belberel.ce.app.codec.STEPCodec;
import com.belberel.ce.app.codec.STEPCodecFactory;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.file.MktdtWriteThread;
import com.belberel.ce.mktdt.params.BasicMessageParams;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.FastMessageParser;
import com.belberel.ce.mktdt.service.MessageParser;
import com.belberel.ce.mktdt.service.MessageProcesser;
import com.belberel.ce.mktdt.service.MessageService;
import com.belberel.ce.sh.app.SHMessageService;
import com.belberel.ce.sjs.app.SZFastMessageParser;
import com.belberel.ce.sjs.app.SZMessageService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class VSSMktdtHandler extends AbstractHandler {
	protected static final Logger log = Logger.getLogger(VSSMktdtHandler.class);
	/**
	 * The same queue instance is passed to the service, so this handler produces into it and the
	 * service reads from it.
	 */
	protected Queue<byte[]> msgQueue; // Message queue after decoding
	protected ICodec codec;
	protected PipeParams pipeParams; // Plug-in configuration parameters
	protected MessageService service;
	protected MessageParams statParams; //statistics statParams
	protected MessageParams params;
	protected MarketDataRequest mdRequest;
	protected MktdtWriteThread mktdtWrite;
	protected MessageContext context;

	public VSSMktdtHandler() {
		super();
		// The codec is created once here, so the FIX header set in init applies to every decode in
		// handler(); init casts it to STEPCodec.
		codec = STEPCodecFactory.getInstance().createCodec();
	}
	
	/**
	 * 初始化本地参数，
	 * @param pipeparams  XML文件中的配置参数
	 * @param mdQueue      公共Queue
	 */
	public void init(PipeParams pipeparams, Queue<CEContent> mdQueue) throws Exception {
		// New queues are made on every init, so anything queued beforehand is discarded.
		streamQueue = new ConcurrentLinkedQueue<ByteBuffer>();
		msgQueue = new ConcurrentLinkedQueue<byte[]>();
		this.pipeParams = pipeparams;
		context = new MessageContext();
		
		params = new BasicMessageParams();
		statParams = new BasicMessageParams(); 
		
		// The service reads both parameter objects from the context under these keys.
		context.setAttribute("fast.params", params);
		context.setAttribute("fast.state.params", statParams);
		
		//set Fix header for decode
		((STEPCodec) codec).setFIXHeader("8=FIXT.1.1");

		mdRequest = new MarketDataRequest();
		mdRequest.setMarket((String)pipeParams.getParameter("market"));
		//设置品种标识
		mdRequest.setId((String) pipeParams.getParameter("securityType"));
		
		mdRequest.setOutputFilePath((String)pipeParams.getParameter("outputFilePath"));
		//设置文件命名规则配置文件的路径
		mdRequest.setFilename((String) pipeParams.getParameter("fileName"));
		//设置文件编码
		mdRequest.setEncode((String)pipeParams.getParameter("encode"));
		//设置FIX消息文件字段信息描述文件的路径
		mdRequest.setMessageTemplate((String)pipeParams.getParameter("messageTemplate"));
		//设置文件输出信息配置文件的路径
		mdRequest.setFileTemplate((String)pipeParams.getParameter("fileTemplate"));
		//设置fast消息位段描述文件的路径
		mdRequest.setFastTemplate((String)pipeParams.getParameter("fastTemplate"));
		//设置数据库发布文件格式描述文件的路径
		mdRequest.setDbTemplate((String)pipeParams.getParameter("dbTemplate"));
		//设置文件间隔的时间
		
		Object value = pipeParams.getParameter("incInterval");
		
		// A null or blank value is rejected here. A non-numeric value such as "5s" makes
		// Long.parseLong throw NumberFormatException; " 500 " is trimmed and parsed as 500.
		if(value == null || value.toString().trim().equals("")){
			throw new Exception("MktdtHandler.init() invalid number format or no value for incInterval.");
		}
		
		mdRequest.setIncInterval(Long.parseLong(value.toString().trim()));
		// The service name joins market and id, so market "SH" with id "X" gives
		// "SHXMessageService".
		ConfigureParams.setName(params, mdRequest.getMarket() + mdRequest.getId() +"MessageService");
		ConfigureParams.setMarketDataRequest(params, mdRequest);
		
		MessageParser parser=null;
		MessageProcesser processer=new MessageProcesser();
		service=null;
		// A missing market parameter makes this call throw NullPointerException. Matching is
		// case-insensitive, and any market other than SH or SZ gets the base MessageService.
		if(mdRequest.getMarket().equalsIgnoreCase("SH")){
			parser=new FastMessageParser();
			service=new SHMessageService(parser,processer,msgQueue);
		}else if(mdRequest.getMarket().equalsIgnoreCase("SZ")){
			parser = new SZFastMessageParser();
			service=new SZMessageService(parser,processer,msgQueue);
		}else{
			parser=new FastMessageParser();
			service=new MessageService(parser,processer,msgQueue);
		}
		
		
		//启动消息处理进程
		service.initService(context,params,statParams);
		// The service and writer threads start here, before any startDay, which later calls
		// startService and open on them.
		service.start();
		
		mktdtWrite = new MktdtWriteThread(params);
		mktdtWrite.start();
		
	}

	/**
	 * 运行，从stream队列中取出数据，然后交给消息处理组件进行处理
	 */
	public void run() {
		// The loop never exits. While closed it waits on this object's monitor until startDay
		// notifies it, and with an empty queue it sleeps 1 ms instead of spinning.
		while (true) {
			// idle wait
			synchronized (this) {
				if (!isOpen.get()) {
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
			}			
			if(streamQueue.isEmpty()){
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {					
				}				
			}
			// Also called after the sleep; if the queue is still empty, handler returns at once.
			handler();
		}
	}

	/**
	 * 从stream队列获取数据，解码后，分发给具体实现的函数后，发布
	 */
	public void handler() {
		ByteBuffer buf = null;
		// Drains until empty. A buffer whose decode throws IOException is logged and skipped, and
		// the remaining buffers are still processed.
		while (!streamQueue.isEmpty()) {
			buf = streamQueue.poll();
			ByteBuffer[] pckts = null;
			try {
				pckts = codec.decode(buf);
				// queue each decoded packet as its own byte[]
				if(pckts!=null){
					for(int i=0;i<pckts.length;i++){
						// The array is sized from remaining() and get() advances the packet's
						// position, so each queued array is an independent copy.
						byte[] msg=new byte[pckts[i].remaining()];
						//deep copy bytes
						pckts[i].get(msg);
						msgQueue.add(msg);
					}					
				}
			} catch (IOException e) {
				LogQ.error("VSSMktdtHandler.handler() step decode error:"+e.getMessage());
			}
		}
	}
	/**
	 * open channel.
	 */
	public void startDay() {		
		// The flag is set before notify so the woken loop sees it open. Both queues are cleared so
		// data left from the previous session is dropped.
		isOpen.set(true);
		streamQueue.clear();
		msgQueue.clear();		
		synchronized (this) {
			this.notify();
		}
		
		service.startService();
		mktdtWrite.open();
	}

	/**
	 * close channel.
	 */
	public void closeDay() {
		// Queues are not cleared here, and the loop parks at its next pass once the current
		// handler call has drained the queue.
		isOpen.set(false);
		service.stopService();
		mktdtWrite.close();
	}

	public void dateReceived(ByteBuffer[] packets) {
		streamQueue.addAll(Arrays.asList(packets));
		// Every arrival refreshes the inherited last-update timestamp.
		this.lastStreamUpdatedTime = System.currentTimeMillis();
	}

	public void dateReceived(byte[] packets) {
		// ByteBuffer.wrap does not copy, so the queued buffer reads from the caller's array.
		ByteBuffer buf= ByteBuffer.wrap(packets);
		streamQueue.add(buf);
		this.lastStreamUpdatedTime = System.currentTimeMillis();
	}

	public void dateReceived(ByteBuffer packet) {
		streamQueue.add(packet);
		this.lastStreamUpdatedTime = System.currentTimeMillis();
	}

	public void changeCS() {
	}	
}
