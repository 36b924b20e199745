package com.belberel.ce.mktdt.service;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.app.ErrorMessage;
import com.belberel.ce.app.step.ByteArrayBuffer;
import com.belberel.ce.app.step.CommonSTEP;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.cache.StatesZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.metastore.FastTemplateLoader;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketDataRequest;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.params.QuotStatParams;
import com.belberel.ce.mktdt.step.StepParserFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.openfast.Context;
import org.openfast.codec.FastDecoder;

import sse.ngts.common.plugin.step.ConfigError;
import sse.ngts.common.plugin.step.FieldNotFound;
import sse.ngts.common.plugin.step.IncorrectDataFormat;
import sse.ngts.common.plugin.step.IncorrectTagValue;
import sse.ngts.common.plugin.step.InvalidMessage;
import sse.ngts.common.plugin.step.Message;
import sse.ngts.common.plugin.step.STEPParser;
import sse.ngts.common.plugin.step.business.MarketStatus;
import sse.ngts.common.plugin.step.business.MktDataFull;
import sse.ngts.common.plugin.step.field.MsgSeqNum;

/**
 * <p>类FastMessageParser.java的实现描述：</p>
 * <p>
 * 解析STEP消息中的FIX部分及其携带的FAST行情数据，并写入缓存区。
 * </p>
 */
public class FastMessageParser implements MessageParser {
	private static final Logger log = Logger.getLogger(FastMessageParser.class);
	private final String rawDataTag = "\u000196=";
	private final String totNoRelatedSymTag = "\001393=";
	private final String checkSumTag = "\00110=";
	private final MsgSeqNum msn = new MsgSeqNum();
	protected Context fastContext = null;

	protected ErrorMessage lastMsg;
	protected MarketDataRequest mdRequest = null;

	@Override
	public void setLastMessage(ErrorMessage lastMsg) {
		this.lastMsg = lastMsg;
	}

	@Override
	public void fillBuffer(MessageContext context, MessageParams statParams,
			MessageParams params) throws TemplateException,
			FileMessageException, FastMessageException {
	}
	
