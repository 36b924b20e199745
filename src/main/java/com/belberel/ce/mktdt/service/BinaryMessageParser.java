/*
 * Decodes one binary market-data packet into FAST messages and header fields for the
 * MessageContext and the cache zones. parseHeader takes the raw bytes from the context attribute
 * "data.content" and copies them into a reusable buffer. parseBinMessage then reads a common
 * header and, going by a 4-character type, parses either snapshot records (M201) or market status
 * (M101). The parse methods fill marketFixMap, which setMktDataFull2Zone or setMarketStatus2Zone
 * then reads, so each of those must run after parsing the same packet. updateTime keeps the latest
 * send time for each security type across packets until open clears it.
 */
package com.belberel.ce.mktdt.service;

import com.sseinfo.lddsidc.logger.LogQ;
import com.belberel.ce.mktdt.cache.CacheZone;
import com.belberel.ce.mktdt.cache.MarketStatesZone;
import com.belberel.ce.mktdt.cache.MarketZone;
import com.belberel.ce.mktdt.context.MessageContext;
import com.belberel.ce.mktdt.exception.FastMessageException;
import com.belberel.ce.mktdt.exception.FileMessageException;
import com.belberel.ce.mktdt.exception.TemplateException;
import com.belberel.ce.mktdt.params.ConfigureParams;
import com.belberel.ce.mktdt.params.MarketFixData;
import com.belberel.ce.mktdt.params.MessageParams;
import com.belberel.ce.mktdt.util.BinaryMsgUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openfast.GroupValue;
import org.openfast.Message;
import org.openfast.SequenceValue;
import org.openfast.template.MessageTemplate;
import org.openfast.template.Sequence;
import org.openfast.template.TemplateRegistry;

public class BinaryMessageParser extends FastMessageParser {
	
	/**
	 * Initial capacity of 1048576 bytes (2^20); parseBinMessage swaps in a larger buffer when a
	 * packet does not fit.
	 */
	protected final int bufSize = 1048576;

	/**
	 * Holds the current packet and is read strictly in sequence, so the order of every get below
	 * must follow the wire layout byte for byte.
	 */
	private ByteBuffer bufData = ByteBuffer.allocate(bufSize);
	
	/**
	 * Maps a security type code to the largest send time (HHmmssSSS as an int) seen so far; it
	 * lives across packets and only open clears it.
	 */
	private HashMap<Integer, Integer> updateTime = new HashMap<>();
	/**
	 * Header fields of the packet being parsed, keyed by name; cleared at the start of each
	 * packet, then read by the *2Zone methods.
	 */
	private Map<String, Object> marketFixMap = new HashMap<>();

	/**
	 * Stores both params in the context before parsing because setMktDataFull2Zone and
	 * setMarketStatus2Zone read "fast.params" back; mdRequest is built only on the first call. Any
	 * exception from parsing is logged and swallowed, so the context may be left partly filled.
	 */
	@Override
	public void parseHeader(MessageContext context, MessageParams statParams, MessageParams params) throws TemplateException, FileMessageException, FastMessageException {
		byte[] content = (byte[]) context.getAttribute("data.content");
		context.setAttribute("fast.params", params);
		context.setAttribute("fast.state.params", statParams);
		if (mdRequest == null)
			mdRequest = ConfigureParams.getMarketDataRequest(params);
		getFASTTemplate(context);
		try {
			parseBinMessage(context, content);
		} catch (Exception e) {
			LogQ.error("BinaryMessageParser parseBinMessage error "+e);
		}
	}

