/*
 * Turns two inbound queues into STEP packages on the transport queue mdQueue. getMessage is called
 * repeatedly. It drains application STEP maps and renders each one through makeSTEPMessage4Bin
 * into a single package. It also drains FAST messages, encoding them into a buffer that is cut
 * into a STEP package once it exceeds 4000 bytes, with a final flush at the end.
 * makeSTEPMessage4Bin builds a package as an ordered list of fragments: makeSTEPHeader4Bin and
 * makeSTEPEnder4Bin add text fragments and record the bodyLength and checksum placeholders in
 * shared fields, while the body is written as bytes so byte[] values pass through unchanged;
 * lengths and checksum are filled in last, then everything is concatenated.
 */
package com.belberel.ce.dbf.fast;

import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.HandleDate;
import com.belberel.ce.app.codec.ByteData;
import com.belberel.ce.mktdt.fast.MessageFastEncoder;
import com.belberel.ce.mktdt.metastore.FastMessage;
import com.belberel.ce.mktdt.params.ConfigureParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.dom4j.Element;
import org.openfast.Message;

public class DbfMessageFastEncoder extends MessageFastEncoder
{
	/**
	 * 当前处理的应用层STEP消息，字段值可以是String或byte[]
	 */
	protected Map<String, Object> stepMsg4dbf = new HashMap<String, Object>();

