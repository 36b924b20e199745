/*
 * Dumps cached market data to a file, one pass per done() call: for each security type in the
 * cache zone it reopens the writer when that type's trade date changes, then writes if the type's
 * market state says a write is due. One writer, trade date and opened flag are shared by all
 * types, while end-flag counts are kept per type. Writes and closes hold writelock, which is
 * shared with the receiving side, and open() resets state so the next pass reopens the file.
 */
package com.belberel.ce.mktdt.file;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MessageParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 转储行情输出类
 */
public class MktdtWrite {
	private static final Logger log = Logger.getLogger(MktdtWrite.class);
	public Object writelock;
	protected MessageParams params;
	protected CacheZone cacheZone;
	/**
	 * Minimum quiet time in milliseconds since the last received data before a timed write may
	 * happen.
	 */
	private final long frequence = 100;
	/**
	 * Per security type, the end-flag count seen at the last check; a rise in the cache's count
	 * forces a write.
	 */
	private Map<String,Long> lastEndFlagNumMap = new HashMap<String,Long>();
	protected EzSRMktdtWriter  writer;
	protected MarketDataRequest request;
    private boolean firstFlg = true;
	
	private boolean isReplaced = false;
	private String lastTradeDate = "";
	
	
	public MktdtWrite() {
	}

	public MktdtWrite(MessageParams params,Object writelock) {
		init(params, writelock);
	}

	public void init(MessageParams params,Object writelock) {
		this.params = params;
		this.writelock = writelock;
		this.cacheZone = ConfigureParams.getCacheZone(params);
		this.request = ConfigureParams.getMarketDataRequest(params);
		try {
			writer = new EzSRMktdtWriter(params,request.getId());
		} catch (Exception e) {
			LogQ.error(new StringBuilder("EzSRMktdtWriter.ctor() error:").append(e.getMessage()).toString());
		}
		
	}

	/**
	 * 主流程，处理业务
	 */
	public void done() throws Exception {
		processWirterMap();
	}


	/**
	 * 开始行情转储
	 */
	public void open() {
		lastEndFlagNumMap.clear();
	    firstFlg = true;		
		isReplaced = false;
		lastTradeDate = "";
	}

	/**
	 * 结束行情转储
	 */
	public void close() {
		processCloseWriterMap();
	}

	/**
	 * 控制是否可以生成转储文件
	 * 
	 * @throws Exception
	 */
	private void processWirterMap() throws Exception {
		Iterator itor = cacheZone.iterator();
		while(itor.hasNext()) {
			this.processStartWriterMap((String)itor.next());
			
		}
	}

	/**
	 * 转储行情，首先处理程序进入行情转储模式后的初始化工作，然后处理定时转储模式
	 * 
	 * @throws Exception
	 */
	private void processStartWriterMap(String securtiyType) throws Exception {

		// 2)处理程序进入行情转储模式后，转储文件初始化
		String tradeDate = cacheZone.getAtomicTradeDate(securtiyType).get();
		// If writer.open returns false, lastTradeDate stays unchanged, so the next pass closes the
		// writer and tries to open again.
		if (tradeDate != null && !tradeDate.equals("") && !lastTradeDate.equals(tradeDate)) {
			processCloseWriterMap();
			if (writer.open(tradeDate)) {
				isReplaced = true;
				lastTradeDate = tradeDate;
				LogQ.info(new StringBuilder(String.valueOf(ConfigureParams.getName(params)))
				.append("MktdtWrite:securityType=").append(securtiyType).append(",lastTradeDate=").append(lastTradeDate)
										.append(",tradeDate=").append(tradeDate)
										.append(",outputfile=").append(writer.getOutputfile()).toString());
			}
		}

		MarketStatesZone msz = cacheZone.getMarketStatesZone(securtiyType);
		
		if (isWriterFileTime(securtiyType,msz))
		{
		    try {
		    	/**这里将写文件同行情接收进行了同步*/
		    	synchronized (writelock) {
		    		/**写文件，并设定上次写文件的时间*/
		    		long doneStart = System.currentTimeMillis();
			    	writer.done();
			    	long doneEnd = System.currentTimeMillis();
					LogQ.debug(new StringBuilder("securtiyType=").append(securtiyType).append(",write file consume time:").append(doneEnd - doneStart).toString());
			    	// Only set after a successful write; if done throws, the last write time stays
			    	// old and the next qualifying pass retries.
			    	msz.setLastWriteTime(doneEnd);
				}
		    } catch (Exception e) {
				log.error("processStartWriterMap writer.done error\uff1a",e);
				LogQ.error(new StringBuilder("processStartWriterMap writer.done error\uff1a").append(e.getMessage()).toString());
		    }
			
	    	// log1 首次开始输出行情文件
		    if(firstFlg) {
		    	LogQ.info(new StringBuilder(String.valueOf(ConfigureParams.getName(params))).append("\u5f00\u59cb\u8f93\u51fa\u884c\u60c5\u6587\u4ef6\uff1a").append(writer.getOutputfile()).toString());
		    	// Cleared after the first write attempt even if that attempt threw, so the start
		    	// message is logged once per open().
		    	firstFlg = false;
		    }
		}
	}
	
	
	/**
	 * 判断是否是转存文件的时候：收盘标志数增加，
	 * 或者静默超过frequence且距上次写文件超过增量间隔时才写文件
     * @return
	 */
	private boolean isWriterFileTime(String securtiyType, MarketStatesZone msz) {
		Long lastEndFlagNum = lastEndFlagNumMap.get(securtiyType);
		Long endFlagNum = msz.getEndFlagNum();
		if (lastEndFlagNum == null) {
			lastEndFlagNum = Long.valueOf(0);
			lastEndFlagNumMap.put(securtiyType, lastEndFlagNum);
		}
		long curTime=System.currentTimeMillis();
		// The stored count is updated even when the other conditions below fail, so a rise seen
		// before products are ready does not force a later write.
		boolean endFlagNumPlus = endFlagNum > lastEndFlagNum;
		if (endFlagNumPlus) {
			lastEndFlagNumMap.put(securtiyType, endFlagNum);
			LogQ.debug(new StringBuilder("securtiyType=").append(securtiyType).append(",lastEndFlagNum=").append(lastEndFlagNum).append(",endFlagNum=").append(endFlagNum).toString());
		}
		// Example with incInterval 3000: at time 10000, with the last receive at 9850 and the last
		// write at 7500, the 150 ms quiet time passes but the 2500 ms since the write does not, so
		// only a risen end-flag count would write.
		if (msz.isAllProductReady() && msz.haveMarketStatus() && (endFlagNumPlus || (curTime-msz.getLastReceiveTime()>=frequence&&curTime-msz.getLastWriteTime()>=request.getIncInterval())) && isReplaced) {
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * 关闭转储文件
	 */
	private void processCloseWriterMap(){
		/**加同步锁，以防止close的时候写文件。*/
		synchronized (writelock) {
			writer.close();
		}
	}
	
	/**
	 * 获取写操作锁
	 */
	public Object getWritelock(){
		return this.writelock;
	}
}
