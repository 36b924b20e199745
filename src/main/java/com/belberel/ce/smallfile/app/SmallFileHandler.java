/*
 * Polls a market data file on disk and turns its whole content into messages on a shared queue,
 * driven by a four-state loop. run() calls handler() over and over while the day is open, and
 * handler() dispatches on state. FileSwitch picks the host or standby path, FileCheck asks the
 * reader whether the file changed, FileRead loads it, and QuotMake copies it into a CEContent and
 * enqueues it. Each step sets the next state, and any exception sends the loop back to FileSwitch.
 * init() must run before startDay(), which resolves the dated paths and wakes the looping thread.
 */
package com.belberel.ce.smallfile.app;

import com.belberel.ce.app.AbstractHandler;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.rule.ImageRule;
import com.belberel.ce.config.PipeParams;
import com.belberel.ce.mktdt.app.MktdtSnapController;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.file.MktdtRead;
import com.belberel.ce.mktdt.util.DateFormatRegexHelper;
import com.belberel.ce.mktdt.util.RegexHelper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

public class SmallFileHandler extends AbstractHandler {
	/**
	 * States of the polling loop; handler() runs the step for the current state, and that step
	 * chooses the next one.
	 */
	public enum MKTDTState {
		FileSwitch, FileCheck, FileRead, QuotMake
	}


	protected static final Logger log = Logger.getLogger(SmallFileHandler.class);

	protected PipeParams params;

	protected Queue<CEContent> mdQueue;

	/**
	 * Message being filled; it is replaced by a new instance right after each enqueue, so a queued
	 * object is never changed again.
	 */
	protected CEContent content = null;

	protected String market = "";

	protected MktdtRead mktdtRead = new MktdtRead();

	/**
	 * Flipped by every switchSource call and read there to choose between host and standby;
	 * startDay does not reset it.
	 */
	protected boolean isHost = false;

	/**
	 * Dated paths resolved in startDay from the *Init patterns; standbyFilePath is null when no
	 * standby is configured.
	 */
	protected String hostFilePath = "";

	protected String hostFilePathInit = "";

	protected String standbyFilePath = "";

	protected String standbyFilePathInit = "";

	/**
	 * Time of the last successful read or the last timeout; isTimeout measures the gap from it.
	 */
	protected long fileUpdateTime = 0;

	protected int quotInterval;

	protected int quotTickTime;

	protected int fileTimeout;

	protected String encode = "GBK";

	protected int fullimagePeriod;

	protected int readInterval;

	protected String curFilePath = "";

	protected String msgoutType = "";

	/**
	 * Sequence number given to each enqueued message, incremented once per message and not reset
	 * in this class.
	 */
	protected int seq = 0;

	protected static final String RULE_KEY = "ALL_CONTENT";

	protected MKTDTState state;

	protected MktdtSnapController snapController = null;

	/**
	 * Last content forwarded per rule key; this class only stores RULE_KEY, so the map holds at
	 * most one entry.
	 */
	protected Map<String, byte[]> lastRecContentMap = new HashMap<String, byte[]>();

	protected String serviceID = "";

	protected int maxLen = 32000;

	/**
	 * Reallocated in init once maxLen may have been overridden by file.maxLength.
	 */
	protected ByteBuffer buffer = ByteBuffer.allocate(maxLen);

	protected boolean showMsg = false;

	/**
	 * Throws when market, hostFilePath, encode, incInterval, fullimagePeriod or msgout.msgtype is
	 * missing or blank; a non-numeric number makes Integer.parseInt throw NumberFormatException.
	 */
	@Override
	public void init(PipeParams params, Queue<CEContent> mdQueue) throws Exception {
		this.params = params;
		this.mdQueue = mdQueue;
		content = new CEContent();
		Object tmpObj = this.params.getParameter("market");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			log.error("SmallFileHandler.init() market is empty or does not exist in properites.");
			throw new Exception("SmallFileHandler.init() market is empty or does not exist in properites.");
		}
		market = tmpObj.toString().trim();