	private void parseBinMessage(MessageContext context, byte[] bytes) {
		marketFixMap.clear();
		
		// Replaces the buffer only when the packet is larger than it; a smaller packet reuses the
		// existing one.
		if(this.bufData.capacity() < bytes.length) {
			this.bufData = ByteBuffer.allocate(bytes.length);
		}
		// clear, put and flip set the limit to the packet length, so reading past the packet
		// throws BufferUnderflowException instead of reading bytes left over from an earlier
		// packet.
		this.bufData.clear();
		this.bufData.put(bytes);
		this.bufData.flip();

		
		//跳过消息头长度
		BinaryMsgUtil.skipBytes(this.bufData,4);
		
		String type = getString(this.bufData,4);		
		String date = String.valueOf(this.bufData.getLong());
		// Splits a 17-digit yyyyMMddHHmmssSSS value: sendingTime becomes the date digits, "-",
		// then HH:mm:ss.SSS, and sendTime keeps only the time digits, so a time of 09:30:00.123
		// gives the int 93000123 with its leading zero dropped.
		String reg = "(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{3})";
		marketFixMap.put("sendingTime", date.replaceAll(reg, "$1$2$3-$4:$5:$6.$7"));
		int sendTime = Integer.parseInt(date.replaceAll(reg, "$4$5$6$7"));
		
		long msgSeqNum = this.bufData.getLong();
		marketFixMap.put("msgSeqNum", msgSeqNum);
		
		int applID = this.bufData.getInt();
		marketFixMap.put("applID", applID);
		
		// Two more header bytes are skipped; the body, read by either parser, starts after them.
		BinaryMsgUtil.skipBytes(this.bufData,2);
		
		// Only the M201 branch puts a message list into the context; M101 updates market status
		// alone.
		if ("M201".equalsIgnoreCase(type)){
			List<Message> messages = parserMktData(this.bufData, sendTime);
			setMktDataFull2Zone(context);
			context.setAttribute("fast.message.list", messages);
		}
		else if ("M101".equalsIgnoreCase(type)) {
			parserMarketStatus(this.bufData);
			setMarketStatus2Zone(context);
		}
		else {
			LogQ.error("不支持此类型："+type);
		}
	}

	/**
	 * Reads the snapshot body header into marketFixMap, then builds one FAST message per record
	 * with the template whose id comes from mdRequest, or 4001 when none is set.
	 */
	private List<Message> parserMktData(ByteBuffer bodyData, int sendTime) {
		List<Message> messages = new ArrayList<Message>();
		TemplateRegistry templateRegistry = fastContext.getTemplateRegistry();
		String fastTemplateId = mdRequest.getFastTemplateId();
		if (fastTemplateId == null)
			fastTemplateId = "4001";
		MessageTemplate template = templateRegistry.get(Integer.parseInt(fastTemplateId));
		
		int securityType = bodyData.get();
		marketFixMap.put("securityType", securityType);
		
		// Keeps the largest send time, so a packet with an earlier send time does not move a
		// security type's update time backwards.
		Integer update = updateTime.get(securityType);
		if(update == null || sendTime > update){
			updateTime.put(securityType, sendTime);
		}
		
		int tradeSesMode = bodyData.get();
		marketFixMap.put("tradSesMode", tradeSesMode);
		
		// Reads through this.bufData, which is the same buffer passed in as bodyData, so the
		// position stays in step with the other reads.
		long applSeqNum = this.bufData.getLong();
		marketFixMap.put("applSeqNum", applSeqNum);
		
		int tradeDate = bodyData.getInt();
		marketFixMap.put("tradeDate", tradeDate);
		
		String mDType = getString(bodyData,3);
		marketFixMap.put("mDType", mDType);
		
		// A failed record is logged and the loop goes on to the next count.
		short mdCount = bodyData.getShort();
		for(int i = 0; i < mdCount; i++){
			try{
				messages.add(createSnapshotFastMsg(bodyData,securityType,template));
			} catch (Exception e) {
				LogQ.error("create fast message error "+e);
			}
		}
		return messages;		
	}
	