	@Override
	public void parseHeader(MessageContext context, MessageParams statParams,
			MessageParams params) throws TemplateException,
			FileMessageException, FastMessageException {
		byte[] in = (byte[]) context.getAttribute("data.content");
		context.setAttribute("fast.params", params);
		context.setAttribute("fast.state.params", statParams);
		if (mdRequest == null) {
			mdRequest = ConfigureParams.getMarketDataRequest(params);
		}
		getFASTTemplate(context);

		int rawDataOffset = 0;
		int totNoRelatedSymOffset = 0;
		int checkSumOffset = 0;
		try {
			rawDataOffset = ByteArrayBuffer.fixByteOffset(in,
					rawDataTag.getBytes("US-ASCII"));
			totNoRelatedSymOffset = ByteArrayBuffer.fixByteOffset(in,
					totNoRelatedSymTag.getBytes("US-ASCII"));
			checkSumOffset = ByteArrayBuffer.fixByteLastOffset(in,
					checkSumTag.getBytes("US-ASCII"));
		} catch (Exception e) {
			throw new FastMessageException(
					"FastMessageParser.parseHeader() "
							+ ConfigureParams.getName(params)
							+ " UnSupport Charset");// 不支持的字符集
		}
		if (checkSumOffset < 0) {
			throw new FastMessageException(
					"FastMessageParser.parseHeader() "
							+ ConfigureParams.getName(params)
							+ " STEP Data Format Incorrect");// 数据格式不正确
		}

		//校验checkSum
		if (!checkSumIsRight(in,checkSumOffset)) {
			throw new FastMessageException(
					"FastMessageParser.parseHeader() "
							+ ConfigureParams.getName(params)
							+ " STEP Data CheckSum Is Not Right");// checkSum校验失败
		}
		
		byte[] fixbyte = null;
		// b.在STEP消息中的内容区分两种行情消息的格式
		// b.1）在STEP消息中会同时包含FIX和FAST的定义（rawDataTag存在）
		// b.2）在STEP消息中只包含FIX数据（rawDataTag不存在，totNoRelatedSymTag存在）
		if (rawDataOffset > 0) {
			// b.1）在STEP消息中会同时包含FIX和FAST的定义（rawDataTag存在）
			byte[] fixbody = ByteArrayBuffer.toByteArray(in, 0, rawDataOffset);
			byte[] fixend = ByteArrayBuffer.toByteArray(in, checkSumOffset,
					8);
			fixbyte = new byte[fixbody.length + fixend.length];
			System.arraycopy(fixbody, 0, fixbyte, 0, fixbody.length);
			System.arraycopy(fixend, 0, fixbyte, fixbody.length, fixend.length);
		} else if (totNoRelatedSymOffset > 0) {
			// 消息中只存在FIX消息定义（rawDataTag不存在，totNoRelatedSymTag存在）
			fixbyte = in;
		} else {
			// A session message (logon answer, heartbeat...) carries no market data: only its type
			// and number go to the context, so the interceptors count it and leave it alone.
			String fix = new String(in);
			MarketFixData.setMsgType(context, CommonSTEP.getMsgType(fix));
			MarketFixData.setMsgSeqNum(context, Long.parseLong(CommonSTEP.getValue(fix, "34=")));
		}
		if (fixbyte != null && fixbyte.length > 0) {
			try {
				// 解析fix
				Message msg = parseFixMessage(context, fixbyte);
				if (msg instanceof MktDataFull) {
					setMktDataFull2Zone(context, (MktDataFull) msg);
					
					int fastDataLen =MarketFixData
							.getRawDataLength(context);
					if (fastDataLen < 0
							|| fastDataLen > in.length - (rawDataOffset + 4)) {
						throw new FastMessageException(
								"RawDataLength out of range:" + fastDataLen);
					}

					LogQ.debug(ConfigureParams.getName(params)
							+ " => MDCount : " + MarketFixData.getNoSecurities(context));
					LogQ.debug(ConfigureParams.getName(params)
							+ " => ApplSeqNum : " + MarketFixData.getApplSeqNum(context));
					
					byte[] fastbyte = ByteArrayBuffer.toByteArray(in,
							rawDataOffset + 4, fastDataLen);
					//解析fast
					parseFastMessage(context, fastbyte);
					
					//删除待处理消息
					context.removeAttribute("data.content");
				} else if (msg instanceof MarketStatus) {
					setMarketStatus2Zone(context, (MarketStatus) msg);
				} else {
					LogQ.info("沒有处理解析后的 Message："+msg.toString());
				}
			} catch (Exception e) {
				throw new FastMessageException(
						"FastMessageParser.parseHeader() "
								+ ConfigureParams.getName(params)
								+ " parser fast error:" + e.getMessage());// FASTparser出错
			}
		}
	}

	/**
	 * 解析FixMessage
	 * 
	 * @param context
	 *            上下文
	 * @param fixMessage
	 *            FixMessage字节包
	 * @return 返回解析后的信息
	 * @throws FastMessageException
	 *             STEPParser出错的时候抛出异常
	 */
	protected Message parseFixMessage(MessageContext context, byte[] fixMessage)
			throws Exception {
		MessageParams params = (MessageParams) context
				.getAttribute("fast.params");

		String fixMsg = new String(fixMessage);
		LogQ.debug(ConfigureParams.getName(params) + " => fix : "
				+ fixMsg);
		// 传入parser
		Message msg = null;
		STEPParser parser = null;
		try {
			parser = StepParserFactory.getParser(mdRequest.getMarket(),
					mdRequest.getMessageTemplate());
			msg = parser.parseMessage(fixMsg);

		} catch (InvalidMessage e) {
			throw new FastMessageException("parseFixMessage error:"
					+ e.getMessage());
		} catch (IncorrectTagValue e) {
			throw new FastMessageException("parseFixMessage error:"
					+ e.getMessage());
		} catch (FieldNotFound e) {
			throw new FastMessageException("parseFixMessage error:"
					+ e.getMessage());
		} catch (IncorrectDataFormat e) {
			throw new FastMessageException("parseFixMessage error:"
					+ e.getMessage());
		} catch (ConfigError e) {
			throw new TemplateException("parseFixMessage error:"
					+ e.getMessage());
		}

		return msg;
	}

