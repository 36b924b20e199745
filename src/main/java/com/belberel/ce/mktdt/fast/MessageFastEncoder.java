/*
 * Runs a background loop that drains two shared queues named in the parameters, one of STEP field
 * maps and one of FAST messages, and turns each into framed byte records on the output queue. STEP
 * maps become text frames built from the "STEP" message element of an XML template. FAST messages
 * are encoded with the OpenFAST encoder, batched, and embedded as raw bytes inside a text frame
 * built from the "FAST" element. Both frame kinds share the template's head and end sections,
 * whose body length and checksum are filled in only after the rest of the frame is assembled. init
 * must run before the thread starts, and setLastMessage before any error path is reached.
 */
package com.belberel.ce.mktdt.fast;

import com.belberel.ce.app.CEContent;
import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.app.HandleDate;
import com.belberel.ce.app.codec.ByteData;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.metastore.FastMessage;
import com.belberel.ce.mktdt.metastore.FastTemplateLoader;
import com.belberel.ce.mktdt.metastore.TemplateLoader;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.util.StrBinaryTurn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.openfast.Context;
import org.openfast.Message;
import org.openfast.codec.FastEncoder;

public class MessageFastEncoder extends Thread
{
	protected static final Logger log = Logger.getLogger(MessageFastEncoder.class);
	private MarketDataRequest mdRequest = null;
	protected MessageParams params;
	/**
	 * Sleep time in milliseconds for a pass that finds both queues empty.
	 */
	private final long frequence = 1;
	protected AtomicBoolean isRunning = new AtomicBoolean(true);
	/**
	 * Feeds the header field marked msgseqnum and advances once per built frame of either kind;
	 * open resets it to 1.
	 */
	protected AtomicLong nxtOut = new AtomicLong(1); // 序号
	/**
	 * Feeds the FAST body field marked applseqnum and advances once per FAST frame; open resets it
	 * to 1.
	 */
	protected AtomicLong nxtApplIDOut = new AtomicLong(1); // 序号
	private Document template = null;
	protected Element headEle = null;
	protected Element endEle = null;

	/**
	 * Message elements keyed by their type attribute; whether the "STEP" and "FAST" keys are
	 * present decides if each queue is encoded or just drained.
	 */
	protected Map<String, Element> msgEleMap = new HashMap<String, Element>();

	private Context fastContext = null;
	protected FastEncoder fastEncoder;

	protected String splitChar = "|";
	protected Queue<CEContent> mdQueue;
	protected CEContent content = null;
	/**
	 * Accumulates encoded FAST bytes across several messages until they are wrapped into one
	 * frame.
	 */
	protected ByteData byteContent;
	protected String encode = "GBK";
	protected String outputMsgType;
	/**
	 * Holds the most recently polled STEP map; FAST frames read their step-sourced fields from it,
	 * so they carry the values of the latest STEP message, or nothing while the map is still the
	 * initial empty one.
	 */
	protected Map<String, String> stepMsg = new HashMap<String, String>();
	/**
	 * Number of FAST messages currently held in byteContent; written into the mdcount field and
	 * the record count.
	 */
	protected int msgCount = 0;
	protected ErrorMessage lastMsg;
	protected boolean showMsg = false;
	private long startTime;
	private long endTime;
	protected byte[] zeroBytes;
	/**
	 * Order matters: mdRequest must be set before the template loaders read file names from it,
	 * and fastContext must be loaded before the FastEncoder is built on it.
	 */
	public void init(MessageContext context) throws Exception
	{
		params = (MessageParams) context.getAttribute("fast.params");
		mdRequest = ConfigureParams.getMarketDataRequest(params);
		showMsg = ConfigureParams.getShowMessage(params);
		getSTEPElement(context); // 获取S-Tep报文模板中原始内容
		getFASTTemplate(context); // 获取FAST模板中原始内容
		mdQueue = ConfigureParams.getPIPEQueue(params); // 获取输出队列
		fastEncoder = new FastEncoder(fastContext);
		content = new CEContent();
		byteContent = new ByteData();
		zeroBytes = new byte[0];
	}

