/*
 * Turns parsed market-data file records into FAST messages and step-field maps, driven by an XML
 * message template and a FAST template. On its first call, process reads the configuration,
 * publishes the two output queues into the parameters, and then loads both templates once before
 * walking the record map. Each record is routed to a body element by the part of its key before
 * the first "|". The body's type decides between building an openfast Message, with repeating
 * groups assembled through the shared groupValue map, and concatenating step fields. Built
 * messages are queued one record late so that the last one can be tagged END_FRAGMENT.
 */
package com.belberel.ce.mktdt.service;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.metastore.FastMessage;
import com.belberel.ce.mktdt.metastore.FastTemplateLoader;
import com.belberel.ce.mktdt.metastore.TemplateLoader;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MessageParams;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.openfast.Context;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.SequenceValue;
import org.openfast.template.Sequence;

/**
 * FileMessageHandler.java 
 * 实现类 ：根据配置文件，解析fileMessage消息(固定/可变长度字段,固定分隔符/字段序列,头尾部消息不处理),生成FASTMessage
 */
public class FileMessageHandler extends AbstractFastMessageInterceptor{
	
	protected static final Logger	log = org.apache.log4j.Logger.getLogger(FileMessageHandler.class);
	
	/**
	 * Parsed message template, loaded once by getBodyElement and reset to null on a load failure
	 * so the next call retries.
	 */
	private Document template 				= null;
	/**
	 * Body elements from the template's fast element, keyed by their streamIDVal attribute and
	 * looked up with the key prefix of each record.
	 */
	protected Map<String, Element>  bodyEleMap= new HashMap<String, Element>();
	
	protected MarketDataRequest mdRequest 	= null;
	/**
	 * Fallback charset for ByteVector fields that have no charset attribute; it is replaced by the
	 * configured encoding on the first process call.
	 */
	protected String encode			   		= "GBK";
	
	/**
	 * Per-record scratch for repeating groups: maps a sequence name to a map from
	 * "MDEntryType|MDEntryPositionNo" to the group entry being filled. Insertion order is kept, so
	 * entries land in the sequence in the order their first field was seen; it is cleared after
	 * every FAST record.
	 */
	protected final Map<String , LinkedHashMap<String, GroupValue>>  groupValue  = new LinkedHashMap<String , LinkedHashMap<String, GroupValue>>(); 
	
	/**
	 * FAST template context, loaded once by getFASTTemplate and used to look up templates and
	 * sequences by ID.
	 */
	protected Context fastContext 			= null;
	
	/**
	 * Output queue of step field maps, published to the parameters under step.message.list.
	 */
	private Queue<Map<String,String>> stepList	  = new ConcurrentLinkedQueue<Map<String,String>>();
	/**
	 * Output queue of FastMessage wrappers, published to the parameters under fast.message.list.
	 */
	protected Queue<FastMessage>		  msgList     = new ConcurrentLinkedQueue<FastMessage>();
	
	/**
	 * Enables the start and end timing logs in processFileMessage.
	 */
	protected boolean              	   showMsg = false;
	protected long                       startTime;
	protected long                       endTime;
	
	/**
	 * Configuration is read only while mdRequest is null, so the queues are published once. Both
	 * template loaders must run before processFileMessage because it reads bodyEleMap and
	 * fastContext.
	 */
	public void process(final MessageContext context) throws TemplateException, FileMessageException, FastMessageException {
		
		if(context.isEmpty()){
			return;//没有从行情中解析出FASTMessage
		}
		if(mdRequest == null){
			MessageParams params = (MessageParams)context.getAttribute("fast.params");
			mdRequest = ConfigureParams.getMarketDataRequest(params);//获取配置项目
			encode = mdRequest.getEncode();
			//队列
			params.setParameter("step.message.list",   stepList);
			params.setParameter("fast.message.list",   msgList);
			
			showMsg = ConfigureParams.getShowMessage(params);
		}
		getBodyElement(context);
		getFASTTemplate(context);
		
		processFileMessage(context);
		
	}
	
