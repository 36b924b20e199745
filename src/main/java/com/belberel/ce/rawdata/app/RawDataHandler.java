/*
 * Replays a market-data file, or generates synthetic messages, into the CEContent queue that
 * RawDataPIPE reads. In file mode, init opens the file, sets the codec header and attaches the
 * optional rules to a RawDataSnapController. Each handler() pass then reads one chunk and decodes
 * it into STEP messages held in stepQueue. It publishes queued messages from the head for as long
 * as the controller permits. In "make" mode, make() instead emits fixed-size messages at a
 * configured interval. The run thread waits while isOpen is false: startDay resets state, sets
 * isOpen and wakes the thread, and closeDay clears isOpen and closes the file.
 */
package com.belberel.ce.rawdata.app;

import com.belberel.ce.app.AbstractHandler;
import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.ISnapController;
import com.belberel.ce.app.codec.ICodec;
import com.belberel.ce.app.codec.STEPCodec;
import com.belberel.ce.app.codec.STEPCodecFactory;
import com.belberel.ce.app.rule.ContentFilterRule;
import com.belberel.ce.app.rule.SpeedRule;
import com.belberel.ce.app.rule.TimeDelayedRule;
import com.belberel.ce.app.rule.TimeFilterRule;
import com.belberel.ce.app.step.CommonSTEP;
import com.belberel.ce.config.PipeParams;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class RawDataHandler extends AbstractHandler {

	protected static final Logger log = Logger
			.getLogger(RawDataHandler.class);
	/**
	 * Output queue supplied by RawDataPIPE, which polls one entry per read() call.
	 */
	protected Queue<CEContent> mdQueue;
	protected PipeParams params;

	/** 读取文件的路径 (包含文件名) **/
	protected String filePath;

	/** 读文件用的输入流 **/
	protected InputStream in = null;

	/** 编解码器，这里直接使用FIX，因为STEP与FIX一样 **/
	protected ICodec codec = STEPCodecFactory.getInstance().createCodec();

	/** 消息格式，STEP. or LFIX **/
	protected String stepFormat = "";

	/** 循环读入文件用到的值 **/
	protected int byteread = 0;
	/**
	 * Running total of bytes read from the file across all handler() passes.
	 */
	protected int bytesum = 0;
	/** 读取缓冲区大小 **/
	protected static final int bufSize = 512 * 1024;

	/** FIX解码后的数据缓存 **/
	protected boolean isEOF = false;
	protected boolean isRead = true;
	/**
	 * Decoded messages awaiting a publish decision; the head stays queued until it is published,
	 * discarded or dropped as malformed.
	 */
	protected Queue<byte[]> stepQueue;

	/** STEP数据缓存队列的最大条数 **/
	protected int queueMaxSize = 500;

	/** 快照服务 **/
	protected RawDataSnapController snapCtrl;

	/**
	 * Parses tag 52 values of the form yyyyMMdd-HH:mm:ss into epoch milliseconds for the rules.
	 */
	protected static final DateFormat dateFormat = new SimpleDateFormat(
			"yyyyMMdd-HH:mm:ss");

	/** ce缓存 **/
	protected CEContent content = null;
	/**
	 * Passed to the time filter when the first message of a day fixes the filter date; 0 when the
	 * parameter is absent.
	 */
	private int beginTime;
	private int endTime;

	// RawData的处理服务
	private TimeFilterRule timefilterRule;
	private TimeDelayedRule timeDelayedRule = null;
	private SpeedRule speedRule = null;

	/**
	 * "make" selects synthetic generation in make(); any other value selects file replay in
	 * handler().
	 */
	private String mode = "file";
	private String msgtypeOut;

	/**
	 * Used only in make mode: lastSendTime and sendInterval pace the batches, and sendCount and
	 * bytesLength size them.
	 */
	private long lastSendTime = 0;
	private long sendInterval = 500;
	private int sendCount = 5;
	private int bytesLength = 32000;

	/**
	 * One array allocated in init and set as the payload of every synthetic message.
	 */
	private byte[] bytes = null;
	/**
	 * Sequence for synthetic messages; startDay sets it back to 0 in make mode.
	 */
	private AtomicInteger seqNum = new AtomicInteger(0);

	/**
	 * Keeps a missing file from being logged on every pass; startDay clears it so a new day
	 * reports the failure again.
	 */
	private boolean isOpenFileError = false;

	/**
	 * Missing required parameters throw, and RawDataPIPE.open turns the exception into error
	 * 50001; a non-numeric value fails in Integer.parseInt. Make mode needs msgout.msgtype,
	 * incInterval, send.count and bytes.length, while file mode needs File.pathname and treats the
	 * other parameters as optional.
	 */
	@Override
	public void init(PipeParams params, Queue<CEContent> ceQueue)
			throws Exception {
		// 传入参数
		this.params = params;
		this.mdQueue = ceQueue;
		content = new CEContent();

		// 创建PIPE需要的资源
		stepQueue = new ConcurrentLinkedQueue<byte[]>();
		// Created before parameter parsing so that each configured rule can be attached to it as
		// it is built.
		snapCtrl = new RawDataSnapController();

		Object tmpObj = null;

		tmpObj = this.params.getParameter("mode");
		if (tmpObj == null || tmpObj.toString().trim().equals("")) {
			log.error("mode is empty or does not exist in properites.");
			throw new Exception("mode is empty or does not exist in properites.");
		} else {
			mode = tmpObj.toString();
			if (mode.equals("make")) {
				tmpObj = this.params.getParameter("msgout.msgtype");
				if (tmpObj == null
						|| tmpObj.toString().trim()
								.equals("")) {
					log
							.error("RawDataHandler.init() invalid number format or no value for OUTPUT_MSGTYPE.");
					throw new Exception(
							"RawDataHandler.init() invalid number format or no value for OUTPUT_MSGTYPE.");
				} else {
					msgtypeOut = tmpObj.toString();
				}

				tmpObj = this.params.getParameter("incInterval");
				if (tmpObj == null
						|| tmpObj.toString().trim().equals("")) {
					log
							.error("RawDataHandler.init() invalid number format or no value for incInterval.");
					throw new Exception(
							"RawDataHandler.init() invalid number format or no value for incInterval.");
				} else {
					sendInterval = Integer
							.parseInt(tmpObj.toString());
				}

				tmpObj = this.params.getParameter("send.count");
				if (tmpObj == null
						|| tmpObj.toString().trim().equals("")) {
					log
							.error("RawDataHandler.init() invalid number format or no value for send.count.");
					throw new Exception(
							"RawDataHandler.init() invalid number format or no value for send.count.");
				} else {
					sendCount = Integer
							.parseInt(tmpObj.toString());
				}

				tmpObj = this.params.getParameter("bytes.length");
				if (tmpObj == null
						|| tmpObj.toString().trim().equals("")) {
					log
							.error("RawDataHandler.init() invalid number format or no value for bytes.length.");
					throw new Exception(
							"RawDataHandler.init() invalid number format or no value for bytes.length.");
				} else {
					bytesLength = Integer.parseInt(tmpObj
							.toString());

					// The payload size equals bytes.length; for example, 32000 gives a 32000-byte
					// content with len 32000 on every message.
					bytes = new byte[bytesLength];
				}

				// Returning here skips all file settings, so filePath, the codec header and every
				// rule stay unset in make mode.
				return;
			}

			// 参数检查
			tmpObj = this.params.getParameter("File.pathname");
			if (tmpObj == null
					|| tmpObj.toString().trim().equals("")) {
				log
						.error("File.pathname is empty or does not exist in properites.");
				throw new Exception(
						"File.pathname is empty or does not exist in properites.");
			} else {
				filePath = tmpObj.toString();
				in = new FileInputStream(filePath);
			}

			// The format chooses the begin-string header set on the codec: LFIX maps to FIXT.1.1
			// and STEP to STEP.1.0.0.
			tmpObj = this.params.getParameter("File.format");
			if (tmpObj == null || tmpObj.toString().trim().equals("")) {
				log.error("File.format is empty in properites.");
				// An empty format only logs and falls back to STEP instead of failing init.
				stepFormat = "8=STEP.1.0.0";
			} else {
				if (tmpObj.toString().trim().equals("LFIX")) {
					stepFormat = "8=FIXT.1.1";
				} else if (tmpObj.toString().trim().equals("STEP")) {
					stepFormat = "8=STEP.1.0.0";
				} else {
					log.error("File.format "
							+ tmpObj.toString() + " not defined.");
					throw new Exception("File.format "
							+ tmpObj.toString() + " not defined.");
				}
			}

			// 设置编解码器的消息头格式
			((STEPCodec) codec).setFIXHeader(stepFormat);

			tmpObj = this.params.getParameter("STEPQueue.MaxSize");
			if (tmpObj == null
					|| tmpObj.toString().trim().equals("")) {
				log
						.info("STEPQueue.MaxSize is empty in properites,use default 500.");
			} else {
				queueMaxSize = Integer.parseInt(tmpObj.toString()
						.trim());
			}

			// 参数检查
			tmpObj = this.params.getParameter("Speed");
			// The speed rule is optional; without it, control() returns PERMIT once the other
			// rules pass.
			if ((tmpObj != null) && (!tmpObj.toString().trim().equals(""))) {
				int speed = Integer.parseInt(tmpObj.toString().trim());
				speedRule = new SpeedRule();
				speedRule.setSpeed(speed);
				snapCtrl.setSpeedRule(speedRule);
			} else {
				log.info("RawDataHandler.init() speed rule will not work.");
			}

			// 初始化时间过滤规则
			timefilterRule = new TimeFilterRule();
			// Created unconditionally in file mode because handler() calls
			// timefilterRule.getDate() on every message without a null check.
			snapCtrl.setTimefilterRule(timefilterRule);

			tmpObj = this.params.getParameter("BeginTime");
			if ((tmpObj != null) && (!tmpObj.toString().trim().equals(""))) {
				beginTime = Integer.parseInt(tmpObj.toString().trim());
			} else {
				beginTime = 0;
			}

			tmpObj = this.params.getParameter("EndTime");
			if ((tmpObj != null) && (!tmpObj.toString().trim().equals(""))) {
				endTime = Integer.parseInt(tmpObj.toString().trim());
			} else {
				endTime = 0;
			}

			tmpObj = this.params.getParameter("ContentFilter");
			if ((tmpObj != null) && (!tmpObj.toString().trim().equals(""))) {
				ContentFilterRule categoryFilterRule = new ContentFilterRule();
				categoryFilterRule.setFilterString(tmpObj.toString().trim());
				snapCtrl.setCategoryFileterRule(categoryFilterRule);
			} else {
				log
						.info("RawDataHandler.init() category filter rule will not work.");
			}

			tmpObj = this.params.getParameter("TimeDelayed");
			// 初始化延迟回放规则
			if ((tmpObj != null) && (!tmpObj.toString().trim().equals(""))) {
				int timeDelayed = Integer.parseInt(tmpObj.toString().trim());
				timeDelayedRule = new TimeDelayedRule();
				timeDelayedRule.setTimeDelayed(timeDelayed);
				snapCtrl.setTimeDelayedRule(timeDelayedRule);
			} else {
				log.info("RawDataHandler.init() time delayed rule will not work.");
			}
		}

	}

	/**
	 * Each pass checks isOpen once and blocks in wait() until startDay notifies. It then runs one
	 * make() or handler() step and sleeps 1 ms so the loop does not spin.
	 */
	@Override
	public void run() {
		long runTime = 1;

		while (true) {
			synchronized (this) {
				if (!isOpen.get()) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						log.error("RawDataHandler.run() wait error.", e);
					}
				}
			}

			if (mode.equals("make")) {
				make();
			} else {
				handler();
			}

			try {
				Thread.sleep(runTime);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void changeCS() {
	}

	/**
	 * Emits one batch only when at least sendInterval ms have passed since the previous batch. For
	 * example, incInterval=500 and send.count=5 give at most 5 messages per 500 ms, about 10 per
	 * second.
	 */
	public void make() {
		long now = System.currentTimeMillis();
		if ((now - lastSendTime) >= sendInterval) {
			lastSendTime = now;

			for (int i = 0; i < sendCount; i++) {
				content.setMsgType(msgtypeOut);
				content.setCount(1);
				content.setLen(bytesLength);
				content.setSeq(seqNum.getAndIncrement());
				content.setContent(bytes);

				mdQueue.add(content);
				// A new CEContent follows every add because the queued object now belongs to the
				// reader; reusing it would overwrite entries already queued.
				content = new CEContent();
			}
		}
	}

	/**
	 * Reopens the file if needed, reads one chunk of up to bufSize bytes when isRead allows, then
	 * drains stepQueue until it is empty or the controller asks to wait.
	 */
	@Override
	public void handler() {
		// The error code is cleared at the start of every pass, so read() only sees codes raised
		// in the current or a later pass.
		lastErrorMsg.setLastErrorCode(0);

		if (in == null) {
			try {
				in = new FileInputStream(filePath);
				log.info("RawDataHandler open file " + filePath
						+ " success.");
			} catch (FileNotFoundException e) {
				in = null;
				if (!isOpenFileError) {
					log.error("RawDataHandler.handler() error.", e);
					lastErrorMsg.setLastMessage(60104,
							"RawDataHandler.handler() error "
									+ e.getMessage());
					isOpenFileError = true;
				}
			}
		}

		// 读文件
		if (isRead && in != null) {
			byte[] buffer = new byte[bufSize];
			try {
				// 将文件内容读取到缓冲区中
				if ((byteread = in.read(buffer)) != -1) {
					// 记录读取到文件的长度
					bytesum += byteread;
					// Wraps only the byteread bytes actually read so the decoder never sees the
					// unused tail of the buffer.
					ByteBuffer inBuf = ByteBuffer.wrap(buffer, 0, byteread);
					// Each decoded message is copied into its own byte array, so queued entries do
					// not depend on this buffer.
					ByteBuffer[] pckts = codec.decode(inBuf);
					if (pckts != null) {
						for (int i = 0; i < pckts.length; i++) {
							byte[] stepMsg = new byte[pckts[i].remaining()];
							pckts[i].get(stepMsg);
							stepQueue.add(stepMsg);
						}
					}

					// 重置文件结束标志以便下次从队列中获取消息
					if (isEOF) {
						isEOF = false;
					}
				} else {
					// End of file is logged and reported once. Because isEOF is cleared whenever a
					// later read returns data, an appended file produces a new report at its next
					// end.
					if (!isEOF) {
						log.info("RawDataHandler.handler() read "
								+ filePath + " end-of-file.");
						lastErrorMsg.setLastMessage(70100,
								"RawDataHandler.handler() read " + filePath
										+ " end-of-file.");
						isEOF = true;
					}
				}
			} catch (Exception e) {
				log.error("RawDataHandler.handler() error.", e);
				lastErrorMsg.setLastMessage(60103,
						"RawDataHandler.handler() error:" + e.getMessage());
			}
		}

		// 发布数据
		byte[] stepMsg = null;

		while (!stepQueue.isEmpty()) {
			// peek rather than poll keeps the message at the head, so a "wait" result retries the
			// same message on the next pass.
			stepMsg = stepQueue.peek();
			String stepStr = new String(stepMsg);

			String s10142 = CommonSTEP.getValue(stepStr, "10142=");
			String s10072 = CommonSTEP.getValue(stepStr, "10072=");
			String msgType = CommonSTEP.getValue(stepStr, "35=");
			String s52 = CommonSTEP.getValue(stepStr, "52=");
			String s95 = CommonSTEP.getValue(stepStr, "95=");

			long dateCurTime = 0;
			try {
				// A tag 52 value that is missing or does not match the format drops the message,
				// since every rule needs its time.
				dateCurTime = dateFormat.parse(s52).getTime();
			} catch (Exception e) {
				log.error("RawDataHandler.handler() parse tag52 [" + s52
						+ "] error," + "tag10072=" + s10072 + ";tag35="
						+ msgType, e);
				stepQueue.poll();
				continue;
			}

			String strDate;
			// Date 0 marks the first usable message since start or reset. Its first eight
			// characters set the filter date, and its time anchors the delay rule; the speed rule
			// starts from the delay rule's computed first time.
			if (timefilterRule.getDate() == 0) {
				strDate = s52.substring(0, 8);
				try {
					timefilterRule.setDate(Integer.parseInt(strDate));
					timefilterRule.setBeginTime(beginTime);
					timefilterRule.setEndTime(endTime);

					if (timeDelayedRule != null) {
						timeDelayedRule.setFirstFileDateTime(dateCurTime);
						if (speedRule != null) {
							speedRule.setFirstTime(timeDelayedRule
									.getFirstComputeTime());
						}
					}

				} catch (NumberFormatException e) {
					log.error("RawDataHandler.handler() parse date "
							+ strDate + " error.", e);
					stepQueue.poll();
					continue;
				}
			}

			// Messages lacking any of these tags, or with a non-numeric tag 95 or 10072, are dropped
			// rather than held.
			if (s10142 == null || s95 == null || s10072 == null || msgType == null) {
				stepQueue.poll();
				continue;
			}

			// 设置内容长度
			int tag95;
			int seq;
			try {
				tag95 = Integer.parseInt(s95);
				seq = Integer.parseInt(s10072);
			} catch (NumberFormatException e) {
				log.error("RawDataHandler.handler() parse tag95 [" + s95
						+ "] or tag10072 [" + s10072 + "] error.", e);
				stepQueue.poll();
				continue;
			}

			byte[] fastData = null;

			// Extracts tag95 bytes of payload from the raw message; a null result drops the
			// message.
			fastData = CommonSTEP.getByteValue(stepMsg, tag95);

			if (fastData == null) {
				stepQueue.poll();
				continue;
			}

			// 调用快照服务
			snapCtrl.setDateCurtime(dateCurTime);
			snapCtrl.setCategoryID(s10142);

			// PERMIT publishes and removes the head, PERMIT_DISCARD removes it unpublished, and
			// any other result breaks out and keeps it for the next pass.
			if (snapCtrl.control(ISnapController.ALLPRODUCT) == ISnapController.PERMIT) {
				// 如果通过，则发送消息
				content.setMsgType(msgType.substring(2));// 去除消息类型的前两个字符
				content.setCount(1);
				content.setLen(tag95);
				content.setSeq(seq);
				content.setContent(fastData);
				mdQueue.add(content);
				content = new CEContent();

				stepQueue.poll();
			} else if (snapCtrl.control(ISnapController.ALLPRODUCT) == ISnapController.PERMIT_DISCARD) { // 未通过过滤规则，丢弃该消息
				stepQueue.poll();
			} else { // 其他结果：暂停发布，等待下次处理
				break;
			}
		}

		// Back-pressure: with queueMaxSize 500, reading stops once 500 messages are waiting and
		// resumes when publishing brings the count below 500.
		if (stepQueue.size() < queueMaxSize) {
			isRead = true;
		} else {
			isRead = false;
		}
	}

	@Override
	public void startDay() {
		// Resetting sets the filter date to 0, so the first message read in the new day re-anchors
		// the time, delay and speed rules.
		snapCtrl.reset();
		// Messages not published in the previous day are discarded.
		stepQueue.clear();

		if (!mode.equals("make")) {
			isEOF = false;
			isRead = true;
			isOpenFileError = false;
			// The stream that init() opened is closed before the file is opened again.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error("RawDataHandler.startDay() error.", e);
				}
			}
			try {
				in = new FileInputStream(filePath);
				log.info("RawDataHandler open file " + filePath
						+ " success.");
			} catch (FileNotFoundException e) {
				in = null;
				if (!isOpenFileError) {
					log.error("RawDataHandler.startDay() error.", e);
					lastErrorMsg.setLastMessage(60104,
							"RawDataHandler.startDay() error "
									+ e.getMessage());
					isOpenFileError = true;
				}
			}
		} else {
			// Make mode only restarts its sequence; it has no file to reopen.
			seqNum.set(0);
		}

		// Opened only now, so the run thread starts on the reset state and the reopened file.
		isOpen.set(true);
		synchronized (this) {
			this.notify();
		}
	}

	@Override
	public void closeDay() {
		// Cleared first so the run thread blocks at the top of its next loop.
		isOpen.set(false);

		if (!mode.equals("make")) {
			// These flags stop reading until startDay sets isRead again.
			isEOF = true;
			isRead = false;
			if (in != null) {
				try {
					in.close();
					log.info("RawDataHandler close file " + filePath
							+ " success.");
				} catch (IOException e) {
					log.error("RawDataHandler.closeDay() error.", e);
					lastErrorMsg.setLastMessage(60105,
							"RawDataHandler.closeDay() error " + e.getMessage());
				}
			}
			in = null;
		}
	}
}