	/**
	 * 主要运行过程
	 * <p>
	 * 1.从存放Step的应用层的队列中取应用层Step的消息 <br>
	 * 2.根据应用层Step的消息调用makeSTEPMessage4Bin()获得MD6层STEP的消息 <br>
	 * 3.将MD6层STEP的消息转换为byte[]放入传输层的队列
	 * <p>
	 * getMessage()方法通过判断队列轮询方式来实现
	 */
	@Override
	public void getMessage()
	{
		// 从存放STEP和FAST的应用层的队列中取出应用层的消息
		Queue<Map<String, Object>> stepList = (ConcurrentLinkedQueue<Map<String, Object>>) params.getParameter("step.message.list");
		// Either parameter may be null; a null queue is skipped by its branch below and counts as
		// empty for the idle sleep at the end.
		Queue<FastMessage> msgList = (ConcurrentLinkedQueue<FastMessage>) params.getParameter("fast.message.list");

		// STEP消息的处理
		if (stepList != null && msgEleMap.containsKey("STEP"))
		{
			// Each polled map yields at most one package; if building it throws, the map is
			// dropped after being logged with code 60302.
			while (!stepList.isEmpty())
			{

				// 取出一条应用层消息封装到消息
				stepMsg4dbf = stepList.poll();
				// Only String values are copied into the inherited stepMsg, which the FAST branch
				// uses as its header source; byte[] values are skipped, and because this loop only
				// adds or overwrites keys, fields from earlier STEP messages stay in stepMsg.
				for (Map.Entry<String, Object> entry : stepMsg4dbf.entrySet())
				{
					if (entry.getValue() instanceof String)
						stepMsg.put(entry.getKey(),
						    entry.getValue().toString());
				}

				if (showMsg)
				{
					log.info("MessageFastEncoder STEP:" + stepMsg4dbf);
				}

				// 调用makeSTEPMessage4Bin()方法把应用层消息转换成MD6层的消息，转换失败抛异常
				byte[] bytes = null;
				try
				{
					// The full map, byte[] values included, is rendered here.
					bytes = this.makeSTEPMessage4Bin(stepMsg4dbf);
					// 将转换好的消息封装放入传输层的队列
					content.setMsgType(outputMsgType);
					// A STEP package carries exactly one application message, so the count is 1.
					content.setCount(1);
					content.setLen(bytes.length);
					content.setContent(bytes);

					// 将CEcontent对象添加到传输发送的队列中
					mdQueue.add(content);

				} catch (Exception e)
				{
					log.error("MessageFastEncoder.getMessage() error.", e);
					lastMsg.setLastMessage(60302, "MessageFastEncoder.getMessage() error:"
					    + e.getMessage());
				} finally
				{
					// A fresh CEContent is made in finally whether or not the add succeeded, so
					// the object already queued is not changed by the next iteration.
					content = new CEContent();
				}
			}
		} else if (stepList != null && !msgEleMap.containsKey("STEP"))
		{
			// 清空队列
			while (!stepList.isEmpty())
			{
				// Without a STEP template the maps are polled and discarded so the queue does not
				// grow.
				stepMsg4dbf = stepList.poll();
			}
		}

		// FAST消息的处理
		if (msgList != null && msgEleMap.containsKey("FAST"))
		{
			// flag keeps the fragment of the last encoded FAST message and labels the package cut
			// from the buffer, including the flush after the loop.
			String flag = "";
			while (!msgList.isEmpty())
			{
				// A frame without body waits for the next pass, so the FAST data encoded before it
				// goes out first.
				if (msgCount > 0 && msgList.peek().getFragment().equalsIgnoreCase("NoFileBodyContent"))
				{
					// The entry stays at the head; the flush below sends the buffered bytes, and
					// since the queue is not empty no sleep happens, so the next call starts with
					// this entry while msgCount is 0.
					break;
				}
				FastMessage fastmsg = msgList.poll();
				Message msg = fastmsg.getMessage();
				if (showMsg)
				{
					log.info("MessageFastEncoder Fast:" + msg);
				}

				// A NoFileBodyContent entry is sent as an empty STEP package with count 0, once the
				// bytes buffered before it have gone out.
				if (fastmsg.getFragment().equalsIgnoreCase("NoFileBodyContent"))
				{
					// 无文件内容时发送一个空内容的STEP包
					try
					{
						// msgCount is 0 here because of the check above, so this empty package
						// never carries encoded FAST data; zeroBytes stands in for the body.
						byte[] nocontentBytes = this.makeSTEPMessage(stepMsg, zeroBytes, fastmsg.getFragment());
						content.setMsgType(outputMsgType);
						content.setCount(0);
						content.setLen(nocontentBytes.length);
						content.setContent(nocontentBytes);
						// 将CEcontent对象添加到传输发送的队列中
						mdQueue.add(content);
					} catch (Exception e)
					{
						log.error("MessageFastEncoder.getMessage() error.", e);
						lastMsg.setLastMessage(60307, "MessageFastEncoder.getMessage() error:"
						    + e.getMessage());
					} finally
					{
						content = new CEContent();
					}
				} else
				{
					// 压缩二进制fast消息
					byte[] retBytes = fastEncoder.encode(msg);

					// Encoded bytes accumulate across messages; fastEncoder is reset whenever the
					// buffer is cut, so encoder state and buffer always start over together.
					byteContent.write(retBytes);
					byte[] byteContentCopy = byteContent.getData();
					msgCount++;// Fast消息包中同样也增加属性包含的消息个数
					flag = fastmsg.getFragment();
					// byteContent中数据的长度大于4000才封装为STEP消息包发送
					if (byteContentCopy.length > 4000)
					{
						// The cut happens only after the buffer exceeds 4000 bytes, so one package
						// can hold more: 3990 buffered bytes plus a 30-byte message give a single
						// 4020-byte body.
						byte[] bytes = null;
						try
						{
							bytes = this.makeSTEPMessage(stepMsg, byteContentCopy, flag);
							content.setMsgType(outputMsgType);
							// The count is the number of FAST messages encoded into this buffer.
							content.setCount(msgCount);
							content.setLen(bytes.length);
							content.setContent(bytes);
							// 将CEcontent对象添加到传输发送的队列中
							mdQueue.add(content);
						} catch (Exception e)
						{
							log.error("MessageFastEncoder.getMessage() error.", e);
							lastMsg.setLastMessage(60304, "MessageFastEncoder.getMessage() error:"
							    + e.getMessage());
						} finally
						{
							content = new CEContent();
							byteContent.reset();
							fastEncoder.reset();
							// Resetting in finally also runs on failure, so the messages of a
							// package that failed to build are dropped, not retried.
							msgCount = 0;
						}
					}
				}
			}
			// 处理最后剩余的Fast消息
			if (byteContent.getData().length > 0)
			{
				byte[] bytes = null;
				try
				{
					// The leftover bytes use the last flag and the current stepMsg, like the
					// packages cut inside the loop.
					bytes = this.makeSTEPMessage(stepMsg, byteContent.getData(), flag);
					content.setMsgType(outputMsgType);
					content.setCount(msgCount);
					content.setLen(bytes.length);
					content.setContent(bytes);
					// 将CEcontent对象添加到传输发送的队列中
					mdQueue.add(content);
				} catch (Exception e)
				{
					log.error("MessageFastEncoder.getMessage() error.", e);
					lastMsg.setLastMessage(60305, "MessageFastEncoder.getMessage() error:"
					    + e.getMessage());
				} finally
				{
					content = new CEContent();
					byteContent.reset();
					fastEncoder.reset();
					msgCount = 0;
				}
			}

		} else if (msgList != null && !msgEleMap.containsKey("FAST"))
		{
			// 清空队列
			while (!msgList.isEmpty())
			{
				// Without a FAST template the messages are polled and discarded.
				msgList.poll();
			}
		}

		// 队列中消息被取空后，停止1ms，等待队列中放入新的消息
		if ((stepList == null || stepList.isEmpty())
		    && (msgList == null || msgList.isEmpty()))
		{
			try
			{
				// The sleep runs only when both queues are empty or absent, which keeps repeated
				// calls from spinning.
				Thread.sleep(1);
			} catch (Exception ex)
			{
				log.error(ConfigureParams.getName(params)
				    + " MessageFastEncoder.getMessage() sleep error:", ex);
				lastMsg.setLastMessage(60306, ConfigureParams.getName(params)
				    + " MessageFastEncoder.getMessage() sleep error:" + ex.getMessage());

			}
		}
	}