	/**
	 * Status body layout: 1-byte security type, 1-byte session mode, 8-byte trading session id,
	 * 4-byte symbol total.
	 */
	private void parserMarketStatus(ByteBuffer bodyData) {
		int securityType = bodyData.get();
		marketFixMap.put("securityType", securityType);
		int tradeSesMode = bodyData.get();
		marketFixMap.put("tradSesMode", tradeSesMode);
		String tradingSessionID = getString(this.bufData,8);
		marketFixMap.put("tradingSessionID", tradingSessionID);
		int totNoRelatedSym = this.bufData.getInt();
		marketFixMap.put("totNoRelatedSym", totNoRelatedSym);
	}

	/**
	 * Each record is a 2-byte length that is skipped, a 5-byte stream id, 8-byte security id and
	 * symbol, and four longs, followed by an 8-byte phase code, a 4-byte update time, a 2-byte
	 * entry count and the entries. The entry layout depends on the stream id.
	 */
	public Message createSnapshotFastMsg(ByteBuffer bufData, int securityType, MessageTemplate mt) throws Exception {
				
		Message msg = new Message(mt);
		
		//暂时跳过二进制长度
		BinaryMsgUtil.skipBytes(bufData,2);
		
		byte[] MDID = new byte[5];
		bufData.get(MDID);
		String MDStreamID = new String(MDID);
		// A stream id equal to BinaryMsgUtil.MD301 is written as "M0301"; any other id is copied
		// unchanged.
		if(MDStreamID.equals(BinaryMsgUtil.MD301)){
			msg.setString("MDStreamID", "M0301");
		}
		else{
			msg.setString("MDStreamID", MDStreamID);
		}
		
		String securityID = getString(bufData,8);
		msg.setString("SecurityID", securityID);
		
		byte[] Symbol = new byte[8];
		bufData.get(Symbol);
		msg.setByteVector("Symbol", Symbol);
		
		long prevCloesPx = bufData.getLong();
		// Prices carry five implied decimals: a raw 1234500 becomes 12.345.
		msg.setDecimal("PrevClosePx", (double)prevCloesPx/100000);
		
		long tradeVolume = bufData.getLong();
		msg.setLong("TradeVolume", tradeVolume);
		
		long numTrades = bufData.getLong();
		msg.setLong("NumTrades", numTrades);
		
		long totalValueTraded = bufData.getLong();
		// A zero total leaves the field unset; otherwise two implied decimals apply, so a raw
		// 123456 becomes 1234.56.
		if(totalValueTraded != 0){
			msg.setDecimal("TotalValueTraded", (double)totalValueTraded/100);
		}
		
		byte[] TradingPhaseCode = new byte[8];
		bufData.get(TradingPhaseCode);
		msg.setString("TradingPhaseCode", new String(TradingPhaseCode).trim());
		
		int LastUpdateTime = bufData.getInt();
		int MDFullGrp = bufData.getShort();
		
		Sequence sequence = mt.getSequence("MDFullGrp");
		SequenceValue value = new SequenceValue(sequence);
        
		// MD001 records use the 10-byte index entry layout; every other stream id uses the 19-byte
		// layout.
		if(MDStreamID.equalsIgnoreCase(BinaryMsgUtil.MD001)){
		 indexExtracted(bufData, msg, LastUpdateTime, MDStreamID,
				MDFullGrp, sequence, value);				
		}
		else{
			bidExtracted(bufData, msg, LastUpdateTime, MDStreamID, MDFullGrp,sequence, value);
		}
		
		msg.setFieldValue("MDFullGrp", value);
		return msg;
	}

	/**
	 * Reads exactly length bytes with the platform default charset and trims surrounding spaces,
	 * so padded fixed-width fields come back short.
	 */
	private String getString(ByteBuffer bufData, int length) {
		byte[] bytes = new byte[length];
		bufData.get(bytes);	
		return new String(bytes).trim();
	}

