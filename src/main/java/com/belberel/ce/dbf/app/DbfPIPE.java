/*
 * Exposes the DBF handler through the IPipe interface, so callers can open, read and close it as a
 * pipe. setProperty collects parameters, and the first open uses them to create and start a
 * DbfHandler that writes into a ConcurrentLinkedQueue. read then takes one item at a time from
 * that queue into caller buffers. open starts a new business day and close ends it. All error
 * codes pass through one shared ErrorMessage, which read reports once and then clears.
 */
package com.belberel.ce.dbf.app;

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

/***
 * <p>DBF文件模式抽象实现类.<br>
 * 实现接口:com.belberel.ce.IPipe,com.belberel.ce.app.AbstractHandler.Listener;<br>
 * 类名:DbfPIPE;<br>
 */
public class DbfPIPE implements IPipe, AbstractHandler.Listener
{
	/**记录异常信息*/
	private static final Logger log = Logger.getLogger(DbfPIPE.class);
	/**公用队列*/
	private Queue<CEContent> mdQueue;
	/**处理父类*/
	private AbstractHandler handler = null;
	/**管道参数*/
	private PipeParams params = new PipeParams();
	/**最近错误信息*/
	private ErrorMessage lastErrorMsg = new ErrorMessage();
	
	/***
	 * 判断链接方法
	 */
	@Override
	public void doChangeCS() {
	}

	/***
	 * 初始化方法.
	 * @param 应用上下文
	 * @param 配置文件
	 */
	@Override
	public void init(ApplicationContext context, Properties props) throws Exception {
	}

	/***
	 * 开启管道方法.
	 * @return 方法执行后的状态
	 */
	@Override
	public int open() 
	{
		// The handler is created only once, on the first successful open; parameters set after
		// that do not reach it.
		if (handler == null)
		{
			mdQueue = new ConcurrentLinkedQueue<CEContent>();

			handler = new DbfHandler();
			try
			{
				handler.setLastErrorMsg(lastErrorMsg);
				handler.init(params, mdQueue);
				handler.setListener(this);
			}
			catch (Exception e)
			{
				// On a failed init the error is recorded with code 50001, and the queue and
				// handler are reset to null, so the next open tries to create them again.
				lastErrorMsg.setLastMessage(50001, 
											("DbfHandler.init() error:" + e.getMessage()));
				log.error("DbfHandler.init() error.", e);
				mdQueue = null;
				handler = null;
				return lastErrorMsg.getLastErrorCodeInt();
			}
			
			handler.start();
		}
		
		//每次开启会话，开启业务模块新的一天
		mdQueue.clear();
	    handler.startDay();
		return 0;
	}

	@Override
	public int read(int[] head, byte[] content) 
	{
		CEContent inContent = null;
		//从业务队列中获取业务数据
		if(mdQueue.isEmpty())
		{
			// When nothing is queued, only Length and Count are set to 0; the other head entries
			// keep the values from the caller's array.
			head[IPipe.Length] = 0;
			head[IPipe.Count] = 0;
		}
		else
		{
			inContent = mdQueue.poll();
			head[IPipe.Length] = inContent.getLen();
			head[IPipe.Count] = inContent.getCount();
			// The message type is held as text and must parse as an int, or read throws
			// NumberFormatException.
			head[IPipe.Type] = Integer.parseInt(inContent.getMsgType());
			head[IPipe.TimeStamp] = inContent.getTimestamp();
			head[IPipe.Duplicate] = 0;
			head[IPipe.Sequence] = inContent.getSeq();
			head[IPipe.Remain] = 0;
			head[IPipe.TotalIn] = inContent.getTotalin();
			head[IPipe.Lost] = inContent.getLost();		
			// Copies getLen() bytes into the caller's buffer, so content must be at least that
			// long.
			System.arraycopy(inContent.getContent(), 0, content, 0, inContent.getLen());
		}
		// Returns the last error code and resets it to 0, so each error is reported by only one
		// read.
		int ret = lastErrorMsg.getLastErrorCodeInt();
		if(ret != 0){
		    lastErrorMsg.setLastErrorCode(0);//返回时表示底层连接异常
		}
		return ret;
	}

	/**
	 * 关闭管道.
	 * @return 方法执行后的状态
	 */
	@Override
	public int close() 
	{
	    //每次关闭会话，执行FAST模块的关闭操作
        if(handler != null){
	        // Only ends the day; the handler is not stopped, so a later open reuses it and starts
	        // a new day.
	        handler.closeDay();
        }
        return 0;
	}

	/**
	 * 设置属性.
	 * @param 属性名
	 * @param 属性值
	 * @return 方法执行后的状态
	 */
	@Override
	public int setProperty(String name, String value) 
	{
		// Values are stored as strings and read by DbfHandler.init on the first open.
		params.setParameter(name, value);
		return 0;
	}


	/***
	 * 获取系统属性.
	 * @param name 属性名
	 * @return 属性
	 */
	@Override
	public String getProperty(String name) 
	{
		return (String)params.getParameter(name);
	}


	/***
	 * 获取错误描述.
	 * @param errorno 错误序号
	 * @return 错误描述
	 */
	@Override
	public String getErrorText(int errorno) 
	{
		return this.lastErrorMsg.getLastMessage(errorno);
	}

	/***
	 * 重置参数方法
	 * @return 方法执行后的状态
	 */
	@Override
	public int resetData() {
        return 0;
	}
	
}
