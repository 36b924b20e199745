/*
 * Turns decoded FAST quote messages into fixed-format text records kept in the cache zone. process
 * ignores empty or non-quote contexts, reads the configuration once, and loads the file template
 * once. The template supplies the body layouts per stream ID, the field separator, the line break
 * and the cache-clean flag. setMarketDataMap then stores each message and its trade volume in the
 * security type's market zone. When a body matches the message's MDStreamID, it also encodes the
 * formatted fields into a buffer kept per stream ID and security ID.
 */
package com.belberel.ce.mktdt.service;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.metastore.StepData;
import com.belberel.ce.mktdt.metastore.TemplateLoader;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.Field;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.util.FormatUtils;
import com.belberel.ce.mktdt.util.StrBinaryTurn;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.openfast.Message;

/**
 * MarketMessageHandler.java 
 */
public class MarketMessageHandler extends AbstractFastMessageInterceptor {
	private static final Logger	log = org.apache.log4j.Logger.getLogger(MarketMessageHandler.class);
	
	/**
	 * Output layouts from the template's file element, keyed by streamIDVal.
	 */
	private Map<String, Element>  bodyEleMap= new HashMap<String, Element>();
	private MarketDataRequest mdRequest 	= null;	
	/**
	 * Record terminator, replaced by the template's lineBreak value when one is given.
	 */
	private String lineBreak = "\n";
	
	private Document template 			 = null;
	/**
	 * Separator written between fields, replaced by the template's splitChar value when one is
	 * given.
	 */
	private String   splitchar 			 = "|";
	
	public void process(MessageContext context) throws TemplateException, FileMessageException, FastMessageException {
		// 首先判断是否是行情数据文件消息内容
		if (context.isEmpty()||!isQutoMsgType(context)) {
			return;// 没有从行情中解析出FASTMessage
		}
		if (mdRequest == null) {
			MessageParams params = (MessageParams) context
					.getAttribute("fast.params");
			mdRequest = ConfigureParams.getMarketDataRequest(params);// 获取配置项目
		}
		getBodyElement(context);

		// 信息格式化
		processMarketMessage(context);
	}

	/**
	 * 将FAST消息逐条放入FastDB队列
	 */
	private void processMarketMessageQueue(MessageContext context) {
		// Wraps each message of fast.message.list in a StepData together with the context and
		// appends it to the FastDB queue from the parameters.
		MessageParams params = (MessageParams) context
				.getAttribute("fast.params");

		@SuppressWarnings("unchecked")
		List<org.openfast.Message> messages = (List<org.openfast.Message>) context
				.getAttribute("fast.message.list");

		if (messages == null) {
			return;
		}

		@SuppressWarnings("unchecked")
		Queue<StepData> messageQueue = ConfigureParams.getFastDBQueue(params);

		for (org.openfast.Message message : messages) {
			messageQueue.add(new StepData(context, message));
		}

	}

	/**
	 * @param context
	 */
	@SuppressWarnings("unchecked")
	private void processMarketMessage(MessageContext context) {
		MessageParams params = (MessageParams) context
				.getAttribute("fast.params");
		CacheZone cacheZone;
		
		cacheZone = ConfigureParams.getCacheZone(params);
		
		// 根据FAST消息更新缓存区中的行情数据
		setMarketDataMap(context, params, cacheZone);

	}