		tmpObj = this.params.getParameter("hostFilePath");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			log.error("SmallFileHandler.init() hostFilePath is empty or does not exist in properites.");
			throw new Exception("SmallFileHandler.init() hostFilePath is empty or does not exist in properites.");
		}
		hostFilePathInit = tmpObj.toString().trim();

		tmpObj = this.params.getParameter("standbyFilePath");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			// A null standby path makes switchSource pick the host path on every switch.
			standbyFilePathInit = null;
		} else
			standbyFilePathInit = tmpObj.toString().trim();

		tmpObj = this.params.getParameter("encode");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			log.error("SmallFileHandler.init() encode is empty or does not exist in properites.");
			throw new Exception("SmallFileHandler.init() encode is empty or does not exist in properites.");
		}
		encode = tmpObj.toString().trim();

		tmpObj = this.params.getParameter("incInterval");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			log.error("SmallFileHandler.init() invalid number format or no value for incInterval.");
			throw new Exception("SmallFileHandler.init() invalid number format or no value for incInterval.");
		}
		quotInterval = Integer.parseInt(tmpObj.toString().trim());

		tmpObj = this.params.getParameter("fullimagePeriod");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			log.error("SmallFileHandler.init() invalid number format or no value for fullimagePeriod.");
			throw new Exception("SmallFileHandler.init() invalid number format or no value for fullimagePeriod.");
		}
		fullimagePeriod = Integer.parseInt(tmpObj.toString().trim());

		tmpObj = this.params.getParameter("msgout.msgtype");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			log.error("SmallFileHandler.init() msgout.msgtype is empty or does not exist in properites.");
			throw new Exception(
					"SmallFileHandler.init() msgout.msgtype is empty or does not exist in properites.");
		}
		msgoutType = tmpObj.toString().trim();
		// Example: incInterval 1000 gives a 100 ms tick, which is also the default readInterval.
		quotTickTime = quotInterval / 10;

		tmpObj = this.params.getParameter("readInterval");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			readInterval = quotTickTime;
		} else {
			readInterval = Integer.parseInt(tmpObj.toString().trim());
		}
		tmpObj = this.params.getParameter("timeout");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			// Default timeout is five and a half intervals, e.g. incInterval 1000 gives 5000 + 500
			// = 5500 ms.
			fileTimeout = 5 * quotInterval + quotInterval / 2;
		} else {
			fileTimeout = Integer.parseInt(tmpObj.toString().trim());
		}
		tmpObj = this.params.getParameter("file.maxLength");
		if (tmpObj != null && !tmpObj.toString().trim().equals(""))
			maxLen = Integer.parseInt(tmpObj.toString().trim());
		buffer = ByteBuffer.allocate(maxLen);

		tmpObj = this.params.getParameter("ShowMessage");
		if (tmpObj != null && tmpObj.toString().trim().equals("true"))
			showMsg = true;

		serviceID = market + SmallFileHandler.class.getSimpleName();
		// The controller is built only once, so a later init keeps the intervals it was first
		// given.
		if (snapController == null) {
			snapController = new MktdtSnapController(serviceID);
			snapController.setFullInterval(fullimagePeriod);
			snapController.setUpdateInterval(quotInterval);
		}
	}

	/**
	 * Example with a standby configured: isHost false picks standby and then becomes true, so the
	 * next call picks host. Switches therefore alternate between the two paths.
	 */
	protected void switchSource() {
		if (isHost || standbyFilePath == null) {
			curFilePath = hostFilePath;
		} else {
			curFilePath = standbyFilePath;
		}
		log.warn("SmallFileHandler.changeCS() change filepath to " + curFilePath);
		lastErrorMsg.setLastMessage(60100, "SmallFileHandler.changeCS() change filepath to " + curFilePath);
		isHost = !isHost;
		mktdtRead.setFilePath(curFilePath);
		// After a switch the loop checks the newly chosen file for changes.
		state = MKTDTState.FileCheck;
	}

	@Override
	public void changeCS() {
		switchSource();
	}

	/**
	 * Resets fileUpdateTime when it fires, so the next timeout is counted from this moment and
	 * does not fire again on every call.
	 */
	protected boolean isTimeout() {
		long now = System.currentTimeMillis();
		if ((now - fileUpdateTime) > fileTimeout) {
			fileUpdateTime = now;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resends each stored content whose key the controller marks FULLIMAGE, which keeps periodic
	 * full images flowing while the file is unchanged.
	 */
	protected void sendFullImage() {
		for (Map.Entry<String, byte[]> entry : lastRecContentMap.entrySet()) {
			if (snapController.control(entry.getKey()) == ImageRule.FULLIMAGE) {
				if (showMsg) {
					try {
						log.info("SmallFileHandler file content:" + new String(entry.getValue(), encode));
					} catch (UnsupportedEncodingException notHappen) {

					}
				}
				content.setMsgType(msgoutType);
				content.setCount(1);
				content.setLen(entry.getValue().length);
				content.setSeq(seq++);
				content.setContent(entry.getValue());
				mdQueue.add(content);
				content = new CEContent();
			}
		}
	}

	protected void checkFileUpdate() {
		long nowtime = System.currentTimeMillis();
		int ret = mktdtRead.isModify();

		// A positive result means the file changed; zero and negative results resend full images,
		// and a negative one always forces a switch.
		if (ret > 0) {
			state = MKTDTState.FileRead;
		} else {
			sendFullImage();
			if (isTimeout())
				state = MKTDTState.FileSwitch;
			if (ret < 0)
				state = MKTDTState.FileSwitch;
			// The sleep subtracts the time already spent, e.g. readInterval 300 and 40 ms spent ->
			// 260 ms. A negative spentTime, from the clock moving back, skips the sleep.
			int spentTime = (int) (System.currentTimeMillis() - nowtime);
			if (spentTime >= 0 && (readInterval - spentTime) > 0)
				try {
					Thread.sleep(readInterval - spentTime);
				} catch (InterruptedException e) {
				}
		}
	}

	protected void readQuote() {
		try {
			// Waits a full readInterval before reading the changed file.
			Thread.sleep(readInterval);
		} catch (InterruptedException e) {
		}
		int ret = mktdtRead.read(1);
		if (ret > 0) {
			// Content longer than maxLen cannot fit the buffer, so it is rejected and the source
			// is switched.
			if (mktdtRead.getTxtLength() > maxLen) {
				lastErrorMsg.setLastMessage(60101, "SmallFileHandler.readQuote() handler "
						+ mktdtRead.getFilePath() + " exceed the max length.");
				state = MKTDTState.FileSwitch;
			} else {
				// Refreshing the update time here is what keeps isTimeout from firing while the
				// file keeps changing.
				fileUpdateTime = System.currentTimeMillis();
				state = MKTDTState.QuotMake;
			}
		} else if (ret < 0) {
			sendFullImage();
			log.error("SmallFileHandler.readQuote() Read " + mktdtRead.getFilePath() + " file failed.");
			try {
				Thread.sleep(readInterval);
			} catch (InterruptedException e) {
			}
			state = MKTDTState.FileSwitch;
		} else {
			sendFullImage();
			state = MKTDTState.FileSwitch;
			try {
				Thread.sleep(readInterval);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void parseRecMessage() throws FileMessageException {
		// The reader fills buffer, and the bytes between its position and limit are copied out as
		// the message body.
		mktdtRead.getLine(buffer, maxLen, mktdtRead.getTxtLength());
		byte[] fileContent = new byte[buffer.remaining()];
		buffer.get(fileContent);
		if (showMsg) {
			try {
				log.info("SmallFileHandler file content:" + new String(fileContent, encode));
			} catch (UnsupportedEncodingException notHappen) {

			}
		}
		// The controller decides on each call whether a full image is due, and then the content is
		// sent even if it is unchanged.
		int retRule = snapController.control(RULE_KEY);
		if (retRule == ImageRule.FULLIMAGE) {
			content.setMsgType(msgoutType);
			content.setCount(1);
			content.setLen(mktdtRead.getTxtLength());
			content.setSeq(seq++);
			content.setContent(fileContent);
			mdQueue.add(content);
			content = new CEContent();
			// Stored so later identical reads are skipped and sendFullImage has content to resend.
			lastRecContentMap.put(RULE_KEY, fileContent);
		} else {
			// only forward content that differs from the last one sent
			if (Arrays.equals(lastRecContentMap.get(RULE_KEY), fileContent)) {
			} else {
				content.setMsgType(msgoutType);
				content.setCount(1);
				content.setLen(mktdtRead.getTxtLength());
				content.setSeq(seq++);
				content.setContent(fileContent);
				mdQueue.add(content);
				content = new CEContent();
				lastRecContentMap.put(RULE_KEY, fileContent);
			}
		}
		state = MKTDTState.FileCheck;
	}

	/**
	 * Any exception from a step is logged and sends the loop to FileSwitch. The reader's path is
	 * set again to curFilePath after every step.
	 */
	@Override
	public void handler() {
		try {
			switch (state) {
			case FileSwitch:
				switchSource();
				break;
			case FileCheck:
				checkFileUpdate();
				break;
			case FileRead:
				readQuote();
				break;
			case QuotMake:
				parseRecMessage();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			state = MKTDTState.FileSwitch;
			log.warn(
					"SmallFileHandler.handler() parser file " + curFilePath + " error.", e);
		}
		mktdtRead.setFilePath(curFilePath);
	}

	/**
	 * Never returns. While isOpen is false the thread waits on this object's monitor until
	 * startDay notifies it; closeDay only takes effect before the next step.
	 */
	@Override
	public void run() {
		while (true) {
			synchronized (this) {
				if (!isOpen.get()) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						log.error("SmallFileHandler.run() wait error.", e);
					}
				}
			}
			handler();
		}
	}

	/**
	 * Resets the snap controller, dates both paths for the new day and clears the stored content.
	 * It then starts the loop in FileSwitch and wakes the waiting run thread.
	 */
	@Override
	public void startDay() {
		if (snapController != null)
			snapController.reset();

		fileUpdateTime = System.currentTimeMillis();
		// With the map empty, no full image is resent until new content has been read.
		lastRecContentMap.clear();
		RegexHelper dateFormatRegex = new DateFormatRegexHelper();
		hostFilePath = dateFormatRegex.regexString(hostFilePathInit);

		if (standbyFilePathInit != null) {
			standbyFilePath = dateFormatRegex.regexString(standbyFilePathInit);
		} else {
			standbyFilePath = null;
		}
		state = MKTDTState.FileSwitch;
		isOpen.set(true);
		synchronized (this) {
			this.notify();
		}
	}

	/**
	 * Only clears the open flag; the run thread finishes its current step and then waits.
	 */
	@Override
	public void closeDay() {
		isOpen.set(false);
	}
}
