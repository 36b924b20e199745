/*
 * Presents one or more MktdtHandler feeds as a single IPipe that polls encoded records from one
 * shared queue. Properties set through setProperty before open supply keys suffixed with the
 * handler index. open builds the handlers once, keyed by securityType, then clears the queue and
 * starts each handler's day. read copies one queued record into the caller's header and buffer,
 * then returns and clears any pending error code. close ends each handler's day, and
 * channel-switch requests go out to every handler.
 */
package com.belberel.ce.mktdt.app;

import com.galnevel.idc.common.ApplicationContext;
import com.belberel.ce.IPipe;
import com.belberel.ce.app.AbstractHandler;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.config.PipeParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class MktdtPIPE implements IPipe,AbstractHandler.Listener{
	private static final Logger log = Logger.getLogger(MktdtPIPE.class);

	private Queue<CEContent> mdQueue = null;
	private AbstractHandler handler = null;
	/**
	 * Filled only through setProperty, and open reads it, so properties must be set before the
	 * first open.
	 */
	private PipeParams params = new PipeParams();
	private ErrorMessage lastErrorMsg = new ErrorMessage();
	/**
	 * Keyed by securityType; a later index with the same securityType is skipped. Handlers stay
	 * here across close and reopen.
	 */
	private Map<String, AbstractHandler> handlerMap = new HashMap<String, AbstractHandler>();

	@Override
	public void init(ApplicationContext context, Properties props) throws Exception {
		
	}
	@Override
	public int open() {
		// handler holds the last handler built; once it is non-null, later opens skip setup and
		// only clear the queue and restart each day.
		if(this.handler == null){
			if (mdQueue==null){
				mdQueue = new ConcurrentLinkedQueue<CEContent>();
			}
			
			int mktdtNum = 1;
			// A missing count defaults to 1; a non-numeric count records 50001 and returns that
			// code before any handler is built.
			Object value = params.getParameter("mktdtHandler.num");
			if (value==null){
				mktdtNum = 1;
			}else{
				try{
					mktdtNum = Integer.parseInt((String)value);
				}catch(Exception e ){
					lastErrorMsg.setLastMessage(50001,"MktdtHandler.init() mktdtHandler.num error:"+e.getMessage());
					return lastErrorMsg.getLastErrorCodeInt();
				}
			}
			
			
			value = params.getParameter("changeCSHost");
			
			for (int i=0;i<mktdtNum;i++){
				this.handler = new MktdtHandler();
				
				PipeParams pipeParams = new PipeParams();
				pipeParams.setParameter("ShowMessage", params.getParameter("ShowMessage"));
				// Index i selects keys such as market.0 and hostFilePath.0 for the first handler,
				// while ShowMessage is shared by all handlers.
				pipeParams.setParameter("market", params.getParameter("market."+i));
				pipeParams.setParameter("securityType", params.getParameter("securityType."+i));
				pipeParams.setParameter("hostFilePath", params.getParameter("hostFilePath."+i));
				pipeParams.setParameter("standbyFilePath", params.getParameter("standbyFilePath."+i));
				pipeParams.setParameter("encode", params.getParameter("encode."+i));
				pipeParams.setParameter("messageTemplate", params.getParameter("messageTemplate."+i));
				pipeParams.setParameter("fileTemplate", params.getParameter("fileTemplate."+i));
				pipeParams.setParameter("fastTemplate", params.getParameter("fastTemplate."+i));
				pipeParams.setParameter("dbTemplate", params.getParameter("dbTemplate."+i));
				
				pipeParams.setParameter("incInterval", params.getParameter("incInterval."+i));
				pipeParams.setParameter("fullimagePeriod", params.getParameter("fullimagePeriod."+i));
				pipeParams.setParameter("msgout.msgtype", params.getParameter("msgout.msgtype."+i));
				
				pipeParams.setParameter("timeout", params.getParameter("timeout."+i));
				pipeParams.setParameter("readInterval", params.getParameter("readInterval."+i));
				
				// With no changeCSHost configured, value takes index 0's securityType and keeps it
				// for later indexes. For example, with securityType.0 = 01, every handler receives
				// 01.
				if (value==null&&i==0){
					value=pipeParams.getParameter("securityType");
				}
				pipeParams.setParameter("changeCSHost", value);
				
				// securityType.i must be set, because toString is called on it.
				if (!handlerMap.containsKey(pipeParams.getParameter("securityType").toString())){
					try{
						handler.setLastErrorMsg(lastErrorMsg);
						handler.init(pipeParams, mdQueue);
						handler.setListener(this);
					}catch (Exception e) {
						lastErrorMsg.setLastMessage(50002,"MktdtHandler.init() error:"+e.getMessage());
						log.error("MktdtHandler.init() error." ,e);
						// Clearing handler makes the next open rebuild, while handlers already in
						// handlerMap are kept, skipped and still write to the same queue.
						handler=null;
						return lastErrorMsg.getLastErrorCodeInt();
					}
					// The handler is started only after init succeeds, and it is registered
					// afterwards, so a failed init leaves no entry behind.
					handler.start();
					handlerMap.put(pipeParams.getParameter("securityType").toString(), handler);
				}
			}
		}

		// Clearing before startDay discards records left from before this open.
		mdQueue.clear();
		for (AbstractHandler handler : handlerMap.values()){
			handler.startDay();
		}
		return 0;
	}
	/**
	 * On an empty queue only Length and Count are set to 0, and the other header slots keep their
	 * old values. Otherwise Type is the message type parsed as an int, and content must hold at
	 * least getLen bytes.
	 */
	public int read(int[] head, byte[] content) {
		CEContent ceContent = null;
		if (mdQueue.isEmpty()){
			head[IPipe.Length] = 0;
			head[IPipe.Count] = 0;
		}else{
			ceContent = mdQueue.poll();
			
			head[IPipe.Length] = ceContent.getLen();
			head[IPipe.Count] = ceContent.getCount();
			head[IPipe.Type] = Integer.parseInt(ceContent.getMsgType());
			head[IPipe.TimeStamp] = ceContent.getTimestamp();
			head[IPipe.Duplicate] = 0;//没用
			head[IPipe.Sequence] = ceContent.getSeq();
			head[IPipe.Remain] = 0;//trace量
			head[IPipe.TotalIn] = ceContent.getTotalin();
			head[IPipe.Lost] = ceContent.getLost();
			System.arraycopy(ceContent.getContent(), 0, content, 0, ceContent.getLen());
		}
		
		// Errors are reported through read: a pending code is returned once and then reset to 0,
		// even when a record was also delivered in the same call.
		int ret = lastErrorMsg.getLastErrorCodeInt();
		if (ret!=0){
			lastErrorMsg.setLastErrorCode(0);
		}
		return ret;
	}
	/**
	 * Only ends each handler's day; the handlers and the queue remain for the next open.
	 */
	public int close() {
		for (AbstractHandler handler : handlerMap.values()){
			handler.closeDay();
		}
		return 0;
	}
	public String getErrorText(int errorno) {
		return lastErrorMsg.getLastMessage(errorno);
	}
	public String getProperty(String name) {
		return (String)params.getParameter(name);
	}
	public int setProperty(String name, String value) {
		params.setParameter(name, value);
		return 0;
	}
	public int resetData() {
		return 0;
	}
	/**
	 * Every handler switches, not only the one whose parser raised the event.
	 */
	@Override
	public void doChangeCS() {
		for (AbstractHandler handler : handlerMap.values()){
			handler.changeCS();
		}
	}
	

}