	/**
	 * 根据应用层的Step的消息生成MD6层的STEP的HEADER部分;
	 * <p>
	 * bodyLength的计算由上层方法完成
	 */
	protected void makeSTEPHeader4Bin(Element msgEle, Map<String, Object> stepMsg, List<Object> stepList)
	{
		// headEle is the header template; each child element gives one tag and how to obtain its
		// value.
		Iterator headEles = headEle.elementIterator();
		Element e, v, s;
		String value = "";
		String attvalue = "";
		String tagvalue = "";

		// 增加一个步进StringBuffer，将Head段的FIX格式消息全部放在一个步进中
		StringBuffer curStep = new StringBuffer(50);
		// The buffer is added to the list before it is filled; later appends show up through the
		// list because StringBuffer is changed in place.
		stepList.add(curStep);

		while (headEles.hasNext())
		{
			e = (Element) headEles.next();
			attvalue = e.attributeValue("value");
			tagvalue = e.attributeValue("tag");
			value = "";
			// Without a value attribute the value is a constant or a field of stepMsg; the field
			// must be present, otherwise toString throws and the exception reaches getMessage;
			// with neither child the tag is written with an empty value.
			if (attvalue == null)
			// 此时是常量或者是应用层某一个变量，常量直接写入，应用层变量根据应用层的key匹配数值
			{
				v = e.element("constant");
				if (v != null)
				{
					value = v.attributeValue("value");
				} else
				{
					s = e.element("step");
					if (s != null)
					{
						value = stepMsg.get(s.attributeValue("field")).toString();
					}
				}
			} else
			// 此时是由格式配置好，需要计算的值，包括bodylength、msgtype、msgseqnum和sendingtime
			{
				if (attvalue.equalsIgnoreCase("bodylength"))
				{

					// Only "tag=" is stored now; makeSTEPMessage4Bin appends the length once the
					// whole message is built, and a new buffer starts so every later fragment
					// counts toward it.
					bodyLengthFragment = new StringBuffer(10);
					bodyLengthFragment.append(tagvalue).append("=");
					stepList.add(bodyLengthFragment);

					// 接着放一个空的步进StringBuffer
					curStep = new StringBuffer(50);
					stepList.add(curStep);

					// 继续处理下一个FIXTAG
					continue;
				} else if (attvalue.equalsIgnoreCase("msgtype"))
				{
					value = msgEle.attributeValue("msgtype");
				} else if (attvalue.equalsIgnoreCase("msgseqnum"))
				{
					// Every rendered header with msgseqnum consumes one number from nxtOut, even
					// if the message later fails to build.
					value = String.valueOf(nxtOut.getAndIncrement());
				} else if (attvalue.equalsIgnoreCase("sendingtime"))
				{
					value = HandleDate.formatDateMills();
				} else
				{
					// An unknown computed attribute is logged with code 50301, and the tag is
					// still written with an empty value.
					log.error("MessageTemplate format attrvalue=" + attvalue + " error.");
					lastMsg.setLastMessage(50301, "MessageTemplate format attrvalue="
					    + attvalue + " error.");

				}
			}
			curStep.append(tagvalue).append("=");
			curStep.append(value).append(splitChar);
		}
	}

