/*
 * Exposes SmallFileHandler through the IPipe interface. Properties given to setProperty are
 * collected into a PipeParams, and open() builds and starts the handler on first use before
 * starting a day. read() hands queued messages to the caller one at a time along with the last
 * error code. The handler fills mdQueue on its own thread while read() drains it, which is why the
 * queue is concurrent.
 */
package com.belberel.ce.smallfile.app;

import com.galnevel.idc.common.ApplicationContext;
import com.belberel.ce.IPipe;
import com.belberel.ce.app.AbstractHandler;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.config.PipeParams;

import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class SmallFilePIPE implements IPipe {
	private static final Logger log = Logger.getLogger(SmallFilePIPE.class);

	private Queue<CEContent> mdQueue;

	private AbstractHandler handler = null;

	private PipeParams params = new PipeParams();

	/**
	 * Shared with the handler, which records switch and length errors here for read() to report.
	 */
	private ErrorMessage lastErrorMsg = new ErrorMessage();

	@Override
	public void init(ApplicationContext context, Properties props) throws Exception {
	}

	/**
	 * On the first call this builds, initializes and starts the handler. If init fails, handler
	 * and queue are set back to null so a later open retries, and the error code is returned.
	 * Every successful open clears the queue and starts a new day.
	 */
	@Override
	public int open() {
		if (handler == null) {
			mdQueue = new ConcurrentLinkedQueue<CEContent>();
			handler = new SmallFileHandler();
			try {
				handler.setLastErrorMsg(lastErrorMsg);
				handler.init(params, mdQueue);
			} catch (Exception e) {
				lastErrorMsg.setLastMessage(50001,
						"SmallFileHandler.init() error:" + e.getMessage());
				log.error("SmallFileHandler.init() error.", e);
				mdQueue = null;
				handler = null;
				return lastErrorMsg.getLastErrorCodeInt();
			}
			handler.start();
		}
		mdQueue.clear();
		handler.startDay();
		return 0;
	}

	/**
	 * When the queue is empty only Length and Count are set to zero. Otherwise one message is
	 * polled and its header and bytes are copied out, and content must hold at least getLen bytes.
	 */
	@Override
	public int read(int[] head, byte[] content) {
		CEContent ceContent = null;
		if (mdQueue.isEmpty()) {
			head[IPipe.Length] = 0;
			head[IPipe.Count] = 0;
		} else {
			ceContent = mdQueue.poll();
			head[IPipe.Length] = ceContent.getLen();
			head[IPipe.Count] = ceContent.getCount();
			// msgout.msgtype must be numeric, or parseInt throws here.
			head[IPipe.Type] = Integer.parseInt(ceContent.getMsgType());
			head[IPipe.TimeStamp] = ceContent.getTimestamp();
			head[IPipe.Duplicate] = 0;
			head[IPipe.Sequence] = ceContent.getSeq();
			head[IPipe.Remain] = 0;
			head[IPipe.TotalIn] = ceContent.getTotalin();
			head[IPipe.Lost] = ceContent.getLost();
			System.arraycopy(ceContent.getContent(), 0, content, 0, ceContent.getLen());
		}
		// Returns the pending error code and then clears it, so each error is reported by one read
		// only.
		int ret = lastErrorMsg.getLastErrorCodeInt();
		if (ret != 0)
			lastErrorMsg.setLastErrorCode(0);
		return ret;
	}

	@Override
	public int resetData() {
		return 0;
	}

	@Override
	public int close() {
		if (handler != null)
			handler.closeDay();
		return 0;
	}

	@Override
	public int setProperty(String name, String value) {
		params.setParameter(name, value);
		return 0;
	}

	@Override
	public String getProperty(String name) {
		return (String) params.getParameter(name);
	}

	@Override
	public String getErrorText(int errorno) {
		return lastErrorMsg.getLastMessage(errorno);
	}
}