	@Override
	public void run()
	{
		// The loop has no exit condition; a failed pass is logged and recorded, and the next pass
		// starts at once.
		while (true)
		{
			try
			{
				getMessage();
			}
			catch (Exception e)
			{
				log.error(ConfigureParams.getName(params) + " MessageFastEncoder.getMessage() error:", e);
				lastMsg.setLastMessage(60301, ConfigureParams.getName(params) + " MessageFastEncoder.getMessage()" + " error:" + e.getMessage());

			}
		}
	}

	@SuppressWarnings("unchecked")
	public void getMessage()
	{
		// Both queues are looked up again on every pass, so either may be null until the parameter
		// is set.
		Queue<Map<String, String>> stepList = (ConcurrentLinkedQueue<Map<String, String>>) params.getParameter("step.message.list");
		Queue<FastMessage> msgList = (ConcurrentLinkedQueue<FastMessage>) params.getParameter("fast.message.list");
		if (stepList != null && msgEleMap.containsKey("STEP"))
		{
			while (!stepList.isEmpty())
			{
				// Kept in the field rather than a local so later FAST frames can reuse this map.
				stepMsg = stepList.poll();
				if (showMsg)
				{
					log.info("MessageFastEncoder STEP:" + stepMsg);
				}
				byte[] bytes = null;
				try
				{
					bytes = makeSTEPMessage(stepMsg);
					content.setMsgType(outputMsgType);
					content.setCount(1);
					content.setLen(bytes.length);
					content.setContent(bytes);
					mdQueue.add(content);
				}
				catch (Exception e)
				{
					log.error("MessageFastEncoder.getMessage() error.", e);
					lastMsg.setLastMessage(60302, "MessageFastEncoder.getMessage() error:" + e.getMessage());
				}
				finally
				{
					// A fresh record after each add, even after a failure, keeps the queued object
					// from being overwritten by the next frame.
					content = new CEContent();
				}
			}
		}
		else
		{
			// Without a STEP message element the maps are discarded, but stepMsg still ends up
			// holding the last one for FAST frames.
			if (stepList != null && !msgEleMap.containsKey("STEP"))
			{
				while (!stepList.isEmpty())
				{
					stepMsg = stepList.poll();
				}
			}
		}
		if (msgList != null && msgEleMap.containsKey("FAST"))
		{
			// Fragment marker of the last encoded message, used by the final flush to choose the
			// update type.
			String flag = "";
			while (!msgList.isEmpty())
			{
				// A frame without body waits for the next pass, so the FAST data encoded before it
				// goes out first and its count is not taken by the empty frame.
				if (msgCount > 0 && msgList.peek().getFragment().equalsIgnoreCase("NoFileBodyContent"))
				{
					break;
				}
				FastMessage fastmsg = msgList.poll();
				Message msg = fastmsg.getMessage();
				if (showMsg)
				{
					log.info("MessageFastEncoder Fast:" + msg);
				}
				if (fastmsg.getFragment().equalsIgnoreCase("NoFileBodyContent"))
				{
					try
					{
						// The empty frame goes out alone with count 0 and a zero-length raw data
						// field.
						byte[] nocontentBytes = makeSTEPMessage(stepMsg, zeroBytes, fastmsg.getFragment());
						content.setMsgType(outputMsgType);
						content.setCount(0);
						content.setLen(nocontentBytes.length);
						content.setContent(nocontentBytes);
						mdQueue.add(content);
					}
					catch (Exception e)
					{
						log.error("MessageFastEncoder.getMessage() error.", e);
						lastMsg.setLastMessage(60307, "MessageFastEncoder.getMessage() error:" + e.getMessage());
					}
					finally
					{
						content = new CEContent();
					}
					continue;
				}
				// Flushing is checked after each message, so a frame can exceed 4000 bytes by up
				// to one message: 3900 bytes held plus a 200-byte message gives 4100, and all of
				// it goes out in one frame.
				byteContent.write(fastEncoder.encode(msg));
				byte[] byteContentCopy = byteContent.getData();
				msgCount++;
				flag = fastmsg.getFragment();
				// flush the accumulated FAST data once it exceeds 4000 bytes
				if (byteContentCopy.length > 4000)
				{
					byte[] bytes = null;
					try
					{
						bytes = makeSTEPMessage(stepMsg, byteContentCopy, flag);
						content.setMsgType(outputMsgType);
						content.setCount(msgCount);
						content.setLen(bytes.length);
						content.setContent(bytes);
						mdQueue.add(content);
					}
					catch (Exception e)
					{
						log.error("MessageFastEncoder.getMessage() error.", e);
						lastMsg.setLastMessage(60304, "MessageFastEncoder.getMessage() error:" + e.getMessage());
					}
					finally
					{
						content = new CEContent();
						byteContent.reset();
						// The encoder state is reset together with the buffer, so each frame is
						// encoded starting from a fresh encoder state.
						fastEncoder.reset();
						msgCount = 0;
					}
				}
			}
			// Whatever remains after the queue empties, or after the break for an empty frame, is
			// sent even below the threshold.
			if (byteContent.getData().length > 0)
			{
				byte[] bytes = null;
				try
				{
					bytes = makeSTEPMessage(stepMsg, byteContent.getData(), flag);
					content.setMsgType(outputMsgType);
					content.setCount(msgCount);
					content.setLen(bytes.length);
					content.setContent(bytes);
					mdQueue.add(content);
				}
				catch (Exception e)
				{
					log.error("MessageFastEncoder.getMessage() error.", e);
					lastMsg.setLastMessage(60305, "MessageFastEncoder.getMessage() error:" + e.getMessage());
				}
				finally
				{
					content = new CEContent();
					byteContent.reset();
					fastEncoder.reset();
					msgCount = 0;
				}
			}
		}
		else if (msgList != null && !msgEleMap.containsKey("FAST"))
		{
			while (!msgList.isEmpty())
			{
				msgList.poll();
			}
		}

		// Sleeping only when both queues are empty means a pass that stopped early at an empty
		// frame is followed immediately by another.
		if ((stepList == null || stepList.isEmpty()) && (msgList == null || msgList.isEmpty()))
		{
			try
			{
				Thread.sleep(frequence);
			}
			catch (Exception ex)
			{
				log.error(ConfigureParams.getName(params) + " MessageFastEncoder.getMessage() sleep error:", ex);
				lastMsg.setLastMessage(60306, ConfigureParams.getName(params) + " MessageFastEncoder.getMessage() sleep error:" + ex.getMessage());
			}
		}
	}

