/*
 * Runs one market-data file feed. init reads its pipe parameters, builds a MessageContext with two
 * parameter objects, and wires a FileMessageParser, MessageProcesser, FileMessageService and
 * MessageFastEncoder around them, all sharing the inherited lastErrorMsg. run loops forever: it
 * waits while the inherited isOpen flag is false and otherwise calls handler, which makes one
 * doService pass. startDay opens the encoder, starts the service, sets the flag and wakes the
 * loop. closeDay closes the encoder and clears the flag. Channel-switch events from the parser are
 * passed on to the owning listener.
 */
package com.belberel.ce.mktdt.app;

import com.belberel.ce.app.AbstractHandler;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.fast.MessageFastEncoder;
import com.belberel.ce.mktdt.params.BasicMessageParams;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.FileMessageParser;
import com.belberel.ce.mktdt.service.FileMessageService;
import com.belberel.ce.mktdt.service.MessageParser;
import com.belberel.ce.mktdt.service.MessageProcesser;

import java.util.Queue;

import org.apache.log4j.Logger;

public class MktdtHandler extends AbstractHandler implements MessageParser.Listener {
	
	protected static final Logger log = Logger.getLogger(MktdtHandler.class);

	/**
	 * The output queue shared with the pipe; init hands it to the service through
	 * ConfigureParams.setPIPEQueue.
	 */
	protected Queue<CEContent> mdQueue = null;
	protected PipeParams pipeParams = null;
	
	protected FileMessageService  service = null;
	/**
	 * init registers these two objects in the context as fast.state.params and fast.params, and
	 * the same instances are passed to initService and doService.
	 */
	protected MessageParams statParams = null;
	protected MessageParams params = null;
	protected MarketDataRequest mdRequest = null;
	protected MessageFastEncoder fastEncoder = null;
	protected MessageContext context = null;
	
	/**
	 * Only the exact trimmed text true enables this flag; any other value, or no value, leaves it
	 * false.
	 */
	protected boolean showMsg = false;
	
	protected MessageParser parser;

	/**
	 * Must run before startDay or handler, because every collaborator they use is created here.
	 * lastErrorMsg must already be set, since it is handed to each collaborator. hostFilePath,
	 * standbyFilePath and changeCSHost must be non-null, as toString is called on them directly.
	 */
	public void init(PipeParams pipeparams, Queue<CEContent> mdQueue) throws Exception{
		this.pipeParams = pipeparams;
		this.mdQueue = mdQueue;
		context = new MessageContext();
		params = new BasicMessageParams();
		statParams = new BasicMessageParams();
		context.setAttribute("fast.params", params);
		context.setAttribute("fast.state.params", statParams);
		mdRequest = new MarketDataRequest();
		mdRequest.setMarket((String)pipeParams.getParameter("market"));
		
		mdRequest.setId((String)pipeParams.getParameter("securityType"));
		Object value = null;
		
		
		value = pipeParams.getParameter("hostFilePath");
		mdRequest.setHostFilePath(value.toString());	
		
		value = pipeParams.getParameter("standbyFilePath");
		mdRequest.setStandbyFilePath(value.toString());	
		
		mdRequest.setEncode((String)pipeParams.getParameter("encode"));
		mdRequest.setMessageTemplate((String)pipeParams.getParameter("messageTemplate"));
		mdRequest.setFileTemplate((String)pipeParams.getParameter("fileTemplate"));
		mdRequest.setFastTemplate((String)pipeParams.getParameter("fastTemplate"));
		mdRequest.setDbTemplate((String)pipeParams.getParameter("dbTemplate"));
		
		value = pipeParams.getParameter("incInterval");
		// Only blank input is rejected here; a non-numeric value still reaches Long.parseLong and
		// throws NumberFormatException out of init.
		if (value==null||value.toString().trim().equals("")){
			log.error("MktdtHandler.init() invalid number format or no value for incInterval.");
			throw new Exception("MktdtHandler.init() invalid number format or no value for incInterval.");
		}
		
		mdRequest.setIncInterval(Long.parseLong(value.toString().trim()));
		
		int fullimagePeriod = 0;
		value = pipeParams.getParameter("fullimagePeriod");
		if (value==null||value.toString().trim().equals("")){
			log.error("MktdtHandler.init() invalid number format or no value for fullimagePeriod.");
			throw new Exception("MktdtHandler.init() invalid number format or no value for fullimagePeriod.");
		}
		// Like incInterval, this value is trimmed before parsing.
		fullimagePeriod = Integer.parseInt(value.toString().trim());
		ConfigureParams.setFullImagePeriod(params, fullimagePeriod);
		
		value = pipeParams.getParameter("ShowMessage");
		if (value!=null&&value.toString().trim().equals("true")){
			showMsg = true;
		}
		ConfigureParams.setShowMessage(params, showMsg);
		
		value = pipeParams.getParameter("changeCSHost");
		ConfigureParams.setChangeCSHost(params, value.toString());
		
		// timeout and readInterval are optional. Parsing to int validates and normalises the
		// value, so " 30 " is stored as the string 30, while a missing or blank value stores null.
		value = pipeParams.getParameter("timeout");
		if (value!=null&&!value.toString().trim().equals("")){
			int timeout = Integer.parseInt(value.toString().trim());
			mdRequest.setTimeOut(String.valueOf(timeout));
		}else{
			mdRequest.setTimeOut(null);
		}
		value = pipeParams.getParameter("readInterval");
		if (value!=null&&!value.toString().trim().equals("")){
			int readInterval = Integer.parseInt(value.toString().trim());
			mdRequest.setReadInterval(String.valueOf(readInterval));
		}else{
			mdRequest.setReadInterval(null);
		}
		
		// The output message type is mandatory; MktdtPIPE.read later parses the queued type as an
		// int for the header.
		value = pipeParams.getParameter("msgout.msgtype");
		if (value==null||value.toString().trim().equals("")){
			log.error("MktdtHandler.init() invalid number format or no value for OUTPUT_MSGTYPE.");
			throw new Exception("MktdtHandler.init() invalid number format or no value for OUTPUT_MSGTYPE.");
		}else{
			ConfigureParams.setOutputMsgType(params, value.toString());
		}
		
		// The service name joins market, securityType and a fixed suffix; for example, market SH
		// with type 01 gives SH01FileMessageService.
		ConfigureParams.setName(params, mdRequest.getMarket()+mdRequest.getId()+"FileMessageService");
		ConfigureParams.setMarketDataRequest(params, mdRequest);
		ConfigureParams.setPIPEQueue(params, mdQueue);	
		
		parser = new FileMessageParser();
		parser.setLastMessage(lastErrorMsg);
		MessageProcesser processer = new MessageProcesser();
		
		// The parser and processor are created first because the service takes them in its
		// constructor; initService then receives the context and both parameter objects.
		service = new FileMessageService(parser,processer,null);
		service.initService(context, params, statParams);
		service.setLastMessage(lastErrorMsg);
		processer.addLastMessage(lastErrorMsg);
		// The listener is attached after the service is initialised, so parser events reach this
		// handler's doChangeCS.
		parser.setListener(this);
		
		fastEncoder = new MessageFastEncoder();
		fastEncoder.init(context);
		fastEncoder.setLastMessage(lastErrorMsg);
		// The encoder is started here but only opened in startDay.
		fastEncoder.start();
	}
	
