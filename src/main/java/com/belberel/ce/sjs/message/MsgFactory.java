/*
 * Turns raw frames into message objects. Each frame is a 4-byte type, a 4-byte body length, the
 * body, then a 4-byte checksum. The buffer-based getMessage checks the length and hands the
 * buffer, positioned at the body, to a per-type parser that reads fixed-width fields. It then
 * rewinds to copy the raw body and reads the checksum, leaving the buffer just past the frame.
 * Types without a parser in that dispatch become heartbeat objects that carry the received type
 * number.
 */
package com.belberel.ce.sjs.message;

import com.belberel.ce.sjs.message.market.AuctionMDMessage;
import com.belberel.ce.sjs.message.market.EndTRPricingMDMessage;
import com.belberel.ce.sjs.message.market.FinancialStatusMessage;
import com.belberel.ce.sjs.message.market.IndexMDMessage;
import com.belberel.ce.sjs.message.market.MarketDataMessage;
import com.belberel.ce.sjs.message.market.StatisticalIndicatorsMDMessage;
import com.belberel.ce.sjs.message.session.BusinessRejectMessage;
import com.belberel.ce.sjs.message.session.ChannelHeartBtMessage;
import com.belberel.ce.sjs.message.session.HeartBtMessage;
import com.belberel.ce.sjs.message.session.LogonMessage;
import com.belberel.ce.sjs.message.session.LogoutMessage;
import com.belberel.ce.sjs.message.session.MDChannelStatisticMessage;
import com.belberel.ce.sjs.message.session.RebuildMessage;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MsgFactory {
	private static final Logger log = Logger.getLogger(MsgFactory.class);
	
	/**
	 * One shared instance with no instance fields, so getInstance can hand the same object to
	 * every caller.
	 */
	private static final MsgFactory msgFactory = new MsgFactory();

	public static MsgFactory getInstance() {
		return msgFactory;
	}
	
	/**
	 * Only logon, logout, heartbeat and rebuild get their own class; any other number yields a
	 * heartbeat object whose header type is overwritten, so the requested type is still recorded.
	 */
	public AbstractMsg getMessage(int msgType) {
		AbstractMsg msg = null;
		switch(msgType) {
			case AbstractMsg.LOGON: {//Logon
				msg = new LogonMessage();
				break;
			}
			case AbstractMsg.LOGOUT: {//Logout
				msg = new LogoutMessage();
				break;
			}
			case AbstractMsg.HEARTBEAT: {//HeartBt
				msg = new HeartBtMessage();
				break;
			}
			case AbstractMsg.REBUILD: { //Rebuild message
				msg = new RebuildMessage();
				break;
			}
			default:
				msg = new HeartBtMessage(); //same as heart beat log
				msg.getMsgHeader().setMsgType(msgType);
		}
		
		return msg;
	}
	
	/**
	 * Reads one frame starting at the buffer's current position; on return the position sits at
	 * startPos + 8 + bodyLength + 4, ready for the next frame.
	 */
	public AbstractMsg getMessage(ByteBuffer packet) {
		AbstractMsg msg = null;
		int startPos = packet.position();
		int msgType = packet.getInt();
		int bodyLength = packet.getInt();
		// The frame needs 8 header bytes, the body and a 4-byte checksum within limit - startPos,
		// and the long casts keep bodyLength + 12 from wrapping for lengths near
		// Integer.MAX_VALUE. For example, with startPos 0 and limit 100, bodyLength 88 passes and
		// 89 throws; a negative length throws before any array is allocated.
		if (bodyLength < 0 || (long) bodyLength + 8 + 4 > (long) packet.limit() - startPos) {
			throw new IllegalArgumentException("invalid bodyLength " + bodyLength + " for msgType " + msgType);
		}
		
		// Parsers read from the current position, startPos + 8, so they see the body first;
		// rebuild and any other unlisted number fall through to the heartbeat default here.
		switch(msgType) {
			case AbstractMsg.LOGON: {//LogonMessage
				msg = getLogonMessage(packet);
				break;
			}
			case AbstractMsg.LOGOUT: {//Logout
				msg = getLogoutMessage(packet);
				break;
			}
			case AbstractMsg.HEARTBEAT: {
				msg = getDefaultMessage(packet);
				break;
			}
			case AbstractMsg.CHANNELHEARTBT: {
				msg = getChannelHeartBtMessage(packet);
				break;
			}
			default: {//default HeartBt
				msg = getDefaultMessage(packet);
			}
		}
		
		// Set after dispatch because the default parser builds a bare heartbeat, so this is what
		// records the real type and length on every result.
		msg.getMsgHeader().setMsgType(msgType);
		msg.getMsgHeader().setBodyLength(bodyLength);
		
		//get msgBody and msgTailer
		byte[] msgBody = new byte[bodyLength];
		// Rewinds to the body start because the parser may have left the position anywhere, so the
		// raw body copy does not depend on how many bytes the parser consumed.
		packet.position(startPos + 8);
		packet.get(msgBody);
		msg.setMsgBody(ByteBuffer.wrap(msgBody));
		
		// Jumps past the body explicitly for the same reason, then reads the trailing checksum,
		// which the length check already placed within the limit.
		packet.position(startPos + 8 + bodyLength);
		msg.getMsgTailer().setCheckSum(packet.getInt());
		
		return msg;
	}
	
	//HeartBt
	private AbstractMsg getDefaultMessage(ByteBuffer msg) {
		// Heartbeats and unlisted types carry no parsed fields, so the buffer is left unread.
		return new HeartBtMessage();
	}
	
	/**
	 * Body layout: 20-byte sender ID, 20-byte target ID, 4-byte heartbeat interval, 16-byte
	 * password and 32-byte version, 92 bytes in all; text uses the platform default charset and
	 * trim strips padding characters at or below space.
	 */
	private AbstractMsg getLogonMessage(ByteBuffer msg) {
		LogonMessage abstractMsg = new LogonMessage();
		
		byte[] senderCompID = new byte[20];
		msg.get(senderCompID);
		abstractMsg.setSenderCompID(new String(senderCompID).trim());
		
		byte[] targetCompID = new byte[20];
		msg.get(targetCompID);
		abstractMsg.setTargetCompID(new String(targetCompID).trim());
		
		abstractMsg.setHeartBtInt(msg.getInt());
		
		byte[] passwd = new byte[16];
		msg.get(passwd);
		abstractMsg.setPasswd(new String(passwd).trim());
		
		byte[] defaultApplVerID = new byte[32];
		msg.get(defaultApplVerID);
		abstractMsg.setDefaultApplVerID(new String(defaultApplVerID).trim());
		
		return abstractMsg;
	}
	/**
	 * Body layout: 4-byte session status, then 200 bytes of UTF-8 text, 204 bytes in all.
	 */
	private AbstractMsg getLogoutMessage(ByteBuffer msg) {
		LogoutMessage abstractMsg = new LogoutMessage();
		
		abstractMsg.setSessionStatus(msg.getInt());
		
		byte[] text = new byte[200];
		msg.get(text);
		
		try {
			abstractMsg.setText(new String(text, "UTF-8").trim());
		}
		catch(UnsupportedEncodingException e){
			
		}
		
		return abstractMsg;
	}
	
	/**
	 * Body layout: 2-byte channel number, 8-byte last sequence number and 2-byte end flag, 12
	 * bytes in all.
	 */
	private AbstractMsg getChannelHeartBtMessage(ByteBuffer msg) {
		ChannelHeartBtMessage abstractMsg = new ChannelHeartBtMessage();
		
		abstractMsg.setChannelNo(msg.getShort());
		
		abstractMsg.setApplLastSeqNum(msg.getLong());  //long
		
		abstractMsg.setEndofChannel(msg.getShort()); //short
		
		return abstractMsg;
	}
	
	/**
	 * The fixed part is 14 bytes (8-byte time, 2-byte channel, 4-byte count), and each entry adds
	 * 15 bytes (3-byte stream ID, 4-byte stock count, 8-byte phase code), so 2 entries take 14 +
	 * 30 = 44 bytes. With a count of zero or less, the three array setters are not called.
	 */
	private AbstractMsg getMDChannelStatisticMessage(ByteBuffer msg) {
		MDChannelStatisticMessage abstractMsg = new MDChannelStatisticMessage();
		
		abstractMsg.setOrigTime(msg.getLong());
		abstractMsg.setChannelNo(msg.getShort());
		abstractMsg.setNoMDStreamID(msg.getInt());
		
		if(abstractMsg.getNoMDStreamID() > 0) {
			String[] mdStreamID = new String[abstractMsg.getNoMDStreamID()];
			int[] stockNum = new int[abstractMsg.getNoMDStreamID()];
			String[] tradingPhaseCode = new String[abstractMsg.getNoMDStreamID()];
			
			for(int i = 0; i < abstractMsg.getNoMDStreamID(); i++) {
				byte[] mdStreamIDBytes = new byte[3];
				msg.get(mdStreamIDBytes);
				mdStreamID[i] = new String(mdStreamIDBytes).trim();
				
				stockNum[i] = msg.getInt();
				
				byte[] tradingPhaseCodeBytes = new byte[8];
				msg.get(tradingPhaseCodeBytes);
				tradingPhaseCode[i] = new String(tradingPhaseCodeBytes).trim();
			}//end for
			
			abstractMsg.setMdStreamID(mdStreamID);
			abstractMsg.setStockNum(stockNum);
			abstractMsg.setTradingPhaseCode(tradingPhaseCode);
		}//end if
		
		return abstractMsg;
	}
	
	/**
	 * Body layout: 8-byte referenced sequence number, 4-byte referenced type, 10-byte reference
	 * ID, 2-byte reason and 50-byte text, 74 bytes in all.
	 */
	private AbstractMsg getBusinessRejectMessage(ByteBuffer msg) {
		BusinessRejectMessage abstractMsg = new BusinessRejectMessage();
		
		abstractMsg.setRefSeqNum(msg.getLong());
		abstractMsg.setRefMsgType(msg.getInt());
		
		//businessRejectRefID
		byte[] businessRejectRefID = new byte[10];
		msg.get(businessRejectRefID);
		abstractMsg.setBusinessRejectRefID(new String(businessRejectRefID).trim());
		
		abstractMsg.setBusinessRejectReason(msg.getShort());
		
		//businessRejectText
		byte[] businessRejectText = new byte[50];
		msg.get(businessRejectText);
		abstractMsg.setBusinessRejectText( new String(businessRejectText).trim());
		
		return abstractMsg;
	}
	
	/**
	 * The fixed part is 34 bytes and each switch adds two shorts (4 bytes), so 3 switches make 46;
	 * a count of zero or less leaves the switch setters uncalled.
	 */
	private AbstractMsg getFinancialStatusMessage(ByteBuffer msg) {
		FinancialStatusMessage abstractMsg = new FinancialStatusMessage();
		
		abstractMsg.setOrigTime(msg.getLong());
		abstractMsg.setChannelNo(msg.getShort());
		
		byte[] securityID = new byte[8];
		msg.get(securityID);
		abstractMsg.setSecurityID(new String(securityID).trim());
		
		byte[] securityIDSource = new byte[4];
		msg.get(securityIDSource);
		abstractMsg.setSecurityIDSource(new String(securityIDSource).trim());
		
		byte[] financialStatus = new byte[8];
		msg.get(financialStatus);
		abstractMsg.setFinancialStatus(new String(financialStatus).trim());
		
		abstractMsg.setNoSwitch(msg.getInt());
		
		if(abstractMsg.getNoSwitch() > 0) {
			short[] securitySwitchType = new short[abstractMsg.getNoSwitch()];
			short[] securitySwitchStatus = new short[abstractMsg.getNoSwitch()];
			
			for(int i = 0; i < abstractMsg.getNoSwitch(); i++) {
				securitySwitchType[i] = msg.getShort();
				securitySwitchStatus[i] = msg.getShort();
			}//end for
			
			abstractMsg.setSecuritySwitchType(securitySwitchType);
			abstractMsg.setSecuritySwitchStatus(securitySwitchStatus);
		}//end if
		
		return abstractMsg;
	}
	
	//get MarketData's common fields
	private void getMarketDataMessage(MarketDataMessage abstractMsg, ByteBuffer msg) {
		abstractMsg.setOrigTime(msg.getLong());
		abstractMsg.setChannelNo(msg.getShort());
		
		byte[] mdStreamID = new byte[3];
		msg.get(mdStreamID);
		abstractMsg.setMdStreamID(new String(mdStreamID).trim());
		
		byte[] securityID = new byte[8];
		msg.get(securityID);
		abstractMsg.setSecurityID(new String(securityID).trim());
		
		byte[] securityIDSource = new byte[4];
		msg.get(securityIDSource);
		abstractMsg.setSecurityIDSource(new String(securityIDSource).trim());
		
		byte[] tradingPhaseCode = new byte[8];
		msg.get(tradingPhaseCode);
		abstractMsg.setTradingPhaseCode(new String(tradingPhaseCode).trim());
		
		abstractMsg.setPrevClosePx(msg.getLong());
		abstractMsg.setNumTrades(msg.getLong());
		abstractMsg.setTotalVolumeTrade(msg.getLong());
		abstractMsg.setTotalValueTrade(msg.getLong());
	}
	
	/**
	 * Each entry is 32 bytes plus 8 per order quantity, so an entry with noOrders 3 takes 56
	 * bytes; the list sizes follow each entry's own noOrders.
	 */
	private AbstractMsg getAuctionMDMessage(ByteBuffer msg) {
		AuctionMDMessage abstractMsg = new AuctionMDMessage();
		getMarketDataMessage(abstractMsg, msg);
		
		abstractMsg.setNoMDEntries(msg.getInt());
		
		if(abstractMsg.getNoMDEntries() > 0) {
			String[] mdEntryType = new String[abstractMsg.getNoMDEntries()];
			long[] mdEntryPx = new long[abstractMsg.getNoMDEntries()];
			long[] mdEntrySize = new long[abstractMsg.getNoMDEntries()];
			short[] mdPriceLevel = new short[abstractMsg.getNoMDEntries()];
			long[] numberofOrders = new long[abstractMsg.getNoMDEntries()];
			int[] noOrders = new int[abstractMsg.getNoMDEntries()];
			List[] orderQty = new ArrayList[abstractMsg.getNoMDEntries()];
			
			for(int i = 0; i < abstractMsg.getNoMDEntries(); i++) {
				byte[] mdEntryTypeBytes = new byte[2];
				msg.get(mdEntryTypeBytes);
				mdEntryType[i] = new String(mdEntryTypeBytes).trim();
				
				mdEntryPx[i] = msg.getLong();
				mdEntrySize[i] = msg.getLong();
				mdPriceLevel[i] = msg.getShort();
				numberofOrders[i] = msg.getLong();
				noOrders[i] = msg.getInt();
				
				orderQty[i] = new ArrayList();
				// A zero or negative noOrders leaves that entry's list empty.
				for(int j = 0; j < noOrders[i]; j++) {
					orderQty[i].add(new Long(msg.getLong()));
				}
			}//end for
			
			abstractMsg.setMdEntryType(mdEntryType);
			abstractMsg.setMdEntryPx(mdEntryPx);
			abstractMsg.setMdEntrySize(mdEntrySize);
			abstractMsg.setMdPriceLevel(mdPriceLevel);
			abstractMsg.setNumberOfOrders(numberofOrders);
			abstractMsg.setNoOrders(noOrders);
			abstractMsg.setOrderQty(orderQty);
		}//end if
		
		return abstractMsg;
	}
	
	/**
	 * After the shared header, each entry is 18 bytes: a 2-byte type, an 8-byte price and an
	 * 8-byte size.
	 */
	private AbstractMsg getEndTRPricingMDMessage(ByteBuffer msg) {
		EndTRPricingMDMessage abstractMsg = new EndTRPricingMDMessage();
		getMarketDataMessage(abstractMsg, msg);
		
		abstractMsg.setNoMDEntries(msg.getInt());
		
		if(abstractMsg.getNoMDEntries() > 0) {
			String[] mdEntryType = new String[abstractMsg.getNoMDEntries()];
			long[] mdEntryPx = new long[abstractMsg.getNoMDEntries()];
			long[] mdEntrySize = new long[abstractMsg.getNoMDEntries()];
			
			for(int i = 0; i < abstractMsg.getNoMDEntries(); i++) {
				byte[] mdEntryTypeBytes = new byte[2];
				msg.get(mdEntryTypeBytes);
				mdEntryType[i] = new String(mdEntryTypeBytes).trim();
				
				mdEntryPx[i] = msg.getLong();
				mdEntrySize[i] = msg.getLong();
			}//end for
			
			abstractMsg.setMdEntryType(mdEntryType);
			abstractMsg.setMdEntryPx(mdEntryPx);
			abstractMsg.setMdEntrySize(mdEntrySize);
		}//end if
		
		return abstractMsg;
	}
	
	/**
	 * After the shared header, each entry is 10 bytes: a 2-byte type and an 8-byte price.
	 */
	private AbstractMsg getIndexMDMessage(ByteBuffer msg) {
		IndexMDMessage abstractMsg = new IndexMDMessage();
		getMarketDataMessage(abstractMsg, msg);
		
		abstractMsg.setNoMDEntries(msg.getInt());
		
		if(abstractMsg.getNoMDEntries() > 0) {
			String[] mdEntryType = new String[abstractMsg.getNoMDEntries()];
			long[] mdEntryPx = new long[abstractMsg.getNoMDEntries()];
			
			for(int i = 0; i < abstractMsg.getNoMDEntries(); i++) {
				byte[] mdEntryTypeBytes = new byte[2];
				msg.get(mdEntryTypeBytes);
				mdEntryType[i] = new String(mdEntryTypeBytes).trim();

				mdEntryPx[i] = msg.getLong();
			}//end for
			
			abstractMsg.setMdEntryType(mdEntryType);
			abstractMsg.setMdEntryPx(mdEntryPx);
		}//end if
		
		return abstractMsg;
	}
	
	/**
	 * The shared 65-byte header plus one 4-byte stock count, 69 bytes in all.
	 */
	private AbstractMsg getStatisticalIndicatorsMDMessage(ByteBuffer msg) {
		StatisticalIndicatorsMDMessage abstractMsg = new StatisticalIndicatorsMDMessage();
		getMarketDataMessage(abstractMsg, msg);
		
		abstractMsg.setStockNum(msg.getInt());
		
		return abstractMsg;
	}
}