	private void setMarketStatus2Zone(MessageContext context,
			MarketStatus ms) throws FieldNotFound {
		MarketFixData.setMsgType(context, "h");
		String senderCompID = ms.getSenderCompID().getValue();
		MarketFixData.setSenderCompID(context, senderCompID);
		String targetCompID = ms.getTargetCompID().getValue();
		MarketFixData.setTargetCompID(context, targetCompID);
		long msgSeqNum = ms.getHeader().getField(msn).getValue();
		MarketFixData.setMsgSeqNum(context, msgSeqNum);
		String sendingTime = ms.getSendingTime().getValue();
		MarketFixData.setSendingTime(context, sendingTime);
		String messageEncoding = ms.getMessageEncoding().getValue();
		if (messageEncoding == null) {
			messageEncoding = "GBK";
		}
		MarketFixData.setMessageEncoding(context, messageEncoding);
		String securityType= ms.getSecurityType().getValue();
		MarketFixData.setSecurityType(context, securityType);
		int tradSesMode = ms.getTradSesMode().getValue();
		MarketFixData.setTradSesMode(context, tradSesMode);
		MessageParams params = (MessageParams) context.getAttribute("fast.params");
		CacheZone zone = ConfigureParams.getCacheZone(params);
		MarketStatesZone msz = zone.getMarketStatesZone(securityType);
		String tradingSessionID =ms.getTradingSessionID().getValue();
		//交易状态发生切换时，清空对应市场的缓存行情
		if (!tradingSessionID.equals(msz.getLastMarketStatus())) {
			clearMarketData(zone, securityType);
			LogQ.debug("tradingSessionID Change: tradingSessionID="+tradingSessionID+",lastTradingSessionID="+msz.getLastMarketStatus());
		}
		MarketFixData.setTradingSessionID(context,tradingSessionID);
		
		int totNoRelatedSym = ms.getTotNoRelatedSym().getValue();
		MarketFixData.setTotNoRelatedSym(context, totNoRelatedSym);
		msz.setLastMarketStatus(tradingSessionID);
		msz.setContext(context);
	}

	protected void setMktDataFull2Zone(MessageContext context, MktDataFull mf)
			throws FieldNotFound {
		// 报价类消息
		MarketFixData.setMsgType(context, "W");

		String senderCompID = mf.getSenderCompID().getValue();
		MarketFixData.setSenderCompID(context, senderCompID);
		String targetCompID = mf.getTargetCompID().getValue();
		MarketFixData.setTargetCompID(context, targetCompID);
		long msgSeqNum = mf.getHeader().getField(msn).getValue();
		MarketFixData.setMsgSeqNum(context, msgSeqNum);
		String sendingTime = mf.getSendingTime().getValue();
		MarketFixData.setSendingTime(context, sendingTime);

		// 未指定编码时默认使用GBK
		String messageEncoding = mf.getMessageEncoding().getValue();
		if (messageEncoding == null) {
			messageEncoding = "GBK";
		}
		MarketFixData.setMessageEncoding(context, messageEncoding);
		String securityType = mf.getSecurityType().getValue();
		MarketFixData.setSecurityType(context, securityType);
		int tradSesMode = mf.getTradSesMode().getValue();
		MarketFixData.setTradSesMode(context, tradSesMode);

		String appID = mf.getApplID().getValue();
		MarketFixData.setApplID(context, Integer.valueOf(appID));
		int applSeqNum = mf.getApplSeqNum().getValue();
		MarketFixData.setApplSeqNum(context, applSeqNum);

		String tradeDate = mf.getTradeDate().getValue();
		MarketFixData.setTradeDate(context, tradeDate);
		String lastUpdateTime = "00000000";
		try {
			lastUpdateTime = mf.getLastUpdateTime().getValue();
		} catch (Exception e) {
			LogQ.debug("MktDataFull getLastUpdateTime().getValue() error:"
					+ e.getMessage());
		}
		MarketFixData.setLastUpdateTime(context, lastUpdateTime);
		String mDType = mf.getMDUpdateType().getValue();
		MarketFixData.setMDType(context, mDType);
		int rawDataLength = mf.getRawDataLength().getValue();
		MarketFixData.setRawDataLength(context, rawDataLength);
		int noSecurities = mf.getMDCount().getValue();
		MarketFixData.setNoSecurities(context, noSecurities);

		MessageParams params = (MessageParams) context
				.getAttribute("fast.params");
		CacheZone zone = ConfigureParams.getCacheZone(params);
		MarketZone marketZone = zone.getMarketZone(MarketFixData
				.getSecurityType(context));
		marketZone.setContext(context);

		// 获取上一次交易日期
		String lastTradeDate = zone.getTradeDate(MarketFixData
				.getSecurityType(context));
		
		zone.setLastUpdateTime(tradeDate + "-" + lastUpdateTime);
		zone.setLastRecevieTime(System.currentTimeMillis());
		//记录本次交易日期
		zone.setTradeDate(securityType, tradeDate);
		
		//处理交易日期发生了切换
		processTradeDate(zone, securityType, tradeDate, lastTradeDate);
	}
	
