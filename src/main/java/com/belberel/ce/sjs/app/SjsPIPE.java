/*
 * Builds a market-data pipe: open() picks a handler from the configured message format, hands it a
 * shared queue and starts it, and read() drains that queue into the caller's arrays. Configuration
 * comes only from setProperty(), so every parameter open() needs must be set before the first
 * open(). The one-time setup runs only while no handler exists; later open() calls just clear the
 * queue and start a new trading day, and close() ends that day. Errors from the pipe and from the
 * handler are written to one shared ErrorMessage, and read() reports them to the caller.
 */
package com.belberel.ce.sjs.app;

import com.galnevel.idc.common.ApplicationContext;
import com.belberel.ce.IPipe;
import com.belberel.ce.app.AbstractHandler;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.sh.app.SHSTEPHandler;

import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class SjsPIPE implements IPipe {

	private static final Logger log = Logger.getLogger(SjsPIPE.class);

	/**
	 * Filled by the handler and consumed by read(); created on the first successful setup and
	 * reused across days.
	 */
	private Queue<CEContent> mdQueue;		
	private AbstractHandler handler = null;
	private PipeParams params = new PipeParams();
	private ErrorMessage lastErrorMsg = new ErrorMessage();

	private SjsSnapController snapCtrl = null;
	
	@Override
	public void init(ApplicationContext context, Properties props) throws Exception {
		// Do nothing here; the handler is created and initialized in open()
	}

	@Override
	public int open() {
		// Every failure path below leaves handler null, so the next open() retries the whole setup
		// instead of using a half-built handler.
		if(handler == null) {
			mdQueue = new ConcurrentLinkedQueue<CEContent>();
			
			Object msgFormat = params.getParameter("msgin.msgformat");
			if(msgFormat == null || msgFormat.toString().trim().equals("")) {
				lastErrorMsg.setLastMessage(50001, "SjsPIpe.open() msgin.msgformat not defined.");
				log.error("SjsPIpe.open() msgin.msgformat not defined.");
				return lastErrorMsg.getLastErrorCodeInt();
			}
			// The format is compared exactly after trimming, so "binary" or "step" fall into the
			// error branch.
			if(msgFormat.toString().trim().equals("Binary")) { 
				handler = new SjsHandler();
			} else if(msgFormat.toString().trim().equals("STEP")) {
				Object market = params.getParameter("market");
				// Only the exact, untrimmed value "SZ" selects SjsSTEPHandler; a missing market or
				// any other value uses SHSTEPHandler.
				if(market != null && market.toString().equals("SZ")) {
					handler = new SjsSTEPHandler();
				} else {
					handler = new SHSTEPHandler();
				}
			} else {
				lastErrorMsg.setLastMessage(50001, "SjsPIpe.open() msgin.msgformat defined error.");
				log.error("SjsPIpe.open() msgin.msgformat defined error.");
				return lastErrorMsg.getLastErrorCodeInt();
			}
			
			try {
				// The error object is shared before init so that failures the handler records
				// later are returned by read() and getErrorText().
				handler.setLastErrorMsg(lastErrorMsg);
				handler.init(params, mdQueue);
			} catch (Exception e) {
				lastErrorMsg.setLastMessage(50002, 
					new StringBuilder("SjsPIpe.open() init handler error:").append(e.getMessage()).toString());	
				log.error("SjsPIpe.open() init handler error.", e);
				mdQueue = null;
				handler = null;
				return lastErrorMsg.getLastErrorCodeInt();
			}

			// A missing Flow.threshold leaves 0, which is passed to the controller as is.
			int thresholdSize = 0;
			if(params.getParameter("Flow.threshold") != null) {
				try {
					// The value is not trimmed, so for example " 100" fails to parse and aborts
					// open().
					thresholdSize = Integer.parseInt(params.getParameter("Flow.threshold").toString());
				} catch(NumberFormatException e) {
					lastErrorMsg.setLastMessage(50002, 
						new StringBuilder("Flow.threshold is not number:").append(e.getMessage()).toString());	
					log.error("SjsHandler.init() error.", e);
					mdQueue = null;
					handler = null;
					return lastErrorMsg.getLastErrorCodeInt();
				}
			}
			snapCtrl = new SjsSnapController();
			snapCtrl.setThresholdSize(thresholdSize);
			
			// The handler is started only here, inside the first-time branch, so it starts once
			// however many days are opened.
			handler.start();
		}
		
		// Runs on every open(), discarding items left over from the previous day before the
		// handler begins the new one.
		mdQueue.clear();			
		handler.startDay();
			
		return 0;
	}
	
	@Override
	public int read(int[] head, byte[] content) {

		CEContent ceContent = null;
		// With nothing queued only the length and count slots are written; the other head slots
		// keep their old values.
		if(mdQueue.isEmpty()) {
			head[IPipe.Length] = 0;
			head[IPipe.Count] = 0;
		} else {
			ceContent = mdQueue.peek();

			if(snapCtrl != null) {
				// The size of the waiting item is handed to flow control before it decides whether
				// to release it.
				snapCtrl.setFlowSize(ceContent.getLen());
			}
			// If flow control refuses, the item stays queued and head[0] is 0. head
			// needs at least 9 slots, content must hold getLen() bytes, and the message type must
			// parse as an int.
			head[IPipe.Length] = 0;
			if(snapCtrl == null || snapCtrl.control("__ALL__") == 1) {
				head[IPipe.Length] = ceContent.getLen();
				head[IPipe.Count] = ceContent.getCount();
				head[IPipe.Type] = Integer.parseInt(ceContent.getMsgType());
				head[IPipe.TimeStamp] = ceContent.getTimestamp();
				head[IPipe.Duplicate] = 0;
				head[IPipe.Sequence] = ceContent.getSeq();
				head[IPipe.Remain] = 0;
				head[IPipe.TotalIn] = ceContent.getTotalin();
				head[IPipe.Lost] = ceContent.getLost();
				System.arraycopy(ceContent.getContent(), 0, content, 0, ceContent.getLen());
				
				// The item is removed only after it has been fully copied, so a refused read
				// leaves it queued for the next call.
				mdQueue.poll();
			}
		}
		
		// An error code is returned even when data was delivered, and it is then reset to 0 so
		// each error is reported only once.
		int ret = lastErrorMsg.getLastErrorCodeInt();
		
		if(ret != 0) {
			lastErrorMsg.setLastErrorCode(0);
		}
		
		return ret;
	}
	
	@Override
	public int close() {
		if(handler != null) {
			// Only the trading day ends; the handler and queue are kept so the next open() reuses
			// them.
			handler.closeDay();
		}
		return 0;
	}

	@Override
	public String getErrorText(int errorno) {
		// The code passed in is ignored; the text of the most recent error is returned, even after
		// read() has reset the code.
		return lastErrorMsg.getLastErrorMsg();
	}

	@Override
	public String getProperty(String name) {
		log.info("getProperty");
		// Values arrive through setProperty() as Strings, which is what makes this cast succeed.
		return (String)params.getParameter(name);
	}

	@Override
	public int setProperty(String name, String value) {
		params.setParameter(name, value);
		return 0;
	}

	@Override
	public int resetData() {
		return 0;
	}

}
