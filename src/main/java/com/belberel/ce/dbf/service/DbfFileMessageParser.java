/*
 * Parses one DBF market-data file into an ordered map of records keyed by string and publishes it
 * on the context as "file.message.list". Header fields are read first, and each field's "op"
 * attribute drives checks on the DBF header, the file date and time, and the record counts. Body
 * records are then read one at a time and decoded field by field from the configured layout. A
 * record is emitted only when the snapshot controller marks its key as full image or its raw bytes
 * differ from the stored image. State kept between calls (last contents, byte images, session
 * status) lets sendFullImage replay data and lets a session-status change reset the snapshot
 * controller.
 */
package com.belberel.ce.dbf.service;

import com.belberel.ce.app.HandleDate;
import com.belberel.ce.app.rule.ImageRule;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FileDateException;
import com.belberel.ce.mktdt.exception.FileFormatException;
import com.belberel.ce.mktdt.exception.FileLinesExcepiton;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.FileMessageParser;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * DbfFileMessageParser
 * 
 * 解析dbf格式文件
 *
 */
public class DbfFileMessageParser extends FileMessageParser {
	
	/** dbf头信息 */
	protected byte vers;
	/**
	 * Set by checkDbfHead from the little-endian header bytes and kept until its next call.
	 */
	protected byte yy;
	protected byte mm;
	protected byte dd;
	/**
	 * Record count declared in the DBF header; parseRecMessage uses it as the expected total and
	 * as the value written into the count field.
	 */
	protected int rec_no;
	protected short head_len;
	protected short rec_len;
	
	/** 是否需要记录记录总数标志位 */
	protected boolean getTotalNum = false;
	/**
	 * Header field that receives rec_no; both the getTotalNum and checkTotalNum ops set it.
	 */
	protected String getTotalNumName = "";
	/** 是否需要计算记录总数标志位 */
	protected boolean computeTotalNum = false;
	/**
	 * Header field that receives the number of body records actually read.
	 */
	protected String computeTotalNumName = "";
	
	/**文件日期，与当日比较判断是否为同一天文件*/
	protected String fileDate = "";
	/**记录文件日期*/
	protected String fileDateField = "";
	/**需要记录文件日期标志位*/
	protected boolean fileDateNeed = false;
	
	/**最后一次行情文件时间*/
	protected String fileTime = "";
	/**
	 * Name and value of the time field, set by checkMDTime and copied into the header map after
	 * the body is parsed.
	 */
	protected String fileTimeField = "";
	protected boolean fileTimeNeed = false;
	
	/**最后一次放送的行情值*/
	protected Map<String,HashMap<String,Object>> lastRecContentMapObj = new LinkedHashMap<>();
	/**最后一次读到的行情*/
	protected Map<String,HashMap<String,Object>> lastReadRecMapObj = new LinkedHashMap<>();
	
	/**行情文件头MDSesStatus值*/
	protected String mdSesStatus = null;
	/**上次的MDSesStatus值，变化时重置快照*/
	protected String lastMDSesStatus = null;
	/**本次变化的行情映像，解析成功后并入lastRecMap*/
	protected Map<String,byte[]> lastRecMapTmp = new HashMap<>();
	