	/**
	 * Per-build scratch state shared with makeSTEPHeader and makeSTEPEnder; cleared at the start
	 * of each build, so two builds must not overlap.
	 */
	protected StringBuffer bodyLengthFragment = null;
	protected StringBuffer checksumFragment = null;
	StringBuffer rawdataFragment = null;

	/**
	 * 生成STEP报文
	 *
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private byte[] makeSTEPMessage(Map<String, String> stepMsg) throws Exception
	{
		// The frame is kept as a list of fragments so the body length and checksum fields can sit
		// in their own fragments and be filled after everything else is known.
		Element msgEle = msgEleMap.get("STEP");
		List<StringBuffer> stepList = new ArrayList<StringBuffer>();
		bodyLengthFragment = null;
		checksumFragment = null;
		makeSTEPHeader(msgEle, stepMsg, stepList);
		StringBuffer curStep = new StringBuffer(50);
		stepList.add(curStep);
		Iterator msgEles = null;
		Element e = null;
		Element v = null;
		Element s = null;
		String value = "";
		String tagvalue = "";
		msgEles = msgEle.elementIterator();
		// A constant child wins over a step child; a field missing from the map falls back to the
		// step child's defaultVal attribute.
		while (msgEles.hasNext())
		{
			e = (Element) msgEles.next();
			tagvalue = e.attributeValue("tag");
			value = "";
			v = e.element("constant");
			if (v != null)
			{
				value = v.attributeValue("value");
			}
			else
			{
				s = e.element("step");
				if (s != null)
				{
					value = stepMsg.get(s.attributeValue("field"));
				}
				if (value == null)
				{
					String defVal = s.attributeValue("defaultVal");
					if (defVal != null)
					{
						value = defVal;
					}
				}
			}
			// StringBuffer appends a null value as the text "null".
			curStep.append(tagvalue).append("=");
			curStep.append(value).append(splitChar);
		}
		makeSTEPEnder(msgEle, stepMsg, stepList);

		// Body length counts the bytes, in the template charset, of every fragment after the body
		// length fragment except the checksum fragment; for example, a 40-byte body and an 8-byte
		// end section (the checksum fragment excluded) give 48.
		if (bodyLengthFragment != null)
		{
			int bodylength = 0;
			int index = stepList.indexOf(bodyLengthFragment);
			index = index + 1;
			for (; index < stepList.size(); index++)
			{
				if (stepList.get(index) != checksumFragment)
				{
					bodylength += stepList.get(index).toString().getBytes(encode).length;
				}
			}
			bodyLengthFragment.append(bodylength).append(splitChar);
		}
		// Computed after the body length so the sum covers the completed body length field; only
		// the checksum fragment itself is left out.
		if (checksumFragment != null)
		{
			StringBuffer tmpcs = new StringBuffer();
			for (int index = 0; index < stepList.size(); index++)
			{
				if (stepList.get(index) != checksumFragment)
				{
					tmpcs.append(stepList.get(index));
				}
			}
			byte[] headBodyByte = tmpcs.toString().getBytes(encode);
			String checksum = checksum(headBodyByte,null);
			checksumFragment.append(checksum).append(splitChar);
		}
		StringBuffer strStep = new StringBuffer(100);
		Iterator stepEleList = stepList.iterator();
		StringBuffer msg = null;
		while (stepEleList.hasNext())
		{
			msg = (StringBuffer) stepEleList.next();
			strStep.append(msg);
		}
		return strStep.toString().getBytes(encode);
	}

	/**
	 * 生成STEP报文
	 *
	 * @param stepMsg
	 *            通知报文内容
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected byte[] makeSTEPMessage(Map<String, String> stepMsg, byte[] fastbytes, String flag) throws Exception
	{
		// Same fragment scheme as the STEP build, plus a raw data fragment whose binary payload is
		// spliced in at output time.
		Element msgEle = msgEleMap.get("FAST");
		List<StringBuffer> stepList = new ArrayList<StringBuffer>();
		bodyLengthFragment = null;
		checksumFragment = null;
		rawdataFragment = null;

		makeSTEPHeader(msgEle, stepMsg, stepList);
		StringBuffer curStep = new StringBuffer(50);
		stepList.add(curStep);
		Iterator msgEles = null;
		Element e = null;
		Element v = null;
		Element s = null;
		String value = "";
		String attvalue = "";
		String tagvalue = "";

		msgEles = msgEle.elementIterator();
		while (msgEles.hasNext())
		{
			e = (Element) msgEles.next();
			attvalue = e.attributeValue("value");
			tagvalue = e.attributeValue("tag");
			value = "";
			if (attvalue == null)
			{
				v = e.element("constant");
				if (v != null)
				{
					value = v.attributeValue("value");
				}
				else
				{
					s = e.element("step");
					if (s != null)
					{
						value = stepMsg.get(s.attributeValue("field"));
					}
				}
			}
			else
			{
				// Unlike msgseqnum, this advances only for FAST frames.
				if (attvalue.equalsIgnoreCase("applseqnum"))
				{
					value = String.valueOf(nxtApplIDOut.getAndIncrement());
				}
				else if (attvalue.equalsIgnoreCase("tradedate") || attvalue.equalsIgnoreCase("lastupdatetime"))
				{
					v = e.element("step");
					if (v != null)
					{
						value = stepMsg.get(v.attributeValue("field"));
					}
					if (value != null)
					{
						String tformat = e.attributeValue("tformat");
						String format = e.attributeValue("format");
						// The step value is reparsed from tformat to format; lastupdatetime is
						// further passed through formatCentiSec.
						value = HandleDate.parserAndFormatDateString(tformat, format, value);
						if (attvalue.equalsIgnoreCase("lastupdatetime"))
						{
							value = HandleDate.formatCentiSec(value);
						}
					}
					else
					{
						if (attvalue.equalsIgnoreCase("lastupdatetime"))
						{
							// Missing time fields get fixed all-zero placeholders, eight digits
							// for lastupdatetime and six for tradedate.
							value = "00000000";
						}
						else if (attvalue.equalsIgnoreCase("tradedate"))
						{
							value = "000000";
						}
					}
				}
				else if (attvalue.equalsIgnoreCase("mdcount"))
				{
					value = String.valueOf(msgCount);
				}
				else if (attvalue.equalsIgnoreCase("mdupdatetype"))
				{
					// END_FRAGMENT gives 101, BEGIN_FRAGMENT gives 110, and any other marker,
					// including an empty one, gives 100.
					if (flag.equals("END_FRAGMENT"))
					{
						value = "101";
					}
					else if (flag.equals("BEGIN_FRAGMENT"))
					{
						value = "110";
					}
					else
					{
						value = "100";
					}
				}
				else if (attvalue.equalsIgnoreCase("rawdatalength"))
				{
					value = String.valueOf(fastbytes.length);
				}
				else if (attvalue.equalsIgnoreCase("rawdata"))
				{
					// Only "tag=" is stored here; the FAST bytes are written directly at output so
					// they never pass through a String conversion in the charset.
					rawdataFragment = new StringBuffer(10);
					rawdataFragment.append(tagvalue).append("=");
					stepList.add(rawdataFragment);
					curStep = new StringBuffer(50);
					stepList.add(curStep);
					continue;
				}
				else
				{
					log.error("MessageTemplate format attrvalue=" + attvalue + " error.");
					lastMsg.setLastMessage(50300, "MessageTemplate format attrvalue=" + attvalue + " error.");
				}
			}
			curStep.append(tagvalue).append("=");
			curStep.append(value).append(splitChar);
		}
		makeSTEPEnder(msgEle, stepMsg, stepList);

		if (bodyLengthFragment != null)
		{
			int bodylength = 0;
			int index = stepList.indexOf(bodyLengthFragment);
			index = index + 1;
			for (; index < stepList.size(); index++)
			{
				if (stepList.get(index) != checksumFragment)
				{
					bodylength += stepList.get(index).toString().getBytes(encode).length;
				}
			}
			// The raw bytes and the separator after them live in no fragment, so their lengths are
			// added by hand.
			if (rawdataFragment != null)
			{
				bodylength += fastbytes.length;
				bodylength += splitChar.getBytes(encode).length;
			}
			bodyLengthFragment.append(bodylength).append(splitChar);
		}
		if (checksumFragment != null)
		{
			StringBuffer tmpcs = new StringBuffer();
			for (int index = 0; index < stepList.size(); index++)
			{
				if (stepList.get(index) != checksumFragment)
				{
					tmpcs.append(stepList.get(index));
				}
			}
			// Stands for the separator written after the raw data; because the checksum is a plain
			// sum, adding the FAST bytes last gives the same value as summing in frame order.
			tmpcs.append(splitChar);
			byte[] headBodyByte = tmpcs.toString().getBytes(encode);
			String checksum = checksum(headBodyByte,fastbytes);
			checksumFragment.append(checksum).append(splitChar);
		}
		ByteData result = new ByteData();
		Iterator stepEleList = stepList.iterator();
		StringBuffer msg = null;
		while (stepEleList.hasNext())
		{
			msg = (StringBuffer) stepEleList.next();
			// Reference comparison identifies the raw data fragment; it is written as its tag,
			// then the FAST bytes, then one separator.
			if (rawdataFragment != null && msg == rawdataFragment)
			{
				result.write(msg.toString().getBytes(encode));
				result.write(fastbytes);
				result.write(splitChar.getBytes(encode));
			}
			else
			{
				result.write(msg.toString().getBytes(encode));
			}
		}
		return result.getData();
	}

	/**
	 * 构造报文头部
	 *
	 */
	private void makeSTEPHeader(Element msgEle, Map<String, String> stepMsg, List<StringBuffer> stepList)
	{
		Iterator headEles = null;
		Element e = null;
		Element v = null;
		Element s = null;
		String value = "";
		String attvalue = "";
		String tagvalue = "";

		// The header starts a new fragment; a bodylength entry closes it, adds its own placeholder
		// fragment, and opens another for the fields that follow.
		headEles = headEle.elementIterator();
		StringBuffer curStep = new StringBuffer(50);
		stepList.add(curStep);
		while (headEles.hasNext())
		{
			e = (Element) headEles.next();
			attvalue = e.attributeValue("value");
			tagvalue = e.attributeValue("tag");
			value = "";
			if (attvalue == null)
			{
				v = e.element("constant");
				if (v != null)
				{
					value = v.attributeValue("value");
				}
				else
				{
					s = e.element("step");
					if (s != null)
					{
						value = stepMsg.get(s.attributeValue("field"));
					}
				}
			}
			else
			{
				if (attvalue.equalsIgnoreCase("msgtype"))
				{
					// Taken from the message element, so STEP and FAST frames carry different
					// types from the same head section.
					value = msgEle.attributeValue("msgtype");
				}
				else if (attvalue.equalsIgnoreCase("msgseqnum"))
				{
					value = String.valueOf(nxtOut.getAndIncrement());
				}
				else if (attvalue.equalsIgnoreCase("sendingtime"))
				{
					// Each frame gets the current time when its header is built.
					value = HandleDate.formatDateMills();
				}
				else if (attvalue.equalsIgnoreCase("bodylength"))
				{
					bodyLengthFragment = new StringBuffer(10);
					bodyLengthFragment.append(tagvalue).append("=");
					stepList.add(bodyLengthFragment);
					curStep = new StringBuffer(50);
					stepList.add(curStep);
					continue;
				}
				else
				{
					log.error("MessageTemplate format attrvalue=" + attvalue + " error.");
					lastMsg.setLastMessage(50301, "MessageTemplate format attrvalue=" + attvalue + " error.");
				}
			}
			curStep.append(tagvalue).append("=");
			curStep.append(value).append(splitChar);
		}
	}

