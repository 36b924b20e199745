/*
 * Adapts RawDataHandler to the IPipe contract. Parameters set through setProperty land in the
 * PipeParams that the handler's init reads, so they must be set before the first open(). open()
 * builds the queue and handler once, starts the handler thread and begins a day, while read()
 * moves one queued CEContent per call into the caller's header and buffer. Errors raised in the
 * handler reach the caller through the shared ErrorMessage, whose code read() returns and then
 * clears.
 */
package com.belberel.ce.rawdata.app;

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

/**
 * RawData的数据源实现类，主要实现了从文件中进行数据合成并向外提供由RawData处理后的数据。
 * 
 */
public class RawDataPIPE implements IPipe {
	private static final Logger log = Logger.getLogger(RawDataPIPE.class);

	/** 数据缓冲队列 **/
	private Queue<CEContent> mdQueue;

	/** 系统参数 **/
	private PipeParams params;

	private AbstractHandler handler = null;

	/**
	 * Handed to the handler in open(), so codes set by the handler are returned from read().
	 */
	private ErrorMessage lastErrorMsg = new ErrorMessage();

	public RawDataPIPE() {
		params = new PipeParams();
	}

	@Override
	public void init(ApplicationContext appCtx, Properties properties)
			throws Exception {
	}

	@Override
	public int open() {
		// If init fails, handler and mdQueue go back to null so the next open() retries creation;
		// the code just recorded is returned.
		if (handler == null) {
			// 不重复创建handler
			mdQueue = new ConcurrentLinkedQueue<CEContent>();
			handler = new RawDataHandler();
			try {
				handler.setLastErrorMsg(lastErrorMsg);
				handler.init(params, mdQueue);
			} catch (Exception e) {
				lastErrorMsg.setLastMessage(50001,
						"RawDataHandler.init() error." + e.getMessage());
				log.error("RawDataHandler.init() error.", e);
				mdQueue = null;
				handler = null;
				return this.lastErrorMsg.getLastErrorCodeInt();
			}

			handler.start();
		}

		// Every open() empties the queue, so entries left from the previous day are never read.
		mdQueue.clear();
		handler.startDay();
		return 0;
	}

	@Override
	public int read(int[] head, byte[] content) {
		CEContent ceContent = null;

		// 当前无数据时立即返回
		if (mdQueue == null || mdQueue.isEmpty()) {
			// With no data, only length and count are set to 0, and the other header slots keep
			// their old values.
			head[IPipe.Length] = 0;
			head[IPipe.Count] = 0;
		} else {
			// 从队列中取出MD数据并且赋给消息头信息
			ceContent = mdQueue.poll();

			head[IPipe.Length] = ceContent.getLen(); // msglen
			head[IPipe.Count] = ceContent.getCount(); // count
			// The message type must be a numeric string; in file mode it is the tag 35 value
			// without its first two characters.
			head[IPipe.Type] = Integer.parseInt(ceContent.getMsgType()); // msgtype
			head[IPipe.TimeStamp] = ceContent.getTimestamp(); // timestamp
			head[IPipe.Duplicate] = 0; // mstimestamp
			head[IPipe.Sequence] = ceContent.getSeq(); // seq
			head[IPipe.Remain] = 0; // cs
			head[IPipe.TotalIn] = ceContent.getTotalin(); // totalin
			head[IPipe.Lost] = ceContent.getLost(); // lost
			
			// The caller's buffer must hold at least getLen() bytes.
			System.arraycopy(ceContent.getContent(), 0, content, 0, ceContent
					.getLen());
		}

		int ret = this.lastErrorMsg.getLastErrorCodeInt();
		if (ret != 0) {
			// compareAndSet resets the code only if it still holds the value read, so a newer code
			// set meanwhile by the handler thread is kept for the next call.
			this.lastErrorMsg.getLastErrorCode().compareAndSet(ret, 0);
		}

		return ret;
	}

	@Override
	public int close() {
		if (handler != null) {
			handler.closeDay();
		}

		return 0;
	}

	@Override
	public String getErrorText(int errorno) {
		return this.lastErrorMsg.getLastMessage(errorno);
	}

	@Override
	public String getProperty(String name) {
		return (String) (this.params.getParameter(name));
	}

	@Override
	public int setProperty(String name, String value) {
		this.params.setParameter(name, value);
		return 0;
	}

	@Override
	public int resetData() {
		return 0;
	}
}