	public void changeCS(){
		parser.changeCS();
	}
	
	/**
	 * The flag is checked under this object's monitor so startDay's notify cannot slip in unseen.
	 * After a wake or a swallowed interrupt, handler runs once without rechecking the flag. While
	 * open, this loop calls handler back to back with no pause of its own.
	 */
	public void run(){
		while (true){
			synchronized (this) {
				if (!isOpen.get()){
					try {
						this.wait();
					} catch (InterruptedException e) {}
				}
			}
		
			handler();
		}
	}

	/**
	 * TemplateException and FastMessageException are logged and recorded as codes 50011 and 50012,
	 * which the pipe's next read returns. FileMessageException is only logged as a warning and
	 * sets no code. In every case the loop simply calls again.
	 */
	public void handler(){
		try {	
			service.doService(context, statParams, params);
		} catch (TemplateException e) {
			log.error("FileMessageService.doService() error:"+e.getMessage());
			lastErrorMsg.setLastMessage(50011, "FileMessageService.doService() error:"+e.getMessage());
			return;
		} catch (FastMessageException e) {
			log.error("FileMessageService.doService() error:"+e.getMessage());
			lastErrorMsg.setLastMessage(50012, "FileMessageService.doService() error:"+e.getMessage());
			return;
		} catch (FileMessageException e) {
			log.warn("FileMessageService.doService() warn:"+e.getMessage());
		}
	}

	/**
	 * Order matters: the encoder and service are ready before isOpen is set and the waiting loop
	 * is notified, so the first pass finds them open.
	 */
	public void startDay(){
		fastEncoder.open();
		service.startService();
		isOpen.set(true);
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * Sends no notify, because a cleared flag needs no wakeup; the loop sees it at its next check
	 * and waits.
	 */
	public void closeDay(){
		fastEncoder.close();
		isOpen.set(false);
	}

	/**
	 * Forwards the parser's channel switch to the listener that MktdtPIPE sets right after init.
	 */
	@Override
	public void doChangeCS() {
		listener.doChangeCS();
	}

}