	/**
	 * @param context
	 * @param params
	 * @param cacheZone
	 */
	private void setMarketDataMap(MessageContext context,
			MessageParams params, CacheZone cacheZone) {
		// Nothing is cached when the context has no fast.message.list.
		List<Message> messages = (List<Message>) context
				.getAttribute("fast.message.list");

		if (messages == null) {
			return;
		}
		String fieldValue = "";
		String fieldEncode = null;
		// The whole loop sits in one try block: any exception, such as a bad len attribute or an
		// unsupported charset, is logged and the remaining messages of the list are dropped.
		try {
			// File message
			String securityType = MarketFixData.getSecurityType(context);
			MarketZone marketData = cacheZone.getMarketZone(securityType);
			
			for (Message message : messages) {
				String securityID = message.getString(Field.SecurityID.getName());
				//成交量
				if(message.getValue(Field.TradeVolume.getName()) != null){
					
					// A trade volume below the cached one for the same security discards the whole
					// message, so neither the message nor its record replaces the cached state;
					// for example, cached 5000 and new 4800 is skipped, while new 5000 is
					// accepted. A message without the field records volume 0.
					Long oldTradeVolume = marketData.getTradeVolume(securityID);
					Long tradeVolume = message.getLong(Field.TradeVolume.getName());
					if(oldTradeVolume !=null && tradeVolume < oldTradeVolume){
						LogQ.warn("securityID="+securityID+",oldTradeVolume="+oldTradeVolume+",tradeVolume="+tradeVolume);
						continue;
					}
					marketData.setTradeVolumeMap(securityID, tradeVolume);
				}else 
					marketData.setTradeVolumeMap(securityID, new Long(0));
				
				// 获得 FastMessage
				marketData.setMessage(message);
				
				// Create write marketFile String
				String streamIDVal = message.getString(Field.MDStreamID.getName());
				
				
				// Messages without MDStreamID are skipped after their message and volume were
				// already stored, so they get no text record.
				if (streamIDVal == null) {
					LogQ.warn("securityID="+securityID+",sIDVal is null");
					continue;
				}
				// The encoding comes from the market zone's own context, not from the handler's
				// configuration.
				String encode = MarketFixData.getMessageEncoding(marketData.getContext());
				Element body = bodyEleMap.get(streamIDVal);
				
				// Streams without a body in the template are cached as messages only.
				if (body != null) {
					
					// The buffer has the fixed size from len and must hold every field, each
					// separator and the line break. Fields "A" and "BC" with "|" and "\n" in a
					// single-byte charset need 5 bytes; anything longer throws
					// BufferOverflowException into the outer catch.
					int recLen = Integer.parseInt(body.attributeValue("len"));
					
					ByteBuffer productBytes = ByteBuffer.allocate(recLen); //计算长度需要设定
					
					// The first field is written without a leading separator and each later one is
					// preceded by splitchar, which is encoded with the stream encoding even when a
					// field has its own charset.
					Iterator it = body.elementIterator();
					//写入数据
					if(it.hasNext()){
						Element e = (Element)it.next();
						
						fieldValue = FormatUtils.singleFieldString(e, marketData,encode);//获取值		
						fieldEncode = e.attributeValue("charset");
						if(fieldEncode != null) {
							productBytes.put(fieldValue.getBytes(fieldEncode));
						}else {
							productBytes.put(fieldValue.getBytes(encode));
						}
					}
					while(it.hasNext()) {
						productBytes.put(splitchar.getBytes(encode));//写入分隔符
						Element e = (Element)it.next();
						
						fieldValue = FormatUtils.singleFieldString(e, marketData,encode);//获取值		
						fieldEncode = e.attributeValue("charset");
						if(fieldEncode != null) {
							productBytes.put(fieldValue.getBytes(fieldEncode));
						}else {
							productBytes.put(fieldValue.getBytes(encode));
						}
					}
					
					productBytes.put(lineBreak.getBytes(encode));
					
					// Records are grouped per stream ID and keyed by securityID, so a later
					// message for the same security replaces its earlier record.
					Map<String, ByteBuffer> securityMap = marketData.getMarketDataByMDStreamID(streamIDVal);
					
					if(securityMap == null) {
						
						securityMap = marketData.createMarketDataByMDStreamID(streamIDVal);
					} 
					//将信息保存
					securityMap.put(securityID, productBytes);
				}
				
			}
		} catch (Exception e) {
			log.error(ConfigureParams.getName(params)+" => ",e);
			LogQ.error(ConfigureParams.getName(params)+" => "+e.getMessage());
		}
		
	}

	private void getBodyElement(MessageContext context) throws TemplateException {
		// Loads the file template once. Any failure, including a missing file or info element,
		// clears template so the next call retries, and surfaces as a TemplateException.
		if (template == null) {
			
			String fileTemplate = mdRequest.getFileTemplate();

			if (fileTemplate == null) {
				throw new TemplateException("fileTemplate file name not be null");
			}
			try {
				template = TemplateLoader.getInstance(fileTemplate);
				Element root = template.getRootElement();
				for (Iterator bodys = root.element("file").elementIterator("body"); bodys
						.hasNext();) {// 遍历子节点
					Element body = (Element) bodys.next();
					String streamIDVal = body.attributeValue("streamIDVal");
					bodyEleMap.put(streamIDVal, body);
				}
				// The splitChar and lineBreak values pass through StrBinaryTurn.BinstrToStr before
				// use.
				Element spliteCharEle = root.element("file").element("info").element("splitChar");
				if(spliteCharEle != null){
					splitchar = StrBinaryTurn.BinstrToStr(spliteCharEle.attributeValue("value"));
				}
				Element lineEle = root.element("file").element("info").element("lineBreak");
				if(lineEle != null){
					String lineBreakBin = lineEle.attributeValue("value");
					if (lineBreakBin != null) {
						lineBreak = StrBinaryTurn.BinstrToStr(lineBreakBin);
					}
				}
				
				// The cache-clean flag is true only for a clean attribute equal to "true" in any
				// letter case, and it is stored in the parameters.
				boolean cleanCache = false;
				Element cacheEle    = root.element("file").element("info").element("cache");
				if(cacheEle != null){
					String cleanVal = cacheEle.attributeValue("clean");
					if(cleanVal != null && cleanVal.equalsIgnoreCase("true")) {
						cleanCache=true;
					}
				}
				
				MessageParams params = (MessageParams) context
						.getAttribute("fast.params");
				ConfigureParams.setCleanCache(params, cleanCache);
			} catch (Exception e) {
				template = null;
				throw new TemplateException(
						"TemplateLoader fileWriteTemplate "
								+ mdRequest.getFileTemplate() + " error:"
								+ e.getMessage());
			}
		}
	}
}
