/*
 * Converts parsed file records into STEP maps and FAST messages according to the body elements of
 * the configuration. process sets up the shared request settings once, loads body elements and
 * FAST templates through inherited helpers, then calls processFileMessage, which reads the records
 * from the context attribute "file.message.list". STEP maps go into stepList4dbf and FAST messages
 * into msgList, and both queues are handed to later stages through the message params. Each FAST
 * message is held back for one record, so the first can carry BEGIN_FRAGMENT and the last
 * END_FRAGMENT.
 */
package com.belberel.ce.dbf.service;

import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.metastore.FastMessage;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.service.FileMessageHandler;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.dom4j.Element;
import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.SequenceValue;
import org.openfast.template.Sequence;

/**
 * 将文件解析结果按配置转换为STEP数据或FAST消息
 */
public class DbfFileMessageHandler extends FileMessageHandler {
	/**
	 * Each map holds one STEP record, keyed by the names of the body child elements. The queue
	 * object is published as "step.message.list" on the first set-up, so readers of that parameter
	 * see the same queue that later records are added to.
	 */
	protected Queue<Map<String, Object>> stepList4dbf = new ConcurrentLinkedQueue<Map<String, Object>>();//step数据list

	/**
	 * Setup runs only while mdRequest is null, so the encoding, the shared lists and the
	 * show-message flag come from the params of the first non-empty context. Later contexts reuse
	 * them. Body elements and templates are loaded first because conversion reads bodyEleMap and
	 * fastContext.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void process(MessageContext context) throws TemplateException, FileMessageException, FastMessageException {

		if (context.isEmpty()) {
			return;
		}
		if (this.mdRequest == null) {
			MessageParams params = (MessageParams) context.getAttribute("fast.params");
			this.mdRequest = ConfigureParams.getMarketDataRequest(params);
			this.encode = this.mdRequest.getEncode();
			params.setParameter("step.message.list", stepList4dbf); //step的数据通过参数共享
			params.setParameter("fast.message.list", this.msgList);
			this.showMsg = ConfigureParams.getShowMessage(params);
		}

		//将配置文件中的body标签解析成map，以能够快速查找
		getBodyElement(context);

		getFASTTemplate(context);

		// A failure while converting goes to the caller, a runtime one as FileMessageException.
		// Messages queued before the failure stay in the lists, and the rest of that file is dropped.
		try {
			processFileMessage(context);
		} catch (RuntimeException e) {
			log.warn("DbfFileMessageHandler.process() Message error.", e);
			throw new FileMessageException("DbfFileMessageHandler.process() Message error:" + e.getMessage());
		}
	}

	/**
	 * Walks the record entries once, counting them in msgNo, so the entry whose msgNo equals the
	 * map size is treated as the last one. Returns without logging when the attribute is missing.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void processFileMessage(MessageContext context) throws TemplateException, FileMessageException, FastMessageException {

		Map<String, HashMap<String, Object>> messages = (Map<String, HashMap<String, Object>>) context.getAttribute("file.message.list");
		if (messages == null) {
			return;
		}

		this.startTime = System.currentTimeMillis();
		if (showMsg) {
			log.info("DbfFileMessageHandler.processFileMessage() start at " + startTime);
		}

		// fastRecNo counts the FAST messages built in this call, and fastMessage holds the one not
		// yet added to msgList.
		int msgNo = 0;
		int fastRecNo = 0; //fast补图recNO(fast消息需要生成recNO)
		FastMessage fastMessage = null;

		String key = "";
		String streamIDVal = "";
		String type = "";
		String value = "";

		for (Map.Entry<String, HashMap<String, Object>> entry : messages.entrySet()) {
			msgNo++;
			key = entry.getKey();
			// A file without body content yields one marker message. This entry still counts in
			// msgNo but does not touch the pending FAST message.
			if (key.equalsIgnoreCase("NoFileBodyContent")) { //解析文件Body部分无正文内容
				fastMessage = new FastMessage();
				fastMessage.setFragment("NoFileBodyContent");
				this.msgList.add(fastMessage);
				fastMessage = null;
				continue;
			}

			// The stream ID is the key text before the first '|': "MD001|7" gives "MD001", and a
			// key without '|' is used whole.
			streamIDVal = key.split("\\|")[0];
			Element bodyEle = this.bodyEleMap.get(streamIDVal);//在配置文件中找到streamID对应的部分
			// Records whose stream has no body element are dropped. If such a record is the last
			// one, the pending FAST message is still closed and added.
			if (bodyEle == null) { //在配置文件中未找到streamID
				//最后一条消息时为已有的FAST消息补上结束标记
				if (fastMessage != null && msgNo == messages.size()) {
					fastMessage.setFragment("END_FRAGMENT");
					this.msgList.add(fastMessage);
					fastMessage = null;
				}
				continue;
			}

			type = bodyEle.attributeValue("type");
			if (type.equalsIgnoreCase("STEP")) { //STEP消息
				Map<String, Object> stepMap = new HashMap<String, Object>();

				//遍历消息中所有节点 
				Iterator bodyEles = bodyEle.elementIterator();
				while (bodyEles.hasNext()) {
					Element e = (Element) bodyEles.next();
					//取类型
					String fieldtype = e.attributeValue("type");
					// ByteVector fields copy the record value as it is, with no constants joined
					// and no encoding conversion. A missing field gives an empty array.
					if (fieldtype.equalsIgnoreCase("ByteVector")) {
						//byte数组的数据不做编码转换直接放入消息
						Element fileEle = e.element("file");
						if (entry.getValue().containsKey(fileEle.attributeValue("field"))) {//如果包含数据,则取出
							stepMap.put(e.getName(), entry.getValue().get(fileEle.attributeValue("field")));//将key和value放入消息
						} else {//如果不包含,value值置为空数组
							stepMap.put(e.getName(), new byte[0]);
						}
						continue;
					}

					//获取本节点下的所有子节点
					Iterator it = e.elementIterator();
					// Other STEP fields join their constant and file parts as text, in element
					// order. For example, constant "A" followed by a file value 12 gives "A12". A
					// missing file field adds nothing, so a field whose parts are all missing is
					// stored as "".
					value = "";
					while (it.hasNext()) {
						Element ite = (Element) it.next();
						if (ite.getName().equalsIgnoreCase("constant")) {//如果是常量类型，则加上常量的值作为返回值
							value += ite.attributeValue("value");
						} else if (ite.getName().equalsIgnoreCase("file")) {//如果是filed类型，则取出filed中的内容作为返回值
							if (!entry.getValue().containsKey(ite.attributeValue("field"))) {
								continue;
							}
							value += entry.getValue().get(ite.attributeValue("field"));
						}
					}
					stepMap.put(e.getName(), value);
				}
				this.stepList4dbf.add(stepMap);

				//最后一条消息时为已有的FAST消息补上结束标记
				if (fastMessage != null && msgNo == messages.size()) {
					fastMessage.setFragment("END_FRAGMENT");
					this.msgList.add(fastMessage);
					fastMessage = null;
				}
			} else if (type.equalsIgnoreCase("FAST")) { //FAST消息
				// A non-numeric templateID attribute throws NumberFormatException, which process
				// reports as FileMessageException.
				int templateId = Integer.parseInt(bodyEle.attributeValue("templateID"));
				Message message = new Message(this.fastContext.getTemplate(templateId));

				//output.root.body.子节点
				Iterator bodyEles = bodyEle.elementIterator();
				while (bodyEles.hasNext()) {
					Element e = (Element) bodyEles.next();
					String fieldtype = e.attributeValue("type");
					String fieldName = e.getName();
					String charset = e.attributeValue("charset");

					value = "";
					Element fileEle = e.element("file");
					Element seqEle = e.element("sequence");

					// Sequence fields with no record value are skipped entirely, so they create no
					// group entry.
					if (seqEle != null) {//如果是重复组Sequence

						Object fieldVal = entry.getValue().get(fileEle.attributeValue("field"));
						value = fieldVal == null ? null : fieldVal.toString();
						if (value == null) {//如果没有对应数据
							continue;
						}

						String seqname = seqEle.attributeValue("name");//重复组名称
						String resultfield = seqEle.attributeValue("field");//重复组字段名称
						Element where = seqEle.element("where");//查找重复组元素

						String entryPosNo = "";
						if (where.attribute("MDEntryPositionNo") != null) {
							entryPosNo = where.attributeValue("MDEntryPositionNo");
						}
						Sequence sequence = this.fastContext.getTemplate(templateId).getSequence(seqname);

						GroupValue gValue = null;

						// Group entries are keyed by MDEntryType and position number joined with
						// '|'. Type "0" with no position gives "0|", and with position 2 gives
						// "0|2". Fields that share a key fill the same GroupValue, so several body
						// elements build one sequence entry.
						if (!groupValue.containsKey(seqname)) {
							gValue = new GroupValue(sequence.getGroup());

							LinkedHashMap<String, GroupValue> gMap = new LinkedHashMap<String, GroupValue>();
							gMap.put(where.attributeValue("MDEntryType") + "|" + entryPosNo, gValue);
							groupValue.put(seqname, gMap);
						} else if (groupValue.get(seqname).containsKey(where.attributeValue("MDEntryType") + "|" + entryPosNo)) {
							gValue = groupValue.get(seqname).get(where.attributeValue("MDEntryType") + "|" + entryPosNo);
						} else {
							gValue = new GroupValue(sequence.getGroup());
							LinkedHashMap<String, GroupValue> gMap = groupValue.get(seqname);
							gMap.put(where.attributeValue("MDEntryType") + "|" + entryPosNo, gValue);
						}

						if (fieldtype.equalsIgnoreCase("STRING")) {
							gValue.setString(resultfield, value);
						} else if (fieldtype.equalsIgnoreCase("ByteVector")) {
							try {
								if (charset != null) {
									gValue.setByteVector(resultfield, value.getBytes(charset));
								} else {
									gValue.setByteVector(resultfield, value.getBytes(this.encode));
								}
							} catch (UnsupportedEncodingException e1) {
								throw new FileMessageException("FileMessageHandler.processFileMessage() encode error:" + e1.getMessage());
							}
						} else if (fieldtype.equalsIgnoreCase("INT32")) {
							// Empty text leaves the field unset, while other non-numeric text
							// throws NumberFormatException.
							if (!value.equals("")) {
								gValue.setInteger(resultfield, Integer.parseInt(value));
							}
						} else if (fieldtype.equalsIgnoreCase("INT64")) {
							if (!value.equals("")) {
								gValue.setLong(resultfield, Long.parseLong(value));
							}
						} else if (fieldtype.equalsIgnoreCase("DECIMAL")) {
							if (!value.equals("")) {
								BigDecimal valBD = new BigDecimal(value);
								gValue.setDecimal(resultfield, valBD);
							}
						} else {
							throw new TemplateException("MessageTemplate format fieldtype=" + fieldtype + "error.");
						}
						//重复组条件字段MDEntryType也放进gValue中
						gValue.setString("MDEntryType", where.attributeValue("MDEntryType"));
						if (where.attribute("MDEntryPositionNo") != null) {
							gValue.setInteger("MDEntryPositionNo", Integer.parseInt(entryPosNo));
						}

					} else {
						Object fieldVal = entry.getValue().get(fileEle.attributeValue("field"));
						value = fieldVal == null ? null : fieldVal.toString();
						if (value == null) { //如果没有对应数据，取默认值
							// The defaultVal of the file element is used only when the record has
							// no value for the field; without one, a number or byte vector is empty.
							value = fileEle.attributeValue("defaultVal", fieldtype.equalsIgnoreCase("STRING") ? null : "");
						}

						if (fieldtype.equalsIgnoreCase("STRING")) {
							message.setString(fieldName, value);
						} else if (fieldtype.equalsIgnoreCase("ByteVector")) {
							try {
								if (charset != null) {
									message.setByteVector(fieldName, value.getBytes(charset));
								} else {
									message.setByteVector(fieldName, value.getBytes(this.encode));
								}
							} catch (UnsupportedEncodingException e1) {
								throw new FileMessageException("FileMessageHandler.processFileMessage() encode error:" + e1.getMessage());
							}
						} else if (fieldtype.equalsIgnoreCase("INT32")) {
							if (!value.equals("")) {
								message.setInteger(fieldName, Integer.parseInt(value));
							}
						} else if (fieldtype.equalsIgnoreCase("INT64")) {
							if (!value.equals("")) {
								message.setLong(fieldName, Long.parseLong(value));
							}
						} else if (fieldtype.equalsIgnoreCase("DECIMAL")) {
							if (!value.equals("")) {
								BigDecimal valBD = new BigDecimal(value);
								message.setDecimal(fieldName, valBD);
							}
						} else {
							throw new TemplateException("MessageTemplate format fieldtype=" + fieldtype + "error.");
						}
					}
				}

				//把groupValue添加到groupList里面
				for (Map.Entry<String, LinkedHashMap<String, GroupValue>> seqentry : groupValue.entrySet()) {

					// Each sequence collected for this record becomes one SequenceValue, with its
					// entries added in the order the group map returns them. groupValue is cleared
					// after each STEP or FAST record, so its entries do not carry over to the next
					// record.
					Sequence sequence = this.fastContext.getTemplate(templateId).getSequence(seqentry.getKey());
					SequenceValue seqvalue = new SequenceValue(sequence);
					for (Map.Entry<String, GroupValue> gentry : seqentry.getValue().entrySet()) {
						seqvalue.add(gentry.getValue());
					}
					message.setFieldValue(seqentry.getKey(), seqvalue);
				}

				//先放入上一条FAST消息
				if (fastMessage != null) {
					this.msgList.add(fastMessage);
				}

				fastMessage = new FastMessage();
				fastMessage.setImage(true);
				// Only the first FAST message of this call gets BEGIN_FRAGMENT. If it is also the
				// last record, END_FRAGMENT is set on it right after.
				if (++fastRecNo == 1) {
					fastMessage.setFragment("BEGIN_FRAGMENT");
				}
				fastMessage.setMessage(message);

				//最后一条消息时加上结束标记
				if (msgNo == messages.size()) {
					fastMessage.setFragment("END_FRAGMENT");
					this.msgList.add(fastMessage);
					fastMessage = null;
				}
			} else {
				// Any body type other than STEP or FAST stops the conversion, and messages already
				// added stay in the lists.
				throw new TemplateException("MessageTemplate format type=" + type + " error.");
			}
			groupValue.clear();
		}
		// The timing covers only the record loop.
		this.endTime = System.currentTimeMillis();
		if (showMsg) {
			log.info("DbfFileMessageHandler.processFileMessage() end at " + endTime + ",used time:" + (endTime - startTime));
		}
	}

}
