/*
 * Writes file content received as ByteBuffers into one output file per day, replacing the whole
 * file each time so it holds only the latest content. init() reads the market, output directory,
 * file name pattern and encoding, and startDay() builds the dated output path. handler() drains
 * streamQueue and writes each buffer under writelock. closeDay() takes the same lock, so the
 * stream is never closed in the middle of a write.
 */
package com.belberel.ce.smallfile.app;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.mktdt.app.VSSMktdtHandler;
import com.belberel.ce.mktdt.util.DateFormatRegexHelper;
import com.belberel.ce.mktdt.util.RegexHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VSSSmallFileHandler extends VSSMktdtHandler {
	protected String market = "";
	protected String outputFilePath = "";
	protected String outputFilePathInit = "";
	protected String fileName = "";
	protected String fileNameInit = "";
	protected String encode = "GBK";
	protected String serviceID = "";

	/**
	 * Opened on the first write and set back to null by close(), so the next write reopens it.
	 */
	protected FileOutputStream fos = null;
	/**
	 * Makes the start-of-output message log once per day, on the first buffer written.
	 */
	protected boolean firstFlg = true;

	protected Object writelock = new Object();

	@Override
	public void init(PipeParams pipeparams, Queue<CEContent> mdQueue) throws Exception {
		// The inherited streamQueue is created here; it is the source that handler() drains.
		streamQueue = new ConcurrentLinkedQueue<ByteBuffer>();
		pipeParams = pipeparams;

		Object tmpObj = pipeParams.getParameter("market");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			throw new Exception("VSSSmallFileHandler.init() market is empty or does not exist in properites.");
		}
		market = tmpObj.toString().trim();

		tmpObj = pipeParams.getParameter("outputFilePath");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			throw new Exception(
					"VSSSmallFileHandler.init() outputFilePath is empty or does not exist in properites.");
		}
		outputFilePathInit = tmpObj.toString().trim();

		tmpObj = pipeParams.getParameter("fileName");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			throw new Exception("VSSSmallFileHandler.init() fileName is empty or does not exist in properites.");
		}
		fileNameInit = tmpObj.toString().trim();

		tmpObj = pipeParams.getParameter("encode");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			throw new Exception("VSSSmallFileHandler.init() encode is empty or does not exist in properites.");
		}
		encode = tmpObj.toString().trim();

		serviceID = market + "SmallFileMessageService";
	}

	@Override
	public void handler() {
		ByteBuffer buf = null;
		// Drains every queued buffer in order; each one overwrites the file, so only the last
		// survives on disk.
		while (!streamQueue.isEmpty()) {
			buf = streamQueue.poll();
			byte[] fileContent = new byte[buf.remaining()];
			buf.get(fileContent);

			synchronized (writelock) {
				long doneStart = System.currentTimeMillis();
				write(fileContent);
				long doneEnd = System.currentTimeMillis();
				LogQ.debug(serviceID + ",write file consume time:" + (doneEnd - doneStart));
			}
			if (firstFlg) {
				LogQ.info(serviceID + "开始输出行情文件：" + outputFilePath);
				firstFlg = false;
			}
		}
	}

	/**
	 * Truncates to the new length before writing from offset 0. For example, a 500-byte file
	 * followed by 300 new bytes becomes exactly those 300 bytes, with no stale tail. The data is
	 * then flushed and synced to disk.
	 */
	protected void write(byte[] fileContent) {
		try {
			if (fos == null)
				fos = new FileOutputStream(outputFilePath, false);
			// overwrite the whole file with the latest content
			fos.getChannel().truncate(fileContent.length);
			fos.getChannel().position(0);
			fos.write(fileContent);
			fos.flush();
			fos.getFD().sync();
		} catch (Exception e) {
			String errorMsg = "行情数据输出路径(" + outputFilePath + ")无法读写，请确认路径是否正确且可用";
			LogQ.error(serviceID + " => " + errorMsg + ",error:" + e.getMessage());

			// After a failure the stream is closed and reopened for later writes; the content that
			// failed is not written again.
			close();
			try {
				fos = new FileOutputStream(this.outputFilePath, false);
			} catch (FileNotFoundException e1) {
				LogQ.error(serviceID + " => 创建行情数据文件输出流错误：" + e1.getMessage());
			}
		}
	}

	@Override
	public void startDay() {
		// The current date fills the date patterns in both the directory and the file name.
		Date tradeDate = new Date();

		// Ensures a trailing separator so the file name can be appended directly.
		if (!outputFilePathInit.endsWith(File.separator))
			outputFilePathInit += File.separator;

		RegexHelper dateFormatRegex = new DateFormatRegexHelper();
		fileName = dateFormatRegex.regexString(fileNameInit, tradeDate);
		outputFilePath = dateFormatRegex.regexString(outputFilePathInit, tradeDate);

		outputFilePath += fileName;

		LogQ.info(serviceID + " SmallFileWrite:" + outputFilePath);
		firstFlg = true;
		streamQueue.clear();
		isOpen.set(true);
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * Closes the stream if one is open and always sets it to null, even when close throws.
	 */
	protected void close() {
		if (this.fos != null) {
			try {
				LogQ.debug(serviceID + " => VSSSmallFileHandler.closeDay() outputfile=" + outputFilePath
						+ " happen to close");
				this.fos.close();
			} catch (Exception e) {
				LogQ.error(serviceID + " => VSSSmallFileHandler.closeDay() " + e.getMessage());
			} finally {
				this.fos = null;
			}
		}
	}

	/**
	 * Closes under writelock, so any write in progress finishes before the stream is released.
	 */
	@Override
	public void closeDay() {
		isOpen.set(false);
		synchronized (writelock) {
			close();
		}
	}
}