	/**
	 * @param context
	 * @throws TemplateException
	 * @throws FileMessageException
	 * @throws FastMessageException
	 */
	@SuppressWarnings("unchecked")
	protected void processFileMessage(MessageContext context) throws TemplateException, FileMessageException, FastMessageException{
		// Record map from the context: each key carries the stream ID before its first "|", and
		// each value maps field names to raw text. A missing map ends the call without timing
		// logs.
		Map<String, HashMap<String,String>> messages = (Map<String, HashMap<String, String>>)context.getAttribute("file.message.list");
		
		if(messages == null) return;
		
		startTime = System.currentTimeMillis();
		if(showMsg){
			log.info("FileMessageHandler.processFileMessage() start at "+startTime);
		}
		
		// msgNo counts every record so the last one (msgNo == size) can close the pending message;
		// fastRecNo counts only FAST records so the first gets BEGIN_FRAGMENT; fastMessage is a
		// built message not yet queued.
		int msgNo			  = 0; 
		int	fastRecNo		  = 0;
		FastMessage fastMessage = null;
		String key		 		= "";
		String streamIDVal 		= "";
		
		String type		   		= "";
		
		String value            = "";
		
		for(Map.Entry<String,HashMap<String,String>> entry:messages.entrySet()){
			msgNo ++;
			key = entry.getKey();//文件信息
			
			// A NoFileBodyContent key queues a marker FastMessage at once and leaves any pending
			// message untouched.
			if(key.equalsIgnoreCase("NoFileBodyContent")){//无头尾以外的消息体
				fastMessage = new FastMessage();
				fastMessage.setFragment("NoFileBodyContent");
				msgList.add(fastMessage);
				
				fastMessage = null;
				continue;
			}
			// For a key such as "X|7" the stream ID is "X".
			streamIDVal = key.split("\\|")[0];
			Element bodyEle = bodyEleMap.get(streamIDVal);
			// Unconfigured streams are skipped, but on the last record the pending message is
			// still queued with END_FRAGMENT, or it would never be emitted.
			if(bodyEle == null) {
				if(fastMessage != null && msgNo == messages.size()){
					fastMessage.setFragment("END_FRAGMENT");
					msgList.add(fastMessage);
					
					fastMessage = null; 
				}
				continue;
			} //该streamIDVal没有配置
			
			type = bodyEle.attributeValue("type");//获取类型
			// Only STEP and FAST bodies are accepted; any other type throws a TemplateException,
			// and the remaining records are not processed.
			if(!type.equalsIgnoreCase("STEP")){
				if(!type.equalsIgnoreCase("FAST")){
					throw new TemplateException("MessageTemplate format type="+type+" error.");
				}
				int templateId = Integer.parseInt(bodyEle.attributeValue("templateID"));
				// A fresh Message is built per record from the template named by the body's
				// templateID attribute.
				org.openfast.Message message = new org.openfast.Message(fastContext.getTemplate(templateId));
				for (Iterator bodyEles = bodyEle.elementIterator(); bodyEles.hasNext();) {// 遍历子节点
					Element e = (Element) bodyEles.next();
					//解析各个字段，组装FASTMessage

					String fieldtype = e.attributeValue("type");
					String fieldName = e.getName();
					String charset   = e.attributeValue("charset");
					
					value = "";
					Element fileEle = e.element("file");
					Element seqEle  = e.element("sequence");
					
					// A field with a sequence child writes into a repeating-group entry instead of
					// the top-level message; a null raw value skips the field with no default.
					if(seqEle != null){//有解析的是重复信息组
						
						//判断value不为空
						value = entry.getValue().get(fileEle.attributeValue("field"));
						
						if(value == null){
							continue;//不处理
						}
						
						String seqname = seqEle.attributeValue("name");
						String resultfield = seqEle.attributeValue("field");

						Element where = seqEle.element("where");
						
						// entryPosNo stays empty when the where element has no MDEntryPositionNo,
						// giving keys like "0|"; with the attribute set to 2 the key becomes
						// "0|2".
						String entryPosNo = "";//空串代表没有MDEntryPositionNo域
						if(where.attribute("MDEntryPositionNo") != null) {
							entryPosNo = where.attributeValue("MDEntryPositionNo");
						}
						
						Sequence sequence = this.fastContext.getTemplate(templateId).getSequence(seqname);
						
						GroupValue gValue = null;
						
						// Fields sharing the same sequence and the same MDEntryType|position key
						// fill one GroupValue; a new key adds another entry to that sequence.
						if (!groupValue.containsKey(seqname)) {
							gValue = new GroupValue(sequence.getGroup()) ;
							LinkedHashMap<String, GroupValue> gMap = new LinkedHashMap<String, GroupValue> ();
							gMap.put(where.attributeValue("MDEntryType")+"|"+entryPosNo, gValue); //entry的type作为键值 (entryPosNo)	
							groupValue.put(seqname, gMap);
						} else {
							
							if (groupValue.get(seqname).containsKey(where.attributeValue("MDEntryType")+"|"+entryPosNo)) {
								gValue = groupValue.get(seqname).get(where.attributeValue("MDEntryType")+"|"+entryPosNo) ;
							} else {
								
								gValue = new GroupValue(sequence.getGroup()) ;
								LinkedHashMap<String, GroupValue> gMap = groupValue.get(seqname);
								gMap.put(where.attributeValue("MDEntryType")+"|"+entryPosNo, gValue); //entry的type作为键值 (entryPosNo)

							}	
							
						}
						
						// Empty text is still stored for STRING and ByteVector, while the numeric
						// types leave the field unset when the text is empty; unparsable numbers
						// throw NumberFormatException out of the method.
						if(fieldtype.equalsIgnoreCase("STRING")){
							gValue.setString(resultfield, value);
						} else if(fieldtype.equalsIgnoreCase("ByteVector")) {
							try {
								
								if(charset != null) {
									// A field-level charset attribute overrides the handler's
									// default encoding.
									gValue.setByteVector(resultfield, value.getBytes(charset));
								} else {
									gValue.setByteVector(resultfield, value.getBytes(encode));
								}
								
							} catch (UnsupportedEncodingException e1) {
								throw new FileMessageException("FileMessageHandler.processFileMessage() encode error:"+e1.getMessage());
							}
						} else if(fieldtype.equalsIgnoreCase("INT32")){
							if(!value.equals("")) {
								gValue.setInteger(resultfield, Integer.parseInt(value));
							}
						} else if(fieldtype.equalsIgnoreCase("INT64")){
							if(!value.equals("")) {
								gValue.setLong(resultfield, Long.parseLong(value));
							}
						} else if (fieldtype.equalsIgnoreCase("DECIMAL")) {
							if(!value.equals("")) {
								gValue.setDecimal(resultfield, new BigDecimal(value));
							}
						} else {
							throw new TemplateException("MessageTemplate format fieldtype="+fieldtype+"error.");
						}
						
						// Every group entry also gets its MDEntryType, and MDEntryPositionNo when
						// the where element defines it, so the key parts reappear as field values.
						gValue.setString("MDEntryType", where.attributeValue("MDEntryType"));
						
						if(where.attribute("MDEntryPositionNo") != null) {
							gValue.setInteger("MDEntryPositionNo", Integer.parseInt(entryPosNo));
						}
						
						
					} else {

						// Plain fields fall back to the file element's defaultVal attribute when
						// the record lacks the field.
						value = entry.getValue().get(fileEle.attributeValue("field"));
						//缺省值
						if(value == null) {
							value = fileEle.attributeValue("defaultVal");
						}
						
						//判断值
						if(fieldtype.equalsIgnoreCase("STRING")){
							message.setString(fieldName, value);
						} else if(fieldtype.equalsIgnoreCase("ByteVector")) {
							try {
								if(charset != null) {
									message.setByteVector(fieldName, value.getBytes(charset));
								}
								else {
									message.setByteVector(fieldName, value.getBytes(encode));
								}
								
							} catch (UnsupportedEncodingException e1) {
								throw new FileMessageException("FileMessageHandler.processFileMessage() encode error:"+e1.getMessage());
							}
						} else if(fieldtype.equalsIgnoreCase("INT32")){
							if(!value.equals("")) {
								message.setInteger(fieldName, Integer.parseInt(value));
							}
						} else if(fieldtype.equalsIgnoreCase("INT64")){
							if(!value.equals("")) {
								message.setLong(fieldName, Long.parseLong(value));
							}
						} else if (fieldtype.equalsIgnoreCase("DECIMAL")) {
							if(!value.equals("")) {
								message.setDecimal(fieldName, new BigDecimal(value));
							}
						} else {
							throw new TemplateException("MessageTemplate format fieldtype="+fieldtype+"error.");
						}
					}
				}
				
				//重复域的信息赋值
				for(Map.Entry<String,LinkedHashMap<String , GroupValue>>  seqentry:groupValue.entrySet()) {
					Sequence sequence   = this.fastContext.getTemplate(templateId).getSequence(seqentry.getKey());
					SequenceValue seqvalue = new SequenceValue(sequence); //每个重复组  

					for(Map.Entry<String,GroupValue> gentry:seqentry.getValue().entrySet()) {
						seqvalue.add(gentry.getValue());	   
					}
					
					message.setFieldValue(seqentry.getKey(), seqvalue);
				}

				
				// The previous FAST message is queued only now, once it is known not to be the
				// last; this one-record delay lets the final message carry END_FRAGMENT.
				if(fastMessage != null){
					msgList.add(fastMessage);
				}
				
				fastMessage = new FastMessage();
				fastMessage.setImage(true);
				
				// Only the first FAST record of the batch gets BEGIN_FRAGMENT; no fragment is set
				// here for the others.
				if(++fastRecNo==1) {
					fastMessage.setFragment("BEGIN_FRAGMENT");
				} 
				
				fastMessage.setMessage(message);

				// On the last record the message is tagged END_FRAGMENT and queued at once; with a
				// single FAST record in the batch, this call follows the BEGIN_FRAGMENT call on
				// the same object.
				if(msgNo == messages.size()) {
					fastMessage.setFragment("END_FRAGMENT");
					msgList.add(fastMessage);
					
					fastMessage = null;
				}
			}else{//type = step,直接写入步长字段列表
				// Each child of a STEP body becomes one map entry whose value joins, in document
				// order, its constant values and those of its file fields present in the record;
				// for example, constant "A" plus field text "12" gives "A12".
				Map<String,String> stepMap = new HashMap<String, String>();
				
				for (Iterator bodyEles = bodyEle.elementIterator(); bodyEles.hasNext();) {// 遍历子节点
					Element e = (Element) bodyEles.next();
					
					Iterator it = e.elementIterator();
					
					value = "";
					while(it.hasNext()){
						Element childEle = (Element) it.next();
						if(childEle.getName().equalsIgnoreCase("constant")){
							value += childEle.attributeValue("value");
						} else if(childEle.getName().equalsIgnoreCase("file") && entry.getValue().containsKey(childEle.attributeValue("field"))){
							value += entry.getValue().get(childEle.attributeValue("field"));
						}
					}
					stepMap.put(e.getName(), value);//字段名 -> 拼接值
				}
				stepList.add(stepMap);
				// This is the same last-record flush as for unconfigured streams, since a STEP
				// record at the end would otherwise leave the pending FAST message unqueued.
				if(fastMessage != null && msgNo == messages.size()){
					fastMessage.setFragment("END_FRAGMENT");
					msgList.add(fastMessage);
					
					fastMessage = null;
				}
			}
			
			
			// Group state is cleared here so it does not carry into the next record's message.
			groupValue.clear();//嵌套信息组为一个entry
		}
		 
		endTime = System.currentTimeMillis();
		if(showMsg){
			log.info("FileMessageHandler.processFileMessage() end at "+endTime+",used time:"+(endTime-startTime));
		}
	}	
	/**
	 * @param context
	 * @throws TemplateException
	 */
	protected void getBodyElement(MessageContext context) throws TemplateException{
		// Loads the message template only once. A failure, including a template without a fast
		// element, clears template so the next call tries again, and is rethrown as a
		// TemplateException carrying the file name.
		if(template == null){
			
			if(mdRequest.getMessageTemplate() == null){
				throw new TemplateException("TemplateLoader MessageTemplate file name not be null");
			}
			
			try {
				template = TemplateLoader.getInstance(mdRequest.getMessageTemplate());
				
				Element fastEle = template.getRootElement().element("fast");
				for (Iterator bodys = fastEle.elementIterator("body"); bodys.hasNext();) {// 遍历子节点
					Element body = (Element) bodys.next();
					
					// A later body with the same streamIDVal replaces an earlier one.
					String streamIDVal = body.attributeValue("streamIDVal");
					bodyEleMap.put(streamIDVal, body);
				}
				
			} catch (Exception e) {
				template = null;
				throw new TemplateException("TemplateLoader MessageTemplate "+mdRequest.getMessageTemplate()+" error:"+e.getMessage());
			}
		}
	}
	
	/**
	 * @param context
	 * @throws TemplateException
	 */
	protected void getFASTTemplate(MessageContext context) throws TemplateException{
		// fastContext is assigned only on success, so a failed load is retried on the next call.
		if(fastContext == null) {
			if(mdRequest.getFastTemplate() == null){
				throw new TemplateException("FASTTemplate file name not be null");
			}
			
			try {
				fastContext = FastTemplateLoader.getInstance(mdRequest.getFastTemplate()); 
			} catch (Exception e) {
				throw new TemplateException("FastTemplate get "+mdRequest.getFastTemplate()+" error:"+e.getMessage());
			}
		}
	}	
}
