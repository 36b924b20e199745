/*
 * Turns fixed-width market data text files into records by driving a small state machine, one step
 * per parseHeader call. open resolves the host and standby paths, clears the caches and starts at
 * FileSwitch. Then FileSwitch picks a path, FileCheck polls for a change, FileRead loads the file,
 * and QuotMake splits the trailer, header and body lines by an XML template into field maps keyed
 * by "prefix|key". Each step publishes its result as the context attribute "file.message.list".
 * The last content of each record is cached, so unchanged records are sent again only when the
 * snap controller asks for a full image. changeCS may be called from elsewhere; it only raises an
 * atomic flag that the next parseHeader call turns into a FileSwitch.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.app.HandleDate;
import com.belberel.ce.app.rule.ImageRule;
import com.belberel.ce.mktdt.app.MktdtSnapController;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileChecksumException;
import com.belberel.ce.mktdt.exception.FileDateException;
import com.belberel.ce.mktdt.exception.FileFormatException;
import com.belberel.ce.mktdt.exception.FileLinesExcepiton;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.file.MktdtRead;
import com.belberel.ce.mktdt.metastore.TemplateLoader;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.util.DateFormatRegexHelper;
import com.belberel.ce.mktdt.util.RegexHelper;
import com.belberel.ce.mktdt.util.StrBinaryTurn;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public class FileMessageParser implements MessageParser 
{
	protected static final Logger log = Logger.getLogger(FileMessageParser.class);
	/**
	 * Used only to reduce two dates to their calendar day, so checkMDTime can compare days as
	 * strings.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Pads the generated LineNo to at least four digits, e.g. record 7 becomes "0007" and record
     * 12345 stays "12345".
     */
    protected DecimalFormat decFormat = new DecimalFormat("0000");
	
    protected Listener listener;
    protected static final String HEADER = "HEADER";
    protected static final String ENDER = "TRAILER";
    protected static final String LINENO = "LineNo";
    protected static final String MDSTRAMID = "MDStreamID";
    protected static final String NOFILEBODYCONTENT = "NoFileBodyContent";

	/**
	 * Normal cycle is FileSwitch, then FileCheck, then FileRead, then QuotMake, then back to
	 * FileCheck. Errors, timeouts and failed reads fall back to FileSwitch.
	 */
	public enum MKTDTState
	{
		FileSwitch,
		FileCheck,
		FileRead,
		QuotMake
	}
	
	@Override
	public void setListener(Listener listener) 
	{
		this.listener = listener;
	}

	@Override
	public void setLastMessage(ErrorMessage msg) 
	{
		this.lastMsg = msg;
	}
	
	/**
	 * Set to FileSwitch by open; parseHeader switches on it, so open must run before the first
	 * parseHeader.
	 */
	protected MKTDTState state;
    /**
     * 文件模板
     */
    private Document template = null;
    /**
     * 文件头element
     */
    protected Element headEle = null;
    /**
     * 文件体element
     */
    protected Map<String,Element> bodyEleMap = new HashMap<String,Element>();
    /**
     * 文件尾element
     */
    protected Element endEle = null;
    /**
     * 模板中splitChar值
     */
    protected String splitChar = "|";
    /**
     * 行情xml
     */
    private MarketDataRequest mdRequest = null;
    /**
     * 字符集
     */
    protected String encode = "GBK";
    /**
     * 读行情文件
     */
    protected MktdtRead mktdtRead = new MktdtRead();
    /**
     * 是否为主用
     */
    private boolean isHost = false;
    /**
     * 主用路径
     */
    private String hostFilePath = "";
    /**
     * 备用路径
     */
    private String standbyFilePath = "";
    /**
     * 上次行情文件时间戳
     */
    private long fileUpdateTime = 0;
    /**
     * 行情间隔时间
     */
    private int quotInterval;
    /**
     * 适配器tick
     */
    private int quotTickTime;
    /**
     * 行情文件超时阀值时间
     */
    private int fileTimeout;
    /**
     * 上次行情时间戳
     */
    protected long quotLastTime = 0;
    /**
     * 文本缓存
     */
    protected ByteBuffer buffer = ByteBuffer.allocate(2000);
    /**
     * xml中检查总行数标识，false不检查，true检查
     */
    protected boolean checkTotalNum = false;
    /**
     * 快照处理类
     */
    protected MktdtSnapController snapController = null;
    /**
     * 缓存最新一条行情数据
     */
    protected Map<String,byte[]> lastRecMap  = new HashMap<String,byte[]>();
    /**
     * 缓存最新一条行情数据
     */
    private Map<String,HashMap<String,String>> lastRecContentMap = new LinkedHashMap<String,HashMap<String,String>>();
    /**
     * xml中StreamID的长度
     */
    protected int streamIDLen;
    /**
     * xml中StreamID的值
     */
    protected String streamIDValue = "MD000";
    /**
     * 打印行情内容，true--打印，false--不打印
     */
    protected boolean showMsg = false;
    /**
     * 解析开始时间
     */
    protected long startTime;
    /**
     * 解析结束时间
     */
    protected long endTime;
    /**
     * 是否需要切换通道
     */
    private AtomicBoolean isChange = new AtomicBoolean(false);
    /**
     * 上次错误信息
     */
    protected ErrorMessage lastMsg;
    /**
     * 切换通道ID
     */
    protected String changeCSHost = "";
    /**
     * 当前服务ID
     */
    protected String serviceID = "";
    /**
     * 当前行情文件路径
     */
    protected String curFilePath = "";
    /**
     * 读行情文件间隔
     */
    protected int readInterval;
    /**
     * 是否为适配器多次读文件标识，true--是第一读，false--非第一次读
     */
    protected boolean isFirstReadFlg = true;
    /**
     * 上次读取文件的有效行情数
     */
    protected int lastReadRecNum = 0;
    /**
     * 当次读取文件的行情数据
     */
    protected Map<String,HashMap<String,String>> lastReadRecMap = new LinkedHashMap<String,HashMap<String,String>>();
    /**
     * 清空缓存数据标识，true--清空缓存数据，false--不清空缓存数据
     */
    protected boolean cleanCache = false;
    
	@Override
	public void parseHeader(MessageContext context, MessageParams statParams,
			MessageParams params)
			throws TemplateException, FileMessageException, FastMessageException 
	{
		// Cleared first so that a step which produces no records leaves null rather than the
		// previous step's list.
		context.setAttribute("file.message.list", null);
		
		// Request settings are read only on the first call and kept for the life of the parser.
		if(mdRequest == null)
		{
			mdRequest = ConfigureParams.getMarketDataRequest(params);
			encode = mdRequest.getEncode();
			quotInterval = (int)mdRequest.getIncInterval();
			// The tick is a tenth of the interval, e.g. 3000 ms gives 300 ms. It becomes the
			// default read interval below.
			quotTickTime = quotInterval/10;
			// Example: with a 3000 ms interval and no configured timeout, fileTimeout is 15000 +
			// 1500 = 16500 ms.
			if(mdRequest.getTimeOut() == null)
			{
				//行情文件超时阀值时间为行情间隔的5倍加行情间隔的一半
				fileTimeout = 5*quotInterval+quotInterval/2;
			}
			else
			{
				fileTimeout = Integer.parseInt(mdRequest.getTimeOut());
			}
			
			if(mdRequest.getReadInterval() != null)
			{
				readInterval = Integer.parseInt(mdRequest.getReadInterval());
			}
			else
			{
				readInterval = quotTickTime;
			}
			
			mktdtRead.setLastMessage(lastMsg);
			
			showMsg = ConfigureParams.getShowMessage(params);
			changeCSHost = ConfigureParams.getChangeCSHost(params);
		}
		
		// Loads the template on the first call only. Its exception is outside the try below, so a
		// template error reaches the caller instead of resetting state.
		getBodyElement(context);
		
		// Created once. The full-image period and update interval decide when control() answers
		// FULLIMAGE for a key.
		if(snapController == null)
		{
			serviceID = ConfigureParams.getName(params);
			snapController = new MktdtSnapController(serviceID);
			int fullimagePeriod = ConfigureParams.getFullImagePeriod(params);
			snapController.setFullInterval(fullimagePeriod);
			snapController.setUpdateInterval(quotInterval);
		}
		
		try
		{
			// A pending channel change overrides whatever step was due.
			if (isChange.get()) 
	        {
				state = MKTDTState.FileSwitch;
	        }
			
			switch (state) 
			{
			case FileSwitch:
				switchSource();
				break;
				
			case FileCheck:
				checkFileUpdate(context);
				break;
				
			case FileRead:
				readQuote(context);
				break;
				
			case QuotMake:
				parseRecMessage(context);
				break;
			}
		}
		catch (Exception e)
		{
			// Any failure in a step restarts from path selection and drops any partial list. This
			// also overrides the FileCheck state that parseRecMessage sets before its count and
			// format errors.
			state = MKTDTState.FileSwitch;
			context.setAttribute("file.message.list", null);
			log.warn(new StringBuilder("FileMessageParser.parseHeader() parser file ").append(curFilePath).append(" error.").toString(), e);
		}
	}

	@Override
	public void open(MessageContext context, MessageParams statParams,
			MessageParams params) 
	{
		if(snapController != null)
		{
			snapController.reset();
		}
		
		// Starts the timeout window at open, so a file that never changes triggers a switch after
		// fileTimeout.
		fileUpdateTime = System.currentTimeMillis();
		lastRecMap.clear();
		lastRecContentMap.clear();
		isFirstReadFlg = true;
		lastReadRecNum = 0;
		
		// A fresh request object from params, separate from the mdRequest field. Date patterns in
		// both configured paths are replaced here, so each open resolves them again.
		MarketDataRequest mdRequest = ConfigureParams.getMarketDataRequest(params);
		RegexHelper dateFormatRegex = new DateFormatRegexHelper();
        String replacedPath = dateFormatRegex.regexString(mdRequest.getHostFilePath());
		mdRequest.setHostFilePathReplaced(replacedPath);
        replacedPath = dateFormatRegex.regexString(mdRequest.getStandbyFilePath());
        mdRequest.setStandbyFilePathReplaced(replacedPath);
        
		hostFilePath = mdRequest.getHostFilePathReplaced();
		standbyFilePath = mdRequest.getStandbyFilePathReplaced();
		
		state = MKTDTState.FileSwitch;
	}

	@Override
	public void close() 
	{
		
	}
	
	/**
	 * Trace from isHost = false: a reopen picks the host path. A requested change picks standby
	 * and sets isHost true. A later reopen keeps standby, and the next change goes back to host
	 * and clears isHost. A reopen therefore stays on the current path, and only a requested change
	 * flips it.
	 */
	private void switchSource()
	{
		if(isChange.get())
		{
			if (!isHost && (standbyFilePath != null)) 
			{
				curFilePath = standbyFilePath;
			} 
			else
			{
				curFilePath = hostFilePath;
			}
			
			log.warn(new StringBuilder("FileMessageParser.changeCS() change filepath to ").append(curFilePath).toString());
			lastMsg.setLastMessage(60100, new StringBuilder("FileMessageParser.changeCS() change filepath to ").append(curFilePath).toString());
			
			// Flipped only on a requested change, so plain reopens keep the current side.
			isHost = !isHost;
			// Cleared here so parseHeader does not force FileSwitch again on the next call.
			isChange.set(false);
		}
		else
		{
			if (isHost && (standbyFilePath != null)) 
			{
				curFilePath = standbyFilePath;
			} 
			else
			{
				curFilePath = hostFilePath;
			}
			
			log.warn(new StringBuilder("FileMessageParser.changeCS() reopen filepath ").append(curFilePath).toString());
		}
		
		mktdtRead.setFilePath(curFilePath);
		
		state = MKTDTState.FileCheck;
	}
	
	@Override
	public void changeCS()
	{
		// A request is ignored when this request's id equals the configured change host. For that
		// id, checkFileUpdate raises the flag itself on timeout.
		if(!changeCSHost.equalsIgnoreCase(mdRequest.getId()))
		{
			isChange.set(true);
		}
	}
	
	/**
	 * Resets the timestamp when it fires, so the next timeout is measured from now and not from
	 * the last file update.
	 */
	private boolean isTimeout()
	{
		long now = System.currentTimeMillis();
		if ((now - fileUpdateTime) > fileTimeout)
		{
			fileUpdateTime = now;
			return true;
		}
		return false;
	}
	
	private void checkFileUpdate(MessageContext context) 
	{
		long nowtime = System.currentTimeMillis();
        // A positive result moves to FileRead. Otherwise the cached full images are resent, a
        // timeout or a negative result sends the cycle to FileSwitch, and the call sleeps.
        int ret = mktdtRead.isModify();
        if (ret > 0) 
        {
        	state = MKTDTState.FileRead;
        } 
        else
        {
        	sendFullImage(context);
        	
        	if (isTimeout()) 
        	{
				state = MKTDTState.FileSwitch;
				
				// Only the configured change host raises the flag and notifies the listener. Other
				// ids just reopen the same side through FileSwitch.
				if(changeCSHost.equalsIgnoreCase(mdRequest.getId()))
				{
					isChange.set(true);
					listener.doChangeCS();
				}
			}
        	
            if (ret < 0) 
            {
            	state = MKTDTState.FileSwitch;
            }
            
            // Sleeps the rest of readInterval, e.g. 300 ms minus 40 ms spent here gives 260 ms. st
            // < 0 (clock stepped back) skips the sleep.
            int st = (int) (System.currentTimeMillis() - nowtime);
    		if(st >= 0 && (readInterval-st) > 0)
    		{
    			try
				{
					Thread.sleep((readInterval-st));
				}
				catch (InterruptedException e)
				{
					
				}
    		}
        }
    }
	
	/**
	 * Collects only the cached records whose keys the snap controller marks FULLIMAGE now. The
	 * attribute is set only when at least one qualifies, so otherwise the null from parseHeader
	 * stays.
	 */
	protected void sendFullImage(MessageContext context)
	{
		Map<String,HashMap<String,String>> recList = new LinkedHashMap<String,HashMap<String,String>>();
    	for(Map.Entry<String,HashMap<String,String>> entry:lastRecContentMap.entrySet())
    	{
    		if (snapController.control(entry.getKey()) == ImageRule.FULLIMAGE) 
    		{
				recList.put(entry.getKey(), entry.getValue());
			}
    	}
    	
    	if(recList.size() > 0)
    	{
    		context.setAttribute("file.message.list", recList);
    	}
	}
	
	/**
	 * Waits readInterval before each read. A positive read refreshes fileUpdateTime, which resets
	 * the timeout, and moves to QuotMake. Zero or negative resends full images and goes back to
	 * FileSwitch after another wait, and a negative result is also logged as an error.
	 */
	private void readQuote(MessageContext context)
	{
		try
		{
			Thread.sleep(readInterval);
		}
		catch (InterruptedException e)
		{
			
		}
		
		int ret = mktdtRead.read(1);
		if (ret > 0)
		{
			fileUpdateTime = System.currentTimeMillis();
			state = MKTDTState.QuotMake;
		}
		else if (ret < 0)
		{
			sendFullImage(context);
			
			log.error(new StringBuilder("FileMessageParser.readQuote() Read ").append(mktdtRead.getFilePath()).append(" file failed.").toString());
			
			try
			{
				Thread.sleep(readInterval);
			}
			catch (InterruptedException e)
			{
				
			}
			
			state = MKTDTState.FileSwitch;
		}
		else
		{
			sendFullImage(context);
			
			state = MKTDTState.FileSwitch;
			
			try
			{
				Thread.sleep(readInterval);
			}
			catch (InterruptedException e)
			{
				
			}
		}
	}
	
	/**
	 * Splits the loaded file in three passes: the trailer, measured back from the end of the text,
	 * then the header line, then body lines until the reader stops. Each record becomes a
	 * name-to-value map keyed by "TRAILER|v", "HEADER|v" or "streamVal|v". The map holds every
	 * header and trailer, plus body records that are new, changed or due for a full image. It ends
	 * at FileCheck with the list published.
	 */
	protected void parseRecMessage(MessageContext context) throws FileMessageException
	{
		startTime = System.currentTimeMillis();
		if(showMsg)
		{
			log.info(new StringBuilder("FileMessageParser.parseRecMessage() start at ").append(startTime).toString());
		}
		
		Map<String,HashMap<String,String>> recList = new LinkedHashMap<String,HashMap<String,String>>();
		
		int splitCharNum = 0;
		int totalNum = 0;
		int pos = 0;
		try
		{
			// Fields are laid out in bytes, so the separator width in the file's charset is added
			// after each field.
			splitCharNum = splitChar.getBytes(encode).length;
		}
		catch (UnsupportedEncodingException e)
		{
			state = MKTDTState.FileSwitch;
			throw new FileFormatException(new StringBuilder("FileMessageParser.parseRecMessage() encode error:").append(e.getMessage()).toString());
		}
		
		// Holds every record of this read whether sent or not. The cache clean-up below compares
		// against it.
		lastReadRecMap.clear();
		String key = "";
		String keyValue = null;
		int endLen = 0;
		
		//解析lastline
		if(endEle != null)
		{
			endLen = Integer.parseInt(endEle.attributeValue("len"));
			// The trailer starts endLen bytes before the end of the text, e.g. 1000 bytes of text
			// with len 20 gives endPos 980.
			int endPos = mktdtRead.getTxtLength() - endLen;
			Iterator endEles = endEle.elementIterator();
			key = endEle.attributeValue("key");
			HashMap<String,String> recMap = new HashMap<String,String>();
			String kvalue = "";
			String value = "";
			while(endEles.hasNext())
			{
				Element e = (Element)endEles.next();
				
				if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkEndFLag"))
				{
					//检查是否为尾分割符
					if(!checkFlag(endPos, e))
					{
						state = MKTDTState.FileSwitch;
						throw new FileFormatException("FileMessageParser.parseRecMessage() end flag error.");
					}
				}
				else if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkSum"))
				{
					//检查checksum
					if(!checkSum(endPos, e))
					{
						state = MKTDTState.FileSwitch;
						throw new FileChecksumException("FileMessageParser.parseRecMessage() checksum error.");
					}
				}
				
				try
				{
					value = getFieldValue(endPos, e);
				}
				catch (UnsupportedEncodingException e1)
				{
					state = MKTDTState.FileSwitch;
					throw new FileFormatException(new StringBuilder("FileMessageParser.parseRecMessage() encode error:").append(e1.getMessage()).toString());
				}
				
				if(e.getName().equalsIgnoreCase(key))
				{
					kvalue = new StringBuilder(ENDER).append("|").append(value).toString();
				}
				
				recMap.put(e.getName(), value);
				// The next field starts after this one and its separator, e.g. lengths 6 and 8
				// with a 1-byte separator put fields at offsets 0, 7 and 16.
				endPos = endPos + Integer.parseInt(e.attributeValue("length")) + splitCharNum;
			}
			
			if(showMsg)
			{
				log.info(new StringBuilder("FileMessageParser rec:").append(recMap).toString());
			}
			
			// The trailer record is sent but never cached, so sendFullImage never resends it.
			recList.put(kvalue, recMap);
		}
		
		//解析head
		if(headEle != null)
		{
			int headPos = 0;
			key = headEle.attributeValue("key");
			keyValue = headEle.attributeValue("keyValue");
			Iterator headEles = headEle.elementIterator();
			pos = Integer.parseInt(headEle.attributeValue("len"));
			// Loads the header line of len bytes into the shared buffer. The header fields are
			// then read from offsets counted from 0.
			mktdtRead.getLine(buffer, buffer.capacity(), pos);
			HashMap<String,String> recMap = new HashMap<String,String>();
			String kvalue = "";
			String value = "";
			while(headEles.hasNext())
			{
				Element e = (Element)headEles.next();
				
				if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkHeadFlag"))
				{
					//检查是否为头分割符
					if(!checkFlag(headPos, e))
					{
						state = MKTDTState.FileSwitch;
						throw new FileFormatException("FileMessageParser.parseRecMessage() head flag error.");
					}
				}
				else if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkTotalNum"))
				{
					//检查总行数
					checkTotalNum = true;
					// Once a header element asks for it, checkTotalNum stays true on this parser
					// and the body count is compared with this value.
					try
					{
						value = getFieldValue(headPos, e);
						totalNum = Integer.parseInt(value);
					}
					catch (NumberFormatException e1)
					{
						state = MKTDTState.FileSwitch;
						throw new FileLinesExcepiton(new StringBuilder("FileMessageParser.parseRecMessage() checkTotalNum error:").append(e1.getMessage()).toString());
					}
					catch (UnsupportedEncodingException e1)
					{
						state = MKTDTState.FileSwitch;
						throw new FileLinesExcepiton(new StringBuilder("FileMessageParser.parseRecMessage() checkTotalNum error:").append(e1.getMessage()).toString());
					}
				}
				else if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkMDTime"))
				{
					//检查交易日期是否为当日
					checkMDTime(headPos, e);
				}
				
				try
				{
					value = getFieldValue(headPos, e);
				}
				catch (UnsupportedEncodingException e1)
				{
					state = MKTDTState.FileSwitch;
					throw new FileFormatException(new StringBuilder("FileMessageParser.parseRecMessage() encode error:").append(e1.getMessage()).toString());
				}
				
				// A fixed keyValue on the head element overrides the key field, so the header key
				// is the same on every read.
				if(keyValue == null && e.getName().equalsIgnoreCase(key))
				{
					kvalue = new StringBuilder(HEADER).append("|").append(value).toString();
				}
				
				recMap.put(e.getName(), value);
				headPos = headPos + Integer.parseInt(e.attributeValue("length")) + splitCharNum;
			}
			
			if(showMsg)
			{
				log.info(new StringBuilder("FileMessageParser rec:").append(recMap).toString());
			}
			
			if(keyValue != null)
			{
				kvalue = new StringBuilder(HEADER).append("|").append(keyValue).toString();
			}
			
			recList.put(kvalue, recMap);
			// The header is cached, so later full-image passes can resend it.
			lastRecContentMap.put(kvalue, recMap);
			lastReadRecMap.put(kvalue, recMap);
		}
		
		// The trailer length is given to the reader before the body loop starts.
		mktdtRead.setEndLen(endLen);
		
		//解析body
		int recNum = 0;
		int ret = 0;
		int recLen = 0;
		int bodyPos = 0;
		String streamVal = "";
		int retStreamID = 1;
		// A zero StreamID length means all body lines use the one template stream value. Otherwise
		// each line's first streamIDLen bytes choose its body layout.
		if(streamIDLen == 0)
		{
			streamVal = streamIDValue;
		}
		else
		{
			retStreamID = mktdtRead.getContentByBody(buffer, streamIDLen);
			try
			{
				streamVal = new String(buffer.array(), 0, streamIDLen, encode);
			}
			catch (UnsupportedEncodingException e)
			{
				state = MKTDTState.FileSwitch;
				throw new FileFormatException(new StringBuilder("FileMessageParser.parseRecMessage() encode error:").append(e.getMessage()).toString());
			}
		}
		
		if(retStreamID > 0)
		{
			// The body layout comes from the template body whose streamIDVal equals the value
			// read.
			Element bodyEle = bodyEleMap.get(streamVal);
			recLen = Integer.parseInt(bodyEle.attributeValue("len"));
			
			// Each pass loads one body line of recLen bytes into the buffer and turns it into one
			// record.
			while((ret = mktdtRead.getLineByBody(buffer, buffer.capacity(), recLen)) > 0)
			{
			    recNum++;
			    bodyPos = 0;
			    Iterator bodyEles = bodyEle.elementIterator();
			    key = bodyEle.attributeValue("key");
			    String kvalue = "";
			    String value = "";
			    HashMap<String,String> recMap = new HashMap<String,String>();
			    while (bodyEles.hasNext()) 
			    {
			    	Element e = (Element) bodyEles.next();
			    	int length = Integer.parseInt(e.attributeValue("length"));
			    	
			    	// LineNo and, with a fixed stream value, MDStreamID are generated rather than
			    	// read, so they do not advance bodyPos.
			    	if(e.getName().equals(LINENO))
			    	{
			    		value = decFormat.format(recNum);
			    	}
			    	else if(e.getName().equals(MDSTRAMID) && streamIDLen == 0)
			        {
			            value = streamVal;
			        }
			    	else
			    	{
			    		String charset = e.attributeValue("charset");
			        	String trimflag = e.attributeValue("trim");
			        	
			        	try
						{
			        		if(charset == null)
			            	{
								value = new String(buffer.array(), bodyPos, length, encode);
			            	}
			            	else
			            	{
			            		value = new String(buffer.array(), bodyPos, length, charset);
			            	}
			        		
			        		// Body fields are trimmed when trim is absent or "true", while
			        		// getFieldValue trims unless trim is "false". A value such as "no"
			        		// therefore trims in header fields but not in body fields.
			        		if(trimflag == null || trimflag.equalsIgnoreCase("true"))
			            	{
			            		value = value.trim();
			            	}
			        		
			        		// 按tformat解析时间后再按format格式化
			        		String tformat = e.attributeValue("tformat");
							String format = e.attributeValue("format");
			        		if(tformat != null && format != null){
			        			value = HandleDate.parserAndFormatDateString(tformat, format, value);
			        			value = HandleDate.formatCentiSec(value);
			        		}
						}
						catch (Exception e1)
						{
							state = MKTDTState.FileSwitch;
			            	throw new FileFormatException(new StringBuilder("FileMessageParser.parseRecMessage() encode error:").append(e1.getMessage()).toString());
			            	
						}
			            // Only fields read from the line move the offset, the same way as the
			            // header and trailer passes.
			            bodyPos = bodyPos + Integer.parseInt(e.attributeValue("length")) + splitCharNum;
			    	}
			    	
			    	if(e.getName().equalsIgnoreCase(key))
			        {
			            // The key is prefixed with the stream value, e.g. the default stream gives
			            // "MD000|" followed by the key field.
			            kvalue = new StringBuilder(String.valueOf(streamVal)).append("|").append(value).toString();
			        }
			    	
			        recMap.put(e.getName(), value);
			    }
			    
			    if(showMsg)
				{
					log.info(new StringBuilder("FileMessageParser rec:").append(recMap).toString());
				}
			    
				// Copies the buffer from 0 to its limit as the raw form of the line, so a change
				// can be found by byte comparison instead of field by field.
				this.buffer.rewind();
				byte[] bytes = new byte[this.buffer.remaining()];
				this.buffer.get(bytes);
				
				// A record is sent when the controller wants a full image or when its bytes differ
				// from the cached copy. The first sight of a key always differs, because the
				// cached copy is null.
				int retRule = snapController.control(kvalue);
				if(retRule == ImageRule.FULLIMAGE)
				{
					recList.put(kvalue, recMap);
					lastRecMap.put(kvalue, bytes);
					lastRecContentMap.put(kvalue, recMap);
				}
				else if(!Arrays.equals(lastRecMap.get(kvalue), bytes))
				{
			        recList.put(kvalue, recMap);
					lastRecMap.put(kvalue, bytes);
					lastRecContentMap.put(kvalue, recMap);
				}
				
				// Every parsed record is recorded here, including unchanged ones that were not
				// sent.
				lastReadRecMap.put(kvalue, recMap);
				
				// Reads the stream id of the next line before the loop test. If no stream id is
				// left, the loop ends.
				int retStreamIDIn = 1;
			    if(streamIDLen == 0)
				{
					streamVal = streamIDValue;
				}
				else
				{
					retStreamIDIn = mktdtRead.getContentByBody(buffer, streamIDLen);
					try
					{
						streamVal = new String(buffer.array(), 0, streamIDLen, encode);
					}
					catch (UnsupportedEncodingException e)
					{
						state = MKTDTState.FileSwitch;
						throw new FileFormatException(new StringBuilder("FileMessageParser.parseRecMessage() encode error:").append(e.getMessage()).toString());
					}
				}
			    
				if(retStreamIDIn > 0)
				{
					bodyEle = bodyEleMap.get(streamVal);
					recLen = Integer.parseInt(bodyEle.attributeValue("len"));
				}
				else
				{
					break;
				}
			}
		}
		
		// A negative read result means a malformed line. parseHeader's catch then sends the cycle
		// to FileSwitch.
		if (ret < 0)
		{
			state = MKTDTState.FileCheck;
			throw new FileFormatException("FileMessageParser.parseRecMessage() file format error.");
		}
		
		if (checkTotalNum && (recNum != totalNum))
		{
			state = MKTDTState.FileCheck;
			throw new FileLinesExcepiton("FileMessageParser.parseRecMessage() file lines error.");
		}
		
		// The first read takes its own count as the previous count, so the change test below
		// cannot fire on the first pass.
		if(isFirstReadFlg)
		{
			lastReadRecNum = recNum;
			isFirstReadFlg = false;
		}
		
		// Runs when the body is empty, or when cache cleaning is on and the count changed.
		// Example: 100 records last time and 98 now, with clean="true". Every record from this
		// read is sent, and the two keys missing from it are dropped from the cache, so full
		// images stop resending them.
		if(recNum == 0 || (recNum != lastReadRecNum && cleanCache))
		{
			for(Map.Entry<String,HashMap<String,String>> entry:lastReadRecMap.entrySet())
			{
				if(!lastRecContentMap.containsKey(entry.getKey()))
				{
					lastRecContentMap.put(entry.getKey(), entry.getValue());
				}
				recList.put(entry.getKey(), entry.getValue());
			}
			
			Iterator<String> itRec=lastRecContentMap.keySet().iterator();
			while(itRec.hasNext())
			{
				String recKey = itRec.next();
				if(!lastReadRecMap.containsKey(recKey))
				{
					itRec.remove();
				}
			}
		}
		
		// An empty body is marked by this key with a null value, both in the output and in the
		// cache, so full-image passes repeat it. The marker is removed once records appear again.
		if(recNum == 0)
		{
			lastRecContentMap.put(NOFILEBODYCONTENT, null);
			recList.put(NOFILEBODYCONTENT, null);
		}
		else
		{
			if(lastRecContentMap.containsKey(NOFILEBODYCONTENT))
			{
				lastRecContentMap.remove(NOFILEBODYCONTENT);
			}
		}
		
		// Becomes the base for the next count comparison.
		lastReadRecNum = recNum;
		
		context.setAttribute("file.message.list", recList);
		state = MKTDTState.FileCheck;
		
		endTime = System.currentTimeMillis();
		if(showMsg)
		{
			log.info(new StringBuilder("FileMessageParser.parseRecMessage() end at ").append(endTime)
					.append(",used time:").append(endTime-startTime).toString());
		}
	}
	
	/**
	 * Copies length bytes from file offset pos into the start of the shared buffer and decodes
	 * them with the file charset. This overwrites any line held in the buffer.
	 */
	protected String getFieldValue(int pos,Element e) throws UnsupportedEncodingException
    {
    	int length = Integer.parseInt(e.attributeValue("length"));
    	mktdtRead.getContent(buffer, pos, length);
    	String filevalue = new String(buffer.array(), 0, length, encode);
    	if(e.attributeValue("trim") != null && e.attributeValue("trim").equalsIgnoreCase("false"))
    	{
    		return filevalue;
    	}
    	else
    	{
    		return filevalue.trim();
    	}
    }
	
	
	/**
	 * Compares the field with the template's value attribute, ignoring case. A read failure counts
	 * as a mismatch.
	 */
	private boolean checkFlag(int pos, Element e) 
    {
        String value = e.attributeValue("value");
        try 
        {
            String filevalue = getFieldValue(pos, e);
            return value.equalsIgnoreCase(filevalue);
        } 
        catch (Exception ex) 
        {
        	log.error("FileMessageParser.checkFlag() encode error", ex);
            return false;
        }
    }
	
	private boolean checkSum(int pos,Element e)
    {
		// Computed by the reader over the file and compared as an integer with the trailer field.
		// A non-numeric field logs the error and counts as a mismatch.
		int computeCheckSum = mktdtRead.generateCheckSum();
        try
        {
			String filevalue = getFieldValue(pos, e);
			if(computeCheckSum == Integer.parseInt(filevalue))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
        catch (Exception ex)
		{
        	log.error("FileMessageParser.checkSum() error", ex);
        	return false;
		}
    }
	
	/**
	 * The date, formatted as yyyyMMdd, must match today's date and must not be earlier than
	 * quotLastTime, which then takes it. The catch also catches the exceptions thrown above, so
	 * callers always receive a FileFormatException.
	 */
	protected boolean checkMDTime(int pos,Element e) throws FileMessageException
    {
        String tformat = e.attributeValue("tformat");
        // Each element names its own time pattern. The parsed time is then reduced to its day and
        // compared with the day of the local clock.
        DateFormat format = new SimpleDateFormat(tformat);
        try
        {
        	String filevalue = getFieldValue(pos, e);
            Date date = format.parse(filevalue);
            String curToday = dateFormat.format(new Date());
            String fileToday = dateFormat.format(date);
            if(fileToday.equals(curToday))
            {
            	// Example: a file stamped 09:30 after a file stamped 09:31 on the same day is
            	// rejected, so file time never moves backwards.
            	if(date.getTime() < quotLastTime)
            	{
            		state = MKTDTState.FileSwitch;
            		throw new FileFormatException("FileMessageParser.checkMDTime() file time less than last quotetime.");
            	}
            	quotLastTime = date.getTime();
            	return true;
            }
            else
            {
            	state = MKTDTState.FileSwitch;
            	throw new FileDateException("FileMessageParser.checkMDTime() not today file.");
            }
        }
        catch (Exception ex)
        {
        	state = MKTDTState.FileSwitch;
        	throw new FileFormatException(new StringBuilder("FileMessageParser.checkMDTime() error:").append(ex.getMessage()).toString());
        }
    }
	
	/**
	 * Loads the template once. On any failure template is set back to null, so the next
	 * parseHeader tries again.
	 */
	private void getBodyElement(MessageContext context) throws TemplateException
	{
		if(template == null)
		{
			if(mdRequest.getFileTemplate() == null)
			{
				throw new TemplateException("fileReadTemplate file name not be null");
			}
			else
			{
				try
				{
					template = TemplateLoader.getInstance(mdRequest.getFileTemplate());
					Element fileEle = template.getRootElement().element("file");
					headEle = fileEle.element("head");
					endEle = fileEle.element("end");
					// The separator is given in the template as a bit string and turned into
					// bytes, then into a string with the platform default charset.
					byte[] bytes = StrBinaryTurn.convertBitStringToFastByteArray(fileEle.element("info").element("splitChar").attributeValue("value"));
					splitChar = new String(bytes);
					// A zero length means the stream value is fixed in the template and not read
					// from each line.
					streamIDLen = Integer.parseInt(fileEle.element("info").element("streamID").attributeValue("length"));
					if(streamIDLen == 0)
					{
						streamIDValue = fileEle.element("info").element("streamID").attributeValue("value");
					}
					
					// Cache cleaning stays off unless a cache element says clean="true".
					Element cacheEle = fileEle.element("info").element("cache");
					if(cacheEle != null)
					{
						String cleanVal = cacheEle.attributeValue("clean");
						if(cleanVal != null && cleanVal.equalsIgnoreCase("true"))
						{
							cleanCache = true;
						}
					}
					
					// The cleaning choice is also written into the parameters stored in the
					// context under "fast.params".
					MessageParams params = (MessageParams)context.getAttribute("fast.params");
					ConfigureParams.setCleanCache(params, cleanCache);
					
					
					Iterator bodys = fileEle.elementIterator("body");
					while(bodys.hasNext())
					{
						Element body = (Element) bodys.next();
						String streamIDVal = body.attributeValue("streamIDVal");
						// Bodies are keyed by streamIDVal. If two bodies share a value, the later
						// one replaces the earlier.
						bodyEleMap.put(streamIDVal, body);
					}
				}
				catch (Exception e)
				{
					template = null;
					throw new TemplateException(new StringBuilder("TemplateLoader fileReadTemplate ").append(mdRequest.getFileTemplate()).append(" error:").append(e.getMessage()).toString());
				}
			}
		}
	}

	/**
	 * Has no body. All reading and parsing happens in the parseHeader steps.
	 */
	@Override
	public void fillBuffer(MessageContext context, MessageParams statParams,
			MessageParams params) throws TemplateException,
			FileMessageException, FastMessageException 
	{
		
	}
}