	/**
	 * Index entries are 2 bytes of type and an 8-byte price scaled by 100000, and each entry
	 * becomes one group stamped with the record's update time.
	 */
	private void indexExtracted(ByteBuffer bufData, Message msg,
			int LastUpdateTime, String MDStreamID, int MDFullGrp,
			Sequence sequence, SequenceValue value) {
		for (int j = 0; j < MDFullGrp; j++) {
			GroupValue group = new GroupValue(sequence.getGroup());
			
			byte[] MDEntryType = new byte[2];
			bufData.get(MDEntryType);
			String type = new String(MDEntryType);
			group.setString("MDEntryType", type.trim());
		
			long MDEntryPx = bufData.getLong();
			group.setDecimal("MDEntryPx", (double)MDEntryPx/100000);
			
			group.setString("MDEntryTime", getUpdateTime(LastUpdateTime));
			value.add(group);
		}
	}

	/**
	 * Entries are a 2-byte type, an 8-byte price scaled by 100000, an 8-byte size and a 1-byte
	 * position number (19 bytes); all four are read before branching so the buffer advances a full
	 * entry whatever the type.
	 */
	private void bidExtracted(ByteBuffer bufData, Message msg,
			int LastUpdateTime, String MDStreamID, int MDFullGrp,
			Sequence sequence, SequenceValue value) {
		for (int j = 0; j < MDFullGrp; j++) {
			GroupValue group = new GroupValue(sequence.getGroup());
			
			byte[] MDEntryType = new byte[2];
			bufData.get(MDEntryType);
			String type = new String(MDEntryType).trim();
		
			double MDEntryPx = bufData.getLong()/100000.0;
			
			long MDEntrySize = bufData.getLong();
			
			byte MDEntryPositionNo = bufData.get();
			
			// Types z1 and z2 fill message-level fields (PrevSetPx from the price,
			// TotalLongPosition from the size) and add no group.
			if(type.equalsIgnoreCase("z1")){
				msg.setDecimal("PrevSetPx", MDEntryPx);
			}
			else if (type.equalsIgnoreCase("z2")) {
				msg.setLong("TotalLongPosition", MDEntrySize);
			}
			else{
				group.setString("MDEntryType", type.trim());
				group.setDecimal("MDEntryPx", MDEntryPx);
				group.setLong("MDEntrySize", MDEntrySize);
				// Treats the position byte as unsigned, so a raw byte of -1 becomes 255.
				int PosNo = MDEntryPositionNo&0xFF;
				group.setInteger("MDEntryPositionNo", PosNo);
				group.setString("MDEntryTime", getUpdateTime(LastUpdateTime));
				value.add(group);
			}
		}
	}	
	
	/**
	 * Drops the last digit and left-pads with zeros to 8 characters: 93000123 becomes 9300012,
	 * padded to "09300012"; a 6-digit result gets two zeros.
	 */
	private String getUpdateTime(int LastUpdateTime){
		String time = String.valueOf(LastUpdateTime/10);
		if(time.length() != 8){
			String zero = "0";
			for(int i = 1; i< (8- time.length()); ++i){
				zero += "0";
			}
			time = zero + time;
			return time;
		}
		return time;
	}
	