	/**
	 * 构造报文尾部
	 *
	 */
	private void makeSTEPEnder(Element msgEle, Map<String, String> stepMsg, List<StringBuffer> stepList)
	{
		Iterator endEles = null;
		Element e = null;
		Element v = null;
		Element s = null;
		String value = "";
		String attvalue = "";
		String tagvalue = "";

		// The end section works like the head, with checksum as its only computed entry.
		endEles = endEle.elementIterator();
		StringBuffer curStep = new StringBuffer(50);
		stepList.add(curStep);
		while (endEles.hasNext())
		{
			e = (Element) endEles.next();
			attvalue = e.attributeValue("value");
			tagvalue = e.attributeValue("tag");
			value = "";
			
			if (attvalue == null)
			{
				v = e.element("constant");
				if (v != null)
				{
					value = v.attributeValue("value");
				}
				else
				{
					s = e.element("step");
					if (s != null)
					{
						value = stepMsg.get(s.attributeValue("field"));
					}
				}
			}
			else
			{
				if (attvalue.equalsIgnoreCase("checksum"))
				{
					// Left as "tag=" until makeSTEPMessage has the finished frame to sum.
					checksumFragment = new StringBuffer(10);
					checksumFragment.append(tagvalue).append("=");
					stepList.add(checksumFragment);
					curStep = new StringBuffer(50);
					stepList.add(curStep);
					continue;
				}
				else
				{
					log.error("MessageTemplate format attrvalue=" + attvalue + " error.");
					lastMsg.setLastMessage(50302, "MessageTemplate format attrvalue=" + attvalue + " error.");
				}
			}
			curStep.append(tagvalue).append("=");
			curStep.append(value).append(splitChar);
		}
	}