	/**
	 * 处理交易日发生了切换
	 * @param zone
	 * @param securityType 映射 市场表示
	 * @param tradeDate
	 * @param lastTradeDate
	 */
	protected void processTradeDate(CacheZone zone,String securityType,String tradeDate,String lastTradeDate) {
		if (tradeDate == null || lastTradeDate == null 
				|| tradeDate.equals("") || lastTradeDate.equals("")) {
			return;
		}
		if (tradeDate.equals(lastTradeDate)) {
			return;
		}
		LogQ.info("processTradeDate:securityType="+securityType+",lastTradeDate="+lastTradeDate+",tradeDate="+tradeDate);
		clearMarketData(zone, securityType);
	}
	
	/**
	 * 清空行情
	 * @param zone
	 * @param securityType  映射 市场表示
	 */
	protected void clearMarketData(CacheZone zone,String securityType) {
		zone.clearMarketData(securityType);
		zone.setAllProductFlag(securityType, false);
	}

	/**
	 * FASTDecoder
	 * @param context
	 * @param buffer
	 */
	protected void parseFastMessage(MessageContext context, byte[] buffer) {
		List<org.openfast.Message> messages = new ArrayList<org.openfast.Message>();

		// 按证券数量逐条解码FAST消息
		int count = (Integer) context.getAttribute("fix.field.nosecurities");
		
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		FastDecoder decoder = new FastDecoder(fastContext, bais);
		for (int i = 0; i < count; i++) {
			org.openfast.Message message = decoder.readMessage();
			LogQ.debug(" => message : " + message.toString());
			messages.add(message);
		}
		decoder.reset();

		context.setAttribute("fast.message.list", messages);
	}

	protected void getFASTTemplate(MessageContext context) {
		if (fastContext == null) {
			if (mdRequest.getFastTemplate() == null) {
				LogQ.error("FastTemplate file name not be null");
				return;
			}
			try {
				fastContext = FastTemplateLoader.getInstance(mdRequest.getFastTemplate());
			} catch (Exception e) {
				LogQ.error("FastTemplate "+ mdRequest.getFastTemplate() + " get error:"
						+ e.getMessage());
			}
		}
	}
	
	/**
	 * 检验checkSum是否正确
	 * 计算方式 ：从第一个字节累计到checkSum标签前的分隔符为止的字节“和”，取256的模
	 * @param in
	 * @param checkSumOffset
	 * @return 正确返回true，否则返回false
	 */
	protected boolean checkSumIsRight(byte[] in,int checkSumOffset){
		try {
			byte[] checkSumTagVal = ByteArrayBuffer.toByteArray(in,
					checkSumOffset+1, 6);
			String checkSum = new String(checkSumTagVal);
			String[] checkSumArray = checkSum.split("=");
			int checksumVal = Integer.parseInt(checkSumArray[1]);
			byte[] calCheckSumBody = ByteArrayBuffer.toByteArray(in, 0,
					checkSumOffset+1);
			int sum = 0;
			for (int i = 0;i<calCheckSumBody.length; i++) {
				sum+= (0xFF & (int)calCheckSumBody[i]);
			}
			sum = sum % 256;
			if (checksumVal == sum) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LogQ.error("FastMessageParser checkSum exception："+e.getMessage());
		}
		return false;
	}

	@Override
	public void setListener(Listener listener) {
	}

	@Override
	public void close() {
	}

	@Override
	public void open(MessageContext context, MessageParams statParams, MessageParams params) {
		CacheZone zone = ConfigureParams.getCacheZone(params);
		MarketDataRequest mdRequest =ConfigureParams.getMarketDataRequest(params);
		//清空对应市场的缓存行情
		clearMarketData(zone, mdRequest.getId());
		//重置上一次交易时间
		zone.setTradeDate(mdRequest.getId(), "");
		context.setIsFirstMessage(true);
		MarketStatesZone marketStatesZone = zone.getMarketStatesZone(mdRequest.getId());
		marketStatesZone.reset();
		StatesZone statesZone = zone.getStatesZone(mdRequest.getId());
		statesZone.reset();
		QuotStatParams.reset(statParams);
	}

	@Override
	public void changeCS() {
	}
}