    /**
     * Copies the M201 header from marketFixMap into MarketFixData with message type "W" and GBK as
     * the default encoding, then updates the cache zone for this security type.
     */
    protected void setMktDataFull2Zone(MessageContext context) {	
		   MarketFixData.setMsgType(context, "W");
		   MarketFixData.setSenderCompID(context, "");
		   MarketFixData.setTargetCompID(context, "");
		   MarketFixData.setMsgSeqNum(context, (Long)marketFixMap.get("msgSeqNum"));
		   MarketFixData.setSendingTime(context, marketFixMap.get("sendingTime").toString());
		   String messageEncoding = mdRequest.getEncode();
			
			if (messageEncoding == null)
				messageEncoding = "GBK";
			
	       MarketFixData.setMessageEncoding(context, messageEncoding);
	       String securityType = marketFixMap.get("securityType").toString();
	       MarketFixData.setSecurityType(context, securityType);
	       MarketFixData.setTradSesMode(context, (int)marketFixMap.get("tradSesMode"));
	       MarketFixData.setApplID(context, ((Integer)marketFixMap.get("applID")).intValue());
	       	       
	       MarketFixData.setApplSeqNum(context, (int)((long)marketFixMap.get("applSeqNum")));
	       String tradeDate = marketFixMap.get("tradeDate").toString();
	       MarketFixData.setTradeDate(context, tradeDate);
	       
	       // "00000000" is used when no send time has been recorded for this security type.
	       String lastUpdateTime = "00000000";
	       if(updateTime.get(marketFixMap.get("securityType")) != null){
	    	   lastUpdateTime = getUpdateTime(updateTime.get(marketFixMap.get("securityType")));
	       }
	       
	       MarketFixData.setLastUpdateTime(context, lastUpdateTime);
	       MarketFixData.setMDType(context, marketFixMap.get("mDType").toString());
	       MessageParams params = (MessageParams) context.getAttribute("fast.params");
		   CacheZone zone = ConfigureParams.getCacheZone(params);
		   MarketZone marketZone = zone.getMarketZone(securityType);
		   marketZone.setContext(context);
		   
		   // The previous trade date must be read before setTradeDate overwrites it, because
		   // processTradeDate compares the new date with the old one.
		   String lastTradeDate = zone.getTradeDate(securityType);
		   
		   zone.setLastUpdateTime(tradeDate + "-" + lastUpdateTime);
		   zone.setLastRecevieTime(System.currentTimeMillis());
		   zone.setTradeDate(securityType, tradeDate);
		   processTradeDate(zone, securityType,tradeDate,lastTradeDate);
	}
    
	/**
	 * Copies the M101 header with message type "h", clears the zone's market data when the trading
	 * session id differs from the last one stored, then stores the new id.
	 */
	protected void setMarketStatus2Zone(MessageContext context) {	
		   MarketFixData.setMsgType(context, "h");
		   MarketFixData.setSenderCompID(context, "");
		   MarketFixData.setTargetCompID(context, "");
		   MarketFixData.setMsgSeqNum(context, (Long)marketFixMap.get("msgSeqNum"));
		   MarketFixData.setSendingTime(context, marketFixMap.get("sendingTime").toString());
		   String messageEncoding = mdRequest.getEncode();
			
			if (messageEncoding == null)
				messageEncoding = "GBK";
			
	       MarketFixData.setMessageEncoding(context, messageEncoding);
	       String securityType = marketFixMap.get("securityType").toString();
	       MarketFixData.setSecurityType(context,securityType);
	       MarketFixData.setTradSesMode(context, (int)marketFixMap.get("tradSesMode"));
	       
	       MessageParams params = (MessageParams) context.getAttribute("fast.params");
		   CacheZone zone = ConfigureParams.getCacheZone(params);
		   MarketStatesZone marketStatesZone = zone.getMarketStatesZone(securityType);
		   
		   //交易时段变化时清空行情
			String tradingSessionID = (String)marketFixMap.get("tradingSessionID");
			String lastTradingSessionID = marketStatesZone.getLastMarketStatus();
			
			// The comparison must come before setLastMarketStatus below, or the change would never
			// be seen.
			if (!tradingSessionID.equals(lastTradingSessionID)) {
				clearMarketData(zone, securityType);
				LogQ.debug("tradingSessionID Change: tradingSessionID=" + tradingSessionID +",lastTradingSessionID="+lastTradingSessionID);				
			}
			
	       MarketFixData.setTradingSessionID(context, tradingSessionID);
	       MarketFixData.setTotNoRelatedSym(context, (int)marketFixMap.get("totNoRelatedSym"));
	       
	        marketStatesZone.setLastMarketStatus(tradingSessionID);
			marketStatesZone.setContext(context);
	}
	/**
	 * Clears the per-security-type send times before the base open, so times from an earlier
	 * session cannot carry over.
	 */
	@Override
	public void open(MessageContext context, MessageParams statParams, MessageParams params) {
		this.updateTime.clear();
		super.open(context, statParams, params);
	}
}