	/**
	 * 根据应用层的Step的消息生成MD6层的STEP的消息，消息包括消息头和消息尾
	 */
	protected byte[] makeSTEPMessage4Bin(Map<String, Object> stepMsg) throws Exception
	{
		Element msgEle = msgEleMap.get("STEP");

		// bodyLength和checksum片段首次要分别设置为null
		List<Object> stepList = new ArrayList<Object>();
		// Cleared so placeholders from a previous message are not reused; if the templates define
		// no bodylength or checksum element, the matching step below is skipped.
		bodyLengthFragment = null;
		checksumFragment = null;

		// 调用makeSTEPHeader方法将STEP的消息头转换成MD6层的Head段；
		makeSTEPHeader4Bin(msgEle, stepMsg, stepList);

		Iterator msgEles = msgEle.elementIterator();
		Element e, v, s;
		Object value = "";
		String tagvalue = "";
		String tagtype = "";
		String attrValue = "";
		// Dbf的特殊处理，dbfheadlen字段记录ByteVector字段值的长度
		boolean dbfHeadLenNeed = false;
		// dbfHeadLen ends up as the byte length of the last ByteVector field written, or 0 when no
		// such field exists or its value is null.
		int dbfHeadLen = 0;
		StringBuffer dbfHeadLenFrgment = new StringBuffer(50);
		// 增加一个可以存放byte的ByteData
		ByteData curByteStep = new ByteData();
		stepList.add(curByteStep);

		while (msgEles.hasNext())
		{
			e = (Element) msgEles.next();
			tagvalue = e.attributeValue("tag");
			tagtype = e.attributeValue("type");
			attrValue = e.attributeValue("value");
			// ----------------------------------------------Dbf的特殊处理逻辑--------------------------
			if (attrValue != null
			    && attrValue.equalsIgnoreCase("dbfheadlen"))
			{
				// A placeholder fragment is inserted and a new ByteData started, so fields after
				// it land behind the placeholder; the length is appended after the loop.
				dbfHeadLenNeed = true;
				dbfHeadLenFrgment.append(tagvalue).append("=");
				stepList.add(dbfHeadLenFrgment);

				curByteStep = new ByteData();
				stepList.add(curByteStep);
				continue;
			}
			// ----------------------------------------------Dbf的特殊处理逻辑结束--------------------------

			// 此时是常量或者是应用层某一个变量，常量直接写入，应用层变量根据应用层的key匹配数值
			value = "";
			v = e.element("constant");
			if (v != null)
			{
				value = v.attributeValue("value");
			} else
			{
				s = e.element("step");
				if (s != null)
				{
					// The value may be a String or a byte[], and is null when the field is absent.
					value = stepMsg.get(s.attributeValue("field"));
				}

				// 如果没有找到值则判断是否有配置，配置则取配置值
				if (value == null)
				{
					// value is null only when the step lookup ran and found nothing, so s is
					// non-null here.
					String defVal = s.attributeValue("defaultVal");
					if (defVal != null)
					{
						value = defVal;
					}
				}

			}

			curByteStep.write((tagvalue + "=").getBytes(encode));
			if (tagtype.equalsIgnoreCase("ByteVector"))
			{
				byte[] fieldBytes = null;
				// ByteVector类型的值为byte[]
				if (value == null)
				{
					fieldBytes = new byte[0];
				} else
				{
					// A ByteVector value must be a byte[] or null; any other type makes this cast
					// throw.
					fieldBytes = (byte[]) value;
				}
				// Each ByteVector field overwrites dbfHeadLen, so with two such fields the later
				// one's length is used.
				dbfHeadLen = fieldBytes.length;
				curByteStep.write(fieldBytes);
				curByteStep.write((splitChar).getBytes(encode));
			} else
			{
				String fieldStr = "";
				if (value == null)
				{
					fieldStr = "";
				} else
				{
					fieldStr = value.toString();
				}
				curByteStep.write((fieldStr + splitChar).getBytes(encode));
			}

		}
		// ----------------------------------------------Dbf的特殊处理逻辑--------------------------
		if (dbfHeadLenNeed)
			dbfHeadLenFrgment.append(dbfHeadLen).append(splitChar);
		// ----------------------------------------------Dbf的特殊处理逻辑结束--------------------------

		// 调用makeSTEPEnder方法将STEP的消息尾转换成MD6层的Trailer段；
		makeSTEPEnder4Bin(msgEle, stepMsg, stepList);

		// 计算bodyLength
		if (bodyLengthFragment != null)
		{
			// Example: with a 5-byte header tail, a 20-byte body, an empty trailer buffer and the
			// checksum fragment, bodylength is 25; lengths are byte counts in encode, not
			// character counts.
			int bodylength = 0;
			// 获得当前bodyLength的步进ID
			int index = stepList.indexOf(bodyLengthFragment);
			// 该index的下一个步进开始就是bodycontent了
			index++;
			// 累计其后除checksum片段外所有片段的字节长度
			for (; index < stepList.size(); index++)
			{
				// Identity comparison excludes the checksum placeholder, but fragments after it,
				// such as the trailer buffer that follows it, are still counted.
				if ((stepList.get(index) != checksumFragment) && stepList.get(index) instanceof ByteData)
				{
					bodylength += ((ByteData) stepList.get(index)).getData().length;
				} else if ((stepList.get(index) != checksumFragment) && stepList.get(index) instanceof StringBuffer)
				{
					bodylength += ((StringBuffer) stepList.get(index)).toString().getBytes(encode).length;
				}
			}
			bodyLengthFragment.append(bodylength).append(splitChar);
		}

		if (checksumFragment != null)
		{

			// The checksum is computed after the length is appended, so it covers the final
			// bodyLength text; swapping these two blocks would change the checksum.
			ByteData tmpcs = new ByteData();
			// 按顺序取除checksum片段外的所有片段
			for (int index = 0; index < stepList.size(); index++)
			{
				if ((stepList.get(index) != checksumFragment) && stepList.get(index) instanceof ByteData)
				{
					tmpcs.write(((ByteData) stepList.get(index)).getData());
				} else if ((stepList.get(index) != checksumFragment) && stepList.get(index) instanceof StringBuffer)
				{
					tmpcs.write(((StringBuffer) stepList.get(index)).toString().getBytes(encode));
				}
			}
			// The input is every fragment except the checksum placeholder, in list order.
			String checksum = this.checksum(tmpcs.getData(), null);
			checksumFragment.append(checksum).append(splitChar);
		}

		// 将所有片段拼接为最终的字节数组
		ByteData resultBytes = new ByteData();
		// Output order is list order: header text, bodyLength, header rest, body and dbfheadlen
		// fragments, trailer text, checksum, trailer rest.
		for (Object msg : stepList)
		{
			if (msg instanceof ByteData)
				resultBytes.write(((ByteData) msg).getData());
			if (msg instanceof StringBuffer)
				resultBytes.write(((StringBuffer) msg).toString().getBytes(encode));
		}
		// 返回转换好的消息
		return resultBytes.getData();
	}