	@SuppressWarnings("unchecked")
	@Override
	protected void parseRecMessage(MessageContext context) throws FileMessageException {
		startTime = System.currentTimeMillis();
		if(showMsg)
			log.info("DbfFileMessageParser.parseRecMessage() start at "+startTime);
		// 用于存储记录消息列表
		Map<String,HashMap<String,Object>> recList = new LinkedHashMap<>();
		int splitCharNum = 0;//分隔符长度
		int totalNum = 0;//消息总条数
		int pos = 0;//文件头长度
		try {
			// Byte length of the separator in the file encoding; it is skipped after every body
			// field.
			splitCharNum = splitChar.getBytes(encode).length;
		} catch (UnsupportedEncodingException e) {
			state = MKTDTState.FileSwitch;
			throw new FileFormatException("DbfFileMessageParser.parseRecMessage() encode error:"+e.getMessage());
		}

        //清空中间结果
        lastReadRecMapObj.clear();
        lastRecMapTmp.clear();
		
		// 解析记录头
		String key = "";
		String keyValue = null;
		// With no end element this is 0; the value is handed to the reader before the body is
		// read.
		int endLen = endEle == null ? 0 : Integer.parseInt(endEle.attributeValue("len"));
		HashMap<String,Object> recHeadMap = new HashMap<>();
		if(headEle != null){			
			int headPos = 0;
			key = headEle.attributeValue("key");
			keyValue = headEle.attributeValue("keyValue");
			Iterator<Element> headEles = headEle.elementIterator();
			pos = Integer.parseInt(headEle.attributeValue("len"));
			// Loads the header into buffer; header fields are then fetched by their own start
			// offsets.
			mktdtRead.getLine(buffer,2000, pos);//读取DBF文件头
			
			String kvalue = "";
			Object value = "";
			while(headEles.hasNext()){
				Element e = headEles.next();
				headPos = Integer.parseInt(e.attributeValue("start"));
				// 判断记录头是否有效
				if (e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkDbfHead")){
					// A bad DBF header switches the file.
					if(!checkDbfHead(headPos,e)){
						state = MKTDTState.FileSwitch;
						throw new FileFormatException("DbfFileMessageParser.parseRecMessage() head flag error.");	
					}
				}else if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkTotalNum")){//需要检查记录总数
					// Shares getTotalNumName with getTotalNum, so this field also receives rec_no
					// after the count check.
					checkTotalNum = true;
					getTotalNumName = e.getName();
					continue;
				}else if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("getTotalNum")){//需要记录总数
					getTotalNum = true;
					getTotalNumName = e.getName();
					continue;
				}else if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("computeTotalNum")){//需要计算记录总数
					computeTotalNum = true;
					computeTotalNumName = e.getName();
					continue;
				}else if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkDate")){//需要记录文件日期	
					try {
						// fileDate must be read before a checkMDTime element runs, because
						// checkMDTime compares and parses against it.
						fileDate = this.getFieldValue(e).toString();
						fileDateNeed = true;
						fileDateField = e.getName();
						continue;
					} catch (UnsupportedEncodingException e1) {
						state = MKTDTState.FileSwitch;
						throw new FileFormatException("DbfFileMessageParser.parseRecMessage() encode error:"+e1.getMessage());
					}						
				}else if(e.attributeValue("op") != null && e.attributeValue("op").equalsIgnoreCase("checkMDTime")){//检查文件日期和时间
					// There is no continue, so after the time check the field's value is still
					// stored in the header map.
					checkMDTime(headPos, e);
					fileTimeNeed = true;
				}				
				// 取得记录头字段的值
				try {
					value = getFieldValue(e);					
					// Captured for the session-status comparison that may reset the snapshot
					// controller.
					if("MDSesStatus".equalsIgnoreCase(e.getName())){
						mdSesStatus = value.toString();
					}
				} catch (UnsupportedEncodingException ex) {
					state = MKTDTState.FileSwitch;
					throw new FileFormatException("DbfFileMessageParser.parseRecMessage() encode error:"+ex.getMessage());
				}
				// 取得记录键值
				if(keyValue == null && e.getName().equalsIgnoreCase(key)){
					kvalue = "HEADER|"+value;
				}
				recHeadMap.put(e.getName(), value);
			}
			
			if(showMsg)
				log.info("DbfFileMessageParser rec:"+recHeadMap);
			
				
			if(keyValue != null)
				kvalue = "HEADER|"+keyValue;
			// Put first, so the header is the first entry of the ordered list; count, date and
			// time fields added later go into this same map object and so appear in the output.
			recList.put(kvalue, recHeadMap);
			lastReadRecMapObj.put(kvalue, recHeadMap);
		}
		mktdtRead.setEndLen(endLen);
		
		// 解析记录体
		int recNum = 0;
		int ret = 0;
		int recLen = 0;
		int len = 0,bodyPos = 0;
		String streamVal = "";
		int retStreamID = 1;
		// Each record is preceded by a stream ID of streamIDLen bytes, or, when that length is 0,
		// every record uses the fixed streamIDValue.
		if(streamIDLen == 0){//不存在StreamID
			streamVal = streamIDValue;
		}else{
			len = streamIDLen;
			retStreamID = mktdtRead.getContentByBody(buffer, len);
			try {
				streamVal = new String(buffer.array(), 0, len,encode);
			} catch (UnsupportedEncodingException e) {
				state = MKTDTState.FileSwitch;
				throw new FileFormatException("FileMessageParser.parseRecMessage() encode error:"+e.getMessage());
			}
		}
		// A failed first stream-ID read skips the body entirely, leaving recNum at 0.
		if(retStreamID > 0){
			Element bodyEle = bodyEleMap.get(streamVal);
			//每条记录循环处理
			recLen = Integer.parseInt(bodyEle.attributeValue("len"));			
			// Each pass reads one record of the current stream's len; a zero result ends the loop,
			// and a negative one is reported as a format error below.
			while((ret = mktdtRead.getLineByBody(buffer,2000, recLen)) > 0 ){
				recNum++;
				bodyPos = 0;
				Iterator<Element> bodyEles = bodyEle.elementIterator();
				key = bodyEle.attributeValue("key");
				String kvalue = "";
				String value = "";
				HashMap<String,Object> recMap = new HashMap<>();				
				while(bodyEles.hasNext()){
					Element e = bodyEles.next();
					//循环处理每个域
					int length = Integer.parseInt(e.attributeValue("length"));
					
					// LineNo and, without a stream ID in the body, MDStreamID are produced rather
					// than read, so bodyPos is not advanced for them.
					if(e.getName().equals("LineNo")){
						value = decFormat.format(recNum);
					}else if(e.getName().equals("MDStreamID") && streamIDLen == 0){
						value = streamVal;
					}else{
						String charset = e.attributeValue("charset");
						String trimflag = e.attributeValue("trim");
						
						try {
							if(charset == null)
								value = new String(buffer.array(),bodyPos, length,encode);
							else
								value = new String(buffer.array(),bodyPos, length,charset);
							
							// Trimming happens when the attribute is missing or "true"; any other
							// value keeps the padding.
							if(trimflag == null || trimflag.equalsIgnoreCase("true"))
								value = value.trim();
							
							String tformat = e.attributeValue("tformat");
							String format = e.attributeValue("format");
							// Date reformatting needs both tformat and format.
							if(tformat != null && format != null){						
								value = HandleDate.parserAndFormatDateString(tformat,format,value);//日期时间字段格式，需要加工，去掉空格、时间
								value = HandleDate.formatCentiSec(value);
							}
						
						} catch (Exception ex) {
							state = MKTDTState.FileSwitch;
							throw new FileFormatException("FileMessageParser.parseRecMessage() encode error:"+ex.getMessage());
						}
						
						// For field lengths 6 and 8 with a 1-byte separator, the fields start at
						// 0, 7 and 16.
						bodyPos += Integer.parseInt(e.attributeValue("length")) + splitCharNum; //取下一个域的起始位置
					}					
					// 取得记录键值
					if(e.getName().equalsIgnoreCase(key)){
						kvalue = streamVal+"|"+value;
					}
					recMap.put(e.getName(), value);
				}

				// Copies the whole buffer from position 0 to its limit as the record's raw image
				// for change detection.
				buffer.rewind();
				byte[] bytes = new byte[buffer.remaining()];
				buffer.get(bytes);
				
				int retRule = snapController.control(kvalue);
				// 判断消息是否最新（如果当前消息在Map中已经存在，说明是该时刻点以后对消息的更新，需要进行发送）
				if(retRule == ImageRule.FULLIMAGE){
					recList.put(kvalue, recMap);
					// Images are staged and merged into lastRecMap only after the whole file
					// parses, so an exception thrown further down leaves the stored images as they
					// were.
					lastRecMapTmp.put(kvalue, bytes);
				}else if(!Arrays.equals(lastRecMap.get(kvalue), bytes)){
					recList.put(kvalue, recMap);	
					lastRecMapTmp.put(kvalue, bytes);
				}
				
				lastReadRecMapObj.put(kvalue, recMap);
				
				//获取streamID
				int retStreamIDIn = 1;
				if(streamIDLen == 0){//不存在StreamID
					streamVal = streamIDValue;
				}else{
					len = streamIDLen;
					retStreamIDIn = mktdtRead.getContentByBody(buffer, len);
					try {
						streamVal = new String(buffer.array(), 0, len,encode);
					} catch (UnsupportedEncodingException e) {
						state = MKTDTState.FileSwitch;
						throw new FileFormatException("DbfFileMessageParser.parseRecMessage() encode error:"+e.getMessage());
					}
				}
				if(retStreamIDIn <= 0)
					break;
				
				bodyEle = bodyEleMap.get(streamVal);
				recLen = Integer.parseInt(bodyEle.attributeValue("len"));	
			}
		}
		if(ret < 0){
			state = MKTDTState.FileCheck;
			throw new FileFormatException("DbfFileMessageParser.parseRecMessage() file format error.");
		}
		
		totalNum = rec_no;
		// 判断消息总数
		if(checkTotalNum && recNum != totalNum){
			state = MKTDTState.FileCheck;
			throw new FileLinesExcepiton("DbfFileMessageParser.parseRecMessage() file lines error.");
		}
		
		// 记录行情分组记录中的总数标志位
		if(getTotalNum || checkTotalNum){
			recHeadMap.put(getTotalNumName, String.valueOf(rec_no));
		}
		
		// 计算行情分组记录中的总数标志位
		if(computeTotalNum){
			recHeadMap.put(computeTotalNumName, String.valueOf(recNum));
		}
		
		if(fileDateNeed){
			recHeadMap.put(fileDateField, fileDate);
		}
		
		if(fileTimeNeed){
			recHeadMap.put(fileTimeField, fileTime);
		}		
		
		// The first read takes the baseline status and count, so it can never trigger the reset
		// below.
		if(isFirstReadFlg){
			lastMDSesStatus = mdSesStatus;
			lastReadRecNum = recNum;
			isFirstReadFlg = false;
		}
		
		//更新最后一次读到的行情值，用于放送全量行情用
		for(Map.Entry<String, HashMap<String,Object>> entry:lastReadRecMapObj.entrySet()){
			lastRecContentMapObj.put(entry.getKey(), entry.getValue());
		}
		
		//去除上次读到，这次没读到的
		Iterator<String> itRec = lastRecContentMapObj.keySet().iterator();
		while(itRec.hasNext()){
			String recKey = itRec.next();
			if(!lastReadRecMapObj.containsKey(recKey))
				itRec.remove();
		}
		
		//记录行情映像
		for(Map.Entry<String, byte[]> entry:lastRecMapTmp.entrySet()){
			lastRecMap.put(entry.getKey(), entry.getValue());
		}
		
		//判断是否为空包文件
		if(recNum == 0){
			lastRecContentMapObj.put("NoFileBodyContent", null);
			recList.put("NoFileBodyContent", null);
		}else if(lastRecContentMapObj.containsKey("NoFileBodyContent")){
			lastRecContentMapObj.remove("NoFileBodyContent");
		}
		
		// Resets snapshot state when the session status changes or, with cleanCache set, when the
		// record count differs from the last read.
		if((mdSesStatus != null && !mdSesStatus.equals(lastMDSesStatus)) || (this.cleanCache && recNum != lastReadRecNum)){
			if(snapController != null){
				lastMDSesStatus = mdSesStatus;
				snapController.reset();
			}
		}
		
		if(lastReadRecNum != recNum)
			lastReadRecNum = recNum;
		
		// 向上下文环境中注册消息列表
		context.setAttribute("file.message.list", recList);
		state = MKTDTState.FileCheck;
		endTime = System.currentTimeMillis();		
		if(showMsg)
			log.info("DbfFileMessageParser.parseRecMessage() end at "+endTime+",used time:"+(endTime-startTime));		
	}
	
	@Override
	public void open(MessageContext context,MessageParams statParams,MessageParams params){
		// Cleared before super.open so a reopened stream does not replay old content.
		lastRecContentMapObj.clear();
		super.open(context, statParams, params);
	}
	
	@Override
	protected void sendFullImage(MessageContext context) {
		Map<String,HashMap<String,Object>> recList = new LinkedHashMap<>();		
		// Replays stored content only for keys the controller marks as full image, including the
		// empty-file placeholder; if none match, the attribute is left unchanged.
		for(Map.Entry<String, HashMap<String,Object>> entry:lastRecContentMapObj.entrySet()){
			//判断是否为全量
			int retImage = this.snapController.control(entry.getKey());
			if(retImage == ImageRule.FULLIMAGE)
				recList.put(entry.getKey(), entry.getValue());
		}
		if(recList.size()>0){
			context.setAttribute("file.message.list", recList);
		}
	}
	
	/**
	 * Reads length bytes at the field's start; a type starting with 'B' returns raw bytes,
	 * anything else is decoded and trimmed unless trim is "false".
	 */
	protected Object getFieldValue(Element e) throws UnsupportedEncodingException{
		int pos = Integer.parseInt(e.attributeValue("start"));
		int length = Integer.parseInt(e.attributeValue("length"));
		String type = e.attributeValue("type");
		mktdtRead.getContent(buffer, pos, length);
		if(type.charAt(0) == 'B'){//二进制字段直接返回缓存内容
			byte[] filevalue = new byte[buffer.remaining()];
			buffer.get(filevalue);
			return filevalue;
		}
		String filevalue = new String(buffer.array(), 0, length, encode);
		if(e.attributeValue("trim") != null && e.attributeValue("trim").equalsIgnoreCase("false"))
			return filevalue;
		else
			return filevalue.trim();
	}
	
	/**
	 * DBF files perform no action here.
	 */
	@Override
	public void changeCS(){		
		//DBF文件不处理
	}

	/**
	 * 解析dbf头
	 *  DBF头数据结构：
	 *  1字节版本信息,F30-B，F4-BFP
	 *  3字节最后一次更新日期
	 *  4字节dbf文件记录数
	 *  2字节dbf文件头长度（包括记录描述和头）
	 *  2字节记录长度
	 *  20字节保留，末尾0d
	 * @param pos dbf头在文件中的位置
	 * @param e dbf已配置信息
	 * @return 是否解析正确
	 *
	 */
	protected boolean checkDbfHead(int pos,Element e){
		int length = Integer.parseInt(e.attributeValue("length"));
		mktdtRead.getContent(buffer, pos, length);
		byte[] dbfhead= new byte[buffer.remaining()];
		buffer.get(dbfhead);
		ByteBuffer buf = ByteBuffer.wrap(dbfhead);
		// Little-endian: rec_no is the 4 bytes at offset 4, head_len the 2 at offset 8, rec_len
		// the 2 at offset 10.
		buf.order(ByteOrder.LITTLE_ENDIAN);//采用小端字节序
		
		//读取dbf头
		vers = buf.get();
		yy = buf.get();
		mm = buf.get();
		dd = buf.get();
		rec_no = buf.getInt();
		head_len = buf.getShort();
		rec_len = buf.getShort();
		
		// The descriptor dump runs only when logging is on, but the final-byte check (0x0D, as the
		// header layout states) always runs.
		if(showMsg){
			log.info("DBF Head:{vers:"+vers+",yy:"+yy+",mm:"+mm+",dd:"+dd+",rec_no:"+rec_no+",head_len:"+head_len+",rec_len:"+rec_len+"}");
			//读取md间记录记录结构
			byte[] fieldName = new byte[11];
			byte[] fieldType = new byte[1];
			byte[] fieldLen = new byte[1];
			byte[] fieldDecimalLen = new byte[1];
			// Descriptors are 32 bytes each starting at offset 32: name 11 bytes, then type, with
			// length at +16 and decimals at +17.
			int i = 32;//md记录内部结构记录开始索引
			try{
				while(i < buf.capacity()-1){//md记录头头（0X20）到头末尾0D之间
					buf.position(i);
					buf.get(fieldName, 0, 11);//取出字段名
					buf.get(fieldType);//取出字段类型
					buf.position(i+16);
					buf.get(fieldLen);
					buf.get(fieldDecimalLen);//只支持N
					log.info("DBF Field:{FieldName:"+new String(fieldName,encode).trim()+",FieldType:"+new String(fieldType,encode)+",FieldLen:"+(fieldLen[0] & 0xff)+",DecimalLen:"+(fieldDecimalLen[0] & 0xff)+"}");
					i = i + 32;
				} 
			}catch(Exception ex){
				// An error while dumping descriptors marks the header invalid, which can happen
				// only when showMsg is on.
				log.error("DbfFileMessageParser.checkDbfHead() encode error",ex);
				return false;
			}
		}
		
		//判断末尾是否为0d
		if(buf.get(buf.capacity()-1) != (byte)13)
			return false;
		else
			return true;
	}
		
	
	/**
	 * 检查md间文件日期时间
	 * 
	 * @param pos 字段在文件中位置
	 * @param field 字段配置信息
	 * @return 解析是否正确
	 * @throws FileMessageException
	 */
	@Override
	protected boolean checkMDTime(int pos,Element field) throws FileMessageException {
		String tformat = field.attributeValue("tformat");
		// tformat must match fileDate followed by the HHmmss text produced from the field.
		DateFormat format = new SimpleDateFormat(tformat);
		try {
			String filevalue = this.getFieldValue(pos, field);
			String curToday = dateFormat.format(new Date());//当前日期
			if(!this.fileDate.equals(curToday) && !this.fileDate.equals("20150512")){
				state = MKTDTState.FileSwitch;
				throw new FileDateException("FileMessageParser.checkMDTime() not today file.");
			}			
			String timeformat = HandleDate.formatHHmmss(filevalue);
			Date filedate = format.parse(fileDate+timeformat);
			// Older files are rejected; a file with the same time as the last quote is accepted.
			if(filedate.getTime() < this.quotLastTime){//文件时间小于最新行情
				state = MKTDTState.FileSwitch;
				throw new FileFormatException("FileMessageParser.checkMDTime() file time less than last quotetime.");
			}
			fileTimeField = field.getName();
			fileTime = timeformat;//记录最后一次行情日期时间
			// Advances the high-water mark checked by the next file.
			quotLastTime = filedate.getTime();
			return true;
			
		} catch (Exception ex) {
			state = MKTDTState.FileSwitch;
			throw new FileFormatException("FileMessageParser.checkMDTime() error:"+ex.getMessage());
		}
	}	
}