	/**
	 * Sums every byte as unsigned, takes the total modulo 256 and keeps the last three digits of
	 * the zero-padded result: a sum of 1234 gives 210, and a sum of 5 gives "0005" and so "005".
	 */
	protected String checksum(byte[] bytes,byte[] fastbytes)
	{
		String result = "000";
		int cks = 0;
		for (int i = 0; i < bytes.length; ++i)
		{
			cks += 0xFF & bytes[i];
		}
		if(fastbytes!=null)
		{
			for (int i = 0; i < fastbytes.length; ++i)
			{
				cks += 0xFF & fastbytes[i];
			}
		}
		result += String.valueOf(cks % 256);
		return result.substring(result.length() - 3);
	}

	/**
	 * Restarts both sequence counters at 1 and discards any records still waiting in the output
	 * queue.
	 */
	public void open()
	{
		nxtOut.getAndSet(1);
		nxtApplIDOut.getAndSet(1);
		mdQueue.clear();
	}

	public void close()
	{

	}

	/**
	 * 获取S-Tep报文模板中原始内容
	 *
	 * @throws TemplateException
	 */
	@SuppressWarnings("unchecked")
	private void getSTEPElement(MessageContext context) throws TemplateException
	{
		// The message template is loaded once; later calls with it already set do nothing.
		if (template == null)
		{
			MessageParams params = (MessageParams) context.getAttribute("fast.params");
			if (mdRequest.getMessageTemplate() == null)
			{
				throw new TemplateException("TemplateLoader MessageTemplate file name not be null");
			}
			try
			{
				template = TemplateLoader.getInstance(mdRequest.getMessageTemplate());
				Element fastEle = template.getRootElement().element("fast");
				// The separator is stored in the template as a bit string and converted to bytes,
				// then to a String with the platform default charset.
				byte[] bytes = StrBinaryTurn.convertBitStringToFastByteArray(fastEle.element("info").element("splitChar").attributeValue("value"));
				splitChar = new String(bytes);
				headEle = fastEle.element("head");
				endEle = fastEle.element("end");
				encode = fastEle.element("info").element("encode").attributeValue("value");
				outputMsgType = ConfigureParams.getOutputMsgType(params);
				Iterator msgs = fastEle.elementIterator("message");
				while (msgs.hasNext())
				{
					Element msgEle = (Element) msgs.next();
					String msgEletype = msgEle.attributeValue("type");
					// A later message element with the same type replaces an earlier one.
					msgEleMap.put(msgEletype, msgEle);
				}
			}
			catch (Exception e)
			{
				// Any failure while reading the template, including a missing element, surfaces as
				// a TemplateException naming the template file.
				throw new TemplateException("TemplateLoader MessageTemplate " + mdRequest.getMessageTemplate() + " error:" + e.getMessage());
			}
		}
	}

	/**
	 * 获取FAST模板中原始内容
	 *
	 * @throws TemplateException
	 */
	@SuppressWarnings("unchecked")
	private void getFASTTemplate(MessageContext context) throws TemplateException
	{
		// The FAST template context is loaded once and later given to the FastEncoder in init.
		if (fastContext == null)
		{
			// 检查模板文件名
			if (mdRequest.getFastTemplate() == null)
			{
				throw new TemplateException("FASTTemplate file name not be null");
			}
			try
			{
				fastContext = FastTemplateLoader.getInstance(mdRequest.getFastTemplate());
			}
			catch (Exception e)
			{
				throw new TemplateException("FastTemplate get " + mdRequest.getFastTemplate() + " error:" + e.getMessage());
			}
		}
	}

	/**
	 * Must be set before run, since every error path in the loop reports through lastMsg.
	 */
	public void setLastMessage(ErrorMessage lastMsg)
	{
		this.lastMsg = lastMsg;
	}
}