	/**
	 * 根据应用层的Step的消息生成MD6层的STEP的结尾(包括checkSum)
	 */
	protected void makeSTEPEnder4Bin(Element msgEle, Map<String, Object> stepMsg, List<Object> stepList)
	{
		// endEle is the trailer template, handled like the header except that checksum is the only
		// computed attribute.
		Iterator endEles = endEle.elementIterator();
		Element e, v, s;
		String value = "";
		String attvalue = "";
		String tagvalue = "";

		// 增加一个步进StringBuffer，将End段的FIX格式消息全部放在一个步进中
		StringBuffer curStep = new StringBuffer(50);
		stepList.add(curStep);

		while (endEles.hasNext())
		{
			e = (Element) endEles.next();
			attvalue = e.attributeValue("value");
			tagvalue = e.attributeValue("tag");
			value = "";
			if (attvalue == null)
			// 此时是常量或者是应用层某一个变量，常量直接写入，应用层变量根据应用层的key匹配数值
			{
				v = e.element("constant");
				if (v != null)
				{
					value = v.attributeValue("value");
				} else
				{
					s = e.element("step");
					if (s != null)
					{
						value = stepMsg.get(s.attributeValue("field")).toString();
					}
				}
			} else
			// 此时是由格式配置好，需要计算的值，只支持checksum
			{
				if (attvalue.equalsIgnoreCase("checksum"))
				{
					// 增加一个片段专门留给放置checksum的值
					checksumFragment = new StringBuffer(10);
					checksumFragment.append(tagvalue).append("=");
					stepList.add(checksumFragment);
					// 增加一个空的区段继续存放剩下的字段
					curStep = new StringBuffer(50);
					stepList.add(curStep);
					continue;
				} else
				{
					// An unknown attribute is logged with code 50302, and the tag is still written
					// with an empty value.
					log.error("MessageTemplate format attrvalue=" + attvalue + " error.");
					lastMsg.setLastMessage(50302, "MessageTemplate format attrvalue="
					    + attvalue + " error.");
				}
			}
			curStep.append(tagvalue).append("=");
			curStep.append(value).append(splitChar);
		}
	}

}
