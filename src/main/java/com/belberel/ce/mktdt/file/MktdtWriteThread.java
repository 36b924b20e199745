/*
 * Runs the dump loop on its own thread: every pass calls MktdtWrite.done() and sleeps 100 ms,
 * logging and continuing on any exception. close() clears isRunning, which makes the loop wait on
 * this thread object before its next pass, and open() resets the writer state and notifies the
 * loop to resume.
 */
package com.belberel.ce.mktdt.file;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MessageParams;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 行情文件转储线程
 */
public class MktdtWriteThread extends Thread {
	protected MessageParams params;
	/**
	 * Created per thread and handed to MktdtWrite, which shares it with the receiving side.
	 */
	protected Object writelock = new Object();
	private final long frequence = 100;
	protected MktdtWrite writer;
	
	//发送某些命令使本Daemon挂起
	protected AtomicBoolean isRunning = new AtomicBoolean(true);

	public MktdtWriteThread() {
		super();
	}

	public MktdtWriteThread(MessageParams params) {
		super();
		init(params);
	}

	public void init(MessageParams params) {
		this.params = params;
		writer = new MktdtWrite(params,writelock);
	}

	public void run() {
		while (true) {
			synchronized(this){
				if(!isRunning.get()) {
					try{
						this.wait();
					}catch(InterruptedException e){
						
					}
				}
			}

			try {
				// 1)定时写文件
				writer.done();
				// 2)休眠
				Thread.sleep(frequence);
			}catch (Exception ex) {
				LogQ.error(new StringBuilder(String.valueOf(ConfigureParams.getName(params))).append(" => \u6587\u4ef6\u66f4\u65b0\u65f6\u95f4\u95f4\u9694sleep\u9519\u8bef:").append(ex.getMessage()).toString());
			}
		}
	}
	
    // 开始转储行情文件
	public void open(){
		writer.open();
		isRunning.set(true);
		synchronized(this){
			this.notify();
		}
	}

	public void close() {
		isRunning.set(false);
		writer.close();
	}
}
